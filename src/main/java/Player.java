import tilemap.TileAnimation;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Represents the player-controlled character
public class Player extends Sprite {
	// Standard movement animation
	TileAnimation normalAnim;

	// Shield active movement animation
	TileAnimation shieldAnim;

	// Remaining player lives
	public byte lives;

	// Current player energy
	public short energy;

	// Energy recovery timer
	public short energyTimer = 0;

	// Frame counter used to time weapon fire
	int frame;

	// Indicates whether shield is active
	boolean shielded = false;

	// Current weapon power level
	byte weaponLevel = 0;

	// Duration timer for active shield
	short shieldTimer = 0;

	public Player() {
		// Set movement speed for both axes
		velocity[0] = 256 << 10;
		// Velocities are 16.16 fixed point: 256 << 10 equals 4 << 16, four pixels per tick.
		// handleInput adds or subtracts them by key, so they must stay positive outside spawn.
		velocity[1] = 256 << 10;

		// Initialize player health and lives
		health = 400 << 1;
		// 400 << 1 is 800, the same cap Pickup heals to.
		energy = 100;
		// With lives starting at 2, the third destruction drops lives below zero and ends the
		// game.
		lives = 2;

		// Place player near bottom center of the map
		position[0] = game.map.mapSize[0] / 2;
		position[1] = game.map.mapSize[1] - (game.screenHeight / 2);
	}

	// Reset player to full health and default state without reducing lives
	public void reset() {
		health = 400 << 1;
		energy = 100;
		velocity[0] = 256 << 10;
		velocity[1] = 256 << 10;
		shielded = false;
		weaponLevel = 0;
		animation = normalAnim;
		animation.start(0, true);
		timer = 0;
	}

	// Main player update loop
	public void update() {
		// Handle game over state
		if (state == 101) {
			timer++;

			// Game over holds for 41 ticks before control passes back to game.
			if (timer > 40) {
				game.phase = 100;
				game.timer = 0;
			}
			return;
		}

		// Handle player destruction
		if (state == 100) {
			timer += 5;

			// At 5 per tick the timer passes 15 on the fourth tick; paintExplosion's radius shrinks
			// with it.
			if (timer > 15) {
				timer = 0;

				// Reduce lives and respawn if possible
				lives--;
				if (lives < 0) {
					// Disable collision and enter game over state
					hitBox[0][0] = 0;
					hitBox[0][1] = 0;
					hitBox[1][0] = 0;
					hitBox[1][1] = 0;

					// A zero hit box still collides at the wreck's corner, so takeDamage ignores
					// hits during the game-over delay.
					state = 101;
				} else {
					// Respawn player below the bottom of the screen
					reset();

					position[0] = (game.screenWidth / 2 - animation.tileSet.width / 2) << 16;
					// Respawn starts 60 pixels below the visible window, in world pixels shifted
					// to 16.16.
					position[1] = (game.map.bufferOffset[1] + game.screenHeight + 60) << 16;

					// Move player upward into view
					velocity[0] = 0;
					velocity[1] = -(256 << 10);
					state = 3;
				}
			}
			return;
		}

		// Handle player spawn movement
		else if (state == 3) {
			move();

			// Spawn ends once the sprite is fully on screen. Speeds go back to positive magnitudes
			// because handleInput applies them by sign.
			if (getScreenPosition()[1] <= game.screenHeight - animation.tileSet.height) {
				velocity[0] = 256 << 10;
				velocity[1] = 256 << 10;
				state = 1;
			}
			return;
		}

		animation.advance();

		// Handle movement and actions
		handleInput();
		handleActions();
		fireWeapons();
		updateShield();

		// Regenerate energy while below maximum
		if (energy < 100) {
			energyTimer++;

			// One energy point per 10 ticks, so refilling from 0 to 100 takes 1000 ticks.
			if (energyTimer >= 10) {
				energyTimer = 0;
				energy++;
			}
		}

		// Handle invulnerability after taking damage
		if (state == 2) {
			timer++;
			// Invulnerability lasts 41 ticks. takeDamage ignores hits meanwhile, and paint skips
			// odd timer values to flicker.
			if (timer > 40) {
				timer = 0;
				state = 0;
			}
		}
	}

	// Process directional movement and screen boundaries
	public void handleInput() {
		// Get current directional input
		int direction = game.display.keyDirection;

		// Reset to default animation when no input is active
		if (direction == 0 && animation.sequence != 0)
			animation.start(0, true);

		// Move upward
		if (direction == 1) {
			// While shielded the shield animation keeps its current sequence; only releasing all
			// keys restarts sequence 0.
			if (animation.sequence != 0 && !shielded)
				animation.start(0, true);
			position[1] -= velocity[1];
		}

		// Move downward
		if (direction == 6) {
			if (animation.sequence != 0 && !shielded)
				animation.start(0, true);
			position[1] += velocity[1];
		}

		// Move left with turning animation
		if (direction == 2) {
			if (animation.sequence != 2 && !shielded)
				animation.start(2, true);
			position[0] -= velocity[0];
		}

		// Move right with turning animation
		if (direction == 5) {
			if (animation.sequence != 1 && !shielded)
				animation.start(1, true);
			position[0] += velocity[0];
		}

		// Player follows vertical map scrolling
		position[1] -= game.scrollSpeed;

		// Restrict movement to visible screen area
		int w = animation.tileSet.width;
		int h = animation.tileSet.height;
		int[] bufferOffset = game.map.bufferOffset;

		// x stays within 0..screenWidth - w and y within the window starting at the map origin.
		// For example, screenWidth 240 and w 32 give a maximum x of 208 << 16.
		if (position[0] <= 0)
			position[0] = 0;
		if (position[0] >= (game.screenWidth - w) << 16)
			position[0] = (game.screenWidth - w) << 16;
		if (position[1] <= bufferOffset[1] << 16)
			position[1] = bufferOffset[1] << 16;
		if (position[1] >= (bufferOffset[1] + game.screenHeight - h) << 16)
			position[1] = (bufferOffset[1] + game.screenHeight - h) << 16;
	}

	// Update player position based on velocity
	public void move() {
		position[0] += velocity[0];
		position[1] += velocity[1];
	}

	// Handle shield activation and special attack
	public void handleActions() {
		// Get current keyboard action
		int key = game.display.keyCode;

		// Activate shield if energy is sufficient
		if (key == Canvas.KEY_NUM3 && !shielded && energy >= 50) {
			// Consume energy cost
			energy -= 50;
			// Within this class only takeDamage lowers shieldTimer, so the shield lasts until it
			// has absorbed 500 damage. The hit box grows to the full tile.
			shielded = true;
			animation = shieldAnim;

			// Set shield expiration timer
			shieldTimer = 500;

			// Update hitBox for shield
			hitBox[0][0] = 0;
			hitBox[0][1] = 0;
			hitBox[1][0] = animation.tileSet.width;
			hitBox[1][1] = animation.tileSet.height;
		}

		// Fire special attack
		if (key == Canvas.KEY_NUM1 && energy > 50) {
			energy -= 50;
			// Eight projectiles, one per direction index. Kinds 0-4 leave from the top centre and
			// kinds 5-7 from the bottom centre.
			new Projectile(0, position[0] + (animation.tileSet.width / 2 << 16), position[1]);
			new Projectile(1, position[0] + (animation.tileSet.width / 2 << 16), position[1]);
			new Projectile(2, position[0] + (animation.tileSet.width / 2 << 16), position[1]);
			new Projectile(3, position[0] + (animation.tileSet.width / 2 << 16), position[1]);
			new Projectile(4, position[0] + (animation.tileSet.width / 2 << 16), position[1]);
			new Projectile(5, position[0] + (animation.tileSet.width / 2 << 16), position[1] + (animation.tileSet.height << 16));
			new Projectile(6, position[0] + (animation.tileSet.width / 2 << 16), position[1] + (animation.tileSet.height << 16));
			new Projectile(7, position[0] + (animation.tileSet.width / 2 << 16), position[1] + (animation.tileSet.height << 16));

			// Bullets of type 0 are kept; every other type is marked for removal.
			for (int i = 0; i < game.bullets.size(); i++) {
				Bullet b = (Bullet) game.bullets.elementAt(i);
				if (b.type > 0)
					b.markForRemoval();
			}
			for (int i = 0; i < game.enemies.size(); i++) {
				Enemy e = (Enemy) game.enemies.elementAt(i);
				// Enemies below type 9 are destroyed outright; higher types, such as Enemy2, lose
				// 500 health.
				if (e.type < 9)
					e.state = 100;
				else
					e.health -= 500;
			}
		}
	}

	// Remove shield when its timer expires
	public void updateShield() {
		if (shielded && shieldTimer <= 0) {
			shielded = false;

			animation = normalAnim;
			hitBox[0][0] = 10;
			hitBox[0][1] = 10;
			hitBox[1][0] = animation.tileSet.width / 2 + 4;
			hitBox[1][1] = animation.tileSet.height / 2 + 4;
		}
	}

	// Emit basic weapon projectiles and effects
	public void fireWeapons() {
		// Basic fire happens on every fourth tick. The missile below also needs frame to be a
		// multiple of 32.
		frame++;

		// Fire straight projectiles periodically
		if (frame % 4 != 0)
			return;

		// Single-direction firing at weakest level
		if (weaponLevel == 0) {
			Bullet.spawnStraight(0, position[0] + (8 << 16), position[1]);
		}
		// Double firing at higher levels
		else {
			Bullet.spawnStraight(0, position[0] + (4 << 16), position[1]);
			Bullet.spawnStraight(0, position[0] + (12 << 16), position[1]);

			// Weapon level 3 adds diagonal firing
			if (weaponLevel == 3) {
				// The >> 10 removes the trig scale, leaving a 16 pixel per tick speed along 120
				// and 60 degrees. y is negated so the shots head up the screen.
				Bullet.spawnWithPower(0, position[0] - (9 << 16), position[1], (16 << 16) * game.cos(120) >> 10, -(16 << 16) * game.sin(120) >> 10, 80);
				Bullet.spawnWithPower(0, position[0] + (animation.tileSet.width << 16), position[1], (16 << 16) * game.cos(60) >> 10, -(16 << 16) * game.sin(60) >> 10, 80);
			}

			// Periodic upward missile
			if (frame % 32 != 0)
				return;
			if (weaponLevel >= 2) {
				// -512 << 10 is -8 << 16, so from weapon level 2 the missile climbs 8 pixels per
				// tick.
				Bullet.spawnWithPower(1, position[0] + (5 << 16), position[1], 0, -512 << 10, 80);
			}
		}
	}

	// Render player or death effects
	public void paint(Graphics g) {
		// Hide player after game over
		if (state == 101)
			return;

		int[] ps = getScreenPosition();

		// Draw destruction effect
		if (state == 100) {
			paintExplosion(g, ps[0], ps[1]);
			return;
		}

		// Flicker when invulnerable
		if (!(state == 2 && ((timer % 2) != 0)))
			animation.draw(g, ps[0], ps[1]);
	}

	// Draw shrinking circle for player death animation
	public void paintExplosion(Graphics g, int x, int y) {
		int r = 15;

		// Shrinking white circle effect
		g.setColor(0xffffff);
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		// The radius 15 - timer shrinks by 5 per tick as the destruction timer advances.
		GameCanvas.fillCircleWhite(g, x + (animation.tileSet.width >> 1), y + (animation.tileSet.height >> 1), r - timer);
	}

	// Apply damage to player or shield
	public void takeDamage(int amt) {
		// Ignore damage in certain states
		if (state == 2 || state == 100 || state == 3 || state == 101)
			return;

		// Reduce shield durability first
		if (shielded) {
			// Shielded hits never start invulnerability, so contact on consecutive ticks drains
			// shieldTimer every tick.
			shieldTimer -= amt;
		} else {
			// Reduce health and trigger destruction if depleted
			health -= amt;

			if (health <= 0) {
				timer = 0;
				// Destruction starts with timer at 0 so update counts the explosion from scratch.
				state = 100;
			} else {
				// Trigger invulnerability period
				state = 2;
			}
		}
	}

	// Release animation references to free memory
	public void releaseAnimations() {
		// load must run again before update or paint, since both dereference animation.
		animation = null;
		normalAnim = null;
		shieldAnim = null;
	}

	// Load animations and initialize hitBox
	public void load() {
		normalAnim = game.display.getAnimation("aniPlayer");
		shieldAnim = game.display.getAnimation("aniPlayer_shield");

		// Choosing by shielded lets a reload keep the shield look. The normal hit box is inset:
		// with a 32 pixel tile it spans 10..20 on each axis.
		animation = shielded ? shieldAnim : normalAnim;
		hitBox[0][0] = 10;
		hitBox[0][1] = 10;
		hitBox[1][0] = animation.tileSet.width / 2 + 4;
		hitBox[1][1] = animation.tileSet.height / 2 + 4;
	}
}
