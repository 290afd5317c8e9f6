/**
 * Units form a singly linked list from head through next. Several statics are shared by every
 * unit.
 */
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {

    Unit next;
    private Unit owner;
    static Unit head;
    static int frame2;
    private static boolean bonusActive;
    static boolean active;
    static Unit focus;
    static int focusX;
    static int cooldown;
    static int cellX;
    static int cellY;
    static int cellZ;
    static int counter;
    int state = -1;
    int id;
    boolean active2 = false;
    boolean dead = false;
    /**
     * Positions hold 8 fractional bits: posX >> 8 gives pixels.
     */
    int posX;
    int posY;
    private int timer;
    private int lastPosX = -1;
    private int lastFrame = -1;
    /**
     * Pixel rectangle as left, top, right, bottom.
     */
    int[] bounds;
    int[] stats;
    int phase = -1;
    int frame = 0;
    private static boolean[] blocked4 = null;
    static FrameSet[] effectSprites = null;
    Animator animator;
    private static int candidateId = -20;
    private static int dirZ = -20;
    private static int idleA = -1;
    private static int idleB = -1;
    private static int alarmTargetId = -1;
    private static int waypointCount;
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

    private void updateMovement2() {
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
                // and posY minus lastFrame.
                this.posX += Game.player.posX - Game.player.lastPosX;
                this.posY += Game.player.posY - Game.player.lastFrame;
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
            if (Game.findBlockingTile(oldX, oldY, this.posX, this.posY, 4) == -1) {
                boolean tmpCondition = false;
                tmpUnit3 = head;
                while (true) {
                    if (tmpUnit3 != null) {
                        if (tmpUnit3.state == 2 && tmpUnit3.phase == 0 && tmpUnit3.frame == 7 && tmpUnit3.isDead()) {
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

    private void sendPosition(boolean useOffset) {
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
                Game.findSnapPoint(MathUtil.fromFixed(this.cellX), MathUtil.fromFixed(this.cellY));
                // A snap point overrides the keyed movement, and the cursor jumps to it.
                if (Game.hasSnapPoint()) {
                    this.cellX = Game.snapX << 8;
                    this.cellY = Game.snapY << 8;
                }
                if ((transX != 0 || transY != 0) && (Game.snapX != -1 || Game.snapY != -1)) {
                    this.focusX = this.cellX;
                    this.cooldown = this.cellY;
                } else {
                    // idle: let the focus point drift randomly around the cursor
                    int direction = MathUtil.randomRange(1, 5);
                    int randomX = MathUtil.randomRange(-5, 5);
                    int randomY = MathUtil.randomRange(-5, 5);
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
                        transX *= MathUtil.randomRange(1, 2);
                        transY *= MathUtil.randomRange(1, 2);
                    } else if (direction == 4) {
                        transY = (randomY < 0) ? -1 : 1;
                        transY <<= 10;
                    } else if (direction == 5) {
                        transX = (randomX < 0) ? -1 : 1;
                        transX <<= 10;
                    }
                    this.focusX += transX;
                    this.cooldown += transY;
                    // The drifting focus stays within 3072 (12 px) horizontally and 3840 (15 px)
                    // vertically of the cursor.
                    if (this.focusX > this.cellX + 3072) {
                        this.focusX = this.cellX + 3072;
                    } else if (this.focusX < this.cellX - 3072) {
                        this.focusX = this.cellX - 3072;
                    }
                    if (this.cooldown > this.cellY + 3840) {
                        this.cooldown = this.cellY + 3840;
                    } else if (this.cooldown < this.cellY - 3840) {
                        this.cooldown = this.cellY - 3840;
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
                    if (MathUtil.randomRange(DRIFT_MIN + (DRIFT_MAX - DRIFT_MIN) * 3 / 4, DRIFT_MAX) < this.counter) {
                        bonusActive = false;
                    }
                } else {
                    this.counter--;
                    if (MathUtil.randomRange(DRIFT_MIN, DRIFT_MIN + (DRIFT_MAX - DRIFT_MIN) / 4) > this.counter) {
                        bonusActive = true;
                    }
                }
                break;

        }
        // x follows the view only when stats[1] is 0. y is always recomputed, and both are stored
        // in 8.8 fixed point.
        if (this.stats[1] == 0) {
            this.posX = Animator.anchors[0][12] + this.cellZ;
            this.posX <<= 8;
        }
        this.posY = Animator.baseY(0) + this.counter;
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
            if (u.state == 2 && u.phase == 39 && u.isDead() && u.frame >= 1 && u.frame <= 3 && rectsOverlap(this.bounds, u.bounds)) {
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
                    u.animator.setAnimation(u.frame, -1);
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
                    u.animator.setAnimation(u.frame, -1);
                    Game.playEffect(1, -1, false);
                    break;
                }
                Game.playEffect(1, 11, false);
                Game.startShake(300);
                if (u.stats[7] <= 0) {
                    u.stats[7] = 5;
                    u.triggerHit(side, this);
                    if (this.state == 13) {
                        Game.changeStat(-20, 1);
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
                    // The side is recorded only when stats[9] is not already set. setPhase below
                    // can still overwrite it with 15 or 16 the first time flag 5 or 6 is raised.
                    if (this.stats[9] <= 0) {
                        this.stats[9] = side;
                        this.stats[10] = 0;
                    }
                    this.stats[7] = 5;
                    setPhase(side, true);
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
                    Game.partner.setPhase(side, true);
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
        if (targetX1 + xDistance < Game.boundaryFor(false, this) - 1 && targetX2 + xDistance > Game.boundaryFor(false, this) + 1) {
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

    private final void setPhase(int side, boolean primary) {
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
            this.animator.setAnimation(this.frame, -1);
        }
    }

    private final void beginFlee() {
        // Same as beginCooldown but guarded by flag 6, setting stats[9] to 16.
        if (!hasFlag(6)) {
            this.stats[9] = 16;
            this.stats[10] = 0;
            setFlag(6);
            this.animator.setAnimation(this.frame, -1);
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
}
