/*
 * Plays one game through three tests run in name order: level 4 as a boss stage, then that boss
 * killed, then level 10 with its obstacles. State carries over: test b finds the boss that test a
 * placed and plays on the stage a started, and c leaves from level 5, which b reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A boss level and an obstacle level, started behind the stage purchase.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossStageTest extends GameTest {
    @BeforeClass
    public static void start() {
        startToTitle();
        newGameToLevelList();
    }

    @Test
    public void a_bossLevelPlacesItsBossAndHasNoTimerOrItemBar() {
        chooseLevel(4);
        Sprite boss = findSprite(14);
        assertNotNull(boss);
        // Cells count row * 21 + col, so 93 is column 9 of row 4.
        assertEquals(4 * 21 + 9, GameData.cellOf(boss));
        assertEquals(0, BomberGame.timeLeft);
        // Type 12 is the door; a boss stage has none.
        assertEquals(0, countSprites(12));
        // Fire is pressed through the intro until the item bar question settles.
        while (!(BomberGame.scrolling && BomberGame.scrollState == 1 && BomberGame.currentMenu == BomberGame.shopMenuIds)) {
            press(16);
        }
        choose(BomberGame.shopMenuIds, 0);
        waitFor("item bar", 5000, () -> BomberGame.itemBarOpen && BomberGame.slidePhase == 1 && BomberGame.panelY == 220);
        // One in stock, so a refusal shows as a refusal and not as an empty slot.
        BomberGame.itemCounts[8] = 1;
        // Each right press moves one slot, from 0 to 8.
        for (int i = 0; i < 8; i++) {
            press(2);
        }
        press(16);
        assertEquals("item 8 is refused on a boss stage", 2, BomberGame.selectAnim);
        assertEquals(1, BomberGame.itemCounts[8]);
        press(64);
        skipIntro();
        // On a boss stage this key shows a hint in the item bar's place and play goes on.
        press(32);
        assertTrue("boss hint", BomberGame.itemBarOpen);
        assertFalse("no item bar pausing play", GameCanvas.paused);
        waitFor("hint closes", 5000, () -> !BomberGame.itemBarOpen);
        // After 1.5 s the clock still reads 0: no timer runs.
        sleep(1500);
        assertEquals(0, BomberGame.timeLeft);
    }

    @Test
    public void b_bossDiesAfterItsBlastsAndTheStageClearsWithoutADoor() {
        Sprite boss = findSprite(14);
        holdEnemies();
        // The bomb goes one cell below the boss, inside its fire's cross.
        put(boss, 9, 4);
        bomb(9, 5);
        // Counted once though a blast is several fire sprites.
        assertEquals("one blast hits once", 1, boss.hits);
        bomb(9, 5);
        assertTrue(GameCanvas.spriteList.contains(boss));
        // The third bomb is placed by hand and no fire wait follows, since the win banner comes
        // instead.
        put(GameData.player, 9, 5);
        press(16);
        int safe = safeCell(9, 5);
        put(GameData.player, safe % 21, safe / 21);
        waitFor("win banner", 5000, () -> BomberGame.settleOpen && BomberGame.panelPhase == 2);
        assertFalse(GameCanvas.spriteList.contains(boss));
        assertEquals(100, BomberGame.comboCount);
        countScore();
        waitFor("next-level screen", 5000, () -> BomberGame.panelPhase == 1);
        press(32);
        waitFor("level 5", 20000, () -> BomberGame.gameState == 6 && BomberGame.level == 5 && GameData.player != null && BomberGame.introRunning);
        skipIntro();
    }

    @Test
    public void c_levelsTenToFourteenPlaceTenObstacles() {
        // chooseLevel raises bestLevel to 10, so the level can be chosen.
        backToTitle();
        choose(BomberGame.menuIds, 1);
        waitFor("level list", 10000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds && BomberGame.scrollState == 1);
        chooseLevel(10);
        assertEquals(10, countSprites(6));
    }
}
