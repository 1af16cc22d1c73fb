/*
 * Builds the game canvas on the first start, shows it and runs its loop on a new thread; later
 * starts only show it again and resume the hero's cooldowns, pause freezes them, and destroy
 * clears the running flag.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and runs its loop.
 */
public class GameMIDlet extends MIDlet
{
    AppCanvas canvas;

    protected void startApp()
    {
        // startApp runs again after each pause, so the canvas and its thread are made once.
        if (canvas == null) {
            canvas = new AppCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.player.pauseCooldowns(false);
        }
    }

    protected void pauseApp()
    {
        canvas.player.pauseCooldowns(true);
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.running = false;
    }
}
