final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {

    Unit next;
    static Unit head;
    static int initialOffset = -20;
    private static int[] scratch = new int[20];
    static int configKeyB;
    static boolean active;
    static int cellX;
    static int counter;
    int state = -1;
    int id;
    int flags;
    boolean blocked2 = false;
    int posX;
    int posY;
    private int lastDelay = -1;
    int[] bounds;
    int[] stats;
    int[] waypoints2;
    int waypointIndex;
    int phase = -1;
    int animSequence = 0;
    int frame = 0;
    static boolean[][] blocked = null;
    Animator animator;
    private int offsetX;
    private int offsetY;
    private static boolean alternate = false;
    private static int[] speedTable = {0, 10240, 8192, 15360, 16384, 25600, 24576, 38400, 32768, 53760};
    static boolean attackMode = false;
    private static int[][] waypoints = new int[6][2];
    public Unit target;
    private short[] animOffsets = new short[12];
    private int currentNode = 0;
    private int lastDirection = 0;
    private int pathLength = 0;
    private int desiredSpeed = 0;
    private boolean active3;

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
                                stats[6] = Util.random(1, 4) * 20;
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
                                    Game.player.updatePosition(0, true);
                                }
                            }
                        }
                        // Once this unit loses focus and its animation has ended, it is released
                        // whatever was found above.
                        if (Game.focusedUnit != this && animator.isFinished()) {
                            action = 2;
                        }
                        // In mode 21, action 0 leaves the unit in state 3, so the check repeats
                        // next update.
                        if (action <= 0 && Game.mode == 21) {
                            break;
                        }
                        setState2(action == 1 ? 2 : 0);
                        Game.focusedUnit = null;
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
    private void setState2(int newState) {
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
                if (isStuck()) {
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
                spawnEffect(unit, shouldAttack(), false, false, 0);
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
                    stats[3] = (Util.random(1, 100) % 2 == 0 ? 0 : 4);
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
                    int nextDistance = Util.sqrt(dx * dx + dy * dy);
                    int[] prevPos = this.getWaypointPos(animOffsets[prevIndex]);
                    dx = Math.abs(prevPos[0] - Game.player.posX) >> 8;
                    dy = Math.abs(prevPos[1] - Game.player.posY) >> 8;
                    int prevDistance = Util.sqrt(dx * dx + dy * dy);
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
}
