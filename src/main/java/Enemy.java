/*
 * Runs each hostile sprite per tick. update advances the animation, ends the hurt flash, moves by
 * pattern, fires, and then either plays out the dying explosion or hurts a touching player. type
 * indexes the parallel static tables, and pattern picks a move method, each a small state machine
 * over the inherited state and timer. Bullets call takeDamage, which starts the hurt flash or the
 * dying state 100, and paint shows either the animation or the shrinking circle.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite {

	byte type;
	byte pattern;
	public int explosionTimer;
	public short explosionRadius = 15;
	public int fireCounter;
	public byte dropType = 0;
	public boolean hurt = false;
	public int hurtTimer;
	/**
	 * healthTable and spriteIds hold 9 entries (types 0–8), while labels, scoreValues and
	 * damageValues hold 12 (types 0–11).
	 */
	public static int healthTable[] = {0, 100, 100, 500, 200, 400, 400, 500, 500};
	public static String labels[] = {"", "\u4e91\u751f\u517d", "\u98de\u5934\u86ee",
			"\u673a\u5173\u9c7c\u5c06\u519b", "\u9b54\u4e91\u751f\u517d", "\u673a\u5173\u72ee\u5c06\u519b",
			"\u673a\u5173\u9634\u706b\u9b54", "\u673a\u5173\u9b54\u706b\u5996", "\u673a\u5173\u9ed1\u706b\u5996",
			"\u9ed1\u9f99\u738b", "\u5e7b\u5f71\u91d1\u9f99\u738b", "\u79e6\u59cb\u7687"};
	public static byte spriteIds[] = {-1, 1, 2, 3, 6, 7, 8, 4, 9};
	public static short scoreValues[] = {-1, 100, 200, 300, 350, 400, 500, 1000, 1500, 2000, 10000,
			12000};
	public static short damageValues[] = {-1, 30, 50, 100, 100, 120, 120, 200, 250, 350, 450, 500};

	public Enemy() {
	}

	public Enemy(int enemyType, int movePattern) {
		type = (byte) enemyType;
		pattern = (byte) movePattern;
		animation = game.enemyAnims[enemyType].copy();
		power = damageValues[enemyType];
		// Patterns below 10 take their health from healthTable, and pattern 11 gets 40000.
		if (pattern < 10) {
			health = healthTable[enemyType];
			velocity[0] = 0;
			velocity[1] = 196608;
			// The box starts 8 pixels in and ends at half the tile plus 8, e.g. a 40x40 tile gives
			// 8..28 on each axis.
			hitBox[0][0] = 8;
			hitBox[0][1] = 8;
			hitBox[1][0] = animation.tileSet.width / 2 + 8;
			hitBox[1][1] = animation.tileSet.height / 2 + 8;
		}
		if (pattern == 11) {
			velocity[0] = 0;
			velocity[1] = 65536;
			health = 40000;
			hitBox[0][0] = 10;
			hitBox[0][1] = 10;
			hitBox[1][0] = animation.tileSet.width / 2 + 10;
			hitBox[1][1] = animation.tileSet.height / 2 + 10;
		}
	}

	public static Enemy create(int enemyType, int movePattern) {
		Enemy e = new Enemy(enemyType, movePattern);
		game.enemies.addElement(e);
		return e;
	}

	public void update() {
		animation.advance();

		// From takeDamage's 0 the flash ends on the 21st update, and type 11 turns hurt sequences
		// 2 and 3 back into 0 and 1.
		if (hurt) {
			hurtTimer++;
			if (hurtTimer > 20) {
				hurt = false;
				if (type == 11) {
					animation.start(animation.sequence != 2 ? 1 : 0, true);
				} else {
					animation.start(0, true);
				}
			}
		}
		switch (pattern) {
			case 1:
				moveStraight();
				break;

			case 2:
			case 5:
				moveSideways();
				break;

			case 3:
			case 4:
				moveDive();
				break;

			case 11:
				moveBoss();
				break;
		}
		shootAtPlayer();

		// State 100 is dying. explosionTimer grows 5 per update, 5, 10, 15, 20, so with
		// explosionRadius 15 the enemy is removed on the fourth update. paint shrinks a white circle
		// by the same amount.
		if (state == 100) {
			explosionTimer += 5;
			if (explosionTimer > explosionRadius) {
				if (dropType > 0) {
					Pickup.spawn(dropType, position[0], position[1]);
				}
				markForRemoval();
				// Only types below 9 count toward killCounts, which is indexed by type.
				if (type < 9) {
					game.killCounts[type]++;
				} else {
					game.boss = null;
				}
				game.totalScore += scoreValues[type];
			}
		} else if (collidesWith(game.player) && game.player.state != 2) {
			game.player.takeDamage(power);
		}
	}

	/**
	 * This fires only on every tenth call counted in fireCounter, and the parameter hides the type
	 * field.
	 */
	public void fireVolley(int type) {
		fireCounter++;
		if (fireCounter < 10) {
			return;
		}
		fireCounter = 0;

		int centerX = position[0] + ((animation.tileSet.width) / 2 << 16);
		int centerY = position[1] + ((animation.tileSet.height - 10) << 16);

		switch (type) {
			case 0:
				// Case 0 fires three bullets at 30, 90 and 150 degrees, and case 1 steps by 30 for
				// five, all at 2 pixels per update.
				for (int angle = 30; angle <= 150; angle += 60) {
					int[] vel = new int[2];
					vel[0] = game.cos(angle) * 65536 * 2 >> 10;
					vel[1] = game.sin(angle) * 65536 * 2 >> 10;
					Bullet.spawnWithPower(4, centerX, centerY, vel[0], vel[1], power);
				}

				break;

			case 1:
				for (int angle = 30; angle <= 150; angle += 30) {
					int[] vel = new int[2];
					vel[0] = game.cos(angle) * 65536 * 2 >> 10;
					vel[1] = game.sin(angle) * 65536 * 2 >> 10;
					Bullet.spawnWithPower(4, centerX, centerY, vel[0], vel[1], power);
				}

				break;

			case 2:
				fireCounter = 0;
				Bullet.spawnWithPower(3, centerX, centerY, 0, 65536, power);
				break;

			case 3:
				fireCounter = 0;
				Bullet.spawnWithPower(4, centerX, centerY, 0, 65536, power);
				break;
		}
	}

	/**
	 * Types 9 and up never aim, which leaves fireCounter to fireVolley. The rest fire a steering
	 * type 2 bullet every 15th update.
	 */
	public void shootAtPlayer() {
		if (type >= 9) {
			return;
		}
		fireCounter++;
		if (fireCounter < 15) {
			return;
		}
		fireCounter = 0;
		Bullet.spawnAimed(2, position[0] + (10 << 16), position[1] + (10 << 16), power);
	}

	/**
	 * Hits during the flash lower health without restarting it. Once health is 0 or below, the
	 * enemy stays in state 100.
	 */
	public void takeDamage(int dmg) {
		health -= dmg;
		if (health <= 0) {
			state = 100;
		} else if (!hurt) {
			hurt = true;
			hurtTimer = 0;
			if (type == 11) {
				animation.start(animation.sequence == 0 ? 2 : 3, true);
			} else {
				animation.start(1, true);
			}
		}
	}

	public void applyVelocity() {
		position[0] += velocity[0];
		position[1] += velocity[1];
	}

	public void moveStraight() {
		switch (state) {
			case 0:
				applyVelocity();
				// State 0 skips culling, so an enemy can enter from above the screen.
				if (getScreenPosition()[1] > 10) {
					state = 1;
				}
				break;

			case 1:
				applyVelocity();
				int[] pos = getScreenPosition();
				if (pos[0] <= 0 || pos[0] >= game.screenWidth || pos[1] <= 0
						|| pos[1] >= game.screenHeight) {
					markForRemoval();
				}
				break;
		}
	}

	public void moveSideways() {
		applyVelocity();
		switch (state) {
			case 0:
				int screenY = getScreenPosition()[1];
				// Halfway down, minus the tile height, the vertical speed flips. Pattern 2 heads
				// back and is culled in state 1, while pattern 5 holds in state 10.
				if (screenY >= game.screenHeight / 2 - animation.tileSet.height) {
					velocity[1] = -velocity[1];
					if (pattern == 2) {
						state = 1;
						break;
					}
					if (pattern == 5) {
						velocity[1] = -game.scrollSpeed;
						state = 10;
					}
				}
				break;

			case 1:
				int[] pos = getScreenPosition();
				if (pos[0] <= 0 || pos[0] >= game.screenWidth || pos[1] <= 0
						|| pos[1] >= game.screenHeight) {
					markForRemoval();
				}
				break;

			case 10:
				// From timer 0 the hold lasts 102 updates, and then the enemy leaves at 2 pixels
				// per update toward negative y.
				if (timer++ > 100) {
					timer = 0;
					velocity[1] = -131072;
					state = 1;
				}
				break;
		}
	}

	public void moveDive() {
		switch (state) {
			case 0:
				applyVelocity();
				int[] pos = getScreenPosition();
				int height = animation.tileSet.height;
				if (pos[1] > game.screenHeight / 2 - height) {
					// 0xfffc0000 is -4 pixels, so pattern 3 veers left and pattern 4 right, and
					// both keep their vertical speed.
					velocity[0] = pattern != 3 ? 0x40000 : 0xfffc0000;
					state = 1;
				}
				break;

			case 1:
				applyVelocity();
				int[] pos2 = getScreenPosition();
				int width = animation.tileSet.width;
				height = animation.tileSet.height;
				if (pos2[0] < -width || pos2[0] >= game.screenWidth + width || pos2[1] < -height
						|| pos2[1] >= game.screenHeight + height) {
					markForRemoval();
				}
				break;
		}
	}

	public void moveBoss() {
		if (state != 1) {
			applyVelocity();
		}

		switch (state) {
			case 0:
				// 0x50000 is 5 pixels. The horizontal speed set here waits unused through
				// stationary state 1 and drives the sweep of state 2.
				if (position[1] > 0x50000) {
					position[1] = 0x50000;
					velocity[0] = velocity[1] = 0;
					animation.start(1, true);
					velocity[0] = 131072;
					velocity[1] = 0;
					state = 1;
				}
				break;

			case 1:
				// In state 1, timer runs 0 to 120 over 121 updates, and both volley calls share
				// fireVolley's every-tenth-call counter.
				if (timer <= 50) {
					fireVolley(1);
				} else if (timer <= 120 && timer >= 110) {
					fireVolley(2);
				}
				if (timer++ >= 120) {
					timer = 0;
					state = 2;
				}
				break;

			case 2:
				int[] pos = getScreenPosition();
				if (pos[0] > game.screenWidth - animation.tileSet.width) {
					velocity[0] = -131072;
					position[0] = game.screenWidth - animation.tileSet.width << 16;
				}
				if (pos[0] <= 0) {
					velocity[0] = 131072;
					position[0] = 0;
				}
				// Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 2 is 0, so this
				// is always 2 or 3.
				fireVolley(Math.abs(game.random.nextInt()) % 2 + 2);
				if (timer++ > 200) {
					timer = 0;
					state = 1;
				}
				break;
		}
	}

	public void paint(Graphics g) {
		int[] pos = getScreenPosition();
		if (state == 100) {
			GameCanvas.fillCircleWhite(g, pos[0] + (animation.tileSet.width >> 1),
					pos[1] + (animation.tileSet.height >> 1), explosionRadius - explosionTimer);
		} else {
			animation.draw(g, pos[0], pos[1]);
		}
	}

}
