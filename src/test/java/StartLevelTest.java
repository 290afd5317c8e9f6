import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.Test;

// The first level starts, its objects are drawn where their positions say, an effect plays and ends.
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
      // 30 ticks is long enough for effect 51 to end and for 52 to play three times.
      Harness.step(30);
      // findById returns null once an object has been unlinked.
      assertNull("the effect ended and was unlinked", Unit.findById(51));
      assertNull("the decoration played its three times and was unlinked", Unit.findById(52));
      assertNotNull("the looping decoration stays", Unit.findById(50));
      BufferedImage screen = Harness.screen();
      // the debug view outlines the player's 16 x 16 box, centred on its screen position, in the
      // characters' colour (its right edge: the changed area's outline covers the left one)
      assertEquals(0x8000FF, screen.getRGB(player.screenX + 8, player.screenY - 2) & 0xffffff);
   }
}
