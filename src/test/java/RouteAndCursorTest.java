import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Level 9: the map cursor (state 19) comes up and aims; after 600 ticks script 900
// puts it away and the player (mode 0) drags the route line (state 17) from peg to peg.
public class RouteAndCursorTest {
   /**
    * These are MicroEmulator's key codes for the arrows.
    */
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   // the line runs in two colours, each with a top and a bottom shade
   private static final int[] LINE = {0xf0c600, 0xc38706, 0x555555, 0x222222};

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(9, false, false);
   }

   // every test plays the level from its start
   @Before
   public void load() {
      // The emulator starts only once per class, so each test reloads the level.
      Game.loadLevel(9);
   }

   private static int x(Unit u) {
      return u.posX >> 8;
   }

   private static int y(Unit u) {
      return u.posY >> 8;
   }

   @Test
   public void cursorMovesWithTheKeysJumpsToAGuardAndTheViewFollows() throws Exception {
      Unit scope = Unit.findById(40);
      Unit guard = Unit.findById(50);
      // it comes up from below the view, 12 px a tick, and then takes the keys
      Harness.step(24);
      assertEquals(2, scope.stats[0]);
      // The cursor came up at 12 px a tick over 24 ticks and now has the keys (stats[0] 2).
      assertEquals(280 + Constants.VIEW_TOP, scope.screenY);
      // 8 px a tick up from (120, 200); within 24 px of the guard it jumps onto it
      Harness.hold(UP, 3);
      assertEquals(guard.screenX, Unit.cellX >> 8);
      assertEquals(guard.screenY, Unit.cellY >> 8);
      // the view follows the cursor, 3 px a tick
      assertEquals(280 + Constants.VIEW_TOP - 9, scope.screenY);
      // the focus marker: cross hairs at the drifting focus
      BufferedImage screen = Harness.screen();
      // Unit.drift holds the focus's y.
      int fx = Unit.focusX >> 8, fy = Unit.drift >> 8;
      // The cross hair's arms reach 8 px left of and 8 px below the focus.
      assertEquals(0xffffff, screen.getRGB(fx - 8, fy) & 0xffffff);
      assertEquals(0xffffff, screen.getRGB(fx, fy + 8) & 0xffffff);
   }

   @Test
   public void routeIsDrawnFromPegToPegBehindThePlayer() throws Exception {
      // Script 900 runs after 600 ticks; the extra ticks let it finish.
      Harness.step(641);
      assertEquals("script 900 gave the player the keys", 0, Game.mode);
      Unit player = Game.player;
      Unit recorder = Unit.findById(20);
      assertEquals(88, y(recorder));
      // up to peg 22, right to 23 (facing back to 22 all the way), down to 24
      Harness.hold(UP, 11);
      Harness.hold(RIGHT, 4);
      assertEquals("the player walks backwards, facing the last peg", 0, player.stats[3]);
      assertEquals(200, x(recorder));
      Harness.hold(RIGHT, 5);
      Harness.hold(DOWN, 11);
      Harness.step(1);
      assertEquals(296, y(recorder));
      // a waypoint unit on every peg
      int[][] pegs = {{40, 296}, {40, 88}, {200, 88}, {200, 296}};
      int n = 0;
      // Units are walked in list order, which here is peg order.
      for (Unit u = Unit.head; u != null; u = u.next) {
         if (u.state == 17 && u.id == -4) {
            assertArrayEquals(pegs[n++], new int[] {x(u), y(u)});
         }
      }
      assertEquals(4, n);
      // the line in its two colours along the three segments, 28 px above the pegs
      BufferedImage screen = Harness.screen();
      for (int i = 0; i <= 100; i += 10) {
         // i * 16 / 10 runs from 0 to 160 px across, and 2 * i from 0 to 200 px down, 11 samples
         // per segment.
         assertLine(screen, 40, 88 + Constants.VIEW_TOP - 28 + 2 * i);
         assertLine(screen, 40 + i * 16 / 10, 88 + Constants.VIEW_TOP - 28);
         assertLine(screen, 200, 88 + Constants.VIEW_TOP - 28 + 2 * i);
      }
   }

   private static void assertLine(BufferedImage screen, int x, int y) {
      int rgb = screen.getRGB(x, y) & 0xffffff;
      for (int c : LINE) {
         // Any of the four shades counts as the line.
         if (rgb == c) {
            return;
         }
      }
      fail("no route line at " + x + "," + y + ": " + Integer.toHexString(rgb));
   }

   // tryPathStep: the line from the last peg to the player's hands may not pass within 8 px of a
   // block or a solid zone, nor be longer than 120 % of the way to the next peg
   @Test
   public void refusesAStepAcrossABlockOrZoneOrTooLong() throws Exception {
      Harness.step(641);
      Unit player = Game.player;
      Harness.hold(RIGHT, 5);
      Harness.hold(UP, 5);
      Harness.hold(RIGHT, 3);
      assertEquals("the line from peg 21 would cross zone 61", 166, x(player));
      assertEquals(206, y(player));
      Harness.hold(LEFT, 7);
      Harness.hold(UP, 6);
      // at peg 22; the next peg is 160 px away, so the line may be 192 px long
      Harness.hold(DOWN, 11);
      assertEquals("a 208 px line is too long", 278, y(player));
      Harness.hold(UP, 4);
      Harness.hold(RIGHT, 5);
      assertEquals("the line from peg 22 would cross block 60", 112, x(player));
      assertEquals(206, y(player));
   }

   // updateScroll mode 2: the cursor stops past 28 px from the side, the view moves at most 3 px a
   // tick toward keeping it 28 px inside, and the idle focus drifts at most 12 / 15 px from it
   @Test
   public void cursorKeepsItsMarginsAndTheFocusDriftsNearIt() throws Exception {
      Harness.step(24);
      Harness.hold(LEFT, 20);
      assertEquals(24, Unit.cellX >> 8);
      // Unlike cellX, cellZ is in whole pixels.
      assertEquals(24 - 28 + 20, Unit.cellZ);
      for (int i = 0; i < 50; i++) {
         Harness.step(1);
         // The limits are in fixed point: 12 << 8 is 3072.
         assertTrue(Math.abs(Unit.focusX - Unit.cellX) <= 12 << 8);
         assertTrue(Math.abs(Unit.drift - Unit.cellY) <= 15 << 8);
      }
   }

   // updateScroll modes 1 and 3: put away, the cursor's view goes down 12 px a tick until past 560
   // and stops (mode 4); the next one comes up and then bobs between DRIFT_MIN and DRIFT_MAX
   @Test
   public void putAwayItGoesDownAndTheNextOneBobs() throws Exception {
      Harness.step(602);
      Unit riser = Unit.findById(41);
      assertEquals(1, riser.stats[0]);
      int from = Unit.counter;
      Harness.step(1);
      // The view goes down 12 px a tick.
      assertEquals(from + 12, Unit.counter);
      Harness.step(38);
      assertEquals(4, riser.stats[0]);
      // It stops on the first tick past 560, so it overshoots by less than 12.
      assertTrue(Unit.counter >= 560 && Unit.counter < 560 + 12);
      Unit bobber = Unit.findById(42);
      Harness.step(26);
      assertEquals(3, bobber.stats[0]);
      int low = 999, high = 0;
      for (int i = 0; i < 200; i++) {
         Harness.step(1);
         low = Math.min(low, Unit.counter);
         high = Math.max(high, Unit.counter);
      }
      // One pixel of slack at each limit. A low below 280 and a high above it mean the bob crossed
      // the middle both ways.
      assertTrue(low >= Constants.DRIFT_MIN - 1 && low < 280);
      assertTrue(high <= Constants.DRIFT_MAX + 1 && high > 280);
      assertEquals(120, x(bobber));
   }
}
