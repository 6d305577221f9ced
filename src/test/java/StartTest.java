/*
 * Starts the game fresh and answers the sound question with the second entry, which switches sound
 * off. The title menu must then open at titlePhase 3, and record 2 must keep the setting: the test
 * sets soundEnabled to true, and loadRecord(2) must turn it back to false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startAsksForSoundThenShowsTheTitleMenu() {
        startGame();
        waitFor("sound question", 5000, () -> BomberGame.currentMenu == BomberGame.optionMenuIds);
        assertTrue(BomberGame.frameTick > 5);
        choose(BomberGame.optionMenuIds, 1);
        waitFor("title menu", 5000, () -> BomberGame.currentMenu == BomberGame.menuIds);
        assertEquals(3, BomberGame.titlePhase);
        assertFalse(BomberGame.soundEnabled);
        BomberGame.soundEnabled = true;
        assertTrue("record 2 saved", BomberGame.loadRecord(2));
        assertFalse(BomberGame.soundEnabled);
    }
}
