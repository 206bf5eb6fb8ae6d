package selmetro.core;

import javax.microedition.lcdui.Graphics;
import selmetro.util.SpriteAnimation;

/**
 * The game's screen: it clears the display and plays its animation, and the cancel key pauses the
 * game behind the overlay.
 */
public class GameScreen {
	public MainMidlet game;
	public SpriteAnimation animation = null;
	public int state = 0;
	public boolean active = false;

	public GameScreen(MainMidlet game) {
		this.game = game;
	}

	public void sizeChanged(int w, int h) {
	}

	public void keyPressed(int keyCode) {
		if (keyCode == game.keyCodeCancel) {
			game.overlayActive = true;
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
		if (animation != null) {
			animation.paint(g);
		}
	}
}
