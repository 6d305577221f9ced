/*
 * Sets the sms Connection.paid flag before the new game, so every buy ends on the success text.
 * Tests run in name order on one game: the stage purchase at level 3, then items, time and revive
 * bought while that stage is played, then a new game that sets the purchase level back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid branch of every purchase, through the test-only sms: handler.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidTest extends GameTest {
    @BeforeClass
    public static void start() {
        startToTitle();
        org.microemu.cldc.sms.Connection.paid = true;
        newGameToLevelList();
    }

    @Test
    public void a_stagePurchaseLoadsTheStageAndMovesToLevel7() {
        // Opens level 3 on the list; the stage purchase offer comes when it is chosen.
        BomberGame.bestLevel = 3;
        choose(BomberGame.levelMenuIds, 3);
        assertTrue("paid", buy());
        waitFor("level 3", 20000, () -> BomberGame.gameState == 6 && BomberGame.level == 3 && GameData.player != null);
        assertEquals(7, BomberGame.purchaseLevel);
        // Zeroing then reading the fee record back proves 7 was saved.
        BomberGame.purchaseLevel = 0;
        BomberGame.loadFeeRecord();
        assertEquals("saved in feeRms", 7, BomberGame.purchaseLevel);
        skipIntro();
        holdEnemies();
    }

    @Test
    public void b_itemPurchaseAddsOneOfEachAndSaves() {
        openBar();
        // 128 is no arrow or softkey mask, so press sends KEY_NUM0, which opens the item purchase.
        press(128);
        assertTrue("paid", buy());
        for (int i = 0; i < 11; i++) {
            assertEquals(1, BomberGame.itemCounts[i]);
            // Zeroed so that loading record 1 proves the stock was saved.
            BomberGame.itemCounts[i] = 0;
        }
        assertTrue(BomberGame.loadRecord(1));
        assertEquals(1, BomberGame.itemCounts[10]);
        closeBar();
    }

    @Test
    public void c_timePurchaseRestartsTheTimer() {
        // The clock runs out and the offer opens; paying restarts it at 300 and costs no life.
        BomberGame.timeLeft = 1;
        assertTrue("paid", buy());
        assertEquals(300, BomberGame.timeLeft);
        assertEquals(2, GameData.lives);
    }

    @Test
    public void d_revivePurchaseGivesTwoLivesAndPlayGoesOn() {
        // On the last life an enemy touches the player, which opens the revive offer.
        GameData.lives = 1;
        Sprite enemy = findSprite(1);
        put(GameData.player, 1, 1);
        put(enemy, 1, 1);
        assertTrue("paid", buy());
        put(enemy, 19, 13);
        assertEquals(2, GameData.lives);
        assertTrue(GameData.player.showOverlay);
        sleep(500);
        // After paying no lose banner comes and play is not paused.
        assertFalse(BomberGame.settleOpen);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void e_newGameSetsTheStagePurchaseBackTo3() {
        backToTitle();
        newGameToLevelList();
        assertEquals(3, BomberGame.purchaseLevel);
        BomberGame.purchaseLevel = 0;
        BomberGame.loadFeeRecord();
        assertEquals(3, BomberGame.purchaseLevel);
    }
}
