import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop: each frame takes the keys pressed since the last one,
 * runs BomberGame's input and logic and paints. It also loads images and stages and keeps the
 * sprites of the stage in play.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    public static final int FRAME_MS = 60;
    /**
     * The last frame's length without its overrun, and the overrun; together they are real time.
     */
    public static long deltaMs = FRAME_MS;
    public static long lagMs;
    public static boolean paused;
    public static boolean menuActive;
    public static boolean exitRequested;
    /**
     * Key bits: LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE 16, left soft key 32, right soft key 64, 0 128.
     */
    private static int keysDown;
    private static int keysNew;
    private static int frameKeys;
    public static Random random = new Random();
    public static Image[] imageCache = new Image[8];
    /**
     * One sheet per sprite kind.
     */
    public static Image[] sprites = new Image[18];
    /**
     * Index 2 is the kind that newSprite makes next.
     */
    public static int[] spriteKinds = new int[3];
    public static Sprite sprite;
    public static Vector spriteList = new Vector();
    /**
     * The start tile of the practice stage's map, which spawnOffsets does not cover.
     */
    public static final int[] practiceStart = {2, 7};
    public TileMap stage;
    private BomberMIDlet midlet;
    private BomberGame game;

    public GameCanvas(BomberMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        game = new BomberGame(this);
    }

    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                frameKeys = keysNew;
                keysNew = 0;
            }
            game.updateInput();
            game.updateLogic();
            repaint();
            serviceRepaints();
            long used = System.currentTimeMillis() - start;
            if (used < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - used);
                } catch (InterruptedException e) {
                    logError("loop sleep error");
                }
            }
            lagMs = used > FRAME_MS ? used - FRAME_MS : 0;
            deltaMs = System.currentTimeMillis() - start - lagMs;
        }
        midlet.exit();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        BomberGame.graphics = g;
        game.render();
    }

    protected void hideNotify() {
        BomberGame.resumeMenu();
        BomberGame.releaseSoundIds();
    }

    protected void showNotify() {
        BomberGame.loadSoundIds();
        BomberGame.applySoundSetting();
    }

    protected synchronized void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        keysDown |= mask;
        keysNew |= mask;
    }

    protected synchronized void keyReleased(int keyCode) {
        keysDown &= ~keyMask(keyCode);
    }

    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM0:
                return 128;
            case KEY_NUM5:
                return 16;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * True for a key newly pressed this frame: one step per press.
     */
    public static boolean isKeyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    /**
     * True while the key is down.
     */
    public static boolean isKeyDown(int mask) {
        return ((keysDown | frameKeys) & mask) != 0;
    }

    public static void flush() {
        keysDown = 0;
        keysNew = 0;
        frameKeys = 0;
    }

    /**
     * A number from a to b, both included.
     */
    public static int randomInt(int a, int b) {
        return a + random.nextInt(b - a + 1);
    }

    public static void logError(String s) {
        System.out.println(s);
    }

    public static boolean soundsReady() {
        return BomberGame.soundIds != null && BomberGame.soundIds[5] >= 0;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            logError("loadImage error: " + path);
            return null;
        }
    }

    /**
     * Loads a PNG with the bytes of palettePath in place of its PLTE chunk's data.
     */
    public static Image loadImage(String path, String palettePath) {
        try {
            byte[] png = readAll(path);
            byte[] palette = readAll(palettePath);
            // Chunks follow the 8-byte signature: length, type, data, CRC over type and data.
            int p = 8;
            while (!(png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E')) {
                p += readInt(png, p) + 12;
            }
            int oldLength = readInt(png, p);
            byte[] out = new byte[png.length - oldLength + palette.length];
            System.arraycopy(png, 0, out, 0, p + 8);
            System.arraycopy(palette, 0, out, p + 8, palette.length);
            System.arraycopy(png, p + 12 + oldLength, out, p + 12 + palette.length, png.length - p - 12 - oldLength);
            writeInt(out, p, palette.length);
            writeInt(out, p + 8 + palette.length, crc(out, p + 4, palette.length + 4));
            return Image.createImage(out, 0, out.length);
        } catch (Exception e) {
            logError("loadImage error: " + path + " " + palettePath);
            return null;
        }
    }

    public static byte[] readAll(String path) throws IOException {
        InputStream in = GameCanvas.class.getResourceAsStream(path);
        byte[] data = new byte[0];
        byte[] buff = new byte[1024];
        int n;
        while ((n = in.read(buff)) > 0) {
            byte[] more = new byte[data.length + n];
            System.arraycopy(data, 0, more, 0, data.length);
            System.arraycopy(buff, 0, more, data.length, n);
            data = more;
        }
        in.close();
        return data;
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
    }

    private static void writeInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }

    /**
     * The CRC-32 of PNG chunks; CLDC has no java.util.zip.
     */
    private static int crc(byte[] b, int off, int len) {
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 255;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
        }
        return ~c;
    }

    public static void swapKeys(int[] keys, int i, int j) {
        int t = keys[i];
        keys[i] = keys[j];
        keys[j] = t;
    }

    /**
     * Two bytes, high byte first.
     */
    public static int readValue(InputStream in) {
        try {
            return in.read() << 8 | in.read();
        } catch (IOException e) {
            logError("readValue error");
            return 0;
        }
    }

    public static void skipBytes(InputStream in, int n) {
        try {
            in.skip(n);
        } catch (IOException e) {
            logError("skipBytes error");
        }
    }

    /**
     * The tile sheets of the stage maps are /tile<index>.png.
     */
    public static void ensureLoaded(int index) {
        if (imageCache[index] == null) {
            imageCache[index] = loadImage("/tile" + index + ".png");
        }
    }

    public static int imageWidth(int index) {
        return imageCache[index].getWidth();
    }

    /**
     * Drops the sprites and the camera's target of the stage before it is loaded (again).
     */
    public void resetView() {
        spriteList.removeAllElements();
        TileMap.focusTarget = null;
        GameData.player = null;
    }

    public void setStage(int level) {
        stage = new TileMap();
        InputStream in = getClass().getResourceAsStream("/map" + level + ".bin");
        stage.loadLevel(in);
        try {
            in.close();
        } catch (IOException e) {
            logError("setStage close error");
        }
    }

    /**
     * Loads the sheet of every sprite kind; there is no kind 7.
     */
    public void showStage(int level) {
        for (int i = 0; i < sprites.length; i++) {
            if (i != 7) {
                sprites[i] = loadImage("/sprite" + i + ".png");
            }
        }
    }

    /**
     * Puts the player on the level's start tile, standing on the bottom of its cell.
     */
    public void showPage(int level) {
        int col = level < 20 ? TileMap.spawnOffsets[level << 1] : practiceStart[0];
        int row = level < 20 ? TileMap.spawnOffsets[(level << 1) + 1] : practiceStart[1];
        spriteKinds[2] = 0;
        GameData.player = newSprite(0, false, col * TileMap.cellWidth + (TileMap.cellWidth >> 1), row * TileMap.cellHeight + TileMap.cellHeight - 2);
    }

    /**
     * Resets the stage's own values and puts the camera on the player.
     */
    public void beginStage(int level) {
        GameData.passSoftBlocks = false;
        GameData.passBombs = false;
        GameData.fireProof = false;
        GameData.enemiesFrozen = false;
        GameData.firePassesBlocks = false;
        GameData.checkpoint = 0;
        GameData.freezeClock.timer = 0;
        TileMap.setFocus(GameData.player, false);
    }

    /**
     * Leaving play drops the stage, its sheets and its sprites.
     */
    public void releaseAll() {
        resetView();
        stage = null;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
    }

    /**
     * Makes a sprite of kind spriteKinds[2]; flag puts it under the others.
     */
    public static Sprite newSprite(int arg, boolean flag, int x, int y) {
        sprite = new Sprite();
        sprite.type = spriteKinds[2];
        sprite.arg = arg;
        sprite.posX = x;
        sprite.posY = y;
        if (flag) {
            spriteList.insertElementAt(sprite, 0);
        } else {
            spriteList.addElement(sprite);
        }
        return sprite;
    }

    /**
     * The blue of the title screens around and below the map.
     */
    public void paintBackground() {
        Graphics g = BomberGame.graphics;
        GraphicsUtil.fillScreen(g, 0x0076A3);
        g.drawImage(BomberGame.bgImg, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws every sprite at its level position less the camera, within the map's view. Items and
     * the door stay hidden while their block stands.
     */
    public void paintSprites() {
        Graphics g = BomberGame.graphics;
        int left = TileMap.centerOffsetX - TileMap.cameraX;
        int top = 16 - TileMap.cameraY;
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite s = (Sprite) spriteList.elementAt(i);
            if (GameData.isHidden(s)) {
                continue;
            }
            g.setClip(TileMap.centerOffsetX, 16, TileMap.viewWidth, TileMap.viewHeight);
            if (s.type == 13) {
                GraphicsUtil.drawRegion(left + s.posX - (TileMap.cellWidth >> 1), top + s.posY, TileMap.cellWidth, TileMap.cellHeight,
                        BomberGame.cellCoords[s.arg][0] * TileMap.cellWidth, BomberGame.cellCoords[s.arg][1] * TileMap.cellHeight, sprites[13], g);
            } else {
                g.drawImage(sprites[s.type], left + s.posX, top + s.posY, Graphics.HCENTER | (GameData.onTop(s) ? Graphics.TOP : Graphics.BOTTOM));
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
