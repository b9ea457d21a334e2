/*
 * Tests PetSpriteGifUtils, which slices a sprite sheet into frames with a transparent background
 * and encodes them as an animated GIF. It also splits a 2x2 grid image into cells, removes magenta
 * or neutral backgrounds, and picks seams between subjects. Test images are drawn in memory on a
 * magenta background, then passed to the byte-array entry points as PNG-encoded bytes. The alpha
 * and contains helpers read the results back through getRGB.
 */
package com.dravorio.common.utils.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

class PetSpriteGifUtilsTest {

	private static final Color MAGENTA = new Color(255, 0, 255);
	private static final Color ORANGE = new Color(230, 150, 40);
	private static final Color BLUE = new Color(40, 60, 200);

	@Test
	void buildSlicesSheetIntoTransparentFramesAndAnimatedGif() throws IOException {
		// 480x120 sheet: four 120-wide cells, each holding an orange circle 70 across at offset
		// 25.
		BufferedImage sheet = filled(480, 120, MAGENTA);
		Graphics2D graphics = sheet.createGraphics();
		graphics.setColor(ORANGE);
		for (int i = 0; i < 4; i++) {
			graphics.fillOval(i * 120 + 25, 25, 70, 70);
		}
		graphics.dispose();

		// Asks for four frames of 64x64.
		PetSpriteGifUtils.BuildResult result = PetSpriteGifUtils.build(png(sheet), 4, 64, 64, 100);

		assertEquals(4, result.getFrames().size());
		for (BufferedImage frame : result.getFrames()) {
			assertEquals(64, frame.getWidth());
			assertEquals(64, frame.getHeight());
			// Corners must be keyed to transparent, and the frame centre must land on the opaque
			// subject.
			assertEquals(0, alpha(frame, 0, 0));
			assertEquals(0, alpha(frame, 63, 63));
			assertEquals(255, alpha(frame, 32, 32));
		}
		// The GIF bytes are decoded with the ImageIO reader; getNumImages(true) scans the whole
		// stream to count frames.
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(result.getGifBytes()))) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(input);
			assertEquals(4, reader.getNumImages(true));
			for (int i = 0; i < 4; i++) {
				BufferedImage gifFrame = reader.read(i);
				assertEquals(64, gifFrame.getWidth());
				assertEquals(64, gifFrame.getHeight());
				// Transparency must survive GIF encoding, not just exist in the frame images.
				assertEquals(0, alpha(gifFrame, 0, 0));
				assertEquals(255, alpha(gifFrame, 32, 32));
			}
		}
	}

	@Test
	void splitGrid2x2GivesOddPixelToRightColumnAndBottomRow() throws IOException {
		// Odd sizes of 101x81 check the rounding: left and top cells get 50 and 40, right and
		// bottom cells get 51 and 41. Each cell holds a 20x16 orange block at offset (15, 12) from
		// its own corner, e.g. the right column starts at 50 and its block at 65.
		BufferedImage grid = filled(101, 81, MAGENTA);
		Graphics2D graphics = grid.createGraphics();
		graphics.setColor(ORANGE);
		graphics.fillRect(15, 12, 20, 16);
		graphics.fillRect(65, 12, 20, 16);
		graphics.fillRect(15, 52, 20, 16);
		graphics.fillRect(65, 52, 20, 16);
		graphics.dispose();

		List<byte[]> cells = PetSpriteGifUtils.splitGrid2x2AndRemoveBackground(png(grid));

		// Width and height in order: top-left, top-right, bottom-left, bottom-right.
		int[][] sizes = { { 50, 40 }, { 51, 40 }, { 50, 41 }, { 51, 41 } };
		assertEquals(4, cells.size());
		for (int i = 0; i < 4; i++) {
			BufferedImage cell = ImageIO.read(new ByteArrayInputStream(cells.get(i)));
			assertEquals(sizes[i][0], cell.getWidth());
			assertEquals(sizes[i][1], cell.getHeight());
			assertEquals(0, alpha(cell, 0, 0));
			// (25, 20) falls inside each cell's block, which spans (15..34, 12..27) in cell
			// coordinates.
			assertEquals(255, alpha(cell, 25, 20));
		}
	}

	@Test
	void removeBackgroundKeysColouredBackgroundButFloodFillsNeutralOne() {
		// A ring with background colour inside: the chroma key clears the inside too, the flood
		// fill from the border keeps it.
		BufferedImage magentaRing = ring(MAGENTA);
		// (2, 2) is outside the ring, (20, 32) lies on the blue band, and (32, 32) is the enclosed
		// centre.
		BufferedImage keyed = PetSpriteGifUtils.removeMagentaBackground(magentaRing);
		assertEquals(0, alpha(keyed, 2, 2));
		assertEquals(255, alpha(keyed, 20, 32));
		assertEquals(0, alpha(keyed, 32, 32));

		// White is neutral, so only background reachable from the border clears, and the enclosed
		// centre keeps its exact colour.
		BufferedImage filled = PetSpriteGifUtils.removeMagentaBackground(ring(Color.WHITE));
		assertEquals(0, alpha(filled, 2, 2));
		assertEquals(255, alpha(filled, 20, 32));
		assertEquals(Color.WHITE.getRGB(), filled.getRGB(32, 32));
	}

	@Test
	void buildAndSplitRejectBadInput() throws IOException {
		// A valid 40x20 image that holds nothing but magenta background.
		byte[] sheet = png(filled(40, 20, MAGENTA));
		// Empty bytes, a zero frame count, a zero frame width and undecodable bytes are each
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> PetSpriteGifUtils.build(new byte[0], 2, 32, 32, 100));
		assertThrows(IllegalArgumentException.class, () -> PetSpriteGifUtils.build(sheet, 0, 32, 32, 100));
		assertThrows(IllegalArgumentException.class, () -> PetSpriteGifUtils.build(sheet, 2, 0, 32, 100));
		assertThrows(IllegalArgumentException.class,
				() -> PetSpriteGifUtils.build("not an image".getBytes(), 2, 32, 32, 100));
		// The bytes decode, so this failure comes from finding no subject; the message is matched
		// by substring.
		IllegalArgumentException noSubject = assertThrows(IllegalArgumentException.class,
				() -> PetSpriteGifUtils.build(sheet, 2, 32, 32, 100));
		assertTrue(noSubject.getMessage().contains("未识别到宠物主体"));

		assertThrows(IllegalArgumentException.class, () -> PetSpriteGifUtils.splitGrid2x2AndRemoveBackground(new byte[0]));
		// A 1x1 image cannot be split into a 2x2 grid, and the error names the invalid size.
		IllegalArgumentException tooSmall = assertThrows(IllegalArgumentException.class,
				() -> PetSpriteGifUtils.splitGrid2x2AndRemoveBackground(png(filled(1, 1, MAGENTA))));
		assertTrue(tooSmall.getMessage().contains("尺寸不合法"));
	}

	@Test
	void buildSplitsAtRealGapsEvenWhenEqualSpacingWouldCutASubject() throws IOException {
		// The gap at 80..100 is far from the even split at 200, which runs through the blue subject.
		BufferedImage sheet = filled(400, 100, MAGENTA);
		// Orange spans x 10..79 and blue spans 100..389, leaving magenta 80..99 as the only real
		// gap.
		Graphics2D graphics = sheet.createGraphics();
		graphics.setColor(ORANGE);
		graphics.fillRect(10, 20, 70, 60);
		graphics.setColor(BLUE);
		graphics.fillRect(100, 20, 290, 60);
		graphics.dispose();

		List<BufferedImage> frames = PetSpriteGifUtils.build(png(sheet), 2, 100, 100, 100).getFrames();

		// contains needs an exact ARGB match, so each frame must keep at least one pixel in its
		// subject's original colour.
		assertTrue(contains(frames.get(0), ORANGE));
		assertFalse(contains(frames.get(0), BLUE));
		assertTrue(contains(frames.get(1), BLUE));
		assertFalse(contains(frames.get(1), ORANGE));
	}

	@Test
	void adaptiveSeamsTakeEmptiestColumnNearEvenSplit() {
		// 400x10, fully opaque, so every column scores the same.
		BufferedImage opaque = filled(400, 10, ORANGE);
		// All columns equal: the seam is the even split.
		assertEquals(List.of(200), PetSpriteGifUtils.resolveAdaptiveSeams(opaque, 2));
		// An empty band inside the search window wins over the even split. The score sums three
		// columns, so the seam lands at the band's centre.
		for (int x = 239; x <= 241; x++) {
			for (int y = 0; y < 10; y++) {
				// Value 0 is fully transparent black, which empties columns 239 to 241 across the
				// whole height.
				opaque.setRGB(x, y, 0);
			}
		}
		assertEquals(List.of(240), PetSpriteGifUtils.resolveAdaptiveSeams(opaque, 2));
		// Too narrow for the spacing: seams fall back to the even split, one column apart.
		assertEquals(List.of(1, 2), PetSpriteGifUtils.resolveAdaptiveSeams(filled(2, 2, ORANGE), 3));
	}

	private static BufferedImage ring(Color background) {
		// A blue square over (16..47, 16..47) with a background-coloured centre over (24..39,
		// 24..39). The centre never touches the border, so keying and flood fill treat it
		// differently.
		BufferedImage image = filled(64, 64, background);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(BLUE);
		graphics.fillRect(16, 16, 32, 32);
		graphics.setColor(background);
		graphics.fillRect(24, 24, 16, 16);
		graphics.dispose();
		return image;
	}

	private static BufferedImage filled(int width, int height, Color color) {
		// TYPE_INT_ARGB, so results and inputs share an alpha channel that alpha can read.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		return image;
	}

	/**
	 * The comparison includes alpha; Color.getRGB is fully opaque here, so only opaque pixels can
	 * match.
	 */
	private static boolean contains(BufferedImage image, Color color) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) == color.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	private static int alpha(BufferedImage image, int x, int y) {
		// The unsigned shift yields 0..255; a signed shift would turn an alpha of 255 into -1.
		return image.getRGB(x, y) >>> 24;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG keeps the alpha channel, so transparent pixels in the drawn image survive encoding.
		ImageIO.write(image, "png", output);
		return output.toByteArray();
	}
}
