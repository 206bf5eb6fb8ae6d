package selmetro.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image set: frames of one height side by side in one image. Frame f runs from offsets[f] to
 * offsets[f+1], so each frame has its own width.
 */
public class Frame {
	public Image image;
	public int offsets[];
	public int frameHeight;
	public int offsetX = 0;

	public Frame(Image image, int offsets[]) {
		this.image = image;
		this.offsets = offsets;
		frameHeight = image.getHeight();
	}

	public int getFrameWidth(int id) {
		return offsets[id + 1] - offsets[id];
	}

	// Draws frame id with its top-left corner at x, y.
	public void drawFrame(Graphics g, int id, int x, int y) {
		g.drawRegion(image, offsets[id], 0, getFrameWidth(id), frameHeight, Sprite.TRANS_NONE,
				x, y, Graphics.LEFT | Graphics.TOP);
	}
}
