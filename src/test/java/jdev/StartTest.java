/*
 * Starts the MIDlet through the harness and checks that its canvas becomes current, the start map
 * is loaded, the player is placed and enemies exist.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void midletShowsCanvasWithHeroOnMap() throws Exception
    {
        GameMIDlet started = startHost();
        AppCanvas canvas = started.canvas;
        assertSame(canvas, Display.getDisplay(started).getCurrent());
        assertEquals(AppCanvas.START_MAP, canvas.getMapValue(0, 0, false));
        // Ten tiles plus half a tile puts stats[0] at the middle of tile 10.
        assertEquals(10 * AppCanvas.TILE + AppCanvas.TILE / 2, canvas.player.stats[0]);
        assertTrue(canvas.enemies.size() > 0);
    }
}
