/*
 * Removes green-screen spill from one BGRA frame. process copies the pixel bytes into per-channel
 * int arrays and derives several masks: a distance-to-transparency field, core, edge band, strong
 * and weak spill, whitish, and seeds. It spreads trusted body colour outward in breadth-first
 * rounds, then rewrites edge colour and alpha, drops stray connected components, and runs final
 * green cleanup passes against a recomputed distance field. Every stage shares the flat index i =
 * y*w + x and edits one out buffer in place, so each pass sees the edits of the ones before it.
 * Params carries all thresholds. buildGifFfmpegCommand separately turns the resulting PNG sequence
 * into a looping GIF command.
 */
package com.dravorio.common.utils.gif;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chroma-key and despill processor for green-screen GIF/PNG-sequence frames.
 *
 * <p>
 * The algorithm removes green spill from semi-transparent edge pixels while
 * preserving the original anti-aliasing, shadows, glow, and white/yellow
 * details that lie <b>inside</b> the foreground (character body).</p>
 */
public final class ChromaKeyDespillProcessor {

    /**
     * Used only by the debug helpers, to report debug images that failed to write; processing
     * itself never logs.
     */
    private static final Logger log = LoggerFactory.getLogger(ChromaKeyDespillProcessor.class);

    // ---- parameters --------------------------------------------------------

    public static class Params {
        // Alpha thresholds
        public int transparentThreshold = 24;
        /**
         * Alpha at or above which a pixel may count as core. Selective shrink also uses it as an
         * upper alpha bound, so near-opaque strong-spill pixels are never cut.
         */
        public int foregroundCoreThreshold = 230;
        /**
         * Compared against the Euclidean distance to the nearest pixel whose alpha is at or below
         * transparentThreshold.
         */
        public int foregroundCoreDistance = 3;        // px from edge to be core
        /**
         * Besides bounding the band, this value divides the distance when the colour-replacement
         * strength is computed in step 7c.
         */
        public int edgeBandWidth = 5;                  // px width of edge band

        // Green detection
        public int reliableCoreGreenExcess = 8;        // green excess for reliable core
        /**
         * Saturation here is the HSB value scaled to 0–255, so 70 means roughly 27% saturation.
         */
        public int whiteSaturationMax = 70;            // HSV saturation threshold for white
        public int whiteRgbChromaMax = 65;             // RGB max-min for whitish
        public int whiteGreenExcessMax = 8;            // green excess cap for whitish
        public int whiteMinAlpha = 180;                // minimum alpha for white

        /**
         * A pixel is strong spill if either the excess or the ratio test passes. The ratio is G
         * divided by the mean of R and B, which lets dark greens qualify: R=50, G=57, B=50 gives
         * excess 7 but ratio 1.14.
         */
        public int strongGreenExcess = 12;
        public double strongGreenRatio = 1.12;
        public int weakGreenExcess = 5;
        public double weakGreenRatio = 1.05;

        // Propagation
        public int propagationIterations = 5;
        /**
         * Also the minimum alpha a neighbour needs before step 10a will borrow its colour.
         */
        public int reliableSeedAlpha = 220;
        public int reliableSeedGreenExcess = 8;

        // Alpha reduction (soft edge only)
        public int alphaReduceGreenExcess = 10;
        /**
         * Distance from transparency, so only pixels on the outermost two rings can be faded.
         */
        public int alphaReduceMaxDistance = 2;         // only soft edge
        public int alphaReduceMaxAlpha = 200;
        public double alphaReductionFactor = 0.85;

        // Selective shrink
        public boolean selectiveShrink = true;
        /**
         * Strong-spill pixels this close to transparency and below core alpha are cleared
         * outright.
         */
        public int shrinkMaxDistance = 1;

        // Component cleanup
        public int smallComponentMinimumArea = 12;
        /**
         * Scaled by the frame's pixel count. For 1920x1080 that is 2,073,600 × 0.00003 ≈ 62.2, so
         * the effective minimum becomes 62.2 rather than 12.
         */
        public double smallComponentAreaRatio = 0.00003;
        /**
         * Distances come only from a 5x5 window. A component with no main-component pixel within
         * two rows and columns gets Double.MAX_VALUE and is deleted whatever this is set to.
         */
        public int smallComponentMaximumDistance = 2;
        public int smallComponentGreenExcessThreshold = 5;

        // GIF export
        public int gifAlphaThreshold = 96;
        /**
         * "none" disables dithering, any value starting with "bayer" picks Bayer, and anything
         * else picks sierra2_4a. The value must not be null, because startsWith is called on it.
         */
        public String gifDitherMode = "none";
        public double maxGreenHaloPixelRatio = 0.003;

        // Debug
        public boolean debugEnabled = false;
        /**
         * Debug output is written only when debugEnabled is true and this directory is non-null.
         */
        public File debugDir = null;
    }

    // ---- background colour (needed for debug composites) -------------------

    public static class BackgroundColor {
        /**
         * Stored as given, with no range check.
         */
        public int red, green, blue;

        public BackgroundColor(int r, int g, int b) {
            this.red = r;
            this.green = g;
            this.blue = b;
        }
    }

    // ---- private constructor ----------------------------------------------

    private ChromaKeyDespillProcessor() {
    }

    // ---- main processing ---------------------------------------------------

    /**
     * Process a single BGRA frame and return the despilled result.
     *
     * @param sourceBgra the input frame in BGRA format (CV_8UC4)
     * @param p          processing parameters
     * @param bg         background colour (for debug composites)
     * @param frameIdx   frame index used for debug filenames
     * @return processed frame in BGRA format
     */
    public static Mat process(Mat sourceBgra, Params p, BackgroundColor bg, int frameIdx) {
        // Every per-pixel array below has total entries indexed by i = y*w + x. The byte buffers
        // hold four bytes per pixel in B, G, R, A order.
        final int w = sourceBgra.cols();
        final int h = sourceBgra.rows();
        final int total = w * h;

        // ---- extract channels ----
        byte[] src = new byte[total * 4];
        // Copies the whole frame row-major into src. The input must be 8-bit four-channel, or the
        // buffer length will not match.
        sourceBgra.get(0, 0, src);

        int[] A = new int[total];   // alpha
        int[] R = new int[total];
        int[] G = new int[total];
        int[] B = new int[total];

        // precomputed per-pixel data
        int[] greenExcess = new int[total];
        int[] rgbChroma = new int[total];
        int[] hsvSat = new int[total];
        int[] hsvVal = new int[total];
        double[] greenRatio = new double[total];

        for (int i = 0; i < total; i++) {
            int o = i * 4;
            B[i] = src[o] & 0xff;
            G[i] = src[o + 1] & 0xff;
            R[i] = src[o + 2] & 0xff;
            A[i] = src[o + 3] & 0xff;

            // Green minus the larger of red and blue. For example B=40, G=120, R=60 gives 60. It
            // goes negative when green is not the dominant channel.
            greenExcess[i] = G[i] - Math.max(R[i], B[i]);
            int mx = Math.max(R[i], Math.max(G[i], B[i]));
            int mn = Math.min(R[i], Math.min(G[i], B[i]));
            rgbChroma[i] = mx - mn;
            // The floor of 1.0 avoids dividing by zero when R=B=0, so pure green G=200 gives a
            // ratio of 200. For G=120, R=60, B=40 the ratio is 120/50 = 2.4.
            greenRatio[i] = (G[i] / Math.max(1.0, (R[i] + B[i]) / 2.0));

            // RGBtoHSB returns components in 0..1; scaling to 0..255 lets them be compared on the
            // byte scale of the other thresholds.
            float[] hsv = Color.RGBtoHSB(R[i], G[i], B[i], null);
            hsvSat[i] = Math.round(hsv[1] * 255f);
            hsvVal[i] = Math.round(hsv[2] * 255f);
        }

        // ---- 1. foreground mask (distance transform) ----
        byte[] foreground = new byte[total];
        // Binary mask: pixels above transparentThreshold are 255, everything else 0. The distance
        // transform measures from the 0 pixels.
        for (int i = 0; i < total; i++)
            foreground[i] = (byte) (A[i] > p.transparentThreshold ? 255 : 0);

        Mat fgMask = new Mat(h, w, CvType.CV_8UC1);
        fgMask.put(0, 0, foreground);
        Mat distMat = new Mat();
        // Each nonzero pixel gets its L2 distance to the nearest zero pixel, and transparent
        // pixels get 0. Mask size 0 requests the precise Euclidean transform.
        Imgproc.distanceTransform(fgMask, distMat, Imgproc.DIST_L2, 0);
        float[] dist = new float[total];
        distMat.get(0, 0, dist);

        // ---- 2. foreground core ----
        byte[] core = new byte[total];
        byte[] edgeBand = new byte[total];
        for (int i = 0; i < total; i++) {
            // All three tests must pass. For example alpha 240, distance 4 and excess 3 is core,
            // but the same pixel at distance 2 is not.
            if (A[i] >= p.foregroundCoreThreshold
                    && dist[i] >= p.foregroundCoreDistance
                    && greenExcess[i] <= p.reliableCoreGreenExcess) {
                core[i] = (byte) 255;
            } else if (core[i] == 0 && dist[i] <= p.edgeBandWidth && A[i] > 0) {
                edgeBand[i] = (byte) 255;
            }
        }

        // Dumps the untouched source so later debug images can be compared with it.
        saveDebug("02_alpha_before_green_cleanup", w, h, src, p, frameIdx);

        // ---- 3. strong / weak green spill mask (edge band only) ----
        saveDebugMask("03_edge_band", w, h, edgeBand, p, frameIdx);
        // Spill is classified only inside the edge band, and strong wins over weak. R=100, G=106,
        // B=100 gives excess 6 and ratio 1.06, which is weak.
        byte[] strongSpill = new byte[total];
        byte[] weakSpill = new byte[total];
        for (int i = 0; i < total; i++) {
            if (edgeBand[i] == 0)
                continue;

            if (greenExcess[i] >= p.strongGreenExcess || greenRatio[i] >= p.strongGreenRatio) {
                strongSpill[i] = (byte) 255;
            } else if (greenExcess[i] >= p.weakGreenExcess || greenRatio[i] >= p.weakGreenRatio) {
                weakSpill[i] = (byte) 255;
            }
        }
        saveDebugMask("04_strong_green_spill_mask", w, h, strongSpill, p, frameIdx);

        // ---- 4. reliable whitish mask (protect white/yellow details) ----
        byte[] reliableWhite = new byte[total];
        for (int i = 0; i < total; i++) {
            // Low saturation, low chroma and little green together mark white or pale pixels that
            // propagation may fill but spill logic should not darken.
            boolean isWhitish = hsvSat[i] <= p.whiteSaturationMax
                    && rgbChroma[i] <= p.whiteRgbChromaMax
                    && greenExcess[i] <= p.whiteGreenExcessMax;
            // Restricted to pixels off the edge band and more than 2 px from transparency, so only
            // interior highlights are protected.
            if (isWhitish && A[i] >= p.whiteMinAlpha && dist[i] > 2f && edgeBand[i] == 0 && strongSpill[i] == 0) {
                reliableWhite[i] = (byte) 255;
            }
        }

        // ---- 5. reliable foreground seed ----
        byte[] reliableSeed = new byte[total];
        // Seeds may include weak-spill edge pixels, but never strong-spill ones. Their own colour
        // starts the propagation.
        for (int i = 0; i < total; i++) {
            if (A[i] >= p.reliableSeedAlpha
                    && greenExcess[i] <= p.reliableSeedGreenExcess
                    && strongSpill[i] == 0) {
                reliableSeed[i] = (byte) 255;
            }
        }
        saveDebugMask("05_reliable_foreground_seed", w, h, reliableSeed, p, frameIdx);

        // ---- 6. propagate foreground colour into edge band ----
        int[] propR = new int[total];
        int[] propG = new int[total];
        int[] propB = new int[total];
        byte[] propagated = new byte[total];

        // BFS from reliable seeds
        Queue<Integer> queue = new ArrayDeque<>();
        int[] dx4 = { -1, 1, 0, 0 };
        int[] dy4 = { 0, 0, -1, 1 };

        for (int i = 0; i < total; i++) {
            if (reliableSeed[i] == (byte) 255) {
                propR[i] = R[i];
                propG[i] = G[i];
                propB[i] = B[i];
                propagated[i] = (byte) 255;
                queue.add(i);
            }
        }

        // Each iteration drains exactly the current frontier, so colour travels at most
        // propagationIterations 4-neighbour steps from any seed.
        for (int iter = 0; iter < p.propagationIterations; iter++) {
            if (queue.isEmpty())
                break;
            int qSize = queue.size();
            // Fresh accumulators every round mean a pixel averages only the frontier neighbours
            // that reached it in that same round.
            int[] sumR = new int[total];
            int[] sumG = new int[total];
            int[] sumB = new int[total];
            int[] cnt = new int[total];

            for (int qi = 0; qi < qSize; qi++) {
                int idx = queue.poll();
                int x = idx % w;
                int y = idx / w;
                for (int d = 0; d < 4; d++) {
                    int nx = x + dx4[d], ny = y + dy4[d];
                    if (nx < 0 || nx >= w || ny < 0 || ny >= h)
                        continue;
                    int ni = ny * w + nx;
                    // Filled pixels are never overwritten, so the first round to reach a pixel
                    // fixes its colour.
                    if (propagated[ni] != 0)
                        continue;
                    // Only edge-band, core or protected-white pixels are filled. Other interior
                    // pixels block the spread.
                    if (edgeBand[ni] == 0 && core[ni] == 0 && reliableWhite[ni] == 0)
                        continue;
                    if (A[ni] <= p.transparentThreshold)
                        continue;
                    // These checks use the source's original colour, not its propagated one. An
                    // edge pixel that was itself green gets filled but passes nothing further
                    // outward.
                    if (strongSpill[idx] != 0)
                        continue; // source pixel has strong spill
                    if (greenExcess[idx] > p.reliableSeedGreenExcess)
                        continue;
                    sumR[ni] += propR[idx];
                    sumG[ni] += propG[idx];
                    sumB[ni] += propB[idx];
                    cnt[ni]++;
                }
            }
            // Commits only after the whole frontier has been scanned, so visiting order within a
            // round does not matter. Neighbours (200,100,50) and (100,100,150) average to
            // (150,100,100); integer division truncates.
            for (int i = 0; i < total; i++) {
                if (cnt[i] != 0 && propagated[i] == 0) {
                    propR[i] = clamp(sumR[i] / cnt[i], 0, 255);
                    propG[i] = clamp(sumG[i] / cnt[i], 0, 255);
                    propB[i] = clamp(sumB[i] / cnt[i], 0, 255);
                    propagated[i] = (byte) 255;
                    queue.add(i);
                }
            }
        }

        // fill any remaining edge-band pixels with nearest-neighbour colour
        for (int i = 0; i < total; i++) {
            if (propagated[i] == 0 && edgeBand[i] != 0) {
                int x = i % w, y = i / w;
                int bestDist = Integer.MAX_VALUE, bestR = R[i], bestG = G[i], bestB = B[i];
                for (int dyi = -3; dyi <= 3; dyi++)
                    for (int dxi = -3; dxi <= 3; dxi++) {
                        int nx = x + dxi, ny = y + dyi;
                        if (nx < 0 || nx >= w || ny < 0 || ny >= h)
                            continue;
                        int ni = ny * w + nx;
                        if (propagated[ni] != 0) {
                            int d = dxi * dxi + dyi * dyi;
                            if (d < bestDist) {
                                bestDist = d;
                                bestR = propR[ni];
                                bestG = propG[ni];
                                bestB = propB[ni];
                            }
                        }
                    }
                propR[i] = bestR;
                propG[i] = bestG;
                propB[i] = bestB;
                propagated[i] = 1;
            }
        }

        // Shows propagated colours at full alpha; pixels with no colour appear black.
        saveDebug("06_propagated_foreground_color", w, h, propR, propG, propB, p, frameIdx);

        // ---- 7. build output ----
        byte[] out = new byte[total * 4];
        // out starts as an exact copy of the source, and every later step edits it in place.
        System.arraycopy(src, 0, out, 0, src.length);

        // 7a. completely transparent pixels → transparent
        for (int i = 0; i < total; i++) {
            // Clears colour as well as alpha, so faint background pixels leave no green in RGB.
            if (A[i] <= p.transparentThreshold) {
                int o = i * 4;
                out[o] = 0;
                out[o + 1] = 0;
                out[o + 2] = 0;
                out[o + 3] = 0;
            }
        }

        // 7b. selective shrink
        if (p.selectiveShrink) {
            for (int i = 0; i < total; i++) {
                // strongSpill is set only inside the edge band, so this trims just the outermost
                // rings of the silhouette.
                if (strongSpill[i] == (byte) 255
                        && dist[i] <= p.shrinkMaxDistance
                        && A[i] < p.foregroundCoreThreshold) {
                    int o = i * 4;
                    out[o] = 0;
                    out[o + 1] = 0;
                    out[o + 2] = 0;
                    out[o + 3] = 0;
                }
            }
        }

        // 7c. colour replacement for edge-band pixels
        for (int i = 0; i < total; i++) {
            // Uses the original alpha, so pixels cleared by step 7b still pass here. They get
            // recoloured but keep alpha 0.
            if (A[i] <= p.transparentThreshold)
                continue; // already transparent
            if (core[i] == (byte) 255)
                continue; // core pixels never modified

            // Spill masks exist only in the edge band, so interior pixels outside it are never
            // recoloured here.
            int spillLevel = 0; // 0=none, 1=weak, 2=strong
            if (strongSpill[i] == (byte) 255)
                spillLevel = 2;
            else if (weakSpill[i] == (byte) 255)
                spillLevel = 1;
            if (spillLevel == 0)
                continue;

            // replacement strength based on spill and distance from core
            double spillStrength = clamp((greenExcess[i] - 5.0) / 25.0, 0.0, 1.0);
            double coreFactor = 1.0 - clamp(dist[i] / p.edgeBandWidth, 0.0, 1.0);
            double replacement;
            if (spillLevel == 2) {
                replacement = Math.max(0.7, spillStrength * coreFactor);
            } else {
                replacement = clamp(spillStrength * coreFactor, 0.35, 0.7);
            }

            int o = i * 4;
            // Reads from out rather than the source, so any earlier edits to this pixel are
            // carried into the blend.
            int curB = (out[o] & 0xff);
            int curG = (out[o + 1] & 0xff);
            int curR = (out[o + 2] & 0xff);

            // Linear blend toward the propagated colour. With current G 180, propagated G 100 and
            // replacement 0.7: 180×0.3 + 100×0.7 = 124.
            int newB = (int) clamp(Math.round(curB * (1 - replacement) + propB[i] * replacement), 0, 255);
            int newG = (int) clamp(Math.round(curG * (1 - replacement) + propG[i] * replacement), 0, 255);
            int newR = (int) clamp(Math.round(curR * (1 - replacement) + propR[i] * replacement), 0, 255);

            out[o] = (byte) newB;
            out[o + 1] = (byte) newG;
            out[o + 2] = (byte) newR;
        }

        saveDebug("07_after_color_replacement", w, h, out, p, frameIdx);

        // 7d. alpha reduction (soft edge only)
        for (int i = 0; i < total; i++) {
            // Works on the blended colour, so only pixels still green after replacement lose
            // alpha.
            if (core[i] == (byte) 255)
                continue;
            if (edgeBand[i] == 0)
                continue;

            int a = out[i * 4 + 3] & 0xff;
            int bb = out[i * 4] & 0xff;
            int gg = out[i * 4 + 1] & 0xff;
            int rr = out[i * 4 + 2] & 0xff;
            int ge = gg - Math.max(rr, bb);

            if (ge < p.alphaReduceGreenExcess)
                continue;
            if (dist[i] > p.alphaReduceMaxDistance)
                continue;
            if (a >= p.alphaReduceMaxAlpha)
                continue;
            // only reduce if propagation succeeded
            if (propagated[i] == 0)
                continue;

            // Example: ge 20, dist 1, factor 0.85 gives 0.5 × 0.667 × 0.85 ≈ 0.283. Alpha 150
            // becomes round(107.5) = 108, which stays because it is not below 96.
            double excessStrength = clamp((ge - 8.0) / 24.0, 0.0, 1.0);
            double outerZone = clamp((3.0 - dist[i]) / 3.0, 0.0, 1.0);
            double reduction = excessStrength * outerZone * p.alphaReductionFactor;

            int newA = (int) Math.round(a * (1.0 - reduction));
            newA = clamp(newA, 0, 255);

            // The fixed 12 and 96 cut-offs do not follow the Params values.
            if (ge >= 12 && newA < 96) {
                // strong extreme spill → transparent
                out[i * 4] = 0;
                out[i * 4 + 1] = 0;
                out[i * 4 + 2] = 0;
                out[i * 4 + 3] = 0;
            } else {
                out[i * 4 + 3] = (byte) newA;
            }
        }

        saveDebug("08_after_selective_alpha_reduction", w, h, out, p, frameIdx);

        // ---- 9. component cleanup ----
        // component analysis
        byte[] visMask = new byte[total];
        // Visibility matches the GIF cut-off, so components are judged by what will survive
        // export.
        for (int i = 0; i < total; i++)
            visMask[i] = (byte) ((out[i * 4 + 3] & 0xff) >= p.gifAlphaThreshold ? 255 : 0);

        Mat visMat = new Mat(h, w, CvType.CV_8UC1);
        visMat.put(0, 0, visMask);
        Mat labels = new Mat();
        Mat stats = new Mat();
        Mat centroids = new Mat();
        // 8-connectivity; label 0 is the background, and stats has one row per label.
        int numComponents = Imgproc.connectedComponentsWithStats(visMat, labels, stats, centroids, 8, CvType.CV_32S);
        int[] labelData = new int[total];
        labels.get(0, 0, labelData);

        // find main component (largest)
        int mainLabel = -1;
        int maxArea = 0;
        // The largest component is main, with the lower label winning ties. With no components
        // mainLabel stays -1 and the cleanup loop below does not run.
        for (int l = 1; l < numComponents; l++) {
            int area = (int) stats.get(l, Imgproc.CC_STAT_AREA)[0];
            if (area > maxArea) {
                maxArea = area;
                mainLabel = l;
            }
        }

        double smallThreshold = Math.max(p.smallComponentMinimumArea,
                total * p.smallComponentAreaRatio);
        byte[] deleteMask = new byte[total];

        for (int l = 1; l < numComponents; l++) {
            if (l == mainLabel)
                continue;
            int area = (int) stats.get(l, Imgproc.CC_STAT_AREA)[0];

            // compute mean green excess for this component
            double meanGE = 0;
            int cnt = 0;
            // find min distance to main component
            double minDistToMain = Double.MAX_VALUE;

            // Scans the whole frame once per component, checking a 5x5 window per member pixel, so
            // cost grows with components × pixels.
            for (int i = 0; i < total; i++) {
                if (labelData[i] == l) {
                    cnt++;
                    meanGE += greenExcess[i];
                    int px = i % w, py = i / w;
                    for (int dyi = -2; dyi <= 2; dyi++)
                        for (int dxi = -2; dxi <= 2; dxi++) {
                            int nx = px + dxi, ny = py + dyi;
                            if (nx < 0 || nx >= w || ny < 0 || ny >= h)
                                continue;
                            if (labelData[ny * w + nx] == mainLabel) {
                                // Smallest Euclidean offset to a main pixel seen in the window, at
                                // most sqrt(8).
                                double d = Math.sqrt(dxi * dxi + dyi * dyi);
                                if (d < minDistToMain)
                                    minDistToMain = d;
                            }
                        }
                }
            }
            meanGE /= Math.max(1, cnt);

            // Any one condition deletes the component. It survives only if it is large enough,
            // lies within the window of the main body, and has low mean green. An area of 30
            // against a 62.2 threshold is deleted.
            boolean shouldDelete = area < smallThreshold
                    || area < total * p.smallComponentAreaRatio
                    || minDistToMain > p.smallComponentMaximumDistance
                    || meanGE > p.smallComponentGreenExcessThreshold;

            if (shouldDelete) {
                for (int i = 0; i < total; i++)
                    if (labelData[i] == l)
                        deleteMask[i] = (byte) 255;
            }
        }

        for (int i = 0; i < total; i++) {
            if (deleteMask[i] == (byte) 255) {
                int o = i * 4;
                out[o] = 0;
                out[o + 1] = 0;
                out[o + 2] = 0;
                out[o + 3] = 0;
            }
        }

        saveDebugMask("09_small_component_mask", w, h, deleteMask, p, frameIdx);

        // ---- 10. final green-spill-free cleanup ----
        // re-extract foreground mask after cleanup
        byte[] finalFg = new byte[total];
        for (int i = 0; i < total; i++)
            finalFg[i] = (byte) ((out[i * 4 + 3] & 0xff) > p.transparentThreshold ? 255 : 0);
        Mat finalFgMask = new Mat(h, w, CvType.CV_8UC1);
        finalFgMask.put(0, 0, finalFg);
        Mat finalDist = new Mat();
        Imgproc.distanceTransform(finalFgMask, finalDist, Imgproc.DIST_L2, 0);
        float[] finalDistData = new float[total];
        finalDist.get(0, 0, finalDistData);

        // 10a: for edge pixels with green spill, try colour borrowing first
        for (int i = 0; i < total; i++) {
            int a = out[i * 4 + 3] & 0xff;
            // Handles only visible pixels within 2 px of transparency.
            if (finalDistData[i] > 2f || a <= p.transparentThreshold)
                continue; // only edge pixels

            int bb = out[i * 4] & 0xff;
            int gg = out[i * 4 + 1] & 0xff;
            int rr = out[i * 4 + 2] & 0xff;
            int ge = gg - Math.max(rr, bb);
            double gr = (gg / Math.max(1.0, (rr + bb) / 2.0));

            // Skips the pixel unless excess is at least 6 or ratio at least 1.05.
            if (ge < 6 && gr < 1.05)
                continue; // not green enough

            // try colour borrowing from nearby propagated colour
            boolean borrowed = false;
            // First choice is the pixel's own propagated colour, accepted only when its green
            // excess is at most 5. Alpha is left as it is.
            if (propagated[i] != 0 && propR[i] > 0) {
                int pge = propG[i] - Math.max(propR[i], propB[i]);
                if (pge <= 5) {
                    out[i * 4 + 2] = (byte) propR[i];
                    out[i * 4 + 1] = (byte) propG[i];
                    out[i * 4] = (byte) propB[i];
                    borrowed = true;
                }
            }
            // Otherwise it takes the nearest opaque, non-green interior pixel within an 11x11
            // window. Such candidates lie more than 3 px from transparency, a region this loop
            // never edits, so reads stay stable during the scan.
            if (!borrowed) {
                // look for non-green pixels within radius 5
                int x = i % w, y = i / w;
                int bestDist = Integer.MAX_VALUE;
                int bestR = rr, bestG = gg, bestB = bb;
                for (int dyi = -5; dyi <= 5; dyi++)
                    for (int dxi = -5; dxi <= 5; dxi++) {
                        int nx = x + dxi, ny = y + dyi;
                        if (nx < 0 || nx >= w || ny < 0 || ny >= h)
                            continue;
                        int ni = ny * w + nx;
                        int na = out[ni * 4 + 3] & 0xff;
                        int nbb = out[ni * 4] & 0xff;
                        int ngg = out[ni * 4 + 1] & 0xff;
                        int nrr = out[ni * 4 + 2] & 0xff;
                        int nge = ngg - Math.max(nrr, nbb);
                        if (na >= p.reliableSeedAlpha && nge <= 3 && finalDistData[ni] > 3f) {
                            int d = dxi * dxi + dyi * dyi;
                            if (d < bestDist) {
                                bestDist = d;
                                bestR = nrr;
                                bestG = ngg;
                                bestB = nbb;
                            }
                        }
                    }
                if (bestDist < Integer.MAX_VALUE) {
                    out[i * 4 + 2] = (byte) bestR;
                    out[i * 4 + 1] = (byte) bestG;
                    out[i * 4] = (byte) bestB;
                    borrowed = true;
                }
            }

            // check the remaining green after borrowing; remove if still green
            int newBb = out[i * 4] & 0xff;
            int newGg = out[i * 4 + 1] & 0xff;
            int newRr = out[i * 4 + 2] & 0xff;
            int newGe = newGg - Math.max(newRr, newBb);

            if (newGe >= 8 || (newGe >= 5 && finalDistData[i] <= 1f)) {
                // near edge with remaining green → remove
                out[i * 4] = 0;
                out[i * 4 + 1] = 0;
                out[i * 4 + 2] = 0;
                out[i * 4 + 3] = 0;
            }
        }

        // 10b: remaining green pixels that are exposed (no nearby body) → try
        // removal or borrowing
        for (int i = 0; i < total; i++) {
            // Considers only the outermost visible ring with excess above 8. It recolours from the
            // nearest opaque, low-green pixel more than 2 px inside within a 7x7 window, and
            // clears the pixel if none exists.
            if (finalDistData[i] > 1f)
                continue; // not exposed
            int a = out[i * 4 + 3] & 0xff;
            if (a <= p.transparentThreshold)
                continue;

            int bb = out[i * 4] & 0xff;
            int gg = out[i * 4 + 1] & 0xff;
            int rr = out[i * 4 + 2] & 0xff;
            int ge = gg - Math.max(rr, bb);
            if (ge <= 8)
                continue; // not strongly green

            // try to find nearest strongly non-green pixel
            int x = i % w, y = i / w;
            int bestDist = Integer.MAX_VALUE;
            int bestR = rr, bestG = gg, bestB = bb;
            for (int dyi = -3; dyi <= 3; dyi++)
                for (int dxi = -3; dxi <= 3; dxi++) {
                    int nx = x + dxi, ny = y + dyi;
                    if (nx < 0 || nx >= w || ny < 0 || ny >= h)
                        continue;
                    int ni = ny * w + nx;
                    int na = out[ni * 4 + 3] & 0xff;
                    int nbb = out[ni * 4] & 0xff;
                    int ngg = out[ni * 4 + 1] & 0xff;
                    int nrr = out[ni * 4 + 2] & 0xff;
                    int nge = ngg - Math.max(nrr, nbb);
                    if (na >= 220 && nge <= 5 && finalDistData[ni] > 2f) {
                        int d = dxi * dxi + dyi * dyi;
                        if (d < bestDist) {
                            bestDist = d;
                            bestR = nrr;
                            bestG = ngg;
                            bestB = nbb;
                        }
                    }
                }
            if (bestDist < Integer.MAX_VALUE) {
                out[i * 4 + 2] = (byte) bestR;
                out[i * 4 + 1] = (byte) bestG;
                out[i * 4] = (byte) bestB;
            } else {
                // isolated green pixel → remove
                out[i * 4] = 0;
                out[i * 4 + 1] = 0;
                out[i * 4 + 2] = 0;
                out[i * 4 + 3] = 0;
            }
        }

        // ---- 10c. final alpha tightening ----
        for (int i = 0; i < total; i++) {
            int a = out[i * 4 + 3] & 0xff;
            if (a < p.gifAlphaThreshold)
                continue;
            if (finalDistData[i] > 3f)
                continue;

            int bb = out[i * 4] & 0xff;
            int gg = out[i * 4 + 1] & 0xff;
            int rr = out[i * 4 + 2] & 0xff;
            int ge = gg - Math.max(rr, bb);
            double gr = (gg / Math.max(1.0, (rr + bb) / 2.0));

            if (ge >= 8 || gr >= 1.08) {
                // still has green → semi-transparent or fully transparent
                int newA = p.gifAlphaThreshold - 1;
                if (newA <= 0) {
                    out[i * 4] = 0;
                    out[i * 4 + 1] = 0;
                    out[i * 4 + 2] = 0;
                    out[i * 4 + 3] = 0;
                } else {
                    out[i * 4 + 3] = (byte) newA;
                }
            }
        }

        // ---- 10d. final transparent normalisation ----
        for (int i = 0; i < total; i++) {
            // Two independent tests run on each pixel. Alpha 60 with G 100 and R 90 has excess 10
            // > 4, so it is cleared even though it is above transparentThreshold.
            int o = i * 4;
            int a = out[o + 3] & 0xff;
            if (a <= p.transparentThreshold) {
                out[o] = 0;
                out[o + 1] = 0;
                out[o + 2] = 0;
                out[o + 3] = 0;
            }
            // very faint + green → transparent
            if (a < 80) {
                int rr = out[o + 2] & 0xff;
                int gg = out[o + 1] & 0xff;
                int bb = out[o] & 0xff;
                int ge = gg - Math.max(rr, bb);
                if (ge > 4) {
                    out[o] = 0;
                    out[o + 1] = 0;
                    out[o + 2] = 0;
                    out[o + 3] = 0;
                }
            }
        }

        // The composites over black, red and blue reveal leftover green fringes that a transparent
        // view would hide.
        saveDebug("10_final_png", w, h, out, p, frameIdx);
        saveDebugOnBg("11_final_png_on_black", w, h, out, 0, 0, 0, p, frameIdx);
        saveDebugOnBg("12_final_png_on_red", w, h, out, 255, 0, 0, p, frameIdx);
        saveDebugOnBg("13_final_png_on_blue", w, h, out, 0, 0, 255, p, frameIdx);

        // release temporary Mats
        fgMask.release();
        distMat.release();
        visMat.release();
        labels.release();
        stats.release();
        centroids.release();
        finalFgMask.release();
        finalDist.release();

        // ---- build output Mat ----
        Mat result = new Mat(h, w, CvType.CV_8UC4);
        result.put(0, 0, out);
        return result;
    }

    // ---- FFmpeg command builder --------------------------------------------

    /**
     * Build the FFmpeg command for encoding a PNG sequence to transparent GIF.
     */
    public static String[] buildGifFfmpegCommand(String ffmpegPath, String inputPattern,
            String outputPath, int fps, Params p) {
        String ditherStr;
        if ("none".equals(p.gifDitherMode))
            ditherStr = "dither=none";
        else if (p.gifDitherMode.startsWith("bayer"))
            ditherStr = "dither=bayer:bayer_scale=5";
        else
            ditherStr = "dither=sierra2_4a";

        // The stream is split: one copy builds the palette and the other is mapped onto it.
        // max_colors=255 with reserve_transparent keeps a slot for transparency, stats_mode=diff
        // weights changing pixels, and diff_mode=rectangle limits re-mapping to the changed area.
        // Locale.ROOT keeps the number ASCII.
        String filter = String.format(Locale.ROOT,
                "[0:v]split[a][b];"
                        + "[a]palettegen=max_colors=255:reserve_transparent=1:transparency_color=0x000000:stats_mode=diff[p];"
                        + "[b][p]paletteuse=%s:diff_mode=rectangle:alpha_threshold=%d",
                ditherStr, p.gifAlphaThreshold);

        // -y overwrites the output, -framerate before -i sets the image-sequence input rate, and
        // -loop 0 makes the GIF loop forever. Each argument is a separate element, so no shell
        // quoting is involved.
        return new String[] {
                ffmpegPath,
                "-y",
                "-framerate", String.valueOf(fps),
                "-i", inputPattern,
                "-filter_complex", filter,
                "-loop", "0",
                outputPath
        };
    }

    // ---- helpers -----------------------------------------------------------

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ---- debug helpers -----------------------------------------------------

    private static void saveDebug(String step, int w, int h, byte[] bgra, Params p, int frameIdx) {
        // Failures are logged and swallowed, so debug output can never abort processing. Frame 7
        // with step "03_edge_band" becomes frame000007_03_edge_band.png.
        if (!p.debugEnabled || p.debugDir == null)
            return;
        try {
            File f = new File(p.debugDir,
                    String.format(Locale.ROOT, "frame%06d_%s.png", frameIdx, step));
            // bgra must hold exactly w*h*4 bytes in B, G, R, A order.
            Mat m = new Mat(h, w, CvType.CV_8UC4);
            m.put(0, 0, bgra);
            Imgcodecs.imwrite(f.getAbsolutePath(), m);
            m.release();
        } catch (Exception e) {
            log.warn("调试 {} {}", step, e.getMessage());
        }
    }

    /**
     * Packs separate int channels into opaque BGRA; the byte cast keeps the low 8 bits of each
     * value.
     */
    private static void saveDebug(String step, int w, int h,
            int[] r, int[] g, int[] b, Params p, int frameIdx) {
        if (!p.debugEnabled || p.debugDir == null)
            return;
        try {
            int total = w * h;
            byte[] bgra = new byte[total * 4];
            for (int i = 0; i < total; i++) {
                int o = i * 4;
                bgra[o] = (byte) b[i];
                bgra[o + 1] = (byte) g[i];
                bgra[o + 2] = (byte) r[i];
                bgra[o + 3] = (byte) 255;
            }
            File f = new File(p.debugDir,
                    String.format(Locale.ROOT, "frame%06d_%s.png", frameIdx, step));
            Mat m = new Mat(h, w, CvType.CV_8UC4);
            m.put(0, 0, bgra);
            Imgcodecs.imwrite(f.getAbsolutePath(), m);
            m.release();
        } catch (Exception e) {
            log.warn("调试 {} {}", step, e.getMessage());
        }
    }

    private static void saveDebugMask(String step, int w, int h, byte[] mask, Params p, int frameIdx) {
        if (!p.debugEnabled || p.debugDir == null)
            return;
        try {
            File f = new File(p.debugDir,
                    String.format(Locale.ROOT, "frame%06d_%s.png", frameIdx, step));
            // Single-channel 0/255 masks are written as black-and-white PNGs.
            Mat m = new Mat(h, w, CvType.CV_8UC1);
            m.put(0, 0, mask);
            Imgcodecs.imwrite(f.getAbsolutePath(), m);
            m.release();
        } catch (Exception e) {
            log.warn("调试 {} {}", step, e.getMessage());
        }
    }

    private static void saveDebugOnBg(String step, int w, int h, byte[] bgra,
            int bgR, int bgG, int bgB, Params p, int frameIdx) {
        if (!p.debugEnabled || p.debugDir == null)
            return;
        try {
            int total = w * h;
            byte[] composite = new byte[total * 4];
            for (int i = 0; i < total; i++) {
                int o = i * 4;
                int a = bgra[o + 3] & 0xff;
                // Standard over-compositing. Alpha 128 and G 200 over background G 0 gives
                // round(200 × 0.502) = 100.
                double af = a / 255.0;
                composite[o] = (byte) clamp(Math.round((bgra[o] & 0xff) * af + bgB * (1 - af)), 0, 255);
                composite[o + 1] = (byte) clamp(Math.round((bgra[o + 1] & 0xff) * af + bgG * (1 - af)), 0, 255);
                composite[o + 2] = (byte) clamp(Math.round((bgra[o + 2] & 0xff) * af + bgR * (1 - af)), 0, 255);
                composite[o + 3] = (byte) 255;
            }
            File f = new File(p.debugDir,
                    String.format(Locale.ROOT, "frame%06d_%s.png", frameIdx, step));
            Mat m = new Mat(h, w, CvType.CV_8UC4);
            m.put(0, 0, composite);
            Imgcodecs.imwrite(f.getAbsolutePath(), m);
            m.release();
        } catch (Exception e) {
            log.warn("调试 {} {}", step, e.getMessage());
        }
    }
}
