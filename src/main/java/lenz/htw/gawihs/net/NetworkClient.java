/*
 * Client side of the GameServer handshake and move exchange. The constructor sends the version
 * byte, then the team name and a Base64 PNG logo as text lines, reads back the packed seat and
 * time limit, and times one echoed byte to estimate latency. Afterwards moves travel as two bytes,
 * each cell coded as x*9+y.
 */
package lenz.htw.gawihs.net;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;

import javax.imageio.ImageIO;

import lenz.htw.gawihs.Move;

public class NetworkClient {
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	
	private final int myPlayerNumber;
	private final int timeLimitInSeconds;
	private final int expectedNetworkLatencyInMilliseconds;
	
	/**
	 * Connect to mainserver. Waits until all other players are connected.
	 * @param hostname Host address of server
	 * @param teamName Your team name
	 * @param logo your 256x256 logo, else an exception is thrown
	 */
	public NetworkClient(String hostname, String teamName, BufferedImage logo) throws IOException {
		if (logo == null || logo.getWidth() != 256 || logo.getHeight() != 256) {
			throw new RuntimeException("You have to provide a 256x256 image as your team logo");
		}
		socket = new Socket(hostname, GameServer.PORT);
		output = socket.getOutputStream();
		input = socket.getInputStream();
		
		output.write(GameServer.PROTOCOL_VERSION);
		output.flush();
		// The cast leaves an end-of-stream -1 at -1, so a closed connection also fails the version
		// check.
		byte version = (byte) input.read();
		if (version != GameServer.PROTOCOL_VERSION) {
			throw new RuntimeException("Outdated client software - update your client!");
		}

		PrintWriter writer = new PrintWriter(output);
		writer.println(teamName);
		writer.println(encodeImageBase64(logo));
		writer.flush();
		
		int response = input.read();
		// A received 22 gives player 22&3 = 2 and a limit of 22/4 = 5 seconds.
		myPlayerNumber = response&3;
		timeLimitInSeconds = response/4;
		
		// One byte out and its echo back make one round trip; half of it counts as one-way
		// latency, so 40 ms gives 20.
		long now = System.currentTimeMillis();
		output.write(0);
		output.flush();
		input.read();
		long roundTrip = System.currentTimeMillis() - now;
		expectedNetworkLatencyInMilliseconds = (int)roundTrip/2;
		
		System.out.println("Expected network latency in milliseconds: " + expectedNetworkLatencyInMilliseconds);
	}

	/**
	 * blocking call
	 * @return null if the server sent MSG_TIMEISUP
	 */
	public Move receiveMove() {
		try {
			// Any other byte is the first cell of a move and the next byte the second; 40 decodes
			// to (4,4).
			int packet = input.read();
			if (packet == GameServer.MSG_TIMEISUP) {
				return null;
			} else if (packet == GameServer.MSG_YOUARETOBLAME) {
				throw new RuntimeException("You got kicked because your move was invalid!");
			}
			int packet2 = input.read();
			return new Move(packet/9, packet%9, packet2/9, packet2%9);
		} catch (IOException e) {
			throw new RuntimeException("Failed to receive move", e);
		} 
	}

	public void sendMove(Move move) {
		try {
			// A cell fits in the byte only while x*9+y stays below 256; (4,4) is sent as 40.
			output.write(move.fromX*9+move.fromY);
			output.write(move.toX*9+move.toY);
			output.flush();
		} catch (IOException e) {
			throw new RuntimeException("Failed to send move", e);
		} 
	}
	
	/**
	 * @return 0, 1 or 2
	 */
	public int getMyPlayerNumber() {
		return myPlayerNumber;
	}
	
	public int getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}
	
	/**
	 * @return half of one measured round trip time
	 */
	public int getExpectedNetworkLatencyInMilliseconds() {
		return expectedNetworkLatencyInMilliseconds;
	}
	
	/**
	 * Writes PNG bytes and turns them into Base64 text, the form ClientConnection decodes on the
	 * server.
	 */
	private String encodeImageBase64(BufferedImage emblem) {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream();) {
			ImageIO.write(emblem, "PNG", output);
			return Base64.getEncoder().encodeToString(output.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException("Unable to transmit image", e);
		}
	}
}
