/*
 * Drives a headless game by hand to check melee reach and combo, monster hits down to the hero's
 * death, and effect damage against resistances. GameHarness places one monster, stunned, at a
 * chosen offset from the hero.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest extends GameHarness
{
    @Test
    public void attackHitsInReachOnlyAndComboRaisesDamage() throws Exception
    {
        AppCanvas game = newGame();
        Enemy near = lone(game, 0, 14);
        press(game, 53);
        steps(game, 3);
        // the fire key again within the last frames of the swing: the next swing is combo step 1
        press(game, 53);
        steps(game, 20);
        assertEquals(1, game.player.attributes[12]);
        // Both swings landed on full HP: 10 from the first and 11 from the combo swing.
        assertEquals(near.stats[5] - 10 - 11, near.stats[3]);

        // 60 px below the hero the monster is out of reach, so the next swing must leave its HP as
        // it was.
        near.stats[1] = (short) (game.player.stats[1] + 60);
        short hp = near.stats[3];
        press(game, 53);
        steps(game, 12);
        assertEquals(hp, near.stats[3]);
    }

    @Test
    public void monsterAttacksHurtTheHeroDownToDeath() throws Exception
    {
        AppCanvas game = newGame();
        Enemy wolf = lone(game, 14, 0);
        // lone stuns the monster by setting attributes[43] to 100; 0 lets it act and attack.
        wolf.attributes[43] = 0;
        wolf.attributes[39] = 2;
        steps(game, 12);
        // One monster hit takes 6 from the hero's 100 HP.
        assertEquals(100 - 6, game.player.stats[3]);
        // the hit turns the hero towards the monster on its right
        assertEquals(1, game.player.attributes[9]);
        // With 3 HP left, later hits are expected to stop HP at 0, not below, leave the hero idle
        // and set deathPending.
        game.player.stats[3] = 3;
        steps(game, 25);
        assertEquals(0, game.player.stats[3]);
        assertTrue(game.player.isIdle(true));
        assertTrue(game.deathPending);
    }

    @Test
    public void fullResistanceStopsAnEffectsDamage() throws Exception
    {
        AppCanvas game = newGame();
        Enemy monster = lone(game, 0, 16);
        // stats[18] is the fourth resistance column; at 100 the cast from key 49 must do no
        // damage, and stats[13], the damage recorded, stays 0.
        monster.stats[18] = 100;
        press(game, 49);
        steps(game, 8);
        assertEquals(monster.stats[5], monster.stats[3]);
        assertEquals(0, monster.stats[13]);
    }

    @Test
    public void stationaryEffectHitsOnceLessItsColoursResistance() throws Exception
    {
        AppCanvas game = newGame();
        // The monster has 1000 HP, 50% resistance at stats[16] and stands 74 px below; skill 17 is
        // cast from key 51.
        Enemy monster = castBelow(game, 17, 74, 16);
        Turret poison = game.manager.turrets[0];
        assertEquals(12, poison.state[4]);
        steps(game, 8);
        assertEquals(-1, poison.state[3]);
        assertTrue(poison.params[4] > 0);
        // The single hit costs params[4] halved by the resistance: a params[4] of 40 would take 20
        // HP.
        assertEquals(monster.stats[5] - poison.params[4] * 50 / 100, monster.stats[3]);
    }
}
