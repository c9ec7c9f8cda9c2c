package lenz.htw.gawihs;

import java.io.IOException;

import lenz.htw.gawihs.net.GameServer;
import unnamed.Texture;

/**
 * Receives moves from the connected players, performs and notifies other
 * players of the change of the game state.
 * 
 */
public final class GameRunner implements Runnable {
	private GameServer network;
	/**
	 * Each cell holds -1 for no field and 0 for an empty field. Otherwise the low
	 * nibble is the number (index + 1) of the player owning the top stone and the
	 * high nibble is the number of the player owning the stone beneath it.
	 */
	private final byte[][] board = new byte[9][9];
	/**
	 * 0: game running
	 * -1: draw
	 * 1,2,3: player 1, 2 or 3 wins
	 */
	public volatile int winner = 0;
	private final boolean animated;
	
	public GameRunner(int moveLimitSeconds, boolean animated) {
		this.animated = animated;
		network = new GameServer(moveLimitSeconds);
		network.acceptClients();
		for (int y=0; y<4; y++) {
			for (int x=0,e=Math.max(0, 4-y); x<e; x++) {
				board[8 - x][y] = -1;
				board[x][8 - y] = -1;
			}
		}
		board[4][4] = -1;
		for (int x=0; x<5; x++) {
			board[x][0] = 0 + 1;
			board[x][x + 4] = 1 + 1;
			board[8][x + 4] = 2 + 1;
		}
	}

	public final void run() {
		int activeClients = 3;
		long lastMoveMillis = 0;
		// short pause before the first move
		try { Thread.sleep(900); } catch (InterruptedException e) { }
		// index of the player whose turn it is
		int currentClient = 0;
		int remisCounter = 0;
		while (activeClients > 0) {
			if (network.clients[currentClient].connected) {
				PlayerMove move = network.receiveMove(currentClient);
				// invalid move check
				boolean valid = move != null && move.fromX >=0 && move.fromX <= 8 && move.fromY >= 0 && move.fromY <= 8 &&
						move.toX >=0 && move.toX <= 8 && move.toY >= 0 && move.toY <= 8;
				if (valid) {
					byte value = getCell(move.toX, move.toY);
					// The target must be a field, hold at most one stone, and not already be
					// topped by the mover's own stone.
					valid &= value != -1 && value < 16 && value != move.player + 1;
					if (valid) {
						value = getCell(move.fromX, move.fromY);
						// The moving stone must be the top stone of the origin, whether alone or
						// on a stack.
						valid &= (value & 15) == move.player + 1;
						if (valid) {
							// The six offsets are the hex neighbours in these axial coordinates;
							// the origin itself does not count as a touching stone.
							valid &= touchesOwnPiece(move, -1, 0) || touchesOwnPiece(move, 0, 1) || touchesOwnPiece(move, 1, 1) ||
										touchesOwnPiece(move, 1, 0) || touchesOwnPiece(move, 0, -1) || touchesOwnPiece(move, -1, -1); 
						}
					}
				}
				if (valid) {
					// when animated, accept at most one move per 1200 ms
					long moveMillis;
                    if ((moveMillis = System.currentTimeMillis() - lastMoveMillis) < 1200l && animated)
                        try {
							Thread.sleep(1200l - moveMillis);
						} catch (InterruptedException e) { }
                    lastMoveMillis = System.currentTimeMillis();
					// lift the top stone off the origin field
					if (board[move.fromX][move.fromY] < 16) {
						board[move.fromX][move.fromY] = -1;
						remisCounter = 0;
					} else {
                        board[move.fromX][move.fromY] >>= 4;
                        // Only moves that leave a stack behind increase the counter; any other
                        // move resets it.
                        if (++remisCounter > 9) {
                            System.out.println("Game ends due to 10 uninterrupted staple moves");
                            break;
                        }
                    }
					int stoneBeneath = board[move.toX][move.toY] & 15;
					// stack the stone onto the target field
					board[move.toX][move.toY] = (byte) ((stoneBeneath << 4) + move.player + 1);
					network.clients[move.player].score++;
					if (animated)
						Server.lastMove = move;
					// inform all clients of the accepted move
					for (int i = 0; i < network.clients.length; i++) {
						try {
							if (network.clients[i].connected) {
								// A field is sent as one byte x*9+y, e.g. (4,2) gives 38.
								network.clients[i].output.write(move.fromX * 9 + move.fromY);
								network.clients[i].output.write(move.toX * 9 + move.toY);
							}
						} catch (IOException e) {
							System.err.println("Client " + network.clients[i].teamName + " failed to receive move");
							e.printStackTrace(System.err);
						}
					}
				} else {
					removePlayerPieces(currentClient);
					System.out.println(network.clients[currentClient].teamName + "'s turn was invalid! KICKED!");
					network.clients[currentClient].connected = false;
					try {
						// The kick message 99 is outside the field range 0 to 80, so it cannot be
						// mistaken for a move.
						network.clients[currentClient].output.write(GameServer.MSG_YOUARETOBLAME);
					} catch (IOException e) { }
					activeClients--;
					try {
						network.clients[currentClient].socket.close();
					} catch (IOException e) { }
				}
			}
			// Kicked players keep their slot but are skipped in turn order.
			currentClient = (currentClient + 1) % 3;
		}
		int max = -1;
		// the winner is only set once all scores are compared, as the window reads it meanwhile
		int result = 0;
		System.out.println("\nFinal result:");
		for (int i=0; i<3; i++) {
			int score = getScore(i);
			// A later equal score marks a draw, but a yet higher score after it overrides that.
			if (score > max) {
				result = i + 1;
				max = score;
			} else if (score == max) {
				result = -1;
			}
			System.out.println(getPlayerName(i) + ": " + score);
		}
		winner = result;
	}

	private void removePlayerPieces(int client) {
		for (int y=0; y<9; y++) {
			for (int x=0; x<9; x++) {
				// A player's top stones vanish, a lone one with its field and one on a stack
				// leaving the stone beneath, and stones of theirs under another player's stone
				// are removed, leaving the upper stone alone.
				if (board[x][y] == client + 1)
					board[x][y] = -1;
				else if ((board[x][y] & 15) == client + 1)
					board[x][y] >>= 4;
				else if (board[x][y] >> 4 == client + 1)
                    board[x][y] &= 15;
			}
		}
	}

	/**
	 * Returns the specified board cell.
	 * 
	 * @param x a value from 0 to 8
	 * @param y a value from 0 to 8
	 */
	public final byte getCell(int x, int y) {
		return board[x][y];
	}
	
	/**
	 * Checks whether the field at the move's target plus the given offset, other than
	 * the move's origin, has a stone of the moving player on top.
	 * @param move the move to check
	 * @param dx the x offset from the target field
	 * @param dy the y offset from the target field
	 */
	private boolean touchesOwnPiece(PlayerMove move, int dx, int dy) {
		int checkedX = move.toX + dx;
		int checkedY = move.toY + dy;
        // Offsets that leave the board and cells outside the field (-1) never count.
        return !(checkedX < 0 || checkedX > 8 || checkedY < 0 || checkedY > 8) && !(checkedX == move.fromX &&
                checkedY == move.fromY) && getCell(checkedX, checkedY) >= 0 && (getCell(checkedX, checkedY) & 15) ==
                move.player + 1;
    }
	
	public final Texture getPlayerTexture(int clientIndex) {
		return network.clients[clientIndex].getLogo();
	}
	
	public final String getPlayerName(int clientIndex) {
		return network.clients[clientIndex].teamName;
	}
	
	public final int getScore(int clientIndex) {
		return network.clients[clientIndex].score;
	}
}
