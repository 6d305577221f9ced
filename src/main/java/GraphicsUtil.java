import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text table and the drawing helpers. drawRegion, drawRegionFlip and fillBox clip to their
 * own rectangle; drawShadowText, drawLineColor, drawImageFlip and fillScreen open the clip to the
 * whole canvas first; drawText and drawItemText keep the clip they find.
 */
public class GraphicsUtil {
    public static String[] texts;
    /**
     * The lines of the last wrapLayout; drawItemText draws them by index.
     */
    public static String[] lines;
    public static int lineCount;

    /**
     * The table is UTF-8, one entry a line: line N is getText(N).
     */
    public static void loadFont(String path) {
        try {
            byte[] data = GameCanvas.readAll(path);
            String all = new String(data, "UTF-8");
            Vector v = new Vector();
            int start = 0;
            int end;
            while ((end = all.indexOf('\n', start)) != -1) {
                v.addElement(all.substring(start, end));
                start = end + 1;
            }
            texts = new String[v.size()];
            v.copyInto(texts);
        } catch (Exception e) {
            GameCanvas.logError("loadFont error: " + path);
        }
    }

    public static String getText(int id) {
        return texts[id];
    }

    /**
     * Breaks s before the character that would pass width, and at every '\n'.
     */
    public static void wrapLayout(String s, Font f, int width) {
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || lineWidth + f.charWidth(c) > width && line.length() > 0) {
                v.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            if (c != '\n') {
                line.append(c);
                lineWidth += f.charWidth(c);
            }
        }
        if (line.length() > 0) {
            v.addElement(line.toString());
        }
        lines = new String[v.size()];
        v.copyInto(lines);
        lineCount = lines.length;
    }

    public static void drawItemText(int i, Graphics g, int x, int y, int color, int anchor) {
        drawText(lines[i], g, x, y, color, anchor);
    }

    public static void drawText(String s, Graphics g, int x, int y, int color, int anchor) {
        g.setFont(GameCanvas.font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A shadow colour of -1 draws no shadow.
     */
    public static void drawShadowText(String s, Graphics g, int x, int y, int color, int shadow, int anchor) {
        fullClip(g);
        if (shadow != -1) {
            drawText(s, g, x + 1, y + 1, shadow, anchor);
        }
        drawText(s, g, x, y, color, anchor);
    }

    public static void fillScreen(Graphics g, int color) {
        fullClip(g);
        g.setColor(color);
        g.fillRect(0, 0, BomberGame.canvas.getWidth(), BomberGame.canvas.getHeight());
    }

    public static void fillBox(Graphics g, int color, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawLineColor(Graphics g, int color, int x1, int y1, int x2, int y2) {
        fullClip(g);
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * One triangle of the title's sunburst, from the centre (cx, cy) to two border points.
     */
    public static void drawPatch(Graphics g, int color, int cx, int cy, int x1, int y1, int x2, int y2) {
        g.setColor(color);
        g.fillTriangle(cx, cy, x1, y1, x2, y2);
    }

    public static void drawImageFlip(Image img, int x, int y, int anchor, Graphics g) {
        fullClip(g);
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Draws the w x h part of img at (srcX, srcY) to (x, y).
     */
    public static void drawRegion(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * flip 1 mirrors left-right, 2 top-bottom, 4 both; 0 draws the part as it is.
     */
    public static void drawRegionFlip(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g, int flip) {
        if (flip == 0) {
            drawRegion(x, y, w, h, srcX, srcY, img, g);
            return;
        }
        g.setClip(x, y, w, h);
        // The MIDP transforms: 2 is TRANS_MIRROR, 1 TRANS_MIRROR_ROT180, 3 TRANS_ROT180.
        g.drawRegion(img, srcX, srcY, w, h, flip == 1 ? 2 : flip == 2 ? 1 : 3, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A half turn (third) is the same as mirroring both ways.
     */
    public static int computeFlipFlags(boolean h, boolean v, boolean third) {
        return third || h && v ? 4 : h ? 1 : v ? 2 : 0;
    }

    /**
     * Draws the decimal digits of value from x to the right; digit d is the w x h part of img at
     * (d * w, 0), and gap pixels lie between digits.
     */
    public static void drawDigits(int value, int x, int y, int w, int gap, int h, Image img, Graphics g) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '0') {
                drawRegion(x + i * (w + gap), y, w, h, (s.charAt(i) - '0') * w, 0, img, g);
            }
        }
    }

    private static void fullClip(Graphics g) {
        g.setClip(0, 0, BomberGame.canvas.getWidth(), BomberGame.canvas.getHeight());
    }
}
