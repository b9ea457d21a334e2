/*
 * Removes a green-screen background from a BufferedImage with OpenCV and returns an ARGB image in
 * which every pixel judged transparent is replaced by a caller-given fill color, as GIF output
 * needs. The main method converts the frame to BGR, YCrCb and HSV, and takes a median reference
 * green from the border. It marks each pixel as strong or weak background and as neutral or
 * strong-white foreground. Only weak background that touches the image border is treated as real
 * background. Alpha comes from a smoothstep ramp inside a dilated buffer band, is smoothed, has
 * small enclosed holes filled and is despilled. The result passes through
 * ChromaKeyDespillProcessor and is finally thresholded at 128. Static debug settings and a frame
 * counter are shared by all calls, and the native library is loaded once behind a lock.
 */
package com.dravorio.common.utils.gif;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import nu.pattern.OpenCV;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenCV 抠图工具类，适用于透明 GIF 生成。
 * <p>
 * 算法：分层前景识别 → 连通域分析 → 边缘羽化 → 背景去色（despill）。
 * </p>
 * <p>
 * 同时识别白色前景和绿色背景：
 * <ul>
 *   <li>采样背景参考色（取图像边缘绿色像素中位数）</li>
 *   <li>强背景：与背景色度距离很小且绿色通道显著超过 R 和 B</li>
 *   <li>弱背景：与背景色度距离较小且绿色通道略超过 R 和 B（带半透明区域）</li>
 *   <li>白色主体 = 不属于背景的像素</li>
 * </ul>
 * </p>
 */
public final class OpenCvWhiteSubjectUtils {

    private static final Logger log = LoggerFactory.getLogger(OpenCvWhiteSubjectUtils.class);
    /**
     * Guards the one-time native library load in loadOpenCv.
     */
    private static final Object LOAD_LOCK = new Object();
    /**
     * Volatile so the unlocked fast-path read in loadOpenCv sees the true value written under
     * LOAD_LOCK.
     */
    private static volatile boolean loaded;

    /** 调试开关：开启后输出中间 mask 图片到 debugDir */
    static boolean debugEnabled = false;

    /** 调试图片输出目录 */
    static File debugDir = null;

    /** 调试帧计数器，用于文件命名 */
    private static int debugFrameIndex = 0;

    /**
     * 开启调试模式，输出中间结果到指定目录。
     *
     * @param dir 输出目录，不存在会自动创建
     */
    public static void enableDebug(File dir) {
        // Resets the frame counter, so debug file names start again at frame000000 and can
        // overwrite earlier files in the same directory.
        debugEnabled = true;
        debugDir = dir;
        // mkdirs also creates missing parent directories.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        debugFrameIndex = 0;
    }

    /**
     * 关闭调试模式。
     */
    public static void disableDebug() {
        // Only clears the flag; debugDir and the frame counter keep their values, and the counter
        // keeps advancing on every removeBackground call.
        debugEnabled = false;
    }

    /**
     * Static-only utility; no instances.
     */
    private OpenCvWhiteSubjectUtils() {
    }

    /**
     * 抠图预设参数。
     * <p>
     * 三套预设分别适配不同主体类型。
     * </p>
     */
    public enum Preset {
        /**
         * Constructor arguments in order: strong and weak CrCb distance limits, strong and weak
         * green-excess minimums, white saturation maximum, white green-excess maximum,
         * gifAlphaThreshold, boundaryWidth. Compared with NORMAL_PET, LONG_HAIR_WHITE_PET narrows
         * the background tests (distances 12/28, excess 32/12) and widens the neutral-white test
         * (saturation 100, excess 34). It therefore calls fewer pixels background and more pixels
         * foreground.
         */
        WHITE_PET(13.0, 30.0, 30, 10, 90, 30, 24, 3),
        NORMAL_PET(15.0, 34.0, 25, 8, 60, 20, 48, 3),
        LONG_HAIR_WHITE_PET(12.0, 28.0, 32, 12, 100, 34, 16, 4);

        /**
         * In every preset the strong distance is below the weak one, so the interpolation range in
         * removeBackground is positive: 17, 19 and 16 respectively.
         */
        final double strongChromaDistance;
        final double weakChromaDistance;
        final int strongGreenExcess;
        final int weakGreenExcess;
        final int whiteSaturationMax;
        final int whiteGreenExcessMax;
        final int gifAlphaThreshold;
        final int boundaryWidth;

        Preset(double strongChromaDistance,
               double weakChromaDistance,
               int strongGreenExcess,
               int weakGreenExcess,
               int whiteSaturationMax,
               int whiteGreenExcessMax,
               int gifAlphaThreshold,
               int boundaryWidth) {
            this.strongChromaDistance = strongChromaDistance;
            this.weakChromaDistance = weakChromaDistance;
            this.strongGreenExcess = strongGreenExcess;
            this.weakGreenExcess = weakGreenExcess;
            this.whiteSaturationMax = whiteSaturationMax;
            this.whiteGreenExcessMax = whiteGreenExcessMax;
            this.gifAlphaThreshold = gifAlphaThreshold;
            this.boundaryWidth = boundaryWidth;
        }
    }

    /**
     * 使用色键算法（chroma key）计算抠图，采用 NORMAL_PET 预设。
     * <p>
     * 适用于绿色背景。
     * 算法：
     * <ol>
     *   <li>采样图像边缘绿色像素获取背景色</li>
     *   <li>逐像素计算与背景色的距离（CrCb 空间欧氏距离）</li>
     *   <li>距离不超过 strongChromaDistance 视为强背景，不超过 weakChromaDistance 视为弱背景</li>
     *   <li>中间区域按距离平滑插值 alpha</li>
     * </ol>
     * </p>
     *
     * @param source          原始 BufferedImage
     * @param transparentColor 透明区域填充色
     * @return TYPE_INT_ARGB 的 BufferedImage，透明区域填充 transparentColor
     */
    public static BufferedImage removeBackgroundChromaKey(BufferedImage source, Color transparentColor) {
        // Uses NORMAL_PET, while the two-argument removeBackground uses LONG_HAIR_WHITE_PET, so
        // the two convenience entry points apply different thresholds.
        return removeBackground(source, transparentColor, Preset.NORMAL_PET);
    }

    /**
     * 使用指定预设参数执行抠图。
     * <p>
     * 与 {@link #removeBackgroundChromaKey(BufferedImage, Color)} 逻辑一致，
     * 但使用 preset 中的阈值参数。
     * </p>
     *
     * @param source          原始 BufferedImage
     * @param transparentColor 透明区域填充色
     * @param preset          抠图预设参数
     * @return TYPE_INT_ARGB 的 BufferedImage，透明区域填充 transparentColor
     */
    public static BufferedImage removeBackground(BufferedImage source, Color transparentColor, Preset preset) {
        // Must run before any Mat is created, because Mat construction calls native code.
        loadOpenCv();
        int w = source.getWidth();
        int h = source.getHeight();
        int pixelCount = w * h;

        // Mats are declared here as null so the finally block can release whichever ones were
        // allocated; release skips nulls. Mats created later in the body are released inline
        // instead.
        Mat bgr = null;
        Mat ycrcb = null;
        Mat hsv = null;
        Mat strongBgMask = null;
        Mat weakBgMask = null;
        Mat weakBgMat = null;
        Mat labels = null;
        Mat stats = null;
        Mat centroids = null;
        Mat edgeConnectedBgMat = null;
        Mat sureFgMat = null;
        Mat dilatedFgMat = null;
        Mat alphaMat = null;
        Mat kernel3 = null;

        try {
            // 1) BGR 转换
            bgr = toBgrMat(source);

            // 2) YCrCb 空间
            ycrcb = new Mat();
            // YCrCb supplies the Cr/Cb chroma for the background distance; HSV supplies saturation
            // and value for the white-subject tests.
            Imgproc.cvtColor(bgr, ycrcb, Imgproc.COLOR_BGR2YCrCb);

            // 3) 辅助色彩空间
            hsv = new Mat();
            Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);

            // Each array holds interleaved 3-channel data in row-major order, so pixel i starts at
            // index i*3; get copies the whole Mat from (0,0).
            byte[] bgrData = new byte[pixelCount * 3];
            byte[] ycrcbData = new byte[pixelCount * 3];
            byte[] hsvData = new byte[pixelCount * 3];
            bgr.get(0, 0, bgrData);
            ycrcb.get(0, 0, ycrcbData);
            hsv.get(0, 0, hsvData);

            // 4) 采样边缘绿色背景参考点（图像四周的边框带）
            //    同时在 YCrCb + BGR 空间采样
            int margin = Math.max(2, w / 25);
            // The sampling band is 4% of each dimension, with a minimum of 2 px. For a 500x300
            // frame, margin is 20 columns on each side and marginY is 12 rows at top and bottom.
            int marginY = Math.max(2, h / 25);
            // Upper bound on band pixels, counting corners twice, plus slack. For 500x300 this is
            // (20*300+12*500)*2+1000 = 25000, against 23040 actual band pixels.
            int sampleCapacity = (margin * h + marginY * w) * 2 + 1000;
            double[] bgCrSamples = new double[sampleCapacity];
            double[] bgCbSamples = new double[sampleCapacity];
            int[] bgRedSamples = new int[sampleCapacity];
            int[] bgGreenSamples = new int[sampleCapacity];
            int[] bgBlueSamples = new int[sampleCapacity];
            int sampleCount = 0;
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    boolean isEdgeRegion = col < margin || col >= w - margin
                            || row < marginY || row >= h - marginY;
                    if (!isEdgeRegion) {
                        continue;
                    }
                    int srcIdx = (row * w + col) * 3;
                    // A sample needs green of at least 50 and at least 20 above both red and blue,
                    // so a white subject touching the border is not sampled. (40,120,60) passes;
                    // (240,245,240) fails because 245 < 260.
                    int b = bgrData[srcIdx] & 0xFF;
                    int g = bgrData[srcIdx + 1] & 0xFF;
                    int r = bgrData[srcIdx + 2] & 0xFF;

                    // 只收集绿色主导的像素
                    if (g < r + 20 || g < b + 20 || g < 50) {
                        continue;
                    }
                    if (sampleCount >= sampleCapacity) {
                        break;
                    }

                    // OpenCV YCrCb channel order is Y, Cr, Cb, so offset 1 is Cr and offset 2 is
                    // Cb.
                    bgCrSamples[sampleCount] = ycrcbData[srcIdx + 1] & 0xFF;
                    bgCbSamples[sampleCount] = ycrcbData[srcIdx + 2] & 0xFF;
                    bgRedSamples[sampleCount] = r;
                    bgGreenSamples[sampleCount] = g;
                    bgBlueSamples[sampleCount] = b;
                    sampleCount++;
                }
            }
            // Fallback when no band pixel qualified: only the bottom-left margin x marginY block
            // is rescanned, with looser limits (excess 10, green 40). This catches pixels that
            // just missed the stricter test.
            if (sampleCount == 0) {
                // 兜底：使用左下角区域以较宽松条件采样
                for (int row = h - marginY; row < h; row++) {
                    for (int col = 0; col < margin; col++) {
                        int srcIdx = (row * w + col) * 3;
                        int g = bgrData[srcIdx + 1] & 0xFF;
                        int r = bgrData[srcIdx + 2] & 0xFF;
                        int b = bgrData[srcIdx] & 0xFF;
                        if (g < r + 10 || g < b + 10 || g < 40 || sampleCount >= sampleCapacity) {
                            continue;
                        }
                        bgCrSamples[sampleCount] = ycrcbData[srcIdx + 1] & 0xFF;
                        bgCbSamples[sampleCount] = ycrcbData[srcIdx + 2] & 0xFF;
                        bgRedSamples[sampleCount] = r;
                        bgGreenSamples[sampleCount] = g;
                        bgBlueSamples[sampleCount] = b;
                        sampleCount++;
                    }
                }
            }

            // 5) 计算背景参考色（各采样通道的中位数）
            double bgCrRef;
            double bgCbRef;
            int bgRedRef;
            int bgGreenRef;
            int bgBlueRef;
            // Each channel's median is taken on its own as the upper middle element (index 2 of 4
            // samples), so the reference color need not match any single pixel.
            if (sampleCount > 0) {
                double[] sortedCr = Arrays.copyOf(bgCrSamples, sampleCount);
                Arrays.sort(sortedCr);
                bgCrRef = sortedCr[sampleCount / 2];

                double[] sortedCb = Arrays.copyOf(bgCbSamples, sampleCount);
                Arrays.sort(sortedCb);
                bgCbRef = sortedCb[sampleCount / 2];

                // BGR 中位数
                int[] sortedR = Arrays.copyOf(bgRedSamples, sampleCount);
                int[] sortedG = Arrays.copyOf(bgGreenSamples, sampleCount);
                int[] sortedB = Arrays.copyOf(bgBlueSamples, sampleCount);
                Arrays.sort(sortedR);
                Arrays.sort(sortedG);
                Arrays.sort(sortedB);
                bgRedRef = sortedR[sampleCount / 2];
                bgGreenRef = sortedG[sampleCount / 2];
                bgBlueRef = sortedB[sampleCount / 2];
            } else {
                // 回退到默认值
                bgCrRef = 128;
                // Cr = Cb = 128 is zero chroma in 8-bit YCrCb, so without samples the distance
                // measures how colorful a pixel is rather than its closeness to a sampled green.
                bgCbRef = 128;
                bgRedRef = 0;
                bgGreenRef = 180;
                bgBlueRef = 0;
            }

            // 6) 逐像素计算背景置信度
            //    使用色度距离（chroma distance）+ 绿色通道优势
            double[] chromaDistArr = new double[pixelCount];
            // Per-pixel masks use 255 for set and 0 for unset, matching 8-bit single-channel Mats
            // so they can be put into one directly.
            int[] greenExcessArr = new int[pixelCount];
            int[] rgbChromaArr = new int[pixelCount];
            byte[] strongBgArr = new byte[pixelCount];
            byte[] weakBgArr = new byte[pixelCount];
            byte[] neutralPointArr = new byte[pixelCount];
            byte[] strongWhitePointArr = new byte[pixelCount];

            for (int i = 0; i < pixelCount; i++) {
                int bgrIdx = i * 3;
                int ycrcbIdx = i * 3;
                int hsvIdx = i * 3;

                int b = bgrData[bgrIdx] & 0xFF;
                int g = bgrData[bgrIdx + 1] & 0xFF;
                int r = bgrData[bgrIdx + 2] & 0xFF;
                double cr = ycrcbData[ycrcbIdx + 1] & 0xFF;
                double cb = ycrcbData[ycrcbIdx + 2] & 0xFF;
                int satVal = hsvData[hsvIdx + 1] & 0xFF;
                int valVal = hsvData[hsvIdx + 2] & 0xFF;

                // 色度距离：与标定的背景色（绿色）在 CrCb 空间的欧氏距离
                double deltaCr = cr - bgCrRef;
                double deltaCb = cb - bgCbRef;
                // Euclidean distance in the CrCb plane. With reference (90,100) and pixel
                // (100,110), sqrt(100+100) ≈ 14.1, which is within NORMAL_PET's strong limit of
                // 15.
                chromaDistArr[i] = Math.sqrt(deltaCr * deltaCr + deltaCb * deltaCb);

                // 绿色通道优势
                greenExcessArr[i] = g - Math.max(r, b);

                // RGB 色调路线（保留用于辅助判断）
                int maxRgbChannel = Math.max(r, Math.max(g, b));
                // Green excess is negative when red or blue dominates. The max-min spread ranges
                // from 0 (gray) to 255.
                int minRgbChannel = Math.min(r, Math.min(g, b));
                rgbChromaArr[i] = maxRgbChannel - minRgbChannel;

                // 背景判定条件（需同时满足）
                // 1) 色度距离足够小（接近绿色背景色）
                // 2) 绿色通道超过 R 和 B 足够多，且绿色本身足够亮
                boolean isStrongBg = chromaDistArr[i] <= preset.strongChromaDistance
                        && greenExcessArr[i] >= preset.strongGreenExcess
                        && g >= 60;
                // Each weak limit is looser than its strong counterpart in every preset (distance,
                // excess, and green 30 vs 60), so every strong-background pixel is also weak
                // background.
                boolean isWeakBg = chromaDistArr[i] <= preset.weakChromaDistance
                        && greenExcessArr[i] >= preset.weakGreenExcess
                        && g >= 30;

                if (isStrongBg) {
                    strongBgArr[i] = (byte) 255;
                }
                if (isWeakBg) {
                    weakBgArr[i] = (byte) 255;
                }

                // 白色主体判定（在背景确定后用于前景确认）
                boolean isNeutralFg = satVal <= preset.whiteSaturationMax
                        && rgbChromaArr[i] <= 80
                        && greenExcessArr[i] <= preset.whiteGreenExcessMax;
                // The foreground tests ignore the background tests, so one pixel can be marked
                // both; the layering below decides. For example, (200,210,200) has spread 10, HSV
                // saturation about 12 and value 210, so it is strong white.
                boolean isStrongWhiteFg = valVal >= 80
                        && satVal <= 55
                        && rgbChromaArr[i] <= 55;

                if (isNeutralFg) {
                    neutralPointArr[i] = (byte) 255;
                }
                if (isStrongWhiteFg) {
                    strongWhitePointArr[i] = (byte) 255;
                }
            }

            // 7) 调试输出：强背景、弱背景 mask
            saveDebugMask("01_strongBackground", w, h, strongBgArr, debugFrameIndex);
            // No-ops unless debugging is on; files are named by the current debugFrameIndex.
            saveDebugMask("02_weakBackground", w, h, weakBgArr, debugFrameIndex);

            // ==================================================================================
            // 连通域分析：检测被白色边框包围的背景区域
            // 核心思路：边缘连通的绿色 = 真实背景，被包围的绿色 = 内部空洞
            // ==================================================================================

            // 8) 弱背景 mask → Mat（供连通域使用）
            weakBgMat = new Mat(h, w, CvType.CV_8UC1);
            // put needs exactly h*w bytes here, which the mask arrays supply.
            weakBgMat.put(0, 0, weakBgArr);

            // 9) 弱背景连通域分析
            labels = new Mat();
            stats = new Mat();
            centroids = new Mat();
            // With 8-connectivity, diagonal neighbours join one component. Label 0 is the unset
            // (zero) pixels, and stats has one row per label.
            int numLabels = Imgproc.connectedComponentsWithStats(
                    weakBgMat, labels, stats, centroids, 8, CvType.CV_32S);

            // 读取 labels 到 Java 数组
            int[] labelsArr = new int[pixelCount];
            labels.get(0, 0, labelsArr);

            // 10) 判定每个连通域是否接触图像边缘
            //     接触任一边缘的视为真实背景，被完全包围的视为空洞
            boolean[] isEdgeConnectedBg = new boolean[numLabels];
            // Starts at 1 to skip the non-background label. Because a component's bounding box is
            // bounded by its own pixels, the box touches an image edge exactly when some pixel of
            // the component does.
            for (int label = 1; label < numLabels; label++) {
                int x = (int) stats.get(label, Imgproc.CC_STAT_LEFT)[0];
                int y = (int) stats.get(label, Imgproc.CC_STAT_TOP)[0];
                int cw = (int) stats.get(label, Imgproc.CC_STAT_WIDTH)[0];
                int ch = (int) stats.get(label, Imgproc.CC_STAT_HEIGHT)[0];
                if (x == 0 || y == 0 || x + cw >= w || y + ch >= h) {
                    isEdgeConnectedBg[label] = true;
                }
            }

            // 11) 边缘连通的弱背景 = 真实背景
            edgeConnectedBgMat = new Mat(h, w, CvType.CV_8UC1);
            // Green pockets fully enclosed by the subject receive no mark here, so later steps
            // keep them opaque.
            byte[] edgeBgData = new byte[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                int label = labelsArr[i];
                if (label > 0 && isEdgeConnectedBg[label]) {
                    edgeBgData[i] = (byte) 255;
                }
            }
            edgeConnectedBgMat.put(0, 0, edgeBgData);
            // 调试输出：边缘连通的弱背景
            saveDebugMask("03_edgeConnectedBackground", w, h, edgeBgData, debugFrameIndex);

            // ==================================================================================
            // 分层前景识别
            // ==================================================================================

            // 12) 分层 mask 生成
            //     sureBackground = 强背景 且 边缘连通弱背景
            //     sureForeground = 非边缘连通弱背景 或 中性点 或 强白点
            //     unknown = 边缘连通弱背景中不属于 sureBackground 的部分
            byte[] sureBgData = new byte[pixelCount];
            // Despite its name, the foreground test takes every pixel outside edge-connected weak
            // background, not only enclosed weak background. So every pixel ends up sureBg, sureFg
            // or unknown, checked in that priority.
            byte[] sureFgData = new byte[pixelCount];
            byte[] unknownData = new byte[pixelCount];

            for (int i = 0; i < pixelCount; i++) {
                boolean isStrongBg = (strongBgArr[i] & 0xFF) == 255;
                boolean isEdgeBg = (edgeBgData[i] & 0xFF) == 255;

                // sureBackground = 强背景 且 边缘连通弱背景
                if (isStrongBg && isEdgeBg) {
                    sureBgData[i] = (byte) 255;
                }

                // sureForeground = 非边缘弱背景 或 中性点 或 强白点
                boolean isNonEdgeWeakBg = !isEdgeBg;
                boolean isNeutral = (neutralPointArr[i] & 0xFF) == 255;
                boolean isStrongWhite = (strongWhitePointArr[i] & 0xFF) == 255;
                if (isNonEdgeWeakBg || isNeutral || isStrongWhite) {
                    sureFgData[i] = (byte) 255;
                }

                // unknown = 边缘连通弱背景中的非 sureBackground
                if (isEdgeBg && (sureBgData[i] & 0xFF) == 0) {
                    unknownData[i] = (byte) 255;
                }
            }

            // 13) sureFg mask → Mat
            sureFgMat = new Mat(h, w, CvType.CV_8UC1);
            sureFgMat.put(0, 0, sureFgData);

            // 3x3 椭圆核，供膨胀与闭运算使用
            kernel3 = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(3, 3));

            // 14) sureFg dilate 2 次，形成缓冲带
            //     只在缓冲区域允许 alpha，缓冲区外直接透明
            dilatedFgMat = new Mat();
            // Two dilation passes grow the foreground by up to two pixels. Unknown pixels outside
            // this band get alpha 0 with no ramp.
            Imgproc.dilate(sureFgMat, dilatedFgMat, kernel3, new Point(-1, -1), 2);
            byte[] dilatedFgData = new byte[pixelCount];
            dilatedFgMat.get(0, 0, dilatedFgData);

            // 15) 计算 alpha（分层策略）
            //     sureBg=0, sureFg=255, unknown & 缓冲带内=渐变，unknown & 缓冲带外=0
            alphaMat = new Mat(h, w, CvType.CV_8UC1);
            byte[] alphaDataArr = new byte[pixelCount];

            // Keeps the division in the ramp defined even if a preset set both distances equal.
            double distRange = preset.weakChromaDistance - preset.strongChromaDistance;
            if (distRange <= 0) {
                distRange = 1.0;
            }

            for (int i = 0; i < pixelCount; i++) {
                boolean isSureBg = (sureBgData[i] & 0xFF) == 255;
                boolean isSureFg = (sureFgData[i] & 0xFF) == 255;
                boolean isUnknown = (unknownData[i] & 0xFF) == 255;
                boolean isInDilated = (dilatedFgData[i] & 0xFF) == 255;
                boolean isNeutral = (neutralPointArr[i] & 0xFF) == 255;
                boolean isStrongWhite = (strongWhitePointArr[i] & 0xFF) == 255;
                boolean isStrongBg = (strongBgArr[i] & 0xFF) == 255;

                if (isSureBg) {
                    alphaDataArr[i] = 0;
                } else if (isSureFg) {
                    alphaDataArr[i] = (byte) 255;
                } else if (isUnknown && isInDilated) {
                    // 缓冲带内 + unknown：基于连续色度距离的渐变透明
                    double dist = chromaDistArr[i];
                    // Smoothstep over the weak/strong distance gap. With NORMAL_PET and distance
                    // 24.5, normalized is (24.5-15)/19 = 0.5, smooth is 0.5, and alpha is
                    // round(127.5) = 128. At 19.75, normalized is 0.25 and alpha is 40.
                    double normalized = (dist - preset.strongChromaDistance) / distRange;
                    normalized = Math.max(0.0, Math.min(1.0, normalized));

                    double smooth = normalized * normalized * (3.0 - 2.0 * normalized);
                    int alpha = (int) Math.round(smooth * 255.0);

                    // 中性点提升
                    if (alpha < 255 && isNeutral && !isStrongBg) {
                        alpha = Math.max(alpha, 220);
                    }
                    // 强白点直接不透明
                    if (isStrongWhite && !isStrongBg) {
                        alpha = 255;
                    }
                    // Clamped before the narrowing cast, since the byte keeps only the low 8 bits.
                    alphaDataArr[i] = (byte) Math.max(0, Math.min(255, alpha));
                } else {
                    // unknown + 缓冲带外 → 直接透明
                    alphaDataArr[i] = 0;
                }
            }
            alphaMat.put(0, 0, alphaDataArr);

            // 16) 轻微平滑，消除锯齿（使用较小核避免边缘过度模糊）
            Mat smoothAlpha = new Mat();
            // Closing (dilate then erode) fills dark alpha gaps narrower than the 3x3 kernel; the
            // median filter then removes isolated single-pixel outliers. The result overwrites
            // alphaDataArr.
            Imgproc.morphologyEx(alphaMat, smoothAlpha, Imgproc.MORPH_CLOSE, kernel3);
            Imgproc.medianBlur(smoothAlpha, smoothAlpha, 3);
            smoothAlpha.get(0, 0, alphaDataArr);

            // 17) 最终强白点保护：防止闭运算和中值滤波改变强白前景像素
            for (int i = 0; i < pixelCount; i++) {
                // Since sureBg implies strong background, this restores only pixels that were not
                // forced to 0 in the layering pass.
                boolean isStrongWhite = (strongWhitePointArr[i] & 0xFF) == 255;
                boolean isStrongBg = (strongBgArr[i] & 0xFF) == 255;
                if (isStrongWhite && !isStrongBg) {
                    alphaDataArr[i] = (byte) 255;
                }
            }

            // Snapshot taken after smoothing and white protection but before hole filling.
            saveDebugMask("04_alpha_before_cleanup", w, h, alphaDataArr, debugFrameIndex);
            smoothAlpha.release();

            // 19) 内部空洞清理
            //     扫描 alpha<128 的透明区域做连通域，非边缘连通且面积占比 < 0.1% 的视为噪点空洞
            //     强制回填为不透明（255）
            byte[] fgMask = new byte[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                // Binarises at 128, the same cut the final ARGB conversion uses, so the holes
                // found here are exactly those that would show as transparent.
                fgMask[i] = (byte) ((alphaDataArr[i] & 0xFF) >= 128 ? 255 : 0);
            }

            byte[] noiseData = new byte[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                noiseData[i] = (byte) ((fgMask[i] & 0xFF) == 0 ? 255 : 0);
            }

            Mat transparentNoise = new Mat(h, w, CvType.CV_8UC1);
            transparentNoise.put(0, 0, noiseData);

            Mat noiseLabels = new Mat();
            Mat noiseStats = new Mat();
            Mat noiseCentroids = new Mat();
            int numNoiseLabels = Imgproc.connectedComponentsWithStats(
                    transparentNoise, noiseLabels, noiseStats, noiseCentroids, 8, CvType.CV_32S);

            int[] noiseLabelsArr = new int[pixelCount];
            noiseLabels.get(0, 0, noiseLabelsArr);

            double NOISE_AREA_RATIO = 0.001; // 面积占比阈值 0.1%
            // For 500x300 (150000 px), enclosed transparent regions smaller than 150 px count as
            // noise.
            double minNoiseArea = pixelCount * NOISE_AREA_RATIO;

            // 判定每个透明区域是否边缘连通
            boolean[] noiseEdgeConnected = new boolean[numNoiseLabels];
            for (int label = 1; label < numNoiseLabels; label++) {
                double area = noiseStats.get(label, Imgproc.CC_STAT_AREA)[0];
                int nx = (int) noiseStats.get(label, Imgproc.CC_STAT_LEFT)[0];
                int ny = (int) noiseStats.get(label, Imgproc.CC_STAT_TOP)[0];
                int ncw = (int) noiseStats.get(label, Imgproc.CC_STAT_WIDTH)[0];
                int nch = (int) noiseStats.get(label, Imgproc.CC_STAT_HEIGHT)[0];

                // 判定边缘连通：左=0, 上=0, 右=w, 下=h
                noiseEdgeConnected[label] = nx == 0 || ny == 0 || nx + ncw >= w || ny + nch >= h;

                // 非边缘连通 + 小空洞 → 强制回填为不透明
                if (!noiseEdgeConnected[label] && area < minNoiseArea && area > 0) {
                    // Fills every pixel of the region, including semi-transparent ones, with full
                    // opacity; each qualifying label rescans the whole label array.
                    for (int i = 0; i < pixelCount; i++) {
                        if (noiseLabelsArr[i] == label) {
                            alphaDataArr[i] = (byte) 255;
                        }
                    }
                }
            }

            transparentNoise.release();
            noiseLabels.release();
            noiseStats.release();
            noiseCentroids.release();

            // 20) 构建 BGRA 输出 Mat
            Mat bgraOutput = new Mat(h, w, CvType.CV_8UC4);

            // 写入 alpha，保留原始 RGB
            byte[] bgraData = new byte[pixelCount * 4];
            // Keeps original blue and red and writes the final alpha as the fourth channel.
            for (int i = 0; i < pixelCount; i++) {
                int bgrIdx = i * 3;
                int bgraIdx = i * 4;
                int a = alphaDataArr[i] & 0xFF;

                int b = bgrData[bgrIdx] & 0xFF;
                int g = bgrData[bgrIdx + 1] & 0xFF;
                int r = bgrData[bgrIdx + 2] & 0xFF;

                // 背景去色（despill）：压制半透明边缘的绿色通道
                final int GREEN_LEAK_THRESHOLD = 8;
                final double DESPILL_STRENGTH = 0.85;
                final double DESPILL_EDGE_RANGE = 128.0;
                // Only semi-transparent pixels with green excess above 8 are reduced. edgeFactor
                // peaks at alpha 128 and falls to 0.5 at 64 or 192. Example: a=192 and excess 28
                // give reduce = 20*0.5*0.85 = 8.5, so g 150 becomes 142.
                if (a > 0 && a < 255 && greenExcessArr[i] > GREEN_LEAK_THRESHOLD) {
                    double edgeFactor = 1.0 - Math.abs(a - 128.0) / DESPILL_EDGE_RANGE;
                    edgeFactor = Math.max(0.0, Math.min(1.0, edgeFactor));
                    double reduce = (greenExcessArr[i] - GREEN_LEAK_THRESHOLD) * edgeFactor * DESPILL_STRENGTH;
                    g = (int) Math.round(Math.max(0, Math.min(255, g - reduce)));
                }

                bgraData[bgraIdx] = (byte) b;
                bgraData[bgraIdx + 1] = (byte) g;
                bgraData[bgraIdx + 2] = (byte) r;
                bgraData[bgraIdx + 3] = (byte) a;
            }
            bgraOutput.put(0, 0, bgraData);

            // 21) 后处理交由 ChromaKeyDespillProcessor
            ChromaKeyDespillProcessor.Params despillParams = new ChromaKeyDespillProcessor.Params();
            // The processor receives the debug settings, the median RGB background reference and
            // this call's frame index, so its debug files pair with the masks above. The counter
            // is advanced once per call afterwards, whether or not debugging is on.
            despillParams.debugEnabled = debugEnabled;
            despillParams.debugDir = debugDir;

            ChromaKeyDespillProcessor.BackgroundColor bgColor =
                    new ChromaKeyDespillProcessor.BackgroundColor(bgRedRef, bgGreenRef, bgBlueRef);

            Mat despilled = ChromaKeyDespillProcessor.process(bgraOutput, despillParams, bgColor, debugFrameIndex);
            // bgraOutput now refers to the Mat the processor returned, which is read back and
            // released at the end.
            bgraOutput.release();
            bgraOutput = despilled;

            // 22) 读取 BGRA 到本地数组
            bgraOutput.get(0, 0, bgraData);

            // 推进调试帧计数
            debugFrameIndex++;

            // 23) 转为 BufferedImage（ARGB 格式，alpha<128 的像素填充 transparentColor）
            BufferedImage argbImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // GIF transparency is on or off, so alpha is cut at 128: 127 becomes transparentColor
            // (including its own alpha from getRGB), and 128 becomes a fully opaque pixel.
            int transparentRgb = transparentColor.getRGB();
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int idx = row * w + col;
                    int bgraIdx = idx * 4;
                    int a = bgraData[bgraIdx + 3] & 0xFF;
                    if (a < 128) {
                        argbImage.setRGB(col, row, transparentRgb);
                    } else {
                        int bV = bgraData[bgraIdx] & 0xFF;
                        int gV = bgraData[bgraIdx + 1] & 0xFF;
                        int rV = bgraData[bgraIdx + 2] & 0xFF;
                        // Packs the color as 0xAARRGGBB with alpha forced to 255.
                        int argb = (0xFF << 24) | (rV << 16) | (gV << 8) | bV;
                        argbImage.setRGB(col, row, argb);
                    }
                }
            }

            bgraOutput.release();
            return argbImage;
        } finally {
            // Runs on success or exception; release ignores the Mats that were never assigned.
            release(bgr, ycrcb, hsv, strongBgMask, weakBgMask, weakBgMat, labels, stats, centroids,
                    edgeConnectedBgMat, sureFgMat, dilatedFgMat, alphaMat, kernel3);
        }
    }

    /**
     * 使用默认预设参数（LONG_HAIR_WHITE_PET）执行抠图。
     */
    public static BufferedImage removeBackground(BufferedImage source, Color transparentColor) {
        // Default preset is LONG_HAIR_WHITE_PET, unlike removeBackgroundChromaKey.
        return removeBackground(source, transparentColor, Preset.LONG_HAIR_WHITE_PET);
    }

    /**
     * 调试：输出 mask 图片为 PNG。
     *
     */
    private static void saveDebugMask(String name, int w, int h, byte[] maskData, int frameIndex) {
        // Failures are only logged, so debug output never interrupts processing. Names look like
        // frame000003_01_strongBackground.png.
        if (!debugEnabled || debugDir == null) return;
        try {
            Mat mat = new Mat(h, w, CvType.CV_8UC1);
            mat.put(0, 0, maskData);
            File out = new File(debugDir, String.format(Locale.ROOT, "frame%06d_%s.png", frameIndex, name));
            Imgcodecs.imwrite(out.getAbsolutePath(), mat);
            mat.release();
        } catch (Exception e) {
            log.warn("调试输出失败: {}", e.getMessage());
        }
    }

    /**
     * 调试：输出 BGRA 图片为 PNG。
     *
     */
    private static void saveDebugFrame(String name, Mat bgra, int frameIndex) {
        // Writes the given Mat as-is; the caller keeps ownership and must release it.
        if (!debugEnabled || debugDir == null) return;
        try {
            File out = new File(debugDir, String.format(Locale.ROOT, "frame%06d_%s.png", frameIndex, name));
            Imgcodecs.imwrite(out.getAbsolutePath(), bgra);
        } catch (Exception e) {
            log.warn("调试输出失败: {}", e.getMessage());
        }
    }

    /**
     * 保存原始帧到调试目录（用于参数调优时对照原图 vs mask）。
     * 仅在调试模式开启时生效。
     *
     * @param source   原始 BufferedImage
     * @param frameIdx 帧索引，决定文件名前缀
     */
    public static void saveDebugSourceFrame(BufferedImage source, int frameIdx) {
        // Takes an explicit index rather than debugFrameIndex, so the caller must match it to the
        // masks; the "00_original" suffix sorts ahead of them. OpenCV is loaded only after the
        // debug check.
        if (!debugEnabled || debugDir == null) return;
        loadOpenCv();
        try {
            Mat bgrMat = toBgrMat(source);
            File out = new File(debugDir, String.format(Locale.ROOT, "frame%06d_00_original.png", frameIdx));
            Imgcodecs.imwrite(out.getAbsolutePath(), bgrMat);
            bgrMat.release();
        } catch (Exception e) {
            log.warn("调试输出失败: {}", e.getMessage());
        }
    }

    /**
     * Drawing onto a new TYPE_3BYTE_BGR image, which starts black, flattens any source alpha over
     * black. Its raster stores B,G,R per pixel in h*w*3 bytes, matching CV_8UC3 layout for a
     * direct put.
     */
    private static Mat toBgrMat(BufferedImage source) {
        BufferedImage bgr = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = bgr.createGraphics();
        try {
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        byte[] data = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
        Mat mat = new Mat(source.getHeight(), source.getWidth(), CvType.CV_8UC3);
        mat.put(0, 0, data);
        return mat;
    }

    /**
     * Double-checked locking: the first caller loads the native library under LOAD_LOCK. If
     * loadLocally throws, loaded stays false and the next call tries again.
     */
    private static void loadOpenCv() {
        if (loaded) {
            return;
        }
        synchronized (LOAD_LOCK) {
            if (!loaded) {
                OpenCV.loadLocally();
                loaded = true;
            }
        }
    }

    /**
     * Accepts nulls so callers can pass every tracked Mat, allocated or not.
     */
    private static void release(Mat... mats) {
        for (Mat mat : mats) {
            if (mat != null) {
                mat.release();
            }
        }
    }
}
