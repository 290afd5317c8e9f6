import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

// Level 6: zones post events and start sequences, their messages show, pick-ups need their key.
public class ZoneEventTest {
   static int up, down, right, fire;

   @BeforeClass
   public static void start() throws Exception {
      Harness.start(6, false, false);
      // The key codes come from the canvas's mapping of the game actions rather than from fixed
      // values.
      up = Harness.canvas.getKeyCode(Canvas.UP);
      down = Harness.canvas.getKeyCode(Canvas.DOWN);
      right = Harness.canvas.getKeyCode(Canvas.RIGHT);
      fire = Harness.canvas.getKeyCode(Canvas.FIRE);
   }

   // Puts the player in a room (level set-up, not play) and waits until no message is shown.
   static void place(int x, int y, int room) {
      Game.player.posX = x << 8;
      Game.player.posY = y << 8;
      Game.roomId = room;
      // Capped at 600 ticks so a message that never clears fails the test.
      for (int i = 0; i < 600 && messageShown(); i++) {
         Harness.step(1);
      }
      assertFalse(messageShown());
   }

   static void walk(int keyCode, int ticks) throws Exception {
      Harness.hold(keyCode, ticks);
      Harness.step(1);
   }

   // Messages are white text in a box along the bottom of the map view.
   static boolean messageShown() {
      BufferedImage screen = Harness.screen();
      // Any pure white pixel inside this box counts as a shown message.
      for (int y = 290; y < 352; y++) {
         for (int x = 6; x < 234; x++) {
            if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
               return true;
            }
         }
      }
      return false;
   }

   static int flags(int id) {
      return Unit.findById(id).flags;
   }

   @Test
   public void aZoneFiresOnceUntilLeft() throws Exception {
      place(40, 296, 690);
      walk(right, 4);
      assertTrue(messageShown());
      // the message times out while the player stays on the sign: it is not posted again
      Harness.step(80);
      assertFalse(messageShown());
      // Bit 0x8000 stays set on zone 601 until the player leaves it, which keeps it from firing
      // again.
      assertTrue((flags(601) & 0x8000) != 0);
      walk(up, 3);
      assertEquals("left: the zone is armed again", 0, flags(601) & 0x8000);
      assertFalse(messageShown());
      walk(down, 3);
      assertTrue("back on the sign", messageShown());
   }

   @Test
   public void aPickUpNeedsItsKey() throws Exception {
      // the key (type 2) is taken with the fire key only
      place(48, 100, 690);
      walk(up, 2);
      walk(Canvas.KEY_NUM0, 1);
      assertNotNull("not taken by walking in or by another key", Unit.findById(613));
      // Bit 0x1000 is set on the door while it is shut.
      assertTrue("the door is shut", (flags(606) & 0x1000) != 0);
      walk(fire, 1);
      Harness.step(1);
      assertNull("taken: its sequence removed it", Unit.findById(613));
      assertEquals("and fired the zone that opens the door", 0, flags(606) & 0x1000);
      assertTrue(Unit.findById(616).hidden);

      // through the door into the east room, which then bounds the view
      walk(down, 6);
      walk(right, 16);
      assertEquals(691, Game.roomId);
      assertTrue(Game.player.posX >> 8 > 280);
      Harness.step(10);
      // Room 691 bounds the view, so the camera's x stays at 240.
      assertEquals(240, Animator.layerData[0][12]);

      // the gem (type 6) is taken with the key stats[9] names, 0
      walk(right, 5);
      walk(down, 7);
      walk(fire, 1);
      assertNotNull("not taken by the fire key", Unit.findById(614));
      walk(Canvas.KEY_NUM0, 1);
      Harness.step(1);
      assertNull("taken", Unit.findById(614));
      // Only bits 0x2000 and 0x8000 of the top four are set after use.
      assertEquals("switched off once used", 0x2000 | 0x8000, flags(604) & 0xf000);
      assertTrue("the glowing box is on", (flags(605) & 0x1000) != 0);
   }
}
