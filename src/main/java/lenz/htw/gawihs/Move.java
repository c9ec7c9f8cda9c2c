package lenz.htw.gawihs;

/**
 * A move of the top stone of one field onto another field.
 * 
 */
public class Move {
	/**
	 * The field of departure, each coordinate from 0 to 8.
	 */
	public int fromX, fromY;
	/**
	 * The field of arrival, each coordinate from 0 to 8.
	 */
	public int toX, toY;
	/**
	 * Create a new move with the given coordinates of departure and arrival.
	 */
	public Move(int fromX, int fromY, int toX, int toY) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}

	@Override
	public String toString() {
		// Tests compare moves by this text because Move does not override equals, e.g. "4,0 ->
		// 0,1".
		return fromX + "," + fromY + " -> " + toX + "," + toY;
	}
}
