package selmetro.util;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that a SpriteAnimation places: the animation sets its frame, transform and position
 * before it paints it.
 */
public class Part extends Sprite {
	public boolean active;

	public Part(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
