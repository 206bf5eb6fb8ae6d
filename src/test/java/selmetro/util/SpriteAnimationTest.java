/*
 * Paints SpriteAnimations into an off-screen image and checks pixels or the box around all
 * non-black pixels. Each test borrows the program's Frame and Part and builds an animation from
 * hand-packed element shorts and ints made by data and info. frameOffsets gives, for each frame,
 * the index of its first element, plus one end entry, so {0, 1, 3} holds two frames of one and two
 * elements.
 */
package selmetro.util;

import static org.junit.Assert.assertEquals;
import static selmetro.core.ScreenCanvasTest.pixel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import selmetro.core.MainMidlet;
import selmetro.core.ScreenCanvasTest;

/**
 * Paints animations of the running program into an image. The program's anim.png has frames red
 * (16 wide), green (24) and blue (32), 16 high, and its Part cuts it into 8-wide frames.
 */
public class SpriteAnimationTest {
	/**
	 * The colours as read back from anim.png's red and green frames.
	 */
	static final int RED = 0xFF0000, GREEN = 0x00C800;
	MainMidlet game;
	SpriteAnimation program;
	int w, h;

	@Before
	public void setUp() throws Exception {
		game = ScreenCanvasTest.startGame();
		program = game.currentScreen.animation;
		w = game.screenWidth;
		h = game.screenHeight;
	}

	static short data(int type, int transform, int xOrigin, int yOrigin, int xAnchor, int yAnchor,
			int override) {
		// Type goes in bit 15, transform in bits 12 to 14, the x and y origins in bits 10 to 11
		// and 8 to 9, the anchors in bits 6 to 7 and 4 to 5, and the override in the low four
		// bits; data(1, 0, 2, 2, 0, 0, 0) is 0x8A00.
		return (short) ((type << 15) | (transform << 12) | (xOrigin << 10) | (yOrigin << 8)
				| (xAnchor << 6) | (yAnchor << 4) | override);
	}

	// The sign bit set means a positive coordinate.
	static int info(int x, int y, int index) {
		// x's sign goes in bit 31 with its size from bit 22, y's sign in bit 21 with its size from
		// bit 12, and the index from bit 1; info(5, -5, 0) is 0x81405000.
		return (x >= 0 ? 0x80000000 : 0) | (Math.abs(x) << 22) | (y >= 0 ? 0x00200000 : 0)
				| (Math.abs(y) << 12) | (index << 1);
	}

	SpriteAnimation animation(short data[], int info[], int offsets[]) {
		SpriteAnimation animation = new SpriteAnimation(game);
		animation.frameData = data;
		animation.frameInfo = info;
		animation.frameOffsets = offsets;
		animation.setImages(program.images[0], null);
		animation.setParts(program.parts[0], null);
		return animation;
	}

	// Paints one element and returns the left, top, width and height of what it drew.
	String place(short data, int info) {
		// Offsets {0, 1} make one frame holding only this element.
		SpriteAnimation animation = animation(new short[] {data}, new int[] {info}, new int[] {0, 1});
		animation.setFrame(0);
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		animation.paint(g);
		int rgb[] = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// If nothing is drawn, the box stays inverted, and the width reads as -w.
		int left = w, top = h, right = -1, bottom = -1;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0) {
				left = Math.min(left, i % w);
				right = Math.max(right, i % w);
				top = Math.min(top, i / w);
				bottom = Math.max(bottom, i / w);
			}
		}
		return left + "," + top + "," + (right - left + 1) + "," + (bottom - top + 1);
	}

	@Test
	public void theScreenClearsAndPlaysTheProgramsAnimation() {
		Image image = Image.createImage(w, h);
		// Resets the shared animation, which earlier paints have advanced; each paint moves on one
		// frame, so red is drawn first and green next.
		program.currentFrame = 0;
		game.currentScreen.paint(image.getGraphics());
		assertEquals(RED, pixel(image, game.halfWidth - 30, game.halfHeight));
		assertEquals(RED, pixel(image, 12, 25));

		game.currentScreen.paint(image.getGraphics());
		assertEquals(GREEN, pixel(image, game.halfWidth - 10, game.halfHeight));
		assertEquals(GREEN, pixel(image, 12, 45));
		assertEquals(0, pixel(image, 12, 25));
	}

	@Test
	public void signsAndOriginsPlaceAnImage() {
		int hw = game.halfWidth, hh = game.halfHeight;
		// The cases expect origin 0 to measure from the top left, 2 from the centre and 3 from the
		// right and bottom, so -16 puts a 16-wide image flush with the edge.
		assertEquals("3,4,16,16", place(data(1, 0, 0, 0, 0, 0, 0), info(3, 4, 0)));
		assertEquals((hw + 5) + "," + (hh - 5) + ",16,16", place(data(1, 0, 2, 2, 0, 0, 0), info(5, -5, 0)));
		assertEquals((w - 16) + "," + (h - 16) + ",16,16", place(data(1, 0, 3, 3, 0, 0, 0), info(-16, -16, 0)));
	}

	@Test
	public void anchorsAndOverrideBitsMoveAnImage() {
		int hw = game.halfWidth, hh = game.halfHeight;
		// Anchor 2 moves the 24 by 16 image back by half its size, and anchor 3 by its full size.
		assertEquals((hw - 12) + "," + (hh - 8) + ",24,16", place(data(1, 0, 2, 2, 2, 2, 0), info(0, 0, 1)));
		assertEquals((hw - 24) + "," + (hh - 16) + ",24,16", place(data(1, 0, 2, 2, 3, 3, 0), info(0, 0, 1)));
		// With override 1 the expected left is hw - 16 despite x being 100; with override 2, y
		// gives way instead while x stays 100.
		assertEquals((hw - 16) + ",4,32,16", place(data(1, 0, 0, 0, 3, 0, 1), info(100, 4, 2)));
		assertEquals("100," + (hh - 16) + ",32,16", place(data(1, 0, 0, 0, 0, 3, 2), info(100, 4, 2)));
	}

	@Test
	public void aPartGetsItsFrameTransformAndPosition() {
		// Part frame 2 is green; transform 5 turns it a quarter, 16 wide and 8 high.
		assertEquals("20,30,16,8", place(data(0, 5, 0, 0, 0, 0, 0), info(20, 30, 2)));
	}

	// The frame each of the paints starts at.
	String frames(SpriteAnimation animation, int paints) {
		String seen = "";
		Image image = Image.createImage(w, h);
		for (int i = 0; i < paints; i++) {
			seen += animation.currentFrame + ",";
			animation.paint(image.getGraphics());
		}
		return seen;
	}

	@Test
	public void loopingWrapsToTheStartFrameWhileOtherwiseTheFrameHolds() {
		short data[] = {data(1, 0, 0, 0, 0, 0, 0), data(1, 0, 0, 0, 0, 0, 0), data(1, 0, 0, 0, 0, 0, 0)};
		int info[] = {info(0, 0, 0), info(0, 0, 1), info(0, 0, 2)};
		SpriteAnimation animation = animation(data, info, new int[] {0, 1, 2, 3});
		// The start frame, 1, goes in the high 16 bits and the end frame, 2, in the low 16.
		animation.setFrame((1 << 16) | 2);
		assertEquals("1,1,1,1,", frames(animation, 4));
		animation.looping = true;
		assertEquals("1,2,1,2,", frames(animation, 4));
	}

	@Test
	public void theLastFrameIsClampedToTheFramesNotTheElements() {
		short data[] = {data(1, 0, 0, 0, 0, 0, 0), data(1, 0, 0, 0, 0, 0, 0), data(0, 0, 0, 0, 0, 0, 0)};
		int info[] = {info(0, 0, 0), info(0, 0, 1), info(20, 20, 0)};
		SpriteAnimation animation = animation(data, info, new int[] {0, 1, 3});
		animation.looping = true;
		// Offsets {0, 1, 3} hold two frames, so 5 is clamped to 1 even though there are three
		// elements.
		animation.setFrame(5);
		assertEquals(1, animation.endFrame);
		assertEquals("0,1,0,1,", frames(animation, 4));
	}
}
