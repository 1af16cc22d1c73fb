package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * A menu page drawn over the field; while one is open, keys go to its handleKey.
 */
public abstract class Screen
{
    /** Steps that keep repainting after a key. */
    static byte redrawDelay;

    protected AppCanvas app;
    protected Formula sprites;
    protected byte mode;
    protected byte cursor;
    protected byte menuStyle;
    protected byte menuIndex;
    protected byte scroll;
    protected byte visibleRows;
    protected short category;
    protected short row;
    protected short slot;
    protected short listWidth;
    protected String[] lines;
    protected String[] notes;

    protected Screen(AppCanvas owner)
    {
        app = owner;
        sprites = owner.formula;
    }

    abstract void renderPanel(Graphics g);

    abstract void handleKey(int keyCode);

    /** The uiSprite panel at the screen centre. */
    void drawFrame(Graphics g, int anim, int frame)
    {
        sprites.drawSprite(g, sprites.uiSprite, Formula.screenWidth / 2, Formula.screenHeight / 2, anim, frame, null);
    }

    /**
     * visibleRows rows of 26 px from scroll, starting at frame point 3 of anim: "#5" a label (parts
     * split at '/' are the menu entries, menuIndex highlighted), "&" text, "0/skill/0/name" the
     * skill's icon and name; notes at the right.
     */
    void drawLines(Graphics g, int anim)
    {
        if (lines == null)
            return;
        short[] p = sprites.framePoint(null, sprites.uiSprite, Formula.screenWidth / 2, Formula.screenHeight / 2, anim, 3);
        int right = Formula.screenWidth - p[0];
        for (int i = scroll; i < lines.length && i < scroll + visibleRows; i++) {
            int y = p[1] + (i - scroll) * 26;
            String line = lines[i];
            if (line.startsWith("#5")) {
                String[] parts = Formula.split(line.substring(2), '/');
                int x = p[0];
                for (int k = 0; k < parts.length; k++) {
                    g.setColor(parts.length > 1 && k == menuIndex ? 0xffffff : 0xffff00);
                    g.drawString(parts[k], x, y, Graphics.TOP | Graphics.LEFT);
                    if (parts.length > 1 && k == menuIndex)
                        g.drawRect(x - 2, y - 1, sprites.font.stringWidth(parts[k]) + 3, sprites.fontHeight + 1);
                    x += sprites.font.stringWidth(parts[k]) + 12;
                }
            } else if (line.startsWith("&")) {
                g.setColor(0xffffff);
                g.drawString(line.substring(1), p[0], y, Graphics.TOP | Graphics.LEFT);
            } else {
                String[] parts = Formula.split(line, '/');
                sprites.drawSprite(g, sprites.skillSprite, p[0] + 8, y + 8, 1, Integer.parseInt(parts[1]), null);
                g.setColor(0xffff00);
                g.drawString(parts[3], p[0] + 22, y, Graphics.TOP | Graphics.LEFT);
            }
            if (notes != null && notes[i] != null) {
                g.setColor(0xffffff);
                g.drawString(notes[i], right, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /** Arrows at both sides of row y and one mark a page, the current one filled. */
    void drawPageArrows(Graphics g, int page, int y, int count)
    {
        g.setColor(0xffff00);
        g.drawString("<", 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(">", Formula.screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < count; i++) {
            int x = Formula.screenWidth / 2 + (i - count / 2) * 10;
            if (i == page)
                g.fillRect(x - 2, y + 4, 5, 5);
            else
                g.drawRect(x - 2, y + 4, 4, 4);
        }
    }

    /** The height (vertical) or width of the body box of uiSprite frame anim/frame. */
    int measureFrame(int anim, int frame, int a, int b, boolean vertical)
    {
        short[] box = sprites.bodyBox(sprites.uiSprite[anim][frame]);
        return vertical ? box[3] - box[1] : box[2] - box[0];
    }

    /** Back to the game; the cooldowns resume. */
    void goBack()
    {
        app.menu = null;
        app.player.pauseCooldowns(false);
        sprites.refresh();
    }

    /** The previous or next menu page; the skill page is the only one, so it stays. */
    void switchPage(int keyCode, int page)
    {
    }

    /** Whether the key moves; left and right also move menuIndex in a two-entry menu (style 8). */
    boolean isMoveCommand(int keyCode)
    {
        boolean sideways = keyCode == -3 || keyCode == -4 || keyCode == 52 || keyCode == 54;
        if (sideways && menuStyle == 8)
            menuIndex = (byte) Formula.moveCursor(menuIndex, 2, keyCode, 1);
        return sideways || keyCode == -1 || keyCode == -2 || keyCode == 50 || keyCode == 56;
    }

    static void drawSoftKeys(Graphics g, String left, String right)
    {
        drawSoftKeys(g, left, right, 2, Formula.screenHeight - 2, Graphics.BOTTOM);
    }

    /** left at (x, y), right mirrored at the other side of the screen. */
    static void drawSoftKeys(Graphics g, String left, String right, int x, int y, int anchor)
    {
        if (anchor == 0)
            anchor = Graphics.TOP;
        g.setColor(0xffffff);
        g.drawString(left, x, y, anchor | Graphics.LEFT);
        g.drawString(right, Formula.screenWidth - x, y, anchor | Graphics.RIGHT);
    }
}
