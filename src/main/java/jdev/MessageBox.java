/*
 * Keeps one message box per game canvas in a static table, made on its first get. show stores the
 * text and refreshes the canvas, close clears it, and paint wraps the text into a dark panel
 * centred vertically. A non-null text is what marks the box as shown.
 */
package jdev;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A text shown over everything until a key closes it.
 */
final class MessageBox
{
    /** The one box of each game canvas. */
    private static Hashtable boxes = new Hashtable();

    private AppCanvas canvas;
    String text;

    private MessageBox(AppCanvas owner)
    {
        canvas = owner;
    }

    static MessageBox get(AppCanvas owner)
    {
        // The table is keyed by the canvas, so each new AppCanvas gets its own empty box.
        MessageBox box = (MessageBox) boxes.get(owner);
        if (box == null) {
            box = new MessageBox(owner);
            boxes.put(owner, box);
        }
        return box;
    }

    void show(String message, Object unused, int type)
    {
        text = message;
        canvas.formula.refresh();
    }

    boolean isShown()
    {
        return text != null;
    }

    void close()
    {
        text = null;
    }

    void paint(Graphics g)
    {
        if (text == null)
            return;
        Formula formula = canvas.formula;
        String[] lines = formula.wrapText(text, Formula.screenWidth - 40, false, 0, true);
        // The panel is the line count times lineHeight plus 16 px of padding: with a lineHeight of
        // 20, three lines give 76 px, placed at (screenHeight - 76) / 2.
        int h = lines.length * formula.lineHeight + 16;
        int y = (Formula.screenHeight - h) / 2;
        formula.drawPanel(g, 10, y, Formula.screenWidth - 20, h, 0x130d0d, 0, 0, 0, 0, 0);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 20, y + 8 + i * formula.lineHeight, Graphics.TOP | Graphics.LEFT);
    }
}
