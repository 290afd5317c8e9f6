import javax.microedition.lcdui.Graphics;

/**
 * Game object with position, AI and animation.
 * Each unit sits in a singly linked list reached from head through next. posX and posY are fixed
 * point with 8 fraction bits (256 per pixel). bounds holds pixel corners x0, y0, x1, y1, and -20
 * means "no unit" in every id field.
 * Units form a singly linked list from head through next; state selects the per-tick behaviour in
 * updateState.
 */
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
   /**
    * Velocities are divided by this each tick. 46080 / 10 = 4608, which is 18 px per tick.
    */
   public static int moveScale = 10;

   //--- Core references ---

   /**
    * Units form a singly linked list from head. think() walks it to find blockers.
    */
   Unit next;
   private Unit owner;
   static Unit head;

   //--- Static state ---

   static int initialOffset = -20;
   // Gap station bounds: left edge at [i << 1], right edge at [(i << 1) + 1]
   private static int[] scratch = new int[20];
   private static int spanCount = 1;
   private static int anchorX = 0;
   static int direction;
   private static int struggleSteps;
   static int frame2;
   private static int configKeyA;
   static int cooldown;
   private static boolean configFlag;
   private static int resetEffect;
   private static boolean bonusActive;
   static boolean active;
   static Unit focus;
   static int focusX;
   static int drift;
   static int cellX;
   static int cellY;
   static int cellZ;
   static int counter;

   //--- Instance state ---

   /**
    * state, phase and frame together select which units block others in think().
    */
   int state = -1;
   int id;
   int flags;
   boolean mirrored = false;
   boolean flipped = false;
   boolean hidden = false;
   // Package-private: Game locks the camera unit.
   boolean locked = false;
   boolean dead = false;
   /** World-space X position, fixed-point with 8 fractional bits. */
   int posX;
   /** World-space Y position, fixed-point with 8 fractional bits. */
   int posY;
   private int timer;
   int screenX = 0;
   int screenY = 0;
   private int lastPosX = -1;
   private int lastPosY = -1;
   /** Bounding box for collision detection: [minX, minY, maxX, maxY]. */
   int[] bounds;
   /** Per-unit stats and state values; index 4 holds the current attack mode. */
   int[] stats;
   int[] waypoints2;
   int waypointIndex;
   int phase = -1;
   int animSequence = 0;
   /** Animation id played by the animator. */
   int frame = 0;
   int animKind = 0;
   static FrameSet[] sprites = null;
   private static boolean[] blocked4 = null;
   static FrameSet[] effectSprites = null;
   static boolean[] alertFlags = null;
   static int[] spriteCodes = null;
   static boolean[] blocked3 = null;
   static boolean[][] blocked = null;

   //--- Sub-components ---

   /** Animation handler for this unit. */
   Animator animator;
   static final byte[] typeCodes = {0, 0, 0, 0, 13, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0};
   // Offsets to the current waypoint, read after updatePath() to choose a facing
   private int offsetX;
   private int offsetY;
   private static boolean alternate = false;
   // pairs of (distance, speed), distance ascending
   private static int[] speedTable = {0, 10240, 8192, 15360, 16384, 25600, 24576, 38400, 32768, 53760};
   /**
    * Computed once at class load and used per axis whenever both axes move.
    */
   private static int diagonalSpeed = MathUtil.divFixed(46080, MathUtil.sqrtFixed(512));
   private static int touchTargetX;
   private static int touchTargetY;
   static boolean followingPath = false;
   private static boolean targetPicked = false;
   private static boolean inZone = false;
   private static int pickedUnitId = -20;
   private static int zoneId = -20;
   private static Unit zoneUnit = null;
   private static int ignoredZoneId = -20;
   private static Unit ignoredZoneUnit = null;
   private static int[] topBarRect = {0, 0, Constants.SCREEN_WIDTH, 19};
   // speed share (percent) per steering step away from the neutral frame
   private static int[] angleStep = {0, 15, 30, 45, 60, 75};
   private static int walkwayId = -1;
   private static int slopeId = -1;
   /**
    * These ids are shared by all units; each is let go when the player leaves the unit it names.
    */
   private static int ladderId = -1;
   private static int[][] waypoints = new int[6][2];
   private static int waypointCount;
   private static int cacheMisses;
   private static int cacheCount;
   static boolean fireLock = false;
   static boolean frozen = false;
   public Unit target;
   private Unit lastSprite = null;
   private short[] animOffsets = new short[12];
   private int currentNode = 0;
   private int lastDirection = 0;
   private int pathLength = 0;
   private int moveMode = 0;
   private int desiredSpeed = 0;
   private boolean active3;
   /**
    * A 2x4 grid, indices 0-3 on top and 4-7 below. Each row lists the horizontal and vertical
    * neighbours, padded with -1.
    */
   private static final byte[][] neighbors = {
      {1, 4, -1},
      {0, 2, 5},
      {1, 3, 6},
      {2, 7, -1},
      {0, 5, -1},
      {1, 4, 6},
      {2, 5, 7},
      {3, 6, -1}
   };
   private static int[] SUNFISH_SPEED_FROM_LEFT_TABLE = {
         99, 99, 95, 90, 80, 70, 70, 70,
         80, 80, 80, 90, 90, 90, 90, 90,
         90, 40, 40, 40, 30, 30, 30, 30,
         30, 30, 30, 30, 30, 30
   };

   // returns true when no unit in state 6 still has a live target
   private static boolean allEnemiesDown(boolean includeAll) {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 6
            && (includeAll || unit.animKind != 18)
            && unit.stats[10] > 0
            && unit.stats[6] > 0) {
            return false;
         }
      }

      return true;
   }

   static boolean hasActiveGroup() {
      int activeCount = 0;

      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 5 && unit.id != Game.playerId && !unit.dead) {
            activeCount++;
         }
      }

      // The leader and dead units are not counted; groupForced reports a group even when none is
      // counted.
      if (activeCount <= 0 && !Game.groupForced) {
         return false;
      } else {
         return true;
      }
   }

   static void spawnNearBase() {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 14 && unit.stats[1] != 0 && !unit.dead) {
            // Scatters up to 16 pixels either side of the base; positions carry 8 fractional bits.
            unit.posX = Game.baseUnit.posX + (MathUtil.random(-16, 16) << 8);
            unit.posY = Game.baseUnit.posY;
            unit.setState2(1, true);
         }
      }
   }

   final void seekTarget() {
      int[] screenRect;
      (screenRect = new int[4])[0] = -24;
      screenRect[1] = -8;
      screenRect[2] = Constants.VIEW_WIDTH + 8;
      screenRect[3] = Constants.VIEW_HEIGHT;
      int bestDistance = Integer.MAX_VALUE;

      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 6
            && pointInRect(unit.screenX, unit.screenY, screenRect)
            && unit.stats[10] > 0
            && Game.findObstacle(this.posX, this.posY, unit.posX, unit.posY, 4) == -1) {
            int ownX = this.posX >> 8;
            int ownY = this.posY >> 8;
            int unitX = unit.posX >> 8;
            int unitY = unit.posY >> 8;

            int dx = Math.abs(ownX - unitX);
            int dy = Math.abs(ownY - unitY);
            int distanceSq;
            // Squared distance in whole pixels; the low 8 bits are dropped before squaring.
            if ((distanceSq = dx * dx + dy * dy) < bestDistance) {
               bestDistance = distanceSq;
               // If no candidate qualifies, the previous target id is kept.
               this.stats[6] = unit.id;
            }
         }
      }

      if ((Game.target = findById(this.stats[6])) != null) {
         Game.lastTarget = Game.target;

         int distX = Math.abs(Game.target.posX - this.posX) >> 8;
         int distY = Math.abs(Game.target.posY - this.posY) >> 8;
         int distance = MathUtil.sqrt(distX * distX + distY * distY);
         if (distance > 0) {
            // Closer targets lock faster: 100 pixels gives 6, 30 gives 11; beyond about 184 the
            // rate would drop below 1 and is clamped.
            Game.lockRate = 1 + (170 - distance) * 5 / 70;
         } else {
            Game.lockRate = 1;
         }

         if (Game.lockRate < 1) {
            Game.lockRate = 1;
         }

         if (Game.lockProgress < 100) {
            Game.lockProgress += Game.lockRate;
            // At long range with stats[4] equal to 1 the lock cannot pass 50.
            if (this.stats[4] == 1 && distance > 100 && Game.lockProgress > 50) {
               Game.lockProgress = 50;
            }
         } else {
            Game.lockProgress = 100;
         }

         // Lost line of sight restarts the lock from zero.
         if (Game.findObstacle(this.posX, this.posY, Game.target.posX, Game.target.posY, 4) != -1) {
            Game.lockProgress = 0;
         }

         if (Game.lockProgress > 100) {
            Game.lockProgress = 100;
         } else if (Game.lockProgress < 0) {
            Game.lockProgress = 0;
         }
      }

      // Runs after the lock update: once no state-6 unit holds a live target, the target is
      // cleared with -20, the no-target value tested elsewhere.
      if (allEnemiesDown(true)) {
         this.stats[6] = -20;
         clearPendingMoves();
         Game.triggerEvent(Game.clearedEffectId);
         Game.postEvent(100, 0, Game.clearedNotice, -1, -1, -1, -1, -1, -1);
         this.stats[1] = 0;
         if (Game.target != null) {
            Game.target.enterState(0);
         }
      }

   }

   public static void clearTargets() {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 5) {
            unit.stats[6] = -20;
         }
      }

      Game.target = null;
      Game.lastTarget = null;
      Game.lockProgress = 0;
      Game.lockRate = 1;
   }

   public static void stopAll() {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 5) {
            unit.setState(0, true);
         }
      }

   }

   private static void clearPendingMoves() {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.id == -2) {
            unit.state = -1;
         }
      }

   }

   private void steerToward(int targetX, int targetY) {
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      int distance = MathUtil.sqrtFixed(MathUtil.mulFixed(dx, dx) + MathUtil.mulFixed(dy, dy));
      int speed = this.speedForDistance(distance);
      if (this.stats[1] == 1 && Game.findObstacle(this.posX, this.posY, targetX, targetY, 84) == -1) {
         this.setState(2, false);
      }

      if ((this.stats[1] == 6
            || this.stats[1] == 11
            || this.stats[1] == 0
            || this.stats[1] == 2)
         && (this.stats[1] == 6 || distance > 2048)) {
         if (this.stats[1] != 6) {
            this.setState(2, false);
         }

         // A zero distance would divide by zero below; short path buffers are left as they are.
         if (distance > 0 & this.waypoints2.length > 8) {
            this.waypoints2[8] = distance;
            this.waypoints2[4] = speed;
            // Velocity is the unit direction scaled to the looked-up speed.
            this.waypoints2[2] = MathUtil.divFixed(MathUtil.mulFixed(dx, speed), distance);
            this.waypoints2[3] = MathUtil.divFixed(MathUtil.mulFixed(dy, speed), distance);
            this.waypoints2[5] = targetX;
            this.waypoints2[6] = targetY;
            this.waypoints2[7] = 1024;
         }
      }

   }

   // interpolates the speed between the two table entries around the distance
   private int speedForDistance(int distance) {
      int pairCount = speedTable.length >> 1;
      int index;
      // The table's first distance is 0, so a non-negative distance always leaves index at least
      // 1.
      for (index = 0; index < pairCount && distance >= speedTable[index << 1]; index++) {
      }

      if (index == pairCount) {
         index--;
      }

      int lowDistance = speedTable[index - 1 << 1];
      int highDistance = speedTable[index << 1];
      int lowSpeed = speedTable[(index - 1 << 1) + 1];
      // Linear interpolation between neighbouring pairs: a distance of 12288 falls between 8192
      // and 16384, halfway, giving 15360 + (25600 - 15360) / 2 = 20480. At or beyond 32768 the
      // last pair is reused, so the speed extrapolates past 53760.
      int highSpeed = speedTable[(index << 1) + 1];
      int fraction = MathUtil.divFixed(distance - lowDistance, highDistance - lowDistance);
      // State 6 overrides the interpolated speed with a fixed 38400.
      if (this.stats[1] == 6) {
         return 38400;
      }

      return lowSpeed + MathUtil.mulFixed(highSpeed - lowSpeed, fraction);
   }

   private void updateAnimation(int dirX, int dirY, int speed) {
      // While a stop frame (89..96) or frames 308..315 are still playing, direction and frame are
      // left untouched.
      if ((this.frame >= 89 && this.frame < 97 || this.frame >= 308 && this.frame <= 315)
         && !this.animator.isFinished()) {
         return;
      }

      // The angle spans 256 units per turn; adding 16 rounds to the nearest 32-unit octant,
      // wrapped back into 0..255.
      int rounded = MathUtil.angle(dirX, dirY) + 16;
      if (rounded > 255) {
         rounded -= 256;
      }

      // Eight directions, rotated by four: rounded angles 0..31 give 4, 128..159 give 0.
      this.stats[3] = ((rounded >> 5) + 4) % 8;
      int loopMode = -1;
      if (speed > 28160) {
         if (Game.mode == 5 && this.stats[6] != -20) {
            int turn;
            // Difference between two directions on the eight-step circle, folded into 0..4; above
            // 2 means more than a quarter turn.
            if ((turn = Math.abs(this.stats[3] - this.stats[8])) > 3) {
               turn = 8 - turn;
            }

            if (turn > 2) {
               if (this.stats[4] == 1) {
                  this.frame = 398 + this.stats[3];
               } else {
                  this.frame = 169 + this.stats[3];
               }
            } else if (this.stats[4] == 1) {
               this.frame = 398 + this.stats[8];
            } else {
               this.frame = 169 + this.stats[8];
            }
         } else if (this.isTypeGroupA()) {
            this.frame = 276 + this.stats[3];
         } else if (this.isTypeGroupB()) {
            this.frame = 422 + this.stats[3];
         } else if (this.isTypeGroupC()) {
            if (waypointCount > 0) {
               this.faceToward(waypoints[waypointCount - 1][0], waypoints[waypointCount - 1][1]);
            }

            this.frame = 300 + this.stats[3];
         } else if (Game.mode != 5 && (Game.mode != 20 || Game.modeCounter <= 0) && !Game.isAltMode()) {
            this.frame = 25 + this.stats[3];
         } else if (this.stats[4] == 1) {
            this.frame = 398 + this.stats[3];
         } else {
            this.frame = 169 + this.stats[3];
         }

         if (speed > 38400) {
            // Marks a fast run so the next slow update plays the stop frames once.
            this.flags |= 2;
         }
      } else if ((this.flags & 2) != 0) {
         this.flags &= ~2;
         // Loop mode 3 is used only here; every other frame plays with -1.
         this.frame = 89 + this.stats[3];
         loopMode = 3;
      } else if (Game.mode != 5 && (Game.mode != 20 || Game.modeCounter <= 0) && !Game.isAltMode()) {
         if (this.isTypeGroupA()) {
            this.frame = 276 + this.stats[3];
         } else if (this.isTypeGroupB()) {
            this.frame = 422 + this.stats[3];
         } else if (this.isTypeGroupC()) {
            if (waypointCount > 0) {
               this.faceToward(waypoints[waypointCount - 1][0], waypoints[waypointCount - 1][1]);
            }

            this.frame = 300 + this.stats[3];
         } else {
            this.frame = 17 + this.stats[3];
         }
      } else {
         int turn;
         if ((turn = Math.abs(this.stats[3] - this.stats[8])) > 3) {
            turn = 8 - turn;
         }

         if (this.isInCover()) {
            this.frame = 65 + this.stats[3];
         } else if (this.stats[6] != -20) {
            if (turn > 2) {
               this.frame = 57 + this.stats[8];
            } else {
               this.frame = 41 + this.stats[8];
            }
         } else {
            this.frame = 17 + this.stats[3];
         }
      }

      this.animator.play(this.frame, loopMode);
   }

    /**
     * Moves this unit for one tick, from the pointer when no key is pressed and the unit is not
     * frozen, otherwise from the keys. It then runs the action and AI hooks and drags the camera
     * after the unit, kept inside the current room.
     */
    private void updatePosition() {
        // A frozen unit always takes the key branch.
        if (MathUtil.getPressedKey() == -1 && !frozen) {
            // Pointer control
            Unit self = this;
            // These modes never move the unit by pointer. The key branch returns for the same
            // modes.
            if ((Game.mode != 2 || Game.specialMode) && Game.mode != 8 && Game.mode != 23 && Game.mode != 13) {
                // Taps on the panels count as interface only in mode 5 or special mode. The menu
                // button always counts.
                if ((Game.mode != 5 && !Game.specialMode || !hitTest(Game.pointerX, Game.pointerY, Game.panelRect) && (Game.extraPanelRect == null || !hitTest(Game.pointerX, Game.pointerY, Game.extraPanelRect)))
                        && !hitTest(Game.pointerX, Game.pointerY, Game.menuButtonRect)) {
                    // Only react when the pointer is not over any interface element
                    if ((hitTest(Game.pointerX, Game.pointerY, topBarRect) ? 1
                            : Game.mode != 17 && Game.mode != 15 || !hitTest(Game.pointerX, Game.pointerY, null)
                            ? frozen && hitTest(Game.pointerX, Game.pointerY, Game.hintRect) ? 1
                            : Game.dialogRect != null && hitTest(Game.pointerX, Game.pointerY, Game.dialogRect) ? 1
                            : !hitTest(Game.pointerX, Game.pointerY, Game.leftSoftKeyRect) && !hitTest(Game.pointerX, Game.pointerY, Game.rightSoftKeyRect)
                            ? Game.actionTargetId != -20 && Game.actionButtonRect != null && hitTest(Game.pointerX, Game.pointerY, Game.actionButtonRect) ? 1 : Game.activeDialog != null ? 1 : 0 : 1
                            : 1) == 0) {
                        // Cleared every tick and set again only when a zone is reached.
                        initialOffset = -20;
                        int dx = 0;
                        int dy = 0;
                        int speed = 46080;
                        if (self.stats[1] == 6) {
                            // Forced movement in the direction held in stats[3]
                            switch (self.stats[3]) {
                                case 0:
                                    dx = -38400;
                                    dy = 0;
                                    break;
                                case 1:
                                    dx = -38400;
                                    dy = -38400;
                                    break;
                                case 2:
                                    dx = 0;
                                    dy = -38400;
                                    break;
                                case 3:
                                    dx = 38400;
                                    dy = -38400;
                                    break;
                                case 4:
                                    dx = 38400;
                                    dy = 0;
                                    break;
                                case 5:
                                    dx = 38400;
                                    dy = 38400;
                                    break;
                                case 6:
                                    dx = 0;
                                    dy = 38400;
                                    break;
                                case 7:
                                    dx = -38400;
                                    dy = 38400;
                                    break;
                                default:
                                    break;
                            }
                            // Forced movement is 38400 / 10 = 3840 (15 px) per axis per tick.
                            // Diagonals are not reduced, and no collision check is made.
                            self.posX += limitDelta(dx / moveScale);
                            self.posY += limitDelta(dy / moveScale);
                        } else {
                            // The ignored zone is forgotten once the player is more than 8192 (32
                            // px) from its centre, so it can be entered again later.
                            if (ignoredZoneId != -20 && ignoredZoneUnit != null) {
                                int[] zoneBounds = ignoredZoneUnit.bounds;
                                if (!Game.player.isNear(zoneBounds[0] + (zoneBounds[2] - zoneBounds[0] >> 1) << 8,
                                        zoneBounds[1] + (zoneBounds[3] - zoneBounds[1] >> 1) << 8, 8192)) {
                                    ignoredZoneId = -20;
                                    ignoredZoneUnit = null;
                                }
                            }
                            // A tap is handled once: the pointer is reset to -1 after the target
                            // is chosen.
                            if (Game.pointerX != -1 && Game.pointerY != -1) {
                                // The tap is shifted by the first frame's offsets, the top bar and
                                // topOffset into the unit's fixed point foot position. The marker
                                // placement below undoes the same shift, so the cursor is drawn
                                // where the tap was.
                                touchTargetX = Game.pointerX + Animator.layerData[0][12] << 8;
                                touchTargetY = Game.pointerY + Animator.scrollY(0) - 19 - Game.topOffset << 8;
                                targetPicked = false;
                                pickedUnitId = -20;
                                int pickedId = -20;
                                int bestTop = 0;
                                Unit picked = null;
                                // Pick the tapped unit whose hit box lies lowest on screen
                                for (Unit other = head; other != null; other = other.next) {
                                    if (other.state == 5 && other.id != Game.playerId || other.state == 7 || other.state == 2 && (other.phase
                                            == 9 || other.phase == 0 || other.phase == 8 || other.phase == 17 || other.phase == 18
                                            || other.phase == 22 || other.phase == 23 || other.phase == 27 || other.phase == 30
                                            || other.phase == 33 || other.phase == 15 || other.phase == 14 || other.phase == 3
                                            || other.phase == 21 || other.phase == 16) || other.state == 14) {
                                        // The hit box is 40 x 60 px, starting 12 px left of tileX
                                        // and ending at tileY.
                                        int[] hitBox = new int[4];
                                        hitBox[0] = other.screenX - 12;
                                        hitBox[1] = other.screenY - 60;
                                        hitBox[2] = 40;
                                        hitBox[3] = 60;
                                        // Units are picked only when the top of their hit box is
                                        // greater than the best so far, so the tapped unit lowest
                                        // on screen wins. bestTop starts at 0, so a box whose top
                                        // is at or above row 0 is never picked.
                                        if (Game.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3]) && hitBox[1] > bestTop) {
                                            pickedId = other.id;
                                            bestTop = hitBox[1];
                                            picked = other;
                                        }
                                    }
                                }
                                if (pickedId != -20) {
                                    targetPicked = true;
                                    pickedUnitId = pickedId;
                                    (Game.highlight = new Animator(Game.hudSprites[21], picked.screenX, picked.screenY)).play(8, -1);
                                }
                                int touchX = touchTargetX;
                                int touchY = touchTargetY;
                                int pointX = touchX;
                                Unit other = head;
                                zoneId = -20;
                                zoneUnit = null;
                                Unit pickedUnit = null;
                                if (pickedUnitId != -20) {
                                    pickedUnit = findById(pickedUnitId);
                                }
                                for (; other != null; other = other.next) {
                                    // A zone is a state-4 unit with flag 0x1000 and stats[0] of 2,
                                    // 6 or 8. It is hit when the tap, or the picked unit's
                                    // position, lies in its bounds. The last match in the list
                                    // wins. The zone being ignored is skipped, and a new match
                                    // stops ignoring the old one.
                                    if (other.state == 4 && (other.flags & 0x1000) != 0
                                            && (other.stats[0] == 2 || other.stats[0] == 6 || other.stats[0] == 8)
                                            && (pointInRect(MathUtil.toPixels(pointX), MathUtil.toPixels(touchY), other.bounds)
                                            || pickedUnit != null && pointInRect(MathUtil.toPixels(pickedUnit.posX), MathUtil.toPixels(pickedUnit.posY), other.bounds)) && other.id != ignoredZoneId) {
                                        zoneId = other.id;
                                        zoneUnit = other;
                                        ignoredZoneId = -20;
                                        ignoredZoneUnit = null;
                                    }
                                }
                                // Walking state is set as soon as a tap is accepted, before any
                                // target search.
                                self.setState(2, true);
                                int destX = touchTargetX;
                                int destY = touchTargetY;
                                int startX = destX;
                                boolean pathFound;
                                // The tap point is used as is only when it is free and within 4096
                                // (16 px) of the player on both axes. Otherwise a free, reachable
                                // cell is searched for, starting at the tap and stepping 16 px
                                // towards the player.
                                search: {
                                    if (Game.isBlocked(destX, destY)
                                            || (startX - Game.player.posX < 0 ? -(startX - Game.player.posX) : startX - Game.player.posX) >= 4096
                                            || (touchTargetY - Game.player.posY < 0 ? -(touchTargetY - Game.player.posY) : touchTargetY - Game.player.posY) >= 4096) {
                                        // Search a reachable free cell between the target and the player
                                        int stepX = 0;
                                        int stepY = 0;
                                        if (Game.player.posX < startX) {
                                            stepX = -1;
                                        } else if (Game.player.posX > startX) {
                                            stepX = 1;
                                        }
                                        if (Game.player.posY < destY) {
                                            stepY = -1;
                                        } else if (Game.player.posY > destY) {
                                            stepY = 1;
                                        }
                                        int distX;
                                        // Two extra cells on each axis. A tap 40 px to the side
                                        // gives 10240 / 4096 + 2 = 4 columns. When the step is 0
                                        // on an axis, every candidate on that axis stays at the
                                        // tap coordinate.
                                        int columns = Math.abs(distX = startX - Game.player.posX) / 4096 + 2;
                                        int distY;
                                        int rows = Math.abs(distY = destY - Game.player.posY) / 4096 + 2;
                                        // Columns form the outer loop, so the first hit favours
                                        // cells nearest the tap in x. If nothing is free and
                                        // reachable, the target becomes -1 and the unit idles next
                                        // tick.
                                        for (int column = 0; column < columns; column++) {
                                            int candidateX = startX + column * 4096 * stepX;
                                            for (int row = 0; row < rows; row++) {
                                                int candidateY = destY + row * 4096 * stepY;
                                                if (!Game.isBlocked(candidateX, candidateY) && Game.findPath(Game.player, candidateX, candidateY)) {
                                                    Game.targetX = candidateX;
                                                    Game.targetY = candidateY;
                                                    pathFound = true;
                                                    break search;
                                                }
                                            }
                                        }
                                        Game.targetX = -1;
                                        Game.targetY = -1;
                                        pathFound = false;
                                    } else {
                                        Game.targetX = startX;
                                        Game.targetY = destY;
                                        pathFound = false;
                                    }
                                }
                                followingPath = pathFound;
                                // stats[7] keeps the speed used for this walk.
                                self.stats[7] = speed;
                                Game.cursor.play(1, 1);
                                // Consumes the tap.
                                Game.pointerX = -1;
                                Game.pointerY = -1;
                            }
                            Animator marker = Game.cursor;
                            // Inverse of the tap conversion above.
                            int markerX = MathUtil.toPixels(touchTargetX) - Animator.layerData[0][12];
                            int markerY = MathUtil.toPixels(touchTargetY) - Animator.scrollY(0) + 19 + Game.topOffset;
                            int newX = markerX;
                            Animator target = marker;
                            marker.x = newX;
                            target.y = markerY;
                            // The unit keeps walking each tick while it follows a path or holds a
                            // direct target. Otherwise it idles and the zone check runs.
                            if (followingPath || Game.targetX != -1 && Game.targetY != -1) {
                                int oldX = self.posX;
                                int oldY = self.posY;
                                Game.idleTicks = 0;
                                walk: {
                                    if (followingPath) {
                                        // path holds flat x, y pairs, so the point count is length
                                        // >> 1. A zero y ends the path early. The walk ends within
                                        // 4096 (16 px) of the last point, and the index advances
                                        // within 1024 (4 px) of the current one.
                                        if (self.waypoints2 != null && self.waypointIndex < self.waypoints2.length >> 1 && self.waypoints2[(self.waypointIndex << 1) + 1] != 0) {
                                            if (self.isNear(self.waypoints2[self.waypoints2.length - 2], self.waypoints2[self.waypoints2.length - 1], 4096)) {
                                                followingPath = false;
                                                self.setState(0, true);
                                                return;
                                            }
                                            self.moveToward(self.waypoints2[self.waypointIndex << 1], self.waypoints2[(self.waypointIndex << 1) + 1], speed);
                                            if (self.isNear(self.waypoints2[self.waypointIndex << 1], self.waypoints2[(self.waypointIndex << 1) + 1], 1024)) {
                                                self.waypointIndex++;
                                            }
                                            break walk;
                                        }
                                        // With stats[1] 7, each finished path costs one of the
                                        // remaining moves.
                                        if (self.stats[1] == 7) {
                                            Game.walkersPending--;
                                        }
                                        followingPath = false;
                                        touchTargetX = 0;
                                        touchTargetY = 0;
                                    } else {
                                        int distX = Game.targetX - Game.player.posX < 0 ? -(Game.targetX - Game.player.posX) : Game.targetX - Game.player.posX;
                                        int distY = Game.targetY - Game.player.posY < 0 ? -(Game.targetY - Game.player.posY) : Game.targetY - Game.player.posY;
                                        // A direct move needs both axis distances below 4096. Once
                                        // both drop to 64 or below, the target is cleared and the
                                        // unit idles.
                                        if (distX < 4096 && distY < 4096 && (distX > 64 || distY > 64)) {
                                            self.moveToward(Game.targetX, Game.targetY, speed);
                                            break walk;
                                        }
                                    }
                                    Game.pointerX = -1;
                                    Game.pointerY = -1;
                                    Game.targetX = -1;
                                    Game.targetY = -1;
                                    self.setState(0, true);
                                }
                                int[] box;
                                (box = new int[4])[0] = (self.posX >> 8) - 5;
                                box[1] = (self.posY >> 8) - 5;
                                box[2] = (self.posX >> 8) + 5;
                                box[3] = (self.posY >> 8) + 5;
                                // Find the first solid unit overlapping the new position
                                Unit other = head;
                                while (other != null) {
                                    // A unit blocks only if it is one of these: state 4 with
                                    // stats[0] 0 and flag 0x1000; state 6, 7 or 12; state 2 in
                                    // phase 18 or 27; or state 2 in phase 39 on frames 1 to 3. The
                                    // player itself and units without bounds never block. The loop
                                    // leaves other on the first blocker or null, and the move
                                    // calls below depend on that value.
                                    if ((other.state != 4 || other.stats[0] != 0 || (other.flags & 0x1000) == 0) && other.state != 6
                                            && other.state != 7 && other.state != 12
                                            && (other.state != 2 || other.phase != 18 && other.phase != 27)
                                            && (other.state != 2 || other.phase != 39 || other.frame < 1 || other.frame > 3)
                                            || Game.player == other || other.bounds == null || !rectsOverlap(box, other.bounds)) {
                                        other = other.next;
                                        continue;
                                    }
                                    // Phase 39 frames 1 to 3 hurt on contact: the move is undone
                                    // and 10 damage is dealt. The effect starts only while
                                    // hurtTimer is 0, so standing in it does not restart it every
                                    // tick.
                                    if (other.state == 2 && other.phase == 39 && other.frame >= 1 && other.frame <= 3) {
                                        self.posX = oldX;
                                        self.posY = oldY;
                                        Game.damagePlayer(10);
                                        if (Game.hurtTimer == 0) {
                                            Game.hurtTimer = 4;
                                            Game.playSound(2, 32, false);
                                        }
                                    } else if (other.state == 4 && other.stats[0] == 0 && (other.flags & 0x1000) != 0) {
                                        self.posX = oldX;
                                        self.posY = oldY;
                                    }
                                    // In pointer control any contact ends the walk and clears
                                    // every target, so the next tap starts fresh.
                                    self.setState(0, true);
                                    followingPath = false;
                                    touchTargetX = 0;
                                    touchTargetY = 0;
                                    Game.pointerX = -1;
                                    Game.pointerY = -1;
                                    Game.targetX = -1;
                                    Game.targetY = -1;
                                    break;
                                }
                                self.timer = 10;
                                if (isOnSlope()) {
                                    // Walking along a slope: height follows the horizontal position
                                    Unit link;
                                    // On a slope, height follows x. With width 64, height 32 and
                                    // the unit 16 px in: rise = 16 * 32 / 64 = 8, so y = bottom -
                                    // 8 - 16, never above the top edge. mirrored turns the
                                    // slope. The offset is clamped only at the right end.
                                    int width = (link = findById(slopeId)).bounds[2] - link.bounds[0];
                                    int height = link.bounds[3] - link.bounds[1];
                                    int offset;
                                    if ((offset = (self.posX >> 8) - link.bounds[0]) > width - 1) {
                                        offset = width - 1;
                                    }
                                    int column = offset % width;
                                    if (link.mirrored) {
                                        column = width - column;
                                    }
                                    int rise = column * height / width;
                                    int newY;
                                    if ((newY = link.bounds[3] - rise - 16) < link.bounds[1]) {
                                        newY = link.bounds[1];
                                    }
                                    self.posY = newY << 8;
                                    self.timer = 11;
                                } else if (isOnWalkway()) {
                                    if (!self.checkPath(self.posX >> 8, self.posY >> 8, 0)) {
                                        self.posX = oldX;
                                    }
                                    self.moveAvoidingUnits(other, oldX, oldY, 2);
                                } else if (Game.mode == 21 && other != null && other.state == 7 && other.stats[2] <= 0) {
                                    if (self.stats[1] != 14) {
                                        self.moveAvoidingUnits(other, oldX, oldY, 0);
                                        Game.target = other;
                                    }
                                } else if (self.isTypeGroupC()) {
                                    self.moveAvoiding(other, oldX, oldY);
                                    if (tryPathStep(oldX, oldY)) {
                                        self.setState(0, true);
                                        followingPath = false;
                                        touchTargetX = 0;
                                        touchTargetY = 0;
                                        Game.pointerX = -1;
                                        Game.pointerY = -1;
                                        Game.targetX = -1;
                                        Game.targetY = -1;
                                        return;
                                    }
                                } else {
                                    self.moveAvoiding(other, oldX, oldY);
                                }
                                // A net move of at most MIN_STEP on both axes counts as none. The
                                // exact old position is restored and the unit idles.
                                if ((oldX - self.posX < 0 ? -(oldX - self.posX) : oldX - self.posX) <= MathUtil.MIN_STEP
                                        && (oldY - self.posY < 0 ? -(oldY - self.posY) : oldY - self.posY) <= MathUtil.MIN_STEP) {
                                    self.posX = oldX;
                                    self.posY = oldY;
                                    self.setState(0, true);
                                }
                            } else {
                                self.setState(0, true);
                                Unit mover = self;
                                // On stopping, the zone counts as entered within 16384 (64 px) of
                                // its centre, and initialOffset then takes the zone id.
                                if (zoneId != -20 && zoneUnit != null && zoneId != ignoredZoneId) {
                                    int[] zoneBounds = zoneUnit.bounds;
                                    if (mover.isNear(zoneBounds[0] + (zoneBounds[2] - zoneBounds[0] >> 1) << 8,
                                            zoneBounds[1] + (zoneBounds[3] - zoneBounds[1] >> 1) << 8, 16384)) {
                                        initialOffset = zoneId;
                                        inZone = true;
                                    } else {
                                        initialOffset = -20;
                                        inZone = false;
                                    }
                                } else {
                                    initialOffset = -20;
                                    inZone = false;
                                }
                                followingPath = false;
                                touchTargetX = 0;
                                touchTargetY = 0;
                                Game.pointerX = -1;
                                Game.pointerY = -1;
                                Game.targetX = -1;
                                Game.targetY = -1;
                            }
                            // After any movement, the mode cycle and action handling run. Mode 5
                            // and special mode then run handleCombatInput, and mode 21 tries a push.
                            self.cycleMode();
                            self.handleAction();
                            if (Game.mode != 5 && !Game.specialMode) {
                                if (Game.mode == 21) {
                                    self.tryPush();
                                }
                            } else {
                                self.handleCombatInput();
                            }
                        }
                        if (!Game.camera.locked) {
                            int viewX = MathUtil.viewOrigin(self.posX, Game.viewOffsetX);
                            int viewY = MathUtil.viewOrigin(self.posY, Game.viewOffsetY);
                            if (Game.target != null) {
                                // Look halfway towards the focused unit, limited to a fixed range
                                int shiftX = (Game.target.posX - self.posX) / 2;
                                int shiftY = (Game.target.posY - self.posY) / 2;
                                if (shiftX < -12800) {
                                    shiftX = -12800;
                                }
                                if (shiftX > 12800) {
                                    shiftX = 12800;
                                }
                                if (shiftY < -12800) {
                                    shiftY = -12800;
                                }
                                if (shiftY > 12800) {
                                    shiftY = 12800;
                                }
                                viewX = MathUtil.viewOrigin(self.posX + shiftX, Game.viewOffsetX);
                                viewY = MathUtil.viewOrigin(self.posY + shiftY, Game.viewOffsetY);
                            }
                            if (Game.roomId > 0) {
                                // Keep both the view and the unit inside the current room
                                Unit room = findById(Game.roomId);
                                // Room bounds are in pixels and shifted to fixed point. The upper
                                // clamp is applied last, so when the room is narrower than the
                                // view, the right edge wins.
                                if (viewX < room.bounds[0] << 8) {
                                    viewX = room.bounds[0] << 8;
                                }
                                if (viewX > room.bounds[2] - Game.viewWidth << 8) {
                                    viewX = room.bounds[2] - Game.viewWidth << 8;
                                }
                                if (viewY < room.bounds[1] << 8) {
                                    viewY = room.bounds[1] << 8;
                                }
                                if (viewY > room.bounds[3] - Game.viewHeight << 8) {
                                    viewY = room.bounds[3] - Game.viewHeight << 8;
                                }
                                // The unit itself is also kept inside the room rectangle.
                                if (self.posX < room.bounds[0] << 8) {
                                    self.posX = room.bounds[0] << 8;
                                }
                                if (self.posX > room.bounds[2] << 8) {
                                    self.posX = room.bounds[2] << 8;
                                }
                                if (self.posY < room.bounds[1] << 8) {
                                    self.posY = room.bounds[1] << 8;
                                }
                                if (self.posY > room.bounds[3] << 8) {
                                    self.posY = room.bounds[3] << 8;
                                }
                            }
                            // The camera holds still while a dialog is open.
                            if (Game.activeDialog == null) {
                                Game.camera.moveToward(viewX, viewY, 61440);
                                Animator.setOrigin(0, Game.camera.posX >> 8, Game.camera.posY >> 8);
                            }
                        }
                    }
                    return;
                }
                // Over the panel or menu button, the actions still run but the unit and camera do
                // not move.
                self.handleCombatInput();
                self.handleAction();
            }
        } else {
            // Key control
            Game.processInput();
            // Input is still processed before returning in the modes that do not move the unit.
            if (Game.mode == 2 && !Game.specialMode || Game.mode == 8 || Game.mode == 23 || Game.mode == 13) {
                return;
            }
            initialOffset = -20;
            // With keys, a zone is entered by standing inside its bounds, and the last match wins.
            for (Unit other = head; other != null; other = other.next) {
                if (other.state == 4 && (other.flags & 0x1000) != 0
                        && (other.stats[0] == 2 || other.stats[0] == 6 || other.stats[0] == 8)
                        && pointInRect(this.posX >> 8, this.posY >> 8, other.bounds)) {
                    initialOffset = other.id;
                }
            }
            int dx = 0;
            int dy = 0;
            int speed = 46080;
            int diagonal = diagonalSpeed;
            if (stats[1] == 6) {
                // Forced movement in the direction held in stats[3]
                switch (stats[3]) {
                    case 0:
                        dx = -38400;
                        dy = 0;
                        break;
                    case 1:
                        dx = -38400;
                        dy = -38400;
                        break;
                    case 2:
                        dx = 0;
                        dy = -38400;
                        break;
                    case 3:
                        dx = 38400;
                        dy = -38400;
                        break;
                    case 4:
                        dx = 38400;
                        dy = 0;
                        break;
                    case 5:
                        dx = 38400;
                        dy = 38400;
                        break;
                    case 6:
                        dx = 0;
                        dy = 38400;
                        break;
                    case 7:
                        dx = -38400;
                        dy = 38400;
                        break;
                    default:
                        break;
                }
                // Same forced step as in pointer control, 15 px per axis.
                this.posX += limitDelta(dx / moveScale);
                this.posY += limitDelta(dy / moveScale);
            } else {
                // Down wins over up when both are held. Keys 7, 9, 13 and 15 appear in both the
                // vertical and horizontal sets, so each drives two axes at once.
                if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14) && !MathUtil.isKeyDown(13) && !MathUtil.isKeyDown(15) && Game.padDirection != 2) {
                    if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(9) || Game.padDirection == 1) {
                        dy = -speed;
                    }
                } else {
                    dy = speed;
                }
                if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !MathUtil.isKeyDown(15) && !MathUtil.isKeyDown(9) && Game.padDirection != 3) {
                    if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(13) || Game.padDirection == 4) {
                        dx = -speed;
                    }
                } else {
                    dx = speed;
                }
                // The UI state cancels horizontal movement when it is 80 or above, except 84
                // and 86.
                if (Game.uiState >= 80 && Game.uiState != 84 && Game.uiState != 86) {
                    dx = 0;
                }
                if (Game.mode == 9) {
                    dy = 0;
                    dx = 0;
                }
                // When both axes move, each uses the diagonal speed instead of the full speed.
                if (dx != 0 && dy != 0) {
                    dx = (dx < 0 ? -1 : 1) * diagonal;
                    dy = (dy < 0 ? -1 : 1) * diagonal;
                }
                if (dx != 0 || dy != 0) {
                    Game.idleTicks = 0;
                    // The animation direction comes from the unscaled velocity, before the
                    // position changes.
                    updateAnimation(dx, dy, 46080);
                    int oldX = this.posX;
                    int oldY = this.posY;
                    this.posX += limitDelta(dx / moveScale);
                    this.posY += limitDelta(dy / moveScale);
                    int[] box;
                    (box = new int[4])[0] = (this.posX >> 8) - 5;
                    box[1] = (this.posY >> 8) - 5;
                    box[2] = (this.posX >> 8) + 5;
                    box[3] = (this.posY >> 8) + 5;
                    // Find the first solid unit overlapping the new position
                    Unit other = head;
                    while (other != null) {
                        // Same blocker rule as in pointer control. other survives the loop and
                        // picks the move routine below.
                        if ((other.state != 4 || other.stats[0] != 0 || (other.flags & 0x1000) == 0) && other.state != 6
                                && other.state != 7 && other.state != 12 && (other.state != 2 || other.phase != 18 && other.phase != 27)
                                && (other.state != 2 || other.phase != 39 || other.frame < 1 || other.frame > 3) || Game.player == other
                                || other.bounds == null || !rectsOverlap(box, other.bounds)) {
                            other = other.next;
                            continue;
                        }
                        // Undoing the move also zeroes dy, which keeps the ladder snap below from
                        // firing after a collision.
                        if (other.state == 2 && other.phase == 39 && other.frame >= 1 && other.frame <= 3) {
                            this.posX = oldX;
                            this.posY = oldY;
                            dy = 0;
                            Game.damagePlayer(10);
                            if (Game.hurtTimer == 0) {
                                Game.hurtTimer = 4;
                                Game.playSound(2, 32, false);
                            }
                        } else if (other.state == 4 && other.stats[0] == 0 && (other.flags & 0x1000) != 0) {
                            this.posX = oldX;
                            this.posY = oldY;
                            dy = 0;
                        }
                        break;
                    }
                    timer = 10;
                    // The ladder snap needs vertical input that survived collision. It centres x on
                    // the ladder bounds ((x0 + x1) >> 1, back to fixed point), keeps the old y, and
                    // returns before the camera update.
                    if (isOnLadder() && dy != 0) {
                        Unit ladder = findById(ladderId);
                        this.posX = ladder.bounds[2] + ladder.bounds[0] >> 1 << 8;
                        this.posY = oldY;
                        setState(13, true);
                        return;
                    }
                    if (isOnSlope()) {
                        // Walking along a slope: height follows the horizontal position
                        Unit link;
                        // Same slope height rule as in pointer control: width 64, height 32, 16 px
                        // in gives a rise of 8.
                        int width = (link = findById(slopeId)).bounds[2] - link.bounds[0];
                        int height = link.bounds[3] - link.bounds[1];
                        int offset;
                        if ((offset = (this.posX >> 8) - link.bounds[0]) > width - 1) {
                            offset = width - 1;
                        }
                        int column = offset % width;
                        if (link.mirrored) {
                            column = width - column;
                        }
                        int rise = column * height / width;
                        int newY;
                        if ((newY = link.bounds[3] - rise - 16) < link.bounds[1]) {
                            newY = link.bounds[1];
                        }
                        this.posY = newY << 8;
                        timer = 11;
                    } else if (isOnWalkway()) {
                        // Key control passes its vertical velocity to checkPath, while pointer
                        // control passes 0. A failed check undoes only x.
                        if (!checkPath(this.posX >> 8, this.posY >> 8, dy)) {
                            this.posX = oldX;
                        }
                        moveAvoidingUnits(other, oldX, oldY, 2);
                    } else if (Game.mode == 21 && other != null && other.state == 7 && other.stats[2] <= 0) {
                        // In mode 21, a state-7 unit with stats[1] 2 is treated as a plain
                        // obstacle in key control. Pointer control has no such case.
                        if (other.stats[1] == 2) {
                            moveAvoiding(other, oldX, oldY);
                        } else if (stats[1] != 14) {
                            moveAvoidingUnits(other, oldX, oldY, 0);
                            Game.target = other;
                        }
                    } else if (isTypeGroupC()) {
                        moveAvoiding(other, oldX, oldY);
                        if (tryPathStep(oldX, oldY)) {
                            // Input is reset so that a held key does not repeat the path step.
                            MathUtil.resetInput();
                            setState(0, true);
                            return;
                        }
                    } else {
                        moveAvoiding(other, oldX, oldY);
                    }
                    // Unlike pointer control, which set walking state when the tap was taken, key
                    // control sets walking here only when the unit actually moved.
                    if ((oldX - this.posX < 0 ? -(oldX - this.posX) : oldX - this.posX) <= MathUtil.MIN_STEP
                            && (oldY - this.posY < 0 ? -(oldY - this.posY) : oldY - this.posY) <= MathUtil.MIN_STEP) {
                        this.posX = oldX;
                        this.posY = oldY;
                        setState(0, true);
                    } else {
                        setState(2, true);
                    }
                } else {
                    setState(0, true);
                }
                cycleMode();
                handleAction();
                if (Game.mode != 5 && !Game.specialMode) {
                    if (Game.mode == 21) {
                        tryPush();
                    }
                } else {
                    handleCombatInput();
                }
            }
            if (!Game.camera.locked) {
                int viewX = MathUtil.viewOrigin(this.posX, Game.viewOffsetX);
                int viewY = MathUtil.viewOrigin(this.posY, Game.viewOffsetY);
                if (Game.target != null) {
                    // Look halfway towards the focused unit, limited relative to the screen size
                    int shiftX = (Game.target.posX - this.posX) / 2;
                    int shiftY = (Game.target.posY - this.posY) / 2;
                    // The look-ahead limit scales with the screen. A 240-wide screen gives 100 px
                    // (25600), and a 320-high screen gives 130 px. The division happens before the
                    // shift.
                    int limitX = 100 * Constants.SCREEN_WIDTH / 240 << 8;
                    int limitY = 130 * Constants.SCREEN_HEIGHT / 320 << 8;
                    if (shiftX < -limitX) {
                        shiftX = -limitX;
                    }
                    if (shiftX > limitX) {
                        shiftX = limitX;
                    }
                    if (shiftY < -limitY) {
                        shiftY = -limitY;
                    }
                    if (shiftY > limitY) {
                        shiftY = limitY;
                    }
                    viewX = MathUtil.viewOrigin(this.posX + shiftX, Game.viewOffsetX);
                    viewY = MathUtil.viewOrigin(this.posY + shiftY, Game.viewOffsetY);
                }
                if (Game.roomId > 0) {
                    // Keep both the view and the unit inside the current room
                    Unit room = findById(Game.roomId);
                    if (viewX < room.bounds[0] << 8) {
                        viewX = room.bounds[0] << 8;
                    }
                    if (viewX > room.bounds[2] - Game.viewWidth << 8) {
                        viewX = room.bounds[2] - Game.viewWidth << 8;
                    }
                    if (viewY < room.bounds[1] << 8) {
                        viewY = room.bounds[1] << 8;
                    }
                    if (viewY > room.bounds[3] - Game.viewHeight << 8) {
                        viewY = room.bounds[3] - Game.viewHeight << 8;
                    }
                    if (this.posX < room.bounds[0] << 8) {
                        this.posX = room.bounds[0] << 8;
                    }
                    if (this.posX > room.bounds[2] << 8) {
                        this.posX = room.bounds[2] << 8;
                    }
                    if (this.posY < room.bounds[1] << 8) {
                        this.posY = room.bounds[1] << 8;
                    }
                    if (this.posY > room.bounds[3] << 8) {
                        this.posY = room.bounds[3] << 8;
                    }
                }
                if (Game.activeDialog == null) {
                    Game.camera.moveToward(viewX, viewY, 61440);
                    Animator.setOrigin(0, Game.camera.posX >> 8, Game.camera.posY >> 8);
                }
            }
        }
    }

	/**
	 * Handles attack input for the current attack mode and the move button.
	 * Modes 0 and 1 fire at the target; mode 2 aims and shows markers along the throw line.
	 */
	private void handleCombatInput() {
		Game.updateAttackInfo();
		if (stats[4] == 0 || stats[4] == 1) {
			if (Game.isAttackTapped() || MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
				// Every UI state of 80 or more blocks firing, except 85.
				if (Game.uiState >= 80 && Game.uiState != 85) {
					return;
				}
				if (stats[4] == 0 || Game.specialShots >= 0) {
					if (Game.shotsLeft >= 0 && !Game.attackLocked) {
						// Firing at 0 shots takes the count to -1, which sends the check below
						// into the else branch.
						Game.shotsLeft--;
						if ((MathUtil.random(0, 100) < Game.lockProgress)) {
							stats[9] = 1;
						} else if (Game.target != null) {
							stats[9] = 0;
							Game.speechId = 236;
							Game.speechTimer = 20;
						}
					}
					if (Game.target != null) {
						if (Game.target.stats[1] == 6) {
							stats[9] = 0;
							if (Game.target.animKind == 18 && Game.lockProgress >= 100) {
								stats[9] = 1;
							}
						} else if (Game.target.stats[1] == 15 || Game.target.stats[1] == 2) {
							if (Game.lockProgress < 100 || Game.target.animKind == 18) {
								stats[9] = 0;
								Game.target.enterState(6);
							}
						}
					}
					if (Game.shotsLeft >= 0 || Game.attackLocked) {
						setState(3, true);
						if (Game.target != null) {
							Game.target.startTimer(1);
							Game.target.updateFacing(Game.player);
							Game.target.stats[18] = Game.player.id;
						}
						// Hit chance is reset after every shot, so each shot starts from 0.
						Game.lockProgress = 0;
					} else {
						if (stats[4] == 1) {
							Game.specialShots--;
						}
						if (stats[4] == 0 || Game.specialShots >= 0) {
							setState(11, true);
							Game.playSound(1, 38, false);
							Game.attackLocked = true;
						}
					}
				}
			}
		} else if (stats[4] == 2) {
			// Markers are created once and reused on later frames.
			for (int i = 0; i < Game.aimMarkers.length; i++) {
				if (Game.aimMarkers[i] == null) {
					Game.aimMarkers[i] = new Animator(Game.hudSprites[14], 0, 0);
				}
			}
			boolean aiming = false;
			if (Game.aimState != 3 && (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) && stats[1] == 0) {
				frame = 443 + stats[8];
				this.animator.play(frame, -1);
				aiming = true;
				Game.playSound(1, 41, false);
				// throw origin: first frame offset of the aiming animation, mirrored by its flip flags
				int firstFrame = this.animator.sprite.getFrameModule(frame, 0);
				int offsetX = this.animator.sprite.getModuleX(firstFrame, 0);
				int offsetY = this.animator.sprite.getModuleY(firstFrame, 0);
				int flip = this.animator.sprite.getFrameFlags(frame, 0);
				if ((flip & 1) != 0) {
					offsetX = -offsetX;
				}
				if ((flip & 2) != 0) {
					offsetY = -offsetY;
				}
				// The frame offset is in whole pixels, and shifting by 8 moves it into the same
				// fixed-point scale as posX/posY. For example, an offset of 3 adds 768.
				int startX = posX + (offsetX << 8);
				int startY = posY + (offsetY << 8);
				boolean hit = false;
				if (Game.target != null) {
					if (Game.target.stats[1] != 17 && (Game.target.animKind != 18 || Game.target.stats[7] != 15)) {
						int targetX = Game.target.posX;
						// Aims 30 units above the target's position (7680 >> 8 = 30).
						int targetY = Game.target.posY - 7680;
						// dx and dy are whole units after the shift, which keeps dx * dx + dy * dy
						// small enough for int.
						int dx = Math.abs(targetX - startX) >> 8;
						int dy = Math.abs(targetY - startY) >> 8;
						// The target is caught only when it is under 100 units from the throw
						// origin.
						if (MathUtil.sqrt(dx * dx + dy * dy) < 100) {
							hit = true;
							Game.target.enterState(17);
							Game.aimState = 1;
						}
					} else if (Game.target.stats[1] == 17) {
						hit = true;
					}
				}
				if (!hit) {
					int markerX = (startX >> 8) - Animator.layerData[0][12];
					int markerY = (startY >> 8) - Animator.scrollY(0) + 19;
					Game.aimMarkers[0].x = markerX;
					Game.aimMarkers[0].y = markerY;
					Game.aimMarkers[0].play(0, -1);
				} else {
					int targetX = Game.target.posX;
					int targetY = Game.target.posY - 7680;
					int dx = Math.abs(targetX - startX) >> 8;
					int dy = Math.abs(targetY - startY) >> 8;
					int[][] points = Game.linePoints((startX >> 8) - Animator.layerData[0][12],
							(startY >> 8) - Animator.scrollY(0) + 19,
							(targetX >> 8) - Animator.layerData[0][12],
							(targetY >> 8) - Animator.scrollY(0) + 19);
					int angle = MathUtil.angle(dx, dy);
					// Treats the angle as 256 steps per turn, so 64 becomes 90 degrees. The
					// multiply runs before the shift.
					int degrees = angle * 360 >> 8;
					int markerAnim;
					if (degrees < 20) {
						markerAnim = 2;
					} else if (degrees < 80) {
						// When dx and dy have the same sign the throw runs along one diagonal and
						// uses marker 5. Opposite signs use marker 4.
						markerAnim = (targetX - startX) * (targetY - startY) > 0 ? 5 : 4;
					} else {
						markerAnim = 3;
					}
					// Only every 16th line point gets a marker, and the loop stops when either the
					// markers or the points run out.
					for (int i = 0, p = 0; i < Game.aimMarkers.length && p < points.length; i++, p += 16) {
						Game.aimMarkers[i].x = points[p][0];
						Game.aimMarkers[i].y = points[p][1];
						Game.aimMarkers[i].play(markerAnim, -1);
						Game.aimMarkers[i].setFrame(MathUtil.random(0, 3));
					}
					// This runs after the loop, so the last marker always ends on the target tile
					// and overrides whatever the loop placed there.
					Animator last = Game.aimMarkers[Game.aimMarkers.length - 1];
					last.x = Game.target.screenX;
					last.y = Game.target.screenY;
					last.play(1, -1);
				}
			}
			if (!aiming) {
				for (int i = 0; i < Game.aimMarkers.length; i++) {
					Game.aimMarkers[i].play(6, -1);
				}
				if (Game.aimState == 1) {
					Game.aimState = 2;
				}
				if (Game.target != null && Game.target.stats[1] == 17) {
					int result = 0;
					// Power 0 or less gives result 2, 1 to 50 gives 1, and above 50 stays 0.
					if (Game.aimPower <= 0) {
						result = 2;
					} else if (Game.aimPower <= 50) {
						result = 1;
					}
					Game.target.stats[17] = result;
					Game.target.enterState(4);
					Game.target.startTimer(1);
					Game.target.updateFacing(Game.player);
					Game.target.stats[18] = Game.player.id;
				}
			}
		}
		// This is the same as uiState > 80, so state 80 still lets the move button through.
		if (Game.uiState >= 80 && Game.uiState != 80) {
			return;
		}
		if (hasActiveGroup()
				&& (MathUtil.isKeyPressed(6) || Game.moveButton.isPressed())) {
			Game.moveButton.play(9, -1);
			Game.targetPoint[2] = 1;
			Game.targetPoint[0] = Game.player.posX;
			Game.targetPoint[1] = Game.player.posY;
			clearPendingMoves();
			Unit unit;
			(unit = createFromData(new int[] { 2, -2, this.posX
					>> 8, posY >> 8, 5, 268435468, 0, 1, 0,
					0 })).initialize();
		}
	}

	/** Pushes the held target in the pressed direction, or releases it. */
	private void tryPush() {
		if (Game.target == null) {
			return;
		}
		if (Game.target.state != 7) {
			return;
		}
		if (Game.target.stats[2] > 0) {
			return;
		}
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		if (Unit.followingPath) {
			n = 1;
			switch (Game.padDirection) {
			case 1: {
				n2 = 8;
				break;
			}
			case 2: {
				n4 = 8;
				break;
			}
			case 3: {
				n5 = 8;
				break;
			}
			case 4: {
				n3 = 8;
				break;
			}
			}
		}
		if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
			n = 1;
			n4 = 8;
		} else if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) {
			n = 1;
			n2 = 8;
		} else if (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) {
			n = 1;
			n5 = 8;
		} else if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
			n = 1;
			n3 = 8;
		}
		if (n != 0
				&& Game.target.hasObstacle(this.stats[3])) {
			n = 0;
		}
		// The reach and the release test the box of this tick's move; the check above tests the
		// box from before it, which a push in progress leaves behind the target.
		getBounds();
		int targetX = Game.target.posX;
		int targetY = Game.target.posY;
		if (n != 0) {
			int[] array2;
			(array2 = new int[4])[0] = this.bounds[0] - n3;
			array2[1] = this.bounds[1] - n2;
			array2[2] = this.bounds[2] + n5;
			array2[3] = this.bounds[3] + n4;
			if (!rectsOverlap(array2, Game.target.bounds)) {
				n = 0;
			}
		}
		if (n != 0) {
			// A direction counts only when its axis dominates the gap to the target. For example,
			// up needs the vertical gap to exceed the absolute horizontal gap.
			if (n2 > 0
					&& this.posY
					- Game.target.posY
					> ((this.posX - Game.target.posX
							< 0) ? (-(this.posX - Game.target.posX))
									: (this.posX - Game.target.posX))) {
				this.frame = 314;
				Game.target.stats[4] = 2;
				// Places the target 24 units away (6144 >> 8), and line 317 centres this unit on
				// the target's other axis.
				Game.target.posY = this.posY - 6144;
				this.posX = (Game.target.posX + this.posX) / 2;
			} else if (n4 > 0
					&& Game.target.posY
					- this.posY
					> ((this.posX - Game.target.posX
							< 0) ? (-(this.posX - Game.target.posX))
									: (this.posX - Game.target.posX))) {
				this.frame = 315;
				Game.target.stats[4] = 6;
				Game.target.posY = this.posY + 6144;
				this.posX = (Game.target.posX + this.posX) / 2;
			} else if (n3 > 0
					&& this.posX
					- Game.target.posX
					> ((this.posY - Game.target.posY
							< 0) ? (-(this.posY - Game.target.posY))
									: (this.posY - Game.target.posY))) {
				this.frame = 312;
				Game.target.stats[4] = 0;
				Game.target.posX = this.posX - 6144;
				this.posY = (Game.target.posY + this.posY) / 2;
			} else if (n5 > 0
					&& Game.target.posX
					- this.posX
					> ((this.posY - Game.target.posY
							< 0) ? (-(this.posY - Game.target.posY))
									: (this.posY - Game.target.posY))) {
				this.frame = 313;
				Game.target.stats[4] = 4;
				Game.target.posX = this.posX + 6144;
				this.posY = (Game.target.posY + this.posY) / 2;
			} else {
				n = 0;
			}
		}
		// Checked again because the target has just been moved.
		// Its box is moved along first, so the target's own check this tick also looks ahead of
		// where it now is. A refused push still plays its frame; a target moved onto an obstacle
		// goes back.
		Game.target.getBounds();
		if (n != 0 && Game.target.hasObstacle(this.stats[3])) {
			n = 0;
			this.animator.play(this.frame, 1);
			if (Game.target.hasObstacle(-1)) {
				Game.target.posX = targetX;
				Game.target.posY = targetY;
				Game.target.getBounds();
			}
		}
		if (n != 0) {
			setState(14, true);
			this.animator.play(this.frame, 1);
			Game.target.setBlockState(3);
			return;
		}
		// On release, a unit still overlapping is moved 17 units (4352 >> 8) off the target along
		// its facing in stats[3].
		if (rectsOverlap(this.bounds, Game.target.bounds)) {
			switch (this.stats[3]) {
			case 0: {
				this.posX = Game.target.posX + 4352;
				break;
			}
			case 6: {
				this.posY = Game.target.posY - 4352;
				break;
			}
			case 4: {
				this.posX = Game.target.posX - 4352;
				break;
			}
			case 2: {
				this.posY = Game.target.posY + 4352;
				break;
			}
			default: {
				break;
			}
			}
		}
		setState(0, true);
		// The target is released on every path that does not start a push.
		Game.target = null;
	}

	/** Switches to the next attack mode. */
	private void cycleMode() {
		// Mode changes are refused while an aim in mode 2 is still running.
		if (stats[4] == 2 && Game.aimState != 0) return;
		if (Game.mode != 5 && !Game.specialMode) return;
		if (Game.uiState >= 80 && Game.uiState != 81) return;
		if (MathUtil.isKeyPressed(16)
				|| Game.modeSwitchRequested) {
			Game.modeSwitchRequested = false;
			int modeCount;
			if ((modeCount =
					Game.modeCount()) > 1) {
				if (Game.uiState == 81) {
					Game.uiState = 91;
				}
				switch (stats[4]) {
				case 0: {
					// Shots are kept per mode so that switching back restores the count.
					Game.savedShots0 = Game.shotsLeft;
					break;
				}
				case 1: {
					Game.savedShots1 = Game.shotsLeft;
					break;
				}
				}
				// Wraps around, so mode 1 with two modes goes back to 0.
				stats[4] = (stats[4] + 1)
						% modeCount;
				Game.playSound(1, 38, false);
				switch (stats[4]) {
				case 0: {
					Game.shotsLeft = Game.savedShots0;
					break;
				}
				case 1: {
					Game.shotsLeft = Game.savedShots1;
					break;
				}
				case 2: {
					Game.aimPower = 100;
					Game.aimState = 0;
					break;
				}
				}
				Game.lockProgress = 0;
			}
		}
	}

	/** Handles the action button. */
	private void handleAction() {
		if (Game.hintShown[0] == 0) {
			Game.showHint(212, 36);
		}
		if (this.isTypeGroupB() && sprites[38]
				!= null && (MathUtil.isKeyDown(11) || MathUtil
						.isKeyDown(5)
						|| Game.isActionTapped())) {
			if (Game.actionButton.isPressed()) {
				Game.actionButton.play(31, 1);
			}
			throwSpray(true);
		}
	}

    private void think() {
        if (id != Game.playerId) {
            Unit unit = this;
            boolean animationEnded = unit.animator.isFinished();// animation has ended
            boolean inWay = false;
            Unit walker = unit;
            Unit target = head;
            while (target != null) {
                // Only units in state 2 at these phase/frame pairs push other units aside.
                if ((target.state == 2 && target.phase == 0 && target.frame == 7)
                        || ((target.state == 2 && target.phase == 26 && (target.frame == 11 || target.frame == 28)))) {
                    if (target.bounds != null && rectsOverlap(walker.bounds, target.bounds)) {
                        // push the walker out of the blocking object
                        if (walker.bounds[2] > target.bounds[2]) {
                            // Positions carry 8 fraction bits while bounds hold whole units, so
                            // the walker is placed 16 whole units past the blocker's edge. Only
                            // the first overlapping blocker is handled because of the break below.
                            walker.posX = (target.bounds[2] + 16) << 8;
                        } else if (walker.bounds[0] < target.bounds[0]) {
                            walker.posX = (target.bounds[0] - 16) << 8;
                        }
                        if (walker.bounds[3] > target.bounds[3]) {
                            walker.posY = (target.bounds[3] + 16) << 8;
                        } else if (walker.bounds[1] < target.bounds[1]) {
                            walker.posY = (target.bounds[1] - 16) << 8;
                        }
                        // inWay makes states 0, 1, 7 and 2 skip their movement for the rest of
                        // this tick.
                        walker.setState(0, true);
                        inWay = true;
                        break;
                    }
                }
                target = target.next;
            }

            if (Game.mode == 5) {
                if (Game.target != null) {
                    unit.stats[6] = Game.target.id;
                    unit.updateFacing(findById(unit.stats[6]));
                } else {
                    unit.stats[6] = -20;
                    unit.stats[8] = Game.player.stats[8];
                }
            }
            switch (unit.stats[1]) {
                case 0://wait
                    if (inWay) {
                        break;
                    }
                    if (Game.mode != 9) {
                        int dx = Game.player.posX - Game.targetPoint[0];
                        int dy = Game.player.posY - Game.targetPoint[1];
                        int distance = Game.distance(dx, dy);

                        dx = unit.posX - Game.targetPoint[0];
                        dy = unit.posY - Game.targetPoint[1];
                        int distanceUnit = Game.distance(dx, dy);
                        // 10240 raw is 40 whole units. A clear line steers the unit directly.
                        // Otherwise pathfinding runs only when the stuck counter stats[11] is a
                        // multiple of 10. It starts at 0, so the first blocked tick tries at once
                        // and later tries come every 10 ticks.
                        if (distanceUnit > 10240) {
                            if (Game.findObstacle(unit.posX, unit.posY, Game.targetPoint[0], Game.targetPoint[1], 84) == -1) {
                                unit.stats[11] = 0;
                                unit.steerToward(Game.targetPoint[0], Game.targetPoint[1]);
                            } else {
                                if (unit.stats[11] % 10 == 0 && Game.findPath(unit, Game.targetPoint[0], Game.targetPoint[1])) {
                                    unit.stats[11] = 0;
                                    unit.setState(1, false);
                                    // A far follower walks its path at 53760 raw (210 units). The
                                    // nearer case below uses 25600 (100 units).
                                    unit.stats[7] = 53760;
                                    return;
                                }
                                unit.stats[11]++;
                                clearPendingMoves();
                            }
                        } else if (distance > 10240 && (unit.posX != Game.targetPoint[0] || unit.posY != Game.targetPoint[1])) {
                            if (unit.stats[11] % 10 == 0 && Game.findPath(unit, Game.targetPoint[0], Game.targetPoint[1])) {
                                unit.stats[11] = 0;
                                unit.setState(1, false);
                                unit.stats[7] = 25600;
                                return;
                            }

                            if (Game.findObstacle(unit.posX, unit.posY, Game.targetPoint[0], Game.targetPoint[1], 84) == -1) {
                                unit.stats[11] = 0;
                                unit.moveToward(Game.targetPoint[0], Game.targetPoint[1], 12800);
                                unit.updateAnimation(Game.targetPoint[0] - unit.posX, Game.targetPoint[1] - unit.posY, 12800);
                                return;
                            }
                            unit.stats[11]++;
                            clearPendingMoves();
                        } else if (Game.targetPoint[2] == 1 && (unit.posX - Game.targetPoint[0] < 0 ? -(unit.posX - Game.targetPoint[0]) : unit.posX - Game.targetPoint[0]) < 4096 && (unit.posY - Game.targetPoint[1] < 0 ? -(unit.posY - Game.targetPoint[1]) : unit.posY - Game.targetPoint[1]) < 4096) {
                            Game.targetPoint[2] = -1;
                            clearPendingMoves();
                        }
                    }

                    if (Game.mode == 5) {
                        // Varies the attack period around 40 ticks. Attacking also needs a combat
                        // target, and -20 marks none.
                        int chance = 40 + MathUtil.random(-3, 4);
                        if ((Game.tick % chance) == 0 && unit.stats[6] != -20) {
                            unit.setState(3, true);
                            break;
                        }
                        if (unit.stats[6] == -20) {
                            if (unit.isInCover()) {
                                unit.frame = unit.stats[3] + 9;
                            } else if (unit.stats[4] == 1) {
                                unit.frame = unit.stats[3] + 382;
                            } else {
                                unit.frame = unit.stats[3] + 185;
                            }
                        } else {
                            if (unit.isInCover()) {
                                if (unit.stats[4] == 1) {
                                    unit.frame = unit.stats[8] + 414;
                                } else {
                                    unit.frame = unit.stats[8] + 73;
                                }
                            } else {
                                if (unit.stats[4] == 1) {
                                    unit.frame = unit.stats[8] + 382;
                                } else {
                                    unit.frame = unit.stats[8] + 33;
                                }
                            }
                        }
                        unit.animator.play(unit.frame, -1);
                    }
                    break;
                case 1:
                case 7:
                    if (!inWay) {
                        int dx = Game.targetPoint[0] - unit.posX;
                        int dy = Game.targetPoint[1] - unit.posY;
                        // This distance uses MathUtil.mul/sqrt rather than isqrt. The 12800
                        // thresholds in states 1, 7 and 2 are in this helper's scale.
                        int distance = MathUtil.sqrtFixed(MathUtil.mulFixed(dx, dx) + MathUtil.mulFixed(dy, dy));
                        if (distance > 12800) {
                            if (Game.player.stats[1] != 0 && Game.findObstacle(unit.posX, unit.posY, Game.targetPoint[0], Game.targetPoint[1], 84) == -1) {
                                unit.stats[11] = 0;
                                unit.steerToward(Game.targetPoint[0], Game.targetPoint[1]);
                                break;
                            }
                        } else {
                            unit.stats[7] = unit.speedForDistance(distance);
                        }
                        // waypoints2 holds x,y pairs here: length >> 1 is the pair count, and
                        // index << 1 is the x slot. A waypoint counts as reached within 1024 raw
                        // (4 whole units).
                        if (unit.waypointIndex < (unit.waypoints2.length >> 1)) {
                            unit.moveToward(unit.waypoints2[unit.waypointIndex << 1], unit.waypoints2[(unit.waypointIndex << 1) + 1], unit.stats[7]);
                            if (unit.isNear(unit.waypoints2[unit.waypointIndex << 1], unit.waypoints2[(unit.waypointIndex << 1) + 1], 1024)) {
                                unit.waypointIndex++;
                            }
                        } else {
                            unit.waypointIndex = 0;

                            // Leaving state 7 by reaching the path's end is the only place in this
                            // class where walkersPending goes down.
                            if (unit.stats[1] == 7) {
                                Game.walkersPending--;
                            }
                            unit.setState(0, true);
                        }
                    }
                    break;
                case 2:
                    if (!inWay) {
                        // The start position is saved so the step can be undone if it crosses an
                        // obstacle.
                        int x_o = unit.posX;
                        int y_o = unit.posY;

                        int dx = Game.targetPoint[0] - unit.posX;
                        int dy = Game.targetPoint[1] - unit.posY;
                        int distance = MathUtil.sqrtFixed(MathUtil.mulFixed(dx, dx) + MathUtil.mulFixed(dy, dy));

                        if (distance < 12800) {
                            if (Game.player.stats[1] == 0) {
                                // look for a free spot around the target point
                                Unit unit_u = unit;
                                int attempts = 0;
                                // x -1 lies off the map, so the first test fails and a spot is drawn
                                int spotX = -1;
                                int spotY = 0;
                                // Angles run 0..255 for a full turn, so stats[3] << 5 gives 32 per
                                // direction step. Each retry backs off 32 (an eighth of a turn)
                                // and adds 0..64 of spread. Example: stats[3] = 2 gives 64, and
                                // the first try lands between 32 and 96.
                                int baseAngle = Game.player.stats[3] << 5;

                                // The loop keeps trying while isPassable returns false and stops
                                // at the first free spot.
                                while (!isPassable(spotX, spotY) && attempts < 25) {
                                    baseAngle -= 32;
                                    if (baseAngle < 0) {
                                        baseAngle += 256;
                                    }
                                    int angle = baseAngle + MathUtil.random(0, 64);
                                    if (angle >= 256) {
                                        angle -= 256;
                                    }
                                    int radius = MathUtil.random(10240, 10240);
                                    spotX = Game.targetPoint[0] + MathUtil.mulFixed(MathUtil.cos(angle), radius);
                                    // Sine of (quarterTurn - angle) serves as the cosine, so the
                                    // spot lies on a circle of radius 10240 around the target
                                    // point.
                                    spotY = Game.targetPoint[1] + MathUtil.mulFixed(MathUtil.cos(MathUtil.QUARTER_TURN - angle), radius);
                                    attempts++;
                                }
                                // After 25 rejected spots the state is left unchanged. An accepted
                                // spot with no path sends the unit back to state 0.
                                if (attempts < 25) {
                                    if (Game.findPath(unit_u, spotX, spotY)) {
                                        unit_u.setState(1, false);
                                        unit_u.stats[7] = 25600;
                                        break;
                                    }
                                    unit_u.setState(0, true);
                                }
                                break;
                            }
                        } else {
                            unit.stats[11] = 0;
                            unit.steerToward(Game.targetPoint[0], Game.targetPoint[1]);
                        }
                        if (unit.stepTowardTarget()) {
                            unit.setState(0, true);
                            break;
                        }
                        // In state 2, waypoints2 is read by fixed slot: 2..4 feed updateAnimation
                        // and 5..6 are the fallback path goal. This differs from the pair layout
                        // used in states 1 and 7.
                        unit.updateAnimation(unit.waypoints2[2], unit.waypoints2[3], unit.waypoints2[4]);
                        if (Game.findObstacle(x_o, y_o, unit.posX, unit.posY, 84) > 0) {
                            unit.posX = x_o;
                            unit.posY = y_o;
                            if (unit.stats[11] % 10 == 0 && Game.findPath(unit, unit.waypoints2[5], unit.waypoints2[6])) {
                                unit.stats[11] = 0;
                                unit.setState(1, false);
                                unit.stats[7] = 53760;
                                break;
                            }
                            unit.stats[11]++;
                            unit.setState(0, true);
                            clearPendingMoves();
                        }
                    }
                    break;
                case 3:
                case 9:
                case 10:
                    // The state ends only when the animation is finished and is still the frame
                    // this state set. If another animation has replaced it, the state continues.
                    if (animationEnded && unit.animator.current == unit.frame) {
                        unit.setState(0, true);
                    }
                    break;
                case 4:
                    if (animationEnded && unit.animator.current == unit.frame) {
                        if (Game.hitsRemaining > 0) {
                            // In god mode the increment cancels the decrement, so hits never drop.
                            if (Game.godMode) {
                                Game.hitsRemaining++;
                            }
                            Game.hitsRemaining--;
                            unit.setState(0, true);
                        }
                        // Checked after the decrement, so the last hit moves straight to state 5
                        // in the same tick.
                        if (Game.hitsRemaining == 0) {
                            unit.setState(5, true);
                        }
                    }
                    break;
                case 5:
                case 12:
                    // Switching to 12 makes event 100 fire only once. State 12 then idles.
                    if (unit.stats[1] == 5 && animationEnded && unit.animator.current == unit.frame) {
                        unit.stats[1] = 12;
                        Game.postEvent(100, 0, Game.eventArgument, -1, -1, -1, -1, -1, -1);
                    }
                    break;
                case 6:
                    unit.stepTowardTarget();
                    // True whenever the animation has finished or has been replaced by another
                    // frame.
                    if ((animationEnded && unit.animator.current == unit.frame) || unit.animator.current != unit.frame) {
                        unit.setState(0, true);
                    }
                    break;
                case 11:
                    // The fade advances every other tick, so the full 8 steps take at least 16
                    // ticks.
                    if (Game.tick % 2 == 0 && Game.fadeLevel < 8) {
                        Game.fadeLevel++;
                    }
                    if (Game.fadeLevel >= 8) {
                        Game.attackLocked = false;
                        unit.setState(0, true);
                    }
                    break;
                case 15:
                    if (animationEnded && unit.animator.current == unit.frame) {
                        unit.setState(0, true);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        Unit unit = this;
        // The player unit does nothing in modes 15 to 17 or while paused.
        if (Game.mode != 15 && Game.mode != 16 && Game.mode != 17 && !Game.isPaused()) {
            boolean animationEnded = unit.animator.isFinished();// animation has ended
            if (Game.mode == 5) {
                unit.seekTarget();
                unit.updateFacing(findById(unit.stats[6]));
            }
            // Flag 0 makes the target point follow the hero. Flag 1 pins it, and -1 is set when a
            // follower arrives.
            if (Game.targetPoint[2] == 0) {
                Game.targetPoint[0] = Game.player.posX;
                Game.targetPoint[1] = Game.player.posY;
            }
            Game.updateState(1);
            switch (unit.stats[1]) {
                case 0:
                    if (Game.directControl) {
                        Unit unit_u = unit;

                        if (Game.mode == 2 || Game.mode == 8) {
                            return;
                        }
                        if (unit_u.frame != 222) {
                            unit_u.frame = 222;
                            unit_u.animator.play(unit_u.frame, -1);
                        }

                        int dx = 0;
                        int dy = 0;
                        int speed = 46080 << 1;
                        int speedRun = diagonalSpeed << 1;// diagonal speed

                        // Keys 13, 15, 7 and 9 each belong to one vertical and one horizontal
                        // group, so a single one of them gives a diagonal.
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14) || MathUtil.isKeyDown(13) || MathUtil.isKeyDown(15)) {
                            dy = speed;
                        } else if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(9)) {
                            dy = -speed;
                        }
                        if (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(15) || MathUtil.isKeyDown(9)) {
                            dx = speed;
                        } else if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(13)) {
                            dx = -speed;
                        }

                        // With two axes held, both use speedRun instead of speed.
                        if (dx != 0 && dy != 0) {
                            dx = dx < 0 ? -speedRun : (dx > 0 ? speedRun : 0);
                            dy = dy < 0 ? -speedRun : (dy > 0 ? speedRun : 0);
                        }
                        if (dx != 0 || dy != 0) {
                            // Example: 92160 / moveScale 10 gives 9216 raw (36 whole units) per
                            // tick before limitDelta.
                            unit_u.posX += limitDelta(dx / moveScale);
                            unit_u.posY += limitDelta(dy / moveScale);
                        }

                        int tx = MathUtil.viewOrigin(unit_u.posX, Game.boundX);
                        int ty = MathUtil.viewOrigin(unit_u.posY, Game.boundY);
                        // While the companion is on screen, the camera aims at the midpoint
                        // between the two units.
                        if (Game.ally != null && Game.ally.isOnScreen()) {
                            tx = MathUtil.viewOrigin((unit_u.posX + Game.ally.posX) / 2, Game.boundX);
                            ty = MathUtil.viewOrigin((unit_u.posY + Game.ally.posY) / 2, Game.boundY);
                        }
                        Game.camera.moveToward(tx, ty, 61440 << 1);
                        // The camera position is shifted down to whole units for the draw origin.
                        Animator.setOrigin(0, Game.camera.posX >> 8, Game.camera.posY >> 8);
                        return;
                    }
                    unit.updatePosition();
                    break;
                case 1:
                case 7:
                    if (unit.waypointIndex < (unit.waypoints2.length >> 1)) {
                        unit.moveToward(unit.waypoints2[unit.waypointIndex << 1], unit.waypoints2[(unit.waypointIndex << 1) + 1], unit.stats[7]);
                        if (unit.isNear(unit.waypoints2[unit.waypointIndex << 1], unit.waypoints2[(unit.waypointIndex << 1) + 1], 1024)) {
                            unit.waypointIndex++;
                        }
                    } else {
                        unit.waypointIndex = 0;

                        if (unit.stats[1] == 7) {
                            Game.walkersPending--;
                        }
                        unit.setState(0, true);
                    }
                    break;
                case 2:
                case 14:
                    unit.updatePosition();
                    break;
                case 3:
                case 9:
                case 10:
                    if (animationEnded && unit.animator.current == unit.frame) {
                        if (unit.stats[4] == 1) {
                            unit.setState(15, true);
                        } else {
                            unit.setState(0, true);
                        }
                    }
                    break;
                case 4:
                    if (animationEnded && unit.animator.current == unit.frame) {
                        if (Game.hitsRemaining > 0) {
                            if (Game.godMode) {
                                // stats[10] is the hit size. God mode adds it back first, so the
                                // net change is zero.
                                Game.hitsRemaining += unit.stats[10];
                            }
                            Game.hitsRemaining -= unit.stats[10];
                            unit.setState(0, true);
                            Game.targetPoint[2] = 0;
                            clearPendingMoves();
                            // The screen flashes colour 239 for 20 ticks on each hit taken.
                            Game.flashColor = 239;
                            Game.flashTime = 20;
                        }

                        // Uses <= because a hit larger than the remainder can take the count below
                        // zero.
                        if (Game.hitsRemaining <= 0) {
                            Game.playSound(1, -1, false);
                            unit.setState(5, true);
                        }
                    }
                    break;
                case 5:
                case 12:
                    if (unit.stats[1] == 5 && animationEnded && unit.animator.current == unit.frame) {
                        unit.stats[1] = 12;
                        Game.postEvent(100, 0, Game.eventArgument, -1, -1, -1, -1, -1, -1);
                    }
                    break;
                case 6:
                    unit.updatePosition();
                    if ((animationEnded && unit.animator.current == unit.frame) || unit.animator.current != unit.frame) {
                        unit.setState(0, true);
                    }
                    break;
                case 11:
                    if (Game.tick % 2 == 0 && Game.fadeLevel < 8) {
                        Game.fadeLevel++;
                    }
                    if (Game.fadeLevel >= 8) {
                        Game.attackLocked = false;
                        unit.setState(0, true);
                    }
                    break;
                case 13: {
                    Unit unit_u = unit;
                    int speed = 46080;
                    // Frame 286 runs once, then 287 idles. Frames 288/289 move up/down on the Y
                    // axis only, and 290 exits to state 0 when finished.
                    if (unit_u.frame == 286) {
                        if (unit_u.animator.isFinished()) {
                            unit_u.frame = 287;
                            unit_u.animator.play(unit_u.frame, -1);
                        }
                        break;
                    }
                    if (unit_u.frame != 287 && unit_u.frame != 289 && unit_u.frame != 288) {
                        if (unit_u.frame == 290 && unit_u.animator.isFinished()) {
                            unit_u.setState(0, true);
                        }
                        break;
                    }
                    if (isOnLadder()) {
                        int dy;
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14) || MathUtil.isKeyDown(13) || MathUtil.isKeyDown(15) || Game.padDirection == 2) {
                            dy = speed;
                            unit_u.frame = 289;
                        } else if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(9) || Game.padDirection == 1) {
                            dy = -speed;
                            unit_u.frame = 288;
                        } else {
                            dy = 0;
                            unit_u.frame = 287;
                        }
                        if (dy != 0) {
                            unit_u.posY += limitDelta(dy / moveScale);
                        }
                        unit_u.animator.play(unit_u.frame, -1);
                        break;
                    }
                    // Off the ladder, frame 290 plays with 1 instead of -1 and state 0
                    // follows once it finishes.
                    unit_u.frame = 290;
                    unit_u.animator.play(unit_u.frame, 1);
                    break;
                }
                case 15:
                case 16:
                    if (animationEnded && unit.animator.current == unit.frame) {
                        unit.setState(0, true);
                    }
                    break;
                default:
                    break;
            }

            if (Game.mode == 0 || Game.mode == 20 || Game.mode == 21) {
                Unit fighter = findById(Unit.initialOffset);//attacker

                // The locked unit is looked up by the id in initialOffset (-20 at start). Kind 2
                // needs chase or key 11/5; kind 6 needs auto mode or key stats[9] + 6.
                if (fighter != null && fighter.state == 4 && (((fighter.stats[0] == 2) && (inZone || MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)))
                        || ((fighter.stats[0] == 6) && (Game.isAutoMode() || MathUtil.isKeyPressed(fighter.stats[9] + 6))))) {
                    // Locks the fighter and clears the pending candidate so it is not picked
                    // again.
                    ignoredZoneId = fighter.id;
                    ignoredZoneUnit = fighter;
                    zoneId = -20;
                    zoneUnit = null;
                    inZone = false;

                    if (fighter.stats[0] == 6) {
                        Game.pendingAction = null;
                    }

                    if (fighter.stats[0] == 6) {
                        // 0x1000 is cleared only when 0x2000 is also set.
                        fighter.flags |= 0x8000;
                        if ((fighter.flags & 0x2000) != 0) {
                            fighter.flags &= ~0x1000;
                        }
                    }

                    // stopAll runs before both branches. A non-positive stats[5] fires an event
                    // with stats 6..9 instead of starting a sequence.
                    if (fighter.stats[5] <= 0) {
                        stopAll();
                        Game.postEvent(fighter.stats[6], fighter.stats[7], fighter.stats[8], fighter.stats[9], -1, -1, -1, -1, -1);
                        return;
                    }
                    stopAll();
                    Game.startSequence(fighter.stats[5], fighter.stats[6], fighter.stats[7], fighter.stats[8]);
                }
            }
            return;
        }
    }

    /**
     * Restores the same -20 / null values the statics start with.
     */
    static void clearLock() {
        zoneId = -20;
        zoneUnit = null;
        ignoredZoneId = -20;
        ignoredZoneUnit = null;
    }

    private int headingAngle()
    {
        // A heading on the 256-step circle, four steps per point of stats[15]. Example: stats[15] = 4
        // gives 48, and 0 gives 64.
        return 64 - (stats[15] << 2);
    }

    private void refreshAnim()
    {
        // When stats[24] is 3, frame 186 higher is played while the frame field stays unchanged.
        if (stats[24] == 3) {
            animator.play(frame + 186, -1);
        } else {
            animator.play(frame, -1);
        }
    }

    public static void stopPlayback() {
        // Any exception from stopSound is dropped, and callers get no signal.
        try {
            Game.stopSound(1);
        } catch (Exception e) {
        }
    }

    public static void triggerAlert(boolean delayed) {
        try {
            // Outside mode 10 the alert always starts. In mode 10 it starts only when delayed is
            // true.
            if (active && (Game.mode != 10 || delayed)) {
                Game.playSound(1, 13, true);
            }
        } catch (Exception e) {
        }
    }

    public static void clearAlert() {
        // active is cleared first, so triggerAlert does nothing until active is set again.
        active = false;
        stopPlayback();
    }

    private void updateBehavior() {
        if (Game.mode != 5) {
            // stats[1] is the sub-state that these switches act on.
            if (stats[2] > 0 && phase == 1) {
                switch (stats[1]) {
                    case 0:
                        return;
                    case 1:
                        if (stats[2] > 0 && phase == 1) {
                            updatePath();
                            // X is tested first, so horizontal facing wins. Offsets within 64 on
                            // both axes keep the previous frame and direction.
                            if (offsetX < -64) {
                                frame = 7;
                                stats[4] = 0;
                            } else if (offsetX > 64) {
                                frame = 5;
                                stats[4] = 4;
                            } else if (offsetY < -64) {
                                frame = 6;
                                stats[4] = 2;
                            } else if (offsetY > 64) {
                                frame = 4;
                                stats[4] = 6;
                            }
                            animator.play(frame, -1);
                            int[] unitBox = new int[4];
                            unitBox[1] = bounds[1];
                            unitBox[3] = bounds[3];
                            unitBox[0] = bounds[0] - 16;
                            unitBox[2] = bounds[2] + 16;
                            unitBox[1] = bounds[1] - 16;
                            unitBox[3] = bounds[3] + 16;
                            if (hasObstacle(stats[4])) {
                                if (frame >= 4) {
                                    frame -= 4;
                                }
                                animator.play(frame, 1);
                                stats[1] = 2;
                                resetOffsets();
                                // The wait is a multiple of 20 ticks. It is counted down in case
                                // 2.
                                stats[6] = MathUtil.random(1, 4) * 20;
                                return;
                            }
                        }
                        break;
                    case 2:
                        stats[6]--;
                        int[] areaExpanded = new int[4];
                        areaExpanded[1] = bounds[1];
                        areaExpanded[3] = bounds[3];
                        areaExpanded[0] = bounds[0] - 16;
                        areaExpanded[2] = bounds[2] + 16;
                        areaExpanded[1] = bounds[1] - 16;
                        areaExpanded[3] = bounds[3] + 16;
                        // As soon as the way is clear, walking resumes and the wait is cancelled.
                        if (!hasObstacle(stats[4])) {
                            stats[1] = 1;
                            stats[6] = 0;
                            return;
                        }
                        // When the wait runs out while still blocked, the unit swaps its current
                        // and last node. It then heads back the way it came and flips active3.
                        if (stats[6] <= 0) {
                            stats[1] = 1;
                            int temp = lastDirection;
                            lastDirection = currentNode;
                            currentNode = temp;
                            setTargetWaypoint(animOffsets[currentNode]);
                            active3 = !active3;
                        }
                }
            } else {
                int action;
                boolean targetDead;
                int[] targetBox;
                switch (stats[1]) {
                    case 0:
                    case 2:
                        if (animator.isFinished()) {
                            frame = 2;
                            animator.play(frame, -1);
                        }
                        return;
                    case 3:
                        action = 0;
                        if (hasObstacle(stats[4])) {
                            action = 2;
                            // A negative stats[2] is the negated id of another unit. A
                            // non-negative value means there is no partner.
                            Unit other = stats[2] < 0 ? Unit.findById(-stats[2]) : null;
                            if (other != null && other.state == 4 && other.stats[0] == 7 && other.stats[10] > 0) {
                                targetBox = new int[4];
                                targetBox[0] = other.bounds[0] - 16;
                                targetBox[1] = other.bounds[1] - 16;
                                targetBox[2] = other.bounds[2] + 16;
                                targetBox[3] = other.bounds[3] + 16;
                                // Bounds are in pixels, so the fixed-point position is shifted
                                // down before the test.
                                targetDead = pointInRect(posX >> 8, posY >> 8, targetBox);
                                if (!targetDead) {
                                    action = 1;
                                    // If the player is more than 2048 (8 pixels) off on an axis,
                                    // it is placed exactly 4096 (16 pixels) from this unit on that
                                    // same side. Within 2048 it stays where it is.
                                    if (Game.player.posX + 2048 < posX) {
                                        Game.player.posX = posX - 4096;
                                    } else if (Game.player.posX - 2048 > posX) {
                                        Game.player.posX = posX + 4096;
                                    }
                                    if (Game.player.posY + 2048 < posY) {
                                        Game.player.posY = posY - 4096;
                                    } else if (Game.player.posY - 2048 > posY) {
                                        Game.player.posY = posY + 4096;
                                    }
                                    Game.player.setState(0, true);
                                }
                            }
                        }
                        // Once this unit loses focus and its animation has ended, it is released
                        // whatever was found above.
                        if (Game.target != this && animator.isFinished()) {
                            action = 2;
                        }
                        // In mode 21, action 0 leaves the unit in state 3, so the check repeats
                        // next update.
                        if (action <= 0 && Game.mode == 21) {
                            break;
                        }
                        setBlockState(action == 1 ? 2 : 0);
                        Game.target = null;
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Sets the state of this Unit and initializes a
     * proper frame for the animator.
     */
    private void setBlockState(int newState) {
        stats[1] = newState;
        switch (newState) {
            case 0:
            case 2:
			
                // stats[4] holds a direction of 0, 2, 4 or 6. Any other value keeps the previous
                // frame.
                switch (stats[4]) {
                    case 0:
                        frame = 3;
                        break;
                    case 2:
                        frame = 2;
                        break;
                    case 4:
                        frame = 1;
                        break;
                    case 6:
                        frame = 0;
                        break;
                }
                animator.play(frame, 20);
                break;
            case 3:
			
                switch (stats[4]) {
                    case 0:
                        frame = 7;
                        break;
                    case 2:
                        frame = 6;
                        break;
                    case 4:
                        frame = 5;
                        break;
                    case 6:
                        frame = 4;
                        break;
                }
                animator.play(frame, 1);
        }
    }

    /**
     * Checks whether another unit blocks this unit's bounds
     * extended by 16 in the given direction.
     *
     * @param   i   given direction
     */
    private boolean hasObstacle(int i) {
        boolean found = false;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Bounds are [left, top, right, bottom]. Direction 2 grows the area upward, 6 downward, 0
        // left and 4 right. Other values test the bounds unextended.
        if (i == 2) {
            top = 16;
        }
        if (i == 6) {
            bottom = 16;
        }
        if (i == 0) {
            left = 16;
        }
        if (i == 4) {
            right = 16;
        }
        int[] area = new int[4];
        area[0] = bounds[0] - left;
        area[1] = bounds[1] - top;
        area[2] = bounds[2] + right;
        area[3] = bounds[3] + bottom;
        Unit unit = head;
        while (unit != null) {
            // Only these units count as obstacles. This unit is skipped by id only in state 7, so
            // in the other states it could match itself.
            if (((unit.state == 7 && unit.id != id) || unit.state == 5 || (unit.state == 4 && unit.stats[0] == 0 && (unit.flags & 0x1000) != 0) || (unit.state == 4 && unit.stats[0] == 7 && unit.stats[10] == -1)) && unit.bounds != null && Unit.rectsOverlap(area, unit.bounds)) {
                found = true;
                break;
            }
            unit = unit.next;
        }
        return found;
    }

    /**
     * Turns this Unit instance to another state.
     */
    final void enterState(int i) {
        stats[1] = i;
        Unit unit;
        switch (i) {
            case 0: {
                frame = 1 + stats[3];
                animator.play(frame, -1);
                break;
            }
            case 17: {
                frame = 129 + stats[8];
                animator.play(frame, -1);
                break;
            }
            case 16: {
                frame = 33 + stats[8];
                animator.play(frame, 1);
                stats[16] = 0;
                stats[15] = 1;
                break;
            }
            case 13: {
                stats[12] = 13;
                break;
            }
            case 9: {
                animator.play(-1, 1);
                frame = 137 + stats[8];
                animator.play(frame, 1);
                break;
            }
            case 1: {
				updateFacing(Unit.findById(stats[18]));
                if (isInCover()) {
                    frame = 73 + stats[8];
                } else {
                    frame = 33 + stats[8];
                }
                animator.play(frame, -1);
                break;
            }
            case 3: {
                if (stats[4] == 10) {
                    frame = 362 + stats[8];
                } else {
                    frame = 113 + stats[8];
                }
                if (stats[4] == 10) {
                    animator.play(frame, 10);
                } else {
                    // The sound plays only for the non-10 variant.
                    Game.playSound(1, 28, false);
                    animator.play(frame, 1);
                }
                unit = Unit.findById(stats[18]);
                fireShot(unit, shouldAttack());
                break;
            }
            case 4: {
                animator.play(-1, 1);
                frame = 129 + stats[8];
                animator.play(frame, 1);
                break;
            }
            case 5: {
                frame = 354 + stats[3];
                animator.play(frame, 1);
                clearTargets();
                break;
            }
            case 15: {
                stats[12] = 15;
                break;
            }
            case 11: {
                frame = 177 + stats[8];
                animator.play(frame, 1);
                break;
            }
            case 6: {
                if (stats[13] <= 0) {
                    // An even or odd random value picks facing 0 or 4, and that facing is copied
                    // to stats[8].
                    stats[3] = (MathUtil.random(1, 100) % 2 == 0 ? 0 : 4);
                    stats[8] = stats[3];
                } else {
                    currentNode = this.nearestWaypoint();
                    // Both indices wrap around the closed route. Adding pathLength keeps the
                    // previous index non-negative: with currentNode 0 and pathLength 6, next is 1
                    // and prev is 5. A pathLength of 0 here would divide by zero.
                    int nextIndex = (currentNode + 1 + pathLength) % pathLength;
                    int prevIndex = (currentNode - 1 + pathLength) % pathLength;
                    int[] nextPos = this.getWaypointPos(animOffsets[nextIndex]);
                    // Positions carry 8 fractional bits, so shifting by 8 gives whole pixels
                    // before squaring, which keeps dx*dx + dy*dy small. A gap of 2560 becomes 10.
                    int dx = Math.abs(nextPos[0] - Game.player.posX) >> 8;
                    int dy = Math.abs(nextPos[1] - Game.player.posY) >> 8;
                    int nextDistance = MathUtil.sqrt(dx * dx + dy * dy);
                    int[] prevPos = this.getWaypointPos(animOffsets[prevIndex]);
                    dx = Math.abs(prevPos[0] - Game.player.posX) >> 8;
                    dy = Math.abs(prevPos[1] - Game.player.posY) >> 8;
                    int prevDistance = MathUtil.sqrt(dx * dx + dy * dy);
                    // head for the waypoint farther from the player, unless its path is blocked
                    int chosen = (nextDistance > prevDistance ? !this.isPathBlocked(nextIndex) : this.isPathBlocked(prevIndex)) ? nextIndex : prevIndex;
                    final int[] waypointPos = this.getWaypointPos(animOffsets[chosen]);
                    Game.findPath(this, waypointPos[0], waypointPos[1]);
                    // waypoints2 holds x,y pairs, so entry i sits at 2i and 2i+1 and there are
                    // length/2 entries.
                    if (waypoints2 != null && waypointIndex < (waypoints2.length >> 1)) {
                        moveToward(waypoints2[waypointIndex << 1], waypoints2[(waypointIndex << 1) + 1], 19200);
                    }
                    stats[8] = stats[3];
                }
                frame = 153 + stats[8];
                animator.play(frame, 1);
                break;
            }
            case 14: {
                // Pathing starts only once per target. Re-entering state 14 with a target already
                // set leaves the current path alone.
                if (stats[13] > 0 && this.target == null) {
                    target = findById(stats[13]);
                    initPath();
                    // 512 equals two pixels in the 8-bit fixed-point scale.
                    desiredSpeed = 512;
                    updatePath();
                    startPathing();
                }
                break;
            }
        }
    }

    /**
     * Stores the given value in stats[15] and sets stats[16] to 100.
     */
    private void startTimer(int i) {
        stats[15] = i;
        stats[16] = 100;
    }

	private void updateGuard() {
		if (Game.mode == 20 && this.stats[1] == 16) {
			// Charge stats[16] towards 100, faster the closer the tracked unit is
			final Unit source;
			// This assumes stats[18] resolves to an existing unit, because the result is
			// dereferenced straight away. Both axes are shifted down by 8 before squaring.
			final int dx = Math.abs((source = findById(this.stats[18])).posX - this.posX) >> 8;
			final int dy = Math.abs(source.posY - this.posY) >> 8;
			int dist;
			if ((dist = MathUtil.sqrt(dx * dx + dy * dy)) > 0) {
				// The rate falls linearly with distance. At 100 it is 1 + 70 * 5 / 70 = 6, and at
				// 170 it is 1. Beyond 170 it goes below 1, which is clamped next.
				this.stats[15] = 1 + (170 - dist) * 5 / 70;
			} else
				this.stats[15] = 1;
			if (this.stats[15] < 1)
				this.stats[15] = 1;
			if (this.stats[16] < 100)
				this.stats[16] = this.stats[16] + this.stats[15];
			else
				this.stats[16] = 100;
			// Any obstacle between the two units, or a gap beyond 40960, drops the charge straight
			// back to 0 in the same tick.
			if (Game.findObstacle(this.posX, this.posY, source.posX, source.posY, 4) != -1)
				this.stats[16] = 0;
			if (!Game.isWithinRange(this.posX, this.posY, source.posX, source.posY, 40960))
				this.stats[16] = 0;

			// The addition above can overshoot, for example 98 + 6 = 104. This clamp keeps
			// stats[16] within 0..100.
			if (this.stats[16] > 100)
				this.stats[16] = 100;
			else if (this.stats[16] < 0)
				this.stats[16] = 0;
		} else if (this.stats[16] > 0)
			this.stats[16]--;
		if (Game.mode == 5) {
			if (Game.player.stats[1] == 3) {
				this.stats[18] = Game.player.id;
				this.updateFacing(findById(this.stats[18]));
			}
			if (this.stats[16] <= 0 && this.stats[15] > 0)
				this.startTimer(this.stats[15] - 1);
		}

		switch (this.stats[1]) {
			case 1:
				switch (this.stats[15]) {
				case 0:
					if (this.canSeeUnit(Game.player, false)) {
						this.stats[18] = Game.player.id;
						this.startTimer(2);
						this.updateFacing(findById(this.stats[18]));
					}

					if (Game.tick % 100 == 0) {
						switch (MathUtil.random(0, 3)) {
							case 0:
								Game.speechId = 234;
								break;
							case 1:
								Game.speechId = 235;
								break;
							case 2:
								Game.speechId = 237;
						}

						Game.speechTimer = 20;
					}
					break;
				case 1:
				case 2:
					if (this.canSeeUnit(Game.player, false)) {
						this.stats[18] = Game.player.id;
						this.startTimer(2);
					} else {
						this.updateFacing(findById(this.stats[18]));
						this.stats[18] = -20;
						this.stats[3] = this.stats[8];
					}

					this.updateFacing(findById(this.stats[18]));
					// The modulus is drawn again each tick, so the interval before entering state
					// 3 is not fixed.
					if (Game.tick % (20 + MathUtil.random(-3, 4)) == 0)
						this.enterState(3);
					if (Game.tick % 100 == 0) {
						Game.speechId = 238;
						Game.speechTimer = 20;
					}
				}
				break;
			case 2:
				if (Game.mode != 23 && this.animator.current != 380
							&& Game.mode != 13
							&& !Game.isBusy()) {
						if (this.stats[12] == 13 && this.spotPlayerOrAlly() > 0) {
							if (Game.playerSpottedMessage > 0)
								Game.postEvent(100, 0, Game.playerSpottedMessage, -1, -1, -1, -1, -1, -1);
							this.enterState(3);
							return;
						}
						int speed = 19200;
						if (this.stats[12] == 13)
							speed = 20480;
						// waypoints2 holds flat x,y pairs, so the number of waypoints is half its
						// length.
						if (this.waypointIndex < this.waypoints2.length >> 1) {
							this.moveToward(this.waypoints2[this.waypointIndex << 1], this.waypoints2[(this.waypointIndex << 1) + 1], speed);
							if (this.isNear(this.waypoints2[this.waypointIndex << 1], this.waypoints2[(this.waypointIndex << 1) + 1], 1024)) {
								this.waypointIndex++;
							}
							if (this.stats[12] == 0)
								this.frame = 169 + this.stats[3];
							else if (this.stats[12] == 15)
								this.frame = 25 + this.stats[3];
							else
								if (this.stats[12] == 13)
									this.frame = 25 + this.stats[3];
								else {
									this.updateFacing(Game.player);
									// number of eighth-turns between heading and facing
									int turn = Math.abs(this.stats[3] - this.stats[8]);
									// This folds the difference into 0..4. Headings 1 and 7 differ
									// by 6, which folds to 2.
									if (turn > 3)
										turn = 8 - turn;
									if (this.isInCover())
										this.frame = 65 + this.stats[8];
									else
										if (turn > 2)
											this.frame = 57 + this.stats[8];
										else
											this.frame = 41 + this.stats[8];
								}
							this.animator.play(this.frame, -1);
							break;
						} else {
							this.waypointIndex = 0;
							if (this.stats[1] == 7)
								Game.walkersPending--;
							this.enterState(this.stats[12]);
							return;
						}
					}

				break;
			case 3:
				if (this.stats[4] == 10 && Game.tick % 5 == 0)
					this.fireShot(findById(this.stats[18]), this.shouldAttack());
				if (this.animator.isFinished())
					if (this.stats[4] == 10)
						this.enterState(11);
					else
						this.enterState(1);
				break;
			case 9:
			case 4:
				if (this.animator.isFinished()) {
					if (this.stats[10] > 0) {
						this.stats[10] = this.stats[10] - this.stats[17];
						this.stats[6] = this.stats[6] - this.stats[17];
					}
					// Both values must reach 0 to finish the stage. The subtraction happens only
					// while stats[10] is still positive.
					if (this.stats[10] <= 0 && this.stats[6] <= 0) {
						Game.playSound(1, -1, false);
						this.enterState(5);
						for (int i = 0; i < Game.aimMarkers.length; i++)
							if (Game.aimMarkers[i] != null)
								Game.aimMarkers[i].play(6, -1);
						Game.ally = null;
					} else {
						this.stats[18] = Game.player.id;
						this.startTimer(2);
						this.enterState(15);
						this.stats[12] = 0;
					}
				}
				break;
			case 5:
				if (this.animator.isFinished()) {
					this.frame = 338 + this.stats[3];
					this.animator.play(this.frame, -1);
				}
				break;
			case 6:
				int oldX = this.posX;
				int oldY = this.posY;
				int stepX = 0;
				int stepY = 0;
				// Directions run counter-clockwise from 0 as -x, so 2 is -y, 4 is +x and 6 is +y.
				// This matches alignFacing.
				switch (this.stats[3]) {
					case 0:
						stepX = -38400;
						stepY = 0;
						break;
					case 1:
						stepX = -38400;
						stepY = -38400;
						break;
					case 2:
						stepX = 0;
						stepY = -38400;
						break;
					case 3:
						stepX = 38400;
						stepY = -38400;
						break;
					case 4:
						stepX = 38400;
						stepY = 0;
						break;
					case 5:
						stepX = 38400;
						stepY = 38400;
						break;
					case 6:
						stepX = 0;
						stepY = 38400;
						break;
					case 7:
						stepX = -38400;
						stepY = 38400;
				}
				// Each tick the step is divided by moveScale, which is 3840 at the default of 10.
				// Diagonals move the full amount on both axes.
				this.posX += limitDelta(stepX / moveScale);
				this.posY += limitDelta(stepY / moveScale);
				this.moveAvoiding(null, oldX, oldY);
				if (this.animator.isFinished() && this.animator.current
							== this.frame)
					if (this.stats[7] == 15)
						this.enterState(15);
					else
						this.enterState(1);
				break;
			case 11:
				if (this.animator.isFinished())
					this.enterState(1);
				break;
			case 13:
				if (Game.mode == 5)
					this.enterState(1);
				else
					if (this.advancePatrol())
						this.enterState(2);
				break;
			case 14:
				if (Game.mode == 5)
					this.enterState(1);
				else {
					// These are snapshots taken before updatePath, so changes to currentNode or
					// active3 can be detected after it runs.
					final boolean v0_5 = this.active3;
					final int mythic = this.currentNode;
				    switch (this.stats[11]) {
				         case 0:
				         this.stats[11] = 1;
				         this.frame = 41 + this.stats[8];
				         this.animator.play(this.frame, -1);
				         break;

				         case 1:
				         if (this.stats[13] > 0) {
					       this.updatePath();
					       switch (this.moveMode) {
					            case 1:
					            if (mythic !=
					                this.currentNode) {
						          this.alignFacing();
						          this.frame =
								        41 + this.stats[8];
						          this.animator.play(-1, -1);
						          this.animator.play(this.frame,
								        -1);
					             }
					            break;
					             case 2:
					            if (this.active3 != v0_5) {
						          this.stats[8] = this.active3 ?
								                  4 : 0;
					             }
					             if (mythic != this.currentNode) {
						          this.stats[11] = 2;
						          this.frame = 39;
						          this.animator.play(this.frame, 15);
					              }
					            break;
					             case 3:
					            if (mythic != this.currentNode) {
						          this.stats[11] = 3;
						          // This reverses the facing, so 6 becomes 2 and 1 becomes 5.
						          this.stats[8] = (this.stats[8] + 4) % 8;
						          this.frame = 33 + this.stats[8];
						          this.animator.play(this.frame, 30);
					          }
					         }
				          }
				         break;
					        case 2:
							if (this.animator.isFinished() && this.animator.current
									== this.frame) {
								this.stats[11] = 1;
								this.frame = 41 + this.stats[8];
								this.animator.play(this.frame, -1);
							}
							break;
				         case 3:
				         if (this.animator.isFinished() && this.animator.current == this.frame) {
					       this.stats[11] = 1;
					       this.alignFacing();
					       this.frame = 41 + this.stats[8];
					       this.animator.play(this.frame, -1);
				         }
				    }
					if (this.spotPlayerOrAlly() > 0)
						this.enterState(16);
				}
				break;
			case 15:
				if (Game.mode != 23 && this.animator.current != 380
							&& Game.mode != 13
							&& !Game.isBusy()) {
					if (Game.mode == 5) {
						if (this.stats[7] == 15
									&& this.distanceToPlayer() > 170) {
							this.updateFacing(Game.player);
							this.frame = 1 + this.stats[3];
							this.animator.play(this.frame, -1);
							break;
						}
					} else if (this.distanceToPlayer() > 120) {
						this.frame = 1 + this.stats[3];
						this.animator.play(this.frame, -1);
						break;
					}
					if (this.advancePatrol()) {
						if (this.animKind == 18
								&& this.stats[7] == 15
								&& allEnemiesDown(false))
							this.stats[7] = 0;
						this.enterState(2);
					}
					return;
				}
				break;
			case 16:
				// At full charge the unit acts on whoever is seen. At zero it returns to patrol in
				// state 14.
				if (this.stats[16] >= 100)
					switch (this.spotPlayerOrAlly()) {
						case 1:
							if (Game.playerSpottedMessage > 0) {
								Game.triggerEvent(Game.alertEvent);
								Game.postEvent(100, 0, Game.playerSpottedMessage, -1, -1, -1, -1, -1,
										-1);
							}
							this.fireShot(Game.player, false);
							// the charge left its rate in stats[15], which state 1 reads as the alert level (0..2)
							this.startTimer(2);
							this.stats[11] = 0;
							this.enterState(1);
							return;
						case 2:
							if (Game.allySpottedMessage > 0) {
								Game.triggerEvent(Game.alertEvent);
								Game.postEvent(100, 0, Game.allySpottedMessage, -1, -1, -1, -1, -1,
										-1);
							}
							this.fireShot(Game.ally, false);
							this.startTimer(2);
							this.stats[11] = 0;
							this.enterState(1);
							return;
						default:
							this.stats[11] = 0;
							if (this.stats[13] > 0)
								this.alignFacing();
							this.enterState(14);
							return;
					}
				else
					if (this.stats[16] == 0) {
						this.stats[11] = 0;
						if (this.stats[13] > 0)
							this.alignFacing();
						this.enterState(14);
						return;
					}
				break;
			case 0:
				if (this.stats[7] == 15) {
					this.stats[10] = 100;
					this.enterState(15);
				} else {
					if (Game.mode == 5)
						this.enterState(1);
					else
						if (Game.mode == 20 && this.stats[7] == 14) {
							this.stats[8] = 4;
							this.enterState(14);
						} else
							if (this.stats[7] == 13) {
								this.stats[10] = 100;
								this.enterState(13);
							}
					return;
				}

				break;
		}
	}

    /**
     * The x offset takes priority over y. Within 64 on both axes, stats[8] keeps its old value.
     */
    private void alignFacing() {
		this.updatePath();
		if (this.offsetX < -64)
			this.stats[8] = 0;
		else
			if (this.offsetX > 64)
				this.stats[8] = 4;
			else
				if (this.offsetY < -64)
					this.stats[8] = 2;
				else
					if (this.offsetY > 64)
						this.stats[8] = 6;
	}

    /**
     * The distance is shifted down by 8 to match the 120 and 170 thresholds.
     */
    private int distanceToPlayer() {
		return Game.distance(this.posX - Game.player.posX, this.posY
				- Game.player.posY) >> 8;
	}

    private boolean advancePatrol() {
		// With no stats[10] left, the unit does not move and stays in its state. A missing
		// stats[13] sends it to state 6 instead.
		if (this.stats[10] <= 0)
			return false;
		if (this.stats[13] <= 0) {
			this.enterState(6);
			return false;
		}
		// The target is looked up once and kept. The path is built only on that first lookup.
		if (this.target == null) {
			this.target = findById(this.stats[13]);
			this.initPath();
		}
		switch (this.moveMode) {
			case 3:
				// pathLength must be positive in every mode that takes a modulo by it, or the
				// modulo throws.
				this.currentNode = (this.currentNode + 1) % this.pathLength;
				break;
			case 4:
				this.snapToWaypoint(this.animOffsets[this.currentNode]);
				int next = 0;
				// up to 10 tries for a neighbour whose way is not blocked by the player
				for (int tries = 0; tries < 10; ++tries) {
					next = pickRandomNeighbor(this.currentNode);
					if (!isPathBlocked(next))
						break;
				}
				// If all ten tries are blocked, the last neighbour drawn is used anyway.
				this.currentNode = next;
				break;
			default:
			// If the player blocks the next node, the unit steps back one node instead. Adding
			// pathLength before the modulo keeps the index non-negative, so node 0 wraps to
			// pathLength - 1.
			if (isPathBlocked((this.currentNode + 1) % this.pathLength))
				this.currentNode = (this.currentNode - 1 + this.pathLength)
						% this.pathLength;
			else
				this.currentNode = (this.currentNode + 1) % this.pathLength;
			}
		final int[] pos = this.getWaypointPos(this.animOffsets[this.currentNode]);
		if (Game.findPath(this, pos[0], pos[1]))
			return true;
		else
			this.enterState(1);
		return false;
	}

    private boolean shouldAttack() {
		if (Game.hitsRemaining > 0 && Game.player.stats[1] != 5
					&& ( Game.player.frame < 121 ||
					Game.player.frame > 128)) {
			if (Game.findObstacle(Game.player.posX, Game.player.posY, this.posX,
					this.posY, 4) != -1)
				return false;
			// An obstacle of kind 68 hides the player only while the player is stuck and in state
			// 0.
			if (Game.findObstacle(Game.player.posX, Game.player.posY, this.posX,
					this.posY, 68) != -1)
				if (Game.player.isInCover())
					if (Game.player.stats[1] == 0)
						return false;
			// The unit must be on screen with a 16 margin. tileY is tested with an offset of 19.
			if (!((this.screenX >= -16 && this.screenX <= Game.viewWidth + 16) && (this.screenY
							- 19 >= -16 && this.screenY - 19 <= Game.viewHeight + 16)))
				return false;
			// The chance is interpolated between 4 at 100 and 9 at 170. Shift binds looser than
			// minus, so the first term is (170 - distance) * 4. At distance 135 it is (140 + 315)
			// / 70 = 6. A lower chance makes a true result from the modulo test below more
			// frequent.
			int chance;
			final int dx = Math.abs(this.posX - Game.player.posX);
			final int dy = Math.abs(this.posY - Game.player.posY);
			final int distance = Game.distance(dx, dy) >> 8;
			if (distance < 100)
				chance = 4;
			else
				if (distance > 170)
					chance = 9;
				else
					chance = ((170 - distance << 2) + (distance - 100) * 9)
							/ 70;
			if (MathUtil.random(1, 100) % chance == 0)
				return true;
		}
		return false;
	}

    private boolean canSeeUnit(final Unit target, final boolean flag) {
		if (target == null)
			return false;
		int[] pos = new int[] {target.posX, target.posY};
		if (Game.findObstacle(target.posX, target.posY, this.posX, this.posY, 4) != -1)
			return false;
		int mode = 0;
		// Within 20480 the target is always seen. Out to 40960 it is seen only when its direction
		// is within one eighth-turn of facing stats[8].
		if (Game.isWithinRange(this.posX, this.posY, pos[0], pos[1], 40960)) {
			if (Game.isWithinRange(this.posX, this.posY, pos[0], pos[1], 20480))
				return true;
			final int dir = Game.direction(pos[0], pos[1], this.posX, this.posY);
			if (mode != 0) {
				if (Game.findObstacle(pos[0], pos[1], this.posX, this.posY, 4) == -1
							&& dir == this.stats[8])
					return true;
			} else
			if (dir == this.stats[8] || dir == (this.stats[8] - 1 + 8) % 8
						|| dir == (this.stats[8] + 1 + 8) % 8)
				return true;
		}
		return false;
	}

	private boolean isPathBlocked(final int p1) {
		final int x = this.posX;
		final int y = this.posY;
		final int[] pos = this.getWaypointPos(this.animOffsets[p1]);
		final int wx = pos[0];
		final int wy = pos[1];
		final int[] rect = new int[4];
		// The box spans the unit and the waypoint, in units shifted down by 8, widened by 48 on
		// every side.
		rect[0] = ((x < wx?x:wx) >> 8) - 48;
		rect[1] = ((y < wy?y:wy) >> 8) - 48;
		rect[2] = ((x > wx?x:wx) >> 8) + 48;
		rect[3] = ((y > wy?y:wy) >> 8) + 48;
		return pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, rect);
	}

    private int spotPlayerOrAlly() {
		int found = 0;
		// The player is checked before the ally. This returns 0 for none, 1 for the player and 2
		// for the ally, and it also sets the facing and stats[18].
		if (this.canSeeUnit(Game.player, false)) {
			this.updateFacing(Game.player);
			this.stats[18] = Game.player.id;
			found = 1;
		} else
			if (Game.ally != null && this.canSeeUnit(Game.ally, false)) {
				this.updateFacing(Game.ally);
				this.stats[18] = Game.ally.id;
				found = 2;
			}
		return found;
	}

    private void updateAi() {
        Unit u = this;
        int ba = -1;

        // This scan sets ba for the rest of the tick. It is 0 when overlapping a state-14 unit
        // with a higher id, 1 when pushed out by a state-2 unit in phase 0 frame 7, 2 when
        // touching a state-2 unit in phase 39 frames 1 to 3, and -1 otherwise. The first match
        // wins.
        for(Unit u1 = head; u1 != null; u1 = u1.next) {
            if (u1.state == 14 && u1.id > u.id) {
                if (u1.bounds != null && rectsOverlap(u.bounds, u1.bounds)) {
                    ba = 0;
                    break;
                }
            } else if (u1.state == 2 && u1.phase == 0 && u1.frame == 7) {
                if (u1.bounds != null && rectsOverlap(u.bounds, u1.bounds) && u.stats[1] != 0) {
                    if (u.bounds[3] > u1.bounds[3]) {
                        // Shift binds looser than addition, so this is (edge + 16) << 8, turning a
                        // pixel edge into the 8-bit fixed-point posY. An edge of 100 gives 116 <<
                        // 8 = 29696.
                        u.posY = u1.bounds[3] + 16 << 8;
                    } else if (u.bounds[1] < u1.bounds[1]) {
                        u.posY = u1.bounds[1] - 16 << 8;
                    }

                    u.setState2(1, true);
                    ba = 1;
                    break;
                }
            } else if (u1.state == 2 && u1.phase == 39 && u1.frame >= 1 && u1.frame <= 3 && rectsOverlap(u.bounds, u1.bounds)) {
                ba = 2;
                break;
            }
        }

        switch(u.stats[1]) {
            case 0:
            default:
                break;
            case 1:
                if (Game.mode != 9) {
                    int dx = Math.abs(u.posX - Game.player.posX);
                    int dy = Math.abs(u.posY - Game.player.posY);
                    int dist = Game.distance(dx, dy);
                    // 10240 is 40 << 8. Within that distance the unit waits, except in mode 2,
                    // where only phase 3 waits.
                    if (dist <= 10240 && (Game.mode != 2 || u.phase == 3)) {
                        break;
                    }

                    if (Game.findObstacle(u.posX, u.posY, Game.player.posX, Game.player.posY, 84) == -1) {
                        u.stats[7] = 0;
                        u.chaseTarget(Game.player.posX, Game.player.posY, ba);
                    } else if (u.stats[7] % 10 == 0 && Game.findPath(u, Game.targetPoint[0], Game.targetPoint[1])) {
                        u.stats[7] = 0;
                        u.setState2(2, false);
                        u.stats[6] = 210 << 8;
                    } else {
                        u.stats[7]++;
                    }
                }
                break;
            case 2: {
                int dx = Game.player.posX - u.posX;
                int dy = Game.player.posY - u.posY;
                int dist = MathUtil.sqrtFixed(MathUtil.mulFixed(dx, dx) + MathUtil.mulFixed(dy, dy));
                if (ba == 1) {
                    break;
                }

                if (dist > 50 << 8) {
                    if (Game.player.stats[1] != 0 && Game.findObstacle(u.posX, u.posY, Game.player.posX, Game.player.posY, 84) == -1) {
                        u.stats[7] = 0;
                        u.chaseTarget(Game.player.posX, Game.player.posY, ba);
                        break;
                    }
                } else {
                    u.stats[6] = speedForDistance(dist);
                }

                // waypoints2 holds x, y pairs, so length >> 1 is the pair count and waypointIndex
                // << 1 is the x slot. A pair counts as reached within 4 << 8.
                if (u.waypointIndex < u.waypoints2.length >> 1) {
                    u.moveToward(u.waypoints2[u.waypointIndex << 1], u.waypoints2[(u.waypointIndex << 1) + 1], u.stats[6]);
                    if (u.isNear(u.waypoints2[u.waypointIndex << 1], u.waypoints2[(u.waypointIndex << 1) + 1], 4 << 8)) {
                        ++u.waypointIndex;
                    }
                } else {
                    u.waypointIndex = 0;
                    u.setState2(1, true);
                }
                break;
            }
            case 3:
                if (ba != 1) {
                    int startX = u.posX;
                    int startY = u.posY;
                    int dx = Game.player.posX - u.posX;
                    int dy = Game.player.posY - u.posY;
                    int dist = MathUtil.sqrtFixed(MathUtil.mulFixed(dx, dx) + MathUtil.mulFixed(dy, dy));
                    if (dist < 50 << 8) {
                        if (Game.player.stats[1] == 0) {
                            // search for a spot around the player, stepping back from its facing
                            int tries = 0;
                            // x -1 lies off the map, so the first test fails and a spot is drawn
                            int spotX = -1;
                            int spotY = 0;
                            // stats[3] holds one of 8 directions. Shifting by 5 puts it on the
                            // 256-step circle, 32 steps per direction, and each try steps back one
                            // direction.
                            int angle = Game.player.stats[3] << 5;
                            // The loop ends once isPassable returns true or after 25 spots.
                            while (!isPassable(spotX, spotY) && tries < 25) {
                                angle -= 32;
                                if (angle < 0) {
                                    angle += 256;
                                }

                                int heading = angle + MathUtil.random(0, 64);
                                if (heading >= 256) {
                                    heading -= 256;
                                }

                                int radius = MathUtil.random(40 << 8, 40 << 8);
                                spotX = Game.player.posX + MathUtil.mulFixed(MathUtil.cos(heading), radius);
                                // The cosine of a quarter turn minus heading is the sine, so the
                                // spot lies radius away from the player along heading.
                                spotY = Game.player.posY + MathUtil.mulFixed(MathUtil.cos(MathUtil.QUARTER_TURN - heading), radius);
                                ++tries;
                            }

                            // After 25 failed draws the unit keeps its state and does not move
                            // this tick.
                            if (tries < 25) {
                                if (Game.findPath(u, spotX, spotY)) {
                                    u.setState2(2, false);
                                    u.stats[6] = 100 << 8;
                                    break;
                                }
                                u.setState2(1, true);
                            }
                            break;
                        }
                    } else {
                        u.stats[7] = 0;
                        u.chaseTarget(Game.player.posX, Game.player.posY, ba);
                    }

                    if (u.stepTowardTarget()) {
                        u.setState2(1, true);
                        break;
                    }

                    // face the direction of the current step
                    int direction = MathUtil.angle(u.waypoints2[2], u.waypoints2[3]) + 16;
                    if (direction > 255) {
                        direction -= 256;
                    }
                    u.stats[3] = ((direction >> 5) + 4) % 8;
                    u.setPoseFrame(1);
                    u.animator.play(u.frame, -1);

                    // A positive trace means the straight step crossed something, so the move is
                    // undone. A path to the chase target in waypoints2[5] and [6] is then tried on
                    // every tenth blocked tick.
                    if (Game.findObstacle(startX, startY, u.posX, u.posY, 84) > 0) {
                        u.posX = startX;
                        u.posY = startY;
                        if (u.stats[7] % 10 == 0 && Game.findPath(u, u.waypoints2[5], u.waypoints2[6])) {
                            u.stats[7] = 0;
                            u.setState2(2, false);
                            u.stats[6] = 210 << 8;
                        } else {
                            u.stats[7]++;
                            u.setState2(1, true);
                        }
                    }
                }
                break;
        }

        // Damage is applied after movement, whatever the AI state. hurtTimer is only started when
        // it is 0, so repeated hits do not extend it.
        if (ba == 2) {
            Game.damagePlayer(10);
            if (Game.hurtTimer == 0) {
                Game.hurtTimer = 4;
            }
        }

    }

    /**
     * After this call waypoints2 holds [2] and [3] step per tick, [4] speed, [5] and [6] target,
     * [7] arrival radius and [8] distance. The step is the direction scaled by speed: dx 30 << 8
     * and dy 40 << 8 give dist 50 << 8 and a step of 0.6 and 0.8 times speed.
     */
    private void chaseTarget(int x, int y, int behavior) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        int dist = MathUtil.sqrtFixed(MathUtil.mulFixed(dx, dx) + MathUtil.mulFixed(dy, dy));

        int speed = speedForDistance(dist);
        if (this.stats[1] == 2 && Game.findObstacle(this.posX, this.posY, x, y, 84) == -1) {
            this.setState2(3, false);
        }
        // After the call above, a state-2 unit now reads 3 here, so with a clear line it also gets
        // a fresh step.
        if ((this.stats[1] == 1 || this.stats[1] == 3) && dist > 8 << 8) {
            this.setState2(3, false);
            // setState2(3) leaves at least 9 entries, so this length test passes after it.
            if (dist > 0 && (this.waypoints2.length > 8)) {
                this.waypoints2[8] = dist;
                this.waypoints2[4] = speed;
                this.waypoints2[2] = MathUtil.divFixed(MathUtil.mulFixed(dx, speed), dist);
                this.waypoints2[3] = MathUtil.divFixed(MathUtil.mulFixed(dy, speed), dist);
                this.waypoints2[5] = x;
                this.waypoints2[6] = y;
                this.waypoints2[7] = 4 << 8;
            }
        }
        // ba 0 from updateAi halves the step. The arithmetic shift rounds negative steps down.
        if (behavior == 0) {
            this.waypoints2[2] >>= 1;
            this.waypoints2[3] >>= 1;
        }
    }

    final void setState2(int iState, boolean faceTarget) {
        this.stats[1] = iState;
        switch(iState) {
            case 1:
                if (faceTarget) {
                    this.stats[3] = Game.player.stats[3];
                    this.setPoseFrame(0);
                    this.animator.play(this.frame, -1);
                }
                break;
            case 2:
            // States 2 and unlisted values only store the state.
            default:
                return;
            case 3:
                // An array of 9 or more entries keeps its old contents. Only a missing or short
                // one is replaced by zeros.
                if (this.waypoints2 == null || this.waypoints2.length < 9) {
                    this.waypoints2 = null;
                    this.waypoints2 = new int[9];
                    return;
                }
        }
    }

    private void setPoseFrame(int offset) {
        int base = 0;

        switch(this.phase) {
            case 1:
                base = 2;
                break;
            case 3:
                base = 0;
                break;
            case 4:
                base = 1;
        }

        // POSE_ANIMATIONS is read in 16-entry blocks chosen by phase (1, 4, or 3 and anything else). Each
        // block splits into two 8-entry halves by offset and is indexed by direction. Phase 1,
        // offset 1, direction 5 reads entry 32 + 8 + 5 = 45.
        this.frame = POSE_ANIMATIONS[(base << 4) + (offset << 3) + this.stats[3]];
    }

    private void updateMovement() {
        if (Game.mode == 5) {
            return;
        }
        int[] reach;
        (reach = new int[4])[1] = this.bounds[1];
        reach[3] = this.bounds[3] - 10;
        switch(this.stats[1]) {
            case 0:
            default:
                break;
            case 1:
                if (this.stats[0] > 0) {
                    updatePath();
                    // Each frame group collapses to one of two poses by the sign of offsetX.
                    switch(this.frame) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 12:
                        case 13:
                        case 30:
                        case 31:
                            this.frame = this.offsetX < 0 ? 2 : 3;
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 18:
                        case 19:
                        case 34:
                        case 35:
                            this.frame = this.offsetX < 0 ? 6 : 7;
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 24:
                        case 25:
                        case 38:
                        case 39:
                            this.frame = this.offsetX < 0 ? 10 : 11;
                    }

                    this.animator.play(this.frame, -1);
                    reach[0] = this.bounds[0] - 20;
                    reach[2] = this.bounds[2] + 20;
                    // The player must be inside the widened reach and within 40 of its outer edge
                    // on the side given by offsetX's sign, which is within 20 of the unit's own
                    // edge.
                    if (rectsOverlap(reach, Game.player.bounds) && (Game.player.bounds[0] < reach[0] + 40 && this.offsetX < 0 || Game.player.bounds[2] > reach[2] - 40 && this.offsetX > 0)) {
                        // Each pose moves up by 28 to its matching start frame: 2 to 30, 6 to 34,
                        // 10 to 38.
                        switch(this.frame) {
                            case 2:
                            case 3:
                                this.frame = this.frame - 2 + 30;
                                break;
                            case 6:
                            case 7:
                                this.frame = this.frame - 6 + 34;
                                break;
                            case 10:
                            case 11:
                                this.frame = this.frame - 10 + 38;
                        }

                        this.animator.play(this.frame, 1);
                        this.stats[1] = 2;
                        this.resetOffsets();
                        Game.playSound(2, 10, false);
                        // 88 is already above the limit of 20 checked in state 2. So the effect
                        // plays on the first default-branch tick still in reach, and the counter
                        // then restarts at 0 to 5.
                        this.stats[2] = 80 + 8;
                    }
                }
                break;
            case 2:
                reach[0] = this.bounds[0] - 40;
                reach[2] = this.bounds[2] + 40;
                // Once a start animation finishes, 30/31, 34/35 and 38/39 drop to 12/13, 18/19 and
                // 24/25.
                switch(this.frame) {
                    case 30:
                    case 31:
                        if (this.animator.isFinished()) {
                            this.frame = this.frame - 30 + 12;
                            this.animator.play(this.frame, -1);
                        }
                        break;
                    case 34:
                    case 35:
                        if (this.animator.isFinished()) {
                            this.frame = this.frame - 34 + 18;
                            this.animator.play(this.frame, -1);
                        }
                        break;
                    case 38:
                    case 39:
                        if (this.animator.isFinished()) {
                            this.frame = this.frame - 38 + 24;
                            this.animator.play(this.frame, -1);
                        }
                        break;
                    default:
                        if (!rectsOverlap(reach, Game.player.bounds)) {
                            this.stats[1] = 1;
                        } else if (++this.stats[2] > 17 + 3) {
                            this.stats[2] = MathUtil.random(0, 5);
                            Game.playSound(2, -1, false);
                        }
                }
        }

    }

    private void updateFlags() {
        // Once bit 32768 is set, the body runs again only while bit 16384 is also set.
        if ((this.flags & 32768) != 0 && (this.flags & 16384) == 0) {
            return;
        }

        if (this.stats[0] == 6) {
            return;
        }

        if (this.stats[0] == 7) {
            frozen = false;
        }

        // This bit is set before the switch, so types 0 and 2 clear it again and run every call.
        // Unlisted types return with it set and run once. Type 6 returns before this and never
        // sets it.
        this.flags |= 32768;
        if ((this.flags & 8192) != 0) {
            // -4097 is every bit but 4096.
            this.flags &= -4097;
        }
        boolean notify;
        switch(this.stats[0]) {
            case 0:
                this.flags &= -32769;
                return;
            case 1:
            case 2:
            case 4:
            case 5:
                notify = true;
                if (this.stats[0] == 2) {
                    notify = false;
                    this.flags &= -32769;
                }

                if (notify) {
                    if (this.stats[5] > 0) {
                        Game.startSequence(this.stats[5], this.stats[6], this.stats[7], this.stats[8]);
                    } else {
                        Game.postEvent(this.stats[6], this.stats[7], this.stats[8], this.stats[9], -1, -1, -1, -1, -1);
                    }
                }
                break;
            case 7:
                if (this.stats[10] > 0) {
                    // pulse between 40 and 80
                    if (this.stats[10] >= 80) {
                        // stats[11] is the step. A value strictly between 40 and 80 with a step of
                        // 0 stays put.
                        this.stats[11] = -1;
                    } else if (this.stats[10] <= 40) {
                        this.stats[11] = 1;
                    }

                    this.stats[10] += this.stats[11];
                    if (this.stats[6] > 0) {
                        frozen = true;
                        Unit self = this;
                        boolean overlapping = false;
                        int startX = self.posX;
                        int startY = self.posY;

                        Unit other;
                        for(other = head; other != null; other = other.next) {
                            if (other.state == 7 && other.id != self.id && other.bounds != null && rectsOverlap(self.bounds, other.bounds)) {
                                overlapping = true;
                                break;
                            }
                        }

                        // other is null after a full scan, or is the first overlapping state-7
                        // unit when the scan stopped early.
                        self.moveAvoidingUnits(other, startX, startY, 0);
                        if (overlapping) {
                            this.stats[12] = 16711680;
                        } else {
                            this.stats[12] = 65280;
                            if (Game.mode == 21) {
                                Game.postEvent(this.stats[6], this.stats[7], this.stats[8], this.stats[9], -1, -1, -1, -1, -1);
                            }

                            frozen = false;
                        }
                    }
                }
                break;
            case 9:
            case 10:
                this.handleCommand(12, 0);
                if (this.stats[8] == 1) {
                    focus = null;
                    return;
                } else if (this.stats[8] == 2) {
                    focus = this;
                    Game.screen.show(9);
                }

                // This overwrites the focus set for stats[8] == 2 just above.
                if ((focus = this.findLinkedUnit()) != null) {
                    Game.playSound(2, 10, false);
                }
                break;
            case 11:
                // A type-11 zone is a room: the one the player walks into becomes Game.roomId,
                // which bounds the view and the player.
                if (pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                    Game.roomId = this.id;
                }
                break;
            case 13:
                this.steerHorizontal(true);
                break;
            case 14:
                this.steerHorizontal(false);
                break;
            case 15:
                this.steerVertical(true);
                break;
            case 16:
                this.steerVertical(false);
                break;
            default:
                return;
        }

    }

    final Unit findLinkedUnit() {
        Unit u = head;
        Unit best = null;

        for(; u != null; u = u.next) {
            if (u.state == 4 && (u.stats[0] == 10 || u.stats[0] == 9) && u.posY < this.posY && u != focus && (best == null || u.posY > best.posY)) {
                best = u;
            }
        }

        // Only the nearest candidate is tested. If it has stats[8] of 2, the result is null rather
        // than the next one.
        if (best != null && best.stats[8] == 2) {
            best = null;
        }

        return best;
    }

    private void steerHorizontal(boolean vertical) {
        int limitMax = Game.activeUnit.bounds[2];
        int u1 = Game.activeUnit.bounds[1];
        int left = this.bounds[0];
        int u2 = this.bounds[2];
        int fromY = this.bounds[1];
        int toY = this.bounds[3];
        int edge;
        if (vertical) {
            limitMax = Game.activeUnit.bounds[0];
            edge = fromY;
            fromY = toY;
            toY = edge;
        }

        // x of the slope edge at the unit's y
        edge = (u1 - fromY) * (u2 - left) / (toY - fromY) + left;
        // A positive difference pushes the active unit right and a negative one left, in fixed
        // point.
        if (vertical) {
            if (edge > limitMax) {
                Game.activeUnit.posX += edge - limitMax << 8;
            }
        } else if (edge < limitMax) {
            Game.activeUnit.posX += edge - limitMax << 8;
        }

    }

    private void steerVertical(boolean left) {
        int limitMax = Game.activeUnit.bounds[2];
        int edge = this.bounds[0];
        if (left) {
            limitMax = Game.activeUnit.bounds[0];
            edge = this.bounds[2];
        }

        if (left) {
            if (edge > limitMax) {
                Game.activeUnit.posX += edge - limitMax << 8;
            }
        } else if (edge < limitMax) {
            Game.activeUnit.posX += edge - limitMax << 8;
        }

    }

    private void updateTargeting() {
        switch(classifyUnit(this)) {
            case -1:
            default:
                break;
            case 0:
                if (pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds) && !isOnSlope()) {
                    walkwayId = this.id;
                    return;
                }
                // Left by the ladder: back on the ground, as case 1 lets go of a slope.
                if (walkwayId == this.id && !pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                    walkwayId = -1;
                }
                break;
            case 1:
                if (isOnSlope()) {
                    if (slopeId == this.id && !pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                        slopeId = -1;
                    }
                    break;
                } else if (isOnWalkway()) {
                    Unit pending = findById(walkwayId);
                    int[] area = new int[4];
                    // bounds must hold no more than 4 entries to fit area.
                    System.arraycopy(this.bounds, 0, area, 0, this.bounds.length);
                    area[0] -= 5;
                    if ((this.mirrored && Game.player.bounds[0] < this.bounds[0] + 16 || !this.mirrored && Game.player.bounds[2] > this.bounds[2] - 16) && Game.player.bounds[1] < this.bounds[1] + 16 && (Game.player.stats[3] == (this.mirrored ? 4 : 0) || Game.player.stats[3] == 6)) {
                        // Addition binds before the shift, so this is the middle y. 100 and 140
                        // give 120.
                        area[3] = this.bounds[1] + this.bounds[3] >> 1;
                    } else if ((this.mirrored && Game.player.bounds[2] > this.bounds[2] - 16 || !this.mirrored && Game.player.bounds[0] < this.bounds[0] + 16) && Game.player.bounds[3] > this.bounds[3] - 16 && (Game.player.stats[3] == (this.mirrored ? 0 : 4) || Game.player.stats[3] == 2)) {
                        area[1] = this.bounds[1] + this.bounds[3] >> 1;
                    } else {
                        // A zero-height area means the promotion below cannot match.
                        area[1] = 0;
                        area[3] = 0;
                    }

                    // From the walkway onto the slope: the id moves from walkwayId to slopeId.
                    if (rectsOverlap(pending.bounds, area) && pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, area)) {
                        slopeId = this.id;
                        walkwayId = -1;
                    }
                    return;
                }
                break;
            case 2:
                if (pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                    ladderId = this.id;
                } else if (ladderId == this.id) {
                    // Off the end of the ladder: think() lets the climb end (frame 290).
                    ladderId = -1;
                }
                break;
        }

    }

    static void resetTargets() {
        walkwayId = -1;
        slopeId = -1;
        ladderId = -1;
    }

    private static boolean isOnWalkway() {
        return walkwayId >= 0;
    }

    private static boolean isOnSlope() {
        return slopeId >= 0;
    }

    private static boolean isOnLadder() {
        return ladderId >= 0;
    }

    private boolean isRallying() {
        return this.phase == 1 && (this.state == 1 || this.state == 2);
    }

    /**
     * This returns 2, 0, 1 or -1 by state, frame and animSequence. Only these values reach the
     * switch in updateTargeting.
     */
    private static int classifyUnit(Unit u) {
        if (u.state == 2 && u.frame == 14) {
            return 2;
        } else{
            return u.state == 1 && (u.animSequence == 36 || u.animSequence == 53 || u.animSequence == 54 || u.animSequence == 46 || u.animSequence == 44 || u.animSequence == 56 || u.animSequence == 57)?0:(u.state == 1 && u.animSequence == 39?1:-1);
        }
    }

    private boolean isOnWalkwayAt(int x, int y) {
        for(Unit u = head; u != null; u = u.next) {
            if (classifyUnit(u) == 0 && pointInRect(x, y, u.bounds)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkPath(int x, int y, int dir) {
        // This is true only when all four corners of a 12 by 8 box around the point lie inside
        // type-0 units.
        if (this.isOnWalkwayAt(x - 6, y - 4) && this.isOnWalkwayAt(x + 6, y - 4) && this.isOnWalkwayAt(x - 6, y + 4) && this.isOnWalkwayAt(x + 6, y + 4)) {
            return true;
        } else {
            Unit u = findById(walkwayId);
            // Otherwise posY is snapped 5 pixels inside the walkway's bottom or top edge by
            // the sign of dir. A dir of 0 leaves it.
            if (dir > 0) {
                this.posY = u.bounds[3] - 5 << 8;
            } else if (dir < 0) {
                this.posY = u.bounds[1] + 5 << 8;
            }

            return false;
        }
    }

    private void startPath() {
        if (this.stats[1] > 0) {
            this.target = findById(this.stats[1]);
            this.initPath();

            for(int index = 0; index < 6; ++index) {
                waypoints[index][0] = 0;
                waypoints[index][1] = 0;
            }

            waypointCount = 0;
            cacheCount = -1;
            Unit linkedUnit;
            // Without a linked unit, at least one waypoint unit is spawned, and more while fewer
            // than 6 exist and advanceWaypoint allows.
            if ((linkedUnit = findById(this.stats[2])) == null) {
                do {
                    this.spawnWaypointUnit();
                } while(waypointCount < 6 && this.advanceWaypoint(1, false));

                this.stats[0] = 0;
            } else {
                Game.postEvent(139, linkedUnit.id, this.id, -1, -1, -1, -1, -1, -1);
                this.recordWaypoint();
                // The single recorded waypoint is kept, but the count restarts at 0.
                waypointCount = 0;
                this.stats[0] = 1;
            }
        } else {
            // A non-positive stats[1] is stored negated as pathLength.
            this.pathLength = -this.stats[1];
        }

        cacheMisses = -1;
    }

    private void advancePath() {
        switch(this.stats[0]) {
            case 0:
            default:
                break;
            case 1:
                this.stats[0] = 2;
                break;
            case 2:
                if (waypointCount < 6) {
                    waypoints[waypointCount] = computeTarget();
                    if (waypointCount > 0 && !Game.player.isTypeGroupC()) {
                        // This stores the same array object in both slots, so a later write to one
                        // shows in the other.
                        waypoints[waypointCount] = waypoints[waypointCount - 1];
                        return;
                    }
                } else {
                    // No row is written at a count of 6 or more.
                    waypointCount = 6;
                }
        }

    }

    /**
     * waypointCount must be below 6 on entry, since only 6 rows exist. The clamp holds it at 6
     * after the sixth.
     */
    private void recordWaypoint() {
        waypoints[waypointCount][0] = this.posX;
        waypoints[waypointCount][1] = this.posY;
        ++waypointCount;
        if (waypointCount > 6) {
            waypointCount = 6;
        }

        int node = this.currentNode;
        int nextIndex;
        int heading;
        if ((nextIndex = this.nextWaypointIndex(1, false)) > 0) {
            int[] from = this.getWaypointPos(this.animOffsets[node]);
            int[] to = this.getWaypointPos(this.animOffsets[nextIndex]);
            heading = Game.distance(to[0] - from[0], to[1] - from[1]);
        } else {
            heading = -1;
        }

        // cacheCount keeps the heading from the current node to the next, or -1 when there is
        // none.
        cacheCount = heading;
    }

    final void spawnWaypointUnit() {
        this.recordWaypoint();
        // recordWaypoint has already counted this point, so the 1-based count goes in the last
        // entry. posX >> 8 gives pixels.
        int[] def = new int[]{17, -4, this.posX >> 8, this.posY >> 8, 4, 19, 0, -this.pathLength, waypointCount};
        Unit u = createFromData(def);
        u.initialize();
    }

    static void setRallyTarget(int index) {
        // The stored value is one less: an index of 3 stores 2.
        cacheMisses = index - 1;
    }

    /**
     * Returns true when the step is refused, after putting the player back at (x, y). Needs
     * waypointCount from 1 to 5, since it reads the previous waypoint and writes the next slot.
     */
    private static boolean tryPathStep(int x, int y) {
        int[] pair = computeTarget();
        for (Unit head = Unit.head; head != null; head = head.next) {
            // Only units in state 7, or in state 4 with stats[0] of 0 and flag 4096 set, can block
            // the path. All other units are skipped.
            if (head.state != 7 && (head.state != 4 || head.stats[0] != 0 || (head.flags & 4096) == 0)) {
                continue;
            }
            int[] hitBox = new int[4];
            // Positions are fixed point with 8 fractional bits, so they are shifted right by 8 to
            // compare with bounds in whole pixels. The box grows by 8 pixels on each side so the
            // path keeps clear of the edge.
            hitBox[0] = head.bounds[0] - 8;
            hitBox[1] = head.bounds[1] - 8;
            hitBox[2] = head.bounds[2] + 8;
            hitBox[3] = head.bounds[3] + 8;
            if (Game.lineIntersectsRect(hitBox,
                    waypoints[waypointCount - 1][0] >> 8,
                    waypoints[waypointCount - 1][1] >> 8,
                    pair[0] >> 8,
                    (pair[1] >> 8) - 28)) {
                Game.player.posX = x;
                Game.player.posY = y;
                return true;
            }
        }
        // The slot is filled but waypointCount is not advanced here, so a refused step is
        // overwritten on the next try.
        waypoints[waypointCount] = pair;
        // A step longer than 120% of cacheCount is refused. The math is integer: a cacheCount of
        // 100 allows up to 120.
        if (Game.distance(waypoints[waypointCount][0] - waypoints[waypointCount - 1][0],
                waypoints[waypointCount][1] - waypoints[waypointCount - 1][1]) > cacheCount * 6 / 5) {
            Game.player.posX = x;
            Game.player.posY = y;
            return true;
        }
        return false;
    }

    /**
     * Offsets are in the same fixed point: 2304 is 9 pixels down, 5376 is 21 pixels sideways and
     * 3584 is 14 pixels down. Any stats[3] outside 0 to 7 keeps the default point, 9 pixels below
     * the player.
     */
    private static int[] computeTarget() {
        int[] point = new int[2];
        point[0] = Game.player.posX;
        point[1] = Game.player.posY + 2304;
        switch (Game.player.stats[3]) {
            case 0:
            case 1:
            case 7:
                point[0] = Game.player.posX - 5376;
                break;
            case 2:
                point[1] = Game.player.posY;
                break;
            case 3:
            case 4:
            case 5:
                point[0] = Game.player.posX + 5376;
                break;
            case 6:
                point[1] = Game.player.posY + 3584;
                break;
            default:
                break;
        }
        return point;
    }

    final void initialize() {
        int kind;
        int index;
        switch (state) {
            case -5:
                if (animator == null) {
                    if (sprites[phase] != null) {
                        animator = new Animator(sprites[phase], screenX, screenY);
                        animator.play(frame, -1);
                    }
                }

                getBounds();
                break;
            case -4:
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    animator.play(frame, 1);
                }

                getBounds();
                break;
            case -3:
                return;
            case 0:
                return;
            case 1:
                getBounds();
                // bounds holds left, top, right and bottom, so width and height are the
                // differences. A zero right or bottom edge means nothing is marked.
                if (bounds[2] != 0
                        && bounds[3] != 0) {
                    // For phase 26, sequence 40 marks with code 68 and sequence 41 marks nothing.
                    if (phase == 26
                            && (animSequence == 40 || animSequence == 41)) {
                        if (animSequence == 40) {
                            Game.markArea(bounds[0], bounds[1],
                                    bounds[2] - bounds[0],
                                    bounds[3] - bounds[1], (byte) 68);
                        }
                        break;
                    }

                    Game.markArea(bounds[0], bounds[1],
                            bounds[2] - bounds[0],
                            bounds[3] - bounds[1], (byte) 64);
                }
                break;
            case 2:
                if (animator == null) {
                    // the top four bits pick the sprite table, the rest is the index into it
                    kind = (phase & 0xf0000000);
                    kind >>>= 28;
                    index = phase & 0x0fffffff;
                    if (kind == 0) {
                        animator = new Animator(sprites[index], screenX, screenY);
                    } else if (kind == 1) {
                        animator = new Animator(Game.hudSprites[index], screenX, screenY);
                    }
                    animator.play(frame, -1);
                    // Phase is compared raw here and below, so these checks match only when its
                    // top four bits, and so the table choice, are zero.
                    if (phase == 39) {
                        animator.setFrame(
                                MathUtil.random(0, animator.sprite.frameCount(frame) - 1));
                    }
                }

                if (phase == 26
                        || phase == 1
                        || phase == 39
                        || phase == 0
                        || phase == 18
                        || phase == 27) {
                    getBounds();
                    if (phase == 0 && frame == 12) {
                        if (bounds[2] != 0 && bounds[3] != 0) {
                            Game.markArea(bounds[0], bounds[1],
                                    bounds[2] - bounds[0],
                                    bounds[3] - bounds[1], (byte) 64);
                        }
                        break;
                    }
                }
                break;
            case 3:
                return;
            case 4:
                // The position is shifted to pixels, and stats[1] and stats[2] give the width and
                // height of the marked area.
                if (stats[0] == 3) {
                    Game.markArea(posX >> 8, posY >> 8, stats[1],
                            stats[2], (byte) 32);
                } else if (stats[0] == 4) {
                    Game.markArea(posX >> 8, posY >> 8, stats[1],
                            stats[2], (byte) 64);
                    // Code 4 is marked only once. Clearing stats[0] sends later updates to the
                    // next branch, which marks only while flag 16384 is set.
                    stats[0] = 0;
                } else if (stats[0] == 0) {
                    if ((flags & 16384) != 0) {
                        Game.markArea(posX >> 8, posY >> 8, stats[1],
                                stats[2], (byte) 4);
                    }
                } else if (stats[0] == 17) {
                    Game.markArea(posX >> 8, posY >> 8, stats[1],
                            stats[2], (byte) 16);
                } else if (stats[0] == 18) {
                    Game.markArea(posX >> 8, posY >> 8, stats[1],
                            stats[2], (byte) 8);
                }
                break;
            case 5:
            case 6:
                // The shared overlay is replaced on every update in these states.
                Game.cursor = new Animator(Game.hudSprites[21], 0, 0);
                getBounds();
                if (animator == null) {
                    animator = new Animator(effectSprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                if (animator == null) {
                    return;
                }
                break;
            case 7:
                getBounds();
                if (animator == null) {
                    animator = new Animator(effectSprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                // stats[1] is reset on every update and set to 1 only while following a unit whose
                // id is in stats[2].
                stats[1] = 0;
                if (stats[2] > 0 && phase == 1) {
                    target = Unit.findById(stats[2]);
                    initPath();
                    stats[1] = 1;
                    desiredSpeed = 1024;
                }
                break;
            default:
                break;
            case 12:
                getBounds();
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                // Here the id comes from stats[0], and the speed is twice that of state 7.
                stats[1] = 0;
                if (stats[0] > 0) {
                    target = Unit.findById(stats[0]);
                    initPath();
                    stats[1] = 1;
                    desiredSpeed = 2048;
                }
                break;
            case 13:
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    refreshAnim();
                }

                // The overlays are created once and reused, but their sequences restart on every
                // update in this state.
                if (Game.primaryOverlay == null) {
                    Game.primaryOverlay = new Animator(Game.hudSprites[21], 0, 0);
                }

                if (Game.secondaryOverlay == null) {
                    Game.secondaryOverlay = new Animator(Game.hudSprites[21], 0, 0);
                }

                Game.primaryOverlay.playSequence(7, 1, true);
                Game.secondaryOverlay.playSequence(6, 1, true);
                getBounds();
                stats[1] = 3072;
                // -1 in either coordinate means no checkpoint. The unit keeps its own position
                // unless both coordinates are set.
                if (Game.checkpointX != -1 && Game.checkpointY != -1) {
                    posX = Game.checkpointX;
                    posY = Game.checkpointY;
                }

                active = false;
                stats[23] = 100;
                break;
            case 14:
                getBounds();
                if (animator == null) {
                    animator = new Animator(effectSprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                if (animator == null) {
                    return;
                }
                break;
            case 15:
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                getBounds();
                stats[2] = 4;
                // Frames come in groups of 16, and the group number is kept.
                stats[17] = frame / 16;
                if (Game.respawnX != -1 && Game.respawnY != -1) {
                    posX = Game.respawnX;
                    posY = Game.respawnY;
                }
                break;
            case 16:
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                if (phase == 31 && frame <= 127) {
                    // Frames below 128 form eight groups of 16, and stats[15] picks the offset
                    // within the group. For example, frame 37 is group 2, and case 1 turns it into
                    // 2*16+12 = 44. Values 5 and 6 leave the frame as it was, but the sequence
                    // restarts either way.
                    stats[14] = frame / 16;
                    switch (stats[15]) {
                        case 0:
                        case 7:
                        case 8:
                        case 9:
                            stats[1] = 2457;
                            frame = (stats[14] << 4) + 4;
                            stats[2] = 0;
                            break;
                        case 1:
                            stats[1] = -1228;
                            frame = (stats[14] << 4) + 12;
                            stats[2] = 1;
                            break;
                        case 2:
                            stats[0] = -2457;
                            frame = (stats[14] << 4) + 8;
                            stats[2] = 0;
                            break;
                        case 3:
                            stats[0] = 2457;
                            frame = stats[14] << 4;
                            stats[2] = 0;
                            break;
                        case 4:
                            stats[1] = 2633;
                            frame = (stats[14] << 4) + 4;
                            stats[2] = 0;
                            break;
                        case 6:
                            stats[2] = 2;
                    }

                    animator.play(frame, -1);
                } else if (phase == 31 && frame == 146) {
                    stats[2] = 0;
                    stats[14] = 101;
                } else if (phase == 31 && frame >= 181) {
                    stats[2] = 0;
                    stats[14] = 8;
                    stats[1] = 2457;
                } else if (phase == 35) {
                    stats[2] = 0;
                    stats[14] = 102;
                }

                getBounds();
                break;
            case 17:
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                startPath();
                break;
            case 18:
            case 19:
                if (animator == null) {
                    animator = new Animator(sprites[phase], screenX, screenY);
                    animator.play(frame, -1);
                }

                getBounds();
        }

    }

	private void updateState() {
		if (animator != null && !Game.animationFrozen) {
			animator.advance(Game.frameTime);
		}

		if (!dead) {
			// A visible unit outside suspension updates only states 5 and 6, and only in mode 9;
			// everything else runs the full dispatch below.
			if (locked && !Game.suspended) {
				if (Game.mode == 9) {
					switch (state) {
						case 5:
							think();
							break;
						case 6:
							updateGuard();
							break;
						default:
							break;
					}
				}
			} else {
				dispatch:
				switch (state) {
					case -5:
						advanceStep();
						break;
					case -4:
						updateSpray();
						break;
					case -3:
						updateShot();
						break;
					case -1:
						unlink();
						break;
					case 2:
						refreshSolidBounds();
						// A finished animation returns the unit to -1, and the next update unlinks
						// it.
						if (animator.isFinished()) {
							state = -1;
						}

						if (phase == 36 && MathUtil.ticks % 10 == 0) {
							// Cycles the variant 0, 1, 2 every 10 ticks.
							animator.sprite.setVariant((animator.sprite.getVariant() + 1) % 3);
						}
						break;
					case 4: {
						// Counted even while triggers are disabled.
						++Game.triggerCount;
						if (!Game.triggersDisabled) {
							// Recorded once: after this stats[14] no longer equals -20. Below, a
							// positive stats[14] is looked up as a unit id.
							if (stats[6] == 178 && stats[14] == -20) {
								stats[16] = posX >> 8;
								stats[14] = Game.tick;
							}

							if ((flags & 0x1000) != 0) {
								if (stats[0] == 10) {
									// Type 10 moves 2457 (about 9.6 pixels) per tick, and its box
									// is rebuilt around the new position below.
									posY -= 2457;
								}

								if (stats[0] == 12) {
									if (Game.respawnRequested) {
										spawnAtOverlap();
									}
									break;
								}

								if (Game.player != null && stats[0] == 5 && Game.player.stats[1] == 6) {
									break;
								}

								Unit handler = null;
								if (stats[14] > 0) {
									handler = findById(stats[14]);
								}

								if (handler != null) {
									// Centres the trigger box, stats[1] wide and stats[2] tall in
									// pixels, on the handler. Example: handler at x 100 and width
									// 40 give 80..120; posX becomes the left edge in fixed point.
									bounds[0] = (handler.posX >> 8) - (stats[1] >> 1);
									bounds[1] = (handler.posY >> 8) - (stats[2] >> 1);
									bounds[2] = (handler.posX >> 8) + (stats[1] >> 1);
									bounds[3] = (handler.posY >> 8) + (stats[2] >> 1);
									this.posX = handler.posX - ((stats[1] >> 1) << 8);
									this.posY = handler.posY - ((stats[2] >> 1) << 8);

									// Shifts the box down by the handler's own height while the
									// handler is in state 16 at frame 146.
									if (handler.state == 16 && handler.frame == 146) {
										int deltaHeight = handler.bounds[3] - handler.bounds[1];
										this.posY += deltaHeight << 8;
										bounds[1] += deltaHeight;
										bounds[3] += deltaHeight;
									}
								}

								if (stats[0] == 10) {
									bounds[0] = (this.posX >> 8) - (stats[1] >> 1);
									bounds[1] = (this.posY >> 8) - (stats[2] >> 1);
									bounds[2] = (this.posX >> 8) + (stats[1] >> 1);
									bounds[3] = (this.posY >> 8) + (stats[2] >> 1);
								}

								Unit positionUnit = null;
								if (stats[4] > 0) {
									positionUnit = findById(stats[4]);
								} else if (12 == Game.controlMode) {
									positionUnit = Game.playerCraft;
								} else if (19 == Game.controlMode) {
									positionUnit = Game.playerRider;
								}

								if (positionUnit != null) {
									// When the craft is in state 3, only triggers with stats[6]
									// 100 and stats[8] 257 still react.
									if (positionUnit == Game.playerCraft && Game.playerCraft.stats[2] == 3
											&& (stats[6] != 100 || stats[8] != 257)) {
										break;
									}
								} else {
									positionUnit = Game.player;
								}

								int px = positionUnit.posX >> 8;
								int py = positionUnit.posY >> 8;
								// Leaving the box clears bit 0x8000 (-32769 is its complement);
								// inside it, modes 1 and 2 fire only if bit 0x4000 is set.
								if (px < bounds[0]) {
									flags &= -32769;
									break;
								} else if (px > bounds[2]) {
									flags &= -32769;
									break;
								} else if (py < bounds[1]) {
									flags &= -32769;
									break;
								} else if (py > bounds[3]) {
									flags &= -32769;
									break;
								} else if ((Game.mode != 2 && Game.mode != 1) || (flags & 16384) != 0) {
									updateFlags();
								}
							}
						}
						break;
					}
					case 5:
						think();
						break;
					case 6:
						updateGuard();
						break;
					case 7:
						updateBehavior();
						break;
					case 12:
						updateMovement();
						break;
					case 13: {
						if (Game.respawnRequested) {
							spawnAtOverlap();
						}

						if (hasFlag(7)) {
							++stats[11];
						}

						if (stats[2] == 10) {
							if (!isOnScreen()) {
								// Follows the rider at a fixed offset of 6318 (about 24.7 pixels).
								posY = Game.playerRider.posY + 6318;
							}
							break;
						}

						if ((stats[24] == 1 || stats[24] == 2) && Game.mode != 2 && stats[2] != 3) {
							Game.markPosition(Game.playerCraft.screenX, Game.playerCraft.screenY);
							if (Game.confirmPressed() || MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
								active = !active;
								if (!active) {
									stopPlayback();
								} else {
									triggerAlert(false);
								}
							}
						}

						if (Game.isRunning()) {
							if (stats[7] > 0) {
								--stats[7];
							}

							int i1 = frame;
							Unit unit1 = findTarget();
							int side;
							if (Game.playerRider != null && stats[2] != 4 && stats[2] != 5 && stats[2] != 6
									&& Game.playerRider.stats[2] != 5 && Game.playerRider.stats[2] != 6
									&& Game.playerRider.stats[2] != 7 && rectsOverlap(bounds, Game.playerRider.bounds)
									&& (side = chooseDirection(Game.playerRider)) != -1) {
								Game.playSound(1, 11, false);
								Game.vibrate(300);
								balanceSpeed(Game.playerRider);
								// Sides 3, 4, 10 and 11 start the capture struggle instead of a
								// bump; all other sides cost 20 health, or 10 for sides 6 to 8,
								// unless the rider is still in its own cooldown.
								if (side != 3 && side != 4 && side != 10 && side != 11) {
									if (Game.playerRider.stats[7] <= 0 && Game.playerRider.stats[12] == 0) {
										if (side != 6 && side != 7 && side != 8) {
											Game.playerRider.stats[13] -= 20;
											Game.adjustHealth(-20, 0);
										} else {
											Game.playerRider.stats[13] -= 10;
											Game.adjustHealth(-10, 0);
										}
									}

									if (side == 2 || side == 5 || side == 8 || side == 11) {
										Game.playerRider.stats[12] = 4;
									} else if (side == 3 || side == 6 || side == 9 || side == 12) {
										Game.playerRider.stats[12] = 3;
									}

									Game.playerRider.setAttack(2);
									if (stats[9] <= 0) {
										stats[9] = side;
										stats[10] = 0;
									}
								} else if (Game.playerRider.stats[13] > -100) {
									stats[2] = 4;
									Game.playerRider.setAttack(5);
									if (side == 9 || side == 10 || side == 11) {
										direction = 0;
										// Struggle length grows with the free room behind the
										// rider, one step per 15 pixels (3840) plus 3. Example: 60
										// pixels of room gives 60*256/3840 + 3 = 7, and a timer of
										// 7*10/6 = 11.
										struggleSteps = ((Game.edgeX(false, this) << 8) - (Game.playerRider.bounds[2] << 8)) / 3840 + 3;
									} else {
										direction = 1;
										struggleSteps = ((Game.playerRider.bounds[0] << 8) - (Game.edgeX(true, this) << 8)) / 3840 + 3;
									}

									frame2 = 0;
									Game.playerRider.stats[12] = 0;
									Game.startTimer(4, struggleSteps * 10 / 6, 0, 200);
								}

								Game.playerRider.markHit(side, false);
								this.markHit(side, true);
								// Blocks the steering-driven velocity below for 5 ticks so the
								// bounce from resolveContact is not overwritten at once.
								stats[7] = 5;
							}

							switch (stats[2]) {
								case 0:
									if (stats[1] < 0) {
										stats[1] += 102;
									}
									break;
								case 2:
									if (Math.abs(stats[1]) < 102) {
										stats[1] = 0;
									} else if (stats[1] > 0) {
										stats[1] -= 102;
									} else if (stats[1] < 0) {
										stats[1] += 102;
									}
									++stats[16];
									if (stats[1] > 0 && stats[16] <= 12) {
										break;
									}

									stats[1] = 0;
									stats[2] = 0;
									break;
								case 3:
									steer(0, 34);
									addSpeed(false, 0, 34);
									++stats[16];
									if ((stats[0] == 0 && stats[1] == 0) || stats[16] > 50) {
										Game.postEvent(100, 0, resetEffect, -1, -1, -1, -1, -1, -1);
									}
									break;
								case 4:
									unit1 = Game.playerRider;
									if (frame < 8) {
										++frame;
										refreshAnim();
									} else if (frame > 8) {
										--frame;
										refreshAnim();
									}

									stats[15] = 0;
									if (Game.timerRunning()) {
										int velX = direction == 0 ? 384 : -384;
										if (direction == 0 && (MathUtil.isKeyPressed(12) || MathUtil.isKeyPressed(4) || Game.actionPressed())) {
											// Each press pushes frame2 five ticks into the
											// negative, and each negative tick pulls toward velX;
											// with no presses the push reverses.
											frame2 -= 5;
										} else if (direction == 1 && (MathUtil.isKeyPressed(10) || MathUtil.isKeyPressed(3) || Game.actionPressed())) {
											frame2 -= 5;
										}

										if (frame2 < 0) {
											stats[0] = velX;
											++frame2;
										} else {
											stats[0] = -velX;
										}

										stats[1] = 3072;
										int posXBruh = posX;
										int refX = (bounds[2] - bounds[0]) / 2 << 8;
										if (direction == 0) {
											// Keeps the unit one rider width from the rider; if
											// that would cross the edge margin of 768 (3 pixels),
											// the unit stays put and the rider is placed relative
											// to it instead.
											posX = Game.playerRider.posX - (Game.playerRider.bounds[2] - Game.playerRider.bounds[0] << 8);
											if (posX - refX < (Game.edgeX(true, this) << 8) + 768) {
												posX = posXBruh;
												Game.playerRider.posX = posX + (Game.playerRider.bounds[2] - Game.playerRider.bounds[0] << 8);
											}
										} else if (direction == 1) {
											posX = Game.playerRider.posX + (Game.playerRider.bounds[2] - Game.playerRider.bounds[0] << 8);
											if (posX + refX > (Game.edgeX(false, this) << 8) - 768) {
												posX = posXBruh;
												Game.playerRider.posX = posX - (Game.playerRider.bounds[2] - Game.playerRider.bounds[0] << 8);
											}
										}

										posY -= stats[1];
										Game.playerRider.stats[0] = stats[0];
										Game.playerRider.stats[1] = stats[1];
										// Nudges the rider's vertical speed by 204 per tick to
										// close the gap to this unit.
										if (Game.playerRider.posY - stats[1] > posY) {
											Game.playerRider.stats[1] += 204;
										} else {
											Game.playerRider.stats[1] -= 204;
										}

										if (stats[9] <= 0) {
											if (direction == 0) {
												stats[9] = 14;
												stats[10] = 0;
											} else if (direction == 1) {
												stats[9] = 13;
												stats[10] = 0;
											}
										}
										// Leaves the whole state switch, not just the inner one,
										// so none of the shared code below runs while the struggle
										// timer is running; the positions set above are final for
										// the tick.
										break dispatch;
									}

									fireLock = false;
									if (Game.timerSucceeded()) {
										stats[2] = 5;
										Game.playerRider.setAttack(6);
										Game.playerRider.stats[13] = -100;
										Game.adjustHealth(-100, 0);
										// A successful capture notifies every state-4 unit whose
										// stats[6] is 178 with command 12.
										for (Unit unit = head; unit != null; unit = unit.next) {
											if (unit.state == 4 && unit.stats[6] == 178) {
												unit.handleCommand(12, 0);
											}
										}
									} else {
										stats[2] = 6;
										Game.playerRider.setAttack(7);
									}

									stats[16] = 0;
									break;
								case 5:
									stats[0] = 0;
									++stats[16];
									if (stats[16] > 30) {
										stats[2] = 0;
									}
									break;
								case 6:
									if (direction == 0) {
										stats[0] = -1280;
									} else if (direction == 1) {
										stats[0] = 1280;
									}

									if (Math.abs((posX >> 8) - anchorX) < 5) {
										stats[0] = 0;
									}

									++stats[16];
									if (stats[16] > 30) {
										stats[2] = 0;
									}
									break;
								case 7: {
									boolean settled = true;
									// Snaps to the dock x once within 1024 (4 pixels); the y
									// target is 4096 (16 pixels) past the pad.
									if (Math.abs(posX - stats[19]) < 1024) {
										posX = stats[19];
										stats[0] = 0;
									} else if (posX < stats[19]) {
										stats[0] += 102;
										settled = false;
									} else {
										stats[0] -= 102;
										settled = false;
									}

									Unit dest = findById(stats[20]);
									if (posY > dest.posY + 4096) {
										stats[1] += 102;
										settled = false;
									} else {
										posY = dest.posY + 4096;
										stats[1] = 2457;
									}

									if (settled) {
										stats[15] = 0;
										frame = 8;
										refreshAnim();
										if (stats[21] > 0) {
											if (!Game.timerRunning()) {
												Game.startTimer(5, 10, 2, Constants.TIMER_LENGTH / 2);
												stats[2] = 8;
												Game.overlayAnimation = new Animator(sprites[32], screenX, screenY + (bounds[3] - bounds[1]) / 2);
												Game.overlayAnimation.play(7, -1);
											}
											break;
										}

										stats[1] = 3072;
										stats[16] = 0;
										stats[23] = 100;
										stats[2] = 9;
									}
									break;
								}
								case 8:
									if (!Game.timerRunning()) {
										if (Game.timerSucceeded()) {
											stats[1] = 3072;
											stats[16] = 0;
											stats[23] = 100;
											stats[2] = 9;
										} else {
											stats[2] = 2;
											stats[16] = 0;
											timer = 10;
										}
									}
									break;
								case 9:
									++stats[16];
									// Accelerates for the first half of |stats[21]| ticks (capped
									// at 6144) and then slows to 3072; stats[23] rises and falls
									// with it. Example: 30 gives 14 ticks up, and the ride ends
									// after tick 31.
									if (stats[16] < Math.abs(stats[21]) / 2) {
										stats[1] += 306;
										if (stats[1] > 6144) {
											stats[1] = 6144;
										}

										++stats[23];
									} else {
										stats[1] -= 204;
										if (stats[1] < 3072) {
											stats[1] = 3072;
										}

										--stats[23];
									}

									if (stats[16] > Math.abs(stats[21])) {
										frame = 8;
										refreshAnim();
										stats[1] = 3072;
										stats[16] = 0;
										stats[23] = 100;
										stats[2] = 0;
										timer = 10;
										Game.playSound(2, 11, false);
										Game.vibrate(300);
									}
									break;
								default:
									break;
							}

							// Keeps the speed from before steering and collision so the wake test
							// below can tell whether this tick sped up or slowed down.
							stats[6] = stats[1];
							if (stats[2] == 0) {
								alternate = true;
								if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) && !Game.decreaseHeld()) {
									if (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10) && !Game.increaseHeld()) {
										if (stats[15] < 0) {
											++stats[15];
										} else if (stats[15] > 0) {
											--stats[15];
										}
									} else {
										Game.primaryOverlay.playSequence(7, 1, true);
										if (stats[15] < 10) {
											++stats[15];
										}
									}
								} else {
									Game.secondaryOverlay.playSequence(6, 1, true);
									if (stats[15] > -10) {
										--stats[15];
									}
								}

								// Maps the steering counter (-10..10) to frames 4..12 around the
								// neutral frame 8. Example: stats[15] = 5 gives frame 10, and -10
								// gives frame 4.
								if (Math.abs(stats[15]) < 2) {
									frame = 8;
								} else if (Math.abs(stats[15]) < 4) {
									frame = 8 + stats[15] / Math.abs(stats[15]);
								} else if (Math.abs(stats[15]) < 7) {
									frame = 8 + 2 * (stats[15] / Math.abs(stats[15]));
								} else if (Math.abs(stats[15]) < 10) {
									frame = 8 + 3 * (stats[15] / Math.abs(stats[15]));
								} else {
									frame = 8 + 4 * (stats[15] / Math.abs(stats[15]));
								}

								if (i1 != frame) {
									refreshAnim();
								}

								if (stats[7] <= 0) {
									int i2 = frame - 8;
									// |frame - 8| is at most 4, so the last angleStep entry is
									// never read. Example: speed 3072 at frame 10 gives
									// -3072*30/100 = -921, and the sign of i2 keeps it at -921.
									stats[0] = -Math.abs(stats[1]) * angleStep[Math.abs(i2)] / 100;
									if (i2 != 0) {
										stats[0] *= Math.abs(i2) / i2;
									}
								}

								// Speed relaxes toward the cruise value 3072 (12 pixels per tick)
								// in steps of 102 and snaps once within one step.
								if (Math.abs(stats[1] - 3072) < 102) {
									stats[1] = 3072;
								} else if (stats[1] > 3072) {
									stats[1] -= 102;
								} else if (stats[1] < 3072) {
									stats[1] += 102;
								}
							}

							stats[3] = posX;
							stats[4] = posY;
							int oldX = posX;
							int oldY = posY;
							if (Game.slowMotion) {
								// Slow motion moves only 40 percent of the velocity; the division
								// truncates toward zero, so speeds of 1 or 2 move nothing.
								posX += stats[0] * 40 / 100;
								posY -= stats[1] * 40 / 100;
							} else {
								posX += stats[0];
								posY -= stats[1];
							}

							int movedX = posX;
							// Counts as a crash only when collide pushed the unit sideways; a hit
							// with no horizontal correction costs neither speed nor health.
							if (moveAvoiding(unit1, oldX, oldY) && posX != movedX) {
								if (stats[1] >= 204) {
									stats[1] -= 204;
								} else {
									stats[1] = 0;
								}

								if (stats[1] > 1536) {
									Game.adjustHealth(-2, 1);
									if (stats[9] <= 0) {
										if (stats[0] > 0) {
											stats[9] = 14;
											stats[10] = 0;
										} else if (stats[0] < 0) {
											stats[9] = 13;
											stats[10] = 0;
										}
									}
								} else if (stats[1] > 0) {
									Game.adjustHealth(-1, 1);
								}
							}

							if (Game.mode == 0 && stats[2] == 0 && stats[1] > 0) {
								initialOffset = -20;
								// initialOffset is reset to -20, meaning no trigger; when several
								// trigger boxes contain the unit, the last one in the list wins.
								for (Unit unit2 = head; unit2 != null; unit2 = unit2.next) {
									if (unit2.state == 4 && (unit2.flags & 0x1000) != 0
											&& unit2.stats[0] != 1
											&& unit2.stats[0] != 3
											&& unit2.stats[0] != 5
											&& unit2.stats[0] != 7
											&& pointInRect(this.posX >> 8, this.posY >> 8, unit2.bounds)) {
										initialOffset = unit2.id;
									}
								}

								Unit pad = findById(initialOffset);
								if (pad != null && pad.state == 4 && pad.stats[0] == 8) {
									// Dock target is the pad centre in fixed point; the sum is
									// taken before the shift. Example: offsets 100 and 140 give
									// (240 << 8) / 2 = 30720, which is 120 pixels.
									stats[19] = (pad.bounds[0] + pad.bounds[2] << 8) / 2;
									stats[20] = initialOffset;
									if (pad.stats[8] > 0) {
										stats[21] = pad.stats[8];
									} else {
										stats[21] = 30;
									}

									// The sign of stats[21] picks the docking outcome: positive
									// runs the timed challenge (state 8), negative goes straight
									// to the ride in state 9.
									if (pad.stats[7] <= 0) {
										stats[21] = -stats[21];
									}

									stats[2] = 7;
									timer = 20;
								}
							}

							int heading = headingAngle();
							// Draws wake when speed changed at low speed, or when the heading
							// turns further from 64 on either side of it.
							if ((stats[1] > stats[6] && stats[1] > 0 && stats[1] < 1536)
									|| heading < 64 && heading > 40 && heading < stats[5]
									|| heading > 64 && heading < 88 && heading > stats[5]
									|| stats[1] < stats[6]) {
								// draw the wake lines between the previous and the current position
								int width = bounds[2] - bounds[0] << 8;
								int height = bounds[3] - bounds[1] << 8;
								int newHeading = headingAngle();
								int cosOld = MathUtil.cos(stats[5]);
								int sinOld = MathUtil.cos(MathUtil.QUARTER_TURN - stats[5]);
								int cosNew = MathUtil.cos(newHeading);
								int sinNew = MathUtil.cos(MathUtil.QUARTER_TURN - newHeading);
								int leftStartX = (height * cosOld - width * sinOld) / 4 >> 8;
								int leftStartY = (width * cosOld + height * sinOld) / 4 >> 8;
								int leftEndX = (height * cosNew - width * sinNew) / 4 >> 8;
								int leftEndY = (width * cosNew + height * sinNew) / 4 >> 8;
								int rightStartX = (height * cosOld + width * sinOld) / 4 >> 8;
								int rightStartY = (-width * cosOld + height * sinOld) / 4 >> 8;
								int rightEndX = (height * cosNew + width * sinNew) / 4 >> 8;
								int rightEndY = (-width * cosNew + height * sinNew) / 4 >> 8;
								// Grey level runs from 29 at rest to 61 at speed 1536 and above.
								// Example: speed 768 gives 29 + 16 = 45, colour 0x2D2D2D.
								int shade = 29 + 32 * (stats[1] < 1536 ? stats[1] : 1536) / 1536;
								int color = shade << 16 | shade << 8 | shade;
								Game.addLine(stats[3] + leftStartX, stats[4] + leftStartY, posX + leftEndX, posY + leftEndY, 3, color);
								Game.addLine(stats[3] + rightStartX, stats[4] + rightStartY, posX + rightEndX, posY + rightEndY, 3, color);
								stats[5] = headingAngle();
								stats[22] = 10;
								Game.playSound(2, 10, false);
							} else {
								--stats[22];
							}
						}
						break;
					}
					case 14:
						updateAi();
						break;
					case 15: {
						if (hasFlag(7)) {
							++stats[11];
						}

						if (stats[2] == 4) {
							if (bounds[3] < Animator.scrollY(0)) {
								break;
							}

							// Set directly, not through setState, once the unit's bottom edge
							// reaches the view edge.
							stats[2] = 1;
						}

						if (Game.isRunning()) {
							if (stats[7] > 0) {
								--stats[7];
							}

							if (stats[2] != 9) {
								findTarget();
							}

							switch (stats[2]) {
								case 0:
									if ((posY >> 8) - Animator.scrollY(0) > Updatable2.LOW_DEPTH) {
										stats[1] += 102;
										if (stats[1] > 3379) {
											stats[1] = 3379;
										}
									} else {
										setAttack(3);
										stats[14] = 0;
									}
									break;
								case 1:
									if (bounds[3] < Animator.scrollY(0)) {
										stats[1] = Game.playerCraft.stats[1] / 2;
									} else if ((posY >> 8) - Animator.scrollY(0) < Updatable2.HIGH_DEPTH) {
										if (stats[1] < 2765) {
											stats[1] += 102;
										} else if (stats[1] > 2765) {
											stats[1] -= 102;
										}
									} else {
										setAttack(3);
										stats[14] = 0;
									}
									break;
								case 2:
									if (Math.abs(stats[0]) < 8) {
										stats[0] = 0;
										stats[12] = 0;
									} else if (stats[0] > 0) {
										stats[0] -= 8;
									} else if (stats[0] < 0) {
										stats[0] += 8;
									}

									++stats[16];
									if (stats[16] > 40) {
										setAttack(0);
										stats[12] = 0;
									}
									break;
								case 3:
									if ((posY >> 8) - Animator.scrollY(0) < Updatable2.LOW_DEPTH) {
										setAttack(1);
										break;
									}

									if ((posY >> 8) - Animator.scrollY(0) > Updatable2.HIGH_DEPTH) {
										setAttack(0);
										break;
									}

									if (stats[1] < 3072) {
										stats[1] += 102;
									} else if (stats[1] > 3072) {
										stats[1] -= 102;
									}

									++stats[14];
									if (stats[14] <= 50 && bounds[3] >= Animator.scrollY(0)) {
										break;
									}

									if (posY >> 8 < Game.playerCraft.posY >> 8) {
										if (stats[13] > -100) {
											setAttack(1);
										}
										break;
									}

									setAttack(0);
									break;
								case 6:
									stats[0] = 0;
									stats[1] = 3379;
									++stats[16];
									if (stats[16] > 30) {
										setAttack(8);
										stats[12] = 0;
									}
									break;
								case 7:
									stats[0] = 0;
									stats[1] = 3072;
									++stats[16];
									if (stats[16] > 30) {
										setAttack(0);
										stats[12] = 0;
									}
									break;
								case 8:
									if ((posY >> 8) - Animator.scrollY(0) > 0) {
										stats[1] += 102;
										if (stats[1] > 3379) {
											stats[1] = 3379;
										}
									} else {
										setAttack(3);
										stats[14] = 0;
									}
									break;
								case 9:
									if (Game.stageTicks < 15) {
										stats[1] = 2457;
										stats[0] = 0;
										drift = 0;
										break;
									}

									stats[1] = 3072;
									if (focus != null) {
										int lift = focus.stats[0] == 10 ? 2457 : 0;
										// Ticks until vertical contact with the focus: distance
										// over closing speed, minus one, at least 1. stats[1] is
										// 3072 here, so the divisor is 3072 or 615 and never zero.
										// Example: 30720 apart with lift 0 gives 10 - 1 = 9 steps.
										int steps = (posY - focus.posY) / (stats[1] - lift) - 1;
										if (steps <= 0) {
											steps = 1;
										}

										steer((focus.posX - posX) / steps, 204);
										int targetDrift = focus.stats[7] << 8;
										if (targetDrift == 0) {
											targetDrift = focusX;
										}

										// Spreads the drift change over the same steps, clamped to
										// one pixel (256) per tick either way.
										drift = (targetDrift - focusX) / steps;
										if (drift < -256) {
											drift = -256;
										} else if (drift > 256) {
											drift = 256;
										}
										break;
									}

									stats[0] = 0;
									drift = 0;
									setAttack(3);
									break;
								default:
									break;
							}

							if (stats[2] != 2 && stats[2] != 5 && stats[2] != 6 && stats[2] != 7 && stats[2] != 9 && !findGapStation()) {
								prepareRectList();
								if (Game.playerCraft.bounds[1] - bounds[3] < Updatable2.CHASE_RANGE
										&& Game.playerCraft.bounds[1] - bounds[3] > 6) {
									if (Game.playerCraft.bounds[0] > posX >> 8) {
										stats[0] += 102;
									} else if (Game.playerCraft.bounds[2] < posX >> 8) {
										stats[0] -= 102;
									} else {
										// Within 6 pixels of the scratch[0]/scratch[1] bounds, the
										// horizontal speed is zeroed before it decays.
										if (bounds[0] - scratch[0] < 6 || scratch[1] - bounds[2] < 6) {
											stats[0] = 0;
										}

										if (stats[0] > 0) {
											stats[0] -= 102;
										} else if (stats[0] < 0) {
											stats[0] += 102;
										}
									}

									// Horizontal chase speed is capped at 853, about 3.3 pixels
									// per tick.
									if (stats[0] > 853) {
										stats[0] = 853;
									} else if (stats[0] < -853) {
										stats[0] = -853;
									}
								} else {
									if (bounds[0] - scratch[0] < 6 || scratch[1] - bounds[2] < 6) {
										stats[0] = 0;
									}

									if (stats[0] > 0) {
										stats[0] -= 102;
									} else if (stats[0] < 0) {
										stats[0] += 102;
									}
								}
							}

							stats[3] = posX;
							stats[4] = posY;
							int oldX = posX;
							int oldY = posY;
							posX += stats[0];
							posY -= stats[1];
							if (stats[12] == 1) {
								--frame;
								// Frames of row stats[17] fill the block stats[17]*16 ..
								// stats[17]*16+15 and wrap inside it; note (stats[17] + 1) << 4 is
								// the first frame past the block.
								if (frame < stats[17] << 4) {
									frame += 16;
								}

								releaseFrame();
							} else if (stats[12] == 2) {
								++frame;
								if (frame >= stats[17] + 1 << 4) {
									frame -= 16;
								}

								releaseFrame();
							} else if (stats[12] == 3) {
								// Turns 3 and 4 advance the frame only while stats[16] is at most
								// 1.
								if (stats[16] <= 1) {
									++frame;
									if (frame >= stats[17] + 1 << 4) {
										frame -= 16;
									}

									releaseFrame();
								}
							} else if (stats[12] == 4) {
								if (stats[16] <= 1) {
									--frame;
									if (frame < stats[17] << 4) {
										frame += 16;
									}

									releaseFrame();
								}
							} else if (stats[12] == 0) {
								// With no turn order the frame rotates toward the block's rest
								// frame, +4. Example: row 2 gives frames 32..47 and rests at 36;
								// 37..43 step down, the rest step up and wrap 47 to 32.
								if (frame > (stats[17] << 4) + 4 && frame < (stats[17] << 4) + 12) {
									--frame;
								} else if (frame != (stats[17] << 4) + 4) {
									++frame;
									if (frame >= stats[17] + 1 << 4) {
										frame -= 16;
									}
								}

								releaseFrame();
							}

							int movedX = posX;
							if (moveAvoiding(Game.playerCraft, oldX, oldY) && posX != movedX && stats[9] <= 0) {
								if (stats[0] > 0) {
									stats[9] = 14;
									stats[10] = 0;
								} else if (stats[0] < 0) {
									stats[9] = 13;
									stats[10] = 0;
								}
							}
						}
						break;
					}
					case 16:
						if (phase == 31) {
							if (stats[14] == 101) {
								if (stats[15] != 5) {
									if (stats[7] > 0) {
										--stats[7];
									}

									switch (stats[2]) {
										case 0:
											stats[1] = 0;
											break;
										case 1:
											stats[1] = 2457;
											break;
										default:
											break;
									}

									posY -= stats[1];
									if (bounds[1] > Animator.scrollY(0) + 336) {
										dead = true;
										stats[2] = 5;
									}
								}
								break;
							}

							xyMove();
							break;
						}

						if (phase == 35) {
							switch (stats[2]) {
								case 0:
									stats[0] = 0;
									stats[1] = 0;
									break;
								case 1:
									stats[1] = 2457;
									break;
								case 8:
									++stats[20];
									if (stats[20] >= 16) {
										if (!configFlag) {
											// configFlag is static, so the unlock happens once for
											// all units.
											Game.unlock(configKeyA);
											configFlag = true;
										}

										dead = true;
									}
									break;
								default:
									break;
							}

							posX += stats[0];
							posY -= stats[1];
							if (bounds[1] > Animator.scrollY(0) + 336 && stats[2] == 1) {
								dead = true;
								stats[2] = 5;
							}
						}
						break;
					case 17:
						advancePath();
						break;
					case 18:
						if (Game.isRunning()) {
							switch (stats[3]) {
								case 0:
									updateTouchTrigger();
									break;
								case 1:
									updateTouchTriggerLaunch();
									break;
								default:
									break;
							}

							// Anything more than 336 pixels past the view edge is marked dead.
							if (bounds[1] > Animator.scrollY(0) + 336) {
								dead = true;
								hidden = true;
								stats[2] = 0;
							}
						}
						break;
					case 19:
						updateScroll();
						break;
					default:
						break;
				}

				if (isRallying()) {
					updateTargeting();
				}
			}
		}

		// Runs every call, even for dead or frozen units.
		updateScreenPos();
	}

	/**
	 * Moves by a tenth of the stored velocity (by moveScale, which must not be 0) and snaps onto
	 * the target once reachedTarget accepts. Layout: [0],[1] previous position, [2],[3] velocity,
	 * [5],[6] target, [7] passed on. Example: [2] = 2560 moves 256, one pixel per tick.
	 */
	private boolean stepTowardTarget() {
		if (waypoints2 == null) {
			waypoints2 = new int[9];
		}

		waypoints2[0] = posX;
		waypoints2[1] = posY;
		posX += waypoints2[2] / moveScale;
		posY += waypoints2[3] / moveScale;
		if (isNear(waypoints2[5], waypoints2[6], waypoints2[7])) {
			posX = waypoints2[5];
			posY = waypoints2[6];
			return true;
		} else {
			return false;
		}
	}

	private void drawSprite() {
		// Never drawn in phase 1 or in modes 1, 2 and 17.
		if (phase == 1 || Game.mode == 17 || Game.mode == 2 || Game.mode == 1)
			return;

		if ((state == 7 && (frame < 316 || frame > 321))
				|| (state == 2 && (phase == 9 || phase == 8 || phase == 17 || phase == 18 || (phase == 22 && frame != 11) || phase == 23
				|| phase == 27 || phase == 33 || phase == 15 || phase == 14 || phase == 21 || (phase == 16 && frame != 21)))
				|| state == 14) {
			// The highlight replaces the marker for the unit whose id matches dirX while
			// animating.
			if (Game.highlight != null && targetPicked && pickedUnitId == id) {
				Game.highlight.x = screenX;
				Game.highlight.y = screenY;
				Game.highlight.reset();
				Game.highlight.advance(Game.frameTime);
				return;
			}

			FrameSet frameSet = Game.hudSprites[21];
			Graphics graphics = Renderer.graphics;
			frameSet.drawFrame(graphics, 26, screenX, screenY, 0, 0, 0);
		}

	}

   /**
    * Draws this unit according to its state and marks the touched screen area dirty. Some states
    * also advance or clear effect counters in stats, so each call changes the next frame.
    */
   private void paint() {
      // A unit is painted when it is not hidden and isVisible holds, or in these special cases.
      // States -3 and 3 are always painted. State 4 is painted only with stats[0] == 7 and flag
      // 0x1000, and states 8 and 17 whenever the unit is not hidden.
      if (!this.hidden && this.isOnScreen() || this.state == -3 || this.state == 3 || !this.hidden && this.state == 8
            || this.state == 4 && this.stats[0] == 7 && (this.flags & 0x1000) != 0 || this.state == 17 && !this.hidden) {
         switch(this.state) {
         case -5: {
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            // Once stats[0] reaches 8 the animator replaces the sliding image; nothing is drawn if
            // it has not been created.
            if (this.stats[0] >= 8) {
               if (this.animator != null) {
                  this.animator.setFlip(transform);
                  this.animator.x = this.screenX;
                  this.animator.y = this.screenY;
                  this.animator.draw();
               }
               break;
            }
            // slide the effect image in along the current angle
            int offsetX = this.stats[2] * MathUtil.cos(Game.effectAngle);
            int length = this.stats[2];
            int angle = Game.effectAngle;
            int offsetY = length * MathUtil.cos(MathUtil.QUARTER_TURN - angle);
            // The image starts offset along the angle and slides to screenX, screenY as stats[0]
            // rises to 8. With stats[0] = 5, remaining is 3 and the offset is 3 * stats[2] * sin /
            // 256. The offsetY line uses sin(RIGHT_ANGLE - angle), which is the cosine.
            int remaining = 8 - this.stats[0];
            Renderer.drawRGB(Renderer.graphics, Game.effectRgb, 0, Game.effectWidth + 1, this.screenX + remaining * offsetX / 256,
                  this.screenY - remaining * offsetY / 256, Game.effectWidth + 1, Game.effectHeight + 1, true);
            break;
         }
         case -4: {
            if (this.animator == null) {
               this.animator = new Animator(sprites[this.phase], this.screenX, this.screenY);
               this.animator.play(this.frame, 1);
            }
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            // The 32x32 area around the unit is marked dirty only while the magnitude of stats[1]
            // exceeds 256.
            if (Math.abs(this.stats[1]) > 256) {
               int[] rect = new int[4];
               rect[0] = this.screenX - 16;
               rect[1] = this.screenY - 16;
               rect[2] = this.screenX + 16;
               rect[3] = this.screenY + 16;
               Game.markDirty(rect);
            }
            break;
         }
         case -3: {
            // Positions in stats are fixed point with 8 fractional bits. They become screen
            // coordinates by removing the layer scroll and adding 19, the height of the band above
            // the map view.
            int startX = (this.stats[1] >> 8) - Animator.layerData[0][12];
            int startY = (this.stats[2] >> 8) - Animator.scrollY(0) + 19;
            int endX = (this.stats[3] >> 8) - Animator.layerData[0][12];
            int endY = (this.stats[4] >> 8) - Animator.scrollY(0) + 19;
            // stats[8] is the step count and stats[9] the current step. The guard keeps the
            // division away from zero. With start 10, end 110, stats[9] = 1 and stats[8] = 4, the
            // head is at 35.
            if (this.stats[8] > 0) {
               // interpolate the head between start and end
               int headX = startX + (endX - startX) * this.stats[9] / this.stats[8];
               int headY = startY + (endY - startY) * this.stats[9] / this.stats[8];
               Game.drawBeam(headX - this.stats[12], headY - this.stats[13], headX, headY, this.stats[10], this.stats[11] >> 1, this.stats[11]);
            }
            break;
         }
         case 1: {
            int transform = 0;
            // drawFrame here takes the mirror as bit 1 and the flip as bit 2, the reverse of the
            // values passed to setFlip in the other cases.
            if (this.mirrored) {
               transform = 1;
            }
            if (this.flipped) {
               transform |= 2;
            }
            if (this.phase != 4) {
               sprites[this.phase].drawFrame(Renderer.graphics, this.animSequence, this.screenX, this.screenY, transform, 0, 0);
            }
            break;
         }
         case 2:
         case 12:
         case 19: {
            this.updateScreenPos();
            if (this.state == 19 && this.stats[0] == 2) {
               Game.drawMarker(focusX >> 8, drift >> 8, 218, -1325400065);
            }
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            if (this.phase == 12) {
               // For frames below 72 the odd frames use image 26 and the even ones image 25, which
               // makes the image blink.
               if (this.frame < 72 && this.frame % 2 == 1) {
                  Game.hudSprites[5].drawFrame(Renderer.graphics, 26, this.screenX, this.screenY, 0, 0, 0);
               } else {
                  Game.hudSprites[5].drawFrame(Renderer.graphics, 25, this.screenX, this.screenY, 0, 0, 0);
               }
            }
            if (this.state == 19) {
               sprites[32].drawFrame(Renderer.graphics, 36, this.screenX, this.screenY, transform, 0, 0);
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            // State 19, and state 2 with sprite set 268435464 or 34, leave their area unmarked.
            if (this.state != 19 && (this.state != 2 || this.phase != 268435464) && (this.state != 2 || this.phase != 34)) {
               int[] rect = new int[4];
               this.animator.sprite.getFrameBounds(rect, this.animator.current, this.animator.frameIndex, this.screenX, this.screenY, 0);
               Game.markDirty(rect);
            }
            break;
         }
         case 3:
            // black out the areas around the map view, then draw the map
            Renderer.graphics.setColor(-16777216);
            Renderer.fillRect(0, 0, Constants.SCREEN_WIDTH, 19);
            // Black bands are filled only where the map view is smaller than the screen.
            if (19 + Updatable.VIEW_HEIGHT < Constants.SCREEN_HEIGHT) {
               Renderer.graphics.setColor(-16777216);
               Renderer.fillRect(0, 19 + Updatable.VIEW_HEIGHT, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT - 19 + Updatable.VIEW_HEIGHT);
            }
            if (0 + Updatable.VIEW_WIDTH < Constants.SCREEN_WIDTH) {
               Renderer.graphics.setColor(-16777216);
               Renderer.fillRect(0 + Updatable.VIEW_WIDTH, 19, Constants.SCREEN_WIDTH + Updatable.VIEW_WIDTH, Updatable.VIEW_HEIGHT);
            }
            Animator.drawLayers(Renderer.graphics, 0, 19 + Game.topOffset, 0);
            Renderer.refresh(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            if (Game.overlayVisible) {
               Game.drawOverlay(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            }
            break;
         case 4:
            if (this.stats[0] == 7 && this.stats[10] > 0 && (this.flags & 0x1000) != 0) {
               // stats[10] fills the alpha byte, so only its low 8 bits survive the shift.
               // stats[12] must fit in 24 bits, or it overwrites alpha.
               Renderer.setArgb(this.stats[10] << 24 | this.stats[12]);
               Renderer.fillArgbRect(Renderer.graphics, this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0) + 19,
                     this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
            }
            break;
         case 5:
         case 6:
         case 7: {
            this.updateScreenPos();
            if (this.animator == null) {
               this.animator = new Animator(effectSprites[this.phase], this.screenX, this.screenY);
               this.animator.play(this.frame, -1);
            }
            // While highlightState is -1 this call only draws the direction marker and repaints
            // the units under it, then leaves the switch. The unit itself is drawn on a later
            // call, once highlightState is no longer -1.
            if (Game.highlightState == -1) {
               Game.highlightState = 0;
               int offX = 0;
               int offY = 0;
               int hudFrame;
               // position of the direction marker
               switch(this.stats[3]) {
               case 1:
                  offX = -34;
                  offY = -20;
                  hudFrame = 217;
                  break;
               case 2:
                  offY = -40;
                  hudFrame = 218;
                  break;
               case 3:
                  offX = 34;
                  offY = -20;
                  hudFrame = 217;
                  break;
               case 4:
                  offX = 34;
                  hudFrame = 217;
                  break;
               case 5:
                  offX = 34;
                  offY = 20;
                  hudFrame = 217;
                  break;
               case 6:
                  offY = 40;
                  hudFrame = 218;
                  break;
               case 7:
                  offX = -34;
                  offY = 20;
                  hudFrame = 217;
                  break;
               default:
                  offX = -34;
                  hudFrame = 217;
                  break;
               }
               int width = Game.hudSprites[4].frameWidth(hudFrame);
               int height = Game.hudSprites[4].frameHeight(hudFrame);
               int[] rect = new int[4];
               // Here rect holds x, y, width, height for setClip. After the marker is drawn it is
               // refilled as two corners for markOverlayDirty.
               rect[0] = this.screenX + offX - (width >> 1);
               rect[2] = this.screenX + offX + (width >> 1) - rect[0];
               rect[1] = this.screenY + offY - (height >> 1);
               rect[3] = this.screenY + offY + (height >> 1) - rect[1];
               // redraw the units under the marker area
               for(Unit other = head; other != null; other = other.next) {
                  if (other.state == 1 && other.phase == 5
                        && (other.animSequence >= 4 && other.animSequence <= 11 || other.animSequence >= 18 && other.animSequence <= 25)) {
                     int transform = 0;
                     if (other.mirrored) {
                        transform = 1;
                     }
                     if (other.flipped) {
                        transform |= 2;
                     }
                     Renderer.graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                     sprites[5].drawFrame(Renderer.graphics, other.animSequence, other.screenX, other.screenY, transform, 0, 0);
                     // The clip is reset to the full 240x400 area after each redraw so later
                     // drawing is not clipped to the marker.
                     Renderer.graphics.setClip(0, 0, 240, 400);
                  }
               }
               Game.drawHudFrame(this.screenX + offX, this.screenY + offY, hudFrame);
               rect[0] = this.screenX + offX - (width >> 1);
               rect[2] = this.screenX + offX + (width >> 1);
               rect[1] = this.screenY + offY - (height >> 1);
               rect[3] = this.screenY + offY + (height >> 1);
               Game.markOverlayDirty(rect);
               break;
            }
            if (Game.target != null && this.state == 6 && this.id == Game.target.id && Game.target.stats[1] == 4) {
               Game.hudSprites[4].drawFrame(Renderer.graphics, 190, Game.target.screenX, Game.target.screenY - 48, 0, 0, 0);
            }
            if ((this.frame < 438 || this.frame > 442) && (this.frame < 246 || this.frame > 247)) {
               Game.hudSprites[5].drawFrame(Renderer.graphics, 24, this.screenX, this.screenY, 0, 0, 0);
            }
            int[] rect = new int[4];
            effectSprites[this.phase].setVariant(this.animKind);
            effectSprites[this.phase].setPalette(this.stats[5]);
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            this.animator.sprite.getFrameBounds(rect, this.animator.current, this.animator.frameIndex, this.screenX, this.screenY, 0);
            rect[3] += 16;
            // The last slot of Game.effects is advanced and drawn only for the selected unit in
            // state 6.
            if (Game.target != null && this.state == 6 && this.id == Game.target.id && Game.aimMarkers[Game.aimMarkers.length - 1] != null) {
               Game.aimMarkers[Game.aimMarkers.length - 1].advance(Game.frameTime);
               Game.aimMarkers[Game.aimMarkers.length - 1].draw();
            }
            Game.markDirty(rect);
            if (this.state == 6 && Game.mode == 5) {
               // The remembered maximum is raised to the current value, so current * 30 / maximum
               // never exceeds the 30-pixel bar.
               if (this.stats[10] > this.stats[14]) {
                  this.stats[14] = this.stats[10];
               }
               if (this.stats[10] > 0) {
                  // health bar above the sprite
                  Renderer.graphics.setColor(16777215);
                  Renderer.drawRect(this.screenX - 16, this.screenY - (this.animator.sprite.frameHeight(this.animator.frameIndex) + 4 + 1), 31, 5);
                  Renderer.graphics.setColor(0);
                  Renderer.fillRect(this.screenX - 15, this.screenY - (this.animator.sprite.frameHeight(this.animator.frameIndex) + 4), 30, 4);
                  int current = this.stats[10] * 100;
                  int maximum = this.stats[14] * 100;
                  // Health bar colour runs from green at full health through yellow at half to red
                  // near zero. With maximum 1000 and current 1000, red is 0 and green 255. At
                  // current 500 both are 255. At current 250, red is 255 and green 127. Both
                  // values are scaled by 100 so that maximum >> 1 is never zero; without the
                  // scaling a maximum of 1 would divide by zero here.
                  int color = (current < maximum >> 1 ? 255 : 255 - 255 * (current - (maximum >> 1)) / (maximum >> 1)) << 16
                        | (current > maximum >> 1 ? 255 : current * 255 / (maximum >> 1)) << 8;
                  Renderer.graphics.setColor(color);
                  Renderer.fillRect(this.screenX - 15, this.screenY - (this.animator.sprite.frameHeight(this.animator.frameIndex) + 4), current * 30 / maximum, 4);
               }
            }
            break;
         }
         case 8:
            sprites[this.phase].drawFrame(Renderer.graphics, this.animSequence, this.screenX, this.screenY, 0, 0, 0);
            break;
         case 13:
         case 15:
         case 16:
            if (this.stats[9] > 0) {
               // While a hit effect is active, stats[10] counts up once per paint of states 13, 15
               // and 16, so effect timing follows the paint rate. State 18 enters below without
               // advancing it.
               ++this.stats[10];
            }
            // falls through
         case 18: {
            if (this.state == 13) {
               if (this.stats[2] == 8) {
                  Game.overlayAnimation.advance(Game.frameTime);
                  Game.overlayAnimation.draw();
               } else if (this.stats[2] == 9) {
                  // The lift rises linearly from 0 at stats[16] == 0 to 16 at stats[16] == half,
                  // then falls back to 0 at 2 * half. For example, stats[21] = 20 gives half 10,
                  // and stats[16] = 5 gives lift 16 * (10 - 5) / 10 = 8. The absolute value of
                  // stats[21] must be at least 2, or half is zero and the division throws.
                  int half = (this.stats[21] < 0 ? -this.stats[21] : this.stats[21]) / 2;
                  int lift = 16 * (half - (this.stats[16] - half < 0 ? -(this.stats[16] - half) : this.stats[16] - half)) / half;
                  int shadowWidth = (this.bounds[2] - this.bounds[0]) * 5 / 6;
                  int shadowHeight = (this.bounds[3] - this.bounds[1]) * 5 / 6;
                  // Shadow alpha starts at 0xC0 and drops by up to 90 as the lift grows toward 16.
                  // At lift 16 the alpha is 192 - 90 = 102.
                  Renderer.setArgb(-1073741824 - (lift * 90 / 16 << 24));
                  Renderer.fillArgbRect(Renderer.graphics, this.screenX - shadowWidth / 2 - lift, this.screenY - shadowHeight / 2 + lift, shadowWidth - lift / 2, shadowHeight - lift / 2);
                  Renderer.fillArgbRect(Renderer.graphics, this.screenX - shadowWidth / 2 + 3 - lift, this.screenY - shadowHeight / 2 + lift - 2, shadowWidth - lift / 2 - 6, 2);
                  Renderer.fillArgbRect(Renderer.graphics, this.screenX - shadowWidth / 2 + 2 - lift, this.screenY + shadowHeight / 2 + (lift + 1) / 2 + 1, shadowWidth - lift / 2 - 4, 2);
               }
            }
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            if (this.state == 16 && (this.phase == 35 || this.phase == 31)) {
               this.animator.sprite.setPalette(this.stats[13]);
            }
            if (this.state == 15) {
               this.animator.sprite.setPalette(0);
            }
            // State 16 stops drawing its animator once stats[18] reaches 21.
            if (this.state != 16 || this.stats[18] < 21) {
               if (this.state == 13 && this.stats[24] == 3 && this.animator.current < 186) {
                  this.refreshAnim();
               }
               this.animator.draw();
            }
            // Palettes set on the shared sprite sets persist between draws, so sprites[31] is put
            // back to palette 0 for every other user.
            sprites[31].setPalette(0);
            if (this.state == 16) {
               if (this.phase == 35 && this.stats[2] == 8) {
                  int sequence = this.stats[0] > 0 ? 2 : 1;
                  int step = this.stats[20] < 8 ? this.stats[20] : 7;
                  sprites[this.phase].drawSequenceFrame(Renderer.graphics, sequence, step,
                        this.stats[21] - Animator.layerData[0][12], this.stats[22] - Animator.scrollY(0), 0, 0, 0);
               } else if (this.stats[18] >= 2 && this.stats[18] < 18) {
                  if (this.stats[11] < 13) {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 179, this.stats[11], this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  } else {
                     // After the first 13 steps this sequence loops over 3 frames. For example,
                     // stats[11] = 17 shows frame 1.
                     sprites[31].drawSequenceFrame(Renderer.graphics, 180, (this.stats[11] - 13) % 3, this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  }
               } else if (this.stats[18] >= 18 && this.stats[18] < 25) {
                  sprites[this.phase].drawSequenceFrame(Renderer.graphics, 128, this.stats[18] - 18, this.screenX, this.screenY, 0, 0, 0);
               }
            } else if (this.state == 13) {
               int base = this.frame;
               // Part overlays exist only for base frames 0 to 31. Flags 0 to 4 add parts, while
               // flags 5 and 6 remove the default overlays.
               if (base < 32) {
                  for(int part = 0; part <= 4; ++part) {
                     if (this.hasFlag(part)) {
                        sprites[13].drawFrame(Renderer.graphics, 194 + part * 32 + base, this.screenX, this.screenY, 0, 0, 0);
                     }
                  }
                  if (!this.hasFlag(5)) {
                     sprites[13].drawFrame(Renderer.graphics, base + 98, this.screenX, this.screenY, 0, 0, 0);
                  }
                  if (!this.hasFlag(6)) {
                     sprites[13].drawFrame(Renderer.graphics, base + 359, this.screenX, this.screenY, 0, 0, 0);
                  }
                  if (active) {
                     // The active overlay cycles through four frames on Game.tick.
                     sprites[13].drawSequenceFrame(Renderer.graphics, base + 32, Game.tick % 4, this.screenX, this.screenY, 0, 0, 0);
                  }
               }
               if (this.hasFlag(7)) {
                  if (this.stats[11] < 13) {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 179, this.stats[11], this.screenX, this.screenY, 0, 0, 0);
                  } else {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 180, (this.stats[11] - 13) % 3, this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  }
               }
               if (this.stats[9] > 0) {
                  // hit effects, cleared once their animation has run out
                  switch(this.stats[9]) {
                  case 1:
                  case 2:
                  case 12:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 135, this.stats[10], this.screenX, this.bounds[3] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     // Once the counter passes the effect's frame count, stats[9] is cleared and
                     // the effect stops drawing.
                     this.stats[9] = 0;
                     break;
                  case 3:
                  case 4:
                  case 5:
                     if (this.stats[10] < 8) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 133, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 6:
                  case 7:
                  case 8:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 135, this.stats[10], this.screenX, this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 9:
                  case 10:
                  case 11:
                     if (this.stats[10] < 8) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 133, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 13:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 14:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 15:
                     if (this.stats[10] < 2) {
                        sprites[13].drawSequenceFrame(Renderer.graphics, base + 65, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 16:
                     if (this.stats[10] < 2) {
                        sprites[13].drawSequenceFrame(Renderer.graphics, base + 106, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  default:
                     break;
                  }
               }
            } else if (this.state == 15) {
               // Each stats[17] step shifts the frame block by 16. For example, frame 35 with
               // stats[17] = 2 gives base 3. Part overlays are 9 frames each, base 0 to 8.
               int base = this.frame - (this.stats[17] << 4);
               if (base < 9) {
                  for(int part = 0; part <= 4; ++part) {
                     if (this.hasFlag(part)) {
                        sprites[31].drawFrame(Renderer.graphics, 259 + part * 9 + base, this.screenX, this.screenY, 0, 0, 0);
                     }
                  }
               }
               if (!this.hasFlag(5)) {
                  sprites[31].drawFrame(Renderer.graphics, base + 304, this.screenX, this.screenY, 0, 0, 0);
               }
               if (!this.hasFlag(6)) {
                  sprites[31].drawFrame(Renderer.graphics, base + 444, this.screenX, this.screenY, 0, 0, 0);
               }
               if (this.hasFlag(7)) {
                  if (this.stats[11] < 13) {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 179, this.stats[11], this.screenX, this.screenY, 0, 0, 0);
                  } else {
                     sprites[31].drawSequenceFrame(Renderer.graphics, 180, (this.stats[11] - 13) % 3, this.screenX - 4, this.screenY - 21, 0, 0, 0);
                  }
               }
               if (this.stats[9] > 0) {
                  switch(this.stats[9]) {
                  case 13:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 14:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 132, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                     }
                     if (this.stats[10] < 5) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, 134, this.stats[10], this.bounds[2] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0), 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 15:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, base + 147, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  case 16:
                     if (this.stats[10] < 4) {
                        sprites[31].drawSequenceFrame(Renderer.graphics, base + 210, this.stats[10], this.screenX, this.screenY, 0, 0, 0);
                        break;
                     }
                     this.stats[9] = 0;
                     break;
                  default:
                     break;
                  }
               }
            }
            int[] rect = new int[4];
            this.animator.sprite.getFrameBounds(rect, this.animator.current, this.animator.frameIndex, this.screenX, this.screenY, 0);
            // The dirty area is enlarged to cover the overlays drawn outside the animator frame.
            if (this.state == 13 && this.stats[22] > 0) {
               rect[3] += 48;
            }
            if (this.state == 13 || this.state == 15 && this.hasFlag(7)) {
               rect[2] += 16;
               rect[3] += 64;
            }
            if (this.state == 16 && this.stats[18] >= 2) {
               rect[0] -= 16;
               rect[2] += 16;
               rect[1] -= 32;
               rect[3] += 64;
            }
            Game.markDirty(rect);
            break;
         }
         case 14: {
            if (this.animator == null) {
               this.animator = new Animator(effectSprites[this.phase], this.screenX, this.screenY);
               this.animator.play(this.frame, -1);
            }
            Game.hudSprites[5].drawFrame(Renderer.graphics, 24, this.screenX, this.screenY, 0, 0, 0);
            effectSprites[this.phase].setVariant(this.animKind);
            effectSprites[this.phase].setPalette(this.stats[5]);
            int transform = 0;
            if (this.mirrored) {
               transform = 2;
            }
            if (this.flipped) {
               transform |= 1;
            }
            this.animator.setFlip(transform);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            int[] rect = new int[4];
            this.animator.sprite.getFrameBounds(rect, this.animator.current, this.animator.frameIndex, this.screenX, this.screenY, 0);
            Game.markDirty(rect);
            break;
         }
         case 17: {
            // With stats[1] positive only the animator is drawn, and only while fewer waypoints
            // exist than pathLength.
            if (this.stats[1] > 0) {
               if (waypointCount < this.pathLength) {
                  this.animator.x = this.screenX;
                  this.animator.y = this.screenY;
                  this.animator.draw();
               }
               break;
            }
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
            // stats[2] indexes the segment end in waypoints and must be between 1 and 5 for both
            // reads to stay in range.
            if (cacheMisses != this.stats[2] - 1) {
               int fromX = (waypoints[this.stats[2] - 1][0] >> 8) - Animator.layerData[0][12];
               int fromY = (waypoints[this.stats[2] - 1][1] >> 8) - Animator.scrollY(0) + 19;
               if (this.stats[2] < this.pathLength) {
                  int[][] points = Game.linePoints(fromX, fromY - 28, (waypoints[this.stats[2]][0] >> 8) - Animator.layerData[0][12],
                        (waypoints[this.stats[2]][1] >> 8) - Animator.scrollY(0) + 19 - 28);
                  int step = 0;
                  int colorIndex = 0;
                  int runLength = 0;
                  // pairs of run length and two line colors
                  int[] palette = new int[]{12, 15779328, 12814086, 8, 5592405, 2236962};
                  while(step < points.length - 1) {
                     ++step;
                     ++runLength;
                     if (runLength > palette[colorIndex * 3]) {
                        runLength = 0;
                        colorIndex = (colorIndex + 1) % (palette.length / 3);
                     }
                     // The path is drawn 4 pixels thick: the top two rows in one colour, the
                     // bottom two in the other.
                     for(int row = 0; row < 4; ++row) {
                        int color = row < 2 ? palette[colorIndex * 3 + 1] : palette[colorIndex * 3 + 2];
                        Renderer.graphics.setColor(color);
                        Renderer.drawLine(points[step - 1][0], points[step - 1][1] + row, points[step][0], points[step][1] + row);
                     }
                  }
               }
            }
            break;
         }
         default:
            break;
         }
         if (Game.showDebugBounds) {
            // Bounds are drawn only when they are non-empty in both directions.
            if (this.bounds != null && this.bounds[0] < this.bounds[2] && this.bounds[1] < this.bounds[3]) {
               Renderer.graphics.setStrokeStyle(1);
               switch(this.state) {
               case 2:
                  Renderer.graphics.setColor(8453888);
                  break;
               case 4:
                  Renderer.graphics.setColor(65535);
                  break;
               case 5:
               case 6:
               case 7:
               case 14:
                  Renderer.graphics.setColor(8388863);
                  break;
               case 10:
               case 11:
                  Renderer.graphics.setColor(8421376);
                  break;
               default:
                  Renderer.graphics.setColor(65280);
                  break;
               }
               Renderer.drawRect(this.bounds[0] - Animator.layerData[0][12], this.bounds[1] - Animator.scrollY(0) + 19,
                     this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
               Renderer.graphics.setStrokeStyle(0);
            }
            // Marks the unit's screen position with a small red cross.
            if (this.state != 3 && this.state != 0) {
               Renderer.graphics.setColor(16711680);
               Renderer.fillRect(this.screenX - 1, this.screenY, 3, 1);
               Renderer.fillRect(this.screenX, this.screenY - 1, 1, 3);
            }
            Renderer.graphics.setColor(16777215);
            Renderer.drawString("" + this.id, this.screenX, this.screenY, 0);
         }
         if (Game.showDebugStats && this.state == 6) {
            switch(this.stats[15]) {
            case 0:
               Renderer.graphics.setColor(65280);
               break;
            case 1:
               Renderer.graphics.setColor(16776960);
               break;
            case 2:
               Renderer.graphics.setColor(16711680);
               break;
            default:
               break;
            }
            Renderer.drawString("" + this.stats[16], this.screenX, this.screenY - 16, 33);
            Renderer.graphics.setColor(65535);
            Renderer.drawString("" + this.stats[1], this.screenX, this.screenY + 16, 33);
         }
      }
   }

	// Tiles flagged with 0x44 cannot be walked on.
	private static boolean isPassable(int x, int y) {
		// Positions are fixed point with 8 fraction bits, so >> 8 gives pixels and a further >> 4
		// gives a 16-pixel tile index. Anything off the map counts as impassable.
		if ((x >> 8) >> 4 < 0 || (x >> 8) >> 4 >= Animator.layerData[0][2]
				|| (y >> 8) >> 4 < 0 || (y >> 8) >> 4 >= Animator.layerData[0][3])
			return false;
		return (Game.tileFlags[(x >> 8) >> 4][(y >> 8) >> 4] & 0x44) == 0;
	}

	private boolean moveAvoiding(Unit other, int prevX, int prevY) {
		return moveAvoidingUnits(other, prevX, prevY, 1);
	}

	// Corner bits: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
	private boolean moveAvoidingUnits(Unit other, int prevX, int prevY, int mode) {
		boolean moved = false;
		int hits = 1;
		int tries = 0;
		int mapWidth = Animator.layerData[0][4];
		int mapHeight = Animator.layerData[0][5];
		while (hits != 0 && tries < 30) {
			hits = 0;
			tries++;
			// On the 30th pass the unit goes back to its previous position and true is returned,
			// whether or not it was still overlapping.
			if (tries == 30) {
				posX = prevX;
				posY = prevY;
				return true;
			}
			int left = (posX >> 8) - 8 + 1;
			int top = (posY >> 8) - 8;
			int right = (posX >> 8) + 8;
			int bottom = (posY >> 8) + 8;
			if (other != null) {
				if (left >= other.bounds[0] && left <= other.bounds[2] && top >= other.bounds[1] && top <= other.bounds[3])
					hits = 1;
				if (right >= other.bounds[0] && right <= other.bounds[2] && top >= other.bounds[1] && top <= other.bounds[3])
					hits |= 2;
				if (left >= other.bounds[0] && left <= other.bounds[2] && bottom >= other.bounds[1] && bottom <= other.bounds[3])
					hits |= 4;
				if (right >= other.bounds[0] && right <= other.bounds[2] && bottom >= other.bounds[1] && bottom <= other.bounds[3])
					hits |= 8;
			}
			try {
				if (mode != 2) {
					int tileLeft = left >> 4;
					int tileTop = top >> 4;
					int tileRight = right >> 4;
					int tileBottom = bottom >> 4;
					if (tileLeft >= 0 && tileLeft < Game.tileFlags.length)
						if (tileTop >= 0 && tileTop < Game.tileFlags[0].length)
							if (tileRight >= 0 && tileRight < Game.tileFlags.length)
								if (tileBottom >= 0 && tileBottom < Game.tileFlags[0].length) {
									// A corner tile index out of the array, or any exception, sets
									// all four bits. 15 has no nudge, so it runs to the 30-try
									// restore.
									if (left < 0 || top < 0 || (Game.tileFlags[tileLeft][tileTop] & 0x44) != 0)
										hits |= 1;
									if (right > mapWidth - 1 || top < 0 || (Game.tileFlags[tileRight][tileTop] & 0x44) != 0)
										hits |= 2;
									if (left < 0 || bottom > mapHeight - 1 || (Game.tileFlags[tileLeft][tileBottom] & 0x44) != 0)
										hits |= 4;
									if (right > mapWidth - 1 || bottom > mapHeight - 1 || (Game.tileFlags[tileRight][tileBottom] & 0x44) != 0)
										hits |= 8;
								} else
									hits = 15;
							else
								hits = 15;
						else
							hits = 15;
					else
						hits = 15;
				}
			} catch (Exception e) {
				hits = 15;
			}
			if (hits != 0) {
				moved = true;
				// An edge with both corners hit (3 top, 5 left, 10 right, 12 bottom) moves
				// straight away from that edge. One or three corners move diagonally. In mode 0
				// those diagonal cases do not move, so they also end at the 30-try restore.
				if (hits == 3)
					posY += MathUtil.pushStep;
				else if (hits == 5)
					posX += MathUtil.pushStep;
				else if (hits == 10)
					posX -= MathUtil.pushStep;
				else if (hits == 12)
					posY -= MathUtil.pushStep;
				else if (hits == 1 || hits == 7) {
					if (mode != 0) {
						posX += MathUtil.pushStep;
						posY += MathUtil.pushStep;
					}
				} else if (hits == 2 || hits == 11) {
					if (mode != 0) {
						posX -= MathUtil.pushStep;
						posY += MathUtil.pushStep;
					}
				} else if (hits == 4 || hits == 13) {
					if (mode != 0) {
						posX += MathUtil.pushStep;
						posY -= MathUtil.pushStep;
					}
				} else if (hits == 8 || hits == 14) {
					if (mode != 0) {
						posX -= MathUtil.pushStep;
						posY -= MathUtil.pushStep;
					}
				} else if (hits != 15 && (hits == 6 || hits == 9)) {
					posX = prevX;
					posY = prevY;
				}
			}
		}
		return moved;
	}

	final void moveToward(int targetX, int targetY, int speed) {
		int sx = targetX - posX;
		int sy = targetY - posY;
		// Each axis is clamped on its own. With speed 2560 and moveScale 10 the limit is 256,
		// which is one pixel per call on each axis.
		int limit = speed / moveScale;
		if (Math.abs(sx) > limit)
			sx = (sx < 0 ? -1 : 1) * limit;
		if (Math.abs(sy) > limit)
			sy = (sy < 0 ? -1 : 1) * limit;
		if (state == 5)
			updateAnimation(sx, sy, speed);
		else if (state == 6) {
			// 0-255 angle to one of eight directions
			int angle = MathUtil.angle(sx, sy);
			int dir = angle + 16;
			if (dir > 255)
				dir -= 256;
			dir = dir >> 5;
			dir = (dir + 4) % 8;
			stats[3] = dir;
		}
		posX += sx;
		posY += sy;
	}

	final void updateFacing(Unit other) {
		if (other != null) {
			int angle = MathUtil.angle((other.posX >> 8) - (posX >> 8), (other.posY >> 8) - (posY >> 8));
			int dir = angle + 16;
			if (dir > 255)
				dir -= 256;
			dir = dir >> 5;
			dir = (dir + 4) % 8;
			if (state == 5)
				stats[8] = dir;
			else if (state == 6)
				stats[8] = dir;
		} else if (state == 5)
			stats[8] = stats[3];
		else if (state == 6)
			stats[8] = stats[3];
		else if (state == 7)
			stats[4] = stats[3];
	}

	private void faceToward(int x, int y) {
		int angle = MathUtil.angle((x >> 8) - (posX >> 8), (y >> 8) - (posY >> 8));
		int dir = angle + 16;
		if (dir > 255)
			dir -= 256;
		dir = dir >> 5;
		dir = (dir + 4) % 8;
		stats[3] = dir;
	}

	/**
	 * Boxes are inclusive corner pairs [left, top, right, bottom]. Touching edges count as
	 * overlapping.
	 */
	private static boolean rectsOverlap(int first[], int second[]) {
		if (first[0] > second[2])
			return false;
		if (first[2] < second[0])
			return false;
		if (first[1] > second[3])
			return false;
		return first[3] >= second[1];
	}

	// rect holds x, y, width, height
	private static boolean hitTest(int x, int y, int rect[]) {
		int corners[] = new int[4];
		corners[0] = rect[0];
		corners[1] = rect[1];
		// The far edge is inclusive, so a width of w covers w + 1 pixels.
		corners[2] = rect[0] + rect[2];
		corners[3] = rect[1] + rect[3];
		return pointInRect(x, y, corners);
	}

	static boolean pointInRect(int x, int y, int box[]) {
		if (x < box[0])
			return false;
		if (x > box[2])
			return false;
		if (y < box[1])
			return false;
		return y <= box[3];
	}

	private boolean isNear(int x, int y, int range) {
		int dx;
		if (Math.abs(dx = posX - x) > range)
			return false;
		int dy;
		if (Math.abs(dy = posY - y) > range)
			return false;
		return true;
	}

	final void updateScreenPos() {
		screenX = (posX >> 8) - Animator.layerData[0][12];
		screenY = (posY >> 8) - Animator.scrollY(0) + 19 + Game.topOffset;
	}

	private int computeKey() {
		// Each field shares the int with the others: pixel x in bits 0-9, pixel y in bits 10-19
		// and the timer above them. Coordinates over 1023 spill into the next field. For timer 1,
		// y 5 and x 3 the key is 1048576 + 5120 + 3 = 1053699.
		return (timer << 20) + ((posY >> 8) << 10) + (posX >> 8);
	}

	private boolean isInCover() {
		boolean inside = false;
		if (state == 6) {
			if (stats[1] == 11 || stats[1] == 3)
				return false;
		} else if (stats[1] == 11)
			return false;
		for (Unit unit = head; unit != null && !inside; unit = unit.next)
			if (unit.state == 4 && unit.stats[0] == 3 && pointInRect(posX >> 8, posY >> 8, unit.bounds)) {
				inside = true;
				if (state == 5 && id != Game.playerId)
					return true;
			}
		if (state == 6) {
			// 68 is 0x44, the same blocking-tile mask used for walking. A state 6 unit counts as
			// in cover only when the line from the player is blocked.
			if (Game.findObstacle(Game.player.posX, Game.player.posY, posX, posY, 68) != -1 && inside)
				return true;
		} else if (inside)
			return true;
		return false;
	}

	final boolean isTypeGroupA() {
		if (id == Game.playerId && frame >= 268 && frame <= 283)
			return true;
		return false;
	}

	final boolean isTypeGroupB() {
		if (id == Game.playerId && frame >= 422 && frame <= 437)
			return true;
		return false;
	}

	final boolean isTypeGroupC() {
		if (id == Game.playerId && frame >= 292 && frame <= 307)
			return true;
		return false;
	}

	final boolean inPlayerFrames443To450() {
		if (id == Game.playerId && Game.aimPower > 0 && frame >= 443 && frame <= 450)
			return true;
		return false;
	}

	final boolean isOnScreen() {
		int left = screenX - 128;
		int top = screenY - 128;
		int right = screenX + 128;
		int bottom = screenY + 128;
		if (left > Game.viewWidth || right < 0)
			return false;
		if (top > Game.viewHeight || bottom < 0)
			return false;
		return true;
	}

	final int[] getBounds() {
		// The same array is reused and overwritten on every call. With phase -1 it is returned
		// unchanged.
		if (bounds == null)
			bounds = new int[4];
		if (phase == -1)
			return bounds;
		int drawFlags = 0;
		if (mirrored)
			drawFlags = 1;
		if (flipped)
			drawFlags |= 2;
		switch (state) {
		case -4:
		case 2:
		case 16:
		case 18:
			if (animator.sprite.frames.length > 0) {
				animator.sprite.frameBounds(animator.current, animator.frameIndex,
						0, bounds, drawFlags, true);
				// frameBounds gives an offset and size. These steps turn them into absolute
				// inclusive corners in pixels.
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 5:
		case 6:
		case 7:
		case 14:
			if (effectSprites[phase] != null
					&& effectSprites[phase].frames.length > 0) {
				effectSprites[phase].frameBounds(0, 0, bounds, 0);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 13:
			if (sprites[13].frames.length > 0) {
				sprites[13].frameBounds(8, 0, bounds, drawFlags);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 15:
			if (animator.sprite.frames.length > 0) {
				animator.sprite.frameBounds(32, 0, bounds, drawFlags);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 1:
			if (phase == 4)
				break;
			/* fall through */

		case 12:
			if (sprites[phase] != null
					&& sprites[phase].frames.length > 0) {
				sprites[phase].frameBounds(animSequence, 0, bounds, drawFlags);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		default:
			break;
		}
		return bounds;
	}

	final void handleCommand(int command, int value) {
		// For state 4, commands 10 to 12 return early, and all other commands fall through to the
		// shared switch.
		if (state == 4)
			switch (command) {
			case 10:
				// Clears bit 0x8000. Only command 10 then calls updateFlags.
				flags &= 0xffff7fff;
				updateFlags();
				return;

			case 11:
				flags |= 0x1000;
				flags &= 0xffff7fff;
				return;

			case 12:
				flags &= 0xffffefff;
				return;
			}
		switch (command) {
		case 21:
			hidden = true;
			break;

		case 20:
			hidden = false;
			break;

		case 30:
			dead = true;
			break;

		case 31:
			dead = false;
			break;

		case 24:
			state = -1;
			break;

		case 23:
			locked = false;
			break;

		case 22:
			locked = true;
			break;

		case 25:
			timer = value;
			break;
		}
	}

	private static int limitDelta(int delta) {
		if (Game.noSpeedLimit)
			return delta;
		// In modes 2 and 15 a step of more than 4096 (16 pixels) is replaced by a single pixel in
		// its direction, not capped at 4096.
		if ((Game.mode == 2 || Game.mode == 15) && ((delta < 0 ? -delta : delta) > 4096))
			delta = (delta > 0 ? 1 : -1) << 8;
		return delta;
	}

	private void snapToWaypoint(int waypointId) {
		if (waypointId > 0) {
			Unit helper = findById(waypointId);
			if (findById(waypointId) != null) {
				posX = helper.posX;
				posY = helper.posY;
			}
		}
	}

	private void initPath() {
		// The 12 slots hold waypoint ids copied from target.stats[0..11], with -1 marking an empty
		// slot. stats[12] selects the move mode.
		for (int i = 0; i < animOffsets.length; i++)
			animOffsets[i] = -1;
		if (target != null) {
			animOffsets[0] = (short) target.stats[0];
			animOffsets[1] = (short) target.stats[1];
			animOffsets[2] = (short) target.stats[2];
			animOffsets[3] = (short) target.stats[3];
			animOffsets[4] = (short) target.stats[4];
			animOffsets[5] = (short) target.stats[5];
			animOffsets[6] = (short) target.stats[6];
			animOffsets[7] = (short) target.stats[7];
			animOffsets[8] = (short) target.stats[8];
			animOffsets[9] = (short) target.stats[9];
			animOffsets[10] = (short) target.stats[10];
			animOffsets[11] = (short) target.stats[11];
		}
		if (target == null)
			return;
		moveMode = target.stats[12];
		active3 = true;
		// Walks forward slot by slot until the search would wrap. pathLength ends as the last
		// filled index + 1.
		do {
			currentNode = nextWaypointIndex(1, false);
			if (currentNode > 0)
				pathLength = currentNode + 1;
		} while (currentNode > 0);
		if (state == 17)
			currentNode = 0;
		else
			currentNode = nearestWaypoint();
		lastDirection = currentNode;
		setTargetWaypoint(animOffsets[currentNode]);
		snapToWaypoint(animOffsets[currentNode]);
	}

	private void setTargetWaypoint(int waypointId) {
		if (waypointId > 0)
			lastSprite = findById(waypointId);
		if (lastSprite == null)
			return;
	}

	private int[] getWaypointPos(int waypointId) {
		int pos[] = new int[2];
		Unit unit = null;
		if (waypointId > 0)
			unit = findById(waypointId);
		if (unit != null) {
			pos[0] = unit.posX;
			pos[1] = unit.posY;
			return pos;
		} else {
			pos[0] = posX;
			pos[1] = posY;
			return pos;
		}
	}

	private void updatePath() {
		if (lastSprite == null)
			return;
		int waypoint[] = getWaypointPos(animOffsets[currentNode]);
		// Arrival means within 1024 (4 pixels) on each axis, a square test.
		if (isNear(lastSprite.posX, lastSprite.posY, 1024)) {
			resetOffsets();
			switch (moveMode) {
			// Modes 0 and 1 cycle through the path forward or backward. Mode 0 jumps straight to
			// the node it wraps to, while mode 1 walks there.
			case 0:
			case 1:
				lastDirection = currentNode;
				if (active3) {
					if (animOffsets[currentNode] > 0 && currentNode < pathLength - 1)
						currentNode++;
					else {
						currentNode = 0;
						if (moveMode == 0)
							snapToWaypoint(animOffsets[currentNode]);
					}
				} else if (animOffsets[currentNode] > 0 && currentNode > 0)
					currentNode--;
				else {
					currentNode = pathLength - 1;
					if (moveMode == 0)
						snapToWaypoint(animOffsets[currentNode]);
				}
				break;

			// Mode 2 goes back and forth, turning at either end of the path or at an empty slot.
			case 2:
				if (active3) {
					if (currentNode >= pathLength - 1
							|| animOffsets[currentNode + 1] < 0)
						active3 = false;
				} else if (currentNode <= 0 || animOffsets[currentNode - 1] < 0)
					active3 = true;
				currentNode += active3 ? 1 : -1;
				break;

			case 3:
				// head for the neighbouring node closest to the player
				int node = currentNode;
				byte best = -1;
				int bestDistance = 0x7fffffff;
				for (int slot = 0; slot < 3; slot++) {
					byte neighbour;
					if ((neighbour = neighbors[node][slot]) >= 0) {
						int pos[] = getWaypointPos(animOffsets[neighbour]);
						int dist;
						if ((dist = Game.distance(Game.player.posX
								- pos[0], Game.player.posY
								- pos[1])) < bestDistance) {
							bestDistance = dist;
							best = neighbour;
						}
					}
				}

				currentNode = best;
				break;

			case 4:
				currentNode = pickRandomNeighbor(currentNode);
				break;
			}
			setTargetWaypoint(animOffsets[currentNode]);
			return;
		} else {
			// Between nodes the unit moves toward the waypoint at desiredSpeed.
			int delta[] = Game.difference(waypoint, new int[] { posX, posY });
			Game.normalize(delta);
			Game.scale(desiredSpeed, delta);
			offsetX = delta[0];
			offsetY = delta[1];
			if (offsetX != 0 || offsetY != 0) {
				posX += offsetX;
				posY += offsetY;
			}
			return;
		}
	}

	// Returns -1 when the search would pass the start without wrapping.
	private int nextWaypointIndex(int step, boolean wrap) {
		int index = currentNode;
		do {
			// Adding 12 keeps the index non-negative when step is -1.
			index = (index + 12 + step) % 12;
			if (!wrap && (index < currentNode && step > 0 || index > currentNode
					&& step < 0))
				return -1;
		} while (animOffsets[index] < 0);
		return index;
	}

	public final boolean advanceWaypoint(int step, boolean wrap) {
		currentNode = this.nextWaypointIndex(step, wrap);
		if (currentNode > 0) {
			setTargetWaypoint(animOffsets[currentNode]);
			snapToWaypoint(animOffsets[currentNode]);
			return true;
		} else
			return false;
	}

	private int pickRandomNeighbor(int startIndex) {
		int candidate;
		do {
			// A negative lastDirection marks a node that the next pick must skip, which keeps the
			// unit from turning straight back. The loop keeps drawing until a usable neighbour
			// comes up.
			if (pathLength == neighbourMatrix.length)
				candidate = neighbourMatrix[startIndex][MathUtil.random(0, 3)];
			else
				candidate = neighbors[startIndex][MathUtil.random(0, 2)];
		} while (candidate < 0 || candidate == -lastDirection);
		if (candidate == lastDirection)
			lastDirection = -startIndex;
		else
			lastDirection = startIndex;
		return candidate;
	}

	private int nearestWaypoint() {
		int best = 0;
		int bestDistance = 0x7fffffff;
		for (int index = 0; index < pathLength; index++) {
			int pos[] = getWaypointPos(animOffsets[index]);
			int dist;
			if ((dist = Game.distance(posX - pos[0], posY - pos[1])) < bestDistance) {
				bestDistance = dist;
				best = index;
			}
		}
		return best;
	}

	private void prepareRectList() {
		spanCount = 1;
		// scratch holds [start, end] pairs of free spans, and spanCount is the number of pairs.
		// There is room for 10 spans.
		scratch[0] = Game.edgeX(true, this);
		scratch[1] = Game.edgeX(false, this);
		anchorX = (scratch[0] + scratch[1]) / 2;
	}

	// Cuts the other unit's extent out of the free horizontal spans and drops spans too narrow for this unit.
	private void rectInnerCheck(Unit unit, boolean yAxis) {
		if (unit == this || unit == null)
			return;
		// With yAxis the other unit must overlap vertically. Without it, units whose bottom lies
		// within a margin above this unit's top also count.
		if (yAxis) {
			if (unit.bounds[1] > bounds[3] || unit.bounds[3] < bounds[1])
				return;
		} else if (unit.bounds[1] > bounds[3])
			return;
		else if (unit.stats[1] < 0) {
			if (unit.bounds[3] < bounds[1] - Constants.LOOK_AHEAD_DOWN)
				return;
		} else if (unit.bounds[3] < bounds[1] - Updatable2.LOOK_AHEAD)
			return;
		else if (unit.bounds[3] < bounds[1] - 6
				&& unit.stats[1] >= stats[1])
			return;
		int otherLeft = unit.bounds[0];
		int otherRight = unit.bounds[2];
		int left = bounds[0];
		int right = bounds[2];
		// A span narrower than this unit's width plus 12 cannot hold it.
		int minGap = (right - left) + 12;
		for (int i = 0; i < spanCount; i++) {
			int spanStart = scratch[i << 1];
			int spanEnd = scratch[(i << 1) + 1];
			if (otherRight > spanStart && otherLeft <= spanStart)
				scratch[i << 1] = otherRight;
			else if (otherRight >= spanEnd && otherLeft < spanEnd)
				scratch[(i << 1) + 1] = otherLeft;
			else if (otherRight >= spanEnd && otherLeft <= spanStart)
				scratch[(i << 1) + 1] = scratch[i << 1] + 1;
			else if (otherRight < spanEnd && otherLeft > spanStart) {
				// A unit inside a span splits it in two. The right part is appended as a new span.
				scratch[(i << 1) + 1] = otherLeft;
				scratch[spanCount << 1] = otherRight;
				scratch[(spanCount << 1) + 1] = spanEnd;
				spanCount++;
				break;
			}
		}

		for (int span = 0; span < spanCount; span++)
			if (scratch[(span << 1) + 1] - scratch[span << 1] < minGap) {
				// Later spans shift down one place, and span is decremented so the slot moved into
				// this index gets checked too.
				for (int move = span; move < spanCount - 1; move++) {
					scratch[move << 1] = scratch[move + 1 << 1];
					scratch[(move << 1) + 1] = scratch[(move + 1 << 1) + 1];
				}

				spanCount--;
				span--;
			}

	}

    //////////////////
    // Gap Stations //
    //////////////////
    static void gapStationDraw() {
        if (Game.player == null) return;
        for (int i = 0; i < spanCount; i++) {
            Renderer.graphics.setColor(0x0000ff);
            Renderer.graphics.drawLine(scratch[(i << 1) + 1] - Animator.layerData[0][12], 0, scratch[(i << 1) + 1] - Animator.layerData[0][12], 320);
            Renderer.graphics.drawLine(scratch[(i << 1)] - Animator.layerData[0][12], 0, scratch[(i << 1)] - Animator.layerData[0][12], 320);

            Renderer.graphics.setColor(0xff0000);
            Renderer.graphics.drawLine(scratch[(i << 1) + 1] - (1) - Animator.layerData[0][12], 0, scratch[(i << 1) + 1] - (1) - Animator.layerData[0][12], 320);
            Renderer.graphics.drawLine(scratch[(i << 1)] + (1) - Animator.layerData[0][12], 0, scratch[(i << 1)] + (1) - Animator.layerData[0][12], 320);
        }
    }

    private boolean findGapStation() {
        prepareRectList();

        Unit temp;
        for (temp = head; temp != null; temp = temp.next)
            if (temp.state == 16)
                if (temp.stats[2] == 1 || temp.stats[2] == 2 || temp.stats[2] == 3 || temp.stats[2] == 6 || temp.stats[2] == 11)
                    rectInnerCheck(temp, false);

        rectInnerCheck(Game.player, false);
        rectInnerCheck(Game.playerRider, false);

        int center = (posX >> 8);
        int target = center;
        int stationNum = 0;

        if (spanCount > 0) {
            // Station 0's middle is the starting target. The loop skips i == 0 and replaces the
            // target with any later station that wins the test below.
            target = (scratch[1] + scratch[0]) / 2;

            for (int i = 0; i < spanCount; i++) {
                if (i == stationNum) continue;

                int middle = (scratch[(i << 1) + 1] + scratch[(i << 1)]) / 2;
                int dist1 = middle - center;
                if (dist1 < 0) dist1 = -dist1;

                int dist2 = target - center;
                if (dist2 < 0) dist2 = -dist2;

                boolean flag = false;

                // In attack state 15 with the left edge below ATTACK_NUM, the rightmost middle
                // wins. Otherwise the middle nearest the unit's pixel center wins.
                if (state == 15 && bounds[0] < anchorX) {
                    if (middle > target) flag = true;
                } else {
                    if (dist1 < dist2) flag = true;
                }

                if (flag) {
                    stationNum = i;
                    target = (scratch[(stationNum << 1) + 1] + scratch[(stationNum << 1)]) / 2;
                }
            }
        }

        // Already inside the chosen station with some margin: stop moving
        if (((bounds[0] > (scratch[(stationNum << 1)] + 6)) && bounds[2] < (scratch[(stationNum << 1) + 1] - 6))) {
            stats[0] = 0;
            return false;
        }

        // Positions are fixed point with 8 fractional bits, so 1280 is 5 pixels. Beyond that the
        // speed ramps by 102 per call toward the target; within it the speed drops to zero. For
        // example, target 100 px (25600) and posX 25000 differ by 600, so stats[0] becomes 0.
        if (((target << 8) - posX) > 1280) stats[0] += 102;
        else if (((target << 8) - posX) < -1280) stats[0] -= 102;
        else stats[0] = 0;

        // Caps horizontal speed at ±1280, i.e. 5 px per frame.
        if (stats[0] > 1280) stats[0] = 1280;
        else if (stats[0] < -1280) stats[0] = -1280;

        return true;
    }

    ////////////////
    // Unit State //
    ////////////////
    final void setAttack(int state) {
        // stats[16] is per-state scratch, so it is cleared only when the state actually changes.
        if (stats[2] != state) stats[16] = 0;
        stats[2] = state;
    }

    ///////////////////////
    // Animation related //
    ///////////////////////
    private void releaseFrame() {
        animator.play(frame, -1);
    }

    /////////////////
    // Motion Data //
    /////////////////
    private void addSpeed(boolean xDir, int destination, int shore) {
        int num = (xDir ? 0 : 1);
        // When the speed and the destination point in opposite directions, the speed is zeroed
        // first, so a reversal never brakes gradually.
        if (stats[num] * destination < 0) stats[num] = 0;
        // Steps the speed by shore toward destination and snaps once within one step. With speed
        // 100, destination 250 and shore 102, it becomes 202, then 250.
        if (((stats[num] - destination) < 0 ? -(stats[num] - destination) : stats[num] - destination) < shore) {
            stats[num] = destination;
        } else if (stats[num] < destination) {
            stats[num] += shore;
        } else if (stats[num] > destination) {
            stats[num] -= shore;
        }
    }

    private void steer(int d, int i) {
        addSpeed(true, d, i);
    }

    private void xyMove() {
        // These counters run before the isRunning check, so they advance even while the game is
        // paused.
        if (stats[18] >= 2) stats[11]++;
        if (stats[18] >= 3) stats[18]++;
        // Once stats[18] reaches 3 it counts up every call. At 25 the unit is removed as fallen.
        if (stats[18] >= 25) {
            dead = true;
            hidden = true;
            stats[2] = 5;
        }
        if (stats[7] > 0) stats[7]--;

        if (!Game.isRunning()) return;

        boolean spawnEffect = false;
        // -Constants.SCREEN_MARGIN << 1 is -2 * SCREEN_MARGIN, because unary minus binds tighter
        // than the shift.
        if (screenY < 0 && screenY > -Constants.SCREEN_MARGIN << 1) {
            if (stats[15] == 1) spawnEffect = true;
            if (stats[15] == 6) spawnEffect = true;
        }
        if (spawnEffect) Game.postEvent(182, 19, 1, screenX, -1, -1, -1, -1, -1);

        if (stats[15] == 5) return;
        if (stats[2] == 0) return;

        findTarget();
        // stats[20] counts frames in the current state. It is incremented before the switch, so
        // its first value seen there is at least 1.
        stats[20]++;

        switch (stats[2]) {
            case 2:
                stats[17] = 0;
                switch (stats[15]) {
                    case 0:
                    case 7:
                    case 8:
                    case 9:
                        stats[15] = 0;
                        stats[0] = 0;
                        stats[1] += 102;
                        // 2457 is about 9.6 px per frame. Reaching the cap ends the ramp by moving
                        // to state 1.
                        if (stats[1] >= 2457) {
                            stats[1] = 2457;
                            stats[2] = 1;
                        }
                        break;
                    case 1:
                        stats[0] = 0;
                        stats[1] -= 102;
                        if (stats[1] <= -1228) {
                            stats[1] = -1228;
                            stats[2] = 1;
                        }
                        break;
                    case 2:
                    case 3:
                    case 6:
                    case 10:
                        stats[0] = 0;
                        stats[1] = 0;
                        break;
                    case 4:
                        stats[0] = 0;
                        stats[1] += 102;
                        if (stats[1] >= 2633) {
                            stats[1] = 2633;
                            stats[2] = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (stats[17] != 2 && stats[17] != 2) {
                    if (stats[17] != 2 && stats[17] != 2) {
                        // The table gives a percentage per frame. For example, speed 500 at
                        // stats[20] = 3 becomes 500 * 90 / 100 = 450. Indexing stays inside the
                        // 30-entry table only while stats[20] is below 30.
                        stats[0] = stats[0] * SUNFISH_SPEED_FROM_LEFT_TABLE[stats[20]] / 100;
                        if ((stats[0] < 0 ? -stats[0] : stats[0]) < 2) stats[0] = 0;
                    } else if ((stats[0] < 0 ? -stats[0] : stats[0]) < 3) {
                        stats[0] = 0;
                    } else if (stats[0] > 0) {
                        stats[0] -= 3;
                    } else if (stats[0] < 0) {
                        stats[0] += 3;
                    }
                    if (stats[0] == 0) stats[17] = 0;
                } else {
                    if (stats[17] != 2 && stats[17] != 2) {
                        if (stats[1] != 0) stats[1] = stats[1] * 9 / 10;
                    } else if ((stats[1] < 0 ? -stats[1] : stats[1]) < 3) {
                        stats[1] = 0;
                    } else if (stats[1] > 0) {
                        stats[1] -= 3;
                    } else if (stats[1] < 0) {
                        stats[1] += 3;
                    }
                }
                // After 15 frames in state 3 the unit falls back to state 2.
                if (stats[20] > 15) {
                    stats[2] = 2;
                    stats[17] = 0;
                }
                break;
            case 10:
                // Knockback decay: vertical speed is divided by 3 and horizontal speed is scaled
                // by 4/5 each frame, and either is zeroed below 102. State 10 ends after 15 frames
                // or once both speeds are zero.
                if ((stats[1] < 0 ? -stats[1] : stats[1]) < 102) stats[1] = 0;
                else stats[1] /= 3;
                if ((stats[0] < 0 ? -stats[0] : stats[0]) < 102) stats[0] = 0;
                else stats[0] = (stats[0] << 2) / 5;
                if (stats[20] <= 15 && (stats[0] != 0 || stats[1] != 0)) break;
                stats[2] = 5;
                stats[17] = 0;
                break;
            case 11:
                if (stats[1] >= 102) stats[1] -= 102;
                // stats[18] never exceeds 18 through killTargetUnit, so this switches to state 6
                // as soon as the hit count hits that cap.
                if (stats[18] >= 18) {
                    stats[2] = 6;
                    Game.playSound(1, 22, false);
                }
                break;
            default:
                break;
        }

        stationMove:
        {
            if (stats[15] == 4) {
                findGapStation();
            } else if (stats[15] == 7 || stats[15] == 8 || stats[15] == 9) {
                // For types 8 and 9 this runs only while the player is at most 105 px (26880)
                // below this unit.
                if ((stats[15] != 8 && stats[15] != 9 || Game.player.posY - posY <= 26880)
                        && (stats[2] != 3 && stats[2] != 2)) {
                    prepareRectList();
                    for (Unit temp = head; temp != null; temp = temp.next) {
                        if (temp.state == 16 && (temp.stats[2] == 1 || temp.stats[2] == 2 || temp.stats[2] == 3
                                || temp.stats[2] == 6 || temp.stats[2] == 11)) {
                            rectInnerCheck(temp, true);
                        }
                    }
                    rectInnerCheck(Game.player, true);
                    rectInnerCheck(Game.playerRider, true);

                    int myStationIndex = -1;
                    if (spanCount > 0) {
                        for (int i = 0; i < spanCount; i++)
                            if (bounds[0] > scratch[i << 1] && bounds[2] < scratch[(i << 1) + 1]) {
                                myStationIndex = i;
                                break;
                            }
                    }

                    if (myStationIndex == -1) {
                        stats[0] = 0;
                    } else {
                        switch (stats[15]) {
                            case 7:
                                // Wander inside the station, turning near its edges
                                if (stats[2] != 9) {
                                    stats[16] = MathUtil.random(0, 1);
                                    stats[2] = 9;
                                }
                                // The 22 px band near each edge forces a turn. stats[16] = 1 gives
                                // a positive stats[0] and 0 a negative one.
                                if (bounds[0] < (scratch[myStationIndex << 1] + 22)) stats[16] = 1;
                                if (bounds[2] > (scratch[(myStationIndex << 1) + 1] - 22)) stats[16] = 0;
                                break;
                            case 8:
                                // With the horn on, clear the way of the player above the station
                                if (stats[2] != 9) {
                                    if (!active || (Game.player.bounds[0] > bounds[2] || Game.player.bounds[2] < bounds[0])) {
                                        // Leaving the labelled block skips the speed assignment
                                        // below, so the current stats[0] is kept.
                                        break stationMove;
                                    }
                                    // Direction 0, a negative speed, is chosen when the player
                                    // lies to the right. The unit therefore heads toward the side
                                    // away from the player's x.
                                    stats[16] = (Game.player.posX > posX ? 0 : 1);
                                    if ((bounds[0] < (scratch[myStationIndex << 1] + 22) && stats[16] == 0)
                                            || (bounds[2] > (scratch[(myStationIndex << 1) + 1] - 22) && stats[16] == 1)) {
                                        stats[16] = 1 - stats[16];
                                    }
                                    stats[2] = 9;
                                }

                                if (stats[2] == 9
                                        && ((bounds[0] < (scratch[myStationIndex << 1] + 22) && stats[16] == 0)
                                        || (bounds[2] > (scratch[(myStationIndex << 1) + 1] - 22) && stats[16] == 1))) {
                                    stats[2] = 1;
                                }
                                break;
                            case 9:
                                if (stats[2] != 9) {
                                    stats[16] = MathUtil.random(0, 1);
                                    stats[2] = 9;
                                    break;
                                }

                                if (bounds[0] >= (scratch[(myStationIndex << 1)] + 22) &&
                                        bounds[2] <= (scratch[(myStationIndex << 1) + 1] - 22)) {
                                    break;
                                }
                                stats[2] = 1;
                                stats[15] = 0;
                                break;
                            default:
                                break;
                        }

                        if (stats[2] != 9) stats[0] = 0;
                        else {
                            if (stats[16] == 0) {
                                // 378 is about 1.48 px per frame and 284 about 1.11 px per frame.
                                if (stats[15] == 8) stats[0] = -378;
                                else stats[0] = -284;
                            } else {
                                if (stats[15] == 8) stats[0] = 378;
                                else stats[0] = 284;
                            }
                        }
                    }
                }
            }
        }

        if (stats[14] != 8) {
            if (stats[17] == 1) {
                if (isFlying()) frame--;
            } else if (stats[17] == 2) {
                if (isFlying()) frame++;
            } else if (stats[17] == 3) {
                switch (stats[15]) {
                    case 0:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        // Each stats[14] owns a 16-frame block starting at stats[14] * 16. The
                        // resting frame is base + 4 for types 0/4/7/8/9 and base + 12 for type 1.
                        if (frame < (stats[14] << 4) + 4 + 1) frame++;
                        break;
                    case 1:
                        if (frame < (stats[14] << 4) + 12 + 1) frame++;
                        break;
                    default:
                        if (stats[20] <= 1) frame++;
                        break;
                }
            } else if (stats[17] == 4) {
                switch (stats[15]) {
                    case 0:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        if (frame > (stats[14] << 4) + 4 - 1) frame--;
                        break;
                    case 1:
                        if (frame > (stats[14] << 4) + 12 - 1) frame--;
                        break;
                    default:
                        if (stats[20] <= 1) frame--;
                        break;
                }
            } else if (stats[17] == 0) {
                if (stats[15] != 4 && stats[15] != 0 && stats[15] != 7 && stats[15] != 8 && stats[15] != 9) {
                    if (stats[15] == 1) {
                        if (frame > (stats[14] << 4) + 4 && frame < (stats[14] << 4) + 12) frame++;
                        else if (frame != (stats[14] << 4) + 12) frame--;
                    }
                } else if (frame > (stats[14] << 4) + 4 && frame < (stats[14] << 4) + 12) {
                    frame--;
                } else if (frame != (stats[14] << 4) + 4) {
                    frame++;
                }
            }

            // Keep the frame inside this unit's 16-frame block
            if (frame < (stats[14] << 4)) frame += 16;
            // stats[14] + 1 << 4 is (stats[14] + 1) * 16, because + binds tighter than <<.
            if (frame >= (stats[14] + 1 << 4)) frame -= 16;

            animator.play(frame, -1);
        }

        // Stores the position before this frame's move.
        stats[3] = posX;
        stats[4] = posY;
        int oldX = posX;
        int oldY = posY;

        if (stats[2] != 0) {
            // Slow motion applies a quarter of the speed. Positive stats[1] decreases posY.
            if (Game.slowMotion) {
                posX += stats[0] * 25 / 100;
                posY -= stats[1] * 25 / 100;
            } else {
                posX += stats[0];
                posY -= stats[1];
            }
        }

        int newX = posX;
        int newY = posY;

        Unit currentPlayer = Game.player;
        // A player in states 7, 8 or 9 is passed as null, so it takes no part in the collision.
        if (Game.player.stats[2] == 7 || Game.player.stats[2] == 8 || Game.player.stats[2] == 9) {
            currentPlayer = null;
        }

        // runningCollision is evaluated only when the earlier tests pass, and it may move posX.
        // posX != newX then means it did. In (newX - posX >> 8) the subtraction happens before the
        // shift.
        if (bounds[2] < Game.screenRight && bounds[0] > 0 &&
                (stats[15] != 1 || bounds[3] < Game.screenBottom) &&
                ((stats[15] != 0 && stats[15] != 4 && stats[15] != 7 && stats[15] != 8 && stats[15] != 9) || bounds[1] > 0) &&
                stats[2] != 9 && stats[2] != 10 &&
                moveAvoiding(currentPlayer, oldX, oldY) &&
                (posX != newX) &&
                (((newX - posX >> 8) + bounds[2] >= Game.edgeX(false, this)) || ((newX - posX >> 8) + bounds[0] <= Game.edgeX(true, this)))) {

            // Restores the unblocked position, then switches to knockback state 10.
            posX = newX;
            posY = newY;

            stats[2] = 10;
            stats[15] = 10;

            if (stats[17] != 2 && stats[17] != 2) {
                if (stats[17] == 3) {
                    stats[17] = 2;
                } else if (stats[17] != 4 && stats[0] > 0) {
                    stats[17] = 2;
                } else {
                    stats[17] = 1;
                }

                stats[20] = 0;
            }
        }

        // A walker or type 1 unit more than 336 px below ground level is treated as fallen.
        if (bounds[1] > Animator.scrollY(0) + 336 && (stats[15] == 0 || stats[15] == 4 || stats[15] == 7 || stats[15] == 8 || stats[15] == 9 || stats[15] == 1)) {
            dead = true;
            stats[2] = 5;
        }
    }

    private boolean isFlying() {
        // Returns true only on set stats[20] ticks. Those ticks are when xyMove steps the frame
        // for stats[17] 1 or 2. Type 7 uses its own schedule.
        return (stats[14] == 7 ? (stats[20] == 1 || stats[20] == 3 || stats[20] == 5 || stats[20] == 8) : (stats[20] == 1 || stats[20] == 2 || stats[20] == 4 || stats[20] == 6 || stats[20] == 8 || stats[20] == 10 || stats[20] == 13));
    }

    /////////////////////////////
    // Partner Killing Process //
    /////////////////////////////
    public static int randomLane() {
        int i;
        i = MathUtil.random(1, 7);
        while (i == Game.playerRider.stats[17]) i = MathUtil.random(1, 7);
        return i << 4;
    }

    private void triggerHit(int item, Unit unit2) {
        // Types 101 and 7 ignore hits.
        if (stats[14] == 101 || stats[14] == 7)
            return;

        if (stats[18] < 18) ++stats[18];
        // The third hit starts state 11. The item number picks the stats[17] direction, and items
        // 1 and 7 depend on which side unit2 is on.
        if (stats[18] == 3) {
            stats[2] = 11;
            stats[20] = 0;
            if (item == 2 || item == 5 || item == 8 || item == 11)
                stats[17] = 1;
            else if (item == 3 || item == 6 || item == 9 || item == 12)
                stats[17] = 2;
            else if (item == 4)
                stats[17] = 3;
            else if (item == 10)
                stats[17] = 4;
            else if (item == 1 || item == 7) stats[17] = (posX > unit2.posX ? 4 : 3);

            // A unit with no horizontal speed gets 640 (2.5 px per frame) away from unit2.
            if (stats[0] == 0) {
                if (posX > unit2.posX) stats[0] = 640;
                else stats[0] = -640;
            }
        }
    }

    //////////////////////
    // Contact Triggers //
    //////////////////////
    private void updateTouchTrigger() {
        boolean triggered = false;
        switch (stats[2]) {
            case 0:
                switch (playerContact()) {
                    case 1:
                        triggered = true;
                        break;
                    case 2:
                        // Touching copies the player's vertical speed and sets a per-frame
                        // decrease of one fifth. For example, 1000 gives 800, 600, 400, 200 and
                        // then 0, where it stops changing.
                        stats[6] = Game.player.stats[1];
                        stats[8] = -stats[6] / 5;
                        // Sixteen frames of touching count as a trigger, even without a fast hit.
                        if (++stats[4] > 15) triggered = true;
                        break;
                    default:
                        break;
                }
                if (triggered) {
                    frame = 2;
                    animator.play(frame, 1);
                    stats[2] = 1;
                    Game.playSound(2, -1, false);
                }
                posX += stats[5];
                posY -= stats[6];
                if (stats[6] > 0) stats[6] += stats[8];
                break;
            case 1:
                if (animator.isFinished()) {
                    frame = 6;
                    animator.play(frame, -1);
                    stats[2] = 2;
                }
                break;
            default:
                break;
        }
    }

    private void updateTouchTriggerLaunch() {
        boolean triggered = false;
        switch (stats[2]) {
            case 0:
                switch (playerContact()) {
                    case 1:
                        triggered = true;
                        break;
                    case 2:
                        stats[6] = Game.player.stats[1];
                        stats[8] = -stats[6] / 5;
                        if (++stats[4] > 15) triggered = true;
                        break;
                    default:
                        break;
                }
                if (triggered) {
                    frame = 4;
                    animator.play(frame, 1);
                    stats[2] = 1;
                    Game.playSound(2, -1, false);
                    // Unlike updateTouchTrigger, this also puts the player into state 2.
                    Game.player.stats[2] = 2;
                }
                posX += stats[5];
                posY -= stats[6];
                if (stats[6] > 0) stats[6] += stats[8];
                break;
            case 1:
                if (animator.isFinished()) {
                    frame = 6;
                    animator.play(frame, -1);
                    stats[2] = 2;
                }
                break;
            default:
                break;
        }
    }

    // 0: no contact, 1: player hit it at high speed, 2: player is touching it
    private int playerContact() {
        if (Game.player.stats[2] != 7 && Game.player.stats[2] != 8 && Game.player.stats[2] != 9) {
            if (rectsOverlap(Game.player.bounds, bounds)) {
                // An upward player speed above 1536 (6 px per frame) counts as a fast hit.
                if (Game.player.stats[1] > 1536) return 1;
                return 2;
            }
            return 0;
        }
        return 0;
    }

    private void updateSpray() {
        int oldX, oldY;
        Unit tmpUnit3;
        if (this.animator == null) {
            return;
        }
        oldX = this.posX;
        oldY = this.posY;
        if (!this.animator.isFinished()) {
            if (Game.player.isTypeGroupB()) {
                this.posX -= this.stats[0];
                this.posY -= this.stats[1];
                // The velocity grows by 10% per tick with integer truncation: 256 becomes 281,
                // then 309. A magnitude below 10 never grows, since 5 * 11 / 10 = 5.
                this.stats[0] = (this.stats[0] * 11) / 10;
                this.stats[1] = (this.stats[1] * 11) / 10;
                // The unit is also shifted by how far the player has moved: posX minus lastPosX,
                // and posY minus lastPosY.
                this.posX += Game.player.posX - Game.player.lastPosX;
                this.posY += Game.player.posY - Game.player.lastPosY;
            }
        } else {
            if (Game.player.isTypeGroupB()) {
                updateTargets();
            }
            this.state = -1;
        }
        if (Game.player.isTypeGroupB()) {
            // When the path from the old position is clear of blocking tiles, movement continues
            // unless the new pixel lies inside a dead unit with state 2, phase 0 and frame 7. The
            // loop stops at the first such unit.
            if (Game.findObstacle(oldX, oldY, this.posX, this.posY, 4) == -1) {
                boolean tmpCondition = false;
                tmpUnit3 = head;
                while (true) {
                    if (tmpUnit3 != null) {
                        if (tmpUnit3.state == 2 && tmpUnit3.phase == 0 && tmpUnit3.frame == 7 && tmpUnit3.isOnScreen()) {
                            tmpCondition = this.pointInRect(
                                    this.posX >> 8,
                                    this.posY >> 8,
                                    tmpUnit3.bounds
                            );
                            if (tmpCondition) {
                                break;
                            }
                        }
                        tmpUnit3 = tmpUnit3.next;
                        continue;
                    }
                    break;
                }
                if (!tmpCondition) {
                    return;
                }
            }
            // A vertical speed above 256 (one pixel per tick in 8.8 fixed point) also ends the
            // movement.
            if (Game.checkPosition(this.posX, Game.player.posY, 12) || Math.abs(this.stats[1]) > 256) {
                updateTargets();
                this.state = -1;
            }
        }
    }

    private void throwSpray(boolean useOffset) {
        int offsetX = 0, offsetY = 0, tmpInt;
        if (useOffset) {
            // Offset of the first module in the current frame, in pixels.
            tmpInt = this.animator.sprite.getFrameModule(this.frame, 0);
            offsetX = this.animator.sprite.getModuleX(tmpInt, 0);
            offsetY = this.animator.sprite.getModuleY(tmpInt, 0);
            tmpInt = this.animator.sprite.getFrameFlags(this.frame, 0);
            // Flag bit 1 mirrors the module horizontally and bit 2 vertically, so the offset is
            // negated to match.
            if ((tmpInt & 1) != 0) {
                offsetX = -offsetX;
            }
            if ((tmpInt & 2) != 0) {
                offsetY = -offsetY;
            }
        }
        createFromData(new int[]{-4, -5, (this.posX >> 8) + offsetX, (this.posY >> 8) + offsetY, 0});
    }

    private void updateScroll() {
        int targetX, targetY, tmpCellZ, newCounter;
        int transX = 0, transY = 0;
        int[] arr;

        switch (this.stats[0]) {

            case 0:
                // A counter already below 280 snaps straight to 280. From above it descends 12 per
                // tick, then switches mode according to stats[1].
                this.counter = (this.counter >= 280) ? this.counter - 12 : this.counter;
                if (this.counter < 280) {
                    this.counter = 280;
                    if (this.stats[1] == 0) {
                        this.stats[0] = 2;

                    } else if (this.stats[1] == 1) {
                        this.stats[0] = 3;

                    }
                    Game.transitionTicks = 0;
                }
                break;

            case 1:
                // Rises 12 per tick up to 560, then goes to mode 4. No case handles mode 4, so
                // only the position update below runs.
                if (this.counter < 560) {
                    this.counter += 12;
                } else {
                    this.stats[0] = 4;
                }
                break;

            case 2:
                if (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) {
                    // The cursor moves 2048 (8 pixels) per tick. It stays 28 pixels from the side
                    // edges and 44 from the top and bottom.
                    if ((this.cellX >> 8) < SCREEN_WIDTH - 28) {
                        transX = 2048;
                    }
                } else if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
                    if ((this.cellX >> 8) > 28) {
                        transX = -2048;
                    }
                }
                if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) {
                    if ((this.cellY >> 8) > 44) {
                        transY = -2048;
                    }
                } else if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
                    if ((this.cellY >> 8) < SCREEN_HEIGHT - 44) {
                        transY = 2048;
                    }
                }
                this.cellX += transX;
                this.cellY += transY;
                Game.findSnapPoint(MathUtil.toPixels(this.cellX), MathUtil.toPixels(this.cellY));
                // A snap point overrides the keyed movement, and the cursor jumps to it.
                if (Game.hasSnapPoint()) {
                    this.cellX = Game.snapX << 8;
                    this.cellY = Game.snapY << 8;
                }
                if ((transX != 0 || transY != 0) && (Game.snapX != -1 || Game.snapY != -1)) {
                    this.focusX = this.cellX;
                    this.drift = this.cellY;
                } else {
                    // idle: let the focus point drift randomly around the cursor
                    int direction = MathUtil.random(1, 5);
                    int randomX = MathUtil.random(-5, 5);
                    int randomY = MathUtil.random(-5, 5);
                    transX = 0;
                    transY = 0;
                    if (direction == 1) {
                        transX = (randomX < 0) ? -1 : 1;
                        transY = (randomY < 0) ? 1 : -1;
                        // Each drift step is 1 << 10, that is 4 pixels. Direction 3 may double it,
                        // and a random value of 0 counts as positive.
                        transX <<= 10;
                        transY <<= 10;
                    } else if (direction == 2) {
                        transX = (randomX < 0) ? 1 : -1;
                        transY = (randomY < 0) ? -1 : 1;
                        transX <<= 10;
                        transY <<= 10;
                    } else if (direction == 3) {
                        transX = (randomX < 0) ? -1 : 1;
                        transY = (randomY < 0) ? -1 : 1;
                        transX <<= 10;
                        transY <<= 10;
                        transX *= MathUtil.random(1, 2);
                        transY *= MathUtil.random(1, 2);
                    } else if (direction == 4) {
                        transY = (randomY < 0) ? -1 : 1;
                        transY <<= 10;
                    } else if (direction == 5) {
                        transX = (randomX < 0) ? -1 : 1;
                        transX <<= 10;
                    }
                    this.focusX += transX;
                    this.drift += transY;
                    // The drifting focus stays within 3072 (12 px) horizontally and 3840 (15 px)
                    // vertically of the cursor.
                    if (this.focusX > this.cellX + 3072) {
                        this.focusX = this.cellX + 3072;
                    } else if (this.focusX < this.cellX - 3072) {
                        this.focusX = this.cellX - 3072;
                    }
                    if (this.drift > this.cellY + 3840) {
                        this.drift = this.cellY + 3840;
                    } else if (this.drift < this.cellY - 3840) {
                        this.drift = this.cellY - 3840;
                    }
                }
                arr = new int[4];
                arr[0] = this.cellZ - 20;
                arr[1] = this.counter + VIEW_TOP;
                arr[2] = this.cellZ - 20 + VIEW_WIDTH;
                arr[3] = this.counter + VIEW_TOP + VIEW_HEIGHT;
                targetX = this.cellX >> 8;
                targetY = this.cellY >> 8;
                tmpCellZ = this.cellZ;
                newCounter = this.counter;
                if (targetX + 28 > arr[2]) {
                    // Subtracting -20 adds back the -20 offset applied to arr[0]. The new target
                    // keeps a 28-pixel margin around the cursor.
                    tmpCellZ = targetX + 28 - -20 - VIEW_WIDTH;
                } else if (targetX - 28 < arr[0]) {
                    tmpCellZ = targetX - 28 - -20;
                }
                if (targetY + 44 > arr[3]) {
                    newCounter = targetY + 44 - VIEW_TOP - VIEW_HEIGHT;
                } else if (targetY - 44 < arr[1]) {
                    newCounter = targetY - 44 - VIEW_TOP;
                }
                // The view moves at most 3 pixels per tick toward its target and never overshoots:
                // a gap of 10 closes as 3, 3, 3, 1.
                if (tmpCellZ > this.cellZ) {
                    this.cellZ += 3;
                    if (this.cellZ > tmpCellZ) {
                        this.cellZ = tmpCellZ;
                    }
                } else if (tmpCellZ < this.cellZ) {
                    this.cellZ -= 3;
                    if (this.cellZ < tmpCellZ) {
                        this.cellZ = tmpCellZ;
                    }
                }
                if (newCounter > this.counter) {
                    this.counter += 3;
                    if (this.counter > newCounter) {
                        this.counter = newCounter;
                    }
                } else if (newCounter < this.counter) {
                    this.counter -= 3;
                    if (this.counter < newCounter) {
                        this.counter = newCounter;
                    }
                }
                break;

            case 3:
                // The counter climbs until it passes a random value in the top quarter of
                // DRIFT_MIN..DRIFT_MAX. It then falls until it drops below a random value in the
                // bottom quarter, so it oscillates with random turning points.
                if (bonusActive) {
                    this.counter++;
                    if (MathUtil.random(DRIFT_MIN + (DRIFT_MAX - DRIFT_MIN) * 3 / 4, DRIFT_MAX) < this.counter) {
                        bonusActive = false;
                    }
                } else {
                    this.counter--;
                    if (MathUtil.random(DRIFT_MIN, DRIFT_MIN + (DRIFT_MAX - DRIFT_MIN) / 4) > this.counter) {
                        bonusActive = true;
                    }
                }
                break;

        }
        // x follows the view only when stats[1] is 0. y is always recomputed, and both are stored
        // in 8.8 fixed point.
        if (this.stats[1] == 0) {
            this.posX = Animator.layerData[0][12] + this.cellZ;
            this.posX <<= 8;
        }
        this.posY = Animator.scrollY(0) + this.counter;
        this.posY <<= 8;
    }

    private void updateTargets() {
        getBounds();
        int targetX = Game.player.posX >> 8;
        int targetY = Game.player.posY >> 8;
        // Widens the bounds just enough to include the player's pixel position when that position
        // lies outside on one side.
        if (this.bounds[0] > targetX && this.bounds[2] > targetX) {
            this.bounds[0] = targetX;
        } else if (this.bounds[0] < targetX && this.bounds[2] < targetX) {
            this.bounds[2] = targetX;
        }
        if (this.bounds[1] > targetY && this.bounds[3] > targetY) {
            this.bounds[1] = targetY;
        } else if (this.bounds[1] < targetY && this.bounds[3] < targetY) {
            this.bounds[3] = targetY;
        }
        Unit u = head;
        while (u != null) {
            if (u.state == 2 && u.phase == 39 && u.isOnScreen() && u.frame >= 1 && u.frame <= 3 && rectsOverlap(this.bounds, u.bounds)) {
                // stats[0] counts contacts, so the frame advances once every four calls. The guard
                // above limits frame to 1..3, so the switch always increments it.
                u.stats[0]++;
                if (u.stats[0] > 3) {
                    u.stats[0] = 0;
                    switch (u.frame) {
                        case 1:
                        case 2:
                        case 3:
                            u.frame++;
                    }
                    u.animator.play(u.frame, -1);
                    u.getBounds();
                    // Reaching frame 4 sets the timer to 1. After that the frame guard excludes
                    // this unit from further advances.
                    if (u.frame == 4) {
                        u.timer = 1;
                    }
                }
            }
            u = u.next;
        }
    }

    private final Unit findTarget() {
        Unit u = null;
        if (this.state == 13) {
            if (this.stats[2] == 4 || this.stats[2] == 7 || this.stats[2] == 8 || this.stats[2] == 9) {
                return null;
            }
        } else if (this.state == 16) {
            if (this.stats[2] != 3 && this.stats[2] != 2 && this.stats[2] != 11 && this.stats[2] != 10 && this.stats[15] != 1) {
                return null;
            }
        }
        for (u = head; u != null; u = u.next) {
            if (u.state == 16 && u.bounds != null) {
                if (!rectsOverlap(this.bounds, u.bounds)) {
                    continue;
                }
                if (u.dead || u == this) {
                    continue;
                }
                // Two overlapping units that are both motionless produce no hit.
                if (u.stats[0] == 0 && u.stats[1] == 0 && this.stats[0] == 0 && this.stats[1] == 0) {
                    continue;
                }
                int side = chooseDirection(u);
                if (side == -1) {
                    continue;
                }
                balanceSpeed(u);
                if (u.stats[14] == 102) {
                    u.stats[2] = 8;
                    u.stats[20] = 0;
                    u.stats[21] = u.posX >> 8;
                    u.stats[22] = u.posY >> 8;
                    u.frame = 3;
                    u.animator.play(u.frame, -1);
                    Game.playSound(1, -1, false);
                    break;
                }
                Game.playSound(1, 11, false);
                Game.vibrate(300);
                if (u.stats[7] <= 0) {
                    u.stats[7] = 5;
                    u.triggerHit(side, this);
                    if (this.state == 13) {
                        Game.adjustHealth(-20, 1);
                        Game.hitCount++;
                    }
                }
                if (u.stats[14] != 101 && u.stats[14] != 7 && u.stats[2] != 11) {
                    if (u.stats[15] == 2 || u.stats[15] == 3 || u.stats[15] == 6 || u.stats[15] == 10) {
                        if (side == 2 || side == 5 || side == 8 || side == 11) {
                            u.stats[17] = 1;
                        } else if (side == 3 || side == 6 || side == 9 || side == 12) {
                            u.stats[17] = 2;
                        } else if (side == 4) {
                            u.stats[17] = 3;
                        } else if (side == 10) {
                            u.stats[17] = 4;
                        }
                    } else if (side == 2 || side == 5 || side == 8 || side == 11) {
                        u.stats[17] = 4;
                    } else if (side == 3 || side == 6 || side == 9 || side == 12) {
                        u.stats[17] = 3;
                    } else if (side == 4) {
                        u.stats[17] = 3;
                    } else if (side == 10) {
                        u.stats[17] = 4;
                    }
                    if (this.stats[2] != 11 && u.stats[2] != 10) {
                        u.stats[2] = 3;
                        u.stats[20] = 0;
                    }
                }
                if (this.state == 13) {
                    if (Game.firstHitPending) {
                        Game.showHint(3, 15);
                        Game.firstHitPending = false;
                    }
                    // The side is recorded only when stats[9] is not already set. markHit below
                    // can still overwrite it with 15 or 16 the first time flag 5 or 6 is raised.
                    if (this.stats[9] <= 0) {
                        this.stats[9] = side;
                        this.stats[10] = 0;
                    }
                    this.stats[7] = 5;
                    markHit(side, true);
                } else if (this.state == 16) {
                    // the other unit is hit from the opposite side
                    int opposite = side;
                    // Maps a sector to the one facing it across the ring of twelve: 4 becomes 10
                    // and 9 becomes 15 - 12 = 3. Side is never -1 here, because that case was
                    // skipped earlier.
                    if (opposite >= 1 && opposite <= 12) {
                        opposite += 6;
                        if (opposite > 12) {
                            opposite -= 12;
                        }
                    }
                    triggerHit(opposite, u);
                } else if (this.state == 15) {
                    Game.playerRider.markHit(side, true);
                }
            }
        }
        // u is non-null only when the loop broke on a unit with stats[14] == 102. Otherwise the
        // whole list was walked and null is returned.
        return u;
    }

    // Returns which of twelve sectors around this unit the other unit lies in, or -1 when they overlap.
    private final int chooseDirection(Unit u) {
        int side = -1;
        int centerY = this.posY >> 8;
        int centerX = this.posX >> 8;
        int top = this.bounds[1];
        int bottom = this.bounds[3];
        int left = this.bounds[0];
        int right = this.bounds[2];
        // The player (state 13) tests a fixed 16x30 box around its centre instead of its bounds,
        // except against state 15. The diagonal tie-breaks below still use the real bounds.
        if (this.state == 13 && u.state != 15) {
            top = centerY - 15;
            bottom = centerY + 15;
            left = centerX - 8;
            right = centerX + 8;
        }
        int targetCenterY = u.posY >> 8;
        int targetCenterX = u.posX >> 8;
        int targetTop = u.bounds[1];
        int targetBottom = u.bounds[3];
        int targetLeft = u.bounds[0];
        int targetRight = u.bounds[2];
        int horizontal;
        if (right < targetCenterX) {
            horizontal = -1;
        } else if (left > targetCenterX) {
            horizontal = 1;
        } else {
            horizontal = 0;
        }
        int vertical;
        if (top > targetCenterY) {
            vertical = 1;
        } else if (bottom < targetCenterY) {
            vertical = -1;
        } else {
            vertical = 0;
        }
        int boundsTop = this.bounds[1];
        int boundsBottom = this.bounds[3];
        int boundsLeft = this.bounds[0];
        int boundsRight = this.bounds[2];
        // Sectors run clockwise from 1 (this unit above the other's centre, screen y growing
        // downward). 4 is right, 7 below, 10 left. Each diagonal is split in two by comparing the
        // horizontal and vertical edge gaps.
        if (horizontal == 0 && vertical == -1) {
            side = 1;
        } else if (horizontal == 1 && vertical == -1) {
            if (Math.abs(boundsLeft - targetRight) > Math.abs(boundsBottom - targetTop)) {
                side = 2;
            } else {
                side = 3;
            }
        } else if (horizontal == 1 && vertical == 0) {
            side = 4;
        } else if (horizontal == 1 && vertical == 1) {
            if (Math.abs(boundsLeft - targetRight) < Math.abs(boundsTop - targetBottom)) {
                side = 5;
            } else {
                side = 6;
            }
        } else if (horizontal == 0 && vertical == 1) {
            side = 7;
        } else if (horizontal == -1 && vertical == 1) {
            if (Math.abs(boundsRight - targetLeft) > Math.abs(boundsTop - targetBottom)) {
                side = 8;
            } else {
                side = 9;
            }
        } else if (horizontal == -1 && vertical == 0) {
            side = 10;
        } else if (horizontal == -1 && vertical == -1) {
            if (Math.abs(boundsRight - targetLeft) < Math.abs(boundsBottom - targetTop)) {
                side = 11;
            } else {
                side = 12;
            }
        }
        return side;
    }

    // Exchanges velocities as in an elastic collision weighted by mass; fixed units keep their own.
    private final void balanceSpeed(Unit u) {
        int i = 100;
        int j = 100;
        boolean logic1 = false;
        boolean logic2 = false;
        // A heavy unit (stats[14] 7 or 101) pushes the other unit out of itself. In every other
        // case this unit does the pushing.
        if (u.state == 16 && (u.stats[14] == 7 || u.stats[14] == 101)) {
            u.avoidCollision(this);
        } else {
            avoidCollision(u);
        }
        // Separation has already happened above. While u.stats[7] is still counting down from a
        // hit, velocities are left alone. findTarget calls this before setting stats[7] to 5, so
        // the first contact still exchanges velocities.
        if (u.stats[7] > 0) {
            return;
        }
        if (this.state == 13) {
            if (this.stats[2] == 4 || this.stats[2] == 5 || this.stats[2] == 6) {
                i = 100;
                logic1 = true;
            } else {
                i = 100;
            }
        } else if (this.state == 15) {
            if (this.stats[2] == 5 || this.stats[2] == 6 || this.stats[2] == 7) {
                i = 100;
                logic1 = true;
            } else {
                i = 100;
            }
        } else if (this.state != 16) {
            // Only states 13, 15 and 16 exchange velocity. For any other state the overlap is
            // resolved but speeds stay unchanged.
            return;
        } else if (this.stats[14] == 7) {
            i = 300;
            logic1 = true;
        } else if (this.stats[14] == 101) {
            i = 9000;
            logic1 = true;
        } else {
            i = 80;
        }
        if (u.state == 15) {
            j = 100;
        } else if (u.state == 16) {
            if (u.stats[14] == 7) {
                j = 300;
                logic2 = true;
            } else if (u.stats[14] == 101) {
                j = 9000;
                logic2 = true;
            } else if (u.stats[14] == 102) {
                j = 20;
            } else {
                j = 80;
            }
        } else {
            return;
        }
        int sourceX = this.stats[0];
        int targetX = u.stats[0];
        // Velocities along x are exchanged as in a one-dimensional elastic collision, with i and j
        // as the masses. Equal masses swap velocities: i = j = 100 gives this = targetX and u =
        // sourceX. With i = 100, j = 80, sourceX = 10, targetX = 0, this gets 200/180 = 1 and u
        // gets 2000/180 = 11, since integer division truncates toward zero.
        this.stats[0] = ((i - j) * sourceX + j * 2 * targetX) / (i + j);
        u.stats[0] = (i * 2 * sourceX + (j - i) * targetX) / (i + j);
        // A heavy unit (logic1/logic2) keeps its own velocity, but its large mass still enters the
        // other unit's result. With i = 9000 and j = 80, u leaves at almost twice sourceX minus
        // targetX.
        if (logic1) {
            this.stats[0] = sourceX;
        }
        if (logic2) {
            u.stats[0] = targetX;
        }
        int sourceY = this.stats[1];
        int targetY = u.stats[1];
        this.stats[1] = ((i - j) * sourceY + j * 2 * targetY) / (i + j);
        u.stats[1] = (i * 2 * sourceY + (j - i) * targetY) / (i + j);
        if (logic1) {
            this.stats[1] = sourceY;
        }
        if (logic2) {
            u.stats[1] = targetY;
        }
    }

    private final void avoidCollision(Unit u) {
        if (u.phase == 35) {
            return;
        }
        int xDir = -1;
        int yDir = -1;
        int sourceX1 = this.bounds[2];
        int sourceX2 = this.bounds[0];

        int sourceY1 = this.bounds[1];
        int sourceY2 = this.bounds[3];

        int targetX1 = u.bounds[2];
        int targetX2 = u.bounds[0];
        int targetY1 = u.bounds[1];
        int targetY2 = u.bounds[3];

        int xDistance = 9999, yDistance = 9999;
        // sourceX1 is the right edge and sourceX2 the left edge. Case 0 means this unit overlaps
        // u's left edge, and xDistance is the overlap plus 5 (positive). Case 1 means it overlaps
        // u's right edge, giving a negative distance. Cases 2 and 3 are containment and get no
        // distance.
        if (sourceX2 < targetX2 && sourceX1 >= targetX2 && sourceX1 < targetX1) {
            xDir = 0;
            xDistance = sourceX1 - targetX2 + 5;
        } else if (sourceX2 <= targetX1 && sourceX2 > targetX2 && sourceX1 > targetX1) {
            xDir = 1;
            xDistance = sourceX2 - targetX1 - 5;
        } else if (sourceX2 >= targetX2 && sourceX1 <= targetX1) {
            xDir = 2;
        } else if (sourceX2 <= targetX2 && sourceX1 >= targetX1) {
            xDir = 3;
        }

        if (sourceY1 < targetY1 && sourceY2 >= targetY1 && sourceY2 < targetY2) {
            yDir = 0;
            yDistance = sourceY2 - targetY1 + 5;
        } else if (sourceY1 <= targetY2 && sourceY1 > targetY1 && sourceY2 > targetY2) {
            yDir = 1;
            yDistance = sourceY1 - targetY2 - 5;
        } else if (sourceY1 >= targetY1 && sourceY2 <= targetY2) {
            yDir = 2;
        } else if (sourceY1 <= targetY1 && sourceY2 >= targetY2) {
            yDir = 3;
        }

        // No overlap on some axis, or containment on both axes, means there is nothing this can
        // resolve.
        if (xDir == -1 || yDir == -1 || (xDir == 2 || xDir == 3) && (yDir == 2 || yDir == 3)) {
            return;
        }

        int oldX;
        int oldY;
        // The push goes along the axis with the smaller correction. A containment case leaves its
        // distance at 9999, so the other axis wins. Pixel distances are shifted left by 8 because
        // positions carry 8 fractional bits.
        if (Math.abs(yDistance) <= Math.abs(xDistance)) {
            oldY = u.posY;
            u.posY += yDistance << 8;
            if (u.state == 13 || u.state == 15) {
                u.moveAvoiding(Game.currentMap, u.posX, oldY);
            }
            return;
        }

        if (this.state == 16 && (this.stats[14] == 7 || this.stats[14] == 101)) {
            oldX = u.posX;
            u.posX += xDistance << 8;
            if (u.state == 13 || u.state == 15) {
                u.moveAvoiding(Game.currentMap, oldX, u.posY);
            }
            return;
        }
        if (targetX1 + xDistance < Game.edgeX(false, this) - 1 && targetX2 + xDistance > Game.edgeX(true, this) + 1) {
            oldX = u.posX;
            u.posX += xDistance << 8;
            if (u.state == 13 || u.state == 15) {
                u.moveAvoiding(Game.currentMap, oldX, u.posY);
            }
            return;
        }
        // Otherwise this unit backs off by the same amount in the opposite direction. Units in
        // states 13 and 15 are passed their previous x so map collision can be applied.
        oldX = this.posX;
        this.posX += -xDistance << 8;
        if (this.state == 13 || this.state == 15) {
            this.moveAvoiding(Game.currentMap, oldX, this.posY);
        }
    }

    private final void markHit(int side, boolean primary) {
        if (primary) {
            switch (side) {
                case 1:
                    beginFlee();
                    setFlag(1);
                    break;
                case 2:
                case 3:
                    beginFlee();
                    setFlag(0);
                    break;
                case 4:
                case 5:
                    beginCooldown();
                    setFlag(3);
                    break;
                case 9:
                case 10:
                    beginCooldown();
                    setFlag(4);
                    break;
                case 11:
                case 12:
                    beginFlee();
                    setFlag(2);
                    break;
                default:
                    beginCooldown();
                    break;
            }
        } else {
            switch (side) {
                case 3:
                case 4:
                    beginCooldown();
                    setFlag(4);
                    break;
                case 5:
                case 6:
                    beginFlee();
                    setFlag(2);
                    break;
                case 7:
                    beginFlee();
                    setFlag(1);
                    break;
                case 8:
                case 9:
                    beginFlee();
                    setFlag(0);
                    break;
                case 10:
                case 11:
                    beginCooldown();
                    setFlag(3);
                    break;
                default:
                    beginCooldown();
                    break;
            }
        }
    }

    public final void setFlag(int flag) {
        // Flags are single bits of stats[8], so flag must lie in 0..31.
        this.stats[8] |= 1 << flag;
    }

    private final boolean hasFlag(int flag) {
        if ((this.stats[8] & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    private final void beginCooldown() {
        // Flag 5 makes this run once until bits in stats[8] are cleared. stats[9] becomes 15 and
        // stats[10] restarts at 0.
        if (!hasFlag(5)) {
            this.stats[9] = 15;
            this.stats[10] = 0;
            setFlag(5);
            this.animator.play(this.frame, -1);
        }
    }

    private final void beginFlee() {
        // Same as beginCooldown but guarded by flag 6, setting stats[9] to 16.
        if (!hasFlag(6)) {
            this.stats[9] = 16;
            this.stats[10] = 0;
            setFlag(6);
            this.animator.play(this.frame, -1);
        }
    }

    private final void advanceStep() {
        // After the step that takes stats[0] past 16, the host whose id is in stats[1] loses one
        // from stats[15] if it is in state 4. This unit's state is then set to -1.
        this.stats[0]++;
        if (this.stats[0] > 16) {
            Unit hostUnit = findById(this.stats[1]);
            if (hostUnit.state == 4) {
                hostUnit.stats[15]--;
            }
            this.state = -1;
        }
    }

	// Spawns two units at random points where this unit's bounds meet the visible spawn area.
	private void spawnAtOverlap()
	{
		int[] r0 = new int[4];
		int d = MathUtil.toPixels(Game.scrollSpeed);
		// A zero scale would divide by zero below, so it is forced to 1.
		if(d == 0)
			d = 1;
		if(d > 0)
		{
			r0[0] = Animator.layerData[0][12] - ((Constants.UNIT_SIZE << 8) / d);
			r0[2] = Animator.layerData[0][12] + Constants.SCREEN_WIDTH;
		}
		else
		{
			r0[0] = Animator.layerData[0][12];
			// Here d is negative, so subtracting the term widens the right edge instead of the
			// left.
			r0[2] = Animator.layerData[0][12] + Constants.SCREEN_WIDTH - ((Constants.UNIT_SIZE << 8) / d);
		}
		r0[1] = Animator.scrollY(0);
		r0[3] = r0[1] + Constants.UNIT_SIZE;
			
		int[] r2;
		// Intersection of the spawn area with this unit's bounds, or null when they do not overlap
		if(rectsOverlap((r2 = bounds), r0))
		{
			r2 = new int[4];
			if(bounds[0] > r0[0])
				r2[0] = bounds[0];
			else
				r2[0] = r0[0];
			if(bounds[2] < r0[2])
				r2[2] = bounds[2];
			else
				r2[2] = r0[2];
			if(bounds[1] > r0[1])
				r2[1] = bounds[1];
			else
				r2[1] = r0[1];
			if(bounds[3] < r0[3])
				r2[3] = bounds[3];
			else
				r2[3] = r0[3];
		}
		else
			r2 = null;
		// State 13 spawns over the whole spawn area even when the bounds do not overlap it.
		if(state == 13)
			r2 = r0;
		if(r2 == null)
			return;
		
		for(int l = 0; l < 2; l++)
		{
			// In state 4 the count in stats[15] caps spawning at stats[16], possibly after only
			// one unit.
			if(state == 4 && stats[15] >= stats[16])
				return;
			int cx = MathUtil.random(r2[0], r2[2]);
			int cy = MathUtil.random(r2[1], r2[3]);
			Unit u = Unit.createFromData(new int[] {-5, -6, cx, cy, 6, id});
			u.initialize();
			u.stats[3] = cx - Animator.layerData[0][12];
			u.stats[4] = Constants.UNIT_SIZE + MathUtil.random(0, stats[2]);
			if(state == 4)
				stats[15]++;
		}
	}

   /**
    * One tick of every unit, in list order. next is read before updateState() because a unit in
    * state -1 unlinks itself there. lastPosX and lastPosY keep the position from before the
    * unit's own movement (the -4 spray of updateSpray moves along by the player's step).
    * Units that move refresh their bounds from their new position, so the units updated after
    * them, and the next tick, test against where they are now; state 2 does that in refreshSolidBounds.
    */
   static void updateAll() {
      Unit unit = head;
      while (unit != null) {
         Unit following = unit.next;
         unit.lastPosX = unit.posX;
         unit.lastPosY = unit.posY;
         unit.updateState();
         if (unit.state != 2 && unit.animator != null) {
            unit.getBounds();
         }
         unit = following;
      }
   }

   /**
    * Paints every unit in list order (the state-3 map unit, which draws the background, must come
    * first in the list), then the markers over tappable objects on top of all of them.
    */
   static void paintAll() {
      Unit unit;
      for (unit = head; unit != null; unit = unit.next) {
         unit.paint();
      }
      for (unit = head; unit != null; unit = unit.next) {
         unit.drawSprite();
      }
   }

   // Several units may share an id (the spawned ones use -2 .. -6); the first in the list wins.
   static Unit findById(int id) {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.id == id) {
            return unit;
         }
      }
      return null;
   }

   /**
    * Builds a unit from a record and links it at the end of the head list; call initialize()
    * on it next. Positions are in pixels.
    *
    *   data[0]    state in the low 8 bits (a signed byte), and above it:
    *                bits 8..23   flags (0x1000 zone on, 0x2000 zone switches itself off when
    *                             used, 0x4000 zone also fires in modes 1 and 2),
    *                bit 24       mirrored (a slope falls the other way),
    *                bit 25       flipped (upside down),
    *                bits 26..30  animKind (sprite variant; 18 = the special enemy).
    *              A plain state, as every caller in the code passes, leaves them all 0. Example:
    *              4 + (0x1000 << 8) = 1048580 is a zone that is on.
    *   data[1]    id
    *   data[2..3] x, y in pixels (posX, posY = value << 8)
    *   data[4]    frame, also animSequence (the still frame of states 1 and 8 and the bounds
    *              frame of states 1 and 12); 0 when missing
    *   data[5]    phase: sprite set (sprites[] or effectSprites[]; top 4 bits 1 = Game.hudSprites
    *              for state 2); -1 when missing
    *   data[6..]  stats[0], stats[1], ... in order. stats has at least 25 slots (stats[24] is the
    *              highest any state reads); missing ones are 0.
    *
    * bounds is a new int[4]; initialize fills it from the sprite for most states. Per state:
    *   4   a zone: its box is x, y to x + stats[1], y + stats[2] (stats[1], stats[2] = width and
    *       height in pixels, as initialize marks them).
    *   -4  a spray (throwSpray writes {-4, -5, x, y, frame}): without data[5] it takes phase 38,
    *       the set handleAction checks before it throws; its stats stay 0, so it moves only with
    *       the player.
    *   -5  a particle (spawnAtOverlap writes {-5, -6, x, y, frame, hostId}): data[5] is the id of
    *       the host, kept in stats[1] because advanceStep reports back to it, not a phase. The
    *       record has no room for a sprite set; the particle takes phase 31, the set every other
    *       river effect is drawn from.
    *   -3  a shot (fireShot) has no phase; its stats are described there.
    * Level records usually need: state-5 units stats[6] = -20 (no target), state-4 zones of
    * event 178 stats[14] = -20. paintAll draws in list order, so the state-3 map unit comes first.
    */
   static Unit createFromData(int[] data) {
      Unit unit = new Unit();
      unit.state = (byte) data[0];
      int kind = (data[0] - unit.state) >> 8;
      unit.flags = kind & 0xffff;
      unit.mirrored = (kind & 0x10000) != 0;
      unit.flipped = (kind & 0x20000) != 0;
      unit.animKind = kind >> 18 & 31;
      unit.id = data[1];
      unit.posX = data[2] << 8;
      unit.posY = data[3] << 8;
      if (data.length > 4) {
         unit.frame = data[4];
         unit.animSequence = data[4];
      }
      if (data.length > 5) {
         unit.phase = data[5];
      }
      unit.stats = new int[data.length - 6 > 25 ? data.length - 6 : 25];
      for (int i = 6; i < data.length; i++) {
         unit.stats[i - 6] = data[i];
      }
      unit.bounds = new int[4];
      switch (unit.state) {
         case -5:
            if (data.length > 5) {
               unit.stats[1] = data[5];
            }
            unit.phase = 31;
            break;
         case -4:
            if (data.length <= 5) {
               unit.phase = 38;
            }
            break;
         case 4:
            unit.bounds[0] = data[2];
            unit.bounds[1] = data[3];
            unit.bounds[2] = data[2] + unit.stats[1];
            unit.bounds[3] = data[3] + unit.stats[2];
            break;
         default:
            break;
      }
      if (head == null) {
         head = unit;
      } else {
         Unit last = head;
         while (last.next != null) {
            last = last.next;
         }
         last.next = unit;
      }
      return unit;
   }

   // Takes this unit out of the head list. Its own next is kept, so a walk standing on it still
   // reaches the units after it.
   void unlink() {
      if (head == this) {
         head = next;
         return;
      }
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.next == this) {
            unit.next = next;
            return;
         }
      }
   }

   /**
    * Sub-state setter of the state-5 units (the player and its followers); stats[1] is what think()
    * switches on. With animate the sub-state's frame is picked and played here. Without it (the
    * path and steering starts) the frames come from updateAnimation as the unit moves.
    */
   void setState(int newState, boolean animate) {
      stats[1] = newState;
      switch (newState) {
         case 0:
            if (!animate) {
               break;
            }
            // A stop frame or a push frame (308..315) still playing is left to finish, as in
            // updateAnimation. The player calls this every idle tick.
            if ((frame >= 89 && frame < 97 || frame >= 308 && frame <= 315) && !animator.isFinished()) {
               break;
            }
            // The player's carrying poses are known only by their frames, so the idle keeps
            // the pose: the half of each block that updateAnimation does not use for moving.
            if (isTypeGroupA()) {
               frame = 268 + stats[3];
            } else if (isTypeGroupB()) {
               frame = 430 + stats[3];
            } else if (isTypeGroupC()) {
               frame = 292 + stats[3];
            } else if (Game.mode != 5 && (Game.mode != 20 || Game.modeCounter <= 0) && !Game.isAltMode()) {
               frame = (isInCover() ? 9 : 1) + stats[3];
            } else if (stats[6] == -20) {
               // Combat idle, the same table think() uses for a waiting follower.
               if (isInCover()) {
                  frame = 9 + stats[3];
               } else if (stats[4] == 1) {
                  frame = 382 + stats[3];
               } else {
                  frame = 185 + stats[3];
               }
            } else if (isInCover()) {
               frame = (stats[4] == 1 ? 414 : 73) + stats[8];
            } else {
               frame = (stats[4] == 1 ? 382 : 33) + stats[8];
            }
            animator.play(frame, -1);
            break;
         case 2:
            // Steering keeps its record in waypoints2[0..8] (steerToward writes it right after
            // this). A long enough array keeps its contents; a missing or short one is replaced.
            if (waypoints2 == null || waypoints2.length < 9) {
               waypoints2 = new int[9];
            }
            break;
         case 3:
            if (animate) {
               // The shot, as an enemy's enterState(3): fire frame toward the facing, the sound,
               // and a shot at the combat target that hits when handleCombatInput rolled stats[9] = 1.
               frame = 113 + stats[8];
               Game.playSound(1, 28, false);
               animator.play(frame, 1);
               fireShot(findById(stats[6]), stats[9] == 1);
            }
            break;
         case 4:
            if (animate) {
               // Hit by a shot: restarted even when a hit is already playing, as enterState(9).
               frame = 137 + stats[8];
               animator.play(-1, 1);
               animator.play(frame, 1);
            }
            break;
         case 5:
            if (animate) {
               frame = 354 + stats[3];
               animator.play(frame, 1);
            }
            break;
         case 11:
            if (animate) {
               // Reload; think() ends it by Game.fadeLevel, not by the animation.
               frame = 177 + stats[8];
               animator.play(frame, 1);
            }
            break;
         case 13:
            if (animate) {
               // Ladder: 286 runs once, then think() goes on with 287.
               frame = 286;
               animator.play(frame, 1);
            }
            break;
         case 15:
            if (animate) {
               // After a shot of weapon 1 its aim pose is held for one run before the idle.
               frame = 382 + stats[8];
               animator.play(frame, 1);
            }
            break;
         default:
            // 1 and 7 walk the path findPath has just stored, and 14 (push) keeps the frame its
            // caller set and plays.
            break;
      }
   }

   /**
    * Fires a shot from this unit at target: a state -3 unit that paint draws as a streak running
    * from here to the target, 25 px per tick (the rate of paint's example), 30 px above the two
    * positions (where handleCombatInput aims). When it arrives, updateShot applies the hit if hit is
    * true. No target (an enemy whose stats[18] no longer names a unit) means no shot.
    * Shot stats: [0] 1 = hit, [1],[2] start and [3],[4] end (24.8), [8] steps, [9] step,
    * [10] colour, [11] width, [12],[13] the streak's length per axis in pixels.
    */
   void fireShot(Unit target, boolean hit) {
      if (target == null) {
         return;
      }
      int startX = posX;
      int startY = posY - 7680;
      int endX = target.posX;
      int endY = target.posY - 7680;
      int dx = (endX - startX) >> 8;
      int dy = (endY - startY) >> 8;
      int steps = MathUtil.sqrt(dx * dx + dy * dy) / 25;
      if (steps < 1) {
         steps = 1;
      }
      Unit shot = createFromData(new int[] {-3, -3, posX >> 8, posY >> 8, 0, -1,
            hit ? 1 : 0, startX, startY, endX, endY, 0, 0, 0, steps, 0, 0xffff80, 2, dx / steps, dy / steps});
      shot.target = target;
   }

   /**
    * State -3 (a shot of fireShot): the head moves one step a tick. After the tick it was drawn
    * on the target the shot lands: a hit costs an enemy (state 6) stats[17] = 1 through its hit
    * state 9, and a state-5 unit one hit (stats[10] = 1) through its sub-state 4. Units already
    * dying are left alone. Then the shot is removed.
    */
   void updateShot() {
      if (stats[9] < stats[8]) {
         stats[9]++;
         return;
      }
      if (stats[0] == 1 && target != null) {
         if (target.state == 6 && target.stats[1] != 5) {
            target.stats[17] = 1;
            target.enterState(9);
         } else if (target.state == 5 && target.stats[1] != 5 && target.stats[1] != 12) {
            target.stats[10] = 1;
            target.setState(4, true);
         }
      }
      state = -1;
   }

   // The last step toward the waypoint is forgotten, so no facing is taken from a move that is not
   // made (updateBehavior, alignFacing read offsetX and offsetY).
   void resetOffsets() {
      offsetX = 0;
      offsetY = 0;
   }

   // Per-tick work of a state-2 object after updateState has stepped its animator: the objects
   // others collide with (the phases initialize builds bounds for) take the bounds of the frame
   // now shown.
   void refreshSolidBounds() {
      if (phase == 26 || phase == 1 || phase == 39 || phase == 0 || phase == 18 || phase == 27) {
         getBounds();
      }
   }

   // Start of a patrol (enterState(14), after initPath and the first updatePath step): the unit
   // faces that step by alignFacing's rule (x first, 64 dead zone), and stats[11] 0 makes updateGuard
   // play the walk frame 41 + stats[8] on its next tick.
   void startPathing() {
      if (offsetX < -64) {
         stats[8] = 0;
      } else if (offsetX > 64) {
         stats[8] = 4;
      } else if (offsetY < -64) {
         stats[8] = 2;
      } else if (offsetY > 64) {
         stats[8] = 6;
      }
      stats[11] = 0;
   }
}
