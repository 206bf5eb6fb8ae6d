/*
 * A full-screen MIDP canvas that passes display events on to the game object. It stores the screen
 * size and half size on the game and keeps an off-screen image when the platform does not
 * double-buffer. It tracks held keys as bitmasks and routes key and paint calls to the overlay
 * while one is active, or else to the current screen. Key codes are copied from the game by
 * loadKeyCodes, and the bit updates compare against those copies, which the constructor fills
 * last. Visibility changes pause or restart the midlet only while this canvas is the current
 * displayable.
 */
package selmetro.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenCanvas extends Canvas {
	public MainMidlet game = null;
	/**
	 * Allocated only when the platform does not double-buffer; while it is non-null, paint draws
	 * into bufferGraphics and copies the result to screenGraphics.
	 */
	public Image buffer = null;
	public Graphics bufferGraphics = null,
			screenGraphics = null;
	public String label = "";
	public int keyUp, keyDown, keyLeft, keyRight, keyFire,
			keyAltLeft, keyAltRight, keyAltUp,
			keyCancel,
			keyNum0, keyNum1, keyNum2, keyNum3,
			keyNum4, keyNum5, keyNum6, keyNum7,
			keyNum8, keyNum9,
			keyStar, keyPound;
	/**
	 * Canvas-local copy of the held-key mask, with the same bit layout as game.pressedKeys.
	 */
	public int keyState;

	public ScreenCanvas(MainMidlet game) {
		this.game = game;
		// Full-screen mode is requested before the size is read, so the stored width and height
		// are taken after that change.
		setFullScreenMode(true);
		this.game.screenWidth = getWidth();
		this.game.screenHeight = getHeight();

		// Shift by one halves with truncation, e.g. 240 gives 120 and 177 gives 88.
		this.game.halfWidth = this.game.screenWidth >> 1;
		this.game.halfHeight = this.game.screenHeight >> 1;

		// Called directly so the off-screen buffer exists before the first paint, whether or not
		// the platform ever sends a size event.
		sizeChanged(this.game.screenWidth, this.game.screenHeight);

		loadKeyCodes();

	}

	/**
	 * The canvas keeps copies, so this must be called again whenever the game's key codes change.
	 */
	public void loadKeyCodes() {
		keyUp = game.keyCodeUp;
		keyDown = game.keyCodeDown;
		keyLeft = game.keyCodeLeft;
		keyRight = game.keyCodeRight;
		keyFire = game.keyCodeFire;
		keyAltLeft = game.keyCodeAltLeft;
		keyAltRight = game.keyCodeAltRight;
		keyAltUp = game.keyCodeAltUp;
		keyCancel = game.keyCodeCancel;

		keyNum0 = game.keyCodeNum0;
		keyNum1 = game.keyCodeNum1;
		keyNum2 = game.keyCodeNum2;
		keyNum3 = game.keyCodeNum3;
		keyNum4 = game.keyCodeNum4;
		keyNum5 = game.keyCodeNum5;
		keyNum6 = game.keyCodeNum6;
		keyNum7 = game.keyCodeNum7;
		keyNum8 = game.keyCodeNum8;
		keyNum9 = game.keyCodeNum9;
		keyStar = game.keyCodeStar;
		keyPound = game.keyCodePound;
	}

	public void hideNotify() {
		System.out.println("hhhh in hidenotify");
		if (game.display.getCurrent() == this) {
			game.midlet.pauseApp();
		}
	}

	public void showNotify() {
		System.out.println("hhhh in shownotify");
		if (game.display.getCurrent() == this) {
			game.midlet.startApp();
		}
	}

	public void sizeChanged(int w, int h) {
		this.game.screenWidth = w;
		this.game.screenHeight = h;

		this.game.halfWidth = w >> 1;
		this.game.halfHeight = h >> 1;

		// The buffer is replaced only when the size differs; the same size keeps the existing
		// image and whatever it holds.
		if (!isDoubleBuffered()) {
			if (buffer == null
					|| (w != buffer.getWidth())
					|| (h != buffer.getHeight())) {
				buffer = Image.createImage(this.game.screenWidth, this.game.screenHeight);
				bufferGraphics = buffer.getGraphics();

			}
		}

		// Skipped while no screen is set, so it is safe during construction.
		if (game.currentScreen != null) {
			game.currentScreen.sizeChanged(w, h);
		}
	}

	public void keyPressed(int keyCode) {
		// Both masks are updated before dispatch, so a handler already sees the new key as held.
		game.pressedKeys = updateKeyPressed(keyCode, game.pressedKeys);
		keyState = updateKeyPressed(keyCode, keyState);

		// The overlay takes priority; the current screen gets presses only while it is active.
		if (game != null
				&& game.overlayActive) {
			game.overlayKeyPressed(keyCode);
		} else if (game != null 
				&& game.currentScreen != null
				&& game.currentScreen.active) {
			game.currentScreen.keyPressed(keyCode);
		}
	}

	// One bit per key: up, down, left, right, fire, alt left, alt right,
	// alt up, cancel, then 0-9, star and pound.
	public int updateKeyPressed(int keyCode, int k) {
		// The first matching branch wins and sets its bit only if it is clear, so a repeated press
		// of a held key returns k unchanged. Alt left and alt right also match their negated
		// codes, and each number key, star and pound also match one extra fixed code. Example: k =
		// 0x5 (up and left) with keyCode == keyDown gives 0x7.
		if (keyCode == keyUp
				&& (k & 0x1) == 0) {
			k |= 0x1;
		} else if (keyCode == keyDown
				&& (k & 0x2) == 0) {
			k |= 0x2;
		} else if (keyCode == keyLeft
				&& (k & 0x4) == 0) {
			k |= 0x4;
		} else if (keyCode == keyRight
				&& (k & 0x8) == 0) {
			k |= 0x8;
		} else if (keyCode == keyFire
				&& (k & 0x10) == 0) {
			k |= 0x10;
		} else if ((keyCode == keyAltLeft
				|| keyCode == -keyAltLeft)
				&& (k & 0x20) == 0) {
			k |= 0x20;
		} else if ((keyCode == keyAltRight
				|| keyCode == -keyAltRight)
				&& (k & 0x40) == 0) {
			k |= 0x40;
		} else if (keyCode == keyAltUp
				&& (k & 0x80) == 0) {
			k |= 0x80;
		} else if (keyCode == keyCancel
				&& (k & 0x100) == 0) {
			k |= 0x100;
		} else if ((keyCode == keyNum0
				|| keyCode == 109) && (k & 0x200) == 0) {
			k |= 0x200;
		} else if ((keyCode == keyNum1
				|| keyCode == 114) && (k & 0x400) == 0) {
			k |= 0x400;
		} else if ((keyCode == keyNum2
				|| keyCode == 116) && (k & 0x800) == 0) {
			k |= 0x800;
		} else if ((keyCode == keyNum3
				|| keyCode == 121) && (k & 0x1000) == 0) {
			k |= 0x1000;
		} else if ((keyCode == keyNum4
				|| keyCode == 102) && (k & 0x2000) == 0) {
			k |= 0x2000;
		} else if ((keyCode == keyNum5
				|| keyCode == 103) && (k & 0x4000) == 0) {
			k |= 0x4000;
		} else if ((keyCode == keyNum6
				|| keyCode == 104) && (k & 0x8000) == 0) {
			k |= 0x8000;
		} else if ((keyCode == keyNum7
				|| keyCode == 118) && (k & 0x10000) == 0) {
			k |= 0x10000;
		} else if ((keyCode == keyNum8
				|| keyCode == 98) && (k & 0x20000) == 0) {
			k |= 0x20000;
		} else if ((keyCode == keyNum9
				|| keyCode == 110) && (k & 0x40000) == 0) {
			k |= 0x40000;
		} else if ((keyCode == keyStar
				|| keyCode == 117) && (k & 0x80000) == 0) {
			k |= 0x80000;
		} else if ((keyCode == keyPound
				|| keyCode == 106) && (k & 0x100000) == 0) {
			k |= 0x100000;
		}
		// An unrecognised code leaves the mask as it was.
		return k;
	}

	public void keyReleased(int keyCode) {
		// Set for every release, even one that matches no known key.
		game.anyKeyReleased = true;
		game.releasedKeys = updateKeyReleased(keyCode, game.releasedKeys);
		keyState = updateKeyReleased(keyCode, keyState);

		// Unlike presses, releases reach the current screen even when it is not active.
		if (game != null
				&& game.overlayActive) {
			game.overlayKeyReleased(keyCode);
		} else if (game != null 
				&& game.currentScreen != null) {
			game.currentScreen.keyReleased(keyCode);
		}
	}

	public int updateKeyReleased(int keyCode, int k) {
		// XOR acts as a clear here because each branch first checks that the bit is set; releasing
		// a key that is not held changes nothing. Example: k = 0x7 with keyCode == keyDown gives
		// 0x5.
		if (keyCode == keyUp
				&& (k & 0x1) > 0) {
			k ^= 0x1;
		} else if (keyCode == keyDown
				&& (k & 0x2) > 0) {
			k ^= 0x2;
		} else if (keyCode == keyLeft
				&& (k & 0x4) > 0) {
			k ^= 0x4;
		} else if (keyCode == keyRight
				&& (k & 0x8) > 0) {
			k ^= 0x8;
		} else if (keyCode == keyFire
				&& (k & 0x10) > 0) {
			k ^= 0x10;
		} else if ((keyCode == keyAltLeft
				|| keyCode == -keyAltLeft)
				&& (k & 0x20) > 0) {
			k ^= 0x20;
		} else if ((keyCode == keyAltRight
				|| keyCode == -keyAltRight)
				&& (k & 0x40) > 0) {
			k ^= 0x40;
		} else if (keyCode == keyAltUp
				&& (k & 0x80) > 0) {
			k ^= 0x80;
		} else if (keyCode == keyCancel
				&& (k & 0x100) > 0) {
			k ^= 0x100;
		} else if ((keyCode == keyNum0
				|| keyCode == 109) && (k & 0x200) > 0) {
			k ^= 0x200;
		} else if ((keyCode == keyNum1
				|| keyCode == 114) && (k & 0x400) > 0) {
			k ^= 0x400;
		} else if ((keyCode == keyNum2
				|| keyCode == 116) && (k & 0x800) > 0) {
			k ^= 0x800;
		} else if ((keyCode == keyNum3
				|| keyCode == 121) && (k & 0x1000) > 0) {
			k ^= 0x1000;
		} else if ((keyCode == keyNum4
				|| keyCode == 102) && (k & 0x2000) > 0) {
			k ^= 0x2000;
		} else if ((keyCode == keyNum5
				|| keyCode == 103) && (k & 0x4000) > 0) {
			k ^= 0x4000;
		} else if ((keyCode == keyNum6
				|| keyCode == 104) && (k & 0x8000) > 0) {
			k ^= 0x8000;
		} else if ((keyCode == keyNum7
				|| keyCode == 118) && (k & 0x10000) > 0) {
			k ^= 0x10000;
		} else if ((keyCode == keyNum8
				|| keyCode == 98) && (k & 0x20000) > 0) {
			k ^= 0x20000;
		} else if ((keyCode == keyNum9
				|| keyCode == 110) && (k & 0x40000) > 0) {
			k ^= 0x40000;
		} else if ((keyCode == keyStar
				|| keyCode == 117) && (k & 0x80000) > 0) {
			k ^= 0x80000;
		} else if ((keyCode == keyPound
				|| keyCode == 106) && (k & 0x100000) > 0) {
			k ^= 0x100000;
		}
		return k;
	}

	public void paint(Graphics g) {
		if (g != null) {
			if(buffer != null) {
				// The real graphics context is kept so the finished buffer can be copied onto it
				// in a single drawImage at the end.
				screenGraphics = g;
				g = bufferGraphics;
			}

			// When painting is disabled nothing new is drawn, but the buffer is still copied, so
			// the previous frame is shown again.
			if (game.paintEnabled) {
				// overlayPainting alone is enough to route painting to the overlay, even when
				// overlayActive is false.
				if (game.overlayActive
						|| game.overlayPainting) {
					game.paintOverlay(g);
				} else if (game.currentScreen != null 
						&& game.currentScreen.active) {
					game.currentScreen.paint(g);
				}
			}

			if(buffer != null) {
				screenGraphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
