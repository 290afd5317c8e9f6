final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
    Unit next;
    private Unit linked;
    static Unit head;
    static int scrollOffset = -20;
    private static int[] scratch = new int[20];
    private static int stepSize = 1;
    private static int stepCount = 0;
    static int selectedIndex;
    private static int savedIndex;
    private static int savedCount;
    static int activeCount;
    private static boolean listChanged;
    private static int lastIndex;
    private static boolean suspended;
    static boolean visible;
    static Unit focus;
    static int resultCode;
    static int selectedId;
    int state = -1;
    int id;
    int flags;
    boolean blocked2 = false;
    boolean marked = false;
    private boolean locked = false;
    int posX;
    int posY;
    private int pathIndex = -1;
    int[] bounds;
    int[] stats;
    int[] waypoints2;
    int waypointIndex;
    int phase = -1;
    int animSequence = 0;
    int frame = 0;
    int subState = 0;
    static Sprite[] sprites = null;
    static boolean[] visitedFlags = null;
    static boolean[] blockedFlags = null;
    Animator animator;
    static final byte[] typeCodes = {0, 0, 0, 0, 13, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0};
    private int offsetX;
    private static boolean pathReady = false;
    private static int[] limits = {0, 0, Constants.DEFAULT_LIMIT, 19};
    private static int[] angleSteps = {0, 15, 30, 45, 60, 75};
    static boolean frozen = false;
    public Unit target;
    private short[] animOffsets = new short[12];
    private int currentNode = 0;
    private int pathLength = 0;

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
                    int dist = MathUtil.sqrt(dx * dx + dy * dy);
                    // 10240 is 40 << 8. Within that distance the unit waits, except in mode 2,
                    // where only phase 3 waits.
                    if (dist <= 10240 && (Game.mode != 2 || u.phase == 3)) {
                        break;
                    }

                    if (Game.traceLine(u.posX, u.posY, Game.player.posX, Game.player.posY, 84) == -1) {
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
                    if (Game.player.stats[1] != 0 && Game.traceLine(u.posX, u.posY, Game.player.posX, Game.player.posY, 84) == -1) {
                        u.stats[7] = 0;
                        u.chaseTarget(Game.player.posX, Game.player.posY, ba);
                        break;
                    }
                } else {
                    u.stats[6] = lookupFrameAngle(dist);
                }

                // waypoints2 holds x, y pairs, so length >> 1 is the pair count and waypointIndex
                // << 1 is the x slot. A pair counts as reached within 4 << 8.
                if (u.waypointIndex < u.waypoints2.length >> 1) {
                    u.moveToward(u.waypoints2[u.waypointIndex << 1], u.waypoints2[(u.waypointIndex << 1) + 1], u.stats[6]);
                    if (u.isWithin(u.waypoints2[u.waypointIndex << 1], u.waypoints2[(u.waypointIndex << 1) + 1], 4 << 8)) {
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
                            int spotX = 0;
                            int spotY = 0;
                            // stats[3] holds one of 8 directions. Shifting by 5 puts it on the
                            // 256-step circle, 32 steps per direction, and each try steps back one
                            // direction.
                            int angle = Game.player.stats[3] << 5;
                            // The first test is on (0, 0), before any spot is drawn. If isBlocked
                            // returns true for it, the loop is skipped, tries stays 0 and findPath
                            // is aimed at (0, 0). Otherwise the loop ends once isBlocked returns
                            // true or after 25 spots.
                            while (!isBlocked(spotX, spotY) && tries < 25) {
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
                    int direction = MathUtil.atan2(u.waypoints2[2], u.waypoints2[3]) + 16;
                    if (direction > 255) {
                        direction -= 256;
                    }
                    u.stats[3] = ((direction >> 5) + 4) % 8;
                    u.setPhase(1);
                    u.animator.setAnimation(u.frame, -1);

                    // A positive trace means the straight step crossed something, so the move is
                    // undone. A path to the chase target in waypoints2[5] and [6] is then tried on
                    // every tenth blocked tick.
                    if (Game.traceLine(startX, startY, u.posX, u.posY, 84) > 0) {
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

        int speed = lookupFrameAngle(dist);
        if (this.stats[1] == 2 && Game.traceLine(this.posX, this.posY, x, y, 84) == -1) {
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
                    this.setPhase(0);
                    this.animator.setAnimation(this.frame, -1);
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

    private void setPhase(int offset) {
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

        // sizeMap is read in 16-entry blocks chosen by phase (1, 4, or 3 and anything else). Each
        // block splits into two 8-entry halves by offset and is indexed by direction. Phase 1,
        // offset 1, direction 5 reads entry 32 + 8 + 5 = 45.
        this.frame = sizeMap[(base << 4) + (offset << 3) + this.stats[3]];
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

                    this.animator.setAnimation(this.frame, -1);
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

                        this.animator.setAnimation(this.frame, 1);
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
                            this.animator.setAnimation(this.frame, -1);
                        }
                        break;
                    case 34:
                    case 35:
                        if (this.animator.isFinished()) {
                            this.frame = this.frame - 34 + 18;
                            this.animator.setAnimation(this.frame, -1);
                        }
                        break;
                    case 38:
                    case 39:
                        if (this.animator.isFinished()) {
                            this.frame = this.frame - 38 + 24;
                            this.animator.setAnimation(this.frame, -1);
                        }
                        break;
                    default:
                        if (!rectsOverlap(reach, Game.player.bounds)) {
                            this.stats[1] = 1;
                        } else if (++this.stats[2] > 17 + 3) {
                            this.stats[2] = MathUtil.random(0, 5);
                            Game.playEffect(2, -1, false);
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
                        Game.sendMessage(this.stats[5], this.stats[6], this.stats[7], this.stats[8]);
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
                if (pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                    Game.triggerId = this.id;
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

    private static int idleA = -1;
    private static int idleB = -1;
    /**
     * These ids are shared by all units and stay set until resetTargets.
     */
    private static int alarmTargetId = -1;

    private void updateTargeting() {
        switch(classifyUnit(this)) {
            case -1:
            default:
                break;
            case 0:
                if (pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds) && !hasLinkTarget()) {
                    idleA = this.id;
                    return;
                }
                break;
            case 1:
                if (hasLinkTarget()) {
                    if (idleB == this.id && !pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                        idleB = -1;
                    }
                    break;
                } else if (hasPendingTarget()) {
                    Unit pending = findById(idleA);
                    int[] area = new int[4];
                    // bounds must hold no more than 4 entries to fit area.
                    System.arraycopy(this.bounds, 0, area, 0, this.bounds.length);
                    area[0] -= 5;
                    if ((this.blocked2 && Game.player.bounds[0] < this.bounds[0] + 16 || !this.blocked2 && Game.player.bounds[2] > this.bounds[2] - 16) && Game.player.bounds[1] < this.bounds[1] + 16 && (Game.player.stats[3] == (this.blocked2 ? 4 : 0) || Game.player.stats[3] == 6)) {
                        // Addition binds before the shift, so this is the middle y. 100 and 140
                        // give 120.
                        area[3] = this.bounds[1] + this.bounds[3] >> 1;
                    } else if ((this.blocked2 && Game.player.bounds[2] > this.bounds[2] - 16 || !this.blocked2 && Game.player.bounds[0] < this.bounds[0] + 16) && Game.player.bounds[3] > this.bounds[3] - 16 && (Game.player.stats[3] == (this.blocked2 ? 0 : 4) || Game.player.stats[3] == 2)) {
                        area[1] = this.bounds[1] + this.bounds[3] >> 1;
                    } else {
                        // A zero-height area means the promotion below cannot match.
                        area[1] = 0;
                        area[3] = 0;
                    }

                    // The pending unit is promoted: its id moves from idleA to idleB.
                    if (rectsOverlap(pending.bounds, area) && pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, area)) {
                        idleB = this.id;
                        idleA = -1;
                    }
                    return;
                }
                break;
            case 2:
                if (pointInRect(Game.player.posX >> 8, Game.player.posY >> 8, this.bounds)) {
                    alarmTargetId = this.id;
                }
                break;
        }

    }

    static void resetTargets() {
        idleA = -1;
        idleB = -1;
        alarmTargetId = -1;
    }

    private static boolean hasPendingTarget() {
        return idleA >= 0;
    }

    private static boolean hasLinkTarget() {
        return idleB >= 0;
    }

    private static boolean hasAlarmTarget() {
        return alarmTargetId >= 0;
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

    private boolean isCellBlocked(int x, int y) {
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
        if (this.isCellBlocked(x - 6, y - 4) && this.isCellBlocked(x + 6, y - 4) && this.isCellBlocked(x - 6, y + 4) && this.isCellBlocked(x + 6, y + 4)) {
            return true;
        } else {
            Unit u = findById(idleA);
            // Otherwise posY is snapped 5 pixels inside the pending unit's bottom or top edge by
            // the sign of dir. A dir of 0 leaves it.
            if (dir > 0) {
                this.posY = u.bounds[3] - 5 << 8;
            } else if (dir < 0) {
                this.posY = u.bounds[1] + 5 << 8;
            }

            return false;
        }
    }

    private static int[][] waypoints = new int[6][2];
    private static int waypointCount;
    private static int cacheMisses;
    private static int cacheCount;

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
            heading = Game.angleTo(to[0] - from[0], to[1] - from[1]);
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
        u.updateState2();
    }

    static void setRallyTarget(int index) {
        // The stored value is one less: an index of 3 stores 2.
        cacheMisses = index - 1;
    }

}
