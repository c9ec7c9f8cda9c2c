/*
 * Connects to the game server with a team name and a logo image, prints the assigned player number
 * and limits, then loops. Each move received is printed, and a null from receiveMove prompts for
 * one stdin line, which is parsed into a Move and sent. The loop ends when stdin closes, or when a
 * RuntimeException arises and its message is printed.
 */
package lenz.htw.gawihs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import lenz.htw.gawihs.net.NetworkClient;

/**
 * An example player program: prints every accepted move and sends the moves typed on
 * standard input, one line "fromX,fromY toX,toY" a turn.
 * 
 */
public class ExamplePlayer {
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.out.println("Start with 3 parameters: <server host> <team name> <256x256 PNG logo file>");
			return;
		}
		NetworkClient client = new NetworkClient(args[0], args[1], ImageIO.read(new File(args[2])));
		System.out.println("Player number: " + client.getMyPlayerNumber() + ", time limit in seconds: " +
				client.getTimeLimitInSeconds() + ", expected network latency in milliseconds: " +
				client.getExpectedNetworkLatencyInMilliseconds());
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		try {
			while (true) {
				Move move = client.receiveMove();
				if (move != null) {
					System.out.println("Move: " + move);
					continue;
				}
				System.out.println("Your turn, enter fromX,fromY toX,toY:");
				String line = reader.readLine();
				// Standard input is closed, so there is no move to send.
				if (line == null) {
					return;
				}
				// Splits on runs of spaces and commas, so "3,0 2,1" gives 3, 0, 2, 1. Fewer than
				// four fields or a non-number throws a RuntimeException, which is caught below and
				// ends the loop.
				String[] fields = line.trim().split("[ ,]+");
				client.sendMove(new Move(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
						Integer.parseInt(fields[2]), Integer.parseInt(fields[3])));
			}
		} catch (RuntimeException e) {
			System.out.println(e.getMessage());
		}
	}
}
