/*
 * Tests OpenCvWhiteSubjectUtils, which replaces a green-screen background behind a white subject
 * with a given colour. The tests check its three entry points, its rule that only border-connected
 * green counts as background, and its debug image dump. Every test starts from the same drawn
 * frame: an 80x60 green field with a white circle centred at (40, 30). Method ordering exists only
 * so the debug test runs first in the JVM.
 */
package com.dravorio.common.utils.gif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenCvWhiteSubjectUtilsTest {

    /**
     * A slightly impure green, so keying is not tested only against pure (0, 255, 0).
     */
    private static final Color GREEN_SCREEN = new Color(20, 190, 40);
    /**
     * Not alpha: background pixels are painted with this opaque magenta, and the tests compare
     * exact RGB values against it.
     */
    private static final Color TRANSPARENT = new Color(255, 0, 255);

    @Test
    void everyPresetClearsGreenScreenAndKeepsWhiteSubject() {
        // The WHITE_PET preset, the chroma-key variant and the default overload must all agree on
        // the same frame.
        List<UnaryOperator<BufferedImage>> calls = List.of(
                image -> OpenCvWhiteSubjectUtils.removeBackground(image, TRANSPARENT, OpenCvWhiteSubjectUtils.Preset.WHITE_PET),
                image -> OpenCvWhiteSubjectUtils.removeBackgroundChromaKey(image, TRANSPARENT),
                image -> OpenCvWhiteSubjectUtils.removeBackground(image, TRANSPARENT));
        for (UnaryOperator<BufferedImage> call : calls) {
            // Each call gets a newly drawn frame.
            BufferedImage result = call.apply(whiteSubjectOnGreen(false));
            // (2, 2) and (77, 57) lie in opposite corners of the green field; (40, 30) is the
            // centre of the white circle.
            assertEquals(TRANSPARENT.getRGB(), result.getRGB(2, 2));
            assertEquals(TRANSPARENT.getRGB(), result.getRGB(77, 57));
            assertEquals(Color.WHITE.getRGB(), result.getRGB(40, 30));
        }
    }

    @Test
    void greenEnclosedBySubjectStaysOpaque() {
        // Only green connected to the border is background; a hole inside the subject is not.
        BufferedImage result = OpenCvWhiteSubjectUtils.removeBackgroundChromaKey(whiteSubjectOnGreen(true), TRANSPARENT);
        assertEquals(TRANSPARENT.getRGB(), result.getRGB(2, 2));
        // The 6x6 hole covers (37..42, 27..32), so (40, 30) sits inside it and must stay fully
        // opaque.
        assertEquals(255, result.getRGB(40, 30) >>> 24);
        assertTrue(result.getRGB(40, 30) != TRANSPARENT.getRGB());
    }

    @Test
    @Order(1) // before any call has loaded OpenCV in this JVM
    void debugOutputWritesSourceAndMasksUntilDisabled(@TempDir File dir) {
        BufferedImage frame = whiteSubjectOnGreen(false);
        Locale previous = Locale.getDefault();
        try {
            // File names keep ASCII digits under a locale with other digits.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            // From here on, saveDebugSourceFrame and removeBackground write image files into dir.
            OpenCvWhiteSubjectUtils.enableDebug(dir);
            OpenCvWhiteSubjectUtils.saveDebugSourceFrame(frame, 0);
            OpenCvWhiteSubjectUtils.removeBackground(frame, Color.BLACK);
            // Every file carries the frame index 0 from saveDebugSourceFrame, padded to six
            // digits, and each processing stage writes one file.
            for (String name : new String[] { "00_original", "01_strongBackground", "02_weakBackground",
                    "03_edgeConnectedBackground", "04_alpha_before_cleanup", "10_final_png" }) {
                assertTrue(new File(dir, "frame000000_" + name + ".png").isFile(), name);
            }
            // The listing is sorted so the comparison below does not depend on the order files are
            // listed in.
            String[] written = dir.list();
            Arrays.sort(written);

            // After disabling, neither call may add a file, even for a new frame index.
            OpenCvWhiteSubjectUtils.disableDebug();
            OpenCvWhiteSubjectUtils.saveDebugSourceFrame(frame, 1);
            OpenCvWhiteSubjectUtils.removeBackground(frame, Color.BLACK);
            String[] after = dir.list();
            Arrays.sort(after);
            assertArrayEquals(written, after);
        } finally {
            // Repeated in finally so a failed assertion does not leave debug output switched on
            // for later tests.
            OpenCvWhiteSubjectUtils.disableDebug();
            Locale.setDefault(previous);
        }
    }

    private static BufferedImage whiteSubjectOnGreen(boolean withGreenHole) {
        // TYPE_INT_RGB has no alpha channel, so the input is fully opaque everywhere.
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(GREEN_SCREEN);
        graphics.fillRect(0, 0, 80, 60);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(20, 10, 40, 40);
        if (withGreenHole) {
            graphics.setColor(GREEN_SCREEN);
            // The hole is surrounded by white on every side and never touches the border.
            graphics.fillRect(37, 27, 6, 6);
        }
        graphics.dispose();
        return image;
    }
}
