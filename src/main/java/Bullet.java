/*
 * Runs the projectiles, and a type byte picks the behaviour. Types 0 and 1 fly at a fixed speed
 * and hurt enemies, and type 1 also erases hostile bullets and expires. Type 2 steers by angle
 * with a decaying speed, and type 3 bursts into eight type-4 bullets. Every type other than 0 and
 * 1 hurts the player. The static spawn helpers build a bullet, set its power or angle and hand it
 * to game.addBullet; update then moves it, culls it and resolves hits once per tick, using 16.16
 * fixed point where 65536 is one pixel.
 */
import javax.microedition.lcdui.Graphics;

public class Bullet extends Sprite {

	byte type;
	int[] speed;
	int angle;
	int strength;

	/**
	 * Only types 0 and 1 take their own animation; type 0 picks sequence 1, 2 or 0 for straight,
	 * rightward or leftward flight.
	 */
	public Bullet(int bulletType, int x, int y, int vx, int vy) {
		strength = 100;
		type = (byte) bulletType;
		position[0] = x;
		position[1] = y;

		if (bulletType > 1) {
			animation = game.bulletAnim.copy();
		} else {
			animation = game.bulletAnims[bulletType].copy();
		}

		if (bulletType == 0) {
			if (vx == 0) {
				animation.start(1, false);
			}

			if (vx > 0) {
				animation.start(2, false);
			}

			if (vx < 0) {
				animation.start(0, false);
			}
		}

		speed = new int[2];
		speed[0] = vx;
		speed[1] = vy;

		if (bulletType == 1) {
			hitBox[0][0] = 10;
			hitBox[0][1] = 0;
			hitBox[1][0] = 15;
			hitBox[1][1] = animation.tileSet.height;
		} else {
			hitBox[0][0] = 0;
			hitBox[0][1] = 0;
			hitBox[1][0] = animation.tileSet.width;
			hitBox[1][1] = animation.tileSet.height;
		}
	}

	public static Bullet spawnStraight(int bulletType, int x, int y) {
		// This is 16 pixels upward per update.
		Bullet bullet = new Bullet(bulletType, x, y, 0, -65536 * 16);
		bullet.power = 80;
		game.addBullet(bullet);
		return bullet;
	}

	public static Bullet spawnWithPower(int bulletType, int x, int y, int vx, int vy, int power) {
		Bullet bullet = new Bullet(bulletType, x, y, vx, vy);
		bullet.power = (short) power;
		game.addBullet(bullet);
		return bullet;
	}

	public static Bullet spawnAimed(int bulletType, int x, int y, int power) {
		Bullet bullet = new Bullet(bulletType, x, y, 0, 0);
		bullet.power = (short) power;
		Sprite player = game.player;
		// Subtraction binds before the shift, so computeAngle gets whole-pixel distances.
		bullet.angle = Bullet.computeAngle(player.position[0] - x >> 16,
				player.position[1] - y >> 16);
		game.addBullet(bullet);
		return bullet;
	}

	public static Bullet spawnWithAngle(int bulletType, int x, int y, int angle, int power) {
		Bullet bullet = new Bullet(bulletType, x, y, 0, 0);
		bullet.angle = angle;
		bullet.power = (short) power;
		game.addBullet(bullet);
		return bullet;
	}

	public void update() {
		if (type == 2) {
			decayAndMove();
		} else {
			position[0] += speed[0];
			position[1] += speed[1];
			// The increment runs for every non-type-2 bullet before the type test, so from timer 0
			// a type 1 bullet goes on its seventh update.
			if (timer++ > 5 && type == 1) {
				markForRemoval();
			}
		}

		int[] screenPos = getScreenPosition();
		if (screenPos[0] < 0 || screenPos[0] > game.screenWidth || screenPos[1] < 0
				|| screenPos[1] > game.screenHeight) {
			markForRemoval();
		}

		if (type == 0 || type == 1) {
			// The loop goes on after a hit, so one bullet damages every enemy it overlaps that
			// update.
			for (int i = 0; i < game.enemies.size(); i++) {
				Sprite enemy = (Sprite) game.enemies.elementAt(i);
				if (collidesWith(enemy)) {
					enemy.takeDamage(power);
					markForRemoval();
				}
			}

			if (type == 1) {
				for (int i = 0; i < game.bullets.size(); i++) {
					Bullet b = (Bullet) game.bullets.elementAt(i);
					// Types 0 and 1, this bullet included, are skipped, so only hostile bullets
					// are erased.
					if (!collidesWith(b) || b.type < 2) {
						continue;
					}
					b.markForRemoval();
				}

			}

		} else {
			if (type == 3) {
				// timer was already bumped above, so it grows 2 per update and the burst comes on
				// the eleventh: 1, 3, ..., 21 > 20.
				if (timer++ > 20) {
					timer = 0;
					for (int i = 0; i < 8; i++) {
						int centerX = position[0];
						int centerY = position[1];
						int[] vel = new int[2];
						// The >> 10 undoes the 1024 scale of game.sin and game.cos that
						// computeAngle also relies on, giving eight fragments 45 degrees apart at
						// 2 pixels per update.
						vel[0] = game.cos(i * 45) * 65536 * 2 >> 10;
						vel[1] = game.sin(i * 45) * 65536 * 2 >> 10;
						spawnWithPower(4, centerX, centerY, vel[0], vel[1], power);
					}

					markForRemoval();
				}
			}
			if (collidesWith(game.player)) {
				game.player.takeDamage(power);
				markForRemoval();
			}
		}
	}

	public void decayAndMove() {
		// 100, 94, ..., 52, 46, then it holds at 46, so the speed falls from 4 pixels per update
		// to 46% of that.
		strength -= strength > 50 ? 6 : 0;
		speed[0] = ((game.cos(angle) * 65536 * 4) >> 10) * strength / 100;
		speed[1] = ((game.sin(angle) * 65536 * 4) >> 10) * strength / 100;
		position[0] += speed[0];
		position[1] += speed[1] - game.scrollSpeed;
	}

	public void paint(Graphics g) {
		int[] pos = getScreenPosition();
		animation.draw(g, pos[0], pos[1]);
	}

	public static final int computeAngle(int x, int y) {
		int r = game.isqrt(x * x + y * y);
		// r is 0 only when the target is on the spot; angle 0 is then as good as any.
		if (r == 0) {
			return 0;
		}
		// v is y / r on the game.sin scale, e.g. y = 4, r = 5 gives 4096 / 5 = 819.
		int v = y << 10;
		v /= r;
		int closest = 1024;
		int result = 0;
		// The signs pick one 90-degree range of whole degrees, and the degree whose game.sin value
		// is nearest v wins. A zero component goes to the first branch that accepts it, so x = 0,
		// y > 0 scans 0–89.
		if (y >= 0 && x >= 0) {
			for (int i = 0; i < 90; i++) {
				int diff = Math.abs(game.sin(i) - v);
				if (diff < closest) {
					closest = diff;
					result = i;
					if (diff == 0) {
						return result;
					}
				}
			}

		} else if (y <= 0 && x >= 0) {
			for (int i = 270; i < 360; i++) {
				int diff = Math.abs(game.sin(i) - v);
				if (diff < closest) {
					closest = diff;
					result = i;
					if (diff == 0) {
						return result;
					}
				}
			}

		} else if (y <= 0 && x <= 0) {
			for (int i = 180; i < 270; i++) {
				int diff = Math.abs(game.sin(i) - v);
				if (diff < closest) {
					closest = diff;
					result = i;
					if (diff == 0) {
						return result;
					}
				}
			}

		} else if (y >= 0 && x <= 0) {
			for (int i = 90; i < 180; i++) {
				int diff = Math.abs(game.sin(i) - v);
				if (diff < closest) {
					closest = diff;
					result = i;
					if (diff == 0) {
						return result;
					}
				}
			}

		}
		return result;
	}
}
