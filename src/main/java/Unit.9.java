import javax.microedition.lcdui.Graphics;

/**
 * Units form a singly linked list from head through next; state selects the per-tick behaviour in
 * updateState.
 */
final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
	public static int moveScale = 10;
	Unit next;
	private Unit owner;
	static Unit head;
	static int initialOffset = -20;
	private static int[] scratch = new int[20];
	private static int playFlags = 1;
	private static int anchorX = 0;
	static int direction;
	private static int nextId;
	static int frame2;
	private static int configKeyA;
	static int cooldown;
	private static boolean configFlag;
	private static int resetEffect;
	private static boolean bonusActive;
	static boolean active;
	static Unit focus;
	static int minX;
	static int drift;
	static int playTime;
	static int launchTicks;
	static int configValueA;
	int state = -1;
	int id;
	int flags;
	boolean blocked2 = false;
	boolean active2 = false;
	private boolean visible = false;
	boolean dead = false;
	// world position, fixed point with 8 fractional bits
	int posX;
	int posY;
	private int timer;
	int tileX = 0;
	int tileY = 0;
	private int lastPosX = -1;
	int[] offsets;
	int[] stats;
	int[] spawnedCoords;
	int param;
	int phase = -1;
	int frame = 0;
	int variant = 0;
	static FrameSet[] sprites = null;
	static FrameSet[] altSprites = null;
	static boolean[] blocked3 = null;
	Animator animator;
	private int spare;
	private static boolean alternate = false;
	private static int maxDistance = Engine.random(46080, Engine.random(512));
	private static int lag;
	private static int lagThreshold;
	private static boolean animating = false;
	private static boolean chase = false;
	private static int dirX = -20;
	private static int prevId = -20;
	private static int spareId = -20;
	// speed share (percent) per steering step away from the neutral frame
	private static int[] angleStep = {0, 15, 30, 45, 60, 75};
	private static int waypointSwap;
	private static int initCooldown;
	static boolean fireLock = false;
	private Unit lastSprite = null;

	private void updateState() {
		if (animator != null && !Game.animationFrozen) {
			animator.update(Game.frameTime);
		}

		if (!dead) {
			// A visible unit outside suspension updates only states 5 and 6, and only in mode 9;
			// everything else runs the full dispatch below.
			if (visible && !Game.suspended) {
				if (Game.mode == 9) {
					switch (state) {
						case 5:
							think();
							break;
						case 6:
							think2();
							break;
						default:
							break;
					}
				}
			} else {
				dispatch:
				switch (state) {
					case -5:
						advanceStep();
						break;
					case -4:
						updateMovement2();
						break;
					case -3:
						updateLogic();
						break;
					case -1:
						unlink();
						break;
					case 2:
						advanceFrame();
						// A finished animation returns the unit to -1, and the next update unlinks
						// it.
						if (animator.isFinished()) {
							state = -1;
						}

						if (phase == 36 && Engine.ticks % 10 == 0) {
							// Cycles the variant 0, 1, 2 every 10 ticks.
							animator.sprite.setVariant((animator.sprite.getVariant() + 1) % 3);
						}
						break;
					case 4: {
						// Counted even while triggers are disabled.
						++Game.triggerCount;
						if (!Game.triggersDisabled) {
							// Recorded once: after this stats[14] no longer equals -20. Below, a
							// positive stats[14] is looked up as a unit id.
							if (stats[6] == 178 && stats[14] == -20) {
								stats[16] = posX >> 8;
								stats[14] = Game.tick;
							}

							if ((flags & 0x1000) != 0) {
								if (stats[0] == 10) {
									// Type 10 moves 2457 (about 9.6 pixels) per tick, and its box
									// is rebuilt around the new position below.
									posY -= 2457;
								}

								if (stats[0] == 12) {
									if (Game.respawnRequested) {
										spawnAtOverlap();
									}
									break;
								}

								if (Game.player != null && stats[0] == 5 && Game.player.stats[1] == 6) {
									break;
								}

								Unit handler = null;
								if (stats[14] > 0) {
									handler = findById(stats[14]);
								}

								if (handler != null) {
									// Centres the trigger box, stats[1] wide and stats[2] tall in
									// pixels, on the handler. Example: handler at x 100 and width
									// 40 give 80..120; posX becomes the left edge in fixed point.
									offsets[0] = (handler.posX >> 8) - (stats[1] >> 1);
									offsets[1] = (handler.posY >> 8) - (stats[2] >> 1);
									offsets[2] = (handler.posX >> 8) + (stats[1] >> 1);
									offsets[3] = (handler.posY >> 8) + (stats[2] >> 1);
									this.posX = handler.posX - ((stats[1] >> 1) << 8);
									this.posY = handler.posY - ((stats[2] >> 1) << 8);

									// Shifts the box down by the handler's own height while the
									// handler is in state 16 at frame 146.
									if (handler.state == 16 && handler.frame == 146) {
										int deltaHeight = handler.offsets[3] - handler.offsets[1];
										this.posY += deltaHeight << 8;
										offsets[1] += deltaHeight;
										offsets[3] += deltaHeight;
									}
								}

								if (stats[0] == 10) {
									offsets[0] = (this.posX >> 8) - (stats[1] >> 1);
									offsets[1] = (this.posY >> 8) - (stats[2] >> 1);
									offsets[2] = (this.posX >> 8) + (stats[1] >> 1);
									offsets[3] = (this.posY >> 8) + (stats[2] >> 1);
								}

								Unit positionUnit = null;
								if (stats[4] > 0) {
									positionUnit = findById(stats[4]);
								} else if (12 == Game.controlMode) {
									positionUnit = Game.playerCraft;
								} else if (19 == Game.controlMode) {
									positionUnit = Game.playerRider;
								}

								if (positionUnit != null) {
									// When the craft is in state 3, only triggers with stats[6]
									// 100 and stats[8] 257 still react.
									if (positionUnit == Game.playerCraft && Game.playerCraft.stats[2] == 3
											&& (stats[6] != 100 || stats[8] != 257)) {
										break;
									}
								} else {
									positionUnit = Game.player;
								}

								int px = positionUnit.posX >> 8;
								int py = positionUnit.posY >> 8;
								// Leaving the box clears bit 0x8000 (-32769 is its complement);
								// inside it, modes 1 and 2 fire only if bit 0x4000 is set.
								if (px < offsets[0]) {
									flags &= -32769;
									break;
								} else if (px > offsets[2]) {
									flags &= -32769;
									break;
								} else if (py < offsets[1]) {
									flags &= -32769;
									break;
								} else if (py > offsets[3]) {
									flags &= -32769;
									break;
								} else if ((Game.mode != 2 && Game.mode != 1) || (flags & 16384) != 0) {
									updateFlags();
								}
							}
						}
						break;
					}
					case 5:
						think();
						break;
					case 6:
						think2();
						break;
					case 7:
						updateBehavior();
						break;
					case 12:
						updateMovement();
						break;
					case 13: {
						if (Game.respawnRequested) {
							spawnAtOverlap();
						}

						if (hasFlag(7)) {
							++stats[11];
						}

						if (stats[2] == 10) {
							if (!isDead()) {
								// Follows the rider at a fixed offset of 6318 (about 24.7 pixels).
								posY = Game.playerRider.posY + 6318;
							}
							break;
						}

						if ((stats[24] == 1 || stats[24] == 2) && Game.mode != 2 && stats[2] != 3) {
							Game.markPosition(Game.playerCraft.tileX, Game.playerCraft.tileY);
							if (Game.confirmPressed() || Engine.keyPressed(11) || Engine.keyPressed(5)) {
								active = !active;
								if (!active) {
									stopPlayback();
								} else {
									triggerAlert(false);
								}
							}
						}

						if (Game.isRunning()) {
							if (stats[7] > 0) {
								--stats[7];
							}

							int i1 = frame;
							Unit unit1 = findTarget();
							int side;
							if (Game.playerRider != null && stats[2] != 4 && stats[2] != 5 && stats[2] != 6
									&& Game.playerRider.stats[2] != 5 && Game.playerRider.stats[2] != 6
									&& Game.playerRider.stats[2] != 7 && rectsOverlap(offsets, Game.playerRider.offsets)
									&& (side = contactSide(Game.playerRider)) != -1) {
								Game.playSound(1, 11, false);
								Game.vibrate(300);
								resolveContact(Game.playerRider);
								// Sides 3, 4, 10 and 11 start the capture struggle instead of a
								// bump; all other sides cost 20 health, or 10 for sides 6 to 8,
								// unless the rider is still in its own cooldown.
								if (side != 3 && side != 4 && side != 10 && side != 11) {
									if (Game.playerRider.stats[7] <= 0 && Game.playerRider.stats[12] == 0) {
										if (side != 6 && side != 7 && side != 8) {
											Game.playerRider.stats[13] -= 20;
											Game.adjustHealth(-20, 0);
										} else {
											Game.playerRider.stats[13] -= 10;
											Game.adjustHealth(-10, 0);
										}
									}

									if (side == 2 || side == 5 || side == 8 || side == 11) {
										Game.playerRider.stats[12] = 4;
									} else if (side == 3 || side == 6 || side == 9 || side == 12) {
										Game.playerRider.stats[12] = 3;
									}

									Game.playerRider.setState(2);
									if (stats[9] <= 0) {
										stats[9] = side;
										stats[10] = 0;
									}
								} else if (Game.playerRider.stats[13] > -100) {
									stats[2] = 4;
									Game.playerRider.setState(5);
									if (side == 9 || side == 10 || side == 11) {
										direction = 0;
										// Struggle length grows with the free room behind the
										// rider, one step per 15 pixels (3840) plus 3. Example: 60
										// pixels of room gives 60*256/3840 + 3 = 7, and a timer of
										// 7*10/6 = 11.
										nextId = ((Game.edgeX(false, this) << 8) - (Game.playerRider.offsets[2] << 8)) / 3840 + 3;
									} else {
										direction = 1;
										nextId = ((Game.playerRider.offsets[0] << 8) - (Game.edgeX(true, this) << 8)) / 3840 + 3;
									}

									frame2 = 0;
									Game.playerRider.stats[12] = 0;
									Game.startTimer(4, nextId * 10 / 6, 0, 200);
								}

								Game.playerRider.setPhase(side, false);
								this.setPhase(side, true);
								// Blocks the steering-driven velocity below for 5 ticks so the
								// bounce from resolveContact is not overwritten at once.
								stats[7] = 5;
							}

							switch (stats[2]) {
								case 0:
									if (stats[1] < 0) {
										stats[1] += 102;
									}
									break;
								case 2:
									if (Math.abs(stats[1]) < 102) {
										stats[1] = 0;
									} else if (stats[1] > 0) {
										stats[1] -= 102;
									} else if (stats[1] < 0) {
										stats[1] += 102;
									}
									++stats[16];
									if (stats[1] > 0 && stats[16] <= 12) {
										break;
									}

									stats[1] = 0;
									stats[2] = 0;
									break;
								case 3:
									steer(0, 34);
									applyDrag(false, 0, 34);
									++stats[16];
									if ((stats[0] == 0 && stats[1] == 0) || stats[16] > 50) {
										Game.spawnEffect(100, 0, resetEffect, -1, -1, -1, -1, -1, -1);
									}
									break;
								case 4:
									unit1 = Game.playerRider;
									if (frame < 8) {
										++frame;
										refreshAnim();
									} else if (frame > 8) {
										--frame;
										refreshAnim();
									}

									stats[15] = 0;
									if (Game.timerRunning()) {
										int velX = direction == 0 ? 384 : -384;
										if (direction == 0 && (Engine.keyPressed(12) || Engine.keyPressed(4) || Game.actionPressed())) {
											// Each press pushes frame2 five ticks into the
											// negative, and each negative tick pulls toward velX;
											// with no presses the push reverses.
											frame2 -= 5;
										} else if (direction == 1 && (Engine.keyPressed(10) || Engine.keyPressed(3) || Game.actionPressed())) {
											frame2 -= 5;
										}

										if (frame2 < 0) {
											stats[0] = velX;
											++frame2;
										} else {
											stats[0] = -velX;
										}

										stats[1] = 3072;
										int posXBruh = posX;
										int refX = (offsets[2] - offsets[0]) / 2 << 8;
										if (direction == 0) {
											// Keeps the unit one rider width from the rider; if
											// that would cross the edge margin of 768 (3 pixels),
											// the unit stays put and the rider is placed relative
											// to it instead.
											posX = Game.playerRider.posX - (Game.playerRider.offsets[2] - Game.playerRider.offsets[0] << 8);
											if (posX - refX < (Game.edgeX(true, this) << 8) + 768) {
												posX = posXBruh;
												Game.playerRider.posX = posX + (Game.playerRider.offsets[2] - Game.playerRider.offsets[0] << 8);
											}
										} else if (direction == 1) {
											posX = Game.playerRider.posX + (Game.playerRider.offsets[2] - Game.playerRider.offsets[0] << 8);
											if (posX + refX > (Game.edgeX(false, this) << 8) - 768) {
												posX = posXBruh;
												Game.playerRider.posX = posX - (Game.playerRider.offsets[2] - Game.playerRider.offsets[0] << 8);
											}
										}

										posY -= stats[1];
										Game.playerRider.stats[0] = stats[0];
										Game.playerRider.stats[1] = stats[1];
										// Nudges the rider's vertical speed by 204 per tick to
										// close the gap to this unit.
										if (Game.playerRider.posY - stats[1] > posY) {
											Game.playerRider.stats[1] += 204;
										} else {
											Game.playerRider.stats[1] -= 204;
										}

										if (stats[9] <= 0) {
											if (direction == 0) {
												stats[9] = 14;
												stats[10] = 0;
											} else if (direction == 1) {
												stats[9] = 13;
												stats[10] = 0;
											}
										}
										// Leaves the whole state switch, not just the inner one,
										// so none of the shared code below runs while the struggle
										// timer is running; the positions set above are final for
										// the tick.
										break dispatch;
									}

									fireLock = false;
									if (Game.timerSucceeded()) {
										stats[2] = 5;
										Game.playerRider.setState(6);
										Game.playerRider.stats[13] = -100;
										Game.adjustHealth(-100, 0);
										// A successful capture notifies every state-4 unit whose
										// stats[6] is 178 with command 12.
										for (Unit unit = head; unit != null; unit = unit.next) {
											if (unit.state == 4 && unit.stats[6] == 178) {
												unit.handleCommand(12, 0);
											}
										}
									} else {
										stats[2] = 6;
										Game.playerRider.setState(7);
									}

									stats[16] = 0;
									break;
								case 5:
									stats[0] = 0;
									++stats[16];
									if (stats[16] > 30) {
										stats[2] = 0;
									}
									break;
								case 6:
									if (direction == 0) {
										stats[0] = -1280;
									} else if (direction == 1) {
										stats[0] = 1280;
									}

									if (Math.abs((posX >> 8) - anchorX) < 5) {
										stats[0] = 0;
									}

									++stats[16];
									if (stats[16] > 30) {
										stats[2] = 0;
									}
									break;
								case 7: {
									boolean settled = true;
									// Snaps to the dock x once within 1024 (4 pixels); the y
									// target is 4096 (16 pixels) past the pad.
									if (Math.abs(posX - stats[19]) < 1024) {
										posX = stats[19];
										stats[0] = 0;
									} else if (posX < stats[19]) {
										stats[0] += 102;
										settled = false;
									} else {
										stats[0] -= 102;
										settled = false;
									}

									Unit dest = findById(stats[20]);
									if (posY > dest.posY + 4096) {
										stats[1] += 102;
										settled = false;
									} else {
										posY = dest.posY + 4096;
										stats[1] = 2457;
									}

									if (settled) {
										stats[15] = 0;
										frame = 8;
										refreshAnim();
										if (stats[21] > 0) {
											if (!Game.timerRunning()) {
												Game.startTimer(5, 10, 2, Constants.TIMER_LENGTH / 2);
												stats[2] = 8;
												Game.overlayAnimation = new Animator(sprites[32], tileX, tileY + (offsets[3] - offsets[1]) / 2);
												Game.overlayAnimation.play(7, -1);
											}
											break;
										}

										stats[1] = 3072;
										stats[16] = 0;
										stats[23] = 100;
										stats[2] = 9;
									}
									break;
								}
								case 8:
									if (!Game.timerRunning()) {
										if (Game.timerSucceeded()) {
											stats[1] = 3072;
											stats[16] = 0;
											stats[23] = 100;
											stats[2] = 9;
										} else {
											stats[2] = 2;
											stats[16] = 0;
											timer = 10;
										}
									}
									break;
								case 9:
									++stats[16];
									// Accelerates for the first half of |stats[21]| ticks (capped
									// at 6144) and then slows to 3072; stats[23] rises and falls
									// with it. Example: 30 gives 14 ticks up, and the ride ends
									// after tick 31.
									if (stats[16] < Math.abs(stats[21]) / 2) {
										stats[1] += 306;
										if (stats[1] > 6144) {
											stats[1] = 6144;
										}

										++stats[23];
									} else {
										stats[1] -= 204;
										if (stats[1] < 3072) {
											stats[1] = 3072;
										}

										--stats[23];
									}

									if (stats[16] > Math.abs(stats[21])) {
										frame = 8;
										refreshAnim();
										stats[1] = 3072;
										stats[16] = 0;
										stats[23] = 100;
										stats[2] = 0;
										timer = 10;
										Game.playSound(2, 11, false);
										Game.vibrate(300);
									}
									break;
								default:
									break;
							}

							// Keeps the speed from before steering and collision so the wake test
							// below can tell whether this tick sped up or slowed down.
							stats[6] = stats[1];
							if (stats[2] == 0) {
								alternate = true;
								if (!Engine.keyHeld(4) && !Engine.keyHeld(12) && !Game.decreaseHeld()) {
									if (!Engine.keyHeld(3) && !Engine.keyHeld(10) && !Game.increaseHeld()) {
										if (stats[15] < 0) {
											++stats[15];
										} else if (stats[15] > 0) {
											--stats[15];
										}
									} else {
										Game.increaseCue.show(7, 1, true);
										if (stats[15] < 10) {
											++stats[15];
										}
									}
								} else {
									Game.decreaseCue.show(6, 1, true);
									if (stats[15] > -10) {
										--stats[15];
									}
								}

								// Maps the steering counter (-10..10) to frames 4..12 around the
								// neutral frame 8. Example: stats[15] = 5 gives frame 10, and -10
								// gives frame 4.
								if (Math.abs(stats[15]) < 2) {
									frame = 8;
								} else if (Math.abs(stats[15]) < 4) {
									frame = 8 + stats[15] / Math.abs(stats[15]);
								} else if (Math.abs(stats[15]) < 7) {
									frame = 8 + 2 * (stats[15] / Math.abs(stats[15]));
								} else if (Math.abs(stats[15]) < 10) {
									frame = 8 + 3 * (stats[15] / Math.abs(stats[15]));
								} else {
									frame = 8 + 4 * (stats[15] / Math.abs(stats[15]));
								}

								if (i1 != frame) {
									refreshAnim();
								}

								if (stats[7] <= 0) {
									int i2 = frame - 8;
									// |frame - 8| is at most 4, so the last angleStep entry is
									// never read. Example: speed 3072 at frame 10 gives
									// -3072*30/100 = -921, and the sign of i2 keeps it at -921.
									stats[0] = -Math.abs(stats[1]) * angleStep[Math.abs(i2)] / 100;
									if (i2 != 0) {
										stats[0] *= Math.abs(i2) / i2;
									}
								}

								// Speed relaxes toward the cruise value 3072 (12 pixels per tick)
								// in steps of 102 and snaps once within one step.
								if (Math.abs(stats[1] - 3072) < 102) {
									stats[1] = 3072;
								} else if (stats[1] > 3072) {
									stats[1] -= 102;
								} else if (stats[1] < 3072) {
									stats[1] += 102;
								}
							}

							stats[3] = posX;
							stats[4] = posY;
							int oldX = posX;
							int oldY = posY;
							if (Game.slowMotion) {
								// Slow motion moves only 40 percent of the velocity; the division
								// truncates toward zero, so speeds of 1 or 2 move nothing.
								posX += stats[0] * 40 / 100;
								posY -= stats[1] * 40 / 100;
							} else {
								posX += stats[0];
								posY -= stats[1];
							}

							int movedX = posX;
							// Counts as a crash only when collide pushed the unit sideways; a hit
							// with no horizontal correction costs neither speed nor health.
							if (collide(unit1, oldX, oldY) && posX != movedX) {
								if (stats[1] >= 204) {
									stats[1] -= 204;
								} else {
									stats[1] = 0;
								}

								if (stats[1] > 1536) {
									Game.adjustHealth(-2, 1);
									if (stats[9] <= 0) {
										if (stats[0] > 0) {
											stats[9] = 14;
											stats[10] = 0;
										} else if (stats[0] < 0) {
											stats[9] = 13;
											stats[10] = 0;
										}
									}
								} else if (stats[1] > 0) {
									Game.adjustHealth(-1, 1);
								}
							}

							if (Game.mode == 0 && stats[2] == 0 && stats[1] > 0) {
								initialOffset = -20;
								// initialOffset is reset to -20, meaning no trigger; when several
								// trigger boxes contain the unit, the last one in the list wins.
								for (Unit unit2 = head; unit2 != null; unit2 = unit2.next) {
									if (unit2.state == 4 && (unit2.flags & 0x1000) != 0
											&& unit2.stats[0] != 1
											&& unit2.stats[0] != 3
											&& unit2.stats[0] != 5
											&& unit2.stats[0] != 7
											&& pointInRect(this.posX >> 8, this.posY >> 8, unit2.offsets)) {
										initialOffset = unit2.id;
									}
								}

								Unit pad = findById(initialOffset);
								if (pad != null && pad.state == 4 && pad.stats[0] == 8) {
									// Dock target is the pad centre in fixed point; the sum is
									// taken before the shift. Example: offsets 100 and 140 give
									// (240 << 8) / 2 = 30720, which is 120 pixels.
									stats[19] = (pad.offsets[0] + pad.offsets[2] << 8) / 2;
									stats[20] = initialOffset;
									if (pad.stats[8] > 0) {
										stats[21] = pad.stats[8];
									} else {
										stats[21] = 30;
									}

									// The sign of stats[21] picks the docking outcome: positive
									// runs the timed challenge (state 8), negative goes straight
									// to the ride in state 9.
									if (pad.stats[7] <= 0) {
										stats[21] = -stats[21];
									}

									stats[2] = 7;
									timer = 20;
								}
							}

							int heading = hpBarWidth();
							// Draws wake when speed changed at low speed, or when the heading
							// turns further from 64 on either side of it.
							if ((stats[1] > stats[6] && stats[1] > 0 && stats[1] < 1536)
									|| heading < 64 && heading > 40 && heading < stats[5]
									|| heading > 64 && heading < 88 && heading > stats[5]
									|| stats[1] < stats[6]) {
								// draw the wake lines between the previous and the current position
								int width = offsets[2] - offsets[0] << 8;
								int height = offsets[3] - offsets[1] << 8;
								int newHeading = hpBarWidth();
								int cosOld = Engine.cos(stats[5]);
								int sinOld = Engine.cos(Engine.quarterTurn - stats[5]);
								int cosNew = Engine.cos(newHeading);
								int sinNew = Engine.cos(Engine.quarterTurn - newHeading);
								int leftStartX = (height * cosOld - width * sinOld) / 4 >> 8;
								int leftStartY = (width * cosOld + height * sinOld) / 4 >> 8;
								int leftEndX = (height * cosNew - width * sinNew) / 4 >> 8;
								int leftEndY = (width * cosNew + height * sinNew) / 4 >> 8;
								int rightStartX = (height * cosOld + width * sinOld) / 4 >> 8;
								int rightStartY = (-width * cosOld + height * sinOld) / 4 >> 8;
								int rightEndX = (height * cosNew + width * sinNew) / 4 >> 8;
								int rightEndY = (-width * cosNew + height * sinNew) / 4 >> 8;
								// Grey level runs from 29 at rest to 61 at speed 1536 and above.
								// Example: speed 768 gives 29 + 16 = 45, colour 0x2D2D2D.
								int shade = 29 + 32 * (stats[1] < 1536 ? stats[1] : 1536) / 1536;
								int color = shade << 16 | shade << 8 | shade;
								Game.addLine(stats[3] + leftStartX, stats[4] + leftStartY, posX + leftEndX, posY + leftEndY, 3, color);
								Game.addLine(stats[3] + rightStartX, stats[4] + rightStartY, posX + rightEndX, posY + rightEndY, 3, color);
								stats[5] = hpBarWidth();
								stats[22] = 10;
								Game.playSound(2, 10, false);
							} else {
								--stats[22];
							}
						}
						break;
					}
					case 14:
						updateAi();
						break;
					case 15: {
						if (hasFlag(7)) {
							++stats[11];
						}

						if (stats[2] == 4) {
							if (offsets[3] < Animator.viewEdge(0)) {
								break;
							}

							// Set directly, not through setState, once the unit's bottom edge
							// reaches the view edge.
							stats[2] = 1;
						}

						if (Game.isRunning()) {
							if (stats[7] > 0) {
								--stats[7];
							}

							if (stats[2] != 9) {
								findTarget();
							}

							switch (stats[2]) {
								case 0:
									if ((posY >> 8) - Animator.viewEdge(0) > Updatable2.LOW_DEPTH) {
										stats[1] += 102;
										if (stats[1] > 3379) {
											stats[1] = 3379;
										}
									} else {
										setState(3);
										stats[14] = 0;
									}
									break;
								case 1:
									if (offsets[3] < Animator.viewEdge(0)) {
										stats[1] = Game.playerCraft.stats[1] / 2;
									} else if ((posY >> 8) - Animator.viewEdge(0) < Updatable2.HIGH_DEPTH) {
										if (stats[1] < 2765) {
											stats[1] += 102;
										} else if (stats[1] > 2765) {
											stats[1] -= 102;
										}
									} else {
										setState(3);
										stats[14] = 0;
									}
									break;
								case 2:
									if (Math.abs(stats[0]) < 8) {
										stats[0] = 0;
										stats[12] = 0;
									} else if (stats[0] > 0) {
										stats[0] -= 8;
									} else if (stats[0] < 0) {
										stats[0] += 8;
									}

									++stats[16];
									if (stats[16] > 40) {
										setState(0);
										stats[12] = 0;
									}
									break;
								case 3:
									if ((posY >> 8) - Animator.viewEdge(0) < Updatable2.LOW_DEPTH) {
										setState(1);
										break;
									}

									if ((posY >> 8) - Animator.viewEdge(0) > Updatable2.HIGH_DEPTH) {
										setState(0);
										break;
									}

									if (stats[1] < 3072) {
										stats[1] += 102;
									} else if (stats[1] > 3072) {
										stats[1] -= 102;
									}

									++stats[14];
									if (stats[14] <= 50 && offsets[3] >= Animator.viewEdge(0)) {
										break;
									}

									if (posY >> 8 < Game.playerCraft.posY >> 8) {
										if (stats[13] > -100) {
											setState(1);
										}
										break;
									}

									setState(0);
									break;
								case 6:
									stats[0] = 0;
									stats[1] = 3379;
									++stats[16];
									if (stats[16] > 30) {
										setState(8);
										stats[12] = 0;
									}
									break;
								case 7:
									stats[0] = 0;
									stats[1] = 3072;
									++stats[16];
									if (stats[16] > 30) {
										setState(0);
										stats[12] = 0;
									}
									break;
								case 8:
									if ((posY >> 8) - Animator.viewEdge(0) > 0) {
										stats[1] += 102;
										if (stats[1] > 3379) {
											stats[1] = 3379;
										}
									} else {
										setState(3);
										stats[14] = 0;
									}
									break;
								case 9:
									if (Game.stageTicks < 15) {
										stats[1] = 2457;
										stats[0] = 0;
										drift = 0;
										break;
									}

									stats[1] = 3072;
									if (focus != null) {
										int lift = focus.stats[0] == 10 ? 2457 : 0;
										// Ticks until vertical contact with the focus: distance
										// over closing speed, minus one, at least 1. stats[1] is
										// 3072 here, so the divisor is 3072 or 615 and never zero.
										// Example: 30720 apart with lift 0 gives 10 - 1 = 9 steps.
										int steps = (posY - focus.posY) / (stats[1] - lift) - 1;
										if (steps <= 0) {
											steps = 1;
										}

										steer((focus.posX - posX) / steps, 204);
										int targetDrift = focus.stats[7] << 8;
										if (targetDrift == 0) {
											targetDrift = minX;
										}

										// Spreads the drift change over the same steps, clamped to
										// one pixel (256) per tick either way.
										drift = (targetDrift - minX) / steps;
										if (drift < -256) {
											drift = -256;
										} else if (drift > 256) {
											drift = 256;
										}
										break;
									}

									stats[0] = 0;
									drift = 0;
									setState(3);
									break;
								default:
									break;
							}

							if (stats[2] != 2 && stats[2] != 5 && stats[2] != 6 && stats[2] != 7 && stats[2] != 9 && !aimAtGap()) {
								trackPlayer();
								if (Game.playerCraft.offsets[1] - offsets[3] < Updatable2.CHASE_RANGE
										&& Game.playerCraft.offsets[1] - offsets[3] > 6) {
									if (Game.playerCraft.offsets[0] > posX >> 8) {
										stats[0] += 102;
									} else if (Game.playerCraft.offsets[2] < posX >> 8) {
										stats[0] -= 102;
									} else {
										// Within 6 pixels of the scratch[0]/scratch[1] bounds, the
										// horizontal speed is zeroed before it decays.
										if (offsets[0] - scratch[0] < 6 || scratch[1] - offsets[2] < 6) {
											stats[0] = 0;
										}

										if (stats[0] > 0) {
											stats[0] -= 102;
										} else if (stats[0] < 0) {
											stats[0] += 102;
										}
									}

									// Horizontal chase speed is capped at 853, about 3.3 pixels
									// per tick.
									if (stats[0] > 853) {
										stats[0] = 853;
									} else if (stats[0] < -853) {
										stats[0] = -853;
									}
								} else {
									if (offsets[0] - scratch[0] < 6 || scratch[1] - offsets[2] < 6) {
										stats[0] = 0;
									}

									if (stats[0] > 0) {
										stats[0] -= 102;
									} else if (stats[0] < 0) {
										stats[0] += 102;
									}
								}
							}

							stats[3] = posX;
							stats[4] = posY;
							int oldX = posX;
							int oldY = posY;
							posX += stats[0];
							posY -= stats[1];
							if (stats[12] == 1) {
								--frame;
								// Frames of row stats[17] fill the block stats[17]*16 ..
								// stats[17]*16+15 and wrap inside it; note (stats[17] + 1) << 4 is
								// the first frame past the block.
								if (frame < stats[17] << 4) {
									frame += 16;
								}

								releaseFrame();
							} else if (stats[12] == 2) {
								++frame;
								if (frame >= stats[17] + 1 << 4) {
									frame -= 16;
								}

								releaseFrame();
							} else if (stats[12] == 3) {
								// Turns 3 and 4 advance the frame only while stats[16] is at most
								// 1.
								if (stats[16] <= 1) {
									++frame;
									if (frame >= stats[17] + 1 << 4) {
										frame -= 16;
									}

									releaseFrame();
								}
							} else if (stats[12] == 4) {
								if (stats[16] <= 1) {
									--frame;
									if (frame < stats[17] << 4) {
										frame += 16;
									}

									releaseFrame();
								}
							} else if (stats[12] == 0) {
								// With no turn order the frame rotates toward the block's rest
								// frame, +4. Example: row 2 gives frames 32..47 and rests at 36;
								// 37..43 step down, the rest step up and wrap 47 to 32.
								if (frame > (stats[17] << 4) + 4 && frame < (stats[17] << 4) + 12) {
									--frame;
								} else if (frame != (stats[17] << 4) + 4) {
									++frame;
									if (frame >= stats[17] + 1 << 4) {
										frame -= 16;
									}
								}

								releaseFrame();
							}

							int movedX = posX;
							if (collide(Game.playerCraft, oldX, oldY) && posX != movedX && stats[9] <= 0) {
								if (stats[0] > 0) {
									stats[9] = 14;
									stats[10] = 0;
								} else if (stats[0] < 0) {
									stats[9] = 13;
									stats[10] = 0;
								}
							}
						}
						break;
					}
					case 16:
						if (phase == 31) {
							if (stats[14] == 101) {
								if (stats[15] != 5) {
									if (stats[7] > 0) {
										--stats[7];
									}

									switch (stats[2]) {
										case 0:
											stats[1] = 0;
											break;
										case 1:
											stats[1] = 2457;
											break;
										default:
											break;
									}

									posY -= stats[1];
									if (offsets[1] > Animator.viewEdge(0) + 336) {
										dead = true;
										stats[2] = 5;
									}
								}
								break;
							}

							update();
							break;
						}

						if (phase == 35) {
							switch (stats[2]) {
								case 0:
									stats[0] = 0;
									stats[1] = 0;
									break;
								case 1:
									stats[1] = 2457;
									break;
								case 8:
									++stats[20];
									if (stats[20] >= 16) {
										if (!configFlag) {
											// configFlag is static, so the unlock happens once for
											// all units.
											Game.unlock(configKeyA);
											configFlag = true;
										}

										dead = true;
									}
									break;
								default:
									break;
							}

							posX += stats[0];
							posY -= stats[1];
							if (offsets[1] > Animator.viewEdge(0) + 336 && stats[2] == 1) {
								dead = true;
								stats[2] = 5;
							}
						}
						break;
					case 17:
						advancePath();
						break;
					case 18:
						if (Game.isRunning()) {
							switch (stats[3]) {
								case 0:
									updateLaunch();
									break;
								case 1:
									updateLaunchBoosted();
									break;
								default:
									break;
							}

							// Anything more than 336 pixels past the view edge is marked dead.
							if (offsets[1] > Animator.viewEdge(0) + 336) {
								dead = true;
								active2 = true;
								stats[2] = 0;
							}
						}
						break;
					case 19:
						updateScroll();
						break;
					default:
						break;
				}

				if (isRallying()) {
					updateTargeting();
				}
			}
		}

		// Runs every call, even for dead or frozen units.
		updateTile();
	}

	/**
	 * Moves by a tenth of the stored velocity (by moveScale, which must not be 0) and snaps onto
	 * the target once reachedTarget accepts. Layout: [0],[1] previous position, [2],[3] velocity,
	 * [5],[6] target, [7] passed on. Example: [2] = 2560 moves 256, one pixel per tick.
	 */
	private boolean stepTowardTarget() {
		if (spawnedCoords == null) {
			spawnedCoords = new int[9];
		}

		spawnedCoords[0] = posX;
		spawnedCoords[1] = posY;
		posX += spawnedCoords[2] / moveScale;
		posY += spawnedCoords[3] / moveScale;
		if (reachedTarget(spawnedCoords[5], spawnedCoords[6], spawnedCoords[7])) {
			posX = spawnedCoords[5];
			posY = spawnedCoords[6];
			return true;
		} else {
			return false;
		}
	}

	private void drawSprite() {
		// Never drawn in phase 1 or in modes 1, 2 and 17.
		if (phase == 1 || Game.mode == 17 || Game.mode == 2 || Game.mode == 1)
			return;

		if ((state == 7 && (frame < 316 || frame > 321))
				|| (state == 2 && (phase == 9 || phase == 8 || phase == 17 || phase == 18 || (phase == 22 && frame != 11) || phase == 23
				|| phase == 27 || phase == 33 || phase == 15 || phase == 14 || phase == 21 || (phase == 16 && frame != 21)))
				|| state == 14) {
			// The highlight replaces the marker for the unit whose id matches dirX while
			// animating.
			if (Game.highlight != null && animating && dirX == id) {
				Game.highlight.x = tileX;
				Game.highlight.y = tileY;
				Game.highlight.reset();
				Game.highlight.update(Game.frameTime);
				return;
			}

			FrameSet frameSet = Game.uiSprites[21];
			Graphics graphics = Engine.graphics;
			frameSet.draw(graphics, 26, tileX, tileY, 0, 0, 0);
		}

	}

}
