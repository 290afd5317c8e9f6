/**
 * Game object with position, AI and animation.
 */
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {

	Unit next;

	//--- Core references ---

	private Unit owner;

	private static int[] scratch = new int[20];

	//--- Static state ---

	static boolean active;

	static Unit focus;

	static int counter;

	//--- Instance state ---

	int id;

	int flags;

	boolean blocked2 = false;

	boolean active2 = false;

	/** World-space X position, fixed-point with 8 fractional bits. */
	int posX;

	/** World-space Y position, fixed-point with 8 fractional bits. */
	int posY;

	int tileX = 0;

	int tileY = 0;

	/** Bounding box for collision detection: [minX, minY, maxX, maxY]. */
	int[] bounds;

	/** Per-unit stats and state values; index 4 holds the current attack mode. */
	int[] stats;

	/** Animation id played by the animator. */
	int frame = 0;

	int animKind = 0;

	static FrameSet[] sprites = null;

	private static boolean[] blocked4 = null;

	static boolean[][] blocked = null;

	//--- Sub-components ---

	/** Animation handler for this unit. */
	Animator animator;

	static boolean attackMode = false;

	private static int[][] waypoints = new int[6][2];

	private short[] animOffsets = new short[12];

	/**
	 * Handles attack input for the current attack mode and the move button.
	 * Modes 0 and 1 fire at the target; mode 2 aims and shows markers along the throw line.
	 */
	private void updateAi2() {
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
						if ((MathUtil.random(0, 100) < Game.hitChance)) {
							stats[9] = 1;
						} else if (Game.target != null) {
							stats[9] = 0;
							Game.messageId = 236;
							Game.messageTimer = 20;
						}
					}
					if (Game.target != null) {
						if (Game.target.stats[1] == 6) {
							stats[9] = 0;
							if (Game.target.animKind == 18 && Game.hitChance >= 100) {
								stats[9] = 1;
							}
						} else if (Game.target.stats[1] == 15 || Game.target.stats[1] == 2) {
							if (Game.hitChance < 100 || Game.target.animKind == 18) {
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
						Game.hitChance = 0;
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
					Game.aimMarkers[i] = new Animator(Game.animSources[14], 0, 0);
				}
			}
			boolean aiming = false;
			if (Game.aimState != 3 && (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) && stats[1] == 0) {
				frame = 443 + stats[8];
				this.animator.play(frame, -1);
				aiming = true;
				Game.playSound(1, 41, false);
				// throw origin: first frame offset of the aiming animation, mirrored by its flip flags
				int firstFrame = this.animator.data.firstFrame(frame, 0);
				int offsetX = this.animator.data.frameOffsetX(firstFrame, 0);
				int offsetY = this.animator.data.frameOffsetY(firstFrame, 0);
				int flip = this.animator.data.flipFlags(frame, 0);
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
					int markerX = (startX >> 8) - Animator.anchorTable[0][12];
					int markerY = (startY >> 8) - Animator.anchorY(0) + 19;
					Game.aimMarkers[0].x = markerX;
					Game.aimMarkers[0].y = markerY;
					Game.aimMarkers[0].play(0, -1);
				} else {
					int targetX = Game.target.posX;
					int targetY = Game.target.posY - 7680;
					int dx = Math.abs(targetX - startX) >> 8;
					int dy = Math.abs(targetY - startY) >> 8;
					int[][] points = Game.linePoints((startX >> 8) - Animator.anchorTable[0][12],
							(startY >> 8) - Animator.anchorY(0) + 19,
							(targetX >> 8) - Animator.anchorTable[0][12],
							(targetY >> 8) - Animator.anchorY(0) + 19);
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
					last.x = Game.target.tileX;
					last.y = Game.target.tileY;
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
			Game.moveTarget[2] = 1;
			Game.moveTarget[0] = Game.player.posX;
			Game.moveTarget[1] = Game.player.posY;
			clearPendingMoves();
			Unit unit;
			(unit = createFromData(new int[] { 2, -2, this.posX
					>> 8, posY >> 8, 5, 268435468, 0, 1, 0,
					0 })).updateState2();
		}
	}

	/** Pushes the held target in the pressed direction, or releases it. */
	private void updateAi4() {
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
		if (Unit.attackMode) {
			n = 1;
			switch (Game.swipeDirection) {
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
		if (n != 0 && Game.target.hasObstacle(this.stats[3])) {
			n = 0;
		}
		if (n != 0) {
			setState(14, true);
			this.animator.play(this.frame, 1);
			Game.target.setState2(3);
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
		if (Game.gameMode != 5 && !Game.modeSwitchEnabled) return;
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
				Game.hitChance = 0;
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
			sendPosition(true);
		}
	}

}
