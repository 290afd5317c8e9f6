/**
 * Each unit sits in a singly linked list reached from head through next. posX and posY are fixed
 * point with 8 fraction bits (256 per pixel). bounds holds pixel corners x0, y0, x1, y1, and -20
 * means "no unit" in every id field.
 */
final class Unit implements ScreenConstants, UnitConstants, MapConstants, InputConstants, SoundConstants {
    /**
     * Velocities are divided by this each tick. 46080 / 10 = 4608, which is 18 px per tick.
     */
    public static int moveScale = 10;
    Unit next;
    static Unit head;
    static int initialOffset = -20;
    private static boolean configFlag;
    static boolean sharedFlag;
    static int sharedCounter;
    int state = -1;
    int id;
    int flags;
    boolean blocked2 = false;
    boolean visible = false;
    private boolean locked = false;
    int posX;
    int posY;
    private int timer;
    int tileX = 0;
    int tileY = 0;
    int[] bounds;
    int[] stats;
    int[] path;
    int pathIndex;
    int phase = -1;
    int frame = 0;
    static boolean[] stateFlags = null;
    /**
     * Computed once at class load and used per axis whenever both axes move.
     */
    private static int diagonalSpeed = MathUtil.divide(46080, MathUtil.sqrt(512));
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
    private static int[] topBarRect = {0, 0, ScreenConstants.SCREEN_WIDTH, 19};
    private static int[] stepOffsets = {0, 15, 30, 45, 60, 75};
    private static int idleB = -1;
    private static int alarmTargetId = -1;
    private static int[][] pointBuffer = new int[6][2];
    static boolean frozen = false;

    /**
     * Moves this unit for one tick, from the pointer when no key is pressed and the unit is not
     * frozen, otherwise from the keys. It then runs the action and AI hooks and drags the camera
     * after the unit, kept inside the current room.
     */
    private void updateMovement() {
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
                                touchTargetX = Game.pointerX + Animator.frameOffsets[0][12] << 8;
                                touchTargetY = Game.pointerY + Animator.frameHeight(0) - 19 - Game.topOffset << 8;
                                targetPicked = false;
                                pickedUnitId = -20;
                                int pickedId = -20;
                                int bestTop = 0;
                                Unit picked = null;
                                // Pick the tapped unit whose hit box lies lowest on screen
                                for (Unit other = head; other != null; other = other.next) {
                                    if (other.state == 5 && other.id != Game.playerUnitId || other.state == 7 || other.state == 2 && (other.phase
                                            == 9 || other.phase == 0 || other.phase == 8 || other.phase == 17 || other.phase == 18
                                            || other.phase == 22 || other.phase == 23 || other.phase == 27 || other.phase == 30
                                            || other.phase == 33 || other.phase == 15 || other.phase == 14 || other.phase == 3
                                            || other.phase == 21 || other.phase == 16) || other.state == 14) {
                                        // The hit box is 40 x 60 px, starting 12 px left of tileX
                                        // and ending at tileY.
                                        int[] hitBox;
                                        (hitBox = new int[4])[0] = other.tileX - 12;
                                        hitBox[1] = other.tileY - 60;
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
                                    (Game.targetMarker = new Animator(Game.images[21], picked.tileX, picked.tileY)).play(8, -1);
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
                                                if (!Game.isBlocked(candidateX, candidateY) && Game.canReach(Game.player, candidateX, candidateY)) {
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
                            int markerX = MathUtil.toPixels(touchTargetX) - Animator.frameOffsets[0][12];
                            int markerY = MathUtil.toPixels(touchTargetY) - Animator.frameHeight(0) + 19 + Game.topOffset;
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
                                        if (self.path != null && self.pathIndex < self.path.length >> 1 && self.path[(self.pathIndex << 1) + 1] != 0) {
                                            if (self.isNear(self.path[self.path.length - 2], self.path[self.path.length - 1], 4096)) {
                                                followingPath = false;
                                                self.setState(0, true);
                                                return;
                                            }
                                            self.moveTowards(self.path[self.pathIndex << 1], self.path[(self.pathIndex << 1) + 1], speed);
                                            if (self.isNear(self.path[self.pathIndex << 1], self.path[(self.pathIndex << 1) + 1], 1024)) {
                                                self.pathIndex++;
                                            }
                                            break walk;
                                        }
                                        // With stats[1] 7, each finished path costs one of the
                                        // remaining moves.
                                        if (self.stats[1] == 7) {
                                            Game.remainingMoves--;
                                        }
                                        followingPath = false;
                                        touchTargetX = 0;
                                        touchTargetY = 0;
                                    } else {
                                        int distX = Game.targetX - Game.player.posX < 0 ? -(Game.targetX - Game.player.posX) : Game.targetX - Game.player.posX;
                                        int distY = Game.targetY - Game.player.posY < 0 ? -(Game.targetY - Game.player.posY) : Game.targetY - Game.player.posY;
                                        // A direct move needs both axis distances strictly between
                                        // 64 and 4096. Once either drops to 64 or below, the
                                        // target is cleared and the unit idles.
                                        if (distX < 4096 && distX > 64 && distY < 4096 && distY > 64) {
                                            self.moveTowards(Game.targetX, Game.targetY, speed);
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
                                            Game.startEffect(2, 32, false);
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
                                if (hasLinkTarget()) {
                                    // Walking along a slope: height follows the horizontal position
                                    Unit link;
                                    // On a slope, height follows x. With width 64, height 32 and
                                    // the unit 16 px in: rise = 16 * 32 / 64 = 8, so y = bottom -
                                    // 8 - 16, never above the top edge. blocked2 mirrors the
                                    // slope. The offset is clamped only at the right end.
                                    int width = (link = findById(idleB)).bounds[2] - link.bounds[0];
                                    int height = link.bounds[3] - link.bounds[1];
                                    int offset;
                                    if ((offset = (self.posX >> 8) - link.bounds[0]) > width - 1) {
                                        offset = width - 1;
                                    }
                                    int column = offset % width;
                                    if (link.blocked2) {
                                        column = width - column;
                                    }
                                    int rise = column * height / width;
                                    int newY;
                                    if ((newY = link.bounds[3] - rise - 16) < link.bounds[1]) {
                                        newY = link.bounds[1];
                                    }
                                    self.posY = newY << 8;
                                    self.timer = 11;
                                } else if (hasPendingTarget()) {
                                    if (!self.checkPath(self.posX >> 8, self.posY >> 8, 0)) {
                                        self.posX = oldX;
                                    }
                                    self.moveAvoidingUnits(other, oldX, oldY, 2);
                                } else if (Game.mode == 21 && other != null && other.state == 7 && other.stats[2] <= 0) {
                                    if (self.stats[1] != 14) {
                                        self.moveAvoidingUnits(other, oldX, oldY, 0);
                                        Game.focusUnit = other;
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
                            // and special mode then run updateAi2, and mode 21 tries a push.
                            self.cycleMode();
                            self.handleAction();
                            if (Game.mode != 5 && !Game.specialMode) {
                                if (Game.mode == 21) {
                                    self.tryPush();
                                }
                            } else {
                                self.updateAi2();
                            }
                        }
                        if (!Game.camera.locked) {
                            int viewX = MathUtil.viewOrigin(self.posX, Game.viewOffsetX);
                            int viewY = MathUtil.viewOrigin(self.posY, Game.viewOffsetY);
                            if (Game.focusUnit != null) {
                                // Look halfway towards the focused unit, limited to a fixed range
                                int shiftX = (Game.focusUnit.posX - self.posX) / 2;
                                int shiftY = (Game.focusUnit.posY - self.posY) / 2;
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
                                Game.camera.moveTowards(viewX, viewY, 61440);
                                Animator.setOrigin(0, Game.camera.posX >> 8, Game.camera.posY >> 8);
                            }
                        }
                    }
                    return;
                }
                // Over the panel or menu button, the actions still run but the unit and camera do
                // not move.
                self.updateAi2();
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
                // The last key code cancels horizontal movement when it is 80 or above, except 84
                // and 86.
                if (Game.lastKeyCode >= 80 && Game.lastKeyCode != 84 && Game.lastKeyCode != 86) {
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
                        // Undoing the move also zeroes dy, which keeps the alarm snap below from
                        // firing after a collision.
                        if (other.state == 2 && other.phase == 39 && other.frame >= 1 && other.frame <= 3) {
                            this.posX = oldX;
                            this.posY = oldY;
                            dy = 0;
                            Game.damagePlayer(10);
                            if (Game.hurtTimer == 0) {
                                Game.hurtTimer = 4;
                                Game.startEffect(2, 32, false);
                            }
                        } else if (other.state == 4 && other.stats[0] == 0 && (other.flags & 0x1000) != 0) {
                            this.posX = oldX;
                            this.posY = oldY;
                            dy = 0;
                        }
                        break;
                    }
                    timer = 10;
                    // The alarm snap needs vertical input that survived collision. It centres x on
                    // the alarm bounds ((x0 + x1) >> 1, back to fixed point), keeps the old y, and
                    // returns before the camera update.
                    if (hasAlarmTarget() && dy != 0) {
                        Unit alarm = findById(alarmTargetId);
                        this.posX = alarm.bounds[2] + alarm.bounds[0] >> 1 << 8;
                        this.posY = oldY;
                        setState(13, true);
                        return;
                    }
                    if (hasLinkTarget()) {
                        // Walking along a slope: height follows the horizontal position
                        Unit link;
                        // Same slope height rule as in pointer control: width 64, height 32, 16 px
                        // in gives a rise of 8.
                        int width = (link = findById(idleB)).bounds[2] - link.bounds[0];
                        int height = link.bounds[3] - link.bounds[1];
                        int offset;
                        if ((offset = (this.posX >> 8) - link.bounds[0]) > width - 1) {
                            offset = width - 1;
                        }
                        int column = offset % width;
                        if (link.blocked2) {
                            column = width - column;
                        }
                        int rise = column * height / width;
                        int newY;
                        if ((newY = link.bounds[3] - rise - 16) < link.bounds[1]) {
                            newY = link.bounds[1];
                        }
                        this.posY = newY << 8;
                        timer = 11;
                    } else if (hasPendingTarget()) {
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
                            Game.focusUnit = other;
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
                    updateAi2();
                }
            }
            if (!Game.camera.locked) {
                int viewX = MathUtil.viewOrigin(this.posX, Game.viewOffsetX);
                int viewY = MathUtil.viewOrigin(this.posY, Game.viewOffsetY);
                if (Game.focusUnit != null) {
                    // Look halfway towards the focused unit, limited relative to the screen size
                    int shiftX = (Game.focusUnit.posX - this.posX) / 2;
                    int shiftY = (Game.focusUnit.posY - this.posY) / 2;
                    // The look-ahead limit scales with the screen. A 240-wide screen gives 100 px
                    // (25600), and a 320-high screen gives 130 px. The division happens before the
                    // shift.
                    int limitX = 100 * ScreenConstants.SCREEN_WIDTH / 240 << 8;
                    int limitY = 130 * ScreenConstants.SCREEN_HEIGHT / 320 << 8;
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
                    Game.camera.moveTowards(viewX, viewY, 61440);
                    Animator.setOrigin(0, Game.camera.posX >> 8, Game.camera.posY >> 8);
                }
            }
        }
    }
}
