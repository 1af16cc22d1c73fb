/*
 * Checks Formula helpers against the game's real tables: lookup of numbers and texts, the growth
 * of a skill's MP cost with level, cursor moves at the ends of a list, and text wrapping by font
 * width.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormulaTest extends GameHarness
{
    @Test
    public void lookupGivesCellsTextsAndZeroPastTheTable() throws Exception
    {
        AppCanvas game = newGame();
        String[] text = { "" };
        // Row 0, column 1 parses as 17, and the cell's text is written into text[0].
        assertEquals(17, Formula.lookup(game.formula.data, 0, 1, 0, text, false));
        assertEquals("17", text[0]);
        Formula.lookup(game.formula.data, 21, 0, 0, text, false);
        assertEquals("影舞", text[0]);
        // Rows or columns past the table give 0 and leave text[0] with its last value.
        assertEquals(0, Formula.lookup(game.formula.data, 80, 2, 0, text, false));
        assertEquals(0, Formula.lookup(game.formula.data, 0, 40, 0, text, false));
        assertEquals("影舞", text[0]);
        assertEquals(5, Formula.lookup(game.formula.itemTable, 121, 3, 0, null, false));
    }

    @Test
    public void skillCostGrowsWithLevelFromTheTable() throws Exception
    {
        AppCanvas game = newGame();
        // The monster 200 px to the side keeps the cast from hitting anything.
        lone(game, 200, 0);
        game.player.skills[0][1] = 3;
        press(game, 49);
        // base 8, growth 10%: 8 + 8 * 2 * 10 / 100 = 9
        assertEquals(50 - 9, game.player.stats[4]);
    }

    @Test
    public void moveCursorWrapsSidewaysAndStopsUpAndDown()
    {
        // Sideways keys wrap: from 4 of 5 key -4 goes to 0, and from 0 key 52 goes to 4. Up from 0
        // and down from the last row stay put, down from 2 gives 3, and a count of 0 gives 0.
        assertEquals(0, Formula.moveCursor(4, 5, -4, 1));
        assertEquals(4, Formula.moveCursor(0, 5, 52, 1));
        assertEquals(0, Formula.moveCursor(0, 6, -1, 2));
        assertEquals(5, Formula.moveCursor(5, 6, 56, 2));
        assertEquals(3, Formula.moveCursor(2, 6, -2, 2));
        assertEquals(0, Formula.moveCursor(3, 0, -2, 2));
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidth() throws Exception
    {
        AppCanvas game = newGame();
        String text = "寒冰冲击并冻结敌人，伤害为精神的120%。（1级为100%，每级增加10%）";
        // At 80 px the text must break into several lines that, joined, give back every character
        // in order.
        String[] lines = game.formula.wrapText(text, 80, false, 0, true);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(game.formula.font.stringWidth(lines[i]) <= 80);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }
}
