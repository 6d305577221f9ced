/*
 * Runs four ordered tests on a store with no saved run: continue refused, a new game through story
 * and practice question, continue once progress exists, and a new game that asks first. Test b
 * writes record 1, which c and d rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and continue, first with no saved progress, then with it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameTest {
    @BeforeClass
    public static void start() {
        startToTitle();
    }

    @Test
    public void a_continueIsRefusedWithoutProgress() {
        choose(BomberGame.menuIds, 1);
        // The game stays on the title with its menu settled: nothing opened.
        sleep(500);
        assertEquals(1, BomberGame.scrollState);
        assertEquals(2, BomberGame.gameState);
        // Up moves the selection back to 0, since choose only presses down.
        press(4);
    }

    @Test
    public void b_newGameTellsTheStoryThenOpensTheLevelMap() {
        choose(BomberGame.menuIds, 0);
        waitFor("story", 5000, () -> BomberGame.gameState == 10 && HelpScreen.page == 5);
        int offset = HelpScreen.introOffset;
        // A drop of over 10 in introOffset shows the story scrolling up.
        waitFor("story scrolls up", 5000, () -> HelpScreen.introOffset < offset - 10);
        waitFor("practice question", 60000, () -> BomberGame.currentMenu == BomberGame.payMenuIds);
        choose(BomberGame.payMenuIds, 1);
        waitFor("level list", 10000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds && BomberGame.scrollState == 1);
        assertFalse(BomberGame.payMode);
        // Only level 0 is open, so down keeps the selection there.
        press(8);
        assertEquals("only level 0 can be chosen", 0, BomberGame.selectedIndex);
        press(64);
        waitForTitle();
    }

    @Test
    public void c_continueOpensTheLevelMap() {
        assertTrue(BomberGame.hasRecord(1));
        choose(BomberGame.menuIds, 1);
        waitFor("level map", 10000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds);
        waitFor("level list", 5000, () -> BomberGame.scrollState == 1);
        press(64);
        waitForTitle();
    }

    @Test
    public void d_newGameWithProgressAsksFirst() {
        choose(BomberGame.menuIds, 0);
        waitFor("new game question", 5000, () -> BomberGame.currentMenu == BomberGame.confirmMenuIds);
        // Index 1 turns the question down, leaving the saved run untouched.
        choose(BomberGame.confirmMenuIds, 1);
        waitFor("title menu", 5000, () -> BomberGame.currentMenu == BomberGame.menuIds);
        assertEquals(2, BomberGame.gameState);
    }
}
