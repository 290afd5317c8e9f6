//////////////////
// Game Objects //
//////////////////
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
    Unit nextInList;
    static Unit objList;
    // Gap station bounds: left edge at [i << 1], right edge at [(i << 1) + 1]
    private static int[] SPEED = new int[20];
    private static int SPEED_NUM = 1;
    private static int ATTACK_NUM = 0;
    static int numUnits;
    static boolean somethingNearby;
    static int gapStationIndex;
    static int creatureWarning;
    int attackState = -1;
    int index;
    boolean enabled = false;
    boolean removed = false;
    boolean hasFallen = false;
    int posX;
    int posY;
    int prevX = 0;
    int prevY = 0;
    int[] unitRect;
    int[] stats;
    int frame = 0;
    Animator animator;
    private int fireMinInterval;
    private static int FIRE_INTERVAL = MathUtil.divide(46080, MathUtil.toFixed(512));
    private static int FIRE_INTERVAL_TIMER;
    private static int creatureTimer;
    static boolean fireBarrage = false;
    private static boolean creatureSpawned = false;
    private static int creatureDir = -20;
    private boolean scoreAwarded;
    private static int[] SUNFISH_SPEED_FROM_LEFT_TABLE = {
            99, 99, 95, 90, 80, 70, 70, 70,
            80, 80, 80, 90, 90, 90, 90, 90,
            90, 40, 40, 40, 30, 30, 30, 30,
            30, 30, 30, 30, 30, 30
    };

    //////////////////
    // Gap Stations //
    //////////////////
    static void gapStationDraw() {
        if (Game.player == null) return;
        for (int i = 0; i < SPEED_NUM; i++) {
            MathUtil.canvas.setColor(0x0000ff);
            MathUtil.canvas.drawLine(SPEED[(i << 1) + 1] - Animator.scrollData[0][12], 0, SPEED[(i << 1) + 1] - Animator.scrollData[0][12], 320);
            MathUtil.canvas.drawLine(SPEED[(i << 1)] - Animator.scrollData[0][12], 0, SPEED[(i << 1)] - Animator.scrollData[0][12], 320);

            MathUtil.canvas.setColor(0xff0000);
            MathUtil.canvas.drawLine(SPEED[(i << 1) + 1] - (1) - Animator.scrollData[0][12], 0, SPEED[(i << 1) + 1] - (1) - Animator.scrollData[0][12], 320);
            MathUtil.canvas.drawLine(SPEED[(i << 1)] + (1) - Animator.scrollData[0][12], 0, SPEED[(i << 1)] + (1) - Animator.scrollData[0][12], 320);
        }
    }

    private boolean findGapStation() {
        prepareRectList();

        Unit temp;
        for (temp = objList; temp != null; temp = temp.nextInList)
            if (temp.attackState == 16)
                if (temp.stats[2] == 1 || temp.stats[2] == 2 || temp.stats[2] == 3 || temp.stats[2] == 6 || temp.stats[2] == 11)
                    rectInnerCheck(temp, false);

        rectInnerCheck(Game.player, false);
        rectInnerCheck(Game.partner, false);

        int center = (posX >> 8);
        int target = center;
        int stationNum = 0;

        if (SPEED_NUM > 0) {
            // Station 0's middle is the starting target. The loop skips i == 0 and replaces the
            // target with any later station that wins the test below.
            target = (SPEED[1] + SPEED[0]) / 2;

            for (int i = 0; i < SPEED_NUM; i++) {
                if (i == stationNum) continue;

                int middle = (SPEED[(i << 1) + 1] + SPEED[(i << 1)]) / 2;
                int dist1 = middle - center;
                if (dist1 < 0) dist1 = -dist1;

                int dist2 = target - center;
                if (dist2 < 0) dist2 = -dist2;

                boolean flag = false;

                // In attack state 15 with the left edge below ATTACK_NUM, the rightmost middle
                // wins. Otherwise the middle nearest the unit's pixel center wins.
                if (attackState == 15 && unitRect[0] < ATTACK_NUM) {
                    if (middle > target) flag = true;
                } else {
                    if (dist1 < dist2) flag = true;
                }

                if (flag) {
                    stationNum = i;
                    target = (SPEED[(stationNum << 1) + 1] + SPEED[(stationNum << 1)]) / 2;
                }
            }
        }

        // Already inside the chosen station with some margin: stop moving
        if (((unitRect[0] > (SPEED[(stationNum << 1)] + 6)) && unitRect[2] < (SPEED[(stationNum << 1) + 1] - 6))) {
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
    private void animeStart() {
        animator.setFrame(frame, -1);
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

    private void xSpeedAdd(int d, int i) {
        addSpeed(true, d, i);
    }

    private void xyMove() {
        // These counters run before the isRunning check, so they advance even while the game is
        // paused.
        if (stats[18] >= 2) stats[11]++;
        if (stats[18] >= 3) stats[18]++;
        // Once stats[18] reaches 3 it counts up every call. At 25 the unit is removed as fallen.
        if (stats[18] >= 25) {
            hasFallen = true;
            removed = true;
            stats[2] = 5;
        }
        if (stats[7] > 0) stats[7]--;

        if (!Game.isRunning()) return;

        boolean spawnEffect = false;
        // -Constants.SCREEN_MARGIN << 1 is -2 * SCREEN_MARGIN, because unary minus binds tighter
        // than the shift.
        if (prevY < 0 && prevY > -Constants.SCREEN_MARGIN << 1) {
            if (stats[15] == 1) spawnEffect = true;
            if (stats[15] == 6) spawnEffect = true;
        }
        if (spawnEffect) Game.spawnObject(182, 19, 1, prevX, -1, -1, -1, -1, -1);

        if (stats[15] == 5) return;
        if (stats[2] == 0) return;

        getTarget();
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
                    for (Unit temp = objList; temp != null; temp = temp.nextInList) {
                        if (temp.attackState == 16 && (temp.stats[2] == 1 || temp.stats[2] == 2 || temp.stats[2] == 3
                                || temp.stats[2] == 6 || temp.stats[2] == 11)) {
                            rectInnerCheck(temp, true);
                        }
                    }
                    rectInnerCheck(Game.player, true);
                    rectInnerCheck(Game.partner, true);

                    int myStationIndex = -1;
                    if (SPEED_NUM > 0) {
                        for (int i = 0; i < SPEED_NUM; i++)
                            if (unitRect[0] > SPEED[i << 1] && unitRect[2] < SPEED[(i << 1) + 1]) {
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
                                if (unitRect[0] < (SPEED[myStationIndex << 1] + 22)) stats[16] = 1;
                                if (unitRect[2] > (SPEED[(myStationIndex << 1) + 1] - 22)) stats[16] = 0;
                                break;
                            case 8:
                                // Chase the player when it is above the station
                                if (stats[2] != 9) {
                                    if (!somethingNearby || (Game.player.unitRect[0] > unitRect[2] || Game.player.unitRect[2] < unitRect[0])) {
                                        // Leaving the labelled block skips the speed assignment
                                        // below, so the current stats[0] is kept.
                                        break stationMove;
                                    }
                                    // Direction 0, a negative speed, is chosen when the player
                                    // lies to the right. The unit therefore heads toward the side
                                    // away from the player's x.
                                    stats[16] = (Game.player.posX > posX ? 0 : 1);
                                    if ((unitRect[0] < (SPEED[myStationIndex << 1] + 22) && stats[16] == 0)
                                            || (unitRect[2] > (SPEED[(myStationIndex << 1) + 1] - 22) && stats[16] == 1)) {
                                        stats[16] = 1 - stats[16];
                                    }
                                    stats[2] = 9;
                                }

                                if (stats[2] == 9
                                        && ((unitRect[0] < (SPEED[myStationIndex << 1] + 22) && stats[16] == 0)
                                        || (unitRect[2] > (SPEED[(myStationIndex << 1) + 1] - 22) && stats[16] == 1))) {
                                    stats[2] = 1;
                                }
                                break;
                            case 9:
                                if (stats[2] != 9) {
                                    stats[16] = MathUtil.random(0, 1);
                                    stats[2] = 9;
                                    break;
                                }

                                if (unitRect[0] >= (SPEED[(myStationIndex << 1)] + 22) &&
                                        unitRect[2] <= (SPEED[(myStationIndex << 1) + 1] - 22)) {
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

            animator.setFrame(frame, -1);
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
        if (unitRect[2] < Game.screenRight && unitRect[0] > 0 &&
                (stats[15] != 1 || unitRect[3] < Game.screenBottom) &&
                ((stats[15] != 0 && stats[15] != 4 && stats[15] != 7 && stats[15] != 8 && stats[15] != 9) || unitRect[1] > 0) &&
                stats[2] != 9 && stats[2] != 10 &&
                runningCollision(currentPlayer, oldX, oldY) &&
                (posX != newX) &&
                (((newX - posX >> 8) + unitRect[2] >= Game.edgeOf(false, this)) || ((newX - posX >> 8) + unitRect[0] <= Game.edgeOf(true, this)))) {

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
        if (unitRect[1] > Animator.groundLevel(0) + 336 && (stats[15] == 0 || stats[15] == 4 || stats[15] == 7 || stats[15] == 8 || stats[15] == 9 || stats[15] == 1)) {
            hasFallen = true;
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
        while (i == Game.partner.stats[17]) i = MathUtil.random(1, 7);
        return i << 4;
    }

    private void killTargetUnit(int item, Unit unit2) {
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
                    animator.setFrame(frame, 1);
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
                    animator.setFrame(frame, -1);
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
                    animator.setFrame(frame, 1);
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
                    animator.setFrame(frame, -1);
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
            if (rectsOverlap(Game.player.unitRect, unitRect)) {
                // An upward player speed above 1536 (6 px per frame) counts as a fast hit.
                if (Game.player.stats[1] > 1536) return 1;
                return 2;
            }
            return 0;
        }
        return 0;
    }
}
