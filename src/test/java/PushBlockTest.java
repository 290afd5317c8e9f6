import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// J9 on level 7 (mode 21): the player pushes blocks with the keys; blocks stop at walls and at
// other blocks; a block on a route waits while the player stands in its way.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushBlockTest {
   // MicroEmulator's key codes of the right and down arrows
   private static final int RIGHT = -4;
   private static final int DOWN = -2;

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(7, true, false);
   }

   private static int px(int fixed) {
      return fixed >> 8;
   }

   // Puts the player at (x, y) px, idle, so a rule starts from a known place.
   private static Unit placePlayer(int x, int y) {
      Unit player = Unit.findById(Game.playerId);
      player.posX = x << 8;
      player.posY = y << 8;
      Harness.step(1);
      return player;
   }

   // The job, from the level's start: walk right into block 10, push it, let go, push it on to the wall.
   @Test
   public void a_pushBlockAndStopAtWall() throws Exception {
      Unit player = Unit.findById(Game.playerId);
      Unit block = Unit.findById(10);
      Harness.press(RIGHT);
      for (int i = 0; i < 10 && Game.target == null; i++) {
         Harness.step(1);
      }
      assertSame("the bumped block is the target", block, Game.target);
      assertEquals("pushed (sub-state 3) with its moving frame", 3, block.stats[1]);
      assertEquals(5, block.frame);
      assertEquals("the player pushes (state 14)", 14, player.stats[1]);
      assertEquals("the block is placed 24 px ahead of the player", 24, px(block.posX - player.posX));

      Harness.release(RIGHT);
      Harness.step(4);
      assertNull("let go: released", Game.target);
      assertEquals("the block is still again, facing right", 0, block.stats[1]);
      assertEquals(1, block.frame);

      Harness.press(RIGHT);
      Harness.step(30);
      int stopped = block.posX;
      Harness.step(5);
      Harness.release(RIGHT);
      Harness.step(1);
      assertEquals("it stays against the wall", stopped, block.posX);
      assertEquals("its right edge 16 px or less from the wall at 224", 205, px(block.posX));
      assertTrue("the player stands behind it", player.posX < block.posX - (16 << 8));
      assertNull(Game.target);

      // the debug view outlines the block where it now is
      BufferedImage screen = Harness.screen();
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
      assertEquals(215, px(Unit.findById(11).posX));
      assertEquals("stopped at the block's left side", 198, px(player.posX));
      assertNull(Game.target);

      player = placePlayer(60, 262);
      Harness.press(RIGHT);
      Harness.step(2);
      Harness.release(RIGHT);
      Harness.step(1);
      assertEquals(100, px(Unit.findById(12).posX));
      assertEquals(117, px(Unit.findById(13).posX));
      assertEquals(83, px(player.posX));
      assertNull(Game.target);
   }

   // Block 14 walks its route, waits while the player stands in its way and goes on once it is clear.
   @Test
   public void c_routeBlockWaitsWhileBlocked() {
      Unit block = Unit.findById(14);
      for (int i = 0; i < 80 && (block.stats[4] != 6 || px(block.posY) > 260); i++) {
         Harness.step(1);
      }
      assertEquals("walking down its route", 1, block.stats[1]);
      placePlayer(40, px(block.posY) + 28);
      for (int i = 0; i < 5 && block.stats[1] != 2; i++) {
         Harness.step(1);
      }
      // the step it had begun ends on the next tick
      Harness.step(1);
      int y = block.posY;
      Harness.step(10);
      assertEquals("waiting", 2, block.stats[1]);
      assertEquals(y, block.posY);
      placePlayer(150, 40);
      Harness.step(3);
      assertEquals("walking again", 1, block.stats[1]);
      assertTrue(block.posY > y);
   }

   // A push down (it needs the player's and the block's boxes centred on their positions): the
   // block moves with the player 24 px behind it in its column, and stands facing down once let go.
   @Test
   public void d_pushDown() throws Exception {
      Unit block = Unit.findById(10);
      Unit player = placePlayer(px(block.posX), px(block.posY) - 60);
      int y = block.posY;
      Harness.press(DOWN);
      Harness.step(4);
      assertEquals("pushed down with its moving frame", 4, block.frame);
      assertEquals(24, px(block.posY - player.posY));
      assertEquals(block.posX, player.posX);
      assertTrue(block.posY > y);
      Harness.release(DOWN);
      Harness.step(4);
      assertNull(Game.target);
      assertEquals("still again, facing down", 0, block.frame);
   }
}
