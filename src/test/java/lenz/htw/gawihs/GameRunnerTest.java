package lenz.htw.gawihs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lenz.htw.gawihs.net.GameServer;
import lenz.htw.gawihs.net.NetworkClient;

/**
 * Plays games on loopback: a {@link GameRunner} and three {@link NetworkClient}s as the
 * player programs. Player 0 starts on row y = 0, player 1 on the fields (x, x+4) and
 * player 2 on the fields (8, y) with y from 4 to 8.
 * 
 */
public class GameRunnerTest {
	private static final int TIME_LIMIT = 2;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private Future<GameRunner> server;
	private GameRunner runner;
	private Thread game;
	/**
	 * The players indexed by their player number.
	 */
	private final NetworkClient[] players = new NetworkClient[3];
	private final boolean[] kicked = new boolean[3];

	@Test
	public void threePlayersJoin() throws Exception {
		// a logo other than 256x256 is refused
		assertThrows(RuntimeException.class, () -> new NetworkClient("localhost", "SMALL", new BufferedImage(128, 256, BufferedImage.TYPE_INT_RGB)));
		// Started before the outdated socket, so that socket reaches this server.
		server = threads.submit(() -> new GameRunner(TIME_LIMIT, false));
		// an outdated client is answered and refused, and the server waits for another
		try (Socket outdated = connect(() -> new Socket("localhost", GameServer.PORT))) {
			// A version one higher is answered with the server's own version byte and refused, and
			// the server keeps waiting for a third player.
			outdated.getOutputStream().write(GameServer.PROTOCOL_VERSION + 1);
			assertEquals(GameServer.PROTOCOL_VERSION, outdated.getInputStream().read());
			join("Team_one", "name longer than fifteen", "ok");
		}
		HashSet<String> names = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			assertEquals(TIME_LIMIT, players[i].getTimeLimitInSeconds());
			names.add(runner.getPlayerName(i));
		}
		// Names are upper-cased, underscores become spaces, and names are cut to 15 characters.
		assertEquals(new HashSet<>(Arrays.asList("TEAM ONE", "NAME LONGER THA", "OK")), names);
	}

	@Test
	public void gameEndsInDrawWhenAllAreKicked() throws Exception {
		join("A", "B", "C");
		game.start();
		play(0, 4, 0, 0, 1);
		assertEquals(1, runner.getCell(0, 1));
		// -1 marks a field that holds no stone.
		assertEquals(-1, runner.getCell(4, 0));
		// Each valid move adds one to the mover's score: 3, 2 and 3 at the end of this game.
		assertEquals(1, runner.getScore(0));
		play(1, 4, 8, 0, 3);
		play(2, 8, 8, 7, 7);
		play(0, 3, 0, 0, 2);
		// onto a lone stone of another player
		play(1, 3, 7, 0, 2);
		// The top stone is in the low four bits and the stone under it is shifted by four, each as
		// player number + 1: player 1 on player 0 gives 16 + 2.
		assertEquals((1 << 4) + 2, runner.getCell(0, 2));
		play(2, 8, 7, 7, 6);
		play(0, 2, 0, 1, 1);
		// onto a lone stone of the mover's own
		kick(1, 0, 4, 0, 3);
		// The kicked player's stones are gone: its top stone leaves this stack and its lone stones
		// leave their fields.
		assertEquals(1, runner.getCell(0, 2));
		assertEquals(-1, runner.getCell(0, 3));
		assertEquals(-1, runner.getCell(0, 4));
		play(2, 8, 6, 7, 5);
		// onto no field
		kick(0, 0, 0, 4, 4);
		assertEquals(-1, runner.getCell(0, 0));
		// from a field that the mover does not top
		kick(2, 5, 5, 7, 4);
		end();
		assertEquals(3, runner.getScore(0));
		assertEquals(2, runner.getScore(1));
		assertEquals(3, runner.getScore(2));
		// Two players tied at the top score give winner -1.
		assertEquals(-1, runner.winner);
	}

	@Test
	public void movesAreRejectedAndSilentPlayersKicked() throws Exception {
		join("A", "B", "C");
		game.start();
		// touching no stone of the mover but the origin
		kick(0, 0, 0, 0, 1);
		// off the board
		kick(1, 0, 4, 9, 4);
		assertNull(players[2].receiveMove());
		long start = System.currentTimeMillis();
		// After its turn starts, a silent player is kicked no sooner than the time limit.
		assertThrows(RuntimeException.class, players[2]::receiveMove);
		assertTrue(System.currentTimeMillis() - start >= TIME_LIMIT * 1000);
		end();
	}

	@Test
	public void gameEndsAfterTenMovesOffAStack() throws Exception {
		join("A", "B", "C");
		game.start();
		play(0, 4, 0, 2, 1);
		play(1, 4, 8, 0, 3);
		play(2, 8, 8, 7, 7);
		play(0, 3, 0, 2, 2);
		play(1, 3, 7, 0, 2);
		play(2, 8, 7, 7, 6);
		play(0, 2, 0, 2, 3);
		play(1, 2, 6, 1, 2);
		play(2, 8, 6, 7, 5);
		play(0, 2, 1, 1, 3);
		play(1, 1, 5, 1, 1);
		play(2, 8, 5, 7, 4);
		play(0, 2, 2, 0, 2);
		play(1, 1, 2, 0, 0);
		// onto a stack of two
		kick(2, 8, 4, 0, 2);
		// each player moves its top stone to and fro between two lone stones of the other
		for (int i = 0; i < 4; i++) {
			play(0, 0, 2 + i % 2, 0, 3 - i % 2);
			play(1, i % 2, 0, 1 - i % 2, 0);
		}
		play(0, 0, 2, 0, 3);
		assertNull(players[1].receiveMove());
		// The move that ends the game; nothing is received afterwards.
		players[1].sendMove(new Move(0, 0, 1, 0));
		end();
		assertEquals(10, runner.getScore(0));
		assertEquals(9, runner.getScore(1));
		// The winner is player 1 even though player 0 has the higher score.
		assertEquals(1, runner.winner);
	}

	@Test
	public void closedConnectionDeliversNoMove() throws Exception {
		GameServer network = new GameServer(TIME_LIMIT);
		Future<?> accepted = threads.submit(network::acceptClients);
		for (int i = 0; i < 2; i++) {
			threads.submit(() -> connect(() -> new NetworkClient("localhost", "A",
					new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB))));
		}
		try (Socket leaving = connect(() -> new Socket("localhost", GameServer.PORT))) {
			leaving.getOutputStream().write(GameServer.PROTOCOL_VERSION);
			leaving.getOutputStream().write("LEAVING\n\n".getBytes());
			assertEquals(GameServer.PROTOCOL_VERSION, leaving.getInputStream().read());
			// The low two bits of the second byte are the player number.
			int playerNumber = leaving.getInputStream().read() & 3;
			leaving.getOutputStream().write(0);
			// Waits until all three connections are accepted.
			accepted.get(10, TimeUnit.SECONDS);
			// Closing the output gives the server end of stream: no move, and the client is marked
			// disconnected.
			leaving.shutdownOutput();
			assertNull(network.receiveMove(playerNumber));
			assertFalse(network.clients[playerNumber].connected);
		}
	}

	/**
	 * Starts a server if none is started yet and has three players join it.
	 */
	private void join(String... teamNames) throws Exception {
		if (server == null) {
			server = threads.submit(() -> new GameRunner(TIME_LIMIT, false));
		}
		List<Future<NetworkClient>> clients = new ArrayList<>();
		for (String teamName : teamNames) {
			clients.add(threads.submit(() -> connect(() -> new NetworkClient("localhost", teamName,
					new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)))));
		}
		for (Future<NetworkClient> client : clients) {
			NetworkClient player = client.get(10, TimeUnit.SECONDS);
			// Each player number is handed out only once.
			assertNull(players[player.getMyPlayerNumber()]);
			players[player.getMyPlayerNumber()] = player;
		}
		runner = server.get(10, TimeUnit.SECONDS);
		game = new Thread(runner);
		// A daemon thread, so that a game that never ends does not keep the test JVM running.
		game.setDaemon(true);
	}

	/**
	 * Retries until the server listens.
	 */
	static <T> T connect(Callable<T> connection) throws Exception {
		while (true) {
			try {
				return connection.call();
			} catch (ConnectException e) {
				// Only a refused connection is retried, every 20 ms; any other failure propagates.
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Plays a valid move and checks that every player still in the game receives it.
	 */
	private void play(int player, int fromX, int fromY, int toX, int toY) {
		// Null confirms that it is this player's turn.
		assertNull(players[player].receiveMove());
		players[player].sendMove(new Move(fromX, fromY, toX, toY));
		for (int i = 0; i < 3; i++) {
			// Kicked players no longer receive moves; the mover receives its own move.
			if (!kicked[i]) {
				assertEquals(new Move(fromX, fromY, toX, toY).toString(), players[i].receiveMove().toString());
			}
		}
	}

	/**
	 * Plays an invalid move, which gets the player kicked.
	 */
	private void kick(int player, int fromX, int fromY, int toX, int toY) {
		assertNull(players[player].receiveMove());
		players[player].sendMove(new Move(fromX, fromY, toX, toY));
		// A kicked player's next receive throws.
		assertThrows(RuntimeException.class, players[player]::receiveMove);
		kicked[player] = true;
	}

	private void end() throws InterruptedException {
		// Waits up to 10 seconds for the game thread to finish.
		game.join(10000);
		assertFalse(game.isAlive());
	}
}
