/*
 * Drives the skill menu with simulated key presses on a new game and checks the player's state
 * afterwards. The tests cover learning a skill with a point and the messages shown when a point, a
 * prerequisite or a branch total is lacking or the level is capped. They also cover binding a
 * shortcut and stepping back out to play, and how raising one skill treats a value another skill
 * has already cut. Each test builds its game with newGame, sometimes sets player fields directly
 * between presses, then reads the menu's slot and mode, skill rows, stats and the MessageBox text.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class SkillMenuTest extends GameHarness
{
    /** Opens the menu and walks to the detail list of the skill in branch 1 (right) and row 2 (down). */
    private static void openSkillSix(AppCanvas game)
    {
        // Asserting slot 6 and mode 1 here makes a changed menu layout fail inside this helper
        // rather than somewhere later in each caller.
        press(game, -6, -4, -5, -2, -5);
        assertEquals(6, game.menu.slot);
        assertEquals(1, game.menu.mode);
    }

    @Test
    public void levelUpPointLearnsSkillSixRaisingAttackNotFacing() throws Exception
    {
        AppCanvas game = newGame();
        // This gain is expected to grant exactly one skill point, as the next assert checks, and
        // the confirm press below spends it.
        game.player.addExperience(100, true);
        assertEquals(1, game.player.skillPoints);
        // Facing is saved so the test can show the upgrade raises stats 7 to 9 but leaves
        // attribute 9 unchanged.
        byte facing = game.player.attributes[9];
        openSkillSix(game);
        press(game, -5);
        assertEquals(1, game.player.skills[6][1]);
        assertEquals(0, game.player.skillPoints);
        for (int i = 7; i < 10; i++)
            assertEquals(12 + 5, game.player.stats[i]);
        assertEquals(facing, game.player.attributes[9]);
        assertFalse(MessageBox.get(game).isShown());
    }

    @Test
    public void upgradeWithoutPointShowsItsMessage() throws Exception
    {
        AppCanvas game = newGame();
        openSkillSix(game);
        press(game, -5);
        assertEquals(0, game.player.skills[6][1]);
        // With no points the message is text 93 followed by "1", and feature flag 2 must also read
        // 1.
        assertEquals(game.texts[93] + "1", MessageBox.get(game).text);
        assertEquals(1, game.featureFlags[2]);
    }

    @Test
    public void prerequisiteAndMaxLevelStopUpgrades() throws Exception
    {
        AppCanvas game = newGame();
        game.player.skillPoints = 2;
        press(game, -6, -5, -2, -5);
        assertEquals(2, game.menu.slot);
        press(game, -5);
        // Skill 1 is still below level 5, so confirming slot 2 gives text 95 followed by the
        // prerequisite skill's name.
        assertEquals(game.texts[95] + "裂地击", MessageBox.get(game).text);
        press(game, -5);
        // Level 5 in skill 1 meets the prerequisite, so the next confirm learns skill 2, spends
        // one of the two points and sets bonuses[0] to 2.
        game.player.skills[1][1] = 5;
        press(game, -5);
        assertEquals(1, game.player.skills[2][1]);
        assertEquals(2, game.player.bonuses[0]);
        game.player.skills[2][1] = 5;
        // Skill 2 is capped at level 5, so the upgrade is refused with text 94 and the last point
        // is kept.
        press(game, -5);
        assertEquals(game.texts[94], MessageBox.get(game).text);
        assertEquals(1, game.player.skillPoints);
    }

    @Test
    public void branchSkillOpensAtFifteenPoints() throws Exception
    {
        AppCanvas game = newGame();
        game.player.skillPoints = 2;
        press(game, -6, -5, -2, -4);
        assertEquals(3, game.menu.slot);
        press(game, -5);
        game.player.skills[0][1] = 5;
        game.player.skills[1][1] = 5;
        // Levels 5, 5 and 4 total 14, one short of fifteen, so the confirm shows a message and
        // learns nothing.
        game.player.skills[2][1] = 4;
        press(game, -5);
        assertEquals(0, game.player.skills[3][1]);
        assertTrue(MessageBox.get(game).isShown());
        press(game, -7);
        // Raising skill 2 to 5 brings the total to 15, so the retry learns skill 3 and leaves one
        // point.
        game.player.skills[2][1] = 5;
        press(game, -5);
        assertEquals(1, game.player.skills[3][1]);
        assertEquals(1, game.player.skillPoints);
    }

    @Test
    public void shortcutMovesOffOtherSlotAndWorksInGame() throws Exception
    {
        AppCanvas game = newGame();
        lone(game, 100, 100);
        game.player.skills[1][1] = 1;
        press(game, -6, -5, -4);
        assertEquals(1, game.menu.slot);
        press(game, -5, -4, -5);
        assertEquals(2, game.menu.mode);
        press(game, -4, -5);
        assertEquals(1, game.player.skillSlots[1]);
        // Binding the same skill to slot 2 clears slot 1 to -1, so a skill holds only one
        // shortcut.
        press(game, -4, -5);
        assertEquals(-1, game.player.skillSlots[1]);
        assertEquals(1, game.player.skillSlots[2]);

        // back steps 2 -> 1 -> 3 -> 0, then to the game
        press(game, -7);
        assertEquals(1, game.menu.mode);
        press(game, -7);
        assertEquals(3, game.menu.mode);
        press(game, -7);
        assertEquals(0, game.menu.mode);
        press(game, -7);
        assertNull(game.menu);
        // Key 55 uses the shortcut in play, and stat 4 must fall from 50 to 38.
        press(game, 55);
        assertEquals(50 - 12, game.player.stats[4]);
    }

    @Test
    public void raisingSkillTwelveKeepsSkillThirteensCooldownCut() throws Exception
    {
        AppCanvas game = newGame();
        game.player.skillPoints = 1;
        game.player.skills[12][1] = 4;
        game.player.skills[13][1] = 1;
        // Skill 13 has already cut index 2 of skill 12 from 10 to 8. Raising skill 12 to level 5
        // must keep 8 in indices 2 and 4 and in note 4 rather than restoring 10.
        game.player.skills[12][2] = 10 - 2;
        press(game, -6, -2, -5, -5);
        assertEquals(12, game.menu.slot);
        press(game, -5);
        assertEquals(5, game.player.skills[12][1]);
        assertEquals(8, game.player.skills[12][2]);
        assertEquals(8, game.player.skills[12][4]);
        assertEquals("8", game.menu.notes[4]);
    }

    @Test
    public void passiveSkillCannotTakeShortcut() throws Exception
    {
        AppCanvas game = newGame();
        game.player.skillPoints = 1;
        openSkillSix(game);
        // Binding the skill to a shortcut never reaches mode 2: the menu stays in mode 1 with a
        // message shown.
        press(game, -5, -4, -5);
        assertEquals(1, game.menu.mode);
        assertTrue(MessageBox.get(game).isShown());
    }
}
