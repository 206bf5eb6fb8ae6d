/*
 * Tests of the canvas of a MIDlet that runs for real in headless MicroEmulator; one instance is
 * shared by every test class through startGame. The game thread is stopped, so each test calls the
 * canvas's key, size, show, hide and paint methods itself on the test thread. setUp clears the
 * overlay flag and all key masks so each test starts with no keys down. tearDown puts back the
 * GameScreen a test may have swapped for a recorder, and re-sends the canvas's real size, because
 * one test shrinks the shared sizes to 100 by 80.
 */
package selmetro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator and drives its canvas. */
public class ScreenCanvasTest {
	MainMidlet game;
	ScreenCanvas canvas;
	GameScreen screen;
	int lastReleased, lastWidth;

	// Starts the MIDlet once in this JVM and stops its game thread, so tests paint on their own.
	public static MainMidlet startGame() throws Exception {
		// Only the first call launches the emulator; later calls reuse the static instance that
		// MainMidlet's constructor stores.
		if (MainMidlet.midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"selmetro.core.MainMidlet"});
		}
		MainMidlet game = MainMidlet.midlet;
		// Waits up to 100 × 50 ms, five seconds, for startApp to make the canvas current.
		for (int i = 0; i < 100 && game.display.getCurrent() != game.canvas; i++) {
			Thread.sleep(50);
		}
		// Nulling gameThread ends run's loop at its next check, and 150 ms outlasts its 50 ms
		// sleep, so its last repaint is done before a test paints.
		game.gameThread = null;
		Thread.sleep(150);
		return game;
	}

	public static int pixel(Image image, int x, int y) {
		int rgb[] = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so pixels compare as plain 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	@Before
	public void setUp() throws Exception {
		game = startGame();
		canvas = game.canvas;
		screen = game.currentScreen;
		game.overlayActive = false;
		game.pressedKeys = game.releasedKeys = canvas.keyState = 0;
		game.anyKeyReleased = false;
	}

	@After
	public void tearDown() {
		game.currentScreen = screen;
		game.overlayActive = false;
		canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
	}

	@Test
	public void startShowsTheCanvasWithItsSizesAndAnActiveScreen() {
		assertSame(canvas, game.display.getCurrent());
		assertEquals(canvas.getWidth(), game.screenWidth);
		assertEquals(canvas.getHeight(), game.screenHeight);
		// The halves come from a shift, so an odd width such as 241 gives 120.
		assertEquals(canvas.getWidth() >> 1, game.halfWidth);
		assertEquals(canvas.getHeight() >> 1, game.halfHeight);
		assertTrue(screen.active);
		assertTrue(game.paintEnabled);
		assertNotNull(screen.animation);
	}

	@Test
	public void keysSetAndClearTheirMaskBits() {
		canvas.keyPressed(-1);
		canvas.keyPressed(114);
		canvas.keyPressed(6);
		// The test expects key -1 to set bit 0x1, 114 bit 0x400 and 6 bit 0x20 in both masks.
		assertEquals(0x1 | 0x400 | 0x20, canvas.keyState);
		assertEquals(0x1 | 0x400 | 0x20, game.pressedKeys);

		canvas.keyReleased(-1);
		assertEquals(0x400 | 0x20, canvas.keyState);
		// After a release, keyState loses the bit while pressedKeys keeps it.
		assertEquals(0x1 | 0x400 | 0x20, game.pressedKeys);

		game.anyKeyReleased = false;
		// 999 maps to no bit, yet the release still sets anyKeyReleased.
		canvas.keyReleased(999);
		assertEquals(0x400 | 0x20, canvas.keyState);
		assertTrue(game.anyKeyReleased);
	}

	GameScreen recorder() {
		// Overrides only the two hooks whose calls the tests must see; keyPressed stays real, so
		// cancel still raises the overlay.
		GameScreen recorder = new GameScreen(game) {
			public void keyReleased(int keyCode) {
				lastReleased = keyCode;
			}

			public void sizeChanged(int w, int h) {
				lastWidth = w;
			}
		};
		game.currentScreen = recorder;
		return recorder;
	}

	@Test
	public void anInactiveScreenGetsReleasesButNoPresses() {
		GameScreen recorder = recorder();
		recorder.active = false;
		// While the screen is inactive, the cancel press must not reach it, so the overlay stays
		// down; releases are still passed on.
		canvas.keyPressed(game.keyCodeCancel);
		assertFalse(game.overlayActive);
		canvas.keyReleased(-3);
		assertEquals(-3, lastReleased);

		recorder.active = true;
		canvas.keyPressed(game.keyCodeCancel);
		assertTrue(game.overlayActive);
	}

	@Test
	public void sizeChangeUpdatesTheSizesAndTellsTheScreen() {
		recorder();
		canvas.sizeChanged(100, 80);
		assertEquals(100, game.screenWidth);
		assertEquals(80, game.screenHeight);
		assertEquals(50, game.halfWidth);
		assertEquals(40, game.halfHeight);
		assertEquals(100, lastWidth);
	}

	@Test
	public void hideAndShowPauseAndResumeOnlyWhileCurrent() throws Exception {
		// showNotify starts a thread when none runs, and a second call keeps that same thread.
		canvas.showNotify();
		Thread thread = game.gameThread;
		assertTrue(thread.isAlive());
		canvas.showNotify();
		assertSame(thread, game.gameThread);

		canvas.hideNotify();
		assertNull(game.gameThread);
		assertTrue(game.overlayActive);

		// With another displayable current, hideNotify and showNotify are expected to do nothing;
		// the sleep gives the switch time to take effect.
		game.display.setCurrent(new javax.microedition.lcdui.Form("other"));
		Thread.sleep(200);
		game.overlayActive = false;
		canvas.hideNotify();
		assertFalse(game.overlayActive);
		canvas.showNotify();
		assertNull(game.gameThread);
		// The next test's startGame waits for the canvas and stops the thread again.
		game.display.setCurrent(canvas);
	}

	@Test
	public void theCancelKeyRaisesTheOverlayThatTakesTheNextPress() {
		canvas.keyPressed(game.keyCodeCancel);
		assertTrue(game.overlayActive);
		Image image = Image.createImage(game.screenWidth, game.screenHeight);
		canvas.paint(image.getGraphics());
		// 0x000040 is paintOverlay's background; after the overlay drops, GameScreen's black clear
		// shows at the same pixel.
		assertEquals(0x000040, pixel(image, 1, 1));

		// The cancel key again reaches the overlay, which drops, not the screen, which would raise it.
		canvas.keyPressed(game.keyCodeCancel);
		assertFalse(game.overlayActive);
		canvas.paint(image.getGraphics());
		assertEquals(0x000000, pixel(image, 1, 1));
	}
}
