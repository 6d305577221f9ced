import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet in MicroEmulator without a window, once per JVM (Surefire forks one for
 * each test class), and drives it by key presses on its canvas.
 */
public abstract class GameTest {
    private static boolean started;

    protected static void startGame() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "320", "BomberMIDlet"})).start();
        // The game's classes need the emulator's device before they are first touched.
        waitFor("device", 30000, () -> DeviceFactory.getDevice() != null);
        waitFor("title", 30000, () -> BomberGame.gameState == 2);
    }

    /**
     * Starts the game, answers the sound question with no and waits for the title menu.
     */
    protected static void startToTitle() {
        startGame();
        choose(BomberGame.optionMenuIds, 1);
        waitFor("title menu", 5000, () -> BomberGame.currentMenu == BomberGame.menuIds);
    }

    /**
     * From a new start to play on level 0, its intro over and its enemies held where they are.
     */
    protected static void playLevelZero() {
        startToTitle();
        newGameToLevelList();
        chooseLevel(0);
        skipIntro();
        holdEnemies();
    }

    protected static void waitFor(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + BomberGame.gameState + ", menu " + (BomberGame.currentMenu == null ? -1 : BomberGame.currentMenu[0])
                        + ", slide step " + BomberGame.slideStep);
            }
            sleep(20);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static int keyCode(int mask) {
        switch (mask) {
            case 1: return BomberGame.canvas.getKeyCode(Canvas.LEFT);
            case 2: return BomberGame.canvas.getKeyCode(Canvas.RIGHT);
            case 4: return BomberGame.canvas.getKeyCode(Canvas.UP);
            case 8: return BomberGame.canvas.getKeyCode(Canvas.DOWN);
            case 16: return Canvas.KEY_NUM5;
            case 32: return -6;
            case 64: return -7;
            default: return Canvas.KEY_NUM0;
        }
    }

    /**
     * One press: down for two frames, then up.
     */
    protected static void press(int mask) {
        BomberGame.canvas.keyPressed(keyCode(mask));
        sleep(2 * GameCanvas.FRAME_MS);
        BomberGame.canvas.keyReleased(keyCode(mask));
        sleep(GameCanvas.FRAME_MS);
    }

    protected static void hold(int mask, long ms) {
        BomberGame.canvas.keyPressed(keyCode(mask));
        sleep(ms);
        BomberGame.canvas.keyReleased(keyCode(mask));
    }

    /**
     * Waits until a menu has settled, then moves its selection to index and confirms it.
     */
    protected static void choose(byte[] menu, int index) {
        waitFor("menu", 10000, () -> BomberGame.currentMenu == menu && BomberGame.scrolling && BomberGame.scrollState == 1);
        while (BomberGame.selectedIndex != index) {
            press(8);
        }
        press(32);
    }

    /**
     * From the title menu: a new game, past the story and the practice question, to the level list.
     */
    protected static void newGameToLevelList() {
        choose(BomberGame.menuIds, 0);
        sleep(1000);
        if (BomberGame.currentMenu == BomberGame.confirmMenuIds) {
            choose(BomberGame.confirmMenuIds, 0);
        }
        waitFor("story", 10000, () -> BomberGame.gameState == 10 && HelpScreen.page == 5);
        press(32);
        choose(BomberGame.payMenuIds, 1);
        waitFor("level list", 10000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds && BomberGame.scrollState == 1);
    }

    /**
     * From play, through the in-game menu's back-to-title question.
     */
    protected static void backToTitle() {
        press(64);
        choose(BomberGame.mainMenuIds, 4);
        choose(BomberGame.returnMenuIds, 0);
        waitForTitle();
    }

    protected static void waitForTitle() {
        waitFor("title menu", 10000, () -> BomberGame.gameState == 2 && BomberGame.currentMenu == BomberGame.menuIds);
    }

    /**
     * Chooses a level on the level list and waits until its stage is shown. A test of a level at
     * or past the stage purchase starts behind it, as if the stage were paid.
     */
    protected static void chooseLevel(int level) {
        BomberGame.bestLevel = Math.max(BomberGame.bestLevel, level);
        if (level >= BomberGame.purchaseLevel) {
            BomberGame.purchaseLevel = 23;
        }
        choose(BomberGame.levelMenuIds, level);
        waitFor("stage", 20000, () -> BomberGame.gameState == 6 && GameData.player != null && BomberGame.introRunning);
    }

    /**
     * Confirms the tutorial pages, declines the item bar question and waits out the 3-2-1-START
     * banners.
     */
    protected static void skipIntro() {
        long end = System.currentTimeMillis() + 60000;
        while (BomberGame.introRunning) {
            assertTrue("intro ends", System.currentTimeMillis() < end);
            if (BomberGame.scrolling && BomberGame.scrollState == 1 && BomberGame.currentMenu == BomberGame.shopMenuIds) {
                choose(BomberGame.shopMenuIds, 1);
            } else if (BomberGame.slideStep == 3 || BomberGame.slideStep == -1) {
                press(16);
            } else {
                sleep(100);
            }
        }
    }

    protected static int countSprites(int type) {
        return sprites(type).length;
    }

    protected static Sprite findSprite(int type) {
        Sprite[] found = sprites(type);
        return found.length > 0 ? found[0] : null;
    }

    /**
     * Puts a sprite on a cell at rest, as it stands there: walkers on the bottom of the cell.
     */
    protected static void put(Sprite s, int col, int row) {
        s.steps = 0;
        s.posX = col * 16 + 8;
        s.posY = GameData.onTop(s) ? row * 16 : row * 16 + 14;
    }

    protected static int cell(int col, int row) {
        return row * TileMap.gridWidth + col;
    }

    /**
     * Makes every enemy and boss wait where it is.
     */
    protected static void holdEnemies() {
        Object[] all = GameCanvas.spriteList.toArray();
        for (int i = 0; i < all.length; i++) {
            Sprite s = (Sprite) all[i];
            if (s.type != 0 && s.type != 4 && s.type != 5 && s.type != 6 && s.type != 12 && s.type != 13) {
                s.state = 2;
            }
        }
    }

    /**
     * The player places a bomb on (col, row) with the fire key, steps to a floor cell out of the
     * fire's cross, and waits until the bomb and its fire are gone. Each of victims is put on the
     * bomb's cell first.
     */
    protected static void bomb(int col, int row, Sprite... victims) {
        put(GameData.player, col, row);
        press(16);
        assertEquals("bomb placed (paused " + GameCanvas.paused + ", bar " + BomberGame.itemBarOpen + ", intro " + BomberGame.introRunning + ", result " + BomberGame.settleOpen
                + ", dialog " + BomberGame.dialogOpen + ", lives " + GameData.lives + ")", 1, countSprites(4));
        for (int i = 0; i < victims.length; i++) {
            put(victims[i], col, row);
        }
        int safe = safeCell(col, row);
        put(GameData.player, safe % TileMap.gridWidth, safe / TileMap.gridWidth);
        waitFor("explosion", 5000, () -> countSprites(4) == 0 && countSprites(5) > 0);
        waitFor("fire out", 5000, () -> countSprites(5) == 0);
    }

    /**
     * A floor cell with nothing on it, out of the cross of fire from (col, row).
     */
    protected static int safeCell(int col, int row) {
        Object[] all = GameCanvas.spriteList.toArray();
        for (int c = TileMap.gridSize - 1; c > 0; c--) {
            boolean empty = (TileMap.cellData[c] & 127) == 127 && c % TileMap.gridWidth != col && c / TileMap.gridWidth != row;
            for (int i = 0; i < all.length && empty; i++) {
                empty = all[i] == GameData.player || GameData.cellOf((Sprite) all[i]) != c;
            }
            if (empty) {
                return c;
            }
        }
        throw new AssertionError("no safe cell");
    }

    /**
     * A neighbour of the cell that is no hard wall, where a bomb clears the cell's block.
     */
    protected static int openNeighbour(int c) {
        int[] near = {c - 1, c + 1, c - TileMap.gridWidth, c + TileMap.gridWidth};
        for (int i = 0; i < 4; i++) {
            if ((TileMap.cellData[near[i]] & 127) != 0) {
                return near[i];
            }
        }
        throw new AssertionError("no open neighbour");
    }

    protected static Sprite[] sprites(int type) {
        Vector found = new Vector();
        Object[] all = GameCanvas.spriteList.toArray();
        for (int i = 0; i < all.length; i++) {
            if (((Sprite) all[i]).type == type) {
                found.addElement(all[i]);
            }
        }
        Sprite[] list = new Sprite[found.size()];
        found.copyInto(list);
        return list;
    }

    protected static void openBar() {
        press(32);
        waitFor("item bar", 5000, () -> BomberGame.itemBarOpen && BomberGame.slidePhase == 1 && BomberGame.panelY == 220);
        assertTrue(GameCanvas.paused);
    }

    protected static void closeBar() {
        press(64);
        waitFor("play", 5000, () -> !BomberGame.itemBarOpen && !GameCanvas.paused);
    }

    /**
     * Confirms the result banner's score board until its count-up reaches scoreGoal.
     */
    protected static void countScore() {
        waitFor("score board", 10000, () -> BomberGame.panelPhase == 3 && BomberGame.leftIcon == 0);
        press(32);
        waitFor("count-up reaches the goal", 30000, () -> BomberGame.score == BomberGame.scoreGoal && BomberGame.settlePhase == 2);
        press(32);
    }

    /**
     * Holds the enemies, bombs them all on a cell next to the door, which the blast uncovers,
     * and returns the door.
     */
    protected static Sprite openDoor() {
        holdEnemies();
        Object[] all = GameCanvas.spriteList.toArray();
        java.util.Vector enemies = new java.util.Vector();
        for (int i = 0; i < all.length; i++) {
            Sprite s = (Sprite) all[i];
            if (s.state == 2) {
                enemies.addElement(s);
            }
        }
        Sprite[] victims = new Sprite[enemies.size()];
        enemies.copyInto(victims);
        Sprite door = findSprite(12);
        int next = openNeighbour(GameData.cellOf(door));
        bomb(next % TileMap.gridWidth, next / TileMap.gridWidth, victims);
        return door;
    }

    /**
     * Opens a purchase offer's confirm, waits out the sending screen and returns whether the
     * result text is the success text.
     */
    protected static boolean buy() {
        waitFor("offer", 5000, () -> BomberGame.dialogOpen && BomberGame.dialogType == 15);
        press(32);
        waitFor("result", 10000, () -> BomberGame.dialogType == 17);
        String[] success = BomberGame.wrapText(GameCanvas.font, BomberGame.getFeeText(0), 210);
        boolean paid = BomberGame.dialogLines[0].equals(success[0]);
        press(32);
        return paid;
    }
}
