/*
 * Parses the window size, move time limit and option words, then builds a GameRunner before the
 * window is created. Its run is started on a daemon thread on the first frame, or once space is
 * held when animated. Each frame, at up to 30 per second, draws the background, the hexagonal
 * board read through getCell, the stones, the flying stone of lastMove, the scores and, once
 * winner is non-zero, an end overlay. The game thread sets lastMove and winner, and the render
 * loop reads them; the render loop also clears lastMove when its animation ends.
 */
package lenz.htw.gawihs;

import static org.lwjgl.opengl.GL11.*;

import java.awt.geom.Point2D;
import java.util.Random;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import unnamed.BitmapFont;
import unnamed.HexagonRenderer;
import unnamed.StoneRenderer;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Starts the game thread and renders the board, the stones and the scores.
 * 
 */
public class Server {
	/**
	 * Indexed by player index 0 to 2, for stone tint and score text.
	 */
	private static final Vector3[] playerColors = {
			new Vector3(.9f, .4f, .35f),
			new Vector3(.37f, .9f, .37f),
			new Vector3(.35f, .4f, .95f)
	};
	/**
	 * Board fields cycle through these four colours by (x + y) & 3.
	 */
	private static final Vector3[] pieceColors = {
			new Vector3(1f, .9f, .2f),
			new Vector3(.85f, .87f, .5f),
			new Vector3(.65f, .82f, .7f),
			new Vector3(.5f, .8f, 1f)
	};
	private static GameRunner game;
	public volatile static PlayerMove lastMove = null;
	private static boolean hasOption(String[] args, String option) {
		// Scanning starts at index 3 because positions 0 to 2 hold width, height and time limit;
		// matching ignores case.
		for (int i = 3; i < args.length; i++) {
            if (option.equalsIgnoreCase(args[i])) {
                return true;
            }
		}
		return false;
	}

    public static void main(final String[] args) {
		int width = 1200, height = 880;
		int moveLimitSeconds = 8;
		boolean animated = true, drawCoords = false, autoClose = false;
		// With fewer than 2 or more than 6 arguments the usage text is printed and the defaults
		// 1200, 880 and 8 stay in effect.
		if (args.length < 2 || args.length > 6) {
			System.out.println("Start with 3 integer parameters: <window width> <window height>" +
                    " [<time limit to send move in seconds>] [noanim|showcoords|autoclose]\n\tdefaults: 1200 880 8");
		} else {
			width = Integer.valueOf(args[0]);
			height = Integer.valueOf(args[1]);
			if (args.length >= 3)
				moveLimitSeconds = Integer.valueOf(args[2]);
			if (args.length >= 4) {
				animated = !hasOption(args, "noanim");
				drawCoords = hasOption(args, "showcoords");
				autoClose = hasOption(args, "autoclose");
			}
		}
		game = new GameRunner(moveLimitSeconds, animated);
		Thread gameThread = new Thread(game);
		// As a daemon, the game thread does not keep the JVM alive after the window closes.
		gameThread.setDaemon(true);
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			Display.create();
		} catch (LWJGLException e) {
			throw new RuntimeException("Unable to intialize display", e);
		}
		Texture bg = new Texture("bg.jpg");
		BitmapFont font = new BitmapFont("font");
		
		glEnable(GL_CULL_FACE);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		glEnable(GL_BLEND);
		
		// MAIN GAME LOOP
		// ==============
		int repaintCount = 0;
		// wait for keydown before starting the players
		boolean waitToStart = true;
		System.out.println("Press <space> to start the game...");
		while (!Display.isCloseRequested()) {
            // Without animation nobody is waiting on the key, so the game starts on the first
            // frame.
            if (waitToStart && (!animated || Keyboard.isKeyDown(Keyboard.KEY_SPACE))) {
                waitToStart = false;
                gameThread.start();
            }
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
			
			// draw background image
			glMatrixMode(GL_PROJECTION);
			glLoadIdentity();
			glEnable(GL_TEXTURE_2D);
			glBindTexture(GL_TEXTURE_2D, bg.getTextureId());
			glColor3f(1, 1, 1);
			glBegin(GL_QUADS);
			glTexCoord2f(0, 0);
			glVertex2i(-1, -1);
			glTexCoord2f(1, 0);
			glVertex2i(1, -1);
			glTexCoord2f(1, 1);
			glVertex2i(1, 1);
			glTexCoord2f(0, 1);
			glVertex2i(-1, 1);
			glEnd();
			glDisable(GL_TEXTURE_2D);
			
			// init projection matrix
			glFrustum(-1, 1, -.8f, .8f, 1, 150);
			glMatrixMode(GL_MODELVIEW);
			
			// place hexgrid
			repaintCount++;
			// The tilt sways slowly with the frame counter, giving a gentle camera wobble.
			glRotated(-25 + Math.sin(repaintCount / 100f), 1, 0, 0);
			glRotated(-10 + Math.sin(repaintCount / 80f), 0, 0, 1);

			glTranslatef(-1f, 3.2f, -4.4f);
			Point2D.Float pos;
			for (int y=8; y>=0; y--) {
                // Only hexagon cells are visited: y = 0 covers x 0 to 4, y = 4 covers 0 to 8, y =
                // 8 covers 4 to 8.
                for (int x=8-Math.max(0, 4-y),s=Math.max(0, y-4); x>=s; x--) {
                    // draw game piece
                    byte piece = game.getCell(x, y);
                    float liftFactor = 0;
                    // A removed field is drawn only while it is the origin of the running
                    // animation; it then sinks by progress²/8, e.g. 0.5 at progress 2, fading to
                    // alpha max(0, .6 - .5) = .1.
                    if (piece == -1) { // empty field
                        if (lastMove == null || x != lastMove.fromX || y != lastMove.fromY)
                            continue;
                        // animate move departure
                        liftFactor = lastMove.progress * lastMove.progress / 8;
                    }
                    // The target already holds the moved stone in its low nibble; shifting it out
                    // keeps it from being drawn twice while the flying copy is shown.
                    if (lastMove != null && x == lastMove.toX && y == lastMove.toY)
                        piece >>= 4;
                    glPushMatrix();
                    pos = toScreenPosition(x, y, 0);
                    // The field sits .07 lower under two stones and .04 under one.
                    glTranslatef(pos.x, pos.y, -(piece > 0 ? piece >= 16 ? .07f : .04f : 0) - liftFactor);
                    glScalef(.55f, .55f, 1);
                    // draw board piece
                    HexagonRenderer.draw(pieceColors[(x + y) & 3], Math.max(0, .6f - liftFactor)); // & 3 == % 4
                    glPopMatrix();
                    glEnable(GL_DEPTH_TEST);
                    // draw stone pieces
                    while (piece > 0) {
                        int level = piece >= 16 ? 1 : 0;
                        glPushMatrix();
                        pos = toScreenPosition(x, y, level + 1);
                        glTranslatef(pos.x, pos.y, level * StoneRenderer.baseHeight);
                        drawPiece((piece & 15) - 1);
                        glPopMatrix();
                        piece >>= 4;
                    }
                    glDisable(GL_DEPTH_TEST);
                    // draw field coordinates
                    if (Keyboard.isKeyDown(Keyboard.KEY_K) || drawCoords) {
                        glEnable(GL_TEXTURE_2D);
                        glColor3f(1, 1, 1);
                        font.drawText(pos.x, pos.y, 0, .4f, x + "," + y);
                        glDisable(GL_TEXTURE_2D);
                    }
				}
			}

			if (lastMove != null) {
				glEnable(GL_DEPTH_TEST);
				// factor eases from 0 to 1 as progress runs 0 to π; at +0.1 per frame that takes
				// 32 frames, about one second at 30 fps, and sin(factor·π)/2 lifts the stone up to
				// 0.5 at mid-flight.
				float factor = (1 - (float) Math.cos(lastMove.progress)) / 2;
				byte piece = game.getCell(lastMove.fromX, lastMove.fromY);
				// The board is already updated, so the origin still holding a stone means the
				// moved stone came off a stack at level 1, else it left the ground at level 0.
				int previousLevel = piece > 0 ? 1 : 0;
				piece = game.getCell(lastMove.toX, lastMove.toY);
				int nextLevel = piece >= 16 ? 1 : 0;
				pos = toScreenPosition(lastMove.fromX, lastMove.fromY, previousLevel + 1);
				Point2D.Float dest = toScreenPosition(lastMove.toX, lastMove.toY, nextLevel + 1);
				glTranslated(pos.x * (1 - factor) + dest.x * factor, pos.y * (1 - factor) + dest.y * factor, (
                        previousLevel * (1 - factor) + nextLevel * factor) * StoneRenderer.baseHeight + (float) Math
                        .sin(factor * Math.PI) / 2);
				drawPiece(lastMove.player);
				lastMove.progress += 0.1f;
				if (lastMove.progress >= Math.PI)
					lastMove = null;
				glDisable(GL_DEPTH_TEST);
			}
			
			// draw score
			glLoadIdentity();
			glEnable(GL_TEXTURE_2D);
			for (int i=0; i<3; i++) {
				glColor3f(playerColors[i].x, playerColors[i].y, playerColors[i].z);
				font.drawText(.61f, -.57f -i * .1f, -1, .08f, game.getPlayerName(i) + ": " + game.getScore(i));
			}
			glDisable(GL_TEXTURE_2D);
			
			// game end screen overlay
			if (game.winner != 0) {
                if (autoClose) {
                    break;
                }
                glColor4f(0, 0, 0, .5f);
				glBegin(GL_QUADS);
				glVertex3f(-1, .5f, -1);
				glVertex3f(-1, -.5f, -1);
				glVertex3f(1, -.5f, -1);
				glVertex3f(1, .5f, -1);
				glEnd();
				glEnable(GL_TEXTURE_2D);
				glColor3f(1, .9f, .4f);
				if (game.winner > 0) {
					font.drawText(0f, .15f, -1, .22f, game.getPlayerName(game.winner - 1));
					font.drawText(0f, -.44f, -1, .5f, "WINS!");
				} else if (game.winner == -1) {
					font.drawText(0f, -.27f, -1, .6f, "DRAW!");
				}
				glDisable(GL_TEXTURE_2D);
			}
			
			Display.update();
			Display.sync(30);
		}
		Display.destroy();
	}
	
	/**
	 * Maps board coordinates onto the hex grid centred on 4,4, so (4,4,0) gives (0,0); for stones,
	 * level scales a jitter seeded from x·3 + y·5 + level, so each stone keeps the same offset
	 * every frame.
	 */
	private static Point2D.Float toScreenPosition(int x, int y, int level) {
		Random rand = new Random(x * 3 + y * 5 + level);
		return new Point2D.Float((x - 4 - (y - 4)) * 1.5f * .58f + level * (rand.nextFloat() - .5f) / 16f,
				(y - 4 + x - 4) * 0.866f * .58f + level * (rand.nextFloat() - .5f) / 16f);
	}
	
	private static void drawPiece(int player) {
		// Player 0 turns 30 degrees, player 1 -90 and player 2 -210, so each logo faces its own
		// way.
		glRotatef(-player * 120 + 30, 0, 0, 1);
		glColor3f(playerColors[player].x, playerColors[player].y, playerColors[player].z);
		glBindTexture(GL_TEXTURE_2D, game.getPlayerTexture(player).getTextureId());
		StoneRenderer.draw();
	}
	
}
