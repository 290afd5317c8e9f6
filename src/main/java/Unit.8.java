final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {

    Unit next;

    static Unit head;

    private static int nextId;

    static boolean active;

    static int counter;

    int state = -1;

    int id;

    int flags;

    int posX;
    int posY;
    int tileX = 0;
    int tileY = 0;
    private int lastDelay = -1;
    int[] bounds;
    int[] stats;
    int phase = -1;
    int animSequence = 0;
    int frame = 0;

    static FrameSet[] sprites = null;
    static FrameSet[] effectSprites = null;

    Animator animator;

    private static Unit lockedActor = null;
    private static int[][] waypoints = new int[6][2];
    private static int waypointCount;
    private static int cacheCount;
    static boolean fireLock = false;
    static boolean frozen = false;

    public Unit target;
    private int desiredSpeed = 0;

    /**
     * Adjacency of eight cells laid out as two rows of four, 0-3 above 4-7. -1 pads the rows of
     * corner cells, which have only two neighbours.
     */
    private static final byte[][] neighbors = {
            {1, 4, -1},
            {0, 2, 5},
            {1, 3, 6},
            {2, 7, -1},
            {0, 5, -1},
            {1, 4, 6},
            {2, 5, 7},
            {3, 6, -1}};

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

    final void updateState2() {
        int kind;
        int index;
        switch (state) {
            case -5:
                if (animator == null) {
                    if (sprites[phase] != null) {
                        animator = new Animator(sprites[phase], tileX, tileY);
                        animator.startSequence(frame, -1);
                    }
                }

                getBounds();
                break;
            case -4:
                if (animator == null) {
                    animator = new Animator(sprites[phase], tileX, tileY);
                    animator.startSequence(frame, 1);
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
                        animator = new Animator(sprites[index], tileX, tileY);
                    } else if (kind == 1) {
                        animator = new Animator(Game.sharedSprites[index], tileX, tileY);
                    }
                    animator.startSequence(frame, -1);
                    // Phase is compared raw here and below, so these checks match only when its
                    // top four bits, and so the table choice, are zero.
                    if (phase == 39) {
                        animator.setFrame(
                                MathUtil.randomBetween(0, animator.frames.frameCount(frame) - 1));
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
                Game.overlayAnim = new Animator(Game.sharedSprites[21], 0, 0);
                getBounds();
                if (animator == null) {
                    animator = new Animator(effectSprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
                }

                if (animator == null) {
                    return;
                }
                break;
            case 7:
                getBounds();
                if (animator == null) {
                    animator = new Animator(effectSprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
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
                    animator = new Animator(sprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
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
                    animator = new Animator(sprites[phase], tileX, tileY);
                    refreshAnim();
                }

                // The overlays are created once and reused, but their sequences restart on every
                // update in this state.
                if (Game.primaryOverlay == null) {
                    Game.primaryOverlay = new Animator(Game.sharedSprites[21], 0, 0);
                }

                if (Game.secondaryOverlay == null) {
                    Game.secondaryOverlay = new Animator(Game.sharedSprites[21], 0, 0);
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
                    animator = new Animator(effectSprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
                }

                if (animator == null) {
                    return;
                }
                break;
            case 15:
                if (animator == null) {
                    animator = new Animator(sprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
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
                    animator = new Animator(sprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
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

                    animator.startSequence(frame, -1);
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
                    animator = new Animator(sprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
                }

                startPath();
                break;
            case 18:
            case 19:
                if (animator == null) {
                    animator = new Animator(sprites[phase], tileX, tileY);
                    animator.startSequence(frame, -1);
                }

                getBounds();
        }

    }
}
