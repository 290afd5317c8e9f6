import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Graphics of the frame being painted, and the draw helpers Unit uses on it.
 * Game sets `graphics` before every paint.
 */
final class Renderer {

   /** Graphics of the frame being painted. */
   static Graphics graphics;

   // colour with alpha for fillArgbRect, and the pixels of its image
   private static int argb;
   /**
    * Grown when a fill needs more, never shrunk, and reused by later fills.
    */
   private static int[] argbPixels = new int[0];

   private Renderer() {
   }

   static void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   /** Outline covering w + 1 by h + 1 pixels, as in MIDP. */
   static void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   /** Anchor 0 means TOP | LEFT, as in MIDP. */
   static void drawString(String s, int x, int y, int anchor) {
      graphics.drawString(s, x, y, anchor);
   }

   /** Colour and alpha (0xAARRGGBB) of the next fillArgbRect. */
   static void setArgb(int c) {
      argb = c;
   }

   /** Alpha-blended fill in the setArgb colour; nothing when w or h is not positive. */
   static void fillArgbRect(Graphics g, int x, int y, int w, int h) {
      // only the part inside the clip needs pixels
      int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
      int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
      x = Math.max(x, g.getClipX());
      y = Math.max(y, g.getClipY());
      // Example: x = -10, w = 30 with the clip at 0..240 gives x = 0, w = 20.
      w = right - x;
      h = bottom - y;
      if (w <= 0 || h <= 0) {
         return;
      }
      // The array may be longer than w * h; createRGBImage reads only the first w * h entries.
      if (argbPixels.length < w * h) {
         argbPixels = new int[w * h];
      }
      for (int i = 0; i < w * h; i++) {
         argbPixels[i] = argb;
      }
      // MIDP has no translucent fill. An image with alpha is blended and clipped by drawImage;
      // MicroEmulator's drawRGB does neither (it writes the pixels as they are).
      g.drawImage(Image.createRGBImage(argbPixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Graphics.drawRGB clipped as MIDP clips it: MicroEmulator's drawRGB writes into the screen
    * image unclipped and throws for any pixel off it, so only the part inside the clip is passed.
    */
   static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
      // Also clamped to the screen, because the clip can reach past it.
      int left = Math.max(Math.max(x, g.getClipX()), 0);
      int top = Math.max(Math.max(y, g.getClipY()), 0);
      int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), Constants.SCREEN_WIDTH);
      int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), Constants.SCREEN_HEIGHT);
      if (left < right && top < bottom) {
         // offset moves to the first kept pixel: (top - y) rows of scan ints plus (left - x).
         // Example: y = -2, x = 0, scan = 10 gives offset + 20.
         g.drawRGB(rgb, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, alpha);
      }
   }

   /**
    * Marks an area for flushing to the display. Game repaints the whole screen every tick, so
    * there is nothing to record.
    */
   static void refresh(int x, int y, int w, int h) {
   }
}
