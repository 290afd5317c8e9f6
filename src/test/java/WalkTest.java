import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Level 2: walking on foot with the keys and with the pointer.
public class WalkTest {
   // key codes of the emulator's device: the arrows, select (fire) and the digits
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, NUM9 = '9';

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(2, true, false);
   }

   // every test starts from the level as loaded: the player at (40, 88)
   @Before
   public void load() {
      Game.loadLevel(2);
      Harness.step(1);
   }

   @After
   public void releaseKeys() {
      // Releases every key, so a test that fails while holding one does not leave it down for the
      // next.
      MathUtil.resetInput();
   }

   static Unit player() {
      return Game.player;
   }

   @Test
   public void walkWithKeys() throws InterruptedException {
      Harness.press(RIGHT);
      Harness.step(1);
      // 40 px + 18 px = 58 px after one tick.
      assertEquals("18 px a tick", 58 << 8, player().posX);
      assertEquals(88 << 8, player().posY);
      assertEquals("walking, frames of the carried spray", 2, player().stats[1]);
      assertEquals(422 + 4, player().frame);
      // Nine more ticks at 18 px would reach 220 px, but the wall stops the player at 151.
      Harness.step(9);
      Harness.release(RIGHT);
      assertEquals("stopped by the wall at column 10", 151 << 8, player().posX);
      assertEquals("idle", 0, player().stats[1]);
      assertTrue("the view followed", Game.camera.posX > 0);
      // layerData[0][12] holds the camera's x in pixels.
      assertEquals(Game.camera.posX >> 8, Animator.layerData[0][12]);
   }

   @Test
   public void diagonalSpeed() throws InterruptedException {
      Harness.hold(NUM9, 1);
      // 46080 / sqrt(2) / 10 on each axis, about 12.7 px instead of 18
      assertEquals((40 << 8) + 3258, player().posX);
      assertEquals((88 << 8) + 3258, player().posY);
   }

   @Test
   public void solidObjectAndHazardStop() throws InterruptedException {
      // Six ticks at 18 px would reach 196; the crate pushes the player back to 160.
      Harness.hold(DOWN, 6);
      assertEquals("pushed out of the crate below", 160 << 8, player().posY);
      // 160 - 4 × 18 = 88.
      Harness.hold(UP, 4);
      assertEquals(88 << 8, player().posY);
      Harness.hold(UP, 3);
      assertEquals("the fire above throws the player back", 88 << 8, player().posY);
      // 50 at the start less one hit of 10.
      assertEquals("hurt once while hurtTimer runs", 40, Game.hitsRemaining);
      assertTrue(Game.hurtTimer > 0);
   }

   @Test
   public void sprayPutsOutTheFire() throws InterruptedException {
      Unit fire = Unit.findById(20);
      Harness.press(FIRE);
      Harness.step(1);
      Unit spray = Unit.findById(-5);
      // The spray has id -5 and appears at the player's x.
      assertEquals("the action key throws a state -4 object at the player", -4, spray.state);
      assertEquals(40 << 8, spray.posX);
      Harness.step(16);
      Harness.release(FIRE);
      Harness.step(5);
      // Frame 4 is the fire put out.
      assertEquals("the fire is out", 4, fire.frame);
      Harness.hold(UP, 2);
      // 88 - 2 × 18 = 52: the player walks through where the fire was.
      assertEquals("and can be walked through", 52 << 8, player().posY);
      assertEquals(50, Game.hitsRemaining);
   }

   @Test
   public void ladderAndSlope() throws InterruptedException {
      // at the foot of the ladder (x 184..216, y 524..604) below walkway 41
      player().posX = 200 << 8;
      player().posY = 600 << 8;
      Harness.step(1);
      Harness.press(UP);
      Harness.step(1);
      assertEquals("climbing", 13, player().stats[1]);
      assertEquals(286, player().frame);
      Harness.step(5);
      assertEquals(288, player().frame);
      Harness.step(6);
      Harness.release(UP);
      Harness.step(5);
      assertEquals("off the top of the ladder: idle on the walkway", 0, player().stats[1]);
      int y = player().posY >> 8;
      assertTrue(y < 524 && y > 500);
      // along the walkway to the foot of slope 40 (x 240..336, y 512..560), then up it
      Harness.hold(RIGHT, 1);
      Harness.hold(DOWN, 3);
      Harness.hold(RIGHT, 3);
      // 16 px above the slope's foot, rising 1 px for every 2 px to the right
      assertEquals(560 - 16 - ((player().posX >> 8) - 240) / 2, player().posY >> 8);
      Harness.hold(RIGHT, 4);
      assertEquals("on walkway 42 at the slope's top", 512 << 8, player().posY);
      // back down the slope and the ladder to the ground, where the walk goes on
      Harness.hold(LEFT, 10);
      Harness.hold(RIGHT, 1);
      Harness.press(DOWN);
      Harness.step(12);
      assertEquals(13, player().stats[1]);
      Harness.release(DOWN);
      Harness.step(5);
      Harness.hold(LEFT, 2);
      assertTrue("on the ground below the ladder", player().posY >> 8 > 604);
      // Two ticks left at 18 px: 200 - 36.
      assertEquals(200 - 36, player().posX >> 8);
   }

   @Test
   public void walkWithPointer() throws InterruptedException {
      // the centre of zone 30 behind the wall, (232, 96) on the map, 19 px lower on the screen
      Harness.tap(232, 115);
      Harness.step(1);
      assertEquals("the cursor marks the goal", 232, Game.cursor.x);
      assertEquals(115, Game.cursor.y);
      int lowest = 0;
      boolean entered = false;
      for (int i = 0; i < 30; i++) {
         Harness.step(1);
         lowest = Math.max(lowest, player().posY >> 8);
         // initialOffset is 30 while zone 30 is the one entered.
         entered |= Unit.initialOffset == 30;
      }
      // Only a path around the wall's end goes down to y 208 or lower.
      assertTrue("around the end of the wall (row 12, y < 208)", lowest >= 208);
      assertTrue(Math.abs((player().posX >> 8) - 232) <= 16 && Math.abs((player().posY >> 8) - 96) <= 16);
      assertTrue("the zone was entered on arrival", entered);
   }

   @Test
   public void tapRules() throws InterruptedException {
      // the top bar and the touch buttons at the bottom are interface: no walk
      Harness.tap(120, 5);
      Harness.step(1);
      Harness.tap(20, 380);
      Harness.step(2);
      assertEquals(40 << 8, player().posX);
      assertEquals(88 << 8, player().posY);
      // a tap on the wall walks to the nearest free reachable cell on the player's side
      Harness.tap(176, 100);
      Harness.step(1);
      assertEquals(144, Game.targetX >> 8);
      Harness.step(10);
      assertEquals("the path ends within 16 px of it, then a straight step onto it", 144, player().posX >> 8);
      assertEquals(81, player().posY >> 8);
      // a tapped crate is picked and marked, and walked to until touched
      Unit crate = Unit.findById(21);
      Harness.tap(crate.screenX, crate.screenY - 8);
      Harness.step(12);
      // A frame is drawn before Game.highlight is read.
      Harness.screen();
      assertNotNull(Game.highlight);
      assertEquals(crate.screenX, Game.highlight.x);
      assertEquals(crate.screenY, Game.highlight.y);
      // posX - 7 is the player's left edge, one pixel past the crate's right bound.
      assertEquals("pushed out against the crate's right side", crate.bounds[2] + 1, (player().posX >> 8) - 7);
      assertEquals(0, player().stats[1]);
   }
}
