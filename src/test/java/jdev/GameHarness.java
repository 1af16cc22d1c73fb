package jdev;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in the headless emulator once, and builds games to step by hand. */
abstract class GameHarness
{
    static GameMIDlet midlet;

    static synchronized GameMIDlet startHost() throws Exception
    {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "jdev.GameMIDlet" });
            for (int i = 0; i < 200 && (midlet == null || midlet.canvas == null || !midlet.canvas.isShown()); i++) {
                Thread.sleep(50);
                midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            }
        }
        return midlet;
    }

    /** A new game built as GameMIDlet builds it; its thread is not started. */
    static AppCanvas newGame() throws Exception
    {
        startHost().canvas.running = false;
        Thread.sleep(100);
        return new AppCanvas();
    }

    /** Each key pressed, one step, released, in turn. */
    static void press(AppCanvas game, int... keys)
    {
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            game.step();
            game.keyReleased(keys[i]);
        }
    }

    /** The first monster, alone on the map, stunned in place dx, dy pixels from the hero. */
    static Enemy lone(AppCanvas game, int dx, int dy)
    {
        Enemy monster = (Enemy) game.enemies.elementAt(0);
        game.enemies.removeAllElements();
        game.enemies.addElement(monster);
        monster.stats[0] = (short) (game.player.stats[0] + dx);
        monster.stats[1] = (short) (game.player.stats[1] + dy);
        monster.attributes[0] = (byte) (monster.stats[0] / AppCanvas.TILE);
        monster.attributes[1] = (byte) (monster.stats[1] / AppCanvas.TILE);
        monster.attributes[43] = 100;
        return monster;
    }

    /**
     * A lone monster of 1000 HP dy pixels below the hero, with 50% resistance at stats[resistance];
     * the hero, facing it, casts skill from key 3 with no critical roll. Returns the monster.
     */
    static Enemy castBelow(AppCanvas game, int skill, int dy, int resistance)
    {
        Enemy monster = lone(game, 0, dy);
        monster.stats[resistance] = 50;
        monster.stats[3] = monster.stats[5] = 1000;
        game.player.hitChance = -100;
        game.player.skills[skill][1] = 1;
        game.player.skillSlots[1] = (byte) skill;
        press(game, 51);
        return monster;
    }

    static void steps(AppCanvas game, int count)
    {
        for (int i = 0; i < count; i++)
            game.step();
    }
}
