// Game object / character.
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {

    public static int moveScale = 10;
    /**
     * Units form a singly linked list from head. think() walks it to find blockers.
     */
    Unit next;
    private Unit owner;
    static Unit head;
    static int initialOffset = -20;
    private static int[] scratch = new int[20];
    static int count;
    static int spawned;
    static int pending;
    private static boolean configFlag;
    static boolean active;
    static Unit focus;
    static int ticksPerFrame;
    /**
     * state, phase and frame together select which units block others in think().
     */
    int state = -1;
    int id;
    int flags;
    boolean active2 = false;
    private boolean visible = false;
    boolean dead = false;
    int posX;
    int posY;
    int tileX = 0;
    int tileY = 0;
    int[] bounds;
    int[] stats;
    int[] waypoints2;
    int waypointIndex;
    int phase = -1;
    int frame = 0;
    static boolean[] alertFlags = null;
    static boolean[] blocked3 = null;
    Animator animator;
    private static boolean alternate = false;
    private static int maxDistance = MathUtil.div(46080, MathUtil.sqrt(512));
    private static boolean chase = false;
    private static int candidateId = -20;
    private static Unit cachedObject = null;
    private static int dirZ = -20;
    private static Unit lockedActor = null;
    private static int[][] pointPairs = new int[6][2];
    private short[] directionTable = new short[12];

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
                if (Game.combatTarget != null) {
                    unit.stats[6] = Game.combatTarget.id;
                    unit.updateFacing(findById(unit.stats[6]));
                } else {
                    unit.stats[6] = -20;
                    unit.stats[8] = Game.hero.stats[8];
                }
            }
            switch (unit.stats[1]) {
                case 0://wait
                    if (inWay) {
                        break;
                    }
                    if (Game.mode != 9) {
                        // Raw int squares: the result holds only while the distance stays below
                        // 46340 raw units (about 181 whole units).
                        int dx = Game.hero.posX - Game.targetPoint[0];
                        int dy = Game.hero.posY - Game.targetPoint[1];
                        dx *= dx;
                        dy *= dy;
                        int distance = MathUtil.isqrt(dx + dy);

                        dx = unit.posX - Game.targetPoint[0];
                        dy = unit.posY - Game.targetPoint[1];
                        dx *= dx;
                        dy *= dy;
                        int distanceUnit = MathUtil.isqrt(dx + dy);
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
                            if (unit.isStuck()) {
                                unit.frame = unit.stats[3] + 9;
                            } else if (unit.stats[4] == 1) {
                                unit.frame = unit.stats[3] + 382;
                            } else {
                                unit.frame = unit.stats[3] + 185;
                            }
                        } else {
                            if (unit.isStuck()) {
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
                        int distance = MathUtil.sqrt(MathUtil.mul(dx, dx) + MathUtil.mul(dy, dy));
                        if (distance > 12800) {
                            if (Game.hero.stats[1] != 0 && Game.findObstacle(unit.posX, unit.posY, Game.targetPoint[0], Game.targetPoint[1], 84) == -1) {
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
                            if (unit.isWithin(unit.waypoints2[unit.waypointIndex << 1], unit.waypoints2[(unit.waypointIndex << 1) + 1], 1024)) {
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
                        int distance = MathUtil.sqrt(MathUtil.mul(dx, dx) + MathUtil.mul(dy, dy));

                        if (distance < 12800) {
                            if (Game.hero.stats[1] == 0) {
                                // look for a free spot around the target point
                                Unit unit_u = unit;
                                int attempts = 0;
                                int spotX = 0;
                                int spotY = 0;
                                // Angles run 0..255 for a full turn, so stats[3] << 5 gives 32 per
                                // direction step. Each retry backs off 32 (an eighth of a turn)
                                // and adds 0..64 of spread. Example: stats[3] = 2 gives 64, and
                                // the first try lands between 32 and 96.
                                int baseAngle = Game.hero.stats[3] << 5;

                                // The loop keeps trying while isBlocked returns false and stops at
                                // the first spot for which it returns true. The first test uses
                                // the starting spot (0,0), so if that is accepted, the unit paths
                                // to (0,0) without any attempt being made.
                                while (!isBlocked(spotX, spotY) && attempts < 25) {
                                    baseAngle -= 32;
                                    if (baseAngle < 0) {
                                        baseAngle += 256;
                                    }
                                    int angle = baseAngle + MathUtil.random(0, 64);
                                    if (angle >= 256) {
                                        angle -= 256;
                                    }
                                    int radius = MathUtil.random(10240, 10240);
                                    spotX = Game.targetPoint[0] + MathUtil.mul(MathUtil.sin(angle), radius);
                                    // Sine of (quarterTurn - angle) serves as the cosine, so the
                                    // spot lies on a circle of radius 10240 around the target
                                    // point.
                                    spotY = Game.targetPoint[1] + MathUtil.mul(MathUtil.sin(MathUtil.quarterTurn - angle), radius);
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
                        Game.triggerEvent(100, 0, Game.eventArgument, -1, -1, -1, -1, -1, -1);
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
                        Game.fading = false;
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
                Game.targetPoint[0] = Game.hero.posX;
                Game.targetPoint[1] = Game.hero.posY;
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
                        int speedRun = maxDistance << 1;// diagonal speed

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

                        int tx = MathUtil.clamp(unit_u.posX, Game.boundX);
                        int ty = MathUtil.clamp(unit_u.posY, Game.boundY);
                        // While companion.isDead() is true, the camera aims at the midpoint
                        // between the two units.
                        if (Game.companion != null && Game.companion.isDead()) {
                            tx = MathUtil.clamp((unit_u.posX + Game.companion.posX) / 2, Game.boundX);
                            ty = MathUtil.clamp((unit_u.posY + Game.companion.posY) / 2, Game.boundY);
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
                        if (unit.isWithin(unit.waypoints2[unit.waypointIndex << 1], unit.waypoints2[(unit.waypointIndex << 1) + 1], 1024)) {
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
                            Game.startEvent(1, -1, false);
                            unit.setState(5, true);
                        }
                    }
                    break;
                case 5:
                case 12:
                    if (unit.stats[1] == 5 && animationEnded && unit.animator.current == unit.frame) {
                        unit.stats[1] = 12;
                        Game.triggerEvent(100, 0, Game.eventArgument, -1, -1, -1, -1, -1, -1);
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
                        Game.fading = false;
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
                    if (hasAlarmTarget()) {
                        int dy;
                        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14) || MathUtil.isKeyDown(13) || MathUtil.isKeyDown(15) || Game.touchDirection == 2) {
                            dy = speed;
                            unit_u.frame = 289;
                        } else if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(9) || Game.touchDirection == 1) {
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
                    // Without an alarm target, frame 290 plays with 1 instead of -1 and state 0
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
                if (fighter != null && fighter.state == 4 && (((fighter.stats[0] == 2) && (chase || MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)))
                        || ((fighter.stats[0] == 6) && (Game.isAutoMode() || MathUtil.isKeyPressed(fighter.stats[9] + 6))))) {
                    // Locks the fighter and clears the pending candidate so it is not picked
                    // again.
                    dirZ = fighter.id;
                    lockedActor = fighter;
                    candidateId = -20;
                    cachedObject = null;
                    chase = false;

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
                        Game.triggerEvent(fighter.stats[6], fighter.stats[7], fighter.stats[8], fighter.stats[9], -1, -1, -1, -1, -1);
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
        candidateId = -20;
        cachedObject = null;
        dirZ = -20;
        lockedActor = null;
    }

    private int hpBarWidth()
    {
        // Four pixels per point of stats[15]. Example: stats[15] = 4 gives 48. Past 16 the width
        // is negative.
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
                Game.startEvent(1, 13, true);
            }
        } catch (Exception e) {
        }
    }

    public static void clearAlert() {
        // active is cleared first, so triggerAlert does nothing until active is set again.
        active = false;
        stopPlayback();
    }
}
