package unnamed;

/**
 * A moving object: the player's demo car, an enemy or a star. Its position follows from where it
 * was when its clock started (lastX, lastY) and its velocity in pixels per second of game time.
 */
public final class Sprite
{
	/**
	 * Positions are whole pixels; update recomputes x and y from lastX and lastY each time, so
	 * rounding never adds up between frames.
	 */
	public int x, y, lastX, lastY, vx, vy;
	public long startTime;
	public int state, kind, value, bobId;
	public int minX, maxX, groundY;
	public int hitLeft, hitTop, hitRight, hitBottom;
	/**
	 * Starts at 1, so a sprite made only with the constructor moves at its plain velocity.
	 */
	private int speed = 1;

	public Sprite(long time)
	{
		startTime = time;
	}

	public final void setHitBox(int left, int top, int right, int bottom)
	{
		hitLeft = left;
		hitTop = top;
		hitRight = right;
		hitBottom = bottom;
	}

	// Places a sprite of the given kind; the state is the caller's to set.
	public final void init(int newKind, int newX, int newY, int newVx, int newVy, int newBobId, int newValue, int newSpeed, long time)
	{
		kind = newKind;
		x = lastX = newX;
		y = lastY = newY;
		vx = newVx;
		vy = newVy;
		bobId = newBobId;
		value = newValue;
		speed = newSpeed;
		startTime = time;
	}

	public final void update(long time)
	{
		// Game time runs speed times faster for this sprite: with speed 3 and 500 ms gone, dt is
		// 1500, and vx -20 moves it -30 pixels.
		long dt = (time - startTime) * speed;
		x = lastX + (int) (vx * dt / 1000);
		y = lastY + (int) (vy * dt / 1000);
	}

	// Sets the state and restarts the clock from where the sprite is now.
	public final void setState(long time, int newState)
	{
		state = newState;
		startTime = time;
		lastX = x;
		lastY = y;
	}

	// Frees the slot for the next level.
	public final void reset(long time)
	{
		kind = 0;
		state = 0;
		startTime = time;
	}
}
