/*
 * Tries each purchase offer, with buy() returning false because the sms: handler refuses unless
 * paid is set, and checks where the game goes next. purchaseType tells the offers apart: 3 for a
 * stage, 1 for an item, 2 for more time and 0 for a revive. The tests run in name order on one
 * game. The item, time and revive tests share the level 0 stage loaded in b; d ends it by losing,
 * and e then starts a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every offer answers unpaid, as the emulator has no sms: service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends GameTest {
    @BeforeClass
    public static void start() {
        startToTitle();
        newGameToLevelList();
    }

    @Test
    public void a_stageOfferOnTheMapLeavesTheMap() {
        // Setting bestLevel to 3 makes level 3 selectable, and choosing it brings up the stage
        // offer.
        BomberGame.bestLevel = 3;
        choose(BomberGame.levelMenuIds, 3);
        assertFalse("unpaid", buy());
        assertEquals(3, BomberGame.purchaseType);
        waitFor("level list", 5000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds && BomberGame.scrollState == 1);
        // No stage loads after the unpaid offer, so player stays null.
        assertNull("level 3 does not load", GameData.player);
        choose(BomberGame.levelMenuIds, 3);
        waitFor("offer", 5000, () -> BomberGame.dialogOpen);
        press(64);
        waitFor("level list", 5000, () -> BomberGame.gameState == 11 && BomberGame.currentMenu == BomberGame.levelMenuIds && BomberGame.scrollState == 1);
        assertEquals(3, BomberGame.purchaseLevel);
    }

    @Test
    public void b_itemOfferKeepsTheBar() {
        BomberGame.bestLevel = 0;
        choose(BomberGame.levelMenuIds, 0);
        waitFor("stage", 20000, () -> BomberGame.gameState == 6 && GameData.player != null && BomberGame.introRunning);
        skipIntro();
        holdEnemies();
        openBar();
        // With the bar open and the first item's count at 0, key 16 brings up the item offer.
        press(16);
        assertFalse("unpaid", buy());
        assertEquals(1, BomberGame.purchaseType);
        assertTrue("the bar stays", BomberGame.itemBarOpen);
        assertEquals(0, BomberGame.itemCounts[0]);
        press(128);
        waitFor("offer", 5000, () -> BomberGame.dialogOpen);
        press(64);
        assertFalse(BomberGame.dialogOpen);
        assertTrue("the bar stays", BomberGame.itemBarOpen);
        closeBar();
    }

    @Test
    public void c_timeOfferRestartsTheTimerForALife() {
        BomberGame.timeLeft = 1;
        assertFalse("unpaid", buy());
        assertEquals(2, BomberGame.purchaseType);
        // Even unpaid, the time offer restarts the timer at 300, but it costs a life: lives drops
        // from 2 to 1.
        assertEquals(300, BomberGame.timeLeft);
        assertEquals(1, GameData.lives);
    }

    @Test
    public void d_reviveOfferFailsTheStage() {
        // The player's protection overlay must end first, or touching the enemy would not bring up
        // the revive offer.
        waitFor("protection ends", 6000, () -> !GameData.player.showOverlay);
        Sprite enemy = sprites(1)[0];
        put(GameData.player, 1, 1);
        // Putting the enemy on the player's cell brings up the revive offer.
        put(enemy, 1, 1);
        assertFalse("unpaid", buy());
        assertEquals(0, BomberGame.purchaseType);
        waitFor("lose banner", 5000, () -> BomberGame.settleOpen && BomberGame.panelPhase == 0);
        countScore();
        waitForTitle();
    }

    @Test
    public void e_stageOfferAfterLevel2ReturnsToTheTitle() {
        newGameToLevelList();
        chooseLevel(2);
        skipIntro();
        Sprite door = openDoor();
        put(GameData.player, GameData.cellOf(door) % 21, GameData.cellOf(door) / 21);
        countScore();
        // Going on from cleared level 2 brings up the stage offer for level 3; left unpaid, it
        // sends the game back to the title.
        waitFor("next-level screen", 5000, () -> BomberGame.panelPhase == 1);
        press(32);
        assertFalse("unpaid", buy());
        assertEquals(3, BomberGame.purchaseType);
        waitForTitle();
        assertNull("level 3 does not load", GameData.player);
    }
}
