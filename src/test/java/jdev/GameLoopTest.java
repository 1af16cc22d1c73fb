/*
 * Plays whole scenarios through a real AppCanvas stepped by hand: skill casts with their MP cost,
 * cooldowns and the free-cast roll, the skill bar while a slot cools, dash and thrown-blade
 * effects, experience with level-up and monster return, the level cap, death and the return to
 * town, the bought special attack, the bag limit, map edges and exits, and a finished quest's
 * message. Each test builds a fresh game through GameHarness and keeps a single monster.
 */
package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import billing.PaidBilling;

public class GameLoopTest extends GameHarness
{
    @Test
    public void castSkillEffectDamagesMonsterInItsPathAndCostsMp() throws Exception
    {
        AppCanvas game = newGame();
        Enemy monster = lone(game, 0, 16);
        press(game, 49);
        // Key 49 casts the skill in slot 0 during the press itself; its cost of 8 comes off 50 MP.
        assertEquals(50 - 8, game.player.stats[4]);
        steps(game, 8);
        assertTrue(monster.stats[3] < monster.stats[5]);
        // stats[13] holds the damage of the hit, so HP is full HP less it.
        assertEquals(monster.stats[5] - monster.stats[13], monster.stats[3]);
    }

    @Test
    public void cooldownBlocksRecastAndFreeCastRollSkipsCost() throws Exception
    {
        AppCanvas game = newGame();
        lone(game, 200, 0);
        // The second press comes while skill 0 cools down, so only one cost of 8 is paid.
        press(game, 49, 49);
        assertEquals(50 - 8, game.player.stats[4]);
        game.player.skills[18][1] = 50;
        // Setting skills[0][4] to skills[0][2] makes skill 0 ready again; a cast puts it back to
        // 0, as the last assertion checks.
        game.player.skills[0][4] = game.player.skills[0][2];
        press(game, 49);
        game.player.skills[0][4] = game.player.skills[0][2];
        press(game, 49);
        // Two more casts cost only 8 more, 50 - 16, so one of them was free by the roll that skill
        // 18 at level 50 gives.
        assertEquals(50 - 16, game.player.stats[4]);
        assertEquals(0, game.player.skills[0][4]);
    }

    @Test
    public void coolingSlotLeavesLaterSlotIconsDrawn() throws Exception
    {
        AppCanvas game = newGame();
        lone(game, 200, 0);
        game.player.skills[4][1] = 1;
        // Skill 4 goes into slot 1 while key 49 sets slot 0 cooling; slot 1's icon must still be
        // drawn.
        game.player.skillSlots[1] = 4;
        press(game, 49);
        Image screen = Image.createImage(Formula.screenWidth, Formula.screenHeight);
        game.player.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // the left edge of slot 1's icon, box 9 (-8..8) at x 82 + 19
        screen.getRGB(pixel, 0, 1, 82 + 19 - 8, Formula.screenHeight - 23, 1, 1);
        assertEquals(0x40ff80, pixel[0] & 0xffffff);
    }

    @Test
    public void dashHitsMonsterInItsPathAndStopsThere() throws Exception
    {
        AppCanvas game = newGame();
        Enemy monster = lone(game, 0, 40);
        game.player.skills[5][1] = 1;
        game.player.skillSlots[1] = 5;
        press(game, 51);
        // 13 is the dash action that Manager.castSkill starts with setAction for effect 14.
        assertEquals(13, game.player.attributes[10]);
        steps(game, 10);
        // The dash did 10 damage, stopped above the monster and ended back at action 0.
        assertEquals(monster.stats[5] - 10, monster.stats[3]);
        assertTrue(game.player.stats[1] < monster.stats[1]);
        assertEquals(0, game.player.attributes[10]);
    }

    @Test
    public void thrownBladeHitsMonsterOnceFliesOnAndEnds() throws Exception
    {
        AppCanvas game = newGame();
        Enemy monster = castBelow(game, 4, 40, 15);
        Turret blade = game.manager.turrets[0];
        assertEquals(10, blade.state[4]);
        steps(game, 8);
        // After 8 steps the blade is already past the monster's y, yet it keeps flying.
        assertTrue(blade.params[1] > monster.stats[1]);
        steps(game, 8);
        assertEquals(-1, blade.state[3]);
        assertTrue(blade.params[4] > 0);
        // HP fell once by half of params[4], so crossing the monster counted a single hit.
        assertEquals(monster.stats[5] - blade.params[4] * 50 / 100, monster.stats[3]);
    }

    @Test
    public void killingMonsterGivesExperienceAndLevelsUp() throws Exception
    {
        AppCanvas game = newGame();
        Enemy wolf = lone(game, 0, 14);
        wolf.stats[3] = 1;
        game.player.progress[0] = 90;
        press(game, 53);
        steps(game, 10);
        assertTrue(wolf.isIdle(true));
        // 90 + 25 passes the threshold of 100: level 2 with 15 carried over and a skill point
        assertEquals(2, game.player.attributes[5]);
        // The kill gives 25 experience; 90 + 25 is 115, and 115 - 100 leaves 15 on level 2.
        assertEquals(15, game.player.progress[0]);
        // Level 2 sets the next threshold to 210, 5 stat points and max HP 120.
        assertEquals(210, game.player.progress[1]);
        assertEquals(1, game.player.skillPoints);
        assertEquals(5, game.player.points);
        assertEquals(120, game.player.stats[5]);
        steps(game, 200);
        // After 200 steps the dead monster is back with full HP.
        assertFalse(wolf.isIdle(true));
        assertEquals(wolf.stats[5], wolf.stats[3]);
    }

    @Test
    public void levelCapOfferStaysRefused() throws Exception
    {
        AppCanvas game = newGame();
        game.player.setLevel(25, 1, 1, true);
        game.player.addExperience(game.player.progress[1] + 50, true);
        // At level 25, experience past the threshold stays one below it, with no level and no
        // skill point gained.
        assertEquals(25, game.player.attributes[5]);
        assertEquals(game.player.progress[1] - 1, game.player.progress[0]);
        assertEquals(1, game.featureFlags[6]);
        assertEquals(0, game.featureFlags[3]);
        assertEquals(0, game.player.skillPoints);
    }

    @Test
    public void deathMovesHeroToTownWithExperiencePenalty() throws Exception
    {
        AppCanvas game = newGame();
        lone(game, 100, 100);
        game.player.progress[0] = 50;
        game.player.stats[3] = 0;
        // HP 0 starts death; within 30 steps the hero is on map 1 at tile (5, 28) with full HP.
        steps(game, 30);
        assertFalse(game.deathPending);
        assertEquals(1, game.getMapValue(0, 0, false));
        assertEquals(5, game.player.attributes[0]);
        assertEquals(28, game.player.attributes[1]);
        // A range is checked because the loss from 50 varies between 6 and 10.
        assertTrue(game.player.progress[0] >= 40 && game.player.progress[0] <= 44);
        assertEquals(game.player.stats[5], game.player.stats[3]);
        // in town the fire key does nothing
        press(game, 53);
        assertEquals(0, game.player.attributes[10]);
    }

    @Test
    public void specialKeyNeedsPurchase() throws Exception
    {
        AppCanvas game = newGame();
        Enemy monster = lone(game, 0, 10);
        press(game, 48);
        steps(game, 10);
        // Unbought, key 48 sets no flag, does no damage and shows no message.
        assertEquals(0, game.featureFlags[4]);
        assertEquals(monster.stats[5], monster.stats[3]);
        assertFalse(MessageBox.get(game).isShown());
        // PaidBilling makes the charge succeed; finally puts the unpaid service back for the other
        // tests.
        PaidBilling.pay(true);
        try {
            press(game, 48);
        } finally {
            PaidBilling.pay(false);
        }
        assertEquals(1, game.featureFlags[4]);
        assertEquals(game.texts[104], MessageBox.get(game).text);
        // Key 53 first closes the purchase message, then 48 fires the special.
        press(game, 53, 48);
        steps(game, 10);
        assertTrue(monster.stats[3] < monster.stats[5]);
    }

    @Test
    public void fullBagRefusesPickUp() throws Exception
    {
        AppCanvas game = newGame();
        // Twenty inventory entries fill BAG_SIZE, so Manager.addItem refuses a new kind.
        for (int i = 0; i < Manager.BAG_SIZE; i++)
            game.player.inventoryItems.addElement(new byte[] { (byte) i, 1, 1, 0 });
        assertFalse(game.player.applyItem(1, 5, 1));
        assertEquals(0, game.player.itemCounts[19][2]);
        // floatingTexts is private, so reflection reads the refusal text shown to the player.
        Field texts = GameScreen.class.getDeclaredField("floatingTexts");
        texts.setAccessible(true);
        assertEquals(game.texts[40], ((Vector) texts.get(game.player)).elementAt(0));
        game.player.inventoryItems.removeElementAt(0);
        // With one entry freed, the same pick-up now succeeds.
        assertTrue(game.player.applyItem(1, 5, 1));
        assertEquals(1, game.countItems(19, false, false));
    }

    @Test
    public void mapEdgeStopsHeroAndExitEntersNextMap() throws Exception
    {
        AppCanvas game = newGame();
        lone(game, 100, 100);
        game.player.stats[0] = 6;
        for (int i = 0; i < 5; i++)
            press(game, -3);
        // Near the left edge, at x 6, five left presses leave the hero where it was.
        assertEquals(6, game.player.stats[0]);
        // From the centre of tile (10, 1), holding up walks onto an exit to map 1, arriving at
        // tileY 30.
        game.player.stats[0] = 10 * AppCanvas.TILE + AppCanvas.TILE / 2;
        game.player.stats[1] = 1 * AppCanvas.TILE + AppCanvas.TILE / 2;
        game.keyPressed(-1);
        for (int i = 0; i < 10 && game.getMapValue(0, 0, false) != 1; i++)
            game.step();
        game.keyReleased(-1);
        assertEquals(1, game.getMapValue(0, 0, false));
        assertEquals(30, game.player.attributes[1]);
    }

    @Test
    public void finishedGatheringQuestIsShownOnce() throws Exception
    {
        AppCanvas game = newGame();
        game.quests[11] = new byte[] { 1, 0, 2, 2, 0 };
        game.player.applyItem(2, 5, 1);
        // The first item leaves the quest unfinished and raises no notice.
        assertEquals(0, game.notice);
        game.player.applyItem(2, 5, 1);
        // The second item finishes the quest; the next step shows texts[101], and once 53 closes
        // it a further step does not show it again.
        assertEquals(2, game.quests[11][0]);
        game.step();
        assertEquals(game.texts[101], MessageBox.get(game).text);
        press(game, 53);
        game.step();
        assertFalse(MessageBox.get(game).isShown());
    }
}
