/*
 * Drives level 4 through Harness: keys go in as raw key codes, the game advances one tick per
 * step, and results are read from Game fields, unit stats slots and white pixels of the captured
 * screen. Tests share the one started game, so load reloads the level before each test and
 * releaseKeys lets go of fire, left and up afterwards; otherwise a key held at a failed assertion
 * would carry into the next test. The player's stats[1] is read as its action: 0 idle, 4 hit, 11
 * reloading, 12 down.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Combat in mode 5 on level 4. Each test starts the level afresh (the loop is paused).
public class CombatTest {
   /**
    * STAR is 42, Canvas.KEY_STAR, which MathUtil.keyIndex maps to 16 before any game action; the
    * negative codes are resolved through getGameAction.
    */
   static final int FIRE = -5, LEFT = -3, UP = -1, STAR = 42;

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(4, false, false);
   }

   @Before
   public void load() {
      Game.loadLevel(4);
   }

   @After
   public void releaseKeys() throws Exception {
      Harness.release(FIRE);
      Harness.release(LEFT);
      Harness.release(UP);
   }

   /**
    * The key stays down through one tick and is released after it, so that tick sees exactly one
    * press.
    */
   static void press(int key) throws Exception {
      Harness.press(key);
      Harness.step(1);
      Harness.release(key);
   }

   // steps until the player stands idle (a shot, hit or reload is over)
   static void idle() {
      // Bounded at 60 ticks so a stuck action makes the next assertion fail instead of hanging the
      // test.
      for (int i = 0; i < 60 && Game.player.stats[1] != 0; i++) {
         Harness.step(1);
      }
   }

   /**
    * The mask drops the alpha byte, which the screen image may carry.
    */
   static boolean white(BufferedImage s, int x, int y) {
      return (s.getRGB(x, y) & 0xffffff) == 0xffffff;
   }

   @Test
   public void enemyIsShotUntilItFalls() throws Exception {
      Harness.step(1);
      Unit enemy = Game.target;
      assertEquals("the nearest visible enemy is locked on", 11, enemy.id);
      // The bar's sampled pixel is 16 px left of the enemy's screen point and 5 px above the top
      // of its current frame.
      assertTrue("its health bar is drawn", white(Harness.screen(), enemy.screenX - 16, enemy.screenY - enemy.animator.sprite.frameHeight(enemy.animator.frameIndex) - 5));
      for (int shots = 0; shots < 20 && enemy.stats[10] > 0; shots++) {
         // Each shot waits, at most 60 ticks, until the lock is complete and the player is idle
         // again.
         for (int i = 0; i < 60 && (Game.lockProgress < 100 || Game.player.stats[1] != 0); i++) {
            Harness.step(1);
         }
         int health = enemy.stats[10];
         press(FIRE);
         Harness.step(8);
         assertTrue(enemy.stats[10] <= health);
      }
      assertEquals("health used up", 0, enemy.stats[10]);
      assertEquals("the enemy falls", 5, enemy.stats[1]);
      assertFalse("the next enemy is the target", Game.target == enemy);
      assertFalse("no health bar", white(Harness.screen(), enemy.screenX - 16, enemy.screenY - enemy.animator.sprite.frameHeight(enemy.animator.frameIndex) - 5));
   }

   @Test
   public void wallBetweenResetsTheLock() throws Exception {
      Harness.step(10);
      assertTrue(Game.lockProgress > 0);
      // the passage left of the wall of column 3 hides every enemy
      Harness.press(LEFT);
      // Walks left until the player is at x 32 px or less, at most 40 ticks.
      for (int i = 0; i < 40 && Game.player.posX >> 8 > 32; i++) {
         Harness.step(1);
      }
      Harness.release(LEFT);
      Harness.step(5);
      // The target id stays in stats[6] while only the lock progress drops to 0.
      assertEquals("the target is kept", 11, Game.player.stats[6]);
      assertEquals(0, Game.lockProgress);
   }

   // Enemies' shots miss while hitsRemaining is 0 (shouldAttack), so no hit breaks into the
   // player's sequence in these two tests.
   @Test
   public void emptyMagazineReloads() throws Exception {
      Game.hitsRemaining = 0;
      // Six shots empty the full magazine: shotsLeft goes 5, 4, 3, 2, 1, 0.
      for (int shot = 6; shot > 0; shot--) {
         idle();
         press(FIRE);
         assertEquals(shot - 1, Game.shotsLeft);
      }
      idle();
      press(FIRE);
      assertEquals("no shot left: the reload starts", 11, Game.player.stats[1]);
      assertEquals(-1, Game.shotsLeft);
      // Counting starts at 1 for the fire tick, so eight steps of two ticks end at about 16.
      int ticks = 1;
      while (Game.attackLocked && ticks < 60) {
         Harness.step(1);
         ticks++;
      }
      assertTrue("the reload takes 8 steps of 2 ticks", ticks >= 15);
      Harness.step(1);
      assertEquals("the magazine is full", 6, Game.shotsLeft);
   }

   @Test
   public void weaponsSwitchKeepTheirShotsAndThrow() throws Exception {
      Game.hitsRemaining = 0;
      press(STAR);
      press(STAR);
      assertEquals("the throw", 2, Game.player.stats[4]);
      // closer to the enemy, hold fire: the enemy is grabbed and the power falls while held
      Harness.press(UP);
      Harness.step(2);
      Harness.release(UP);
      Harness.step(1);
      Harness.press(FIRE);
      Harness.step(1);
      Unit enemy = Unit.findById(11);
      assertEquals("grabbed", 17, enemy.stats[1]);
      assertEquals(1, Game.aimState);
      // the first marker sits at the throw origin, the last on the enemy
      assertEquals(Game.player.screenX, Game.aimMarkers[0].x);
      assertEquals(Game.player.screenY, Game.aimMarkers[0].y);
      assertEquals(enemy.screenX, Game.aimMarkers[Game.aimMarkers.length - 1].x);
      Harness.step(30);
      // Holding fire for 30 ticks drains the throw power, which must stay above 0 and below 50.
      assertTrue(Game.aimPower > 0 && Game.aimPower < 50);
      Harness.release(FIRE);
      Harness.step(1);
      assertEquals("thrown", 4, enemy.stats[1]);
      assertEquals("a weak throw hurts 1", 1, enemy.stats[17]);
      Harness.step(6);
      assertEquals(2, enemy.stats[10]);
      press(STAR);
      assertEquals(0, Game.player.stats[4]);
      press(FIRE);
      idle();
      press(STAR);
      assertEquals("the special weapon's magazine", 3, Game.shotsLeft);
      press(FIRE);
      idle();
      // the switch button of the bottom band
      Harness.tap(140, 380);
      Harness.step(2);
      assertEquals(2, Game.player.stats[4]);
      press(STAR);
      assertEquals("the gun's shots were kept", 5, Game.shotsLeft);
      press(STAR);
      assertEquals("the special weapon's shots were kept", 2, Game.shotsLeft);
   }

   @Test
   public void playerIsShotDown() throws Exception {
      // A single allowed hit lets one enemy shot land; hit records whether state 4 was seen on any
      // of up to 2000 ticks.
      Game.hitsRemaining = 1;
      boolean hit = false;
      for (int i = 0; i < 2000 && Game.player.stats[1] != 12; i++) {
         Harness.step(1);
         hit |= Game.player.stats[1] == 4;
      }
      assertTrue("hit by an enemy's shot", hit);
      assertEquals(0, Game.hitsRemaining);
      assertEquals("down", 12, Game.player.stats[1]);
      Harness.step(1);
      // event 100 shows the level's text at the bottom of the view
      BufferedImage screen = Harness.screen();
      int text = 0;
      // Counts white pixels in the band x 6 to 233, y 320 to 351; more than 20 counts as text.
      for (int y = 320; y < 352; y++) {
         for (int x = 6; x < 234; x++) {
            text += white(screen, x, y) ? 1 : 0;
         }
      }
      assertTrue("the message is shown", text > 20);
   }
}
