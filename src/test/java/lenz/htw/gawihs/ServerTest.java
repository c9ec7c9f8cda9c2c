package lenz.htw.gawihs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lenz.htw.gawihs.net.NetworkClient;

/**
 * Opens the window on the screen that the test command provides and plays a game in it.
 * 
 */
public class ServerTest {
	@Test
	public void windowShowsAGameAndClosesAtItsEnd() throws Exception {
		ExecutorService threads = Executors.newCachedThreadPool();
		Future<?>[] players = new Future<?>[3];
		for (int i = 0; i < players.length; i++) {
			players[i] = threads.submit(() -> {
				NetworkClient client = GameRunnerTest.connect(() -> new NetworkClient("localhost", "PLAYER",
						new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)));
				// an invalid move when the turn comes
				while (client.receiveMove() != null);
				// No stone starts on 4,4, so the move is rejected and, in turn, every player is
				// kicked.
				client.sendMove(new Move(4, 4, 4, 4));
				return assertThrows(RuntimeException.class, client::receiveMove);
			});
		}
		// Returns after the game has ended and the window has closed, so the players are checked
		// only afterwards.
		Server.main(new String[] {"400", "300", "8", "noanim", "autoclose"});
		for (Future<?> player : players) {
			// Each player must have been kicked within 10 seconds.
			player.get(10, TimeUnit.SECONDS);
		}
	}
}
