/*
 * Holds what every game object shares: 16.16 position and velocity, health, a pixel hit box,
 * state, timer and power. It adds coordinate, overlap and deferred-removal helpers. Subclasses
 * override update, paint and takeDamage, and all of them reach the game through the static game
 * field, which must be set first.
 */
import tilemap.TileAnimation;
import javax.microedition.lcdui.Graphics;

public class Sprite {

	public TileAnimation animation;
	public int position[] = new int[2];
	public int velocity[] = new int[2];
	public int health;
	public int hitBox[][] = new int[2][2];
	int state;
	int timer;
	short power;
	public static GameCanvas game;

	public Sprite() {
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void setPosition(int x, int y) {
		position[0] = x;
		position[1] = y;
	}

	public boolean collidesWith(Sprite that) {
		short x1 = getX();
		short y1 = getY();
		short x2 = that.getX();
		short y2 = that.getY();
		// This is an axis-aligned box test on whole pixels, and touching edges count as a hit.
		if (x1 + hitBox[0][0] <= x2 + that.hitBox[1][0]) {
			if (x1 + hitBox[1][0] >= x2 + that.hitBox[0][0]) {
				if (y1 + hitBox[0][1] <= y2 + that.hitBox[1][1]) {
					if (y1 + hitBox[1][1] >= y2 + that.hitBox[0][1]) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void takeDamage(int d) {
	}

	public short getX() {
		// The shift drops the 16.16 fraction, and the cast wraps anything outside short range.
		return (short) (position[0] >> 16);
	}

	public short getY() {
		return (short) (position[1] >> 16);
	}

	public int[] getScreenPosition() {
		int[] pos = {getX(), getY()};
		return game.map.toScreen(pos);
	}

	public boolean isOffScreen() {
		int[] pos = getScreenPosition();
		if (pos[0] < -animation.tileSet.width || pos[0] > game.screenWidth
				|| pos[1] < -animation.tileSet.height || pos[1] > game.screenHeight) {
			return true;
		} else {
			return false;
		}
	}

	public void release() {
		animation.tileSet.owner = null;
		animation = null;
	}

	public void markForRemoval() {
		// This only queues the sprite, so game.enemies and game.bullets keep their indices during
		// the loops in Bullet.update.
		game.removedSprites.addElement(this);
	}

}
