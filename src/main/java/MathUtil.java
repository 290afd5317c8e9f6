import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Fixed-point maths (24.8, 256 = 1 px), random numbers, trigonometry (256 angle units per turn,
 * results scaled so that 256 = 1.0), key input and the tick counter.
 *
 * Key indices: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 the digits 0..9, 16 '*', 17 '#'
 * (0 = no key).
 * Game loop: forward Canvas.keyPressed / keyReleased as
 * keyDown(keyIndex(code, getGameAction(code))) and keyUp(...), pointer presses as
 * pointerDown(x, y) (read back as tapX / tapY, and by Animator.isPressed), and call beginTick()
 * once at the start of every logic tick.
 */
final class MathUtil {

   /** A quarter turn in angle units: 64 = 90 degrees. */
   static final int QUARTER_TURN = 64;

   /** A net move of at most this much (1 px) on both axes counts as none. */
   static final int MIN_STEP = 256;

   /** Fixed-point nudge per try when pushing a unit out of an obstacle (1 px). */
   static final int pushStep = 256;

   /** Logic ticks since start; beginTick() counts it up. */
   static int ticks;

   /** Screen point of a pointer press made before this tick, -1 when there was none. */
   static int tapX = -1;
   static int tapY = -1;

   // round(256 * sin(i * 2pi / 256)) for i = 0..64, one quarter turn
   private static final int[] SIN = {
      0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
      132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
      213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252,
      253, 254, 255, 255, 256, 256, 256
   };

   // round(atan(t / 32) * 256 / 2pi) for t = 0..32, one octant
   private static final byte[] ATAN = {
      0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 25, 26,
      27, 28, 29, 29, 30, 31, 31, 32
   };

   private static final Random rnd = new Random();

   // held: down now; latched: went down since the last tick; pressed: went down before this tick
   private static final boolean[] held = new boolean[18];
   private static final boolean[] latched = new boolean[18];
   private static final boolean[] pressed = new boolean[18];
   // pointer press since the last tick
   private static int latchX = -1;
   private static int latchY = -1;

   private MathUtil() {
   }

   /** floor(sqrt(n)) of a plain int; 0 for n <= 0. */
   static int sqrt(int n) {
      // Example: sqrt(10) = 3.
      return n <= 0 ? 0 : (int) floorRoot(n);
   }

   /** Square root of a 24.8 value, in 24.8; 0 for x <= 0. */
   static int sqrtFixed(int x) {
      // Shifted 8 more bits before the root, so the result keeps 8 fraction bits: sqrt of 4.0
      // (1024) is floorRoot(262144) = 512, which is 2.0. It is a long, as x << 8 overflows an int.
      return x <= 0 ? 0 : (int) floorRoot((long) x << 8);
   }

   // bit-by-bit integer square root, floor
   static long floorRoot(long n) {
      long root = 0;
      // Starts at the highest power of 4 a positive long holds; the first loop lowers it to the
      // largest one not above n.
      long bit = 1L << 62;
      while (bit > n) {
         bit >>= 2;
      }
      while (bit != 0) {
         // Example, n = 10: bit drops to 4; 10 >= 4 gives n = 6, root = 4; then bit 1: 6 >= 5
         // gives root = 2 + 1 = 3.
         if (n >= root + bit) {
            n -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
         bit >>= 2;
      }
      return root;
   }

   /** a * b in 24.8; a long, because distances times speeds overflow an int. */
   static int mulFixed(int a, int b) {
      // 1.5 * 2.0 = 384 * 512 >> 8 = 768 = 3.0. The shift floors, so negative products round
      // toward minus infinity.
      return (int) (((long) a * b) >> 8);
   }

   /** a / b in 24.8, truncated toward 0. */
   static int divFixed(int a, int b) {
      // b == 0 throws ArithmeticException. 3.0 / 2.0 = (768 << 8) / 512 = 384 = 1.5.
      return (int) (((long) a << 8) / b);
   }

   /** Uniform int in [a, b], both ends included; a when b <= a. */
   static int random(int a, int b) {
      if (b <= a) {
         return a;
      }
      return a + rnd.nextInt(b - a + 1);
   }

   /**
    * Direction of (x, y) in screen axes, 0..255: 0 = +x, 64 = +y (down), 128 = -x, 192 = -y.
    * 0 for (0, 0).
    */
   static int angle(int x, int y) {
      int ax = x < 0 ? -x : x;
      int ay = y < 0 ? -y : y;
      if (ax == 0 && ay == 0) {
         return 0;
      }
      int a;
      if (ax >= ay) {
         // Tangent in 32nds, rounded by adding half of ax; 0..32, because ay <= ax. (3, 1): (32 +
         // 1) / 3 = 11, and ATAN[11] = 13, about 18 degrees.
         a = ATAN[(int) ((((long) ay << 5) + (ax >> 1)) / ax)];
      } else {
         // Steeper than 45 degrees: measured from the y axis and taken from the quarter turn.
         a = QUARTER_TURN - ATAN[(int) ((((long) ax << 5) + (ay >> 1)) / ay)];
      }
      if (x < 0) {
         // Mirrored across the y axis, then across the x axis; the & 255 turns a negative -a into
         // 0..255.
         a = 128 - a;
      }
      if (y < 0) {
         a = -a;
      }
      return a & 255;
   }

   /** cos(2 pi a / 256) * 256; a is taken modulo 256. cos(QUARTER_TURN - a) is the sine. */
   static int cos(int a) {
      // cos(a) = sin(a + quarter turn)
      a = (a + QUARTER_TURN) & 255;
      // Each quadrant mirrors the table. cos(0) gives a = 64, so SIN[64] = 256; cos(128) gives a =
      // 192, so -SIN[64] = -256.
      if (a < 64) {
         return SIN[a];
      }
      if (a < 128) {
         return SIN[128 - a];
      }
      if (a < 192) {
         return -SIN[a - 128];
      }
      return -SIN[256 - a];
   }

   /** 24.8 to whole pixels. */
   static int toPixels(int fx) {
      return fx >> 8;
   }

   /** View top-left (24.8) that puts pos at off from the view's corner; the caller clamps it. */
   static int viewOrigin(int pos, int off) {
      return pos - off;
   }

   /** Key index k is held now. */
   static boolean isKeyDown(int k) {
      // k must be 0..17; any other index throws ArrayIndexOutOfBoundsException.
      return held[k];
   }

   /** Key index k went down before this tick; true on one tick per press. */
   static boolean isKeyPressed(int k) {
      return pressed[k];
   }

   /** A key index that is held now, or -1 when none is. */
   static int getPressedKey() {
      // Starts at 1 to skip the no-key slot; the lowest held index wins.
      for (int k = 1; k < held.length; k++) {
         if (held[k]) {
            return k;
         }
      }
      return -1;
   }

   /** Forgets held and pressed keys, so a held key does not act again until pressed anew. */
   static synchronized void resetInput() {
      for (int k = 0; k < held.length; k++) {
         held[k] = false;
         latched[k] = false;
         pressed[k] = false;
      }
   }

   /**
    * Key index of a MIDP key event, 0 for none. Digits are mapped before game actions, so that
    * NUM2 does not also count as UP.
    */
   static int keyIndex(int keyCode, int gameAction) {
      // KEY_NUM0..KEY_NUM9 are the consecutive codes of '0'..'9', so NUM5 maps to 11.
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         return 6 + keyCode - Canvas.KEY_NUM0;
      }
      if (keyCode == Canvas.KEY_STAR) {
         return 16;
      }
      if (keyCode == Canvas.KEY_POUND) {
         return 17;
      }
      switch (gameAction) {
      case Canvas.UP:
         return 1;
      case Canvas.DOWN:
         return 2;
      case Canvas.LEFT:
         return 3;
      case Canvas.RIGHT:
         return 4;
      case Canvas.FIRE:
         return 5;
      default:
         return 0;
      }
   }

   // Key events come from the event thread and beginTick from the loop thread, hence the locks.

   /** A key went down (from Canvas.keyPressed). */
   static synchronized void keyDown(int idx) {
      held[idx] = true;
      latched[idx] = true;
   }

   /** A key went up (from Canvas.keyReleased). */
   static synchronized void keyUp(int idx) {
      // latched is left set, so a key released before the tick still counts as one press.
      held[idx] = false;
   }

   /** The pointer went down at screen (x, y) (from Canvas.pointerPressed). */
   static synchronized void pointerDown(int x, int y) {
      latchX = x;
      latchY = y;
   }

   /** Start of a logic tick: presses since the last tick become this tick's presses. */
   static synchronized void beginTick() {
      for (int k = 0; k < held.length; k++) {
         // A key pressed and released between two ticks is still pressed for exactly one tick.
         pressed[k] = latched[k];
         latched[k] = false;
      }
      tapX = latchX;
      tapY = latchY;
      latchX = -1;
      latchY = -1;
      ticks++;
   }
}
