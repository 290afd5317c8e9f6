import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.Test;

// J1: the first level starts, its objects are drawn where their positions say, an effect plays and ends.
public class StartLevelTest {
   @BeforeClass
   public static void start() throws Exception {
      Harness.start(1, true, false);
   }

   @Test
   public void levelStartsDrawsAndAnimates() {
      Unit player = Unit.findById(Game.playerId);
      assertNotNull(player);
      assertNotNull(Unit.findById(51));
      assertNotNull(Unit.findById(52));
      Harness.step(30);
      assertNull("the effect ended and was unlinked", Unit.findById(51));
      assertNull("the decoration played its three times and was unlinked", Unit.findById(52));
      assertNotNull("the looping decoration stays", Unit.findById(50));
      BufferedImage screen = Harness.screen();
      // the debug view outlines the player's bounds at its screen position
      int x = player.screenX, y = player.screenY;
      boolean drawn = false;
      for (int dx = -12; dx <= 12 && !drawn; dx++) {
         for (int dy = -30; dy <= 4 && !drawn; dy++) {
            int rgb = screen.getRGB(Math.max(0, Math.min(239, x + dx)), Math.max(0, Math.min(399, y + dy))) & 0xffffff;
            drawn = rgb != 0 && rgb != screen.getRGB(0, 399) && rgb != screen.getRGB(x + 60, y + 60);
         }
      }
      assertTrue("something is drawn at the player's screen position", drawn);
   }
}
