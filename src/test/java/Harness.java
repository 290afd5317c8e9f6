import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs GameMIDlet in this JVM on MicroEmulator's headless 240x400 device; the test drives the ticks.
// One MIDlet per JVM: Surefire forks a JVM for each test class (reuseForks=false).
final class Harness {
   static GameCanvas canvas;

   // Starts the game the way a player does, with the settings as system properties, then pauses its loop.
   // The system class loader makes the MIDlet's Game, Unit, ... the same classes the test sees.
   static void start(int level, boolean debugBounds, boolean debugStats) throws Exception {
      // The settings are set before Headless.main, so they are already in place when the emulator
      // starts the MIDlet.
      System.setProperty("game.level", String.valueOf(level));
      System.setProperty("game.debugBounds", String.valueOf(debugBounds));
      System.setProperty("game.debugStats", String.valueOf(debugStats));
      Headless.main(new String[] {"--usesystemclassloader", "--classpath", new File("emulator").toURI().toString(),
            "--device", "dev240x400/device.xml", "GameMIDlet"});
      // This polls every 10 ms for up to 20 s, until there is a MIDlet and it has something on the
      // display.
      long end = System.currentTimeMillis() + 20000;
      while (MIDletBridge.getCurrentMIDlet() == null || display().getCurrent() == null) {
         if (System.currentTimeMillis() > end) {
            throw new IllegalStateException("GameMIDlet did not show its canvas (see the log above)");
         }
         Thread.sleep(10);
      }
      // The loop is paused before the test runs, so ticks advance only through step() and the
      // results do not depend on wall-clock timing.
      MIDletBridge.getMIDletAccess().pauseApp();
      canvas = (GameCanvas) display().getCurrent();
   }

   /**
    * This runs on the test thread, not on the event thread. An n of zero or less does nothing.
    */
   static void step(int n) {
      for (int i = 0; i < n; i++) {
         canvas.step();
      }
   }

   // Input goes through the emulator's event thread to GameCanvas's handlers; each call returns once handled.
   static void press(int keyCode) throws InterruptedException {
      display().keyPressed(keyCode);
      flush();
   }

   static void release(int keyCode) throws InterruptedException {
      display().keyReleased(keyCode);
      flush();
   }

   /**
    * Press and release go in before a single flush, so the handlers have seen the whole tap when
    * this returns.
    */
   static void tap(int x, int y) throws InterruptedException {
      display().pointerPressed(x, y);
      display().pointerReleased(x, y);
      flush();
   }

   // Holds the key down for `ticks` ticks, then lets it go.
   static void hold(int keyCode, int ticks) throws InterruptedException {
      press(keyCode);
      step(ticks);
      release(keyCode);
   }

   // A copy of the screen after a repaint.
   static BufferedImage screen() {
      // serviceRepaints blocks until the paint has run, so the image read next holds this frame.
      canvas.repaint();
      canvas.serviceRepaints();
      BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
            .getDisplayImage()).getImage();
      // The display image is drawn over by later frames, so the caller gets a copy. TYPE_INT_RGB
      // drops the alpha channel.
      BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
      copy.getGraphics().drawImage(shown, 0, 0, null);
      return copy;
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   // The event queue is first in, first out: once this runnable has run, every earlier event has been handled.
   private static void flush() throws InterruptedException {
      final CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
         public void run() {
            done.countDown();
         }
      });
      // The timeout turns a stuck event thread into a failure instead of a hung build.
      if (!done.await(10, TimeUnit.SECONDS)) {
         throw new IllegalStateException("the emulator's event thread did not answer");
      }
   }
}
