/*
 * Plays level 0 through four ordered tests that share the player's lives and one held enemy: a
 * touch, protection, a time-out, and death on the last life. Lives go 2 to 1 in a, stay 1 in b,
 * are set to 2 and fall to 1 in c, and reach 0 in d, which ends the run in name entry and the
 * saved table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Hurt, protection, time-out and the last life lost, on level 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HurtTest extends GameTest {
    /**
     * Held in place by playLevelZero; touch moves it onto the player.
     */
    private static Sprite enemy;

    @BeforeClass
    public static void start() {
        playLevelZero();
        enemy = sprites(1)[0];
    }

    private static void touch() {
        // No column or row is -1, so any free floor cell will do.
        int c = safeCell(-1, -1);
        put(GameData.player, c % 21, c / 21);
        put(enemy, c % 21, c / 21);
        // 300 ms lets several frames see the overlap; the enemy then goes to the corner cell (0,
        // 0) so it cannot touch again.
        sleep(300);
        put(enemy, 0, 0);
    }

    @Test
    public void a_hurtWithLivesLeftCostsALifeWithSmokeAndShortProtection() {
        touch();
        assertEquals(1, GameData.lives);
        assertTrue(GameData.player.showOverlay);
        assertTrue(BomberGame.smokeActive);
        waitFor("protection ends", 6000, () -> !GameData.player.showOverlay);
        assertEquals(6, countSprites(1));
        assertFalse(BomberGame.dialogOpen);
    }

    @Test
    public void b_protectionAndShieldKeepTheHurtOff() {
        // Protection on with its timer counted back to 0, so it lasts through the touch.
        GameData.player.showOverlay = true;
        GameData.player.timer = 0;
        touch();
        assertEquals(1, GameData.lives);
        GameData.player.showOverlay = false;
        GameData.player.hasShield = true;
        touch();
        assertEquals("the shield is used up instead", 1, GameData.lives);
        assertFalse(GameData.player.hasShield);
        waitFor("protection ends", 6000, () -> !GameData.player.showOverlay);
        GameData.fireProof = true;
        // The bomb lies on the player's own cell while fireProof is on.
        bomb(GameData.cellOf(GameData.player) % 21, GameData.cellOf(GameData.player) / 21);
        assertEquals("item 4: fire does not hurt", 1, GameData.lives);
        GameData.fireProof = false;
    }

    @Test
    public void c_timeOutOffersTimeThenCostsALife() {
        GameData.lives = 2;
        // One second left, so the clock runs out and opens the time offer, purchaseType 2.
        BomberGame.timeLeft = 1;
        waitFor("time offer", 5000, () -> BomberGame.dialogOpen && BomberGame.dialogType == 15);
        assertEquals(2, BomberGame.purchaseType);
        // Declining the offer costs a life and the clock starts again at 300.
        press(64);
        assertEquals(300, BomberGame.timeLeft);
        assertEquals(1, GameData.lives);
        assertFalse(BomberGame.dialogOpen);
    }

    @Test
    public void d_lastLifeLostEndsTheRunWithNameEntry() {
        waitFor("protection ends", 6000, () -> !GameData.player.showOverlay);
        int c = safeCell(-1, -1);
        // All type-1 enemies are put on the bomb's cell, giving a combo of 60.
        bomb(c % 21, c / 21, sprites(1));
        assertEquals(60, BomberGame.comboCount);
        GameCanvas.spriteKinds[2] = 1;
        // A new held sprite takes the bombed enemy's place so touch has something to put on the
        // player.
        enemy = GameCanvas.newSprite(0, false, 0, 0);
        enemy.state = 2;
        touch();
        assertEquals(0, GameData.lives);
        waitFor("revive offer", 5000, () -> BomberGame.dialogOpen && BomberGame.purchaseType == 0);
        // The revived flag stays set after the offer is declined.
        press(64);
        assertTrue(GameData.player.revived);
        waitFor("lose banner", 5000, () -> BomberGame.settleOpen && BomberGame.panelPhase == 0);
        countScore();
        // The round's gain less the 60 combo is -50.
        assertEquals(-50, BomberGame.roundGain - 60);
        waitFor("name entry", 10000, () -> BomberGame.gameState == 7 && HelpScreen.screen == 0);
        // Before the name is given the score is already in the table's last place, and the saved
        // run has no score left to continue with.
        assertEquals(10, BomberGame.highScores[4]);
        assertTrue(BomberGame.loadRecord(1));
        assertEquals("the ended run leaves no score to continue with", 0, BomberGame.score);
        // These presses end the entry, after which the table shows the new name at the top.
        press(4);
        press(2);
        press(8);
        press(16);
        waitFor("table", 5000, () -> HelpScreen.screen == 1);
        assertEquals("OMAYER", BomberGame.playerNames[0]);
        assertEquals(10, BomberGame.highScores[0]);
        assertEquals("the new name is marked", 0, HelpScreen.selected);
        // Clearing the name in memory and loading record 3 brings it back, which shows it was
        // saved.
        BomberGame.playerNames[0] = "";
        assertTrue(BomberGame.loadRecord(3));
        assertEquals("OMAYER", BomberGame.playerNames[0]);
        press(64);
        waitForTitle();
    }
}
