import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
     * Chooses a level on the level list and waits until its stage is shown. A test of a level at
     * or past the stage purchase starts behind it, as if the stage were paid.
     */
    protected static void chooseLevel(int level) {
        BomberGame.bestLevel = Math.max(BomberGame.bestLevel, level);
        if (level >= BomberGame.purchaseLevel) {
            BomberGame.purchaseLevel = 23;
        }
        choose(BomberGame.levelMenuIds, level);
        waitFor("stage", 20000, () -> BomberGame.gameState == 6 && GameData.stage != null && BomberGame.fadeIn);
    }

    /**
     * Confirms the tutorial pages, declines the item bar question and waits out the 3-2-1-START
     * banners.
     */
    protected static void skipIntro() {
        long end = System.currentTimeMillis() + 60000;
        while (BomberGame.fadeIn) {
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
        int n = 0;
        for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
            if (((Sprite) GameCanvas.spriteList.elementAt(i)).type == type) {
                n++;
            }
        }
        return n;
    }

    protected static Sprite findSprite(int type) {
        for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
            Sprite s = (Sprite) GameCanvas.spriteList.elementAt(i);
            if (s.type == type) {
                return s;
            }
        }
        return null;
    }
}
