/**
 * A unit on the map, driven by the state held in {@code stats[1]}.
 */
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
    Unit nextUnit;
    private static int[] sharedBuffer = new int[20];
    static boolean sharedFlag;
    static int unitCount;
    int id;
    boolean visible = false;
    int posX;
    int posY;
    int[] waypoints;
    int[] stats;
    int[] waypoints2;
    int waypointIndex;
    int spawnIndex = -1;
    int animTimer = 0;
    int frame = 0;
    int animKind = 0;
    private static boolean[] blockedFlags = null;
    private static int[] pathCache = null;
    static boolean[] visitedFlags = null;
    Animator animator;
    private static boolean initialized = false;
    private static int[] speedTable = {0, 10240, 8192, 15360, 16384, 25600, 24576, 38400, 32768, 53760};
    private static int[][] offsets = new int[6][2];
    public Unit target;

    // Offsets to the current waypoint, read after updatePath() to choose a facing
    private int offsetX;
    private int offsetY;

	private void update() {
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
				if (Game.mode != 23 && this.animator.animation != 380
							&& Game.mode != 13
							&& !Game.isBusy()) {
						if (this.stats[12] == 13 && this.findTarget2() > 0) {
							if (Game.playerSpottedMessage > 0)
								Game.showMessage(100, 0, Game.playerSpottedMessage, -1, -1, -1, -1, -1, -1);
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
							if (this.isWithin(this.waypoints2[this.waypointIndex << 1], this.waypoints2[(this.waypointIndex << 1) + 1], 1024)) {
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
									if (this.isStuck())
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
								Game.remainingUnits--;
							this.enterState(this.stats[12]);
							return;
						}
					}

				break;
			case 3:
				if (this.stats[4] == 10 && Game.tick % 5 == 0)
					this.spawnEffect(findById(this.stats[18]), this.shouldAttack(), false, false, 0);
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
						Game.finishStage(1, -1, false);
						this.enterState(5);
						for (int i = 0; i < Game.effects.length; i++)
							if (Game.effects[i] != null)
								Game.effects[i].play(6, -1);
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
				if (this.animator.isFinished() && this.animator.animation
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
					if (this.advancePath2())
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
							if (this.animator.isFinished() && this.animator.animation
									== this.frame) {
								this.stats[11] = 1;
								this.frame = 41 + this.stats[8];
								this.animator.play(this.frame, -1);
							}
							break;
				         case 3:
				         if (this.animator.isFinished() && this.animator.animation == this.frame) {
					       this.stats[11] = 1;
					       this.alignFacing();
					       this.frame = 41 + this.stats[8];
					       this.animator.play(this.frame, -1);
				         }
				    }
					if (this.findTarget2() > 0)
						this.enterState(16);
				}
				break;
			case 15:
				if (Game.mode != 23 && this.animator.animation != 380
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
					if (this.advancePath2()) {
						if (this.animKind == 18
								&& this.stats[7] == 15
								&& hasBlockingUnit(false))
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
					switch (this.findTarget2()) {
						case 1:
							if (Game.playerSpottedMessage > 0) {
								Game.triggerEvent(Game.alertEvent);
								Game.showMessage(100, 0, Game.playerSpottedMessage, -1, -1, -1, -1, -1,
										-1);
							}
							this.spawnEffect(Game.player, false, false, false, 0);
							this.stats[11] = 0;
							this.enterState(1);
							return;
						case 2:
							if (Game.allySpottedMessage > 0) {
								Game.triggerEvent(Game.alertEvent);
								Game.showMessage(100, 0, Game.allySpottedMessage, -1, -1, -1, -1, -1,
										-1);
							}
							this.spawnEffect(Game.ally, false, false, false, 0);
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
    public static int moveScale = 10;
    private int currentNode = 0;
    private int pathLength = 0;
    private int moveMode = 0;
    private boolean active3;
    private short[] animOffsets = new short[12];

    int tileX = 0;
    int tileY = 0;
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
    private int lastDelay = -1;
    /**
     * The distance is shifted down by 8 to match the 120 and 170 thresholds.
     */
    private int distanceToPlayer() {
		return Game.distance(this.posX - Game.player.posX, this.posY
				- Game.player.posY) >> 8;
	}

    private boolean advancePath2() {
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
		if (Game.moveTo(this, pos[0], pos[1]))
			return true;
		else
			this.enterState(1);
		return false;
	}

    private boolean shouldAttack() {
		if (Game.playerHealth > 0 && Game.player.stats[1] != 5
					&& ( Game.player.frame < 121 ||
					Game.player.frame > 128)) {
			if (Game.findObstacle(Game.player.posX, Game.player.posY, this.posX,
					this.posY, 4) != -1)
				return false;
			// An obstacle of kind 68 hides the player only while the player is stuck and in state
			// 0.
			if (Game.findObstacle(Game.player.posX, Game.player.posY, this.posX,
					this.posY, 68) != -1)
				if (Game.player.isStuck())
					if (Game.player.stats[1] == 0)
						return false;
			// The unit must be on screen with a 16 margin. tileY is tested with an offset of 19.
			if (!((this.tileX >= -16 && this.tileX <= Game.screenWidth + 16) && (this.tileY
							- 19 >= -16 && this.tileY - 19 <= Game.screenHeight + 16)))
				return false;
			// The chance is interpolated between 4 at 100 and 9 at 170. Shift binds looser than
			// minus, so the first term is (170 - distance) * 4. At distance 135 it is (140 + 315)
			// / 70 = 6. A lower chance makes a true result from the modulo test below more
			// frequent.
			int chance;
			final int dx = Math.abs(this.posX - Game.player.posX);
			final int dy = Math.abs(this.posY - Game.player.posY);
			final int distance = MathUtil.sqrt(dx * dx + dy * dy) >> 8;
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

    boolean active = false;
    static Unit focus;
    private int findTarget2() {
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
}
