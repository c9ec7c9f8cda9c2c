package lenz.htw.gawihs;

/**
 * A {@link Move} with attributed user.
 * 
 */
public final class PlayerMove extends Move {
	/**
	 * The id of the player that made the move, like this: 0, 1, 2.
	 */
	public int player;
	/**
	 * Used by the renderer to track the animation progress of the move.
	 */
	public float progress;
	/**
	 * Create a new player move with the given coordinates of departure and arrival.
	 */
	public PlayerMove(int player, int fromX, int fromY, int toX, int toY) {
		super(fromX, fromY, toX, toY);
		this.player = player;
	}
}
