/*
 * Tries each title menu entry and returns to the title, all on one game that startGame starts with
 * the first sound answer. Tests run in name order, so zzExitAsksThenEndsTheMidlet runs last and
 * ends the MIDlet after the other entries have been tried. The sound test checks the menu label,
 * SoundManager and record 2 together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title menu's entries, each tried from the title menu and back.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameTest {
    @BeforeClass
    public static void start() {
        startGame();
        choose(BomberGame.optionMenuIds, 0);
    }

    @Test
    public void soundTogglesAndIsSaved() {
        choose(BomberGame.menuIds, 2);
        waitFor("sound menu", 5000, () -> BomberGame.currentMenu == BomberGame.soundMenuIds);
        // The label id is 12 while sound is on and becomes 13 once it is switched off, so the
        // label shows the state.
        assertEquals(12, BomberGame.soundMenuIds[0]);
        choose(BomberGame.soundMenuIds, 0);
        waitFor("sound off", 5000, () -> BomberGame.soundMenuIds[0] == 13);
        assertFalse(SoundManager.soundOn);
        // Setting soundEnabled to true before loadRecord(2) proves that the false value comes from
        // the record.
        BomberGame.soundEnabled = true;
        assertTrue(BomberGame.loadRecord(2));
        assertFalse("record 2 holds sound off", BomberGame.soundEnabled);
        choose(BomberGame.soundMenuIds, 0);
        waitFor("sound on", 5000, () -> BomberGame.soundMenuIds[0] == 12);
        assertTrue(SoundManager.soundOn);
        waitFor("sound menu", 5000, () -> BomberGame.scrollState == 1);
        press(64);
        waitFor("title menu", 5000, () -> BomberGame.currentMenu == BomberGame.menuIds);
    }

    @Test
    public void helpPagesTurnScrollAndGoBack() {
        choose(BomberGame.menuIds, 4);
        waitFor("help", 5000, () -> BomberGame.gameState == 3);
        assertEquals(0, HelpScreen.page);
        press(32);
        assertEquals(1, HelpScreen.page);
        press(32);
        assertEquals(2, HelpScreen.page);
        press(32);
        // Key 32 turns through three help pages and wraps from page 2 back to 0.
        assertEquals(0, HelpScreen.page);
        assertTrue(HelpScreen.hasMoreBelow());
        // Holding key 8 for 400 ms scrolls page 0 so that content lies above; holding key 4 for
        // 2000 ms brings it back to the top.
        hold(8, 400);
        assertTrue(HelpScreen.hasMoreAbove());
        hold(4, 2000);
        assertFalse(HelpScreen.hasMoreAbove());
        press(64);
        waitForTitle();
    }

    @Test
    public void aboutScrollsAndGoesBack() {
        choose(BomberGame.menuIds, 5);
        waitFor("about", 5000, () -> BomberGame.gameState == 4);
        waitFor("credits scroll", 5000, () -> HelpScreen.aboutScroll < -20);
        // aboutScroll falls below -20 and later rises above -10, which shows that the credits
        // start over.
        waitFor("credits restart", 20000, () -> HelpScreen.aboutScroll > -10);
        press(64);
        waitForTitle();
    }

    @Test
    public void highScoresShowTheTableAndGoBack() {
        choose(BomberGame.menuIds, 3);
        waitFor("high scores", 5000, () -> BomberGame.gameState == 7);
        assertEquals(1, HelpScreen.screen);
        // A fresh table holds PLAYER names and zero scores.
        assertEquals("PLAYER", BomberGame.playerNames[0]);
        assertEquals(0, BomberGame.highScores[0]);
        press(64);
        waitForTitle();
    }

    @Test
    public void zzExitAsksThenEndsTheMidlet() {
        choose(BomberGame.menuIds, 6);
        // The second exit entry cancels back to the title menu; the first then ends the game, and
        // the MIDlet is gone.
        choose(BomberGame.exitMenuIds, 1);
        waitFor("title menu", 5000, () -> BomberGame.currentMenu == BomberGame.menuIds);
        choose(BomberGame.menuIds, 6);
        choose(BomberGame.exitMenuIds, 0);
        waitFor("exit", 5000, () -> GameCanvas.exitRequested);
        waitFor("midlet destroyed", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof BomberMIDlet));
    }
}
