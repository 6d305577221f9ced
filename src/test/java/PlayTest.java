/*
 * Plays level zero through JUnit tests that run in name order and share one game, started once by
 * playLevelZero, so each test begins from the state the one before it left. The first two tests
 * change single map cells and a skill value and put them back. The last test finishes the level
 * through the door and checks that the score and best level were stored in the saved record. Map
 * cells are indexed as y * 21 + x, so a cell index c splits back into c % 21 and c / 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 played to its end: bombs, fire, enemies, an item, the door, the score board and level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {
    @BeforeClass
    public static void start() {
        playLevelZero();
    }

    @Test
    public void a_playerWalksTileToTileAndWallsAndBlocksStopIt() {
        // The player starts at (1, 1), so one press of key code 2 should leave it on (2, 1), as
        // the first assertion checks.
        put(GameData.player, 1, 1);
        press(2);
        // A move lasts several frames, so the cell is read only after the player's step counter
        // has run down to zero.
        waitFor("step ends", 2000, () -> GameData.player.steps == 0);
        assertEquals("one tile a press", cell(2, 1), GameData.cellOf(GameData.player));
        hold(8, 600);
        assertEquals("a pillar stops it", cell(2, 1), GameData.cellOf(GameData.player));
        // Keeps the cell's high bits and sets its low seven bits to 1, which the next assertion
        // treats as a soft block; elsewhere in these tests the low bits equal to 127 mark a floor
        // cell.
        TileMap.cellData[cell(3, 1)] = (short) (TileMap.cellData[cell(3, 1)] & 0xff80 | 1);
        hold(2, 600);
        assertEquals("a soft block stops it", cell(2, 1), GameData.cellOf(GameData.player));
        TileMap.markCell(3, 1);
    }

    @Test
    public void b_fireRunsItsReachStopsAtWallsAndClearsTheFirstBlock() {
        // (2, 3) has pillars above and below and the border two cells left; a block is set three
        // cells right, and another behind it.
        TileMap.markCell(3, 3);
        TileMap.markCell(4, 3);
        int block = cell(5, 3);
        TileMap.cellData[block] = (short) (TileMap.cellData[block] & 0xff80 | 1);
        TileMap.cellData[cell(6, 3)] = (short) (TileMap.cellData[cell(6, 3)] & 0xff80 | 1);
        BomberGame.skillLevels[1] = 3;
        put(GameData.player, 2, 3);
        press(16);
        // The player leaves the bomb's cell for the cell safeCell returns before the blast, so the
        // test measures how far the fire spreads and does not lose a life.
        int safe = safeCell(2, 3);
        put(GameData.player, safe % 21, safe / 21);
        waitFor("explosion", 5000, () -> countSprites(5) > 0);
        // Every fire sprite marks its cell in a grid-sized flag array, so the fire's reach is
        // checked cell by cell and not by counting sprites.
        boolean[] burning = new boolean[TileMap.gridSize];
        Sprite[] fire = sprites(5);
        for (int i = 0; i < fire.length; i++) {
            burning[GameData.cellOf(fire[i])] = true;
        }
        assertTrue(burning[cell(2, 3)] && burning[cell(1, 3)] && burning[cell(3, 3)] && burning[cell(4, 3)] && burning[block]);
        assertFalse("hard walls stop fire", burning[cell(2, 2)] || burning[cell(2, 4)] || burning[cell(0, 3)]);
        assertFalse("the first block stops fire", burning[cell(6, 3)]);
        // After the blast the block's low seven bits read 127, like floor, while the block behind
        // it still holds 1.
        assertEquals("the block is cleared", 127, TileMap.cellData[block] & 127);
        assertEquals(1, TileMap.cellData[cell(6, 3)] & 127);
        waitFor("fire out", 5000, () -> countSprites(5) == 0);
        // Puts back the value 1 that this test raised to 3, the value that gave the three cells of
        // reach checked above, so the next test bombs with the usual reach.
        BomberGame.skillLevels[1] = 1;
        TileMap.markCell(6, 3);
    }

    @Test
    public void c_playLevelZeroToItsEnd() {
        assertEquals(2, GameData.lives);
        Sprite item = sprites(13)[0];
        Sprite door = openDoor();
        assertEquals(0, countSprites(1));
        assertEquals(0, BomberGame.frameCounter);
        assertEquals(60, GameData.enemyPoints);
        // With no type 1 sprites left, enemyPoints is 60, and comboCount must equal enemy points
        // plus coin points both before and after the pickup.
        assertEquals(GameData.enemyPoints + GameData.coinPoints, BomberGame.comboCount);
        assertFalse("the door shows", GameData.isHidden(door));
        int itemCell = GameData.cellOf(item);
        // If the item is still under a block, a bomb placed on a cell next to it, found by
        // openNeighbour, uncovers it.
        if (GameData.isHidden(item)) {
            int itemNext = openNeighbour(itemCell);
            bomb(itemNext % 21, itemNext / 21);
        }
        // An item with arg 11 counts in coinPoints and adds 10; any other arg adds 1 to itemCounts
        // at that index. For example, arg 11 with 20 coin points must read 30 afterwards.
        int before = item.arg == 11 ? GameData.coinPoints : BomberGame.itemCounts[item.arg];
        put(GameData.player, itemCell % 21, itemCell / 21);
        // The pickup is detected by the item dropping out of spriteList.
        waitFor("item picked up", 2000, () -> countSprites(13) == sprites(13).length && !GameCanvas.spriteList.contains(item));
        assertEquals(before + (item.arg == 11 ? 10 : 1), item.arg == 11 ? GameData.coinPoints : BomberGame.itemCounts[item.arg]);
        assertEquals(GameData.enemyPoints + GameData.coinPoints, BomberGame.comboCount);

        put(GameData.player, GameData.cellOf(door) % 21, GameData.cellOf(door) / 21);
        waitFor("win banner", 5000, () -> BomberGame.settleOpen && BomberGame.panelPhase == 2);
        // When the win banner shows, level has already gone from 0 to 1.
        assertEquals(1, BomberGame.level);
        countScore();
        waitFor("next-level screen", 5000, () -> BomberGame.panelPhase == 1);
        int total = BomberGame.score;
        press(32);
        waitFor("level 1", 20000, () -> BomberGame.gameState == 6 && GameData.player != null && BomberGame.introRunning);
        assertEquals(1, BomberGame.bestLevel);
        // Zeroing these fields in memory means loadRecord(1) has to bring them back from storage,
        // which proves that the new level and the total score were saved.
        BomberGame.bestLevel = 0;
        BomberGame.score = 0;
        assertTrue(BomberGame.loadRecord(1));
        assertEquals(1, BomberGame.bestLevel);
        assertEquals(total, BomberGame.score);
    }
}
