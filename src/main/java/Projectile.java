import javax.microedition.lcdui.Graphics;

// Represents a player projectile with movement patterns and hit effects
public class Projectile extends Sprite {
	// Fired projectile kind
	byte kind;

	// Movement direction index
	short direction;

	// Acceleration or speed increment
	int speed;

	// Projectile lifetime counter
	int age;

	// Direction at which turning projectiles stop rotating
	byte targetDir = 0;

	// Timer used for impact flash animation
	int flashTimer = 0;

	// Screen offsets used for drawing hit flash effect
	static int[][] ringOffsets = { { 10, 10 }, { 28, 14 }, { 20, 30 } };

	// Radius offsets for each ring
	static int[] ringRadiusOffsets = { 0, -10, -20 };

	// Velocity vectors for each movement direction
	static int[][] velocities = {
			{ 1 << 16, 0 },
			{ 1 << 16, -(1 << 16) },
			{ 0, -(1 << 16) },
			{ -(1 << 16), -(1 << 16) },
			{ -(1 << 16), 0 },
			{ -(1 << 16), 1 << 16 },
			{ 0, 1 << 16 },
			{ 1 << 16, 1 << 16 }
	};

	// Glow offsets close to the projectile
	static byte[][] offsetsNear = { { -16, 4 }, { -8, 16 }, { 4, 16 }, { 16, 16 }, { 16, 4 }, { 16, -8 }, { 4, -16 }, { -8, -8 } };

	// Glow offsets farther from the projectile
	static byte[][] offsetsFar = { { -24, 4 }, { -16, 24 }, { 4, 24 }, { 24, 24 }, { 24, 4 }, { 24, -16 }, { 4, -24 }, { -16, -16 } };

	// Create a projectile of specific kind and spawn position
	public Projectile(int kind, int x, int y) {
		// Initialize projectile animation
		animation = game.bulletAnims[2].copy();

		// Store projectile kind and spawn position
		this.kind = (byte) kind;
		position[0] = x;
		position[1] = y;

		// Set initial velocity
		velocity[0] = velocities[kind][0];
		// Index 0 points right and each step turns 45 degrees counterclockwise on screen, with y
		// growing downward, at one pixel per tick per axis. kind must be 0..7.
		velocity[1] = velocities[kind][1];

		// Start animation sequence
		animation.start(this.kind, false);

		direction = (short) this.kind;

		// Assign default movement speed for basic projectile types
		if (kind >= 0 && kind <= 4) {
			switch (kind) {
			case 0:
				// 7 << 13 is 0.875 << 16, so kinds 0-4 start slower than the table's one pixel
				// speed.
				velocity[0] = 7 << 13;
				velocity[1] = 0;
				break;
			case 1:
				velocity[0] = 7 << 13;
				velocity[1] = -(7 << 13);
				break;
			case 2:
				velocity[0] = 0;
				velocity[1] = -(7 << 13);
				break;
			case 3:
				velocity[0] = -(7 << 13);
				velocity[1] = -(7 << 13);
				break;
			case 4:
				velocity[0] = -(7 << 13);
				velocity[1] = 0;
				break;
			default:
				break;
			}
		}

		// Pick random stop direction for turning projectiles
		if (kind == 5)
			targetDir = (byte) (Math.abs(game.random.nextInt()) % 2 + 1);
		// Kind 5 stops at direction 1 or 2 and kinds 6 and 7 at 2 or 3, all pointing up the screen
		// after turning.
		if (kind == 6 || kind == 7)
			targetDir = (byte) (Math.abs(game.random.nextInt()) % 2 + 2);

		// Register projectile in game sprite list
		game.sprites.addElement(this);
	}

	// Update projectile position based on velocity
	public void move() {
		position[0] += velocity[0];
		position[1] += velocity[1];
	}

	// Update projectile behavior, movement, and collision
	public void update() {
		age++;
		switch (state) {
		// Straight-line movement phase
		case 0:
			move();

			if (kind >= 0 && kind <= 4) {
				// Kinds 0-4 fly straight for 12 ticks before accelerating.
				if (timer++ > 10)
					state = 1;
				break;
			}

			// Turning kinds rotate one step every fourth tick.
			if (timer++ > 2) {
				timer = 0;
				// Rotate direction for turning kinds
				if (kind == 6 || kind == 7) {
					// Kinds 6 and 7 turn counterclockwise; kind 6 reaches 2 after four steps (7,
					// 0, 1, 2).
					direction = (short) ((direction + 1) % 8);
					animation.start(direction, false);

					if (direction == targetDir) {
						speed = 0;
						state = 1;
					}

					velocity[0] = velocities[direction][0];
					velocity[1] = velocities[direction][1];
				}

				if (kind == 5) {
					direction = (short) ((direction - 1) % 8);
					// Java's % keeps the sign of the dividend, so 0 - 1 stays -1, and adding 8
					// wraps it to 7.
					direction = (short) ((direction + 8) % 8);
					animation.start(direction, false);

					if (direction == targetDir) {
						speed = 0;
						state = 1;
					}

					velocity[0] = velocities[direction][0];
					velocity[1] = velocities[direction][1];
				}
			}
			break;

		// Acceleration movement phase
		case 1:
			speed += 20 << 10;

			// Speed grows by 20 << 10 (0.3125 pixel) per tick and is added along each nonzero
			// component's sign. The heading is kept and zero components stay zero.
			velocity[0] += velocity[0] > 0 ? speed : velocity[0] == 0 ? 0 : -speed;
			velocity[1] += velocity[1] > 0 ? speed : velocity[1] == 0 ? 0 : -speed;

			move();

			// Remove projectile if outside screen
			if (isOffScreen())
				markForRemoval();

			// Check collision with enemies
			for (int i = 0; i < game.enemies.size(); i++)
				if (collidesWith((Sprite) game.enemies.elementAt(i))) {
					// The first enemy hit switches to the impact phase and skips the remaining
					// enemies.
					state = 2;
					return;
				}

			break;

		// Impact explosion phase
		case 2:
			// At 5 per tick the flash lasts 13 ticks before removal.
			flashTimer += 5;

			if (flashTimer > 60) {
				flashTimer = 0;
				markForRemoval();
			}
			break;
		}
	}

	// Render projectile or impact effect
	public void paint(Graphics g) {
		// Draw hit explosion
		if (state == 2) {
			paintRing(g, ringOffsets, ringRadiusOffsets, getScreenPosition(), flashTimer);
			return;
		}

		// Draw projectile effect and sprite
		int[] ps = getScreenPosition();
		paintGlow(g);
		animation.draw(g, ps[0], ps[1]);
	}

	// Draw glowing projectile effect
	public void paintGlow(Graphics g) {
		int[] ps = getScreenPosition();

		if (state == 0) {
			// Glow sits opposite the heading, for example (-16, 4) behind a rightward shot. The
			// radius alternates between 5 and 4 with age.
			GameCanvas.fillCircleWhite(g, ps[0] + offsetsNear[direction][0], ps[1] + offsetsNear[direction][1], 5 - (age % 2));
		} else if (state == 1) {
			GameCanvas.fillCircleWhite(g, ps[0] + offsetsNear[direction][0], ps[1] + offsetsNear[direction][1], 5 - (age % 2));
			GameCanvas.fillCircleWhite(g, ps[0] + offsetsFar[direction][0], ps[1] + offsetsFar[direction][1], 2 - (age % 2));
		}
	}

	// Draw expanding ring explosion used for impact feedback
	public static void paintRing(Graphics g, int[][] offsets, int[] radiusOffsets, int[] ps, int timer) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int i = 0; i < 3; i++) {
			// Both arrays need at least three entries. Offsets 0, -10 and -20 stagger the rings,
			// rings past radius 15 are skipped, and each inner ring is 4 smaller.
			int r = 4 + timer + radiusOffsets[i];
			if (r > 15)
				continue;
			// Draw outer ring
			GameCanvas.fillCircle(g, ps[0] + offsets[i][0], ps[1] + offsets[i][1], r, 0xff3200);
			// Draw inner ring
			GameCanvas.fillCircle(g, ps[0] + offsets[i][0], ps[1] + offsets[i][1], r - 4, 0xffc800);
		}
	}
}
