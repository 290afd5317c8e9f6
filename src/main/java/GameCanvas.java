import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's full-screen 240x400 canvas: passes input on to Game and MathUtil, paints through Game.
class GameCanvas extends Canvas {
   GameCanvas() {
      setFullScreenMode(true);
   }

   // One logic tick, then the frame painted before returning.
   void step() {
      Game.tick();
      repaint();
      // serviceRepaints blocks until paint has run, so the next tick never changes state while the
      // last frame is still being drawn.
      serviceRepaints();
   }

   protected void paint(Graphics g) {
      Game.paint(g);
   }

   protected void keyPressed(int keyCode) {
      MathUtil.keyDown(keyIndex(keyCode));
   }

   protected void keyReleased(int keyCode) {
      MathUtil.keyUp(keyIndex(keyCode));
   }

   private int keyIndex(int keyCode) {
      int action;
      try {
         // getGameAction can throw for codes the device does not map; a code with no game action
         // gets action 0, which keyIndex turns into index 0 or a digit, star or pound.
         action = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         // a key code the device does not know (letters, 0) has no game action
         action = 0;
      }
      return MathUtil.keyIndex(keyCode, action);
   }

   protected void pointerPressed(int x, int y) {
      Game.pointerPressed(x, y);
   }

   protected void pointerReleased(int x, int y) {
      Game.pointerReleased(x, y);
   }
}
