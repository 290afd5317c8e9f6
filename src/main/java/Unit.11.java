final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable {
	Unit next; // linked list sibling
	static Unit head;

	public static int moveScale = 10;

	private static int[] scratch = new int[20];
	private static int direction = 1;
	private static int gapLimit = 0;
	static boolean active;
	static Unit focus;
	static int unitTotal;
	static int gameTick;
	static int counter;

	int state = -1;
	int id;
	int flags;
	boolean blocked2 = false;
	boolean flipped = false;
	boolean active2 = false;
	private boolean visible = false;
	boolean dead = false;
	int posX;
	int posY;
	private int timer;
	int tileX = 0;
	int tileY = 0;
	private int pendingIndex = -1;
	int[] bounds;
	int[] stats;
	int[] extraData;
	int phase = -1;
	int animSequence = 0;
	int frame = 0;
	static Sprite[] sprites = null;
	private static boolean[] spriteLoaded = null;
	static Sprite[] effectSprites = null;
	static boolean[] effectLoaded = null;
	static int[] spriteCodes = null;
	Animation animator;
	private int offsetX;
	private int offsetY;
	private static boolean holdFlag = false;
	static boolean stepFlag = false;
	private static boolean sceneFlag = false;
	private static int[][] slotPairs = new int[6][2];
	public Unit target;
	private Unit lastSprite = null;
	private short[] animOffsets = new short[12];
	private int currentNode = 0;
	private int lastDirection = 0;
	private int pathLength = 0;
	private int moveMode = 0;
	private int desiredSpeed = 0;
	private boolean active3;

	// Tiles flagged with 0x44 cannot be walked on.
	private static boolean isPassable(int x, int y) {
		// Positions are fixed point with 8 fraction bits, so >> 8 gives pixels and a further >> 4
		// gives a 16-pixel tile index. Anything off the map counts as impassable.
		if ((x >> 8) >> 4 < 0 || (x >> 8) >> 4 >= Animation.levelData[0][2]
				|| (y >> 8) >> 4 < 0 || (y >> 8) >> 4 >= Animation.levelData[0][3])
			return false;
		return (Game.tileFlags[(x >> 8) >> 4][(y >> 8) >> 4] & 0x44) == 0;
	}

	private boolean pushOut(Unit other, int prevX, int prevY) {
		return pushOut(other, prevX, prevY, 1);
	}

	// Corner bits: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
	private boolean pushOut(Unit other, int prevX, int prevY, int mode) {
		boolean moved = false;
		int hits = 1;
		int tries = 0;
		int mapWidth = Animation.levelData[0][4];
		int mapHeight = Animation.levelData[0][5];
		while (hits != 0 && tries < 30) {
			hits = 0;
			tries++;
			// On the 30th pass the unit goes back to its previous position and true is returned,
			// whether or not it was still overlapping.
			if (tries == 30) {
				posX = prevX;
				posY = prevY;
				return true;
			}
			int left = (posX >> 8) - 8 + 1;
			int top = (posY >> 8) - 8;
			int right = (posX >> 8) + 8;
			int bottom = (posY >> 8) + 8;
			if (other != null) {
				if (left >= other.bounds[0] && left <= other.bounds[2] && top >= other.bounds[1] && top <= other.bounds[3])
					hits = 1;
				if (right >= other.bounds[0] && right <= other.bounds[2] && top >= other.bounds[1] && top <= other.bounds[3])
					hits |= 2;
				if (left >= other.bounds[0] && left <= other.bounds[2] && bottom >= other.bounds[1] && bottom <= other.bounds[3])
					hits |= 4;
				if (right >= other.bounds[0] && right <= other.bounds[2] && bottom >= other.bounds[1] && bottom <= other.bounds[3])
					hits |= 8;
			}
			try {
				if (mode != 2) {
					int tileLeft = left >> 4;
					int tileTop = top >> 4;
					int tileRight = right >> 4;
					int tileBottom = bottom >> 4;
					if (tileLeft >= 0 && tileLeft < Game.tileFlags.length)
						if (tileTop >= 0 && tileTop < Game.tileFlags[0].length)
							if (tileRight >= 0 && tileRight < Game.tileFlags.length)
								if (tileBottom >= 0 && tileBottom < Game.tileFlags[0].length) {
									// A corner tile index out of the array, or any exception, sets
									// all four bits. 15 has no nudge, so it runs to the 30-try
									// restore.
									if (left < 0 || top < 0 || (Game.tileFlags[tileLeft][tileTop] & 0x44) != 0)
										hits |= 1;
									if (right > mapWidth - 1 || top < 0 || (Game.tileFlags[tileRight][tileTop] & 0x44) != 0)
										hits |= 2;
									if (left < 0 || bottom > mapHeight - 1 || (Game.tileFlags[tileLeft][tileBottom] & 0x44) != 0)
										hits |= 4;
									if (right > mapWidth - 1 || bottom > mapHeight - 1 || (Game.tileFlags[tileRight][tileBottom] & 0x44) != 0)
										hits |= 8;
								} else
									hits = 15;
							else
								hits = 15;
						else
							hits = 15;
					else
						hits = 15;
				}
			} catch (Exception e) {
				hits = 15;
			}
			if (hits != 0) {
				moved = true;
				// An edge with both corners hit (3 top, 5 left, 10 right, 12 bottom) moves
				// straight away from that edge. One or three corners move diagonally. In mode 0
				// those diagonal cases do not move, so they also end at the 30-try restore.
				if (hits == 3)
					posY += MathUtil.pushStep;
				else if (hits == 5)
					posX += MathUtil.pushStep;
				else if (hits == 10)
					posX -= MathUtil.pushStep;
				else if (hits == 12)
					posY -= MathUtil.pushStep;
				else if (hits == 1 || hits == 7) {
					if (mode != 0) {
						posX += MathUtil.pushStep;
						posY += MathUtil.pushStep;
					}
				} else if (hits == 2 || hits == 11) {
					if (mode != 0) {
						posX -= MathUtil.pushStep;
						posY += MathUtil.pushStep;
					}
				} else if (hits == 4 || hits == 13) {
					if (mode != 0) {
						posX += MathUtil.pushStep;
						posY -= MathUtil.pushStep;
					}
				} else if (hits == 8 || hits == 14) {
					if (mode != 0) {
						posX -= MathUtil.pushStep;
						posY -= MathUtil.pushStep;
					}
				} else if (hits != 15 && (hits == 6 || hits == 9)) {
					posX = prevX;
					posY = prevY;
				}
			}
		}
		return moved;
	}

	final void moveToward(int targetX, int targetY, int speed) {
		int sx = targetX - posX;
		int sy = targetY - posY;
		// Each axis is clamped on its own. With speed 2560 and moveScale 10 the limit is 256,
		// which is one pixel per call on each axis.
		int limit = speed / moveScale;
		if (Math.abs(sx) > limit)
			sx = (sx < 0 ? -1 : 1) * limit;
		if (Math.abs(sy) > limit)
			sy = (sy < 0 ? -1 : 1) * limit;
		if (state == 5)
			updateAnimation(sx, sy, speed);
		else if (state == 6) {
			// 0-255 angle to one of eight directions
			int angle = MathUtil.angle(sx, sy);
			int dir = angle + 16;
			if (dir > 255)
				dir -= 256;
			dir = dir >> 5;
			dir = (dir + 4) % 8;
			stats[3] = dir;
		}
		posX += sx;
		posY += sy;
	}

	final void updateFacing(Unit other) {
		if (other != null) {
			int angle = MathUtil.angle((other.posX >> 8) - (posX >> 8), (other.posY >> 8) - (posY >> 8));
			int dir = angle + 16;
			if (dir > 255)
				dir -= 256;
			dir = dir >> 5;
			dir = (dir + 4) % 8;
			if (state == 5)
				stats[8] = dir;
			else if (state == 6)
				stats[8] = dir;
		} else if (state == 5)
			stats[8] = stats[3];
		else if (state == 6)
			stats[8] = stats[3];
		else if (state == 7)
			stats[4] = stats[3];
	}

	private void faceToward(int x, int y) {
		int angle = MathUtil.angle((x >> 8) - (posX >> 8), (y >> 8) - (posY >> 8));
		int dir = angle + 16;
		if (dir > 255)
			dir -= 256;
		dir = dir >> 5;
		dir = (dir + 4) % 8;
		stats[3] = dir;
	}

	/**
	 * Boxes are inclusive corner pairs [left, top, right, bottom]. Touching edges count as
	 * overlapping.
	 */
	private static boolean overlaps(int first[], int second[]) {
		if (first[0] > second[2])
			return false;
		if (first[2] < second[0])
			return false;
		if (first[1] > second[3])
			return false;
		return first[3] >= second[1];
	}

	// rect holds x, y, width, height
	private static boolean containsInRect(int x, int y, int rect[]) {
		int corners[] = new int[4];
		corners[0] = rect[0];
		corners[1] = rect[1];
		// The far edge is inclusive, so a width of w covers w + 1 pixels.
		corners[2] = rect[0] + rect[2];
		corners[3] = rect[1] + rect[3];
		return contains(x, y, corners);
	}

	static boolean contains(int x, int y, int box[]) {
		if (x < box[0])
			return false;
		if (x > box[2])
			return false;
		if (y < box[1])
			return false;
		return y <= box[3];
	}

	private boolean isNear(int x, int y, int range) {
		int dx;
		if (Math.abs(dx = posX - x) > range)
			return false;
		int dy;
		if (Math.abs(dy = posY - y) > range)
			return false;
		return true;
	}

	final void updateTile() {
		tileX = (posX >> 8) - Animation.levelData[0][12];
		tileY = (posY >> 8) - Animation.viewTop(0) + 19 + Game.viewOffsetY;
	}

	private int computeKey() {
		// Each field shares the int with the others: pixel x in bits 0-9, pixel y in bits 10-19
		// and the timer above them. Coordinates over 1023 spill into the next field. For timer 1,
		// y 5 and x 3 the key is 1048576 + 5120 + 3 = 1053699.
		return (timer << 20) + ((posY >> 8) << 10) + (posX >> 8);
	}

	private boolean isStuck() {
		boolean inside = false;
		if (state == 6) {
			if (stats[1] == 11 || stats[1] == 3)
				return false;
		} else if (stats[1] == 11)
			return false;
		for (Unit unit = head; unit != null && !inside; unit = unit.next)
			if (unit.state == 4 && unit.stats[0] == 3 && contains(posX >> 8, posY >> 8, unit.bounds)) {
				inside = true;
				if (state == 5 && id != Game.playerId)
					return true;
			}
		if (state == 6) {
			// 68 is 0x44, the same blocking-tile mask used for walking. A state 6 unit counts as
			// stuck only when the line from the player is blocked.
			if (Game.traceLine(Game.player.posX, Game.player.posY, posX, posY, 68) != -1 && inside)
				return true;
		} else if (inside)
			return true;
		return false;
	}

	final boolean inPlayerFrames268To283() {
		if (id == Game.playerId && frame >= 268 && frame <= 283)
			return true;
		return false;
	}

	final boolean inPlayerFrames422To437() {
		if (id == Game.playerId && frame >= 422 && frame <= 437)
			return true;
		return false;
	}

	private boolean inPlayerFrames292To307() {
		if (id == Game.playerId && frame >= 292 && frame <= 307)
			return true;
		return false;
	}

	final boolean inPlayerFrames443To450() {
		if (id == Game.playerId && Game.powerTimer > 0 && frame >= 443 && frame <= 450)
			return true;
		return false;
	}

	final boolean isOnScreen() {
		int left = tileX - 128;
		int top = tileY - 128;
		int right = tileX + 128;
		int bottom = tileY + 128;
		if (left > Game.screenWidth || right < 0)
			return false;
		if (top > Game.screenHeight || bottom < 0)
			return false;
		return true;
	}

	final int[] getBounds() {
		// The same array is reused and overwritten on every call. With phase -1 it is returned
		// unchanged.
		if (bounds == null)
			bounds = new int[4];
		if (phase == -1)
			return bounds;
		int drawFlags = 0;
		if (blocked2)
			drawFlags = 1;
		if (flipped)
			drawFlags |= 2;
		switch (state) {
		case -4:
		case 2:
		case 16:
		case 18:
			if (animator.sprite.frames.length > 0) {
				animator.sprite.frameBounds(animator.frame, animator.sequence,
						0, bounds, drawFlags, true);
				// frameBounds gives an offset and size. These steps turn them into absolute
				// inclusive corners in pixels.
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 5:
		case 6:
		case 7:
		case 14:
			if (effectSprites[phase] != null
					&& effectSprites[phase].frames.length > 0) {
				effectSprites[phase].frameBounds(0, 0, bounds, 0);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 13:
			if (sprites[13].frames.length > 0) {
				sprites[13].frameBounds(8, 0, bounds, drawFlags);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 15:
			if (animator.sprite.frames.length > 0) {
				animator.sprite.frameBounds(32, 0, bounds, drawFlags);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		case 1:
			if (phase == 4)
				break;
			/* fall through */

		case 12:
			if (sprites[phase] != null
					&& sprites[phase].frames.length > 0) {
				sprites[phase].frameBounds(animSequence, 0, bounds, drawFlags);
				bounds[0] += posX >> 8;
				bounds[1] += posY >> 8;
				bounds[2] += bounds[0];
				bounds[3] += bounds[1];
			}
			break;

		default:
			break;
		}
		return bounds;
	}

	final void handleCommand(int command, int value) {
		// For state 4, commands 10 to 12 return early, and all other commands fall through to the
		// shared switch.
		if (state == 4)
			switch (command) {
			case 10:
				// Clears bit 0x8000. Only command 10 then calls updateFlags.
				flags &= 0xffff7fff;
				updateFlags();
				return;

			case 11:
				flags |= 0x1000;
				flags &= 0xffff7fff;
				return;

			case 12:
				flags &= 0xffffefff;
				return;
			}
		switch (command) {
		case 21:
			active2 = true;
			break;

		case 20:
			active2 = false;
			break;

		case 30:
			dead = true;
			break;

		case 31:
			dead = false;
			break;

		case 24:
			state = -1;
			break;

		case 23:
			visible = false;
			break;

		case 22:
			visible = true;
			break;

		case 25:
			timer = value;
			break;
		}
	}

	private static int limitDelta(int delta) {
		if (Game.noSpeedLimit)
			return delta;
		// In modes 2 and 15 a step of more than 4096 (16 pixels) is replaced by a single pixel in
		// its direction, not capped at 4096.
		if ((Game.gameMode == 2 || Game.gameMode == 15) && ((delta < 0 ? -delta : delta) > 4096))
			delta = (delta > 0 ? 1 : -1) << 8;
		return delta;
	}

	private void snapToWaypoint(int waypointId) {
		if (waypointId > 0) {
			Unit helper = findById(waypointId);
			if (findById(waypointId) != null) {
				posX = helper.posX;
				posY = helper.posY;
			}
		}
	}

	private void initPath() {
		// The 12 slots hold waypoint ids copied from target.stats[0..11], with -1 marking an empty
		// slot. stats[12] selects the move mode.
		for (int i = 0; i < animOffsets.length; i++)
			animOffsets[i] = -1;
		if (target != null) {
			animOffsets[0] = (short) target.stats[0];
			animOffsets[1] = (short) target.stats[1];
			animOffsets[2] = (short) target.stats[2];
			animOffsets[3] = (short) target.stats[3];
			animOffsets[4] = (short) target.stats[4];
			animOffsets[5] = (short) target.stats[5];
			animOffsets[6] = (short) target.stats[6];
			animOffsets[7] = (short) target.stats[7];
			animOffsets[8] = (short) target.stats[8];
			animOffsets[9] = (short) target.stats[9];
			animOffsets[10] = (short) target.stats[10];
			animOffsets[11] = (short) target.stats[11];
		}
		if (target == null)
			return;
		moveMode = target.stats[12];
		active3 = true;
		// Walks forward slot by slot until the search would wrap. pathLength ends as the last
		// filled index + 1.
		do {
			currentNode = nextWaypointIndex(1, false);
			if (currentNode > 0)
				pathLength = currentNode + 1;
		} while (currentNode > 0);
		if (state == 17)
			currentNode = 0;
		else
			currentNode = nearestWaypoint();
		lastDirection = currentNode;
		setTargetWaypoint(animOffsets[currentNode]);
		snapToWaypoint(animOffsets[currentNode]);
	}

	private void setTargetWaypoint(int waypointId) {
		if (waypointId > 0)
			lastSprite = findById(waypointId);
		if (lastSprite == null)
			return;
	}

	private int[] getWaypointPos(int waypointId) {
		int pos[] = new int[2];
		Unit unit = null;
		if (waypointId > 0)
			unit = findById(waypointId);
		if (unit != null) {
			pos[0] = unit.posX;
			pos[1] = unit.posY;
			return pos;
		} else {
			pos[0] = posX;
			pos[1] = posY;
			return pos;
		}
	}

	private void updatePath() {
		if (lastSprite == null)
			return;
		int waypoint[] = getWaypointPos(animOffsets[currentNode]);
		// Arrival means within 1024 (4 pixels) on each axis, a square test.
		if (isNear(lastSprite.posX, lastSprite.posY, 1024)) {
			resetOffsets();
			switch (moveMode) {
			// Modes 0 and 1 cycle through the path forward or backward. Mode 0 jumps straight to
			// the node it wraps to, while mode 1 walks there.
			case 0:
			case 1:
				lastDirection = currentNode;
				if (active3) {
					if (animOffsets[currentNode] > 0 && currentNode < pathLength - 1)
						currentNode++;
					else {
						currentNode = 0;
						if (moveMode == 0)
							snapToWaypoint(animOffsets[currentNode]);
					}
				} else if (animOffsets[currentNode] > 0 && currentNode > 0)
					currentNode--;
				else {
					currentNode = pathLength - 1;
					if (moveMode == 0)
						snapToWaypoint(animOffsets[currentNode]);
				}
				break;

			// Mode 2 goes back and forth, turning at either end of the path or at an empty slot.
			case 2:
				if (active3) {
					if (currentNode >= pathLength - 1
							|| animOffsets[currentNode + 1] < 0)
						active3 = false;
				} else if (currentNode <= 0 || animOffsets[currentNode - 1] < 0)
					active3 = true;
				currentNode += active3 ? 1 : -1;
				break;

			case 3:
				// head for the neighbouring node closest to the player
				int node = currentNode;
				byte best = -1;
				int bestDistance = 0x7fffffff;
				for (int slot = 0; slot < 3; slot++) {
					byte neighbour;
					if ((neighbour = neighbors[node][slot]) >= 0) {
						int pos[] = getWaypointPos(animOffsets[neighbour]);
						int dist;
						if ((dist = Game.distance(Game.player.posX
								- pos[0], Game.player.posY
								- pos[1])) < bestDistance) {
							bestDistance = dist;
							best = neighbour;
						}
					}
				}

				currentNode = best;
				break;

			case 4:
				currentNode = pickRandomNeighbor(currentNode);
				break;
			}
			setTargetWaypoint(animOffsets[currentNode]);
			return;
		} else {
			// Between nodes the unit moves toward the waypoint at desiredSpeed.
			int delta[] = Game.difference(waypoint, new int[] { posX, posY });
			Game.normalize(delta);
			Game.scale(desiredSpeed, delta);
			offsetX = delta[0];
			offsetY = delta[1];
			if (offsetX != 0 || offsetY != 0) {
				posX += offsetX;
				posY += offsetY;
			}
			return;
		}
	}

	// Returns -1 when the search would pass the start without wrapping.
	private int nextWaypointIndex(int step, boolean wrap) {
		int index = currentNode;
		do {
			// Adding 12 keeps the index non-negative when step is -1.
			index = (index + 12 + step) % 12;
			if (!wrap && (index < currentNode && step > 0 || index > currentNode
					&& step < 0))
				return -1;
		} while (animOffsets[index] < 0);
		return index;
	}

	public final boolean advanceWaypoint(int step, boolean wrap) {
		currentNode = this.nextWaypointIndex(1, false);
		if (currentNode > 0) {
			setTargetWaypoint(animOffsets[currentNode]);
			snapToWaypoint(animOffsets[currentNode]);
			return true;
		} else
			return false;
	}

	private int pickRandomNeighbor(int startIndex) {
		int candidate;
		do {
			// A negative lastDirection marks a node that the next pick must skip, which keeps the
			// unit from turning straight back. The loop keeps drawing until a usable neighbour
			// comes up.
			if (pathLength == neighbourMatrix.length)
				candidate = neighbourMatrix[startIndex][MathUtil.random(0, 3)];
			else
				candidate = neighbors[startIndex][MathUtil.random(0, 2)];
		} while (candidate < 0 || candidate == -lastDirection);
		if (candidate == lastDirection)
			lastDirection = -startIndex;
		else
			lastDirection = startIndex;
		return candidate;
	}

	private int nearestWaypoint() {
		int best = 0;
		int bestDistance = 0x7fffffff;
		for (int index = 0; index < pathLength; index++) {
			int pos[] = getWaypointPos(animOffsets[index]);
			int dist;
			if ((dist = Game.distance(posX - pos[0], posY - pos[1])) < bestDistance) {
				bestDistance = dist;
				best = index;
			}
		}
		return best;
	}

	private void resetSpans() {
		direction = 1;
		// scratch holds [start, end] pairs of free spans, and direction is the number of pairs.
		// There is room for 10 spans.
		scratch[0] = Game.spanEdge(true, this);
		scratch[1] = Game.spanEdge(false, this);
		gapLimit = (scratch[0] + scratch[1]) / 2;
	}

	// Cuts the other unit's extent out of the free horizontal spans and drops spans too narrow for this unit.
	private void markOccupied(Unit unit, boolean yAxis) {
		if (unit == this || unit == null)
			return;
		// With yAxis the other unit must overlap vertically. Without it, units whose bottom lies
		// within a margin above this unit's top also count.
		if (yAxis) {
			if (unit.bounds[1] > bounds[3] || unit.bounds[3] < bounds[1])
				return;
		} else if (unit.bounds[1] > bounds[3])
			return;
		else if (unit.stats[1] < 0) {
			if (unit.bounds[3] < bounds[1] - Constants.stackMargin)
				return;
		} else if (unit.bounds[3] < bounds[1] - Updatable2.layerMargin)
			return;
		else if (unit.bounds[3] < bounds[1] - 6
				&& unit.stats[1] >= stats[1])
			return;
		int otherLeft = unit.bounds[0];
		int otherRight = unit.bounds[2];
		int left = bounds[0];
		int right = bounds[2];
		// A span narrower than this unit's width plus 12 cannot hold it.
		int minGap = (right - left) + 12;
		for (int i = 0; i < direction; i++) {
			int spanStart = scratch[i << 1];
			int spanEnd = scratch[(i << 1) + 1];
			if (otherRight > spanStart && otherLeft <= spanStart)
				scratch[i << 1] = otherRight;
			else if (otherRight >= spanEnd && otherLeft < spanEnd)
				scratch[(i << 1) + 1] = otherLeft;
			else if (otherRight >= spanEnd && otherLeft <= spanStart)
				scratch[(i << 1) + 1] = scratch[i << 1] + 1;
			else if (otherRight < spanEnd && otherLeft > spanStart) {
				// A unit inside a span splits it in two. The right part is appended as a new span.
				scratch[(i << 1) + 1] = otherLeft;
				scratch[direction << 1] = otherRight;
				scratch[(direction << 1) + 1] = spanEnd;
				direction++;
				break;
			}
		}

		for (int span = 0; span < direction; span++)
			if (scratch[(span << 1) + 1] - scratch[span << 1] < minGap) {
				// Later spans shift down one place, and span is decremented so the slot moved into
				// this index gets checked too.
				for (int move = span; move < direction - 1; move++) {
					scratch[move << 1] = scratch[move + 1 << 1];
					scratch[(move << 1) + 1] = scratch[(move + 1 << 1) + 1];
				}

				direction--;
				span--;
			}

	}

	/**
	 * Links nodes as a 2 by 4 grid, with 0 to 3 on top and 4 to 7 below. -1 fills unused neighbour
	 * slots.
	 */
	private static final byte neighbors[][] = {
			{1, 4, -1}, {0, 2, 5}, {1, 3, 6}, {2, 7, -1},
			{0, 5, -1}, {1, 4, 6}, {2, 5, 7}, {3, 6, -1}
	};

}
