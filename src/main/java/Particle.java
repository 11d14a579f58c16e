/** A spark of a burst, in field pixels times 256; shown while life is above 0. */
final class Particle {

	/**
	 * dx and dy are added each frame, in the same units as x and y.
	 */
	int x, y, dx, dy, life;
}
