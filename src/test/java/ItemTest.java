/*
 * Applies each of the eleven items on level 0 through the item bar, with every stock set to 1 and
 * row 1, columns 1 to 19, passed through TileMap.markCell as the lane the tests walk and bomb
 * along. Tests run in name order and build on each other: speed, reach and bomb count from b still
 * hold in c, and flags set by one item are turned off by the next test that needs them off. Lives
 * stay at 2 throughout, which several checks rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The item bar on level 0 and the effect of each item in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest extends GameTest {
    @BeforeClass
    public static void start() {
        playLevelZero();
        // Items 0 to 10, one of each.
        for (int i = 0; i < 11; i++) {
            BomberGame.itemCounts[i] = 1;
        }
        for (int col = 1; col < 20; col++) {
            TileMap.markCell(col, 1);
        }
    }

    /**
     * Uses the item in slot from the bar and checks that its stock falls by one.
     */
    private static void use(int slot) {
        openBar();
        // Right moves one slot at a time.
        while (BomberGame.selectedSlot != slot) {
            press(2);
        }
        int stock = BomberGame.itemCounts[slot];
        press(16);
        // Fails if the item was refused, since a refusal keeps its stock.
        assertEquals("stock of item " + slot, stock - 1, BomberGame.itemCounts[slot]);
        closeBar();
    }

    private static int frame() {
        // Waits until frameTick changes and returns the new value, so two calls bound exactly one
        // frame.
        int tick = BomberGame.frameTick;
        waitFor("a frame", 1000, () -> BomberGame.frameTick != tick);
        return BomberGame.frameTick;
    }

    @Test
    public void a_barMovesAcrossRowsAndPagesAndBackResumes() {
        openBar();
        assertEquals(0, BomberGame.selectedSlot);
        press(1);
        // Eleven slots, 0 to 10: left from 0 wraps to the last.
        assertEquals("left wraps", 10, BomberGame.selectedSlot);
        press(2);
        assertEquals("right wraps", 0, BomberGame.selectedSlot);
        // Rows hold six slots, so down from 0 lands on 6.
        press(8);
        assertEquals(6, BomberGame.selectedSlot);
        press(4);
        assertEquals(0, BomberGame.selectedSlot);
        for (int i = 0; i < 5; i++) {
            press(2);
        }
        // The second row ends at 10, so down from 5 stops there instead of 11.
        press(8);
        assertEquals("slot 5 down goes to 10", 10, BomberGame.selectedSlot);
        closeBar();
    }

    @Test
    public void b_skillItemsRaiseBombsReachAndSpeed() {
        use(0);
        use(1);
        use(2);
        put(GameData.player, 1, 1);
        // The key is held and the position read between two frames, so the step measured is one
        // frame long.
        BomberGame.canvas.keyPressed(BomberGame.canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        frame();
        int x = GameData.player.posX;
        frame();
        assertEquals("speed 2 walks 3 px a frame", x + 3, GameData.player.posX);
        BomberGame.canvas.keyReleased(BomberGame.canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        GameData.fireProof = true;
        // Two bombs two cells apart; fireProof keeps the player unhurt by them.
        put(GameData.player, 5, 1);
        press(16);
        put(GameData.player, 7, 1);
        press(16);
        assertEquals("two bombs at once", 2, countSprites(4));
        waitFor("explosion", 5000, () -> countSprites(5) > 0);
        // Cell (3, 1) is two cells left of the bomb at (5, 1), reached only with a reach of 2.
        assertTrue("reach 2", GameData.cellOf(sprites(5)[0]) >= 0 && hasFireAt(cell(3, 1)));
        waitFor("fire out", 5000, () -> countSprites(5) == 0 && countSprites(4) == 0);
        GameData.fireProof = false;
    }

    private static boolean hasFireAt(int c) {
        Sprite[] fire = sprites(5);
        for (int i = 0; i < fire.length; i++) {
            if (GameData.cellOf(fire[i]) == c) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void c_fireSafetyAndWalkingThroughBombsAndBlocks() {
        use(4);
        assertTrue(GameData.fireProof);
        // The player stands on a new bomb while its fire burns; lives stay at 2.
        bomb(3, 1);
        put(GameData.player, 3, 1);
        press(16);
        sleep(2500);
        assertEquals("item 4: fire does not hurt", 2, GameData.lives);
        use(3);
        put(GameData.player, 5, 1);
        press(16);
        // One cell left of the bomb; holding right 500 ms carries the player past its cell.
        put(GameData.player, 4, 1);
        hold(2, 500);
        waitFor("step ends", 2000, () -> GameData.player.steps == 0);
        assertTrue("item 3: through the bomb", GameData.cellOf(GameData.player) > cell(5, 1));
        use(9);
        // Item 9 turns off item 3's passBombs.
        assertFalse("items 3 and 9 are kept apart", GameData.passBombs);
        // Keeps the upper nine bits and sets the low seven to 1, a soft block; 127 there is floor.
        TileMap.cellData[cell(10, 1)] = (short) (TileMap.cellData[cell(10, 1)] & 0xff80 | 1);
        put(GameData.player, 9, 1);
        hold(2, 250);
        waitFor("step ends", 2000, () -> GameData.player.steps == 0);
        assertEquals("item 9: into the soft block", cell(10, 1), GameData.cellOf(GameData.player));
        // The block cell goes back into the lane.
        TileMap.markCell(10, 1);
        waitFor("fire out", 5000, () -> countSprites(5) == 0 && countSprites(4) == 0);
    }

    @Test
    public void d_protectionShieldFreezeAndTime() {
        Sprite enemy = sprites(1)[0];
        use(5);
        assertTrue(GameData.player.showOverlay);
        put(GameData.player, 1, 1);
        put(enemy, 1, 1);
        sleep(300);
        put(enemy, 19, 13);
        assertEquals("item 5: protected", 2, GameData.lives);
        // The protection timer jumps near its end, so it lapses within the 2 s wait.
        GameData.player.timer = 999;
        waitFor("protection ends", 2000, () -> !GameData.player.showOverlay);
        use(7);
        assertTrue(GameData.player.hasShield);
        put(enemy, 1, 1);
        sleep(300);
        put(enemy, 19, 13);
        assertEquals("item 7: the shield is used up instead", 2, GameData.lives);
        assertFalse(GameData.player.hasShield);
        int time = BomberGame.timeLeft;
        use(8);
        // Allows for up to 2 s lost while the bar was used.
        assertTrue("item 8: 60 s more", BomberGame.timeLeft >= time + 58);
        // State 0 lets the enemy move, so standing still proves the freeze; its position is packed
        // as posX * 1000 + posY.
        enemy.state = 0;
        use(6);
        int at = enemy.posX * 1000 + enemy.posY;
        sleep(2000);
        assertEquals("item 6: enemies stand still", at, enemy.posX * 1000 + enemy.posY);
        waitFor("freeze ends", 12000, () -> !GameData.enemiesFrozen);
        // Held again for the tests after this one.
        enemy.state = 2;
        waitFor("protection ends", 5000, () -> !GameData.player.showOverlay);
    }

    @Test
    public void e_fireThroughBlocksClearsEveryBlockInReach() {
        // Item 9's passSoftBlocks from c is turned off first.
        GameData.passSoftBlocks = false;
        use(10);
        assertSame(BomberGame.fireImgs[1], GameCanvas.sprites[5]);
        assertNotSame(BomberGame.overlayImg, GameCanvas.sprites[5]);
        // Soft blocks one and two cells right of the bomb at (2, 1); both must be floor after the
        // blast.
        TileMap.cellData[cell(3, 1)] = (short) (TileMap.cellData[cell(3, 1)] & 0xff80 | 1);
        TileMap.cellData[cell(4, 1)] = (short) (TileMap.cellData[cell(4, 1)] & 0xff80 | 1);
        bomb(2, 1);
        assertEquals(127, TileMap.cellData[cell(3, 1)] & 127);
        assertEquals(127, TileMap.cellData[cell(4, 1)] & 127);
    }

    @Test
    public void f_itemInEffectIsRefusedAndKeepsItsStock() {
        // Item 10 is still in effect from e, so it is refused and the stock of 1 stays.
        BomberGame.itemCounts[10] = 1;
        openBar();
        press(1);
        assertEquals(10, BomberGame.selectedSlot);
        press(16);
        assertEquals(2, BomberGame.selectAnim);
        assertEquals(1, BomberGame.itemCounts[10]);
        closeBar();
    }
}
