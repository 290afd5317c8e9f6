import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet: frames (a box around the anchor, plus the offsets of the frame's parts) and
 * animations (lists of steps: frame, time, offset, flags).
 *
 * The art is missing, so every set is a blank placeholder built by new FrameSet(count, w, h):
 * count frames of w x h anchored at the bottom centre (box x -w/2..w/2, y -h..0, one part at the
 * anchor) and count animations, animation i showing frame i in one step of STEP_TIME. Drawing
 * draws nothing. Ids or steps out of range draw nothing and give an empty box.
 *
 * Flags: FLIP_X = 1 mirrors x, FLIP_Y = 2 mirrors y; a mirrored box starts at -(x + w), a
 * mirrored point is at -x. Step times count in Game.frameTime units (1 = one logic tick).
 */
final class FrameSet {

   static final int FLIP_X = 1;
   static final int FLIP_Y = 2;

   /** Time of one placeholder step, in frameTime units. */
   static final int STEP_TIME = 4;

   /**
    * frames[f] = {boxX, boxY, boxW, boxH, part0X, part0Y, part1X, part1Y, ...}, relative to the
    * anchor. frames.length is the frame count.
    */
   int[][] frames;

   // anims[a] = 5 ints per step: {frame, time, offsetX, offsetY, flags}
   private int[][] anims;

   // the times each animation plays when a caller leaves it to the data (0 = forever)
   private int[] loops;

   // palette and variant persist per set until set again; blank art does not read them
   private int palette;
   private int variant;

   /** count blank frames of width x height, and count one-step animations. */
   FrameSet(int count, int width, int height) {
      frames = new int[count][];
      anims = new int[count][];
      loops = new int[count];
      for (int i = 0; i < count; i++) {
         // The anchor is at the bottom centre. -width / 2 rounds toward zero, so an odd width puts
         // the extra px right of the anchor: w 25 gives a box from -12 to 13.
         frames[i] = new int[] {-width / 2, -height, width, height, 0, 0};
         anims[i] = new int[] {i, STEP_TIME, 0, 0, 0};
      }
   }

   /** Draws frame `frame` with its anchor at (x + ox, y + oy), mirrored by flags. */
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
      // Blank placeholder frames have no image, so there is nothing to draw.
   }

   /** Draws the frame at step `step` of `anim`, moved by the step's offset. */
   void drawSequenceFrame(Graphics g, int anim, int step, int x, int y, int flags, int ox, int oy) {
      int s = stepBase(anim, step);
      if (s < 0) {
         return;
      }
      int[] a = anims[anim];
      // The step's offset is mirrored with the frame, so a flipped animation shifts its frame to
      // the other side.
      int dx = (flags & FLIP_X) != 0 ? -a[s + 2] : a[s + 2];
      int dy = (flags & FLIP_Y) != 0 ? -a[s + 3] : a[s + 3];
      // The step's own flags toggle the caller's. A step flipped in x, drawn with FLIP_X, comes
      // out unflipped.
      drawFrame(g, a[s], x + dx, y + dy, flags ^ a[s + 4], ox, oy);
   }

   /** The times `anim` plays by its data, 0 = forever. */
   int loops(int anim) {
      // Unknown ids read as 0, which Animator.play treats as forever.
      return anim >= 0 && anim < loops.length ? loops[anim] : 0;
   }

   void setLoops(int anim, int times) {
      // There is no range check, so anim must be below the count given to the constructor.
      loops[anim] = times;
   }

   /** Width of the frame's box in px, 0 for an unknown frame. */
   int frameWidth(int frame) {
      return frame >= 0 && frame < frames.length ? frames[frame][2] : 0;
   }

   /** Height of the frame's box in px, 0 for an unknown frame. */
   int frameHeight(int frame) {
      return frame >= 0 && frame < frames.length ? frames[frame][3] : 0;
   }

   /** out = corners {x0, y0, x1, y1} on screen of the frame at (anim, step) drawn at (x, y). */
   void getFrameBounds(int[] out, int anim, int step, int x, int y, int flags) {
      frameBounds(anim, step, 0, out, flags, true);
      out[0] += x;
      out[1] += y;
      // out[2] and out[3] held width and height; adding the moved corner turns them into the far
      // corner. Example: a 16 x 16 bottom-centre frame at (100, 200) gives (92, 184, 108, 200).
      out[2] += out[0];
      out[3] += out[1];
   }

   /** out = {offX, offY, w, h} of the frame's box around the anchor, mirrored by flags. */
   void frameBounds(int frame, int reserved, int[] out, int flags) {
      if (frame < 0 || frame >= frames.length) {
         out[0] = out[1] = out[2] = out[3] = 0;
         return;
      }
      int[] f = frames[frame];
      // A mirrored box keeps its size and is reflected about the anchor. x -4, w 10 covers -4..6;
      // mirrored, it covers -6..4.
      out[0] = (flags & FLIP_X) != 0 ? -(f[0] + f[2]) : f[0];
      out[1] = (flags & FLIP_Y) != 0 ? -(f[1] + f[3]) : f[1];
      out[2] = f[2];
      out[3] = f[3];
   }

   /**
    * out = {offX, offY, w, h} of the frame shown at (anim, step), mirrored by flags; with
    * withStepOffset the step's offset is added, so the box matches drawSequenceFrame.
    */
   void frameBounds(int anim, int step, int reserved, int[] out, int flags,
         boolean withStepOffset) {
      int s = stepBase(anim, step);
      if (s < 0) {
         out[0] = out[1] = out[2] = out[3] = 0;
         return;
      }
      int[] a = anims[anim];
      // Flags are combined as in drawSequenceFrame, so this is the box of the frame as drawn.
      frameBounds(a[s], 0, out, flags ^ a[s + 4]);
      if (withStepOffset) {
         out[0] += (flags & FLIP_X) != 0 ? -a[s + 2] : a[s + 2];
         out[1] += (flags & FLIP_Y) != 0 ? -a[s + 3] : a[s + 3];
      }
   }

   /** Steps in `anim`; 1 for an unknown animation, so random(0, n - 1) stays valid. */
   int frameCount(int anim) {
      // An animation holds 5 ints per step.
      return anim >= 0 && anim < anims.length ? anims[anim].length / 5 : 1;
   }

   /** Frame id shown at (anim, step), -1 for none. */
   int getFrameModule(int anim, int step) {
      int s = stepBase(anim, step);
      return s < 0 ? -1 : anims[anim][s];
   }

   /** x of part `part` of the frame, relative to the anchor, unflipped; 0 when there is none. */
   int getModuleX(int frame, int part) {
      // 5 + 2 * part is the part's y slot. Testing it ensures both the x and the y value exist.
      return frame >= 0 && frame < frames.length && 5 + 2 * part < frames[frame].length
            ? frames[frame][4 + 2 * part] : 0;
   }

   /** y of part `part` of the frame, relative to the anchor, unflipped; 0 when there is none. */
   int getModuleY(int frame, int part) {
      return frame >= 0 && frame < frames.length && 5 + 2 * part < frames[frame].length
            ? frames[frame][5 + 2 * part] : 0;
   }

   /** Flip flags of the step (FLIP_X, FLIP_Y). */
   int getFrameFlags(int anim, int step) {
      int s = stepBase(anim, step);
      return s < 0 ? 0 : anims[anim][s + 4];
   }

   void setPalette(int p) {
      palette = p;
   }

   void setVariant(int v) {
      variant = v;
   }

   int getVariant() {
      return variant;
   }

   /** Time of the step, at least 1 so that a player always moves on; 1 when unknown. */
   int stepTime(int anim, int step) {
      int s = stepBase(anim, step);
      // Zero or negative times in the data become 1, which keeps Animator.advance's loop finite.
      return s < 0 || anims[anim][s + 1] < 1 ? 1 : anims[anim][s + 1];
   }

   // index of the step's first int in anims[anim], or -1 when there is no such step
   private int stepBase(int anim, int step) {
      // Each step is 5 ints, so an empty animation array has no step 0 and gives -1.
      if (anim < 0 || anim >= anims.length || step < 0 || 5 * step >= anims[anim].length) {
         return -1;
      }
      return 5 * step;
   }
}
