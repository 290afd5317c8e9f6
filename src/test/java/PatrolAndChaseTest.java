import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Level 5: guards on patrol and the alert; the chaser and the creature.
public class PatrolAndChaseTest {
   /**
    * These are MicroEmulator's key codes for the arrows.
    */
   static final int UP = -1, LEFT = -3, RIGHT = -4;

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(5, false, false);
   }

   // every test starts from the level as the file sets it up
   @Before
   public void reload() {
      // The emulator starts only once per class, and tests move units and write their stats
      // directly, so each test reloads the level.
      Game.loadLevel(5);
   }

   @Test
   public void patrolSpotsThePlayerShowsTheMessageAndAttacks() throws Exception {
      Unit guard = Unit.findById(11);
      int startX = guard.posX;
      // from the start through the door of room C to behind the wall, then into the cover zone
      walk(LEFT, 1);
      walk(UP, 6);
      walk(RIGHT, 3);
      walk(UP, 7);
      // stats[1] is the unit's state: 14 patrol, 16 charging, 1 attacking, 3 firing. stats[8] is
      // its facing.
      assertEquals("behind the wall the patrol goes on", 14, guard.stats[1]);
      assertTrue("the patrol walks its route", guard.posX != startX);
      assertEquals("walking frame toward its facing", 41 + guard.stats[8], guard.frame);
      walk(RIGHT, 5);
      boolean charged = false;
      // The loop ends on the first tick in state 1. `charged` records whether the guard passed
      // through state 16 on the way.
      for (int i = 0; i < 400 && guard.stats[1] != 1; i++) {
         Harness.step(1);
         if (guard.stats[1] == 16) {
            charged = true;
            assertEquals("turned to the player", 33 + guard.stats[8], guard.frame);
         }
      }
      assertTrue("it charged before it spotted", charged);
      assertEquals("spotted: the attack state", 1, guard.stats[1]);
      assertEquals("facing the player", Game.direction(Game.player.posX, Game.player.posY, guard.posX, guard.posY), guard.stats[8]);
      assertEquals("crouched: it stands in a cover zone, low cover between", 73 + guard.stats[8], guard.frame);
      // The message is read one tick after the state change, not on the same tick.
      Harness.step(1);
      int spotted = message();
      assertTrue("the spotted message is shown", spotted != 0);
      int hits = Game.hitsRemaining;
      boolean fired = false;
      boolean shot = false;
      // it fires on a tick drawn anew each tick, about one in 20: up to 200 ticks for both
      for (int i = 0; i < 200 && !(i >= 70 && fired && shot); i++) {
         Harness.step(1);
         fired |= guard.stats[1] == 3 && guard.frame == 113 + guard.stats[8];
         // A unit with id -3 whose target is the player counts as a shot.
         shot |= Unit.findById(-3) != null && Unit.findById(-3).target == Game.player;
         if (i == 69) {
            assertTrue("the alert event's message follows the spotted one", message() != 0 && message() != spotted);
         }
      }
      assertTrue("it fires", fired);
      assertTrue("its shots fly at the player", shot);
      // The shots get 200 more ticks to land before the hits are compared.
      Harness.step(200);
      assertEquals("crouched in cover behind low cover, no shot hits", hits, Game.hitsRemaining);
   }

   @Test
   public void chaserFollowsAndTheCreatureLunges() throws Exception {
      Unit chaser = Unit.findById(22);
      Unit creature = Unit.findById(21);
      // up, then right through the door into room B, into the creature's way
      walk(UP, 3);
      walk(RIGHT, 11);
      walk(UP, 2);
      walk(RIGHT, 1);
      for (int i = 0; i < 300 && creature.stats[1] != 2; i++) {
         Harness.step(1);
      }
      assertEquals("the creature lunged", 2, creature.stats[1]);
      assertTrue("lunge frame", creature.frame == 30 || creature.frame == 31 || creature.frame == 34 || creature.frame == 35
            || creature.frame == 38 || creature.frame == 39);
      Harness.step(10);
      assertTrue("then it holds on", creature.frame == 12 || creature.frame == 13 || creature.frame == 18 || creature.frame == 19
            || creature.frame == 24 || creature.frame == 25);
      // Positions are fixed point with 8 fractional bits, so `>> 8` gives pixels.
      assertTrue("the chaser came along into room B", chaser.posX >> 8 > 208);
      assertTrue("and waits near the player", distance(chaser, Game.player) < 60);
      walk(RIGHT, 4);
      Harness.step(5);
      assertEquals("out of reach the creature walks on", 1, creature.stats[1]);
   }

   @Test
   public void sentryRouteGuardWithABurstWeaponAndGuide() {
      Unit sentry = Unit.findById(16);
      Unit burst = Unit.findById(12);
      Unit guide = Unit.findById(17);
      // without a route the sentry steps aside (6), then stands watch (1)
      Harness.step(2);
      assertEquals(6, sentry.stats[1]);
      assertEquals(153 + sentry.stats[8], sentry.frame);
      Harness.step(6);
      assertEquals(1, sentry.stats[1]);
      assertEquals(33 + sentry.stats[8], sentry.frame);
      // the guide walks its route while the player is within 120 px
      assertEquals(2, guide.stats[1]);
      assertEquals(25 + guide.stats[3], guide.frame);
      // on watch, the sentry calls out every 100 ticks
      boolean called = false;
      for (int i = 0; i < 800 && !called; i++) {
         Harness.step(1);
         // This is checked every tick, so a call is caught while speechTimer is still 20.
         called = Game.speechTimer == 20 && (Game.speechId == 234 || Game.speechId == 235 || Game.speechId == 237);
      }
      assertTrue("the sentry called out", called);
      // the player in room D, in the way of the route guard: it fires a burst (3), reloads (11), watches (1)
      put(Game.player, 300, 180);
      for (int i = 0; i < 200 && burst.stats[1] != 3; i++) {
         Harness.step(1);
      }
      assertEquals(362 + burst.stats[8], burst.frame);
      for (int i = 0; i < 100 && burst.stats[1] != 11; i++) {
         Harness.step(1);
      }
      assertEquals(177 + burst.stats[8], burst.frame);
      Harness.step(5);
      assertEquals(1, burst.stats[1]);
      assertEquals(33 + burst.stats[8], burst.frame);
      // the player gone, the guide waits at a waypoint (15)
      assertEquals(15, guide.stats[1]);
      assertEquals(1 + guide.stats[3], guide.frame);
   }

   @Test
   public void visionConeAndWalls() {
      // guard x, y, facing, player x, y, seen (facing 0 = -x, 4 = +x, 6 = +y)
      int[][] cases = {
         {100, 60, 4, 40, 60, 1},     // behind it, but within 80 px
         {24, 60, 4, 170, 60, 1},     // 146 px straight ahead
         {24, 60, 0, 170, 60, 0},     // the same, facing away
         {24, 40, 4, 130, 140, 1},    // 146 px, one eighth-turn off the facing
         {24, 40, 4, 30, 150, 0},     // 110 px, two eighth-turns off
         {20, 40, 4, 185, 40, 0},     // 165 px ahead: too far
         {96, 130, 6, 96, 200, 0},    // 70 px, but the wall is between
         {168, 120, 6, 168, 215, 1},  // low cover does not hide
      };
      for (int i = 0; i < cases.length; i++) {
         int[] c = cases[i];
         // Each case reloads the level, so nothing carries over from the one before. patrolAt then
         // steps 2 ticks.
         Game.loadLevel(5);
         Unit guard = patrolAt(c[0], c[1], c[2]);
         put(Game.player, c[3], c[4]);
         Harness.step(1);
         // "Seen" means the guard is charging (state 16) one tick after the player is placed.
         assertEquals("case " + i, c[5] == 1, guard.stats[1] == 16);
      }
   }

   @Test
   public void chargeGrowsFasterNearAndDropsOnAWallOrOutOfRange() {
      Unit guard = patrolAt(20, 60, 4);
      put(Game.player, 86, 60);
      Harness.step(1);
      assertEquals("seen: charging", 16, guard.stats[1]);
      assertEquals(0, guard.stats[16]);
      Harness.step(1);
      // Integer division: 1 + 106 * 5 / 70 = 1 + 530 / 70 = 1 + 7 = 8, added to the 0 of the first
      // tick.
      assertEquals("64 px: 1 + (170 - 64) * 5 / 70 a tick", 8, guard.stats[16]);
      put(Game.player, 164, 60);
      Harness.step(1);
      // 1 + (170 - 138) * 5 / 70 = 1 + 160 / 70 = 3, so the charge goes from 8 to 11.
      assertEquals("138 px: 3 a tick", 11, guard.stats[16]);
      put(Game.player, 190, 60);
      Harness.step(1);
      assertEquals("168 px, out of range: back to 0", 0, guard.stats[16]);
      assertEquals("and back to the patrol", 14, guard.stats[1]);
      guard = patrolAt(20, 60, 4);
      put(Game.player, 86, 60);
      Harness.step(3);
      assertTrue(guard.stats[16] > 0);
      put(Game.player, 90, 190);
      Harness.step(1);
      assertEquals("behind the wall: back to 0", 0, guard.stats[16]);
      assertEquals(14, guard.stats[1]);
   }

   @Test
   public void routeModes() {
      Unit[] walkers = {Unit.findById(15), Unit.findById(21), Unit.findById(11), Unit.findById(13), Unit.findById(14),
            Unit.findById(12)};
      int[][] nodes = {{73, 74, 75}, {51, 52, 53}, {41, 42, 43}, {61, 62, 63, 64, 65, 66, 67, 68},
            {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72}, {73, 74, 75}};
      int[][] seen = new int[walkers.length][200];
      int[] count = new int[walkers.length];
      int[] longestStep = new int[walkers.length];
      // Over 900 ticks, each walker's longest single-tick move is recorded in pixels. Each seen
      // row holds up to 200 visits.
      for (int t = 0; t < 900; t++) {
         int[][] before = new int[walkers.length][];
         for (int w = 0; w < walkers.length; w++) {
            before[w] = new int[] {walkers[w].posX, walkers[w].posY};
         }
         Harness.step(1);
         for (int w = 0; w < walkers.length; w++) {
            Unit u = walkers[w];
            longestStep[w] = Math.max(longestStep[w], Game.distance(u.posX - before[w][0], u.posY - before[w][1]) >> 8);
            for (int n = 0; n < nodes[w].length; n++) {
               // A node counts when the walker is within 5 px of it on both axes. A node is not
               // recorded twice in a row, so a walker lingering at a node records it once, while
               // 0, 1, 2, 1 still shows as four visits.
               if (near(u, Unit.findById(nodes[w][n])) && (count[w] == 0 || seen[w][count[w] - 1] != n)) {
                  seen[w][count[w]++] = n;
               }
            }
         }
      }
      // 0: in order, and from the last waypoint a jump back to the first
      assertCycle(seen[0], count[0], new int[] {0, 1, 2});
      // More than 100 px in one tick is a jump. Walking never moves more than 12 px.
      assertTrue("mode 0 jumps", longestStep[0] > 100);
      // 1: in order, walking back from the last to the first
      assertCycle(seen[1], count[1], new int[] {0, 1, 2});
      assertTrue("mode 1 walks", longestStep[1] < 12);
      // 2: back and forth
      assertCycle(seen[2], count[2], new int[] {0, 1, 2, 1});
      // 3: on the 2x4 grid, to the neighbour nearest the player
      assertTrue(count[3] >= 3);
      for (int i = 1; i < count[3]; i++) {
         int from = seen[3][i - 1];
         int best = -1;
         // The nearest neighbour is measured from where the player is when the check runs. On a
         // tie, the strict `<` keeps the lower index.
         for (int n = 0; n < 8; n++) {
            if (gridNeighbours(from, n) && (best < 0 || distance(Unit.findById(nodes[3][n]), Game.player)
                  < distance(Unit.findById(nodes[3][best]), Game.player))) {
               best = n;
            }
         }
         assertEquals("mode 3, step " + i, best, seen[3][i]);
      }
      // 4: on the 3x4 grid, to a random neighbour
      assertTrue(count[4] >= 10);
      for (int i = 1; i < count[4]; i++) {
         assertTrue("mode 4, step " + i, gridNeighbours(seen[4][i - 1], seen[4][i]));
      }
      // a route guard finds its way to each next waypoint in turn, from the nearest one
      assertCycle(seen[5], count[5], new int[] {2, 0, 1});
   }

   @Test
   public void chaserPathsAroundTheWallHurtsInFireAndGathersAtTheBase() {
      Unit chaser = Unit.findById(22);
      // below the long wall of room A, the player above it
      put(Game.player, 88, 330);
      boolean pathed = false;
      for (int i = 0; i < 60; i++) {
         Harness.step(1);
         pathed |= chaser.stats[1] == 2;
         // isBlocked takes the fixed-point position as it stands.
         assertFalse("never inside a wall", Game.isBlocked(chaser.posX, chaser.posY));
      }
      assertTrue("it found a path", pathed);
      assertTrue("around the wall to the player", chaser.posY >> 8 < 352 && distance(chaser, Game.player) < 60);
      // a chaser in the fire costs the player 10 hits, once until hurtTimer runs out
      int hits = Game.hitsRemaining;
      put(Game.player, 164, 424);
      put(chaser, 136, 408);
      Harness.step(2);
      assertEquals(hits - 10, Game.hitsRemaining);
      // The check comes two ticks after the chaser is put in the fire.
      assertEquals(4, Game.hurtTimer);
      // down, with the chaser still in the fire: the hits stay at 0
      Game.hitsRemaining = 5;
      for (int i = 0; i < 100; i++) {
         // The chaser is put back every tick so it stays in the fire for all 100 ticks.
         put(chaser, 136, 408);
         Harness.step(1);
      }
      assertEquals("down (the death ended)", 12, Game.player.stats[1]);
      assertEquals(0, Game.hitsRemaining);
      // the zone in the door posts event 4: the chasers gather at the base
      put(Game.player, 96, 300);
      Harness.step(2);
      Unit base = Unit.findById(24);
      // The limits are in fixed point: within 16 px of the base across and under 40 px down.
      assertTrue("at the base", Math.abs(chaser.posX - base.posX) <= 16 << 8 && Math.abs(chaser.posY - base.posY) < 40 << 8);
   }

   @Test
   public void chaserFarAwayComes() {
      // the chaser in room B, 208 px from the player at its start in room A
      Unit chaser = Unit.findById(22);
      put(chaser, 264, 424);
      for (int i = 0; i < 150 && distance(chaser, Game.player) >= 60; i++) {
         Harness.step(1);
      }
      assertTrue("it came to the player", distance(chaser, Game.player) < 60);
   }

   @Test
   public void chaserNearTheIdlePlayerTakesASpotAroundHimOnAMapWithAnOpenCorner() {
      // the map's top left corner open ground, joined to room C
      Game.tileFlags[0][0] = 0;
      Game.tileFlags[1][0] = 0;
      Unit chaser = Unit.findById(22);
      put(Game.player, 60, 60);
      put(chaser, 140, 60);
      for (int i = 0; i < 30 && chaser.stats[1] != 2; i++) {
         Harness.step(1);
      }
      assertEquals("a path to a spot", 2, chaser.stats[1]);
      int[] path = chaser.waypoints2;
      // waypoints2 holds x, y pairs in fixed point. The last pair is the spot the path ends at.
      assertTrue("the spot is around the player, not at the corner",
            Game.distance(path[path.length - 2] - Game.player.posX, path[path.length - 1] - Game.player.posY) >> 8 <= 41);
   }

   // the patrol of room C (stats[7] 14) on its route, put at (x, y) with a facing
   private static Unit patrolAt(int x, int y, int facing) {
      // The two ticks put the guard into its patrol (14) before it is moved and turned.
      Harness.step(2);
      Unit guard = Unit.findById(11);
      assertEquals(14, guard.stats[1]);
      put(guard, x, y);
      guard.stats[8] = facing;
      return guard;
   }

   private static void walk(int key, int ticks) throws InterruptedException {
      Harness.hold(key, ticks);
      Harness.step(1);
   }

   private static void put(Unit u, int x, int y) {
      u.posX = x << 8;
      u.posY = y << 8;
   }

   private static int distance(Unit a, Unit b) {
      return Game.distance(a.posX - b.posX, a.posY - b.posY) >> 8;
   }

   private static boolean near(Unit u, Unit node) {
      return Math.abs((u.posX >> 8) - (node.posX >> 8)) <= 5 && Math.abs((u.posY >> 8) - (node.posY >> 8)) <= 5;
   }

   // nodes of a 4-column grid, numbered row by row, side by side or one above the other
   private static boolean gridNeighbours(int a, int b) {
      // With 4 columns, nodes 1 and 5 give |0 - 1| + |1 - 1| = 1, so they are neighbours. Nodes 3
      // and 4 give 1 + 3 = 4, so the end of one row is not next to the start of the next.
      return Math.abs(a / 4 - b / 4) + Math.abs(a % 4 - b % 4) == 1;
   }

   // the visited nodes repeat the pattern, from wherever in it they start, at least twice round
   private static void assertCycle(int[] seen, int count, int[] pattern) {
      // The count is checked first, so seen[0] is a recorded node by the time its place in the
      // pattern is searched for.
      assertTrue("visited " + count, count >= 2 * pattern.length);
      int start = 0;
      while (pattern[start] != seen[0]) {
         start++;
      }
      for (int i = 0; i < count; i++) {
         assertEquals("node " + i, pattern[(start + i) % pattern.length], seen[i]);
      }
   }

   // the white text in the message box at the bottom of the map view, as a sum of its pixels' places
   // (0 = no text; another text gives another sum)
   private static int message() {
      BufferedImage screen = Harness.screen();
      int sum = 0;
      // The text box is 228 by 52 px. Since y < 400, each pixel's place x * 400 + y is distinct;
      // for example, (10, 300) counts 4300.
      for (int y = 300; y < 352; y++) {
         for (int x = 6; x < 234; x++) {
            // The mask drops alpha, so only pure white counts.
            if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
               sum += x * 400 + y;
            }
         }
      }
      return sum;
   }
}
