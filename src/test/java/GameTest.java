import static org.junit.Assert.assertTrue;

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
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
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
}
