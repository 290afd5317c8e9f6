import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 7 (mode 21): the player pushes blocks with the keys; blocks stop at walls and at
// other blocks; a block on a route waits while the player stands in its way.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushBlockTest {
   // MicroEmulator's key codes of the arrows
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   @BeforeClass
   public static void start() throws Exception {
      // Debug bounds are on for the outline that test a checks. The tests share one load and run
      // in name order, so b and c start where a left the level.
      Harness.start(7, true, false);
   }

   private static int px(int fixed) {
      // This is an arithmetic shift: 24 << 8 = 6144 gives 24, and negative values round down.
      return fixed >> 8;
   }

   // Puts the player at (x, y) px, idle, so a rule starts from a known place.
   private static Unit placePlayer(int x, int y) {
      Unit player = Unit.findById(Game.playerId);
      player.posX = x << 8;
      player.posY = y << 8;
      // One tick passes, so the next rule runs with the player at the new place.
      Harness.step(1);
      return player;
   }

   // Steps `ticks` ticks; the player's box never overlaps block 10's.
   private static void step(int ticks) {
      Unit player = Unit.findById(Game.playerId);
      Unit block = Unit.findById(10);
      for (int i = 0; i < ticks; i++) {
         Harness.step(1);
         // The bounds are inclusive pixels (left, top, right, bottom), so boxes that only touch
         // also count as overlapping.
         assertFalse("the player inside the block", player.bounds[0] <= block.bounds[2] && player.bounds[2] >= block.bounds[0]
               && player.bounds[1] <= block.bounds[3] && player.bounds[3] >= block.bounds[1]);
      }
   }

   // Holds the key for `ticks` ticks, then lets go.
   private static void walk(int key, int ticks) throws Exception {
      Harness.press(key);
      step(ticks);
      Harness.release(key);
      step(1);
   }

   // With the keys from the level's start: push block 10 right until it stops against the
   // wall, walk round it and push it down, walk round again and push it back up. The player never
   // stands inside it (step checks every tick) nor beyond it.
   @Test
   public void a_pushToTheWallThenDownAndBack() throws Exception {
      Unit player = Unit.findById(Game.playerId);
      Unit block = Unit.findById(10);
      Harness.press(RIGHT);
      // The key is still held here. walk() below releases it.
      step(4);
      assertSame("the bumped block is the target", block, Game.target);
      assertEquals("pushed 24 px ahead of the player", 24, px(block.posX - player.posX));
      // the push that would have touched the wall at 224 is taken back, and the block let go
      walk(RIGHT, 5);
      assertNull(Game.target);
      // The wall is at 224, so 224 - 207 = 17.
      assertEquals("its box ends 17 px short of the wall", 207, block.bounds[2]);
      // pushed again, it stops within the 16 px it looks ahead, clear of the wall
      step(5);
      walk(RIGHT, 4);
      assertEquals(214, block.bounds[2]);
      assertEquals("still again", 0, block.stats[1]);
      assertTrue("the player behind it", player.posX < block.posX);
      int x = block.posX;
      walk(UP, 2);
      assertEquals("the player turns to walk up", 2, player.stats[3]);
      walk(RIGHT, 1);
      walk(DOWN, 2);
      assertEquals("pushed down along the wall", 106, px(block.posY));
      assertEquals(x, block.posX);
      assertTrue(player.posY < block.posY);
      walk(LEFT, 2);
      walk(DOWN, 3);
      walk(RIGHT, 2);
      walk(UP, 4);
      assertEquals("and back up", 48, px(block.posY));
      assertTrue(player.posY > block.posY);

      // the debug view outlines the block where it now is
      BufferedImage screen = Harness.screen();
      // Map to screen: x minus the layer's scroll, y minus scrollY plus VIEW_TOP. The pixel 8 px
      // below the corner lies on the left edge.
      int bx = block.bounds[0] - Animator.layerData[0][12];
      int by = block.bounds[1] - Animator.scrollY(0) + Constants.VIEW_TOP;
      assertEquals("the bounds colour of blocks", 0x8000FF, screen.getRGB(bx, by + 8) & 0xffffff);
   }

   // A push is refused by a wall behind the block and by another block: neither moves.
   @Test
   public void b_pushRefusedByWallOrBlock() throws Exception {
      Unit player = placePlayer(150, 172);
      Harness.press(RIGHT);
      Harness.step(5);
      Harness.release(RIGHT);
      Harness.step(1);
      assertEquals(212, px(Unit.findById(11).posX));
      assertEquals("stopped at the block's left side", 192, px(player.posX));
      assertNull(Game.target);

      player = placePlayer(60, 262);
      Harness.press(RIGHT);
      Harness.step(2);
      Harness.release(RIGHT);
      Harness.step(1);
      assertEquals(100, px(Unit.findById(12).posX));
      assertEquals(123, px(Unit.findById(13).posX));
      assertEquals(78, px(player.posX));
      assertNull(Game.target);
   }

   // Block 14 walks its route, waits while the player stands in its way and goes on once it is clear.
   @Test
   public void c_routeBlockWaitsWhileBlocked() {
      Unit block = Unit.findById(14);
      // This waits up to 200 ticks for the block to reach route step 6 at y 260 or above.
      for (int i = 0; i < 200 && (block.stats[4] != 6 || px(block.posY) > 260); i++) {
         Harness.step(1);
      }
      assertEquals("walking down its route", 1, block.stats[1]);
      // The player stands 28 px below the block, in its way down.
      placePlayer(40, px(block.posY) + 28);
      for (int i = 0; i < 5 && block.stats[1] != 2; i++) {
         Harness.step(1);
      }
      // the step it had begun ends on the next tick
      Harness.step(1);
      int y = block.posY;
      Harness.step(10);
      assertEquals("waiting", 2, block.stats[1]);
      // The block has not moved over the 10 ticks.
      assertEquals(y, block.posY);
      placePlayer(150, 40);
      Harness.step(3);
      assertEquals("walking again", 1, block.stats[1]);
      assertTrue(block.posY > y);
   }
}
