/*
 * Tests ChromaKeyDespillProcessor in two ways: its per-pixel keying of an OpenCV image, and the
 * ffmpeg argument array it builds for GIF encoding. Images are built as BGRA byte arrays, copied
 * into a CV_8UC4 Mat, and read back the same way. The set and rgba helpers convert between (x, y,
 * RGBA) and that byte layout. Both helpers depend on SIZE, so the Mat dimensions and the helper
 * offsets must stay in step. The OpenCV native library is loaded once, before any Mat is created.
 */
package com.dravorio.common.utils.gif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import nu.pattern.OpenCV;

class ChromaKeyDespillProcessorTest {

    /**
     * Side of the square test image; the helpers use it as the row stride, and the disc centre
     * (30, 30) is its middle.
     */
    private static final int SIZE = 60;

    @BeforeAll
    static void loadOpenCv() {
        // Must run before any Mat is constructed, since Mat is backed by native code.
        OpenCV.loadLocally();
    }

    @Test
    void processKeepsCoreDespillsRimAndDropsStrayFragment() {
        // A neutral disc with a green-tinted soft rim, and a small opaque fragment in a corner.
        byte[] source = new byte[SIZE * SIZE * 4];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Distance from the centre picks the zone: core below 14, a rim band from 14 to 17
                // with alpha 150, and green 70 above red and blue. Outside both, a 2x2 opaque
                // fragment sits at (3..4, 3..4), well clear of the disc.
                double r = Math.hypot(x - 30, y - 30);
                if (r < 14) {
                    set(source, x, y, 220, 220, 220, 255);
                } else if (r < 17) {
                    set(source, x, y, 110, 180, 110, 150);
                } else if (x >= 3 && x <= 4 && y >= 3 && y <= 4) {
                    set(source, x, y, 200, 200, 200, 255);
                }
            }
        }
        Mat input = new Mat(SIZE, SIZE, CvType.CV_8UC4);
        // put fills the Mat row by row in the same BGRA order that set writes.
        input.put(0, 0, source);

        Mat result = ChromaKeyDespillProcessor.process(input, new ChromaKeyDespillProcessor.Params(),
                new ChromaKeyDespillProcessor.BackgroundColor(0, 180, 0), 0);

        // The result must be a separate Mat that keeps the input's four-channel type and size.
        assertNotSame(input, result);
        assertEquals(CvType.CV_8UC4, result.type());
        assertEquals(SIZE, result.rows());
        assertEquals(SIZE, result.cols());
        byte[] out = new byte[SIZE * SIZE * 4];
        result.get(0, 0, out);
        // The opaque neutral core passes through unchanged.
        assertArrayEquals(new int[] { 220, 220, 220, 255 }, rgba(out, 30, 30));
        // The stray fragment is not connected to the disc and must end fully transparent.
        assertEquals(0, rgba(out, 3, 3)[3]);
        assertEquals(0, rgba(out, 4, 4)[3]);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double r = Math.hypot(x - 30, y - 30);
                int[] pixel = rgba(out, x, y);
                // Rim pixels that became transparent are skipped. Visible rim pixels must show
                // less green excess than the source's 180 - 110 = 70, so despill has to lower it
                // by at least one.
                if (r >= 14 && r < 17 && pixel[3] > 0) {
                    assertTrue(pixel[1] - Math.max(pixel[0], pixel[2]) < 70, "rim keeps its green at " + x + "," + y);
                }
            }
        }
    }

    @Test
    void ffmpegCommandCarriesDitherModeAndAlphaThreshold() {
        ChromaKeyDespillProcessor.Params params = new ChromaKeyDespillProcessor.Params();
        params.gifAlphaThreshold = 80;
        String[] command = ChromaKeyDespillProcessor.buildGifFfmpegCommand("/usr/bin/ffmpeg", "frames/%04d.png",
                "out dir/pet.gif", 12, params);

        // Element 7 is copied from the result itself, so this pins every other argument and its
        // position. The output path with a space stays a single argument.
        assertArrayEquals(new String[] { "/usr/bin/ffmpeg", "-y", "-framerate", "12", "-i", "frames/%04d.png",
                "-filter_complex", command[7], "-loop", "0", "out dir/pet.gif" }, command);
        // With default Params the palette step uses no dithering, and the alpha threshold is the
        // last filter option.
        assertTrue(command[7].contains("paletteuse=dither=none:"));
        assertTrue(command[7].endsWith(":alpha_threshold=80"));

        params.gifDitherMode = "bayer";
        assertTrue(filter(params).contains("paletteuse=dither=bayer:bayer_scale=5:"));
        params.gifDitherMode = "floyd_steinberg";
        // The floyd_steinberg mode is emitted as ffmpeg's sierra2_4a dither.
        assertTrue(filter(params).contains("paletteuse=dither=sierra2_4a:"));

        Locale previous = Locale.getDefault();
        try {
            // ffmpeg reads ASCII digits, whatever the JVM's default locale.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            assertTrue(filter(params).endsWith(":alpha_threshold=80"));
        } finally {
            Locale.setDefault(previous);
        }
    }

    private static String filter(ChromaKeyDespillProcessor.Params params) {
        // Index 7 is the -filter_complex value in the layout checked above.
        return ChromaKeyDespillProcessor.buildGifFfmpegCommand("ffmpeg", "in", "out", 10, params)[7];
    }

    private static void set(byte[] bgra, int x, int y, int r, int g, int b, int a) {
        // Byte offset of pixel (x, y) in BGRA order, e.g. (3, 3) gives (3 * 60 + 3) * 4 = 732.
        int o = (y * SIZE + x) * 4;
        bgra[o] = (byte) b;
        bgra[o + 1] = (byte) g;
        bgra[o + 2] = (byte) r;
        bgra[o + 3] = (byte) a;
    }

    private static int[] rgba(byte[] bgra, int x, int y) {
        int o = (y * SIZE + x) * 4;
        // Masking with 0xff undoes Java's signed bytes, so a stored 220 reads back as 220 rather
        // than -36.
        return new int[] { bgra[o + 2] & 0xff, bgra[o + 1] & 0xff, bgra[o] & 0xff, bgra[o + 3] & 0xff };
    }
}
