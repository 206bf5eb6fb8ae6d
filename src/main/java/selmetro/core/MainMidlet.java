package selmetro.core;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import selmetro.util.Frame;
import selmetro.util.Part;
import selmetro.util.SpriteAnimation;

/**
 * The MIDlet the phone starts. It holds the game's shared state, runs the thread that repaints the
 * canvas, and draws the pause overlay.
 */
public class MainMidlet extends MIDlet implements Runnable {
	public static MainMidlet midlet = null;
	public Display display = null;
	public ScreenCanvas canvas = null;
	public GameScreen currentScreen = null;
	public Thread gameThread = null;
	public int screenWidth, screenHeight, halfWidth, halfHeight;
	public int imageIds[];
	public int keyCodeUp = -1, keyCodeDown = -2, keyCodeLeft = -3, keyCodeRight = -4,
			keyCodeFire = -5, keyCodeAltLeft = -6, keyCodeAltRight = -7, keyCodeAltUp,
			keyCodeCancel = -8,
			keyCodeNum0 = Canvas.KEY_NUM0, keyCodeNum1 = Canvas.KEY_NUM1,
			keyCodeNum2 = Canvas.KEY_NUM2, keyCodeNum3 = Canvas.KEY_NUM3,
			keyCodeNum4 = Canvas.KEY_NUM4, keyCodeNum5 = Canvas.KEY_NUM5,
			keyCodeNum6 = Canvas.KEY_NUM6, keyCodeNum7 = Canvas.KEY_NUM7,
			keyCodeNum8 = Canvas.KEY_NUM8, keyCodeNum9 = Canvas.KEY_NUM9,
			keyCodeStar = Canvas.KEY_STAR, keyCodePound = Canvas.KEY_POUND;
	public int pressedKeys, releasedKeys;
	public boolean anyKeyReleased, overlayActive, overlayPainting, paintEnabled;

	public MainMidlet() {
		midlet = this;
	}

	public void startApp() {
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new ScreenCanvas(this);
			currentScreen = new GameScreen(this);
			currentScreen.animation = loadAnimation();
			currentScreen.active = true;
			paintEnabled = true;
			display.setCurrent(canvas);
		}
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void pauseApp() {
		gameThread = null;
		overlayActive = true;
	}

	public void destroyApp(boolean unconditional) {
		gameThread = null;
	}

	// Repaints the canvas about 20 times a second until pauseApp or destroyApp drops this thread.
	public void run() {
		while (gameThread == Thread.currentThread()) {
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Reads /anim.dat (layout in the README) into imageIds and a SpriteAnimation that draws
	 * /anim.png as one Frame, cut by the file's image offsets, and as one Part.
	 */
	public SpriteAnimation loadAnimation() {
		SpriteAnimation animation = new SpriteAnimation(this);
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/anim.dat"));
			Image image = Image.createImage("/anim.png");
			Frame frame = new Frame(image, readShorts(in));
			imageIds = readShorts(in);
			int partWidth = in.readShort();
			animation.frameOffsets = readShorts(in);
			int count = in.readShort();
			animation.frameData = new short[count];
			animation.frameInfo = new int[count];
			for (int i = 0; i < count; i++) {
				animation.frameData[i] = in.readShort();
				animation.frameInfo[i] = in.readInt();
			}
			in.close();
			animation.setImages(frame, null);
			animation.setParts(new Part(image, partWidth, frame.frameHeight), null);
			// Plays every frame of the file, from the first to the last, over and over.
			animation.setFrame(animation.frameOffsets.length - 2);
			animation.looping = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return animation;
	}

	// A count, then that many shorts.
	public static int[] readShorts(DataInputStream in) throws IOException {
		int values[] = new int[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public void paintOverlay(Graphics g) {
		g.setColor(0x000040);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("Paused", halfWidth, halfHeight, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void overlayKeyPressed(int keyCode) {
		overlayActive = false;
	}

	// The overlay keeps no key state, so a release on it does nothing.
	public void overlayKeyReleased(int keyCode) {
	}
}
