/*
 * Turns one sprite-sheet image into transparent frames and a looping animated GIF, and separately
 * cuts a 2x2 sheet into four transparent PNGs. build reads the bytes and removes the background
 * colour sampled from the image border. A near-grey background is flood-filled from the edges; any
 * other is keyed per pixel by colour distance and channel dominance. The sheet is then cut into
 * frameCount columns, either at detected transparent gaps or at adaptive low-content seams, and
 * each slice keeps only its main opaque subject plus large or nearby pieces. Every slice is scaled
 * by one shared content box so the frames line up, then encoded with a transparent colour no frame
 * pixel uses.
 */
package com.dravorio.common.utils.gif;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import com.madgag.gif.fmsware.AnimatedGifEncoder;

/**
 * Slices AI-generated pet sprite sheets and builds transparent GIF frames.
 */
public class PetSpriteGifUtils {

	/**
	 * Fallback background returned when the border yields no opaque sample.
	 */
	private static final int MAGENTA_RGB = 0xFFFF00FF;
	/**
	 * Per-channel tolerance around pure magenta, applied even when the detected background is
	 * another colour.
	 */
	private static final int DEFAULT_BACKGROUND_TOLERANCE = 55;
	/**
	 * Euclidean RGB radius around the detected background within which a pixel counts as
	 * background-like.
	 */
	private static final int DETECTED_BACKGROUND_TOLERANCE = 88;
	/**
	 * Largest max-minus-min channel spread for which the detected background is treated as neutral
	 * and removed by flood fill.
	 */
	private static final int NEUTRAL_BACKGROUND_MAX_SPREAD = 30;
	/**
	 * Euclidean radius for flood-filling neutral background; also the max-channel distance at
	 * which neutralSoftAlpha reaches 0.
	 */
	private static final int NEUTRAL_BACKGROUND_TOLERANCE = 46;
	private static final int NEUTRAL_SOFT_EDGE_TOLERANCE = 86;
	/**
	 * softAlpha ramps from 0 at this max-channel distance to 255 at SOFT_OPAQUE_THRESHOLD.
	 */
	private static final int SOFT_TRANSPARENT_THRESHOLD = 12;
	private static final int SOFT_OPAQUE_THRESHOLD = 96;
	/**
	 * A weakest-key-channel minus strongest-other-channel margin at or above this marks a pixel as
	 * key coloured.
	 */
	private static final int KEY_DOMINANCE_THRESHOLD = 16;
	/**
	 * Computed alpha at or below this is written as a fully transparent zero pixel.
	 */
	private static final int ALPHA_NOISE_FLOOR = 8;
	/**
	 * Alpha below this becomes the GIF transparent colour; anything else is drawn fully opaque.
	 */
	private static final int GIF_ALPHA_THRESHOLD = 96;
	private static final int EDGE_SAMPLE_STEP = 4;
	/**
	 * Border samples are grouped into 16 levels per channel before the most common group is
	 * averaged.
	 */
	private static final int COLOR_BUCKET_SIZE = 16;
	private static final int UNION_PADDING = 8;
	private static final int COMPONENT_NEAR_PADDING = 14;
	/**
	 * A secondary component is kept outright if its area is at least this share of the main one.
	 */
	private static final double COMPONENT_KEEP_AREA_RATIO = 0.12D;
	private static final double COMPONENT_NEAR_MIN_AREA_RATIO = 0.001D;
	/**
	 * Share of slice width, on each side, in which a non-main component counts as a fragment of a
	 * neighbouring frame.
	 */
	private static final double HORIZONTAL_BORDER_GUARD_RATIO = 0.02D;

	private PetSpriteGifUtils() {}

	/**
	 * Throws IllegalArgumentException on empty bytes, non-positive frame or cell sizes, unreadable
	 * images or sheets with no opaque subject. The result holds frameCount ARGB frames of exactly
	 * cellWidth x cellHeight plus the GIF bytes.
	 */
	public static BuildResult build(byte[] sourceImageBytes, int frameCount, int cellWidth, int cellHeight, int delayMillis) {
		if (sourceImageBytes == null || sourceImageBytes.length == 0) {
			throw new IllegalArgumentException("AI生成图片内容为空");
		}
		if (frameCount <= 0 || cellWidth <= 0 || cellHeight <= 0) {
			throw new IllegalArgumentException("帧参数不合法");
		}
		BufferedImage source = readImage(sourceImageBytes);
		// Both splitting branches yield exactly frameCount slices.
		List<BufferedImage> slices = splitAndRemoveBackground(source, frameCount);
		// The layout is computed from all slices before any is rendered, so every frame gets the
		// same scale factor.
		RenderLayout renderLayout = resolveRenderLayout(slices);
		List<BufferedImage> frames = new ArrayList<>();
		for (BufferedImage slice : slices) {
			frames.add(renderFrame(slice, renderLayout, cellWidth, cellHeight));
		}
		BuildResult result = new BuildResult();
		result.setFrames(frames);
		result.setGifBytes(writeGif(frames, delayMillis));
		return result;
	}

	/**
	 * Each quarter gets its own background detection and removal, with no gap detection or subject
	 * filtering. An odd size gives the extra pixel to the right column or bottom row: width 1025
	 * gives a left width of 512 and a right width of 513.
	 */
	public static List<byte[]> splitGrid2x2AndRemoveBackground(byte[] sourceImageBytes) {
		if (sourceImageBytes == null || sourceImageBytes.length == 0) {
			throw new IllegalArgumentException("AI生成图片内容为空");
		}
		BufferedImage source = readImage(sourceImageBytes);
		int cellWidth = source.getWidth() / 2;
		int cellHeight = source.getHeight() / 2;
		if (cellWidth <= 0 || cellHeight <= 0) {
			throw new IllegalArgumentException("AI生成图片尺寸不合法");
		}
		List<byte[]> result = new ArrayList<>();
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int x = col * cellWidth;
				int y = row * cellHeight;
				int width = col == 1 ? source.getWidth() - x : cellWidth;
				int height = row == 1 ? source.getHeight() - y : cellHeight;
				BufferedImage slice = crop(source, new Rectangle(x, y, width, height));
				BufferedImage transparent = removeMagentaBackground(slice);
				result.add(writePng(transparent));
			}
		}
		return result;
	}

	/**
	 * ImageIO.read returns null when no reader recognises the format, so that case is reported the
	 * same way as an I/O failure.
	 */
	private static BufferedImage readImage(byte[] bytes) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null) {
				throw new IllegalArgumentException("AI生成图片读取失败");
			}
			return image;
		} catch (IOException e) {
			throw new IllegalArgumentException("AI生成图片读取失败", e);
		}
	}

	private static byte[] writePng(BufferedImage image) {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			ImageIO.write(image, "png", outputStream);
			return outputStream.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("PNG图片写入失败", e);
		}
	}

	/**
	 * The background is removed once on the whole sheet, so the colour is sampled from the sheet
	 * border rather than from each slice's cut edges. Gap-based bounds are used only if they give
	 * exactly frameCount runs; otherwise the sheet is cut at adaptive seams.
	 */
	private static List<BufferedImage> splitAndRemoveBackground(BufferedImage source, int frameCount) {
		List<BufferedImage> result = new ArrayList<>();
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		BufferedImage transparentSource = removeMagentaBackground(source);
		List<Rectangle> detectedFrameBounds = detectFrameBounds(transparentSource, frameCount);
		if (detectedFrameBounds.size() == frameCount) {
			for (Rectangle bounds : detectedFrameBounds) {
				result.add(keepMainSubject(crop(transparentSource, bounds)));
			}
			return result;
		}
		List<Integer> adaptiveSeams = resolveAdaptiveSeams(transparentSource, frameCount);
		for (int i = 0; i < frameCount; i++) {
			int startX = i == 0 ? 0 : adaptiveSeams.get(i - 1);
			int endX = i == frameCount - 1 ? sourceWidth : adaptiveSeams.get(i);
			// Width is floored at 1 so adjacent seams at the same column still give a valid image.
			int width = Math.max(1, endX - startX);
			BufferedImage slice = new BufferedImage(width, sourceHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = slice.createGraphics();
			try {
				graphics.drawImage(transparentSource, 0, 0, width, sourceHeight, startX, 0, endX, sourceHeight, null);
			} finally {
				graphics.dispose();
			}
			result.add(keepMainSubject(slice));
		}
		return result;
	}

	/**
	 * Places frameCount-1 seams, each at the column whose neighbourhood has the fewest opaque
	 * pixels, inside a window around its even-split position. The window keeps minimumSpacing
	 * after the previous seam and leaves room for the remaining seams. Example: width 800 and 4
	 * frames give cellWidth 200, searchRadius 70, minimumSpacing 110 and sampleRadius 1. The first
	 * seam is searched in 130..270.
	 */
	static List<Integer> resolveAdaptiveSeams(BufferedImage transparentSource, int frameCount) {
		List<Integer> seams = new ArrayList<>();
		int width = transparentSource.getWidth();
		double cellWidth = (double) width / frameCount;
		int searchRadius = Math.max(4, (int) Math.round(cellWidth * 0.35D));
		int minimumSpacing = Math.max(1, (int) Math.round(cellWidth * 0.55D));
		int sampleRadius = Math.max(1, width / Math.max(1, frameCount * 200));
		int previousSeam = 0;
		for (int index = 1; index < frameCount; index++) {
			int expected = (int) Math.round(index * cellWidth);
			int remainingSeams = frameCount - index - 1;
			int startX = Math.max(previousSeam + minimumSpacing, expected - searchRadius);
			int endX = Math.min(width - (remainingSeams + 1) * minimumSpacing, expected + searchRadius);
			// When the spacing limits leave an empty window, one column is tried at the expected
			// position, at least one past the previous seam.
			if (startX > endX) {
				startX = Math.max(previousSeam + 1, Math.min(expected, width - 1));
				endX = startX;
			}
			int bestX = startX;
			int bestScore = Integer.MAX_VALUE;
			int bestDistance = Integer.MAX_VALUE;
			for (int x = startX; x <= endX; x++) {
				int score = 0;
				// The score sums opaque counts over 2*sampleRadius+1 columns, clipped at the image
				// edges.
				for (int sampleX = Math.max(0, x - sampleRadius); sampleX <= Math.min(width - 1, x + sampleRadius); sampleX++) {
					score += countOpaquePixelsInColumn(transparentSource, sampleX);
				}
				int distance = Math.abs(x - expected);
				// Equal scores go to the column nearer the even-split position.
				if (score < bestScore || (score == bestScore && distance < bestDistance)) {
					bestX = x;
					bestScore = score;
					bestDistance = distance;
				}
			}
			seams.add(bestX);
			previousSeam = bestX;
		}
		return seams;
	}

	/**
	 * Scans columns left to right. A column has content if it has at least height/160 opaque
	 * pixels (at least 1). Runs of content split by at least minGapWidth empty columns become
	 * frame bounds, and shorter gaps are merged into the run. For an 800x640 sheet with 4 frames,
	 * that means 4 pixels per column and a 5-column gap. The count returned can differ from
	 * frameCount, and the caller checks it.
	 */
	private static List<Rectangle> detectFrameBounds(BufferedImage transparentSource, int frameCount) {
		List<Rectangle> result = new ArrayList<>();
		int width = transparentSource.getWidth();
		int height = transparentSource.getHeight();
		int minContentPixels = Math.max(1, height / 160);
		int minGapWidth = Math.max(4, width / Math.max(1, frameCount * 40));
		int startX = -1;
		int gapStartX = -1;
		for (int x = 0; x < width; x++) {
			boolean hasContent = countOpaquePixelsInColumn(transparentSource, x) >= minContentPixels;
			if (hasContent) {
				if (startX < 0) {
					startX = x;
				}
				// The gap was too narrow to separate frames, so it is forgotten and the run
				// continues.
				if (gapStartX >= 0 && x - gapStartX < minGapWidth) {
					gapStartX = -1;
				}
				// A wide enough gap ends the current frame at the column before the gap and starts
				// a new one here.
				if (gapStartX >= 0) {
					result.add(frameBounds(startX, gapStartX - 1, width, height));
					startX = x;
					gapStartX = -1;
				}
				continue;
			}
			// A gap starts only inside a run, so leading empty columns are skipped.
			if (startX >= 0 && gapStartX < 0) {
				gapStartX = x;
			}
		}
		if (startX >= 0) {
			// A trailing gap is cut off only if it reaches minGapWidth; a shorter one stays in the
			// last frame.
			int endX = gapStartX >= 0 && width - gapStartX >= minGapWidth ? gapStartX - 1 : width - 1;
			result.add(frameBounds(startX, endX, width, height));
		}
		return result;
	}

	private static int countOpaquePixelsInColumn(BufferedImage image, int x) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			if (isOpaque(image.getRGB(x, y))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Pads a column run by max(2, width/160) on each side, clamped, always at full height. With
	 * width 800, run 100..300 becomes x 95, width 211, so padded neighbours may overlap.
	 */
	private static Rectangle frameBounds(int startX, int endX, int maxWidth, int maxHeight) {
		int padding = Math.max(2, maxWidth / 160);
		int x = Math.max(0, startX - padding);
		int right = Math.min(maxWidth, endX + padding + 1);
		return new Rectangle(x, 0, Math.max(1, right - x), maxHeight);
	}

	/**
	 * Copies the region into a new ARGB image, so later edits never touch the source.
	 */
	private static BufferedImage crop(BufferedImage image, Rectangle bounds) {
		BufferedImage output = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = output.createGraphics();
		try {
			graphics.drawImage(image, 0, 0, bounds.width, bounds.height,
					bounds.x, bounds.y,
					bounds.x + bounds.width, bounds.y + bounds.height,
					null);
		} finally {
			graphics.dispose();
		}
		return output;
	}

	/**
	 * Detects the dominant border colour and sends neutral colours to the flood-fill path.
	 * Otherwise every pixel is chroma-keyed: key-coloured pixels get min(softAlpha,
	 * dominanceAlpha) and others 255, both scaled by the source alpha.
	 */
	public static BufferedImage removeMagentaBackground(BufferedImage image) {
		int backgroundRgb = detectEdgeBackgroundRgb(image);
		if (isNeutralBackground(backgroundRgb)) {
			return removeNeutralBackground(image, backgroundRgb);
		}
		BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				int sourceAlpha = (argb >>> 24) & 0xFF;
				int distance = maxChannelDistance(argb, backgroundRgb);
				boolean keyColored = isBackgroundLike(argb, backgroundRgb)
						|| distance <= SOFT_OPAQUE_THRESHOLD
						|| keyChannelDominance(argb, backgroundRgb) >= KEY_DOMINANCE_THRESHOLD;
				// Example on magenta: pixel (200,40,200) has distance 55, giving softAlpha 132.
				// Dominance 160 over 215 gives dominanceAlpha 65, so alpha is 65 at full source
				// alpha.
				int outputAlpha = keyColored ? Math.min(softAlpha(distance), dominanceAlpha(argb, backgroundRgb)) : 255;
				outputAlpha = clampChannel((int) Math.round(outputAlpha * (sourceAlpha / 255D)));
				// Faint leftovers are cleared to zero rather than kept as near-invisible noise.
				if (outputAlpha <= ALPHA_NOISE_FLOOR) {
					output.setRGB(x, y, 0);
					continue;
				}
				output.setRGB(x, y, cleanupKeySpill(argb, backgroundRgb, outputAlpha));
			}
		}
		return output;
	}

	/**
	 * Only background connected to the border is removed, so interior regions matching the
	 * background colour stay opaque. Unmasked pixels next to removed background, within
	 * max-channel distance 86, get a smooth alpha ramp. All other pixels are copied with their
	 * original ARGB.
	 */
	private static BufferedImage removeNeutralBackground(BufferedImage image, int backgroundRgb) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean[] backgroundMask = resolveConnectedNeutralBackground(image, backgroundRgb);
		BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int argb = image.getRGB(x, y);
				int sourceAlpha = (argb >>> 24) & 0xFF;
				if (sourceAlpha == 0 || backgroundMask[index]) {
					output.setRGB(x, y, 0);
					continue;
				}
				int distance = maxChannelDistance(argb, backgroundRgb);
				if (distance <= NEUTRAL_SOFT_EDGE_TOLERANCE && touchesConnectedBackground(backgroundMask, width, height, x, y)) {
					int alpha = neutralSoftAlpha(distance);
					// The noise floor is checked before scaling by the source alpha.
					if (alpha <= ALPHA_NOISE_FLOOR) {
						output.setRGB(x, y, 0);
						continue;
					}
					alpha = clampChannel((int) Math.round(alpha * (sourceAlpha / 255D)));
					output.setRGB(x, y, (alpha << 24) | (argb & 0x00FFFFFF));
					continue;
				}
				output.setRGB(x, y, argb);
			}
		}
		return output;
	}

	/**
	 * Breadth-first fill, 4-connected, seeded from every border pixel that is transparent or
	 * within radius 46 of the background. Pixels are marked visited when queued, so each is queued
	 * at most once, and every queued pixel ends up in the mask.
	 */
	private static boolean[] resolveConnectedNeutralBackground(BufferedImage image, int backgroundRgb) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean[] backgroundMask = new boolean[width * height];
		boolean[] visited = new boolean[width * height];
		Deque<Integer> queue = new ArrayDeque<>();
		for (int x = 0; x < width; x++) {
			addNeutralBackgroundSeed(image, backgroundRgb, x, 0, visited, queue);
			addNeutralBackgroundSeed(image, backgroundRgb, x, height - 1, visited, queue);
		}
		for (int y = 0; y < height; y++) {
			addNeutralBackgroundSeed(image, backgroundRgb, 0, y, visited, queue);
			addNeutralBackgroundSeed(image, backgroundRgb, width - 1, y, visited, queue);
		}
		while (!queue.isEmpty()) {
			int index = queue.removeFirst();
			backgroundMask[index] = true;
			int x = index % width;
			int y = index / width;
			addNeutralBackgroundSeed(image, backgroundRgb, x + 1, y, visited, queue);
			addNeutralBackgroundSeed(image, backgroundRgb, x - 1, y, visited, queue);
			addNeutralBackgroundSeed(image, backgroundRgb, x, y + 1, visited, queue);
			addNeutralBackgroundSeed(image, backgroundRgb, x, y - 1, visited, queue);
		}
		return backgroundMask;
	}

	private static void addNeutralBackgroundSeed(BufferedImage image, int backgroundRgb, int x, int y,
			boolean[] visited, Deque<Integer> queue) {
		// Out-of-range coordinates are ignored, so callers can pass all four neighbours without
		// checks.
		if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
			return;
		}
		int index = y * image.getWidth() + x;
		if (visited[index]) {
			return;
		}
		int argb = image.getRGB(x, y);
		// Fully transparent pixels join the background whatever their RGB.
		if (((argb >>> 24) & 0xFF) == 0 || isRgbClose(argb, backgroundRgb, NEUTRAL_BACKGROUND_TOLERANCE)) {
			visited[index] = true;
			queue.addLast(index);
		}
	}

	/**
	 * Checks the clipped 3x3 block, including the pixel itself, for removed background.
	 */
	private static boolean touchesConnectedBackground(boolean[] backgroundMask, int width, int height, int x, int y) {
		for (int ny = Math.max(0, y - 1); ny <= Math.min(height - 1, y + 1); ny++) {
			for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); nx++) {
				if (backgroundMask[ny * width + nx]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Smoothstep from 0 at distance 46 to 255 at 86; distance 66 gives ratio 0.5 and alpha 128.
	 */
	private static int neutralSoftAlpha(int distance) {
		if (distance <= NEUTRAL_BACKGROUND_TOLERANCE) {
			return 0;
		}
		if (distance >= NEUTRAL_SOFT_EDGE_TOLERANCE) {
			return 255;
		}
		double ratio = (distance - NEUTRAL_BACKGROUND_TOLERANCE)
				/ (double) (NEUTRAL_SOFT_EDGE_TOLERANCE - NEUTRAL_BACKGROUND_TOLERANCE);
		double smooth = ratio * ratio * (3D - 2D * ratio);
		return clampChannel((int) Math.round(255D * smooth));
	}

	/**
	 * Example: (240,235,225) has spread 15 and counts as neutral.
	 */
	private static boolean isNeutralBackground(int backgroundRgb) {
		int red = (backgroundRgb >> 16) & 0xFF;
		int green = (backgroundRgb >> 8) & 0xFF;
		int blue = backgroundRgb & 0xFF;
		int max = Math.max(red, Math.max(green, blue));
		int min = Math.min(red, Math.min(green, blue));
		return max - min <= NEUTRAL_BACKGROUND_MAX_SPREAD;
	}

	/**
	 * Largest absolute difference over R, G and B; alpha is ignored.
	 */
	private static int maxChannelDistance(int argb, int backgroundRgb) {
		int dr = Math.abs(((argb >> 16) & 0xFF) - ((backgroundRgb >> 16) & 0xFF));
		int dg = Math.abs(((argb >> 8) & 0xFF) - ((backgroundRgb >> 8) & 0xFF));
		int db = Math.abs((argb & 0xFF) - (backgroundRgb & 0xFF));
		return Math.max(dr, Math.max(dg, db));
	}

	/**
	 * Smoothstep between 12 and 96; distance 55 gives ratio 0.512 and alpha 132.
	 */
	private static int softAlpha(int distance) {
		if (distance <= SOFT_TRANSPARENT_THRESHOLD) {
			return 0;
		}
		if (distance >= SOFT_OPAQUE_THRESHOLD) {
			return 255;
		}
		double ratio = (distance - SOFT_TRANSPARENT_THRESHOLD) / (double) (SOFT_OPAQUE_THRESHOLD - SOFT_TRANSPARENT_THRESHOLD);
		double smooth = ratio * ratio * (3D - 2D * ratio);
		return clampChannel((int) Math.round(255D * smooth));
	}

	/**
	 * Grows more transparent as the pixel's key-channel dominance nears the background's own
	 * key-over-other margin; pixels with no dominance stay opaque. The Math.max(1, …) guard avoids
	 * division by zero.
	 */
	private static int dominanceAlpha(int argb, int backgroundRgb) {
		int dominance = keyChannelDominance(argb, backgroundRgb);
		if (dominance <= 0) {
			return 255;
		}
		int nonKeyStrength = nonKeyStrength(argb, backgroundRgb);
		int keyMax = Math.max((backgroundRgb >> 16) & 0xFF, Math.max((backgroundRgb >> 8) & 0xFF, backgroundRgb & 0xFF));
		double alpha = 1D - Math.min(1D, dominance / (double) Math.max(1, keyMax - nonKeyStrength));
		return clampChannel((int) Math.round(alpha * 255D));
	}

	/**
	 * Weakest key channel minus strongest non-key channel, which can be negative. An empty mask
	 * gives 0, and an all-channel mask gives the pixel's smallest channel.
	 */
	private static int keyChannelDominance(int argb, int backgroundRgb) {
		int keyChannelMask = resolveKeyChannelMask(backgroundRgb);
		int keyStrength = 255;
		boolean hasKeyChannel = false;
		// Index 0 pairs the red shift with mask bit 4, index 1 green with 2, index 2 blue with 1.
		int[] shifts = new int[] { 16, 8, 0 };
		int[] masks = new int[] { 4, 2, 1 };
		for (int index = 0; index < shifts.length; index++) {
			int shift = shifts[index];
			if ((keyChannelMask & masks[index]) != 0) {
				keyStrength = Math.min(keyStrength, (argb >> shift) & 0xFF);
				hasKeyChannel = true;
			}
		}
		return hasKeyChannel ? keyStrength - nonKeyStrength(argb, backgroundRgb) : 0;
	}

	/**
	 * Strongest channel outside the key mask, or 0 when every channel is a key channel.
	 */
	private static int nonKeyStrength(int argb, int backgroundRgb) {
		int keyChannelMask = resolveKeyChannelMask(backgroundRgb);
		int strength = 0;
		int[] shifts = new int[] { 16, 8, 0 };
		int[] masks = new int[] { 4, 2, 1 };
		for (int index = 0; index < shifts.length; index++) {
			int shift = shifts[index];
			if ((keyChannelMask & masks[index]) == 0) {
				strength = Math.max(strength, (argb >> shift) & 0xFF);
			}
		}
		return strength;
	}

	// Bit mask of the background's dominant channels: 0b100 red, 0b010 green, 0b001 blue.
	private static int resolveKeyChannelMask(int backgroundRgb) {
		int red = (backgroundRgb >> 16) & 0xFF;
		int green = (backgroundRgb >> 8) & 0xFF;
		int blue = backgroundRgb & 0xFF;
		if (red >= 128 && blue >= 128 && Math.min(red, blue) - green >= 64) {
			return 0b101;
		}
		if (green >= 128 && green - Math.max(red, blue) >= 64) {
			return 0b010;
		}
		if (red >= 128 && red - Math.max(green, blue) >= 64) {
			return 0b100;
		}
		if (blue >= 128 && blue - Math.max(red, green) >= 64) {
			return 0b001;
		}
		// Fallback marks every channel that is at least 128 and within 32 of the brightest.
		// (200,180,60) gives 0b110, while (100,20,20) gives 0, which disables dominance keying.
		int keyMax = Math.max(red, Math.max(green, blue));
		int mask = 0;
		if (red >= 128 && red >= keyMax - 32) {
			mask |= 0b100;
		}
		if (green >= 128 && green >= keyMax - 32) {
			mask |= 0b010;
		}
		if (blue >= 128 && blue >= keyMax - 32) {
			mask |= 0b001;
		}
		return mask;
	}

	/**
	 * For semi-transparent pixels (alpha below 252), key channels are capped one below the
	 * strongest non-key channel. For (200,40,200) on magenta this gives (39,40,39). The computed
	 * alpha always replaces the source alpha.
	 */
	private static int cleanupKeySpill(int argb, int backgroundRgb, int alpha) {
		int red = (argb >> 16) & 0xFF;
		int green = (argb >> 8) & 0xFF;
		int blue = argb & 0xFF;
		if (alpha < 252) {
			int keyChannelMask = resolveKeyChannelMask(backgroundRgb);
			int cap = Math.max(0, nonKeyStrength(argb, backgroundRgb) - 1);
			if ((keyChannelMask & 0b100) != 0) {
				red = Math.min(red, cap);
			}
			if ((keyChannelMask & 0b010) != 0) {
				green = Math.min(green, cap);
			}
			if ((keyChannelMask & 0b001) != 0) {
				blue = Math.min(blue, cap);
			}
		}
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	private static int clampChannel(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * Samples every fourth pixel along all four borders, skipping transparent ones, and returns
	 * the average of the most populated bucket. Ties keep the first bucket in HashMap iteration
	 * order.
	 */
	private static int detectEdgeBackgroundRgb(BufferedImage image) {
		Map<Integer, ColorBucket> buckets = new HashMap<>();
		int width = image.getWidth();
		int height = image.getHeight();
		for (int x = 0; x < width; x += EDGE_SAMPLE_STEP) {
			addBackgroundSample(buckets, image.getRGB(x, 0));
			addBackgroundSample(buckets, image.getRGB(x, height - 1));
		}
		for (int y = 0; y < height; y += EDGE_SAMPLE_STEP) {
			addBackgroundSample(buckets, image.getRGB(0, y));
			addBackgroundSample(buckets, image.getRGB(width - 1, y));
		}
		ColorBucket best = null;
		for (ColorBucket bucket : buckets.values()) {
			if (best == null || bucket.count > best.count) {
				best = bucket;
			}
		}
		if (best == null) {
			return MAGENTA_RGB;
		}
		return best.averageRgb();
	}

	private static void addBackgroundSample(Map<Integer, ColorBucket> buckets, int argb) {
		int alpha = (argb >> 24) & 0xFF;
		if (alpha == 0) {
			return;
		}
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		// Example: (250,5,250) falls in bucket key (15,0,15).
		int key = (r / COLOR_BUCKET_SIZE << 16) | (g / COLOR_BUCKET_SIZE << 8) | (b / COLOR_BUCKET_SIZE);
		ColorBucket bucket = buckets.get(key);
		if (bucket == null) {
			bucket = new ColorBucket();
			buckets.put(key, bucket);
		}
		bucket.add(r, g, b);
	}

	/**
	 * Transparent pixels count as background, as do pixels near the detected colour or near pure
	 * magenta.
	 */
	private static boolean isBackgroundLike(int argb, int backgroundRgb) {
		int alpha = (argb >> 24) & 0xFF;
		if (alpha == 0) {
			return true;
		}
		return isRgbClose(argb, backgroundRgb, DETECTED_BACKGROUND_TOLERANCE)
				|| isMagentaLike(argb, DEFAULT_BACKGROUND_TOLERANCE);
	}

	private static boolean isMagentaLike(int argb, int tolerance) {
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		int targetR = 0xFF;
		int targetG = 0x00;
		int targetB = 0xFF;
		return Math.abs(r - targetR) <= tolerance
				&& Math.abs(g - targetG) <= tolerance
				&& Math.abs(b - targetB) <= tolerance;
	}

	/**
	 * Compares squared Euclidean distance with the squared tolerance, avoiding a square root.
	 */
	private static boolean isRgbClose(int argb, int rgb, int tolerance) {
		int r1 = (argb >> 16) & 0xFF;
		int g1 = (argb >> 8) & 0xFF;
		int b1 = argb & 0xFF;
		int r2 = (rgb >> 16) & 0xFF;
		int g2 = (rgb >> 8) & 0xFF;
		int b2 = rgb & 0xFF;
		int dr = r1 - r2;
		int dg = g1 - g2;
		int db = b1 - b2;
		return dr * dr + dg * dg + db * db <= tolerance * tolerance;
	}

	/**
	 * The largest 8-connected opaque component is kept. Any other is dropped if it touches the
	 * left or right guard band; otherwise it is kept if large, or if small but inside the main box
	 * padded by 14. With main area 5000, the thresholds are 600 and 5. Dropped pixels are
	 * transparent in the output, and a slice with no opaque pixels is returned unchanged.
	 */
	private static BufferedImage keepMainSubject(BufferedImage image) {
		List<Component> components = resolveOpaqueComponents(image);
		if (components.isEmpty()) {
			return image;
		}
		Component main = components.get(0);
		for (Component component : components) {
			// Strict comparison: among equal areas the component found first in row-major order
			// wins.
			if (component.area > main.area) {
				main = component;
			}
		}
		Rectangle nearBounds = expand(main.bounds, COMPONENT_NEAR_PADDING, image.getWidth(), image.getHeight());
		int nearMinArea = Math.max(4, (int) Math.round(main.area * COMPONENT_NEAR_MIN_AREA_RATIO));
		BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (Component component : components) {
			boolean borderFragment = component != main && touchesHorizontalBorder(component.bounds, image.getWidth());
			boolean keep = component == main
					|| (!borderFragment && (component.area >= Math.max(4, (int) Math.round(main.area * COMPONENT_KEEP_AREA_RATIO))
					|| component.area >= nearMinArea && nearBounds.intersects(component.bounds)));
			if (!keep) {
				continue;
			}
			for (int pixel : component.pixels) {
				int x = pixel % image.getWidth();
				int y = pixel / image.getWidth();
				output.setRGB(x, y, image.getRGB(x, y));
			}
		}
		return output;
	}

	/**
	 * Guard is max(2, 2% of width); at width 200 that is 4, so x below 4 or a right edge past 196
	 * counts.
	 */
	private static boolean touchesHorizontalBorder(Rectangle bounds, int imageWidth) {
		int guardWidth = Math.max(2, (int) Math.round(imageWidth * HORIZONTAL_BORDER_GUARD_RATIO));
		return bounds.x < guardWidth || bounds.x + bounds.width > imageWidth - guardWidth;
	}

	/**
	 * Each unvisited opaque pixel in row-major order seeds one component, so components are
	 * ordered by their first pixel.
	 */
	private static List<Component> resolveOpaqueComponents(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean[] visited = new boolean[width * height];
		List<Component> components = new ArrayList<>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				if (visited[index] || !isOpaque(image.getRGB(x, y))) {
					continue;
				}
				components.add(scanComponent(image, x, y, visited));
			}
		}
		return components;
	}

	/**
	 * Breadth-first, 8-connected, marking pixels visited when queued. It records the y*width+x
	 * indices and the bounding box.
	 */
	private static Component scanComponent(BufferedImage image, int startX, int startY, boolean[] visited) {
		int width = image.getWidth();
		int height = image.getHeight();
		Deque<Integer> queue = new ArrayDeque<>();
		List<Integer> pixels = new ArrayList<>();
		int startIndex = startY * width + startX;
		visited[startIndex] = true;
		queue.add(startIndex);
		int minX = startX;
		int minY = startY;
		int maxX = startX;
		int maxY = startY;
		while (!queue.isEmpty()) {
			int index = queue.removeFirst();
			pixels.add(index);
			int x = index % width;
			int y = index / width;
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			for (int ny = Math.max(0, y - 1); ny <= Math.min(height - 1, y + 1); ny++) {
				for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); nx++) {
					int nextIndex = ny * width + nx;
					if (visited[nextIndex] || !isOpaque(image.getRGB(nx, ny))) {
						continue;
					}
					visited[nextIndex] = true;
					queue.addLast(nextIndex);
				}
			}
		}
		return new Component(pixels, new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1));
	}

	/**
	 * Any non-zero alpha counts, so faint edge pixels still join and bound components.
	 */
	private static boolean isOpaque(int argb) {
		return ((argb >> 24) & 0xFF) > 0;
	}

	/**
	 * Pads each side, clamps to the image, and keeps width and height at least 1.
	 */
	private static Rectangle expand(Rectangle bounds, int padding, int maxWidth, int maxHeight) {
		int x = Math.max(0, bounds.x - padding);
		int y = Math.max(0, bounds.y - padding);
		int right = Math.min(maxWidth, bounds.x + bounds.width + padding);
		int bottom = Math.min(maxHeight, bounds.y + bounds.height + padding);
		return new Rectangle(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
	}

	/**
	 * Takes the largest padded content width and height separately over all slices, possibly from
	 * different slices. The first slice's size is kept for empty frames. Throws if no slice has an
	 * opaque pixel.
	 */
	private static RenderLayout resolveRenderLayout(List<BufferedImage> frames) {
		int maxContentWidth = 0;
		int maxContentHeight = 0;
		int frameWidth = frames.get(0).getWidth();
		int frameHeight = frames.get(0).getHeight();
		for (BufferedImage frame : frames) {
			Rectangle bounds = resolveOpaqueBounds(frame);
			if (bounds == null) {
				continue;
			}
			Rectangle paddedBounds = expand(bounds, UNION_PADDING, frame.getWidth(), frame.getHeight());
			maxContentWidth = Math.max(maxContentWidth, paddedBounds.width);
			maxContentHeight = Math.max(maxContentHeight, paddedBounds.height);
		}
		if (maxContentWidth <= 0 || maxContentHeight <= 0) {
			throw new IllegalArgumentException("AI生成图片未识别到宠物主体，请重新生成");
		}
		return new RenderLayout(maxContentWidth, maxContentHeight, frameWidth, frameHeight);
	}

	/**
	 * Tight box of pixels with alpha above zero, or null when there are none.
	 */
	private static Rectangle resolveOpaqueBounds(BufferedImage image) {
		int minX = image.getWidth();
		int minY = image.getHeight();
		int maxX = -1;
		int maxY = -1;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int alpha = (image.getRGB(x, y) >> 24) & 0xFF;
				if (alpha <= 0) {
					continue;
				}
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
			}
		}
		if (maxX < minX || maxY < minY) {
			return null;
		}
		return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	/**
	 * The scale fits the shared content box, not this slice's own box, into the cell. The slice
	 * box is centred in the content box, which is centred in the cell. Content 300x400 into
	 * 128x128 gives scale 0.32 and a 96x128 box at x 16; a 200-wide slice box gets innerX 16 and
	 * drawWidth 64.
	 */
	private static BufferedImage renderFrame(BufferedImage slice, RenderLayout renderLayout, int cellWidth, int cellHeight) {
		Rectangle bounds = resolveOpaqueBounds(slice);
		if (bounds == null) {
			// An all-transparent slice still produces a blank cell of the requested size.
			bounds = new Rectangle(0, 0, Math.max(1, renderLayout.frameWidth), Math.max(1, renderLayout.frameHeight));
		} else {
			bounds = expand(bounds, UNION_PADDING, slice.getWidth(), slice.getHeight());
		}
		double scale = Math.min(cellWidth / (double) renderLayout.contentWidth, cellHeight / (double) renderLayout.contentHeight);
		int contentWidth = Math.max(1, (int) Math.round(renderLayout.contentWidth * scale));
		int contentHeight = Math.max(1, (int) Math.round(renderLayout.contentHeight * scale));
		int contentX = (cellWidth - contentWidth) / 2;
		int contentY = (cellHeight - contentHeight) / 2;
		int innerX = (int) Math.round((renderLayout.contentWidth - bounds.width) * scale / 2D);
		int innerY = (int) Math.round((renderLayout.contentHeight - bounds.height) * scale / 2D);
		int drawWidth = Math.max(1, (int) Math.round(bounds.width * scale));
		int drawHeight = Math.max(1, (int) Math.round(bounds.height * scale));
		BufferedImage output = new BufferedImage(cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = output.createGraphics();
		try {
			// Nearest-neighbour sampling with antialiasing off keeps each output pixel a copy of
			// one source pixel, with no blending.
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			graphics.drawImage(slice,
					contentX + innerX,
					contentY + innerY,
					contentX + innerX + drawWidth,
					contentY + innerY + drawHeight,
					bounds.x,
					bounds.y,
					bounds.x + bounds.width,
					bounds.y + bounds.height,
					null);
		} finally {
			graphics.dispose();
		}
		return output;
	}

	/**
	 * setRepeat(0) makes the GIF loop indefinitely, and the delay is floored at 20 ms. Quality 1
	 * is this encoder's finest colour sampling setting.
	 */
	private static byte[] writeGif(List<BufferedImage> frames, int delayMillis) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Color transparentColor = findUnusedColor(frames);
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.setRepeat(0);
		encoder.setDelay(Math.max(20, delayMillis));
		encoder.setQuality(1);
		encoder.setTransparent(transparentColor);
		encoder.start(outputStream);
		for (BufferedImage frame : frames) {
			encoder.addFrame(flattenTransparentPixels(frame, transparentColor));
		}
		encoder.finish();
		return outputStream.toByteArray();
	}

	/**
	 * GIF pixels are fully opaque or fully transparent: alpha under 96 becomes the transparent
	 * colour and the rest keep their RGB at full alpha.
	 */
	private static BufferedImage flattenTransparentPixels(BufferedImage frame, Color transparentColor) {
		BufferedImage output = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		int transparentRgb = transparentColor.getRGB() & 0x00FFFFFF;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				int argb = frame.getRGB(x, y);
				int alpha = (argb >> 24) & 0xFF;
				if (alpha < GIF_ALPHA_THRESHOLD) {
					output.setRGB(x, y, 0xFF000000 | transparentRgb);
				} else {
					output.setRGB(x, y, argb | 0xFF000000);
				}
			}
		}
		return output;
	}

	/**
	 * Collects the RGB of every pixel with any alpha and tries fixed candidates first, then a grid
	 * of 16 levels per channel (steps of 17). Pure green is returned if every candidate is used.
	 */
	private static Color findUnusedColor(List<BufferedImage> frames) {
		Set<Integer> usedColors = new HashSet<>();
		for (BufferedImage frame : frames) {
			for (int y = 0; y < frame.getHeight(); y++) {
				for (int x = 0; x < frame.getWidth(); x++) {
					int argb = frame.getRGB(x, y);
					if (((argb >> 24) & 0xFF) > 0) {
						usedColors.add(argb & 0x00FFFFFF);
					}
				}
			}
		}
		List<Color> candidates = Arrays.asList(
				new Color(0, 255, 0),
				new Color(255, 0, 255),
				new Color(0, 255, 255),
				new Color(255, 255, 0),
				new Color(1, 2, 3),
				new Color(254, 1, 253)
		);
		for (Color candidate : candidates) {
			if (!usedColors.contains(candidate.getRGB() & 0x00FFFFFF)) {
				return candidate;
			}
		}
		for (int r = 0; r <= 255; r += 17) {
			for (int g = 0; g <= 255; g += 17) {
				for (int b = 0; b <= 255; b += 17) {
					int rgb = (r << 16) | (g << 8) | b;
					if (!usedColors.contains(rgb)) {
						return new Color(r, g, b);
					}
				}
			}
		}
		return new Color(0, 255, 0);
	}

	/**
	 * Holds the rendered cell-sized ARGB frames and the encoded GIF; the getters return the stored
	 * references.
	 */
	public static class BuildResult {

		private List<BufferedImage> frames = new ArrayList<>();
		private byte[] gifBytes;

		public List<BufferedImage> getFrames() {
			return frames;
		}

		public void setFrames(List<BufferedImage> frames) {
			this.frames = frames;
		}

		public byte[] getGifBytes() {
			return gifBytes;
		}

		public void setGifBytes(byte[] gifBytes) {
			this.gifBytes = gifBytes;
		}
	}

	/**
	 * Pixel positions are stored as y*width+x indices, and area is their count.
	 */
	private static class Component {

		private final List<Integer> pixels;
		private final Rectangle bounds;
		private final int area;

		private Component(List<Integer> pixels, Rectangle bounds) {
			this.pixels = pixels;
			this.bounds = bounds;
			this.area = pixels.size();
		}
	}

	/**
	 * Content size is floored at 1 so renderFrame's scale division never divides by zero.
	 */
	private static class RenderLayout {

		private final int contentWidth;
		private final int contentHeight;
		private final int frameWidth;
		private final int frameHeight;

		private RenderLayout(int contentWidth, int contentHeight, int frameWidth, int frameHeight) {
			this.contentWidth = Math.max(1, contentWidth);
			this.contentHeight = Math.max(1, contentHeight);
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
		}
	}

	/**
	 * Sums are held in long so the per-channel totals cannot overflow.
	 */
	private static class ColorBucket {

		private int count;
		private long rSum;
		private long gSum;
		private long bSum;

		private void add(int r, int g, int b) {
			count++;
			rSum += r;
			gSum += g;
			bSum += b;
		}

		/**
		 * Rounds each channel mean and returns it as an opaque ARGB value; an empty bucket falls
		 * back to magenta.
		 */
		private int averageRgb() {
			if (count == 0) {
				return MAGENTA_RGB;
			}
			int r = (int) Math.round(rSum / (double) count);
			int g = (int) Math.round(gSum / (double) count);
			int b = (int) Math.round(bSum / (double) count);
			return 0xFF000000 | (r << 16) | (g << 8) | b;
		}
	}
}
