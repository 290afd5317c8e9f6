import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The followers of level 3 keep up with the player around the walls and take the move command.
public class SquadTest {
   /**
    * Key codes as the tests' device reports them: negative for the arrows, the character code of
    * '0' for the digit key.
    */
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY_0 = 48;

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(3, true, false);
   }

   // every test starts from the level as loaded
   @Before
   public void reload() {
      Game.loadLevel(3);
   }

   @Test
   public void squadFollowsThePlayerAndTakesTheMoveCommand() throws Exception {
      Harness.step(40);
      // right along the top room, down through the door, left in the bottom room
      Harness.hold(RIGHT, 13);
      Harness.hold(DOWN, 12);
      Harness.hold(LEFT, 10);
      Harness.step(30);
      Unit player = Unit.findById(Game.playerId);
      // Positions are fixed point with 8 fraction bits, so ">> 8" gives pixels; the bottom room
      // lies below y 176.
      assertTrue("the player is in the bottom room", player.posY >> 8 > 176);
      for (int id = 11; id <= 13; id++) {
         Unit f = Unit.findById(id);
         assertTrue(id + " followed through the door", f.posY >> 8 > 176);
         assertTrue(id + " keeps up", distance(f, player.posX, player.posY) <= 50);
      }

      // key 0: the marker at the player's feet, the target point pinned there
      Harness.hold(KEY_0, 1);
      // The marker is the object with id -2.
      Unit marker = Unit.findById(-2);
      assertNotNull("the marker is dropped", marker);
      int x = player.posX, y = player.posY;
      assertEquals(x, marker.posX);
      assertEquals(y, marker.posY);
      // The third entry is 1 while the point is pending and -1 once a follower has reached it.
      assertArrayEquals(new int[] {x, y, 1}, Game.targetPoint);

      // the player walks off; the squad goes to the marker, not after the player
      Harness.hold(RIGHT, 3);
      BufferedImage screen = Harness.screen();
      // The pixel just left of the marker's screen position must be pure red.
      assertEquals("the debug view marks the marker", 0xff0000, screen.getRGB(marker.screenX - 1, marker.screenY) & 0xffffff);
      Harness.hold(RIGHT, 3);
      // Capped at 60 ticks so a squad that never arrives fails the test rather than hanging it.
      for (int i = 0; i < 60 && Game.targetPoint[2] == 1; i++) {
         Harness.step(1);
      }
      assertEquals("a follower arrived", -1, Game.targetPoint[2]);
      assertNull("the marker is gone on arrival", Unit.findById(-2));
      // The player is over 80 px away by now, so the squad went to the point and did not chase
      // him.
      assertTrue(distance(player, x, y) > 80);
      Harness.step(30);
      for (int id = 11; id <= 13; id++) {
         assertTrue(id + " holds at the marked point", distance(Unit.findById(id), x, y) <= 16);
      }
   }

   @Test
   public void followersPathAroundTheWallAndRetryEveryTenthTick() {
      // the followers start behind the wall; the straight line to the player is blocked
      Unit player = Unit.findById(Game.playerId);
      Unit f = Unit.findById(11);
      Harness.step(1);
      // stats[1] is 1 while a follower walks a path.
      assertEquals("a path, not steering", 1, f.stats[1]);
      boolean door = false;
      for (int i = 0; i < 40; i++) {
         Harness.step(1);
         // Flag 0x04 marks wall cells.
         assertFalse("never inside a wall", Game.checkPosition(f.posX, f.posY, 0x04));
         // The door row spans y 144 to 175 px.
         door |= f.posY >> 8 >= 144 && f.posY >> 8 < 176;
      }
      assertTrue("through the door", door);
      assertTrue("with the player", distance(f, player.posX, player.posY) <= 40);

      // behind the fence only the player crosses there is no path: the follower waits and counts
      player.posX = 48 << 8;
      player.posY = 360 << 8;
      f.posX = 150 << 8;
      f.posY = 360 << 8;
      for (int i = 0; i < 25; i++) {
         // While no path exists, stats[1] stays 0, the follower does not move and stats[11] rises
         // by one each tick.
         int count = f.stats[11];
         Harness.step(1);
         assertEquals(count + 1, f.stats[11]);
         assertEquals(0, f.stats[1]);
         assertEquals(150 << 8, f.posX);
      }
      // out of the pocket but still out of sight: the next path is tried at a count of ten
      player.posY = 290 << 8;
      // The count reaches a multiple of ten within ten ticks, so the bound is enough.
      for (int i = 0; i < 10 && f.stats[1] == 0; i++) {
         int count = f.stats[11];
         Harness.step(1);
         if (f.stats[1] != 0) {
            // The path is tried when the count before the tick was a multiple of ten, and the
            // count then restarts at 0.
            assertEquals("tried on the tenth tick", 0, count % 10);
            assertEquals(0, f.stats[11]);
         }
      }
      assertEquals("on its way", 1, f.stats[1]);
   }

   @Test
   public void moveButtonMarkerGoesOnArrivalOrGivingUp() throws Exception {
      Harness.step(40);
      Unit player = Unit.findById(Game.playerId);
      // followers standing on the point take the marker at once
      Harness.tap(60, 377);
      Harness.step(1);
      assertEquals(-1, Game.targetPoint[2]);
      assertNull(Unit.findById(-2));

      // a pinned point nobody can reach: the first follower that gives up removes the marker
      player.posX = 48 << 8;
      player.posY = 360 << 8;
      Harness.tap(60, 377);
      Harness.step(1);
      // Giving up removes the marker but leaves the point pending at 1.
      assertEquals(1, Game.targetPoint[2]);
      assertNull(Unit.findById(-2));
   }

   @Test
   public void moveCommandFromFarBringsTheSquad() throws Exception {
      // the player in the top room, 214 to 250 px from the followers behind the wall
      Unit player = Unit.findById(Game.playerId);
      player.posX = 200 << 8;
      player.posY = 40 << 8;
      Harness.hold(KEY_0, 1);
      // A longer bound than above, because the walk from behind the wall is longer.
      for (int i = 0; i < 150 && Game.targetPoint[2] == 1; i++) {
         Harness.step(1);
      }
      assertEquals("a follower arrived", -1, Game.targetPoint[2]);
      Harness.step(30);
      for (int id = 11; id <= 13; id++) {
         assertTrue(id + " came", distance(Unit.findById(id), 200 << 8, 40 << 8) <= 16);
      }
   }

   @Test
   public void zoneScriptSendsAFollowerOnTheScriptedWalk() throws Exception {
      // into the bottom right: the zone's script sends follower 12 to the door (280, 152)
      Harness.step(40);
      Harness.hold(RIGHT, 13);
      Harness.hold(DOWN, 16);
      Unit f = Unit.findById(12);
      // walkersPending counts followers on a scripted walk; stats[1] is 7 during one.
      assertEquals(1, Game.walkersPending);
      assertEquals("on the scripted walk", 7, f.stats[1]);
      for (int i = 0; i < 100 && Game.walkersPending > 0; i++) {
         Harness.step(1);
      }
      assertEquals("counted down at the path's end", 0, Game.walkersPending);
      assertEquals(0, f.stats[1]);
      assertTrue("at the door", distance(f, 280 << 8, 152 << 8) <= 4);
   }

   @Test
   public void aFollowerNearTheIdlePlayerTakesASpotAroundHimOnAMapWithAnOpenCorner() {
      // the map's top left corner open ground, joined to the top room
      Game.tileFlags[0][0] = 0;
      Game.tileFlags[1][0] = 0;
      Unit player = Unit.findById(Game.playerId);
      Unit f = Unit.findById(11);
      player.posX = 100 << 8;
      player.posY = 60 << 8;
      f.posX = 170 << 8;
      f.posY = 60 << 8;
      for (int i = 0; i < 20 && f.stats[1] != 1; i++) {
         Harness.step(1);
      }
      assertEquals("a path to a spot", 1, f.stats[1]);
      // The last two entries of the path are the end point's x and y in fixed point.
      int[] path = f.waypoints2;
      assertTrue("the spot is around the player, not at the corner",
            Game.distance(path[path.length - 2] - player.posX, path[path.length - 1] - player.posY) >> 8 <= 41);
   }

   private static int distance(Unit u, int x, int y) {
      // The distance of the fixed-point offsets, converted to pixels.
      return Game.distance(u.posX - x, u.posY - y) >> 8;
   }
}
