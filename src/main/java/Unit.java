final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
   Unit next;
   private Unit owner;
   static Unit head;
   static int initialOffset = -20;
   private static int[] scratch = new int[20];
   static int count;
   static boolean active;
   static int counter;
   int state = -1;
   int id;
   int flags;
   boolean dead = false;
   int x;
   int y;
   int height = 0;
   int depth = 0;
   int[] bounds;
   int[] stats;
   int[] pathBuf;
   int frame = 0;
   int animKind = 0;
   static FrameSet[] sprites = null;
   private static boolean[] blocked4 = null;
   static boolean[] alertFlags = null;
   Animator animator;
   private static boolean alternate = false;
   // pairs of (distance, speed), distance ascending
   private static int[] speedTable = new int[]{0, 10240, 8192, 15360, 16384, 25600, 24576, 38400, 32768, 53760};
   private static boolean animating = false;
   private static int[][] waypoints = new int[6][2];
   private static int waypointCount;

   // returns true when no unit in state 6 still has a live target
   private static boolean hasBlockingUnit(boolean includeAll) {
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
         if (unit.state == 5 && unit.id != Game.leaderId && !unit.dead) {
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
            unit.x = Game.baseUnit.x + (MathUtil.randomRange(-16, 16) << 8);
            unit.y = Game.baseUnit.y;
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
            && pointInRect(unit.height, unit.depth, screenRect)
            && unit.stats[10] > 0
            && Game.traceLine(this.x, this.y, unit.x, unit.y, 4) == -1) {
            int ownX = this.x >> 8;
            int ownY = this.y >> 8;
            int unitX = unit.x >> 8;
            int unitY = unit.y >> 8;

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

      if ((Game.currentTarget = findById(this.stats[6])) != null) {
         Game.lastTarget = Game.currentTarget;

         Unit self = this;
         int distX = Math.abs(Game.currentTarget.x - self.x) >> 8;
         int distY = Math.abs(Game.currentTarget.y - self.y) >> 8;
         int distance;
         if ((distance = MathUtil.intSqrt(distX * distX + distY * distY)) > 0) {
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
            if (self.stats[4] == 1 && distance > 100 && Game.lockProgress > 50) {
               Game.lockProgress = 50;
            }
         } else {
            Game.lockProgress = 100;
         }

         // Lost line of sight restarts the lock from zero.
         if (Game.traceLine(self.x, self.y, Game.currentTarget.x, Game.currentTarget.y, 4) != -1) {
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
      if (hasBlockingUnit(true)) {
         this.stats[6] = -20;
         clearPendingMoves();
         Game.triggerEffect(Game.clearedEffectId);
         Game.showNotice(100, 0, Game.clearedNotice, -1, -1, -1, -1, -1, -1);
         this.stats[1] = 0;
         if (Game.currentTarget != null) {
            Game.currentTarget.enterState(0);
         }
      }

   }

   public static void clearTargets() {
      for (Unit unit = head; unit != null; unit = unit.next) {
         if (unit.state == 5) {
            unit.stats[6] = -20;
         }
      }

      Game.currentTarget = null;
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
      int dx = targetX - this.x;
      int dy = targetY - this.y;
      int distance = MathUtil.fixedSqrt(MathUtil.fixedMul(dx, dx) + MathUtil.fixedMul(dy, dy));
      int speed = this.lookupFrameAngle(distance);
      if (this.stats[1] == 1 && Game.traceLine(this.x, this.y, targetX, targetY, 84) == -1) {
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
         if (distance > 0 & this.pathBuf.length > 8) {
            this.pathBuf[8] = distance;
            this.pathBuf[4] = speed;
            // Velocity is the unit direction scaled to the looked-up speed.
            this.pathBuf[2] = MathUtil.fixedDiv(MathUtil.fixedMul(dx, speed), distance);
            this.pathBuf[3] = MathUtil.fixedDiv(MathUtil.fixedMul(dy, speed), distance);
            this.pathBuf[5] = targetX;
            this.pathBuf[6] = targetY;
            this.pathBuf[7] = 1024;
         }
      }

   }

   // interpolates the speed between the two table entries around the distance
   private int lookupFrameAngle(int distance) {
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
      int fraction = MathUtil.fixedDiv(distance - lowDistance, highDistance - lowDistance);
      // State 6 overrides the interpolated speed with a fixed 38400.
      if (this.stats[1] == 6) {
         return 38400;
      }

      return lowSpeed + MathUtil.fixedMul(highSpeed - lowSpeed, fraction);
   }

   private void updateAnimation(int dirX, int dirY, int speed) {
      // While a stop frame (89..96) or frames 308..315 are still playing, direction and frame are
      // left untouched.
      if ((this.frame >= 89 && this.frame < 97 || this.frame >= 308 && this.frame <= 315)
         && !this.animator.isFinished()) {
         return;
      }

      int rounded;
      // The angle spans 256 units per turn; adding 16 rounds to the nearest 32-unit octant,
      // wrapped back into 0..255.
      if ((rounded = MathUtil.atan2(dirX, dirY) + 16) > 255) {
         rounded -= 256;
      }

      // Eight directions, rotated by four: rounded angles 0..31 give 4, 128..159 give 0.
      this.stats[3] = ((rounded >> 5) + 4) % 8;
      int loopMode = -1;
      if (speed > 28160) {
         if (Game.gameMode == 5 && this.stats[6] != -20) {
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
         } else if (Game.gameMode != 5 && (Game.gameMode != 20 || Game.modeCounter <= 0) && !Game.isAltMode()) {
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
      } else if (Game.gameMode != 5 && (Game.gameMode != 20 || Game.modeCounter <= 0) && !Game.isAltMode()) {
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

         if (this.isStuck()) {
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
}
