import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startAsksForSoundThenShowsTheTitleMenu() {
        startGame();
        waitFor("sound question", 5000, () -> BomberGame.currentMenu == BomberGame.optionMenuIds);
        choose(BomberGame.optionMenuIds, 1);
        assertEquals(false, BomberGame.soundEnabled);
        waitFor("title menu", 5000, () -> BomberGame.currentMenu == BomberGame.menuIds);
        assertEquals(3, BomberGame.titlePhase);
    }
}
