/*
 * Plays frame-based animations from packed tables: frameOffsets marks where each frame's elements
 * sit in the parallel arrays frameData (16-bit flags) and frameInfo (32-bit position and index).
 * setFrame selects a range of frames and needs frameOffsets already set. paint decodes each
 * element of the current frame. It then either draws an image frame from one of two Frame slots or
 * positions and paints one of two Part slots, and it advances the frame when looping.
 * Screen-relative origins and centring use the game's screen size fields.
 */
package selmetro.util;

import javax.microedition.lcdui.Graphics;
import selmetro.core.MainMidlet;

public class SpriteAnimation {
	public MainMidlet game;
	/**
	 * -1 means no range has been selected, and paint draws nothing.
	 */
	public int frameIndex = -1;

	public int x, y;
	/**
	 * Scratch fields rewritten for every element that paint decodes.
	 */
	public byte xSign, ySign, typeFlag, transform, xOrigin, yOrigin, xAnchor, yAnchor, override;
	public short imageIndex;
	public byte slot;
	public int currentFrame, baseX, packedData;
	public short startFrame, endFrame;
	public boolean looping, dirty;
	public static boolean debugEnabled = false;
	public static int instanceCount = 0;

	public short frameData[];
	/**
	 * Frame f's elements occupy indices frameOffsets[f] to frameOffsets[f+1]-1, so the array holds
	 * one more entry than there are frames.
	 */
	public int frameOffsets[];
	public int frameInfo[];

	public Part parts[];
	public Frame images[];

	public SpriteAnimation(MainMidlet game) {
		this.game = game;
		looping = false;
		dirty = false;
	}

	public void setImages(Frame image0, Frame image1) {
		if (images == null) {
			images = new Frame[2];
		}
		images[0] = image0;
		images[1] = image1;
		dirty = true;
	}

	/**
	 * Both parts are deactivated here and again at the start of every paint.
	 */
	public void setParts(Part part0, Part part1) {
		if (parts == null) {
			parts = new Part[2];
		}
		parts[0] = part0;
		parts[1] = part1;
		if (part0 != null) {
			part0.setActive(false);
		}
		if (part1 != null) {
			part1.setActive(false);
		}
		dirty = true;
	}

	// High 16 bits: first frame, low 16 bits: last frame.
	public void setFrame(int frame) throws IllegalArgumentException {
		// Passing the current value keeps the range and the playback position, but still marks the
		// animation dirty.
		if (frame != frameIndex) {
			// Example: 0x00030007 gives startFrame 3 and endFrame 7.
			startFrame = (short) ((frame & 0xFFFF0000) >> 16);
			endFrame = (short) (frame & 0x0000FFFF);
			currentFrame = startFrame;
			frameIndex = frame;
			// The last frame is clamped to the last frame of frameOffsets, so frameOffsets must be
			// set before this call.
			if (endFrame >= frameOffsets.length - 1) {
				// Example: with 10 offsets (frames 0 to 8), an endFrame of 12 becomes 8.
				endFrame = (short) (frameOffsets.length - 2);
			}
		}
		dirty = true;
	}

	public void setFlag(boolean flag) {
	}

	public void paint(Graphics g) throws IllegalArgumentException {
		if (frameIndex == -1) {
			return;
		}
		if (frameInfo == null) {
			return;
		}
		if (currentFrame < 0 || currentFrame >= frameOffsets.length - 1) {
			return;
		}

		Frame image = null;
		Part part = null;
		byte lastImageSlot = -1;
		byte lastPartSlot = -1;
		int j = 0, len = 0, offset = 0;

		if (parts != null) {
			if (parts[0] != null) {
				parts[0].setActive(false);
			}
			if (parts[1] != null) {
				parts[1].setActive(false);
			}
		}

		offset = frameOffsets[currentFrame];
		// Example: offsets[2] = 5 and offsets[3] = 9 give elements 5 to 8, four in all.
		len = frameOffsets[currentFrame + 1] - offset;

		for (j = 0; j < len; j++) {
			packedData = frameData[offset + j];

			typeFlag = (byte) ((packedData & 0x8000) >> 15); // 1000 0000 0000 0000
			transform = (byte) ((packedData & 0x7000) >> 12); // 0111 0000 0000 0000
			xOrigin = (byte) ((packedData & 0x0C00) >> 10); // 0000 1100 0000 0000
			yOrigin = (byte) ((packedData & 0x0300) >> 8); // 0000 0011 0000 0000
			xAnchor = (byte) ((packedData & 0x00C0) >> 6); // 0000 0000 1100 0000
			yAnchor = (byte) ((packedData & 0x0030) >> 4); // 0000 0000 0011 0000
			override = (byte) ((packedData & 0x000F) >> 0); // 0000 0000 0000 1111

			packedData = frameInfo[offset + j];

			// Both magnitudes range from 0 to 511. The sign fields come out as 0 or -1 because of
			// the arithmetic shift, and only the zero test is used, so a clear sign bit makes the
			// value negative.
			x = (packedData & 0x7FC00000) >> 22; // 01111111 11000000 00000000 00000000
			xSign = (byte) ((packedData & 0x80000000) >> 31); // 10000000 00000000 00000000 00000000
			if (xSign == 0) {
				x = -x;
			}
			y = (packedData & 0x001FF800) >> 12; // 00000000 00011111 11111000 00000000
			ySign = (byte) ((packedData & 0x00200000) >> 21); // 00000000 00100000 00000000 00000000
			if (ySign == 0) {
				y = -y;
			}
			// A 10-bit index, 0 to 1023, used for game.imageIds or as a part frame; slot picks
			// entry 0 or 1.
			imageIndex = (short) ((packedData & 0x000007FE) >> 1); // 00000000 00000000 00000111 11111110
			slot = (byte) ((packedData & 0x00000001) >> 0); // 00000000 00000000 00000000 00000001

			// An origin of 2 adds half the screen width or height, and 3 adds all of it.
			if (xOrigin == 2) {
				x += game.halfWidth;
			}
			if (xOrigin == 3) {
				x += game.screenWidth;
			}
			if (yOrigin == 2) {
				y += game.halfHeight;
			}
			if (yOrigin == 3) {
				y += game.screenHeight;
			}

			// Output
			if (typeFlag == 1) {
				// Image
				if ((images != null) && (game.imageIds != null)) {
					// Caches the slot lookup. slot is 0 or 1.
					if (lastImageSlot != slot) {
						lastImageSlot = slot;
						image = images[lastImageSlot];
					}
					if (image != null) {
						// Anchor 2 moves x left by half the frame width and anchor 3 by the full
						// width; e.g. width 40 with anchor 2 subtracts 20.
						if (xAnchor == 2) {
							x -= (image.getFrameWidth(game.imageIds[imageIndex]) >> 1);
						}
						else if (xAnchor == 3) {
							x -= (image.getFrameWidth(game.imageIds[imageIndex]));
						}
						if (yAnchor == 2) {
							y -= (image.frameHeight >> 1);
						}
						else if (yAnchor == 3) {
							y -= (image.frameHeight);
						}

						// These override bits replace the anchored position outright; bit 2 puts
						// the frame's bottom edge at the screen's middle.
						if ((override & 1) > 0) {
							x = game.halfWidth - image.getFrameWidth(game.imageIds[imageIndex]) / 2;
						}
						if ((override & 2) > 0) {
							y = game.halfHeight - image.frameHeight;
						}

						// Centre images 977..1000 horizontally while the screen is in state 4
						if (game.currentScreen.state == 4 
								&& (imageIndex >= 977) && (imageIndex <= 1000)) {
							x = (game.screenWidth - image.getFrameWidth(game.imageIds[imageIndex])) / 2;
						}
						if (imageIndex == 656) {
							y += -8;
						} else if (imageIndex == 657) {
							y += 8;
						}
						// These fixed-index adjustments run after the override bits, so they take
						// precedence over them.
						if ((imageIndex >= 755) &&   (imageIndex <= 762)) {
							x = game.screenWidth - image.getFrameWidth(game.imageIds[imageIndex]) - 2;
						} else if ((imageIndex >= 636) && (imageIndex <= 638)) {
							x = 0;
						}
						// offsetX is added only when drawing and plays no part in anchoring or
						// centring.
						image.drawFrame(g, game.imageIds[imageIndex], x + image.offsetX, y);
					}
				}
			}
			else if (typeFlag == 0) {
				// Part
				if (lastPartSlot != slot) {
					lastPartSlot = slot;
					part = parts[lastPartSlot];
				}
				if (part != null) {
					// For parts the index field is used as a frame number, and transform is
					// applied only here.
					part.setFrame(imageIndex);
					part.setTransform(transform);
					part.setPosition(x, y);
					part.paint(g);
				}
			}
		}
		// Example: with start 3 and end 5 the sequence is 3, 4, 5, 3; without looping the same
		// frame is drawn every time.
		if (looping) {
			currentFrame++;
			if (currentFrame > endFrame) {
				currentFrame = startFrame;
			}
		}
		dirty = false;
	}
}
