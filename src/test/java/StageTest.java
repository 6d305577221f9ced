/*
 * Loads level 0 from a new game once, then checks in test name order its map, sprites, HUD and
 * intro, the in-game menu's resume, help, pause and restart, and the return to the title. The last
 * two tests use static data only: loadLevel(-1) fills the level offset table, and randomItem is
 * sampled for each world with level set directly. Cells are y * 21 + x, and a tile's center lies
 * at tile * 16 + 8 pixels.
 */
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
        startToTitle();
        newGameToLevelList();
        chooseLevel(0);
    }

    @Test
    public void a_levelZeroShowsItsMapSpritesHudAndIntro() {
        assertEquals(21, TileMap.levelWidthTiles);
        assertEquals(6, countSprites(1));
        // frameCounter reads 6 at load, the same as the number of type 1 sprites counted just
        // above.
        assertEquals(6, BomberGame.frameCounter);
        for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
            Sprite s = (Sprite) GameCanvas.spriteList.elementAt(i);
            if (s.type == 1) {
                int cell = GameData.cellOf(s);
                // The condition holds only outside the corner square of columns and rows 0 to 6,
                // so no enemy may start within that 7 by 7 area around the player.
                assertTrue("enemy away from the start", cell % 21 > 6 || cell / 21 > 6);
            }
        }
        Sprite door = findSprite(12);
        assertNotNull(door);
        assertTrue("door under a block", GameData.isHidden(door));
        assertTrue("an item under a block", GameData.isHidden(findSprite(13)));
        // The player's x is the center of tile 1: 1 * 16 + 8 = 24.
        assertEquals(1 * 16 + 8, GameData.player.posX);
        assertEquals(1, GameData.cellOf(GameData.player) / 21);
        assertEquals(2, GameData.lives);
        assertEquals(0, BomberGame.comboCount);
        assertEquals(300, BomberGame.timeLeft);
        assertEquals(3, BomberGame.slideStep);
        // The intro shows text id 56, which is compared after its wrapped lines are joined.
        assertEquals(GraphicsUtil.getText(56), join(GraphicsUtil.lines));
        skipIntro();
        int time = BomberGame.timeLeft;
        Sprite[] enemies = sprites(1);
        int[] from = new int[6];
        for (int i = 0; i < 6; i++) {
            from[i] = GameData.cellOf(enemies[i]);
        }
        // After three seconds, timeLeft must have dropped and at least one of the six enemies must
        // have moved, each still on a cell whose low seven bits are 127.
        sleep(3000);
        assertTrue("time counts down", BomberGame.timeLeft < time);
        int moved = 0;
        for (int i = 0; i < 6; i++) {
            int c = GameData.cellOf(enemies[i]);
            moved += c != from[i] ? 1 : 0;
            assertEquals("enemies keep to floor", 127, TileMap.cellData[c] & 127);
        }
        assertTrue("enemies walk", moved > 0);
        // At tile 19 (x = 19 * 16 + 8 = 312) the camera must scroll to maxCameraX, and back at
        // tile 1 it must return to 0.
        GameData.player.posX = 19 * 16 + 8;
        waitFor("camera follows the player", 5000, () -> TileMap.cameraX == TileMap.maxCameraX);
        GameData.player.posX = 1 * 16 + 8;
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
        // Calling hideNotify and then showNotify, as when another screen covers the canvas, must
        // leave the game in its in-game menu.
        BomberGame.canvas.hideNotify();
        BomberGame.canvas.showNotify();
        waitFor("in-game menu", 5000, () -> BomberGame.currentMenu == BomberGame.mainMenuIds);
        Sprite player = GameData.player;
        choose(BomberGame.mainMenuIds, 1);
        choose(BomberGame.restartMenuIds, 0);
        // The reload shows up as a player object that differs from the one saved before the
        // restart.
        waitFor("stage reloaded", 20000, () -> BomberGame.gameState == 6 && GameData.player != null && GameData.player != player);
        skipIntro();
    }

    @Test
    public void d_backToTitleReleasesTheStage() {
        backToTitle();
        assertNull(BomberGame.canvas.stage);
        assertNull(GameData.player);
        assertEquals(0, GameCanvas.spriteList.size());
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void e_levelOffsetsPointAtEachLevelsGroupCount() {
        // The test calls loadLevel(-1) and then expects levelOffsets to be filled for all 20
        // levels.
        GameData.loadLevel(-1);
        // These are the start positions of the levels in levelLayout; the gaps between them range
        // from 3 to 13.
        int[] expected = {0, 3, 6, 11, 18, 21, 28, 35, 44, 53, 56, 67, 78, 91, 102, 105, 116, 127, 138, 149};
        for (int i = 0; i < 20; i++) {
            assertEquals("level " + i, expected[i], TileMap.levelOffsets[i]);
        }
        assertEquals(14, TileMap.levelLayout[TileMap.levelOffsets[4] + 1]);
    }

    @Test
    public void f_randomItemDrawsEveryItemOfTheLevelsWorldOnly() {
        int[][] worlds = {{11, 1, 2, 4, 8}, {11, 0, 1, 2, 3, 5}, {11, 0, 5, 6, 7, 8, 9}, {11, 3, 4, 7, 8, 10}};
        for (int w = 0; w < 4; w++) {
            // Levels 3, 8, 13 and 18 are taken as members of worlds 0 to 3, one per group of five
            // levels.
            BomberGame.level = (byte) (w * 5 + 3);
            boolean[] seen = new boolean[12];
            // Five hundred draws are expected to hit every item of the world; the count check then
            // fails if any item outside the list appears, and item 11 is in every world's list.
            for (int i = 0; i < 500; i++) {
                seen[GameData.randomItem()] = true;
            }
            int count = 0;
            for (int item = 0; item < 12; item++) {
                count += seen[item] ? 1 : 0;
            }
            assertEquals("world " + w, worlds[w].length, count);
            for (int i = 0; i < worlds[w].length; i++) {
                assertTrue("world " + w + " item " + worlds[w][i], seen[worlds[w][i]]);
            }
        }
        // Sets level back to 0 after the sampling loop changed it.
        BomberGame.level = 0;
    }
}
