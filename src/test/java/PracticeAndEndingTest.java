/*
 * Plays the practice stage from a new game, then the ending after level 19, with both tests run in
 * name order from the title screen that startToTitle reaches once. The practice stage is level 20,
 * in pay mode and with no timer. readPage waits for each tutorial page by comparing the text laid
 * out in GraphicsUtil.lines with a text id, and the test acts between pages to bring up the next
 * one. The second test clears level 19 by bombing its boss, then follows the game through the
 * score count, the scrolling ending and name entry, and back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The practice stage from a new game, then the ending after level 19.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeAndEndingTest extends GameTest {
    @BeforeClass
    public static void start() {
        startToTitle();
    }

    /**
     * Joins the wrapped lines that GraphicsUtil currently shows into one string, so they can be
     * compared with the whole text for an id.
     */
    private static String page() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GraphicsUtil.lines.length; i++) {
            b.append(GraphicsUtil.lines[i]);
        }
        return b.toString();
    }

    /**
     * Waits for the practice page with text id, then closes it.
     */
    private static void readPage(int id) {
        waitFor("page " + id, 10000, () -> GameCanvas.paused && page().equals(GraphicsUtil.getText(id)));
        // Loops instead of pressing once, so a press that does not close the page is repeated
        // until the page text changes or play resumes.
        while (page().equals(GraphicsUtil.getText(id)) && GameCanvas.paused) {
            press(16);
        }
    }

    @Test
    public void a_practiceTeachesBombsBlocksAndTheItemBarThenReturnsToTheMap() {
        choose(BomberGame.menuIds, 0);
        waitFor("story", 10000, () -> BomberGame.gameState == 10 && HelpScreen.page == 5);
        press(32);
        choose(BomberGame.payMenuIds, 0);
        waitFor("practice stage", 20000, () -> BomberGame.gameState == 6 && BomberGame.level == 20 && GameData.player != null);
        assertTrue(BomberGame.payMode);
        assertEquals(0, BomberGame.timeLeft);
        assertEquals(1, GameCanvas.spriteList.size());
        // The practice stage puts the player on (2, 7), and the player is the only sprite in the
        // list.
        assertEquals(cell(2, 7), GameData.cellOf(GameData.player));
        readPage(95);
        readPage(96);
        readPage(72);
        press(16);
        readPage(73);
        // Page 74 is expected to show once the player stands on (2, 5).
        put(GameData.player, 2, 5);
        readPage(74);
        readPage(75);
        // After page 75, pendingMenu is 3, and key 32 opens the item bar, which counts as open
        // once panelY reaches 220.
        assertEquals(3, BomberGame.pendingMenu);
        press(32);
        waitFor("item bar", 5000, () -> BomberGame.itemBarOpen && BomberGame.panelY == 220);
        press(64);
        waitFor("play", 5000, () -> !BomberGame.itemBarOpen && !GameCanvas.paused);
        waitFor("fire out", 5000, () -> countSprites(5) == 0);
        bomb(3, 7);
        put(GameData.player, 17, 7);
        press(16);
        put(GameData.player, 16, 5);
        readPage(76);
        // After page 76 the game leaves the practice stage for the level map on its own, and pay
        // mode is off again.
        waitFor("level map", 20000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds && BomberGame.scrollState == 1);
        assertFalse(BomberGame.payMode);
    }

    @Test
    public void b_clearingLevel19ShowsTheEndingThenNameEntry() {
        chooseLevel(19);
        skipIntro();
        holdEnemies();
        Sprite boss = findSprite(17);
        // The boss, a type 17 sprite, is put on (9, 4), just above (9, 5), where five bombs are
        // stacked; the player lays one more there and then moves to a safe cell.
        put(boss, 9, 4);
        for (int i = 0; i < 5; i++) {
            bomb(9, 5);
        }
        put(GameData.player, 9, 5);
        press(16);
        int safe = safeCell(9, 5);
        put(GameData.player, safe % 21, safe / 21);
        waitFor("win banner", 5000, () -> BomberGame.settleOpen && BomberGame.panelPhase == 2);
        // After level 19, level reads 20, and the game goes on to the ending instead of a
        // next-level screen.
        assertEquals(20, BomberGame.level);
        countScore();
        waitFor("ending", 5000, () -> BomberGame.gameState == 12 && HelpScreen.page == 6);
        int offset = HelpScreen.introOffset;
        // The offset is read once, so the wait can tell that the ending has scrolled up by more
        // than 10.
        waitFor("ending scrolls up", 5000, () -> HelpScreen.introOffset < offset - 10);
        waitFor("name entry", 60000, () -> BomberGame.gameState == 7 && HelpScreen.screen == 0);
        press(32);
        waitFor("table", 5000, () -> HelpScreen.screen == 1);
        // The high-score entry at the selected row must hold 100, the score this run is expected
        // to reach.
        assertEquals(100, BomberGame.highScores[HelpScreen.selected]);
        press(64);
        waitForTitle();
    }
}
