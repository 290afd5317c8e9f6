import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The boat race on level 8. The craft bumps a floating object away and loses health; then the
// rules this rests on: the elastic exchange of speeds, the side sectors of a ram on the rival, docking.
public class BoatRaceTest {
   /**
    * Raw key codes for Harness.press; the canvas turns them into key indices through
    * getGameAction.
    */
   static final int LEFT = -3, RIGHT = -4, FIRE = -5;

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(8, false, false);
   }

   // every test starts on the level as loaded
   @Before
   public void load() {
      // Reloaded before each test, so positions and states from one test do not carry into the
      // next.
      Game.loadLevel(8);
   }

   static void put(Unit u, int x, int y) {
      // Whole pixels to 24.8.
      u.posX = x << 8;
      u.posY = y << 8;
      u.getBounds();
   }

   // the craft's health bar in the top bar is green up to 70 * health / 100 px from x = 3
   static boolean healthShownAbove(int health) {
      BufferedImage screen = Harness.screen();
      // Integer division: health 95 checks x = 3 + 66 = 69; health 85 checks x = 62; health 75
      // checks x = 55.
      return (screen.getRGB(3 + 70 * health / 100, 9) & 0xffffff) == 0x00c000;
   }

   @Test
   public void craftSteeredIntoAnObjectKnocksItAwayAndLosesHealth() throws Exception {
      Unit craft = Game.playerCraft;
      Unit barrel = Unit.findById(20);
      assertTrue(healthShownAbove(95));
      // the barrel lies ahead, a little to the left of the craft's course
      Harness.step(5);
      Harness.press(LEFT);
      Harness.step(5);
      Harness.release(LEFT);
      // At most 30 ticks, until the barrel's sub-state leaves 0.
      for (int i = 0; i < 30 && barrel.stats[2] == 0; i++) {
         Harness.step(1);
      }
      assertEquals("the barrel is knocked (sub-state 3)", 3, barrel.stats[2]);
      int gap = craft.posY - barrel.posY;
      Harness.step(5);
      // Positions are 24.8, so 16 is a sixteenth of a pixel.
      assertTrue("it runs away from the craft", craft.posY - barrel.posY > gap + 16);
      assertFalse("the hit cost 20 health", healthShownAbove(85));
      assertTrue(healthShownAbove(75));
   }

   // Speeds along the river (stats[1]) are exchanged as in an elastic collision of masses: craft
   // 100, object 80, heavy kind 7 300 and barge 9000; the heavy ones keep their own speed.
   @Test
   public void speedsAreExchangedByMass() {
      int[][] cases = {
         // object id, craft speed after, object speed after (before: 3072 and 2457 or 0)
         {20, (20 * 3072 + 160 * 2457) / 180, (200 * 3072 - 20 * 2457) / 180},
         {24, (-200 * 3072 + 600 * 2457) / 400, 2457},
         // thrown back by the barge; a backward speed already recovers 102 in the same tick
         {25, -8900 * 3072 / 9100 + 102, 0},
      };
      for (int i = 0; i < cases.length; i++) {
         Game.loadLevel(8);
         Unit craft = Game.playerCraft;
         Unit object = Unit.findById(cases[i][0]);
         // head on, just touching it from below
         put(craft, object.posX >> 8, (object.posY >> 8) + 24);
         Harness.step(1);
         assertEquals("craft after hitting " + cases[i][0], cases[i][1], craft.stats[6]);
         assertEquals("object " + cases[i][0], cases[i][2], object.stats[1]);
      }
   }

   // The sector the craft is in, seen from the rival: behind (7) costs the rival 10, behind and
   // right (5) 20 and, with the sideways speed it gets, a turn; beside (10) starts the capture
   // struggle, which presses toward the rival win and presses away from it lose.
   @Test
   public void ramsOnTheRivalByTheSide() throws Exception {
      // craft offset x, y from the rival, its sideways speed; the rival's health, turn and frame after
      int[][] cases = {{0, 20, 0, -10, 0, 36}, {16, 20, -921, -20, 4, 35}, {-14, 0, 0, 0, 0, 36}, {-14, 0, 0, 0, 0, 36}};
      for (int i = 0; i < cases.length; i++) {
         Game.loadLevel(8);
         Unit craft = Game.playerCraft;
         Unit rival = Game.playerRider;
         put(rival, 120, 3700);
         put(craft, 120 + cases[i][0], 3700 + cases[i][1]);
         craft.stats[0] = cases[i][2];
         Harness.step(1);
         assertEquals("rival's health, case " + i, cases[i][3], rival.stats[13]);
         assertEquals("rival's turn, case " + i, cases[i][4], rival.stats[12]);
         assertEquals("rival's frame, case " + i, cases[i][5], rival.frame);
         // Only cases 2 and 3 start the struggle. Their starts are the same; they differ only in
         // the key pressed below.
         assertEquals("struggle, case " + i, i >= 2, Game.timerRunning());
         if (i >= 2) {
            // the craft is left of the rival: the box shows the one arrow, to the right
            BufferedImage screen = Harness.screen();
            assertEquals(0xffffff, screen.getRGB(134, 173) & 0xffffff);
            assertEquals(0, screen.getRGB(106, 173) & 0xffffff);
            int key = i == 2 ? LEFT : RIGHT;
            // Press and release on alternate ticks, so each press lands on its own tick; at most
            // 400 ticks.
            for (int t = 0; t < 200 && Game.timerRunning(); t++) {
               Harness.press(key);
               Harness.step(1);
               Harness.release(key);
               Harness.step(1);
            }
            assertEquals("won pushing right", key == RIGHT, Game.timerSucceeded());
            assertEquals("captured", key == RIGHT, rival.stats[13] == -100);
            assertEquals("5 captured, 6 lost", key == RIGHT ? 5 : 6, craft.stats[2]);
         }
      }
   }

   // A docking pad brings the craft to its centre, the timed challenge starts (ten presses of
   // fire), and success gives a ride above cruise speed; without presses the craft only slows.
   @Test
   public void dockingRunsTheChallengeThenTheRide() throws Exception {
      for (int attempt = 0; attempt < 2; attempt++) {
         Game.loadLevel(8);
         Unit craft = Game.playerCraft;
         Unit pad = Unit.findById(41);
         put(craft, 100, 1740);
         for (int i = 0; i < 30 && craft.stats[2] != 8; i++) {
            Harness.step(1);
         }
         assertEquals("challenge", 8, craft.stats[2]);
         // posX >> 8 is in whole pixels, compared with the middle of bounds[0] and bounds[2].
         assertEquals("at the pad's centre", (pad.bounds[0] + pad.bounds[2]) / 2, craft.posX >> 8);
         assertTrue(Game.timerRunning());
         if (attempt == 0) {
            // Ten presses, each on a tick of its own.
            for (int i = 0; i < 10; i++) {
               Harness.press(FIRE);
               Harness.step(1);
               Harness.release(FIRE);
               Harness.step(1);
            }
            assertTrue(Game.timerSucceeded());
            Harness.step(16);
            assertEquals("ride", 9, craft.stats[2]);
            // 3072 is 12.0 in 24.8, the speed the craft starts with in speedsAreExchangedByMass.
            assertTrue(craft.stats[1] > 3072);
            Harness.step(20);
            assertEquals("back to cruising", 0, craft.stats[2]);
         } else {
            Harness.step(Constants.TIMER_LENGTH / 2);
            assertFalse(Game.timerRunning());
            assertFalse(Game.timerSucceeded());
            assertEquals("slows down", 2, craft.stats[2]);
         }
      }
   }
}
