/*
 * Loads text resources into number tables and frame data, and draws placeholder outlines.
 * readLines and split feed loadTable, which stores each line as a String[] of cells followed by an
 * int[] of parsed numbers; lookup reads them past the header. loadFrames fills boxes, frameTable
 * and sheets. Frame ids then lead through decodeFrameInfo and decodeValue to packed boxes that
 * unpackBox and bodyBox turn into edge offsets, used by drawFrame and by Enemy for size and hit
 * areas. loadFrames must run before any sheet() call, as the constructor does.
 */
package jdev;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Data tables, sprite frames and drawing helpers, and the held key. There is no art: a frame draws
 * as the outline of its body box.
 */
public final class Formula
{
    static int screenWidth;
    static int screenHeight;

    byte[] options;
    int lineHeight;
    Vector data;
    Vector itemTable;
    Vector materialTable;
    Vector sprites;
    short[][] uiSprites;
    short[][] barSprites;
    short[][] uiSprite;
    short[][] skillSprite;
    short[][] cursorSprite;
    Font font;
    int fontHeight;

    /** The key held down, 0 for none. */
    int key;
    /** Named sheets of frame ids per animation: "body", "ui", "fx10" and so on. */
    Hashtable sheets;
    /** Per frame id: {info as decodeFrameInfo gives it, point x, point y, colour or -1}. */
    private int[][] frameTable;
    /** Per box index: the four bytes biased by 128 (left, top, right, bottom). */
    private int[] boxes;

    private AppCanvas canvas;

    Formula(AppCanvas owner)
    {
        canvas = owner;
        options = new byte[4];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // Two pixels of spacing between lines.
        lineHeight = fontHeight + 2;
        data = loadTable("/jdev/skills.txt");
        itemTable = loadTable("/jdev/items.txt");
        materialTable = loadTable("/jdev/materials.txt");
        loadFrames("/jdev/frames.txt");
        uiSprites = sheet("hud");
        barSprites = sheet("bar");
        uiSprite = sheet("ui");
        skillSprite = sheet("skill");
        cursorSprite = sheet("cursor");
        sprites = new Vector();
        short[][] shared = sheet("shared");
        // Shared animations in sheet order; Enemy.checkHit reads entry 1's length as a damage
        // number's lifetime.
        for (int i = 0; i < shared.length; i++)
            sprites.addElement(shared[i]);
    }

    /** The lines of a UTF-8 resource. */
    static String[] readLines(String name)
    {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = Formula.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            // Carriage returns are dropped, so CRLF files split like LF files; a trailing newline
            // leaves one empty last line.
            while ((c = reader.read()) != -1)
                if (c != '\r')
                    text.append((char) c);
            reader.close();
        } catch (Exception e) {
            // Any failure, including a missing resource, becomes one unchecked error naming the
            // resource.
            throw new RuntimeException("cannot read " + name);
        }
        return split(text.toString(), '\n');
    }

    /** A table: the header line, then one line a row, cells split at '|'; two elements a row. */
    static Vector loadTable(String name)
    {
        String[] lines = readLines(name);
        Vector table = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // Only a final empty line is dropped; blank lines inside still make rows.
            if (i > 0 && i == lines.length - 1 && lines[i].length() == 0)
                break;
            String[] cells = split(lines[i], '|');
            int[] numbers = new int[cells.length];
            for (int c = 0; c < cells.length; c++) {
                try {
                    // Text or empty cells parse to 0, so number columns of text rows read as 0.
                    numbers[c] = Integer.parseInt(cells[c].trim());
                } catch (NumberFormatException e) {
                    numbers[c] = 0;
                }
            }
            table.addElement(cells);
            table.addElement(numbers);
        }
        return table;
    }

    static int lookup(Vector table, int row, int col, int unused, String[] text, boolean raw)
    {
        // Elements 0 and 1 are the header, so row r sits at 2r+2: row 4 gives 10 and 11.
        int at = (row + 1) * 2;
        // A missing table, row or column gives 0 and leaves text untouched.
        if (table == null || row < 0 || at + 1 >= table.size())
            return 0;
        String[] cells = (String[]) table.elementAt(at);
        if (col < 0 || col >= cells.length)
            return 0;
        if (text != null)
            text[0] = cells[col];
        return ((int[]) table.elementAt(at + 1))[col];
    }

    static String[] split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // Empty pieces are kept: "a||b" gives three parts, and an empty string gives one.
        while ((at = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    static int moveCursor(int cursor, int count, int keyCode, int mode)
    {
        if (count < 1)
            return 0;
        // Mode 1 moves left and right with wrap-around: cursor 0 of 5 goes left to 4. Other modes
        // move up and down, clamped to 0..count-1.
        if (mode == 1) {
            if (keyCode == -3 || keyCode == 52)
                cursor = (cursor + count - 1) % count;
            else if (keyCode == -4 || keyCode == 54)
                cursor = (cursor + 1) % count;
            return cursor;
        }
        if (keyCode == -1 || keyCode == 50)
            cursor--;
        else if (keyCode == -2 || keyCode == 56)
            cursor++;
        if (cursor < 0)
            return 0;
        return cursor > count - 1 ? count - 1 : cursor;
    }

    static void drawOutlined(String text, int x, int y, Graphics g, int color, int outline)
    {
        // Four copies one pixel off in each direction form the outline under the text.
        g.setColor(outline);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawSprite(Graphics g, short[][] sheet, int x, int y, int anim, int frame, short[] clip)
    {
        if (sheet != null && anim >= 0 && anim < sheet.length)
            drawFrame(g, sheet[anim], x, y, frame < 0 ? 0 : frame, 0, clip);
    }

    void drawFrame(Graphics g, short[] anim, int x, int y, int frame, int unused, short[] clip)
    {
        if (anim == null || frame < 0 || frame >= anim.length)
            return;
        short[] box = bodyBox(anim[frame]);
        if (box == null)
            return;
        // The clip is reset to the full screen afterwards, not to the earlier clip.
        if (clip != null)
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        // Without a frame colour, the caller's current colour is kept.
        int color = frameTable[anim[frame]][3];
        if (color != -1)
            g.setColor(color);
        g.drawRect(x + box[0], y + box[1], box[2] - box[0], box[3] - box[1]);
        if (clip != null)
            g.setClip(0, 0, screenWidth, screenHeight);
    }

    short[] framePoint(short[] out, short[][] sheet, int x, int y, int anim, int frame)
    {
        if (out == null)
            out = new short[2];
        out[0] = (short) x;
        out[1] = (short) y;
        // A missing sheet, animation or frame returns just (x, y).
        if (sheet != null && anim < sheet.length && sheet[anim] != null && frame < sheet[anim].length) {
            int[] record = frameTable[sheet[anim][frame]];
            if (record != null) {
                out[0] += record[1];
                out[1] += record[2];
            }
        }
        return out;
    }

    void drawNumber(Graphics g, int x, int y, String digits, boolean unused, int width, int height)
    {
        g.setColor(0xffffff);
        // Each character advances a fixed width; height is not used.
        for (int i = 0; i < digits.length(); i++)
            g.drawChar(digits.charAt(i), x + i * width, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawPanel(Graphics g, int x, int y, int w, int h, int color, int a, int b, int c, int d, int e)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0xffa600);
        g.drawRect(x, y, w - 1, h - 1);
    }

    String[] wrapText(String text, int width, boolean unused, int start, boolean keep)
    {
        Vector lines = new Vector();
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            // Greedy by width: a line breaks before the character that would overflow, keeping at
            // least one character, with no regard to words. Empty text gives no lines.
            if (font.substringWidth(text, from, i - from + 1) > width && i > from) {
                lines.addElement(text.substring(from, i));
                from = i;
            }
        }
        if (from < text.length())
            lines.addElement(text.substring(from));
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    void refresh()
    {
        // Sets bit 0 of dirtyFlags and requests a repaint.
        canvas.dirtyFlags |= 1;
        canvas.repaint();
    }

    void clearInput()
    {
        key = 0;
    }

    int decodeFrameInfo(short frameId)
    {
        if (frameId < 0 || frameId >= frameTable.length || frameTable[frameId] == null)
            return -1;
        return frameTable[frameId][0];
    }

    int decodeValue(byte index)
    {
        int i = index & 0xFF;
        // The index is read unsigned, 0..255, and boxes holds 256, so entries never set read as 0,
        // meaning no box.
        return i < boxes.length ? boxes[i] : 0;
    }

    /** The body box {left, top, right, bottom} of a frame, null when it has none. */
    short[] bodyBox(short frameId)
    {
        // The byte cast keeps the low 8 bits of the info, the body box index; info -1 reads index
        // 255.
        int box = decodeValue((byte) decodeFrameInfo(frameId));
        return box == 0 ? null : unpackBox(box, new short[4]);
    }

    /** Fills out with a box that decodeValue gave: four bytes biased by 128. */
    static short[] unpackBox(int box, short[] out)
    {
        // A box of -7, -10, 7, 10 is stored as bytes 121, 118, 135, 138, and subtracting 128
        // restores it.
        out[0] = (short) ((box >>> 24) - 128);
        out[1] = (short) ((box >> 16 & 0xFF) - 128);
        out[2] = (short) ((box >> 8 & 0xFF) - 128);
        out[3] = (short) ((box & 0xFF) - 128);
        return out;
    }

    /** A sheet by name, an empty one when the data has none. */
    short[][] sheet(String name)
    {
        short[][] found = (short[][]) sheets.get(name);
        // The empty sheet is not stored; callers get the stored arrays themselves, not copies.
        return found != null ? found : new short[0][];
    }

    /**
     * Lines "B index left top right bottom", "F id delay hitBox bodyBox pointX pointY [colour]" and
     * "A sheet anim id id ...".
     */
    private void loadFrames(String name)
    {
        String[] lines = readLines(name);
        boxes = new int[256];
        frameTable = new int[512][];
        sheets = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            // Lines whose first word is not B, F or A, blank ones included, are skipped.
            String[] w = split(lines[i].trim(), ' ');
            if (w[0].equals("B")) {
                int packed = 0;
                for (int k = 2; k < 6; k++)
                    packed = packed << 8 | (Integer.parseInt(w[k]) + 128);
                boxes[Integer.parseInt(w[1])] = packed;
            } else if (w[0].equals("F")) {
                // Delay goes above bit 26, the hit box index from bit 13 and the body box index at
                // the bottom: "F 5 3 2 1 0 0" stores 3<<26 | 2<<13 | 1 with point (0, 0) and no
                // colour.
                frameTable[Integer.parseInt(w[1])] = new int[] {
                    Integer.parseInt(w[2]) << 26 | Integer.parseInt(w[3]) << 13 | Integer.parseInt(w[4]),
                    Integer.parseInt(w[5]), Integer.parseInt(w[6]),
                    w.length > 7 ? Integer.parseInt(w[7], 16) : -1 };
            } else if (w[0].equals("A")) {
                short[][] sheet = sheet(w[1]);
                int anim = Integer.parseInt(w[2]);
                // A sheet grows to fit its highest animation and is stored again under the same
                // name; a repeated A line replaces that animation.
                if (anim >= sheet.length) {
                    short[][] grown = new short[anim + 1][];
                    System.arraycopy(sheet, 0, grown, 0, sheet.length);
                    sheet = grown;
                    sheets.put(w[1], sheet);
                }
                sheet[anim] = new short[w.length - 3];
                for (int k = 3; k < w.length; k++)
                    sheet[anim][k - 3] = Short.parseShort(w[k]);
            }
        }
    }
}
