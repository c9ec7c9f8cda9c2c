/*
 * Sets up and runs the server side of a three-player match. acceptClients takes the connections,
 * swaps one version byte with each client, reads its name and Base64 logo as two text lines,
 * shuffles the seats and sends each client its packed seat and time limit. It must finish before
 * receiveMove, which relies on the filled clients array and on the read timeouts set there.
 * receiveMove then prompts one client and reads its move as two cell bytes.
 */
package lenz.htw.gawihs.net;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Random;

import lenz.htw.gawihs.PlayerMove;

public final class GameServer {
	public static final int PORT = 22135;
	public static final int PROTOCOL_VERSION = 1;
	public static final int MSG_YOUARETOBLAME = 'c';
	public static final int MSG_TIMEISUP = 'X';

	private final int timeLimitInSeconds;
	public ClientConnection[] clients = new ClientConnection[3];

	public GameServer(int timeLimitInSeconds) {
		this.timeLimitInSeconds = timeLimitInSeconds;
	}
	
	/**
	 * Waits until all clients are connected.
	 */
	public final void acceptClients() {
		try (ServerSocket server = new ServerSocket(PORT);) {
			System.out.println("Server listening on " + getLocalAddress() + ":" + PORT);
			for (int i = 0; i < clients.length; i++) {
				while (true) {
					System.out.println("Server waiting for " + (clients.length-i) + " connections...");
					clients[i] = new ClientConnection(server.accept());
					System.out.println("Incoming connection from " + clients[i].socket.getInetAddress().getHostAddress());
					
					// The server's version is written back before the check so an outdated client
					// can see the mismatch too; on mismatch the socket is closed and the same slot
					// waits for the next accept.
					int version = clients[i].input.read();
					clients[i].output.write(PROTOCOL_VERSION);
					clients[i].output.flush();
					if (version == PROTOCOL_VERSION) {
						break;
					}
					System.err.println(clients[i].socket.getInetAddress().getHostAddress()+" uses outdated software version!");
					clients[i].socket.close();
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(clients[i].input));
				String teamName = reader.readLine();
				if (teamName == null) {
					// the client left before sending its name, so another one takes its place
					clients[i].socket.close();
					// Stepping i back lets the loop increment return to this same slot.
					i--;
					continue;
				}
				clients[i].teamName = sanitizeTeamName(teamName);
				System.out.println("Welcome " + clients[i].teamName);
				clients[i].encodedLogo = reader.readLine();
				System.out.println(clients[i].teamName + " successfully connected");
			}
			
			// Every slot is swapped with a random one, so seat numbers do not follow connection
			// order.
			Random rand = new Random();
			for (int i = 0; i < clients.length; i++) {
				int swap = rand.nextInt(clients.length);
				ClientConnection temp = clients[i];
				clients[i] = clients[swap];
				clients[swap] = temp;
			}

			for (int i = 0; i < clients.length; i++) {
				// One byte packs limit and seat: a 5 second limit at seat 2 gives (5<<2)+2 = 22,
				// which the client splits with &3 and /4; write keeps only the low eight bits, so
				// limits above 63 seconds do not survive.
				clients[i].output.write((timeLimitInSeconds << 2) + i);
				// For 5 seconds the read timeout is 5150 ms; a read that blocks longer throws
				// SocketTimeoutException, which receiveMove treats as a missed move.
				clients[i].socket.setSoTimeout(timeLimitInSeconds*1000+150);
				// Echoing one byte back lets the client time a round trip.
				clients[i].output.write(clients[i].input.read());
			}
		} catch (IOException e) {
			throw new RuntimeException("A client failed to connect", e);
		}
	}
	
	/**
	 * Cuts to 15 characters, upper-cases, then replaces each character outside codes 32 to 92 with
	 * a space, so "Team_a{1}" becomes "TEAM A 1 ".
	 */
	private static String sanitizeTeamName(String team) {
		if (team.length() > 15) team = team.substring(0, 15);
		String aTeam = team.toUpperCase();
		for (int i = 0; i < aTeam.length(); i++) {
			if (aTeam.charAt(i) < 32 || aTeam.charAt(i) > 92) {
				aTeam = aTeam.substring(0, i) + " " + aTeam.substring(i+1, aTeam.length());
			}
		}
		return aTeam;
	}

	/**
	 * Prefers the first site-local address, then the first other non-loopback one, and falls back
	 * to loopback.
	 */
	private static String getLocalAddress() throws SocketException {
		Enumeration<NetworkInterface> allInterfaces = NetworkInterface.getNetworkInterfaces();
		InetAddress firstCandidate = null;
		while (allInterfaces.hasMoreElements()) {
			NetworkInterface iface = allInterfaces.nextElement();
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (!address.isLoopbackAddress()) {
					if (address.isSiteLocalAddress()) {
						return address.getHostAddress();
					}
					if (firstCandidate == null) {
						firstCandidate = address;
					}
				}
			}
		}
		return firstCandidate == null ? InetAddress.getLoopbackAddress().getHostAddress() : firstCandidate.getHostAddress();
	}

	/**
	 * @return null when the client times out or fails to deliver its move; the client is then marked as disconnected
	 */
	public final PlayerMove receiveMove(int playerNumber) {
		// The prompt byte is MSG_TIMEISUP, which the client's receiveMove turns into null. Each
		// cell byte decodes as x=b/9, y=b%9, so 40 is (4,4); a negative second read means the
		// stream ended.
		try {
			System.out.println(clients[playerNumber].teamName + "'s turn...");
			clients[playerNumber].output.write(MSG_TIMEISUP);
			int from = clients[playerNumber].input.read();
			int to = clients[playerNumber].input.read();
			// after the end of the stream, every read gives -1
			if (to < 0) throw new EOFException();
			PlayerMove move = new PlayerMove(playerNumber, from/9, from%9, to/9, to%9);
			System.out.println("Received move from " + clients[playerNumber].teamName + ": " + move);
			return move;
		} catch (SocketTimeoutException e) {
			System.err.println("Client " + clients[playerNumber].teamName + " failed to deliver move within time limit");
			clients[playerNumber].connected = false;
		} catch (IOException e) {
			System.err.println("Client " + clients[playerNumber].teamName + " failed to deliver move");
			e.printStackTrace(System.err);
			clients[playerNumber].connected = false;
		}
		return null;
	}
}
