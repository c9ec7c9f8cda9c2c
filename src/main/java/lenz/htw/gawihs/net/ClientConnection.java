/*
 * Holds the server's record of one player: socket streams, team name, score, a connected flag and
 * the logo. The logo arrives as Base64 text and is decoded into a Texture only on the first
 * getLogo call; the text is then dropped, and the cached texture is returned from then on.
 */
package lenz.htw.gawihs.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

import unnamed.Texture;

public final class ClientConnection {
	public String teamName;
	public int protocolVersion;
	public Socket socket;
	public InputStream input;
	public OutputStream output;
	public volatile boolean connected = true;
	public int score;
	private Texture logo;
	public String encodedLogo;

	public ClientConnection(Socket socket) throws IOException {
		this.socket = socket;
		output = socket.getOutputStream();
		input = socket.getInputStream();
	}
	
	public Texture getLogo() {
		if (logo == null) {
			logo = decodeLogo(encodedLogo);
			encodedLogo = null;
		}
		return logo;
	}
	
	private Texture decodeLogo(String logo) {
		// Any decoding failure, bad Base64 or a null string included, is rethrown unchecked with
		// the team name.
		try (ByteArrayInputStream input = new ByteArrayInputStream(Base64.getDecoder().decode(logo))) {
			return new Texture(input, 5);
		} catch (Exception e) {
			throw new RuntimeException("Client " + teamName + " image not correctly decoded", e);
		}
	}
}
