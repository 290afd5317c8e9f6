/**
 * Every constant shared by Unit and Game, declared once. The other constant interfaces extend
 * this one, so that qualified uses such as Updatable2.CHASE_RANGE resolve here.
 * Values marked "free" are not fixed by the code; only the stated limits are.
 */
interface Constants {

   /** Full screen, 240 x 400. */
   int SCREEN_WIDTH = 240;
   /**
    * SCREEN_HEIGHT - 40 is the lowest top Game allows for the button band.
    */
   int SCREEN_HEIGHT = 400;

   /** Height of the bar above the map view: screen y = world y - view y + VIEW_TOP. */
   int VIEW_TOP = 19;

   /** Map view; 19 + VIEW_HEIGHT leaves a 45-px band at the bottom for the on-screen buttons. */
   int VIEW_WIDTH = 240;
   /**
    * VIEW_TOP + VIEW_HEIGHT = 355 lies above SCREEN_HEIGHT - 40 = 360, so Game.BAND_TOP is 355 and
    * the band is 45 px high. The band keeps at least 40 px, so a taller view would be overlapped
    * by it.
    */
   int VIEW_HEIGHT = 336;

   /** Right edge of the top bar's rectangle. */
   int DEFAULT_LIMIT = SCREEN_WIDTH;

   /** Length of a timed challenge; half of it is the goal passed to Game.startTimer. */
   int TIMER_LENGTH = 400;

   /** Units less than 2 * SCREEN_MARGIN above the view get a warning marker (free, > 0). */
   int SCREEN_MARGIN = 64;

   /** Height of the spawn strip at the view's top, one tile (free, > 0). */
   int UNIT_SIZE = 16;

   /** Look-ahead above a unit for one moving down (free, >= LOOK_AHEAD). */
   int LOOK_AHEAD_DOWN = 64;

   /** The same for one not moving down (free, > 6). */
   int LOOK_AHEAD = 32;

   /** Rival craft keep their y below the view top between these (free, 0 < LOW < HIGH). */
   int LOW_DEPTH = 48;
   /**
    * Both are px below the view's top edge. 48..192 lies within the 336-px view.
    */
   int HIGH_DEPTH = 192;

   /** Chase sideways while the craft's top is 6..CHASE_RANGE px below this unit (free, > 6). */
   int CHASE_RANGE = 96;

   /** The view-y counter bobs between turning points in these bounds (free, MAX - MIN >= 4). */
   int DRIFT_MIN = 272;
   /**
    * With these values MAX - MIN is 16, well above the 4 required.
    */
   int DRIFT_MAX = 288;

   /**
    * Animation ids by [phase block 16][moving 8][direction]: standing 1 + d, moving 17 + d, the
    * same in each of the three phase blocks (free, ids that exist in the character sets).
    */
   int[] POSE_ANIMATIONS = {
      1, 2, 3, 4, 5, 6, 7, 8, 17, 18, 19, 20, 21, 22, 23, 24,
      1, 2, 3, 4, 5, 6, 7, 8, 17, 18, 19, 20, 21, 22, 23, 24,
      1, 2, 3, 4, 5, 6, 7, 8, 17, 18, 19, 20, 21, 22, 23, 24
   };

   /**
    * Links 12 waypoints as a 3 by 4 grid (0 to 3 on top, 8 to 11 at the bottom), 4 slots per
    * node, -1 fills unused slots. Every node has at least 2 neighbours.
    */
   byte[][] neighbourMatrix = {
      {1, 4, -1, -1}, {0, 2, 5, -1}, {1, 3, 6, -1}, {2, 7, -1, -1},
      {0, 5, 8, -1}, {1, 4, 6, 9}, {2, 5, 7, 10}, {3, 6, 11, -1},
      {4, 9, -1, -1}, {5, 8, 10, -1}, {6, 9, 11, -1}, {7, 10, -1, -1}
   };
}
