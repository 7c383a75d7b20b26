import tilemap.TileAnimation;
import javax.microedition.lcdui.Graphics;

// Extended enemy type with body and arm animations
public class Enemy2 extends Enemy {
	// Animation for enemy body
	TileAnimation bodyAnim;

	// Animation for enemy arm
	TileAnimation armAnim;

	// Timer used for projectile emission
	int fireTimer;

	// Timer for death animation duration
	int deathTimer = 0;

	// Number of ticks before next movement
	int moveTicks = 0;

	// Delegate to base enemy constructor
	public Enemy2(int enemyType, int movePattern) {
		super(enemyType, movePattern);
	}

	// Create empty enemy structure
	public Enemy2() {
		super();
	}

	// Create enemy of specific type
	public Enemy2(int type) {
		// Initialize internal arrays
		position = new int[2];
		// These fresh arrays replace any that the implicit super() call created.
		velocity = new int[2];
		hitBox = new int[2][2];

		// Store enemy type
		this.type = (byte) type;

		// Load body animation based on enemy type
		if (type == 9) {
			bodyAnim = game.enemyAnims[9].copy();
			bodyAnim.start(1, true);

			// Default arm animation
			armAnim = game.enemyAnims[12].copy();
		} else {
			// Second enemy type uses alternate body animation
			bodyAnim = game.enemyAnims[10].copy();
			bodyAnim.start(1, true);

			// Default arm animation
			armAnim = game.enemyAnims[12].copy();
		}

		// Main animation alias for base class rendering
		animation = armAnim;

		// Register enemy in enemy list
		game.enemies.addElement(this);

		// Initial collision box coordinates
		hitBox[0][0] = -(1 << 2);
		// This box is provisional; updateBounds recomputes it from the arm frame every tick.
		hitBox[0][1] = 3 * animation.tileSet.height;
		hitBox[1][0] = animation.tileSet.width + (1 << 2);
		hitBox[1][1] = 3 * animation.tileSet.height + (10 << 2);

		// Initial health and attack power
		health = type == 9 ? 10000 : 15000;
		// Against the player's 800 health, power 350 destroys on the third contact hit and 450 on
		// the second, with invulnerability spacing the hits.
		power = (short) (type == 9 ? 350 : 450);
	}

	// Update enemy state, animations, movement, and behavior
	public void update() {
		// Handle death state
		if (state == 100) {
			// Increase death animation timer
			deathTimer++;

			// Removal waits 66 ticks so the staggered death rings drawn in paint can run.
			if (deathTimer > 65) {
				// Remove enemy from game
				markForRemoval();

				// Handle transition between boss types
				if (type == 9) {
					game.boss = null;
					game.totalScore += scoreValues[9];
				} else {
					game.boss = null;

					// Spawn next boss stage
					game.boss = Enemy.create(11, 11);
					// Defeating a non-9 boss spawns type 11, centred 60 pixels above the top edge.
					game.boss.setPosition((game.screenWidth / 2 - 8) << 16, -60 << 16);

					// Increase score
					game.totalScore += scoreValues[10];
				}
			}

			return;
		}

		// Increase general timer
		timer++;

		// Boss behavior state machine
		switch (state) {
		// Idle arm attack animation
		case 0:
			if (timer > 60) {
				timer = 0;
				armAnim.start(1, true);
				state = 2;
			}
			break;

		// Repeat idle attack
		case 1:
			if (timer > 60) {
				timer = 0;
				armAnim.start(0, true);
				state--;
			}
			break;

		// Start horizontal movement
		case 2:
			armAnim.start(1, true);

			// 512 << 10 is 8 << 16, eight pixels per tick.
			velocity[0] = 512 << 10;
			velocity[1] = 0;

			timer = 0;
			// The length is 20..99. Case 3 also bumps timer, so it counts two per tick and the
			// sweep lasts about 10..50 ticks.
			moveTicks = Math.abs(game.random.nextInt()) % 80 + 20;
			state++;
			break;

		// Horizontal movement state
		case 3:
			// Apply movement
			position[0] += velocity[0];
			position[1] += velocity[1];

			int[] ps = getScreenPosition();

			// Right boundary collision
			if (ps[0] > game.screenWidth - 38) {
				velocity[0] = -velocity[0];
				position[0] = (game.screenWidth - 38) << 16;
			}

			// Left boundary collision
			if (ps[0] < 38) {
				velocity[0] = -velocity[0];
				position[0] = 38 << 16;
			}

			// Transition to next attack phase when timer exceeds limit
			if (timer++ > moveTicks) {
				moveTicks = 0;
				armAnim.start(2, false);
				// Sequence 2 is held on its first frame while the body blinks.
				armAnim.stopped = true;
				timer = 0;
				state++;
			}
			break;

		// Body blinking effect during transition
		case 4:
			if ((timer % 3) == 0)
				bodyAnim.visible = false;
			else
				bodyAnim.visible = true;

			// With the doubled timer the blink phase ends after about 26 ticks, and the body is
			// hidden roughly every third tick.
			if (timer++ > 50) {
				bodyAnim.visible = true;
				armAnim.stopped = false;
				timer = 0;
				state++;
			}
			break;

		// Arm cycle states
		case 5:
		case 6:
			// States 5 and 6 each wait for the non-looping sequence to end and replay it. The
			// replay from state 6 lasts one tick before state 7 restarts sequence 0.
			if (armAnim.finished) {
				armAnim.start(2, false);
				state++;
			}
			break;

		// Reset to idle state
		case 7:
			timer = 0;
			armAnim.start(0, true);
			state = 0;
			break;
		}

		// Advance animations
		bodyAnim.advance();
		armAnim.advance();

		// Update collision box
		updateBounds();

		// Check player collision
		if (collidesWith(game.player))
			game.player.takeDamage(power);

		// Spawn bullets periodically
		fireBullets();
	}

	// Draw enemy body and effects
	public void paint(Graphics g) {
		// Draw arm animation
		int[] ps = getScreenPosition();
		armAnim.draw(g, ps[0], ps[1]);

		// Draw body animation with offset
		int[] ps2 = offsetPosition(ps);
		bodyAnim.draw(g, ps2[0], ps2[1]);

		// Draw death explosion effect
		if (state == 100) {
			int[][] ringOffsets = { { 10, 10 }, { 28, 14 }, { 20, 30 } };
			int[] radiusOffsets = { 0, -10, -20 };
			// Ring radius is 4 + deathTimer + offset, so each offset delays a ring by 10 ticks.
			// paintRing skips radii over 15, so the last ring (-50) shows until deathTimer 61.
			Projectile.paintRing(g, ringOffsets, radiusOffsets, ps2, deathTimer);

			int[][] laterRingOffsets = { { 10, 20 }, { 28, 24 }, { 20, 40 } };
			int[] laterRadiusOffsets = { -30, -40, -50 };
			Projectile.paintRing(g, laterRingOffsets, laterRadiusOffsets, ps2, deathTimer);
		}
	}

	// Draw collision box
	public void paintBounds(Graphics g) {
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(0xff0000);

		int ps[] = getScreenPosition();
		// The ps terms cancel, so width and height are hitBox[1] minus hitBox[0].
		g.fillRect(ps[0] + hitBox[0][0], ps[1] + hitBox[0][1], (ps[0] + hitBox[1][0]) - (ps[0] + hitBox[0][0]), (ps[1] + hitBox[1][1]) - (ps[1] + hitBox[0][1]));
	}

	// Update enemy collision box based on arm position
	public void updateBounds() {
		// Each frame holds groups of four values, and lastGroup is the last group, whose entries 2
		// and 3 give the arm offset. A 12-value frame gives lastGroup 2, meaning entries 10 and 11.
		int lastGroup = (armAnim.frames[armAnim.sequence][armAnim.frame].length / 4) - 1;

		// The box runs from 8 to 40 pixels below the body's drawn top, which offsetPosition places
		// at offset + 4.
		hitBox[0][0] = -(1 << 1) + ((armAnim.frames[armAnim.sequence][armAnim.frame][(lastGroup * 4) + 2] - 11));
		hitBox[0][1] = armAnim.frames[armAnim.sequence][armAnim.frame][(lastGroup * 4) + 3] + 4 + 8;

		hitBox[1][0] = 14 + animation.tileSet.width + ((armAnim.frames[armAnim.sequence][armAnim.frame][(lastGroup * 4) + 2] - 11));
		hitBox[1][1] = armAnim.frames[armAnim.sequence][armAnim.frame][(lastGroup * 4) + 3] + 4 + (10 << 2);
	}

	// Calculate body draw position relative to arm animation
	private int[] offsetPosition(int[] p) {
		int[] pr = new int[2];
		pr[0] = p[0];
		pr[1] = p[1];

		int lastGroup = (armAnim.frames[armAnim.sequence][armAnim.frame].length / 4) - 1;
		pr[0] += ((armAnim.frames[armAnim.sequence][armAnim.frame][(lastGroup * 4) + 2] - 11));
		pr[1] += armAnim.frames[armAnim.sequence][armAnim.frame][(lastGroup * 4) + 3] + 4;

		return pr;
	}

	// Create bullets during certain animation phases
	public void fireBullets() {
		fireTimer++;

		// Delay before next emission
		if (fireTimer < 10)
			return;
		// Resetting the counter spaces shots 10 ticks apart.
		fireTimer = 0;

		// Calculate world position for projectile spawn
		int x = position[0] + ((armAnim.frames[armAnim.sequence][armAnim.frame][10] - 11) << 16);
		int y = position[1] + ((armAnim.frames[armAnim.sequence][armAnim.frame][11] + 40) << 16);

		// Fire different projectile types depending on animation sequence
		if (armAnim.sequence == 0) {
			// 64 << 10 is one pixel per tick straight down. Sequence 2 fires nothing.
			Bullet.spawnWithPower(3, x, y, 0, 64 << 10, power);
		}

		if (armAnim.sequence == 1) {
			Bullet.spawnAimed(2, x, y, power);
		}
	}
}
