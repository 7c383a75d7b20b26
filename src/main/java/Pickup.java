import javax.microedition.lcdui.Graphics;

// Represents a collectable item in the game world
public class Pickup extends Sprite {
	// Item behavior or collectable type identifier
	public byte type;

	// Create a pickup with specific type and world position
	public Pickup(int type, int x, int y) {
		// Store item type
		this.type = (byte) type;

		// Load corresponding item animation
		animation = game.itemAnim.copy();
		// The sequence is type - 1, so type 1 uses sequence 0 and type must be at least 1.
		animation.start(type - 1, false);

		// Set initial position in world coordinates
		position[0] = x;
		position[1] = y;

		// Initialize movement speed
		velocity[0] = 128 << 10;
		// 128 << 10 equals 2 << 16: two pixels per tick on each axis, so pickups drift diagonally.
		velocity[1] = 128 << 10;

		// Set hitBox to the size of the animation
		hitBox[0][0] = 0;
		hitBox[0][1] = 0;
		hitBox[1][0] = animation.tileSet.width;
		hitBox[1][1] = animation.tileSet.height;
	}

	// Spawn a pickup and add it to the game
	public static Pickup spawn(int type, int x, int y) {
		Pickup e = new Pickup(type, x, y);
		game.sprites.addElement(e);
		return e;
	}

	// Update pickup position based on velocity
	public void move() {
		position[0] += velocity[0];
		position[1] += velocity[1];
	}

	// Update pickup position and handle boundary and collision logic
	public void update() {
		// Apply movement
		move();

		// Check map/screen boundaries and bounce if needed
		int w = animation.tileSet.width;
		int h = animation.tileSet.height;
		int[] bufferOffset = game.map.bufferOffset;
		// Each edge clamps and reverses that axis, bouncing the pickup inside the visible window.
		if (position[0] <= 0) {
			position[0] = 0;
			velocity[0] = -velocity[0];
		}
		if (position[0] >= (game.screenWidth - w) << 16) {
			position[0] = (game.screenWidth - w) << 16;
			velocity[0] = -velocity[0];
		}
		if (position[1] <= bufferOffset[1] << 16) {
			position[1] = bufferOffset[1] << 16;
			velocity[1] = -velocity[1];
		}
		if (position[1] >= (bufferOffset[1] + game.screenHeight - h) << 16) {
			position[1] = (bufferOffset[1] + game.screenHeight - h) << 16;
			velocity[1] = -velocity[1];
		}

		// Apply item effect if colliding with player
		if (collidesWith(game.player)) {
			// Weapon power-up
			if (type == 1)
				game.player.weaponLevel += game.player.weaponLevel < 3 ? 1 : 0;
			// Health restoration
			else if (type == 2) {
				game.player.health += 100;
				// Weapon level above stops at 3. Healing adds 100 and caps at 800, the player's
				// starting health.
				if (game.player.health >= (400 << 1))
					game.player.health = (400 << 1);
			}
			// Remove pickup after collection
			markForRemoval();
		}
	}

	// Render the pickup using its animation
	public void paint(Graphics g) {
		int[] ps = getScreenPosition();
		animation.draw(g, ps[0], ps[1]);
	}
}
