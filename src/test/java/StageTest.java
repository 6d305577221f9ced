import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 loads and shows, then the in-game menu's entries.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameTest {
    @BeforeClass
    public static void start() {
        startGame();
        choose(BomberGame.optionMenuIds, 1);
        newGameToLevelList();
        chooseLevel(0);
    }

    @Test
    public void a_levelZeroShowsItsMapSpritesHudAndIntro() {
        assertEquals(21, TileMap.levelWidthTiles);
        assertEquals(6, countSprites(1));
        assertEquals(6, BomberGame.frameCounter);
        for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
            Sprite s = (Sprite) GameCanvas.spriteList.elementAt(i);
            if (s.type == 1) {
                int cell = GameData.cellOf(s);
                assertTrue("enemy away from the start", cell % 21 > 6 || cell / 21 > 6);
            }
        }
        Sprite door = findSprite(12);
        assertNotNull(door);
        assertTrue("door under a block", GameData.isHidden(door));
        assertTrue("an item under a block", GameData.isHidden(findSprite(13)));
        assertEquals(1 * 16 + 8, GameData.stage.posX);
        assertEquals(1, GameData.cellOf(GameData.stage) / 21);
        assertEquals(2, GameData.lives);
        assertEquals(0, BomberGame.comboCount);
        assertEquals(300, BomberGame.timeLeft);
        assertEquals(3, BomberGame.slideStep);
        assertEquals(GraphicsUtil.getText(56), join(GraphicsUtil.lines));
        skipIntro();
        int time = BomberGame.timeLeft;
        sleep(1500);
        assertTrue("time counts down", BomberGame.timeLeft < time);
        GameData.stage.posX = 19 * 16 + 8;
        waitFor("camera follows the player", 5000, () -> TileMap.cameraX == TileMap.maxCameraX);
        GameData.stage.posX = 1 * 16 + 8;
        waitFor("camera follows back", 5000, () -> TileMap.cameraX == 0);
    }

    private static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    @Test
    public void b_inGameMenuResumesAndShowsHelp() {
        press(64);
        choose(BomberGame.mainMenuIds, 0);
        waitFor("play resumes", 5000, () -> !GameCanvas.paused);
        press(64);
        choose(BomberGame.mainMenuIds, 3);
        waitFor("help", 5000, () -> BomberGame.gameState == 3);
        press(64);
        waitFor("in-game menu", 5000, () -> BomberGame.gameState == 6 && BomberGame.currentMenu == BomberGame.mainMenuIds);
    }

    @Test
    public void c_pauseFromOutsideOpensTheMenuAndRestartReloads() {
        choose(BomberGame.mainMenuIds, 0);
        waitFor("play resumes", 5000, () -> !GameCanvas.paused);
        BomberGame.canvas.hideNotify();
        BomberGame.canvas.showNotify();
        waitFor("in-game menu", 5000, () -> BomberGame.currentMenu == BomberGame.mainMenuIds);
        Sprite player = GameData.stage;
        choose(BomberGame.mainMenuIds, 1);
        choose(BomberGame.infoMenuIds, 0);
        waitFor("stage reloaded", 20000, () -> BomberGame.gameState == 6 && GameData.stage != null && GameData.stage != player);
        skipIntro();
    }

    @Test
    public void d_backToTitleReleasesTheStage() {
        press(64);
        choose(BomberGame.mainMenuIds, 4);
        choose(BomberGame.helpMenuIds, 0);
        waitFor("title", 10000, () -> BomberGame.gameState == 2 && BomberGame.currentMenu == BomberGame.menuIds);
        assertNull(BomberGame.canvas.stage);
        assertNull(GameData.stage);
        assertEquals(0, GameCanvas.spriteList.size());
        assertFalse(GameCanvas.paused);
    }
}
