/*
 * Runs one map object whose behaviour is picked by its shape code. The constructor turns tile
 * coordinates into pixel positions through a per-shape init method and builds up to four
 * AnimationPlayer parts from the game's per-shape image and sequence tables. Each tick, update()
 * runs that shape's movement or animation step and then recomputes visibility, and paint() draws
 * only the parts marked visible, offset by the map scroll. Several shapes read
 * game.path[game.currentIndex] as the player's position, to drop bombs or to detect orbit contact.
 * Once done is set, both paint and update do nothing; shapes 13 and 14 get no init, draw or update
 * step.
 */
import javax.microedition.lcdui.Graphics;

public class Npc {
	/**
	 * Selects the init, paint and update branch; 13, 14 and any unlisted value get only the
	 * default part 0.
	 */
	int shape;

	/**
	 * Holds the tile column on entry to the constructor and a map pixel position after init,
	 * except for shape 8, which keeps the tile value.
	 */
	int x;

	int y;

	/**
	 * Up to four players sharing this shape's tables; slots a shape does not use stay null.
	 */
	AnimationPlayer[] parts;

	/**
	 * Once true, paint and update skip this object; only updateHint sets it.
	 */
	boolean done;

	/**
	 * Shape 0 only: 0 selects sequence 8, other values select a group of four directional
	 * sequences.
	 */
	int phase;

	int direction;

	GameCanvas game;

	/**
	 * One flag per part, written by updateVisibility and read by the draw methods.
	 */
	boolean[] visible;

	/**
	 * Patrol counter of moves left before the direction flips; refilled from movesPerSide.
	 */
	int movesLeft;

	int speed;

	int movesPerSide;

	boolean moveDone;

	int step;

	int pathIndex;

	/**
	 * Orbit radius in pixels; angle is a degree index into the game's sin and cos tables, which
	 * are scaled by 10000.
	 */
	int orbitRadius;

	int angle;

	int segments;

	/**
	 * Degrees between successive trailing segments of the orbit.
	 */
	int angleStep;

	int textIndex;

	int textSide;

	public Npc(GameCanvas game, int shape, int first, int second, int third, int fourth, int tileX, int tileY) {
		// Set before the try block so that initOrbit can divide by it.
		this.angleStep = 10;

		try {
			this.game = game;
			this.x = tileX;
			this.y = tileY;
			this.shape = shape;
			this.done = false;
			this.visible = new boolean[4];
			this.parts = new AnimationPlayer[4];
			// Part 0 is built for every shape, including shapes that have no init branch.
			this.parts[0] = new AnimationPlayer(this.game, this.game.frameImages[shape], this.game.spriteCoordTable[shape],
					this.game.animFrames[shape], this.game.sequenceTable[shape]);
			switch (shape) {
			case 0:
				this.initShape0(first, second, third);
				break;
			case 1:
				this.initSimple();
				break;
			case 2:
				this.initShape2(first);
				break;
			case 3:
				this.initTwoParts();
				break;
			case 4:
				this.initShape4();
				break;
			case 5:
				this.initShape5();
				break;
			case 6:
				this.initPatrol(first, second, third);
				break;
			case 7:
				this.initTwoPartsIndexed(first);
				break;
			case 8:
				this.initOnRail(first, second);
				break;
			case 9:
				this.initShape9();
				break;
			case 10:
				this.initShape10(first);
				break;
			case 11:
				this.initOrbit(first, second, third, fourth);
				break;
			case 12:
				this.initFourParts();
				break;
			case 13:
			case 14:
			default:
				break;
			case 15:
				this.initShape15(first);
				break;
			case 16:
				this.initHint(first, second);
				break;
			case 17:
				this.initSingle(first);
			}

			// Any part left at frame -1 by its init starts at frame 0, so the first visibility
			// test and paint index a real frame.
			for (int i = 0; i < 4; ++i) {
				if (this.parts[i] != null && this.parts[i].frameIndex == -1) {
					this.parts[i].frameIndex = 0;
				}
			}

			this.updateVisibility();
		} catch (Exception e) {
			System.out.println("initNpcErro:shape=" + shape);
		}

	}

	void paint(Graphics g) {
		if (!this.done) {
			switch (this.shape) {
			case 0:
				this.drawShape0(g);
				break;
			case 1:
				this.drawShape1(g);
				break;
			case 2:
				this.drawShape2(g);
				break;
			case 3:
				this.drawTwoParts(g);
				break;
			case 4:
				this.drawShape4(g);
				break;
			case 5:
				this.drawShape5(g);
				break;
			case 6:
				this.drawShape6(g);
				break;
			case 7:
				this.drawShape7(g);
				break;
			case 8:
				this.drawShape8(g);
				break;
			case 9:
				this.drawShape9(g);
				break;
			case 10:
				this.drawShape10(g);
				break;
			case 11:
				this.drawOrbit(g);
				break;
			case 12:
				this.drawFourParts(g);
				break;
			case 15:
				this.drawShape15(g);
				break;
			case 16:
				this.drawShape16(g);
				break;
			case 17:
				this.drawShape17(g);
			}
		}

	}

	/**
	 * Visibility is recomputed after the move so the next paint uses the new position.
	 */
	void update() {
		if (!this.done) {
			switch (this.shape) {
			case 0:
				this.animateIdle();
				break;
			case 1:
				this.moveLeftWrap();
				break;
			case 2:
				this.updateShape2();
				break;
			case 3:
				this.moveDownWrap();
				break;
			case 4:
				this.moveUpWrap();
				break;
			case 5:
				this.dropBombs();
				break;
			case 6:
				this.patrol();
				break;
			case 7:
				this.updateTwoParts();
				break;
			case 8:
				this.moveOnRail();
				break;
			case 9:
				this.attackPlayer();
				break;
			case 10:
				this.updateShape10();
				break;
			case 11:
				this.rotate();
				break;
			case 12:
				this.updateFourParts();
				break;
			case 15:
				this.updateShape15();
				break;
			case 16:
				this.updateHint();
				break;
			case 17:
				this.updateShape17();
			}

			this.updateVisibility();
		}

	}

	/**
	 * Tile to pixel: *16+8 is the tile centre, so tile (3,5) in phase 0 becomes (56,88); other
	 * phases shift one tile (16 px) down, up, right or left for directions 0 to 3.
	 */
	void initShape0(int phase, int direction, int startMidway) {
		this.direction = direction;
		this.phase = phase;
		if (this.phase == 0) {
			this.x = this.x * 16 + 8;
			this.y = this.y * 16 + 8;
			this.parts[0].setSequence(8);
		} else {
			if (this.direction == 0) {
				this.x = this.x * 16 + 8;
				this.y = this.y * 16 + 24;
			} else if (this.direction == 1) {
				this.x = this.x * 16 + 8;
				this.y = this.y * 16 - 8;
			} else if (this.direction == 2) {
				this.x = this.x * 16 + 24;
				this.y = this.y * 16 + 8;
			} else if (this.direction == 3) {
				this.x = this.x * 16 - 8;
				this.y = this.y * 16 + 8;
			}

			// Phases 1 and up pick sequence phase*4-4+direction; for example, phase 2 with
			// direction 3 gives 7.
			this.parts[0].setSequence(phase * 4 - 4 + this.direction);
			// A startMidway of 1 begins halfway through the sequence; a 9-frame sequence starts at
			// frame 4.
			if (startMidway == 1) {
				this.parts[0].frameIndex = this.game.sequenceTable[this.shape][this.parts[0].sequenceIndex].length >> 1;
			}
		}

	}

	void drawShape0(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void animateIdle() {
		this.parts[0].advanceFrame();
	}

	void initSimple() {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 8;
		this.parts[0].setSequence(0);
	}

	void drawShape1(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * Moves 2 px left per tick; past -12 it jumps to 12 px beyond the map's right edge and
	 * re-enters from there.
	 */
	void moveLeftWrap() {
		this.parts[0].advanceFrame();
		this.x += -2;
		if (this.x < -12) {
			this.x = this.game.baseLayer.mapPixelWidth + 12;
		}

	}

	void initShape2(int startMidway) {
		this.x = this.x * 16 + 16;
		this.y = this.y * 16 + 16;
		this.parts[0].setSequence(0);
		if (startMidway == 1) {
			this.parts[0].frameIndex = this.game.sequenceTable[this.shape][this.parts[0].sequenceIndex].length >> 1;
		}

	}

	void drawShape2(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void updateShape2() {
		this.parts[0].advanceFrame();
	}

	void initTwoParts() {
		this.x = this.x * 16 + 24;
		this.y = this.y * 16 + 32;
		this.parts[0].setSequence(0);
		this.parts[1] = new AnimationPlayer(this.game, this.game.frameImages[this.shape],
				this.game.spriteCoordTable[this.shape], this.game.animFrames[this.shape],
				this.game.sequenceTable[this.shape]);
		this.parts[1].setSequence(1);
	}

	void drawTwoParts(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

		if (this.visible[1]) {
			this.parts[1].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * Moves 3 px down per tick and wraps from 33 px below the map to 33 px above it.
	 */
	void moveDownWrap() {
		this.parts[0].advanceFrame();
		this.parts[1].advanceFrame();
		this.y += 3;
		if (this.y > this.game.baseLayer.mapPixelHeight + 33) {
			this.y = -33;
		}

	}

	void initShape4() {
		this.x = this.x * 16 + 24;
		this.y = this.y * 16 + 8;
		this.parts[0].setSequence(0);
	}

	void drawShape4(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * Moves 2 px up per tick and wraps from 20 px above the map to 20 px below it.
	 */
	void moveUpWrap() {
		this.parts[0].advanceFrame();
		this.y += -2;
		if (this.y < -20) {
			this.y = this.game.baseLayer.mapPixelHeight + 20;
		}

	}

	void initShape5() {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 8;
		this.parts[0].setSequence(0);
	}

	void drawShape5(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * Uses the path point as the player position. A bomb drops when the player is within 17 px
	 * horizontally, lower on screen than this object and less than 80 px below it, and only while
	 * in sequence 0. For example, an object at (100,50) and a player at (110,120) give dx -10 and
	 * dy 70, so it drops. Switching to sequence 1 blocks repeats until that sequence finishes.
	 */
	void dropBombs() {
		this.parts[0].advanceFrame();
		if (this.x - this.game.path[this.game.currentIndex][0] > -18
				&& this.x - this.game.path[this.game.currentIndex][0] < 18
				&& this.game.path[this.game.currentIndex][1] - this.y < 80
				&& this.game.path[this.game.currentIndex][1] > this.y && this.parts[0].sequenceIndex == 0) {
			this.parts[0].setSequence(1);
			this.game.dropBomb(this.x, this.y);
		}

		// Returning to sequence 0 after the drop animation re-arms the trigger.
		if (this.parts[0].sequenceIndex == 1 && this.parts[0].finished) {
			this.parts[0].setSequence(0);
		}

	}

	/**
	 * The direction value is multiplied by the speed and negated at each turn.
	 */
	void initPatrol(int direction, int repeats, int speed) {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 16;
		this.parts[0].setSequence(0);
		this.direction = direction;
		this.movesLeft = repeats;
		this.movesPerSide = repeats;
		this.speed = speed;
		this.moveDone = false;
	}

	void drawShape6(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * In each animation cycle, frames 12 to 23 move x by direction*speed. Past frame 23 one move
	 * is counted, and moveDone stops it being counted again until the animation reports finished.
	 * With repeats 2 and direction 1, the direction becomes -1 after the second cycle.
	 */
	void patrol() {
		this.parts[0].advanceFrame();
		if (!this.moveDone) {
			if (this.parts[0].frameIndex > 23) {
				this.moveDone = true;
				--this.movesLeft;
				if (this.movesLeft <= 0) {
					this.movesLeft = this.movesPerSide;
					this.direction = -this.direction;
				}
			} else if (this.parts[0].frameIndex > 11) {
				this.x += this.direction * this.speed;
			}
		} else if (this.parts[0].finished) {
			this.moveDone = false;
		}

	}

	/**
	 * Variant v uses the sequence pair 2v and 2v+1; variant 1 uses 2 and 3.
	 */
	void initTwoPartsIndexed(int variant) {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 8;
		this.parts[0].setSequence(variant * 2);
		this.parts[1] = new AnimationPlayer(this.game, this.game.frameImages[this.shape],
				this.game.spriteCoordTable[this.shape], this.game.animFrames[this.shape],
				this.game.sequenceTable[this.shape]);
		this.parts[1].setSequence(variant * 2 + 1);
	}

	void drawShape7(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

		if (this.visible[1]) {
			this.parts[1].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void updateTwoParts() {
		this.parts[0].advanceFrame();
		this.parts[1].advanceFrame();
	}

	/**
	 * x and y stay tile indices here, used as [row][col] into cellPathStart; the start is 8
	 * entries further along the path.
	 */
	void initOnRail(int sequence, int step) {
		this.step = step;
		this.parts[0].setSequence(sequence);
		this.pathIndex = this.game.cellPathStart[this.y][this.x] + 8;
	}

	/**
	 * Position comes from the path entry plus the base layer scroll, not from x and y.
	 */
	void drawShape8(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.path[this.pathIndex][0] + this.game.baseLayer.scrollX,
					this.game.path[this.pathIndex][1] + this.game.baseLayer.scrollY);
		}

	}

	/**
	 * Sequence 0 moves along the path by step entries per tick unless the player sprite is in
	 * sequence 9. Reaching finishIndex-1 clamps there and plays sequence 2; for example,
	 * finishIndex 200, pathIndex 197 and step 3 give 200, which clamps to 199. When 2 finishes, it
	 * restarts at entry 8 in sequence 1. Sequence 1 only animates once rideStarted is true, and
	 * its end resumes sequence 0.
	 */
	void moveOnRail() {
		if (this.parts[0].sequenceIndex == 0 && this.game.playerSprite.sequenceIndex != 9) {
			this.pathIndex += this.step;
		}

		if (this.pathIndex >= this.game.finishIndex - 1 && this.parts[0].sequenceIndex == 0) {
			this.pathIndex = this.game.finishIndex - 1;
			this.parts[0].setSequence(2);
		}

		if (this.parts[0].sequenceIndex != 1 || this.game.rideStarted) {
			this.parts[0].advanceFrame();
		}

		if (this.parts[0].finished) {
			if (this.parts[0].sequenceIndex == 1) {
				this.parts[0].setSequence(0);
			} else if (this.parts[0].sequenceIndex == 2) {
				this.pathIndex = 8;
				this.parts[0].setSequence(1);
			}
		}

	}

	void initShape9() {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 16;
		this.parts[0].setSequence(0);
	}

	void drawShape9(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * Spawns a burst 6 px above its position each time the animation reaches frame 32.
	 */
	void attackPlayer() {
		this.parts[0].advanceFrame();
		if (this.parts[0].frameIndex == 32) {
			this.game.spawnBurst(this.x, this.y - 6);
		}

	}

	void initShape10(int sequence) {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 16;
		this.parts[0].setSequence(sequence);
	}

	void drawShape10(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void updateShape10() {
		this.parts[0].advanceFrame();
	}

	/**
	 * The start angle and arc arrive in tens of degrees; an arc of 9 becomes 90 degrees and 9
	 * segments, meaning the head plus 8 trailing pieces. y takes no offset because it marks the
	 * orbit centre.
	 */
	void initOrbit(int radius, int step, int startAngle, int arc) {
		startAngle *= 10;
		arc *= 10;
		this.x = this.x * 16 + 16;
		this.y *= 16;
		this.orbitRadius = radius;
		this.step = step;
		this.angle = startAngle;
		this.segments = arc / this.angleStep;
	}

	// Draws the orbiting head and its trailing segments, hurting the player on contact
	void drawOrbit(Graphics g) {
		// Picks one of 24 head frames per 15 degrees, and the tick parity picks the second set;
		// angle 100 on an odd tick gives 6+24 = 30.
		int frame = this.angle / 15 % 24 + 24 * (this.game.animTick % 2);
		// Screen y subtracts the sine term because y grows downward; radius 40 at angle 90 puts
		// the head 40 px above the centre.
		int drawX = this.game.mapScrollX + this.x + this.orbitRadius * this.game.cosTable[this.angle] / 10000;
		int drawY = this.game.mapScrollY + this.y - this.orbitRadius * this.game.sinTable[this.angle] / 10000;
		int i;
		int segX;
		// Drawing and collision happen only when the frame box overlaps the screen.
		if (this.game.rectsOverlap(drawX + this.game.frameBoxes[this.shape][frame][0], drawY + this.game.frameBoxes[this.shape][frame][1],
				drawX + this.game.frameBoxes[this.shape][frame][2], drawY + this.game.frameBoxes[this.shape][frame][3], 0, 0, XConnection.screenWidth, XConnection.screenHeight)) {
			this.parts[0].paintFrame(g, drawX, drawY, frame);
			// Only hurts while the player sprite is in sequences 0 to 2. The box is moved back to
			// map space by removing the scroll and tested against two boxes around the path point:
			// (-4,-4) to (3,10) and (-10,11) to (10,24).
			if (this.game.playerSprite.sequenceIndex < 3 && (this.game.rectsOverlap(drawX - this.game.mapScrollX + this.game.frameBoxes[this.shape][frame][0], drawY - this.game.mapScrollY + this.game.frameBoxes[this.shape][frame][1],
					drawX - this.game.mapScrollX + this.game.frameBoxes[this.shape][frame][2], drawY - this.game.mapScrollY + this.game.frameBoxes[this.shape][frame][3],
					this.game.path[this.game.currentIndex][0] - 4, this.game.path[this.game.currentIndex][1] - 4,
					this.game.path[this.game.currentIndex][0] + 3, this.game.path[this.game.currentIndex][1] + 10)
					|| this.game.rectsOverlap(drawX - this.game.mapScrollX + this.game.frameBoxes[this.shape][frame][0], drawY
							- this.game.mapScrollY + this.game.frameBoxes[this.shape][frame][1], drawX - this.game.mapScrollX
							+ this.game.frameBoxes[this.shape][frame][2], drawY - this.game.mapScrollY
							+ this.game.frameBoxes[this.shape][frame][3], this.game.path[this.game.currentIndex][0] - 10,
							this.game.path[this.game.currentIndex][1] + 11, this.game.path[this.game.currentIndex][0] + 10,
							this.game.path[this.game.currentIndex][1] + 24))) {
				this.game.loseRider();
			}
		}

		// Every trailing segment uses frame 48.
		frame = 48;

		for (i = 1; i < this.segments; ++i) {
			// Segment i sits angleStep*i degrees behind the head, against the direction of travel;
			// adding 360 keeps the index non-negative, so angle 5, i=1 and a positive step give
			// (360+5-10)%361 = 355.
			segX = this.game.mapScrollX + this.x + this.orbitRadius * this.game.cosTable[(360 + this.angle + this.angleStep * i * (
					this.step > 0 ? -1 : 1)) % 361] / 10000;
			int segY = this.game.mapScrollY + this.y - this.orbitRadius * this.game.sinTable[(360 + this.angle
					+ this.angleStep * i * (this.step > 0 ? -1 : 1)) % 361] / 10000;
			if (this.game.rectsOverlap(segX + this.game.frameBoxes[this.shape][frame][0], segY + this.game.frameBoxes[this.shape][frame][1],
					segX + this.game.frameBoxes[this.shape][frame][2], segY + this.game.frameBoxes[this.shape][frame][3], 0, 0, XConnection.screenWidth, XConnection.screenHeight)) {
				this.parts[0].paintFrame(g, segX, segY, frame);
				if (this.game.playerSprite.sequenceIndex < 3 && (this.game.rectsOverlap(segX - this.game.mapScrollX + this.game.frameBoxes[this.shape][frame][0], segY - this.game.mapScrollY + this.game.frameBoxes[this.shape][frame][1],
						segX - this.game.mapScrollX + this.game.frameBoxes[this.shape][frame][2], segY - this.game.mapScrollY + this.game.frameBoxes[this.shape][frame][3],
						this.game.path[this.game.currentIndex][0] - 4, this.game.path[this.game.currentIndex][1] - 4,
						this.game.path[this.game.currentIndex][0] + 3, this.game.path[this.game.currentIndex][1] + 10)
						|| this.game.rectsOverlap(segX - this.game.mapScrollX + this.game.frameBoxes[this.shape][frame][0], segY
								- this.game.mapScrollY + this.game.frameBoxes[this.shape][frame][1], segX - this.game.mapScrollX
								+ this.game.frameBoxes[this.shape][frame][2], segY - this.game.mapScrollY
								+ this.game.frameBoxes[this.shape][frame][3], this.game.path[this.game.currentIndex][0] - 10,
								this.game.path[this.game.currentIndex][1] + 11, this.game.path[this.game.currentIndex][0] + 10,
								this.game.path[this.game.currentIndex][1] + 24))) {
					this.game.loseRider();
				}
			}
		}

	}

	/**
	 * After the last step the angle stays in 0 to 359, the range the sin and cos lookups use.
	 */
	void rotate() {
		this.angle += this.step;
		this.angle %= 361;
		angle = ((360 + this.angle) % 360);
	}

	/**
	 * Four parts on sequences 0 to 3 draw at the same point; y takes no in-tile offset.
	 */
	void initFourParts() {
		this.x = this.x * 16 + 8;
		this.y *= 16;
		this.parts[0].setSequence(0);
		this.parts[1] = new AnimationPlayer(this.game, this.game.frameImages[this.shape],
				this.game.spriteCoordTable[this.shape], this.game.animFrames[this.shape],
				this.game.sequenceTable[this.shape]);
		this.parts[1].setSequence(1);
		this.parts[2] = new AnimationPlayer(this.game, this.game.frameImages[this.shape],
				this.game.spriteCoordTable[this.shape], this.game.animFrames[this.shape],
				this.game.sequenceTable[this.shape]);
		this.parts[2].setSequence(2);
		this.parts[3] = new AnimationPlayer(this.game, this.game.frameImages[this.shape],
				this.game.spriteCoordTable[this.shape], this.game.animFrames[this.shape],
				this.game.sequenceTable[this.shape]);
		this.parts[3].setSequence(3);
	}

	void drawFourParts(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

		if (this.visible[1]) {
			this.parts[1].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

		if (this.visible[2]) {
			this.parts[2].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

		if (this.visible[3]) {
			this.parts[3].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void updateFourParts() {
		this.parts[0].advanceFrame();
		this.parts[1].advanceFrame();
		this.parts[2].advanceFrame();
		this.parts[3].advanceFrame();
	}

	void initShape15(int sequence) {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 8;
		this.parts[0].setSequence(sequence);
	}

	void drawShape15(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void updateShape15() {
		this.parts[0].advanceFrame();
	}

	/**
	 * The text index and side are held until updateHint passes them to showTextBox.
	 */
	void initHint(int text, int side) {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 8;
		this.textIndex = text;
		this.textSide = side;
		this.parts[0].setSequence(0);
	}

	void initSingle(int sequence) {
		this.x = this.x * 16 + 8;
		this.y = this.y * 16 + 16;
		this.parts[0].setSequence(sequence);
	}

	void drawShape17(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	void updateShape17() {
		this.parts[0].advanceFrame();
	}

	void drawShape16(Graphics g) {
		if (this.visible[0]) {
			this.parts[0].paint(g, this.game.mapScrollX + this.x, this.game.mapScrollY + this.y);
		}

	}

	/**
	 * When sequence 1 finishes, the object marks itself done, so it stops drawing and updating,
	 * and the text box opens just once.
	 */
	void updateHint() {
		this.parts[0].advanceFrame();
		if (this.parts[0].sequenceIndex == 1 && this.parts[0].finished) {
			this.done = true;
			this.game.showTextBox(this.textIndex, this.textSide);
		}

	}

	// Recomputes which parts lie on the 240x320 screen
	void updateVisibility() {
		// Part 0's frame index, with -1 read as 0, is used for every part.
		int frame = this.parts[0].frameIndex == -1 ? 0 : this.parts[0].frameIndex;
		switch (this.shape) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 12:
		case 15:
		case 16:
		case 17:
			for (int i = 0; i < 4; ++i) {
				if (this.parts[i] != null) {
					// Offsets the current frame's box by scroll and position and tests it against
					// the screen rectangle.
					this.visible[i] = this.game.rectsOverlap(this.game.frameBoxes[this.shape][this.parts[i].sequences[this.parts[i].sequenceIndex][frame]][0]
							+ this.game.mapScrollX + this.x, this.game.frameBoxes[this.shape][this.parts[i].sequences[this.parts[i].sequenceIndex][frame]][1]
							+ this.game.mapScrollY + this.y, this.game.frameBoxes[this.shape][this.parts[i].sequences[this.parts[i].sequenceIndex][frame]][2]
							+ this.game.mapScrollX + this.x, this.game.frameBoxes[this.shape][this.parts[i].sequences[this.parts[i].sequenceIndex][frame]][3]
							+ this.game.mapScrollY + this.y, 0, 0, XConnection.screenWidth, XConnection.screenHeight);
				}
			}
			break;
		case 8:
			// Shape 8 tests its box at its path position instead, then falls through to the empty
			// cases.
			this.visible[0] = this.game.rectsOverlap(this.game.frameBoxes[this.shape][this.parts[0].sequences[this.parts[0].sequenceIndex][frame]][0]
					+ this.game.path[this.pathIndex][0] + this.game.baseLayer.scrollX, this.game.frameBoxes[this.shape][this.parts[0].sequences[this.parts[0].sequenceIndex][frame]][1]
					+ this.game.path[this.pathIndex][1] + this.game.baseLayer.scrollY, this.game.frameBoxes[this.shape][this.parts[0].sequences[this.parts[0].sequenceIndex][frame]][2]
					+ this.game.path[this.pathIndex][0] + this.game.baseLayer.scrollX, this.game.frameBoxes[this.shape][this.parts[0].sequences[this.parts[0].sequenceIndex][frame]][3]
					+ this.game.path[this.pathIndex][1] + this.game.baseLayer.scrollY, 0, 0, XConnection.screenWidth, XConnection.screenHeight);
		// Shape 11 draws its own on-screen test in drawOrbit; 13 and 14 keep their flags.
		case 11:
		case 13:
		case 14:
		default:
		}

		// Shape 10 in sequence 0 also counts as visible when an 80 by 9 px strip ending at its
		// position and centred on it touches the screen.
		if (this.shape == 10 && this.parts[0].sequenceIndex == 0) {
			this.visible[0] = this.visible[0]
					|| this.game.rectsOverlap(this.game.mapScrollX + this.x - 40, this.game.mapScrollY + this.y - 9, this.game.mapScrollX + this.x + 40,
							this.game.mapScrollY + this.y, 0, 0, XConnection.screenWidth, XConnection.screenHeight);
		}

	}
}
