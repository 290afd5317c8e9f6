import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet: one full-screen canvas and a loop thread that runs a tick about every 50 ms.
// Settings are Java system properties (java -Dgame.level=3 ...), which the emulator hands through:
// game.level (default 1), game.debugBounds and game.debugStats ("true" turns that debug view on).
public class GameMIDlet extends MIDlet implements Runnable {
   private GameCanvas canvas;
   /**
    * volatile, so run() on the loop thread sees the null written by stopLoop and leaves its loop.
    */
   private volatile Thread loop;

   protected void startApp() {
      // startApp runs again after a pause: set the game up only the first time
      if (canvas == null) {
         canvas = new GameCanvas();
         Game.display = Display.getDisplay(this);
         String level = System.getProperty("game.level");
         Game.showDebugBounds = "true".equals(System.getProperty("game.debugBounds"));
         Game.showDebugStats = "true".equals(System.getProperty("game.debugStats"));
         // A game.level that is not a number makes parseInt throw NumberFormatException here.
         Game.loadLevel(level == null ? 1 : Integer.parseInt(level));
      }
      Game.display.setCurrent(canvas);
      // A new thread on every start; after a pause the old one has already left run().
      loop = new Thread(this);
      loop.start();
   }

   protected void pauseApp() {
      stopLoop();
   }

   protected void destroyApp(boolean unconditional) {
      stopLoop();
   }

   // Waits for the tick in progress, so that whoever steps the game next (a test) is alone.
   private void stopLoop() {
      Thread t = loop;
      // Cleared before the join: run() checks loop == self, so the old thread ends after its
      // current tick.
      loop = null;
      // Joining its own thread would wait forever, so the loop thread never waits on itself.
      if (t != null && t != Thread.currentThread()) {
         try {
            t.join();
         } catch (InterruptedException e) {
         }
      }
   }

   public void run() {
      Thread self = Thread.currentThread();
      while (loop == self) {
         long start = System.currentTimeMillis();
         canvas.step();
         // at least 1 ms, so that a slow tick still leaves the emulator's event thread its turn
         long wait = Math.max(1, 50 - (System.currentTimeMillis() - start));
         try {
            // A 30 ms tick sleeps 20 ms; a 70 ms tick sleeps only 1.
            Thread.sleep(wait);
         } catch (InterruptedException e) {
         }
      }
   }
}
