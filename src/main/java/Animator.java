import javax.microedition.lcdui.Graphics;

/**
 * Instances: an animation player on a FrameSet, drawn at the screen point (x, y).
 * Statics: the tile layers and the view origin. Only layer 0 is used.
 *
 * For Game, when a level loads:
 *   Animator.setMapSize(layer, cols, rows)        map of cols x rows 16-px tiles, view at (0, 0),
 *                                                 drawn as a plain checkerboard;
 *   Animator.setLayer(layer, cols, rows, tiles)   the same, and drawLayers shades every tile with
 *                                                 tiles[col][row] != 0 (the layout of
 *                                                 Game.tileFlags, which may be passed as is).
 * Then Animator.setOrigin(0, viewX, viewY) places the view (px); the state-3 unit draws the map
 * view with drawLayers.
 *
 * layerData[layer]: [0], [1] tile width and height (16); [2], [3] map width and height in
 * tiles; [4], [5] map width and height in px; [12] world x and [13] world y of the view's
 * top-left, in px (scrollY(layer) reads [13]). The rest is unused.
 *
 * Time: advance(dt) counts in the unit of FrameSet step times, Game.frameTime (1 = one tick).
 * On-screen buttons: isPressed() hit-tests the pointer press that MathUtil.pointerDown recorded
 * for this tick, so Game must forward pointer presses there and play an animation on the button.
 */
final class Animator {

   /** Per-layer map size and view origin, see above. */
   static final int[][] layerData = new int[4][16];

   // tiles[col][row] per layer, null for a plain checkerboard
   private static final byte[][][] layerTiles = new byte[4][][];

   /** Map of cols x rows 16-px tiles on `layer`, drawn as a checkerboard; view at (0, 0). */
   static void setMapSize(int layer, int cols, int rows) {
      setLayer(layer, cols, rows, null);
   }

   /** Like setMapSize; tiles[col][row] != 0 are drawn dark. tiles may be null. */
   static void setLayer(int layer, int cols, int rows, byte[][] tiles) {
      int[] d = layerData[layer];
      d[0] = 16;
      d[1] = 16;
      d[2] = cols;
      d[3] = rows;
      d[4] = cols * 16;
      d[5] = rows * 16;
      d[12] = 0;
      d[13] = 0;
      layerTiles[layer] = tiles;
   }

   /** World y in px of the view's top edge. */
   static int scrollY(int layer) {
      return layerData[layer][13];
   }

   /** Puts the view's top-left at world (x, y) px; the callers clamp it. */
   static void setOrigin(int layer, int x, int y) {
      layerData[layer][12] = x;
      layerData[layer][13] = y;
   }

   /**
    * Draws the view of `layer` so that the view's top-left lands at screen (x, y), clipped to
    * VIEW_WIDTH x VIEW_HEIGHT. Off the map is black; blank art gives a checkerboard, so that a
    * moving view shows.
    */
   static void drawLayers(Graphics g, int x, int y, int layer) {
      int[] d = layerData[layer];
      byte[][] tiles = layerTiles[layer];
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // clipRect intersects with the caller's clip, so the map never paints outside it. The saved
      // clip is put back at the end.
      g.clipRect(x, y, Constants.VIEW_WIDTH, Constants.VIEW_HEIGHT);
      g.setColor(0x000000);
      g.fillRect(x, y, Constants.VIEW_WIDTH, Constants.VIEW_HEIGHT);
      int size = d[0];
      // A layer that was never set up has size 0, so only the black fill is drawn.
      if (size > 0) {
         int viewX = d[12];
         int viewY = d[13];
         // Integer division rounds toward zero, so a view left of or above the map gives a column
         // of -1 or 0 (-20 / 16 is -1). The clamp starts the loop at the map's first tile.
         // Example: viewX 40 with size 16 gives col0 2.
         int col0 = viewX < 0 ? 0 : viewX / size;
         int row0 = viewY < 0 ? 0 : viewY / size;
         // This is the last tile the view touches, capped at the map's last column. viewX 40 with
         // VIEW_WIDTH 240 reaches px 279, tile 17; a 10-column map stops at 9. A view wholly past
         // the map gives col1 < col0 and draws no tiles.
         int col1 = Math.min(d[2] - 1, (viewX + Constants.VIEW_WIDTH - 1) / size);
         int row1 = Math.min(d[3] - 1, (viewY + Constants.VIEW_HEIGHT - 1) / size);
         for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
               // tiles must span the map's cols x rows as setLayer was given them. A null tiles
               // array gives the plain checkerboard.
               boolean solid = tiles != null && tiles[col][row] != 0;
               boolean odd = ((col + row) & 1) != 0;
               if (solid) {
                  g.setColor(odd ? 0x303030 : 0x383838);
               } else {
                  g.setColor(odd ? 0x3c5a3c : 0x466846);
               }
               // Screen position is the tile's world corner minus the view origin plus (x, y).
               // Example: tile column 3 with viewX 40 and x 0 lands at screen x 8.
               g.fillRect(x + col * size - viewX, y + row * size - viewY, size, size);
            }
         }
      }
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /** The FrameSet this player draws from. */
   FrameSet sprite;

   /** Screen position of the frame anchor, used by draw(). */
   int x;
   int y;

   /** Animation now set, -1 for none. */
   int current = -1;

   /** Step inside current. */
   int frameIndex;

   private int elapsed;
   private int loops;
   private int loopsLeft;
   private boolean finished;
   // FrameSet flags converted from setFlip
   private int flags;

   /** A player with no animation yet (isFinished() is true). */
   Animator(FrameSet sprite, int x, int y) {
      this.sprite = sprite;
      this.x = x;
      this.y = y;
   }

   /**
    * Plays `anim` `loops` times (loops 0: forever; loops -1: as often as the animation's data
    * says), then stays on its last step. Callers
    * call this every tick, so the running animation is not restarted unless it has finished;
    * play(-1, ...) stops, so a following play restarts.
    */
   void play(int anim, int loops) {
      // The same animation still running is left alone, so calling this every tick does not hold
      // it on step 0.
      if (anim == current && !isFinished()) {
         return;
      }
      current = anim;
      frameIndex = 0;
      elapsed = 0;
      // Negative loops ask the FrameSet, which gives 0 (forever) for an unknown animation.
      this.loops = loops < 0 ? sprite.loops(anim) : loops;
      loopsLeft = this.loops;
      finished = false;
   }

   /** With restart true, starts `anim` again even while it runs; else like play. */
   void playSequence(int anim, int loops, boolean restart) {
      if (restart) {
         // no animation set, so play starts anew
         current = -1;
      }
      play(anim, loops);
   }

   /** Jumps to step `step` (clamped to the animation's steps); loops and finish are kept. */
   void setFrame(int step) {
      // With no animation set, frameCount gives 1, so the step becomes 0.
      int n = sprite.frameCount(current);
      frameIndex = step < 0 ? 0 : step >= n ? n - 1 : step;
      elapsed = 0;
   }

   /** True once a finite loop count is used up, and while no animation is set. */
   boolean isFinished() {
      return current < 0 || finished;
   }

   /** Lets dt time pass: steps on, wraps, counts loops, finishes. Does not draw. */
   void advance(int dt) {
      // Finished or unset players do not move, whatever dt is.
      if (current < 0 || finished) {
         return;
      }
      elapsed += dt;
      int time;
      // A dt longer than one step crosses several steps in one call. stepTime is at least 1, so
      // the loop always ends.
      while (elapsed >= (time = sprite.stepTime(current, frameIndex))) {
         elapsed -= time;
         if (frameIndex + 1 < sprite.frameCount(current)) {
            frameIndex++;
         } else if (loops <= 0) {
            frameIndex = 0;
         } else if (--loopsLeft <= 0) {
            // the last step has had its full time: stay on it
            finished = true;
            elapsed = 0;
            return;
         } else {
            frameIndex = 0;
         }
      }
   }

   /** Draws the current step at (x, y) with Renderer.graphics; nothing without an animation. */
   void draw() {
      if (current < 0) {
         return;
      }
      sprite.drawSequenceFrame(Renderer.graphics, current, frameIndex, x, y, flags, 0, 0);
   }

   /**
    * t in MIDP Sprite transform values: 2 (TRANS_MIRROR) mirrors, 1 (TRANS_MIRROR_ROT180) flips,
    * 3 both. FrameSet flags have them the other way round.
    */
   void setFlip(int t) {
      // Example: t 3 gives FLIP_X | FLIP_Y = 3, and t 2 gives FLIP_X = 1.
      flags = ((t & 2) != 0 ? FrameSet.FLIP_X : 0) | ((t & 1) != 0 ? FrameSet.FLIP_Y : 0);
   }

   /**
    * An on-screen button: true on the tick after a pointer press (MathUtil.pointerDown) inside
    * the box of the frame now shown at (x, y). False while no animation is set.
    */
   boolean isPressed() {
      // A tapX below 0 means there was no press this tick.
      if (MathUtil.tapX < 0 || current < 0) {
         return false;
      }
      int[] box = new int[4];
      sprite.getFrameBounds(box, current, frameIndex, x, y, flags);
      // The box's left and top edges count as inside; its right and bottom edges do not.
      return MathUtil.tapX >= box[0] && MathUtil.tapX < box[2]
            && MathUtil.tapY >= box[1] && MathUtil.tapY < box[3];
   }

   /** Starts the current animation again: step 0, loop count restored, not finished. */
   void reset() {
      frameIndex = 0;
      elapsed = 0;
      // current is kept, so with no animation set isFinished stays true.
      loopsLeft = loops;
      finished = false;
   }
}
