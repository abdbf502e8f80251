package unnamed;

import core.MIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the splash, load, intro, title and quit screens. Every callback switches on a stage byte
 * against the PHASE_ constants, and any other value falls through to an empty default.
 */
public final class TitleScreen implements core.MenuListener, core.InputCheck {

    // Screen states handled by this class
    private static final byte PHASE_GAME = -30;   // intro animation
    private static final byte PHASE_LOAD = -20;
    private static final byte PHASE_SPLASH = -10;
    private static final byte PHASE_TITLE = 0;
    private static final byte PHASE_QUIT = 57;

    /**
     * The cast runs when the object is built, so core.GameCanvas.scene must already hold a
     * Bootstrap at that point, or construction throws ClassCastException.
     */
    private Bootstrap gameState = (Bootstrap) core.GameCanvas.scene;

    // Blank buffer drawn with varying alpha for the intro fades (allocated when the intro starts, released after it)
    private int[] frameBuffer;

    // Falling frames of the intro (allocated when the intro starts, released after it)
    private Image[] flashFrames;

    // Pixel data for the dissolve overlay (allocated when the intro starts)
    private int[] overlayPixels;

    // Title bar strip image — drawn at top and bottom and used for the slide offsets
    private Image titleBarImage;

    // Intro strip images (allocated when the intro starts, released after it)
    private Image[] titleFrames;

    // --- Title screen state ---
    private int tick;              // blink counter for the title prompt
    /**
     * Rises by one per intro update and is reset to 0 only when the splash stage starts the intro;
     * drawItem reads it as the intro timeline.
     */
    private int frame;             // main intro animation counter
    private boolean paused = false;  // set while the screen is paused
    private boolean startPressed = false;  // set once the quit prompt has been confirmed

    // Title scene images — allocated when the intro starts, released when leaving the title state
    private Image skyImage;
    private Image manImage;
    private Image[] bandImages;
    private Image subtitleImage;
    private int[] moonPixels;
    private int[] titlePixels;
    private int[] subtitlePixels;
    private int[][] leafPixels;
    /**
     * Advanced once per drawTitle call, so it follows repaints rather than updates. Steps 0-69
     * play only on the first pass.
     */
    private int phase = 0;   // title scene internal phase (0-149, wraps to 70)

    // Loads an image and returns its ARGB pixels
    private static int[] loadPixels(String path) throws IOException {
        Image img = Image.createImage(path);
        // Scanlength is the width, so rows are packed without gaps; a 240x320 image gives 76800
        // entries.
        int[] pixels = new int[img.getWidth() * img.getHeight()];
        img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return pixels;
    }

    /**
     * Draws an intro-animation segment with alpha blending based on the current intro frame counter.
     * Linearly interpolates alpha from 0 to 100 within [start, end].
     * Does nothing outside the segment range.  When reverse=true, alpha runs 100 -> 0 instead.
     */
    private void drawSlice(Graphics g, int[] pixels, int start, int end, int y, int height, boolean reverse, boolean background) {
        // Both ends are inclusive, and end must exceed start or the division fails. For start 42,
        // end 57 and frame 50 the alpha is 8*100/15 = 53 percent. Rows are read 240 wide, so the
        // array needs at least 240*height entries.
        if (frame >= start && frame <= end) {
            int weight = reverse ? (end - frame) : (frame - start);
            drawAlphaPixels(g, pixels,
                    weight * 100 / (end - start), 0, 240, 0, y, 240, height, background);
        }
    }

    /**
     * Draws ARGB pixels with alpha set from alphaPercent (0-100).
     * When background is true, the pixels' own alpha is scaled on a copy; otherwise the alpha is replaced in place.
     */
    private static void drawAlphaPixels(Graphics g, int[] pixels,
            int alphaPercent, int offset, int scanlength, int x, int y, int width, int height, boolean background) {
        // Copy into a fresh buffer so the original pixels keep their alpha
        int[] buffer;
        // With background false the caller's array is rewritten, so the new alpha stays in it.
        // Every array passed that way is otherwise drawn with processAlpha false, or gets a fresh
        // alpha on the next call.
        if (background) {
            buffer = new int[pixels.length];
            System.arraycopy(pixels, 0, buffer, 0, pixels.length);
        } else {
            buffer = pixels;
        }
        // Precedence makes this (alphaPercent*255/100) << 24, so 50 percent gives 127, i.e.
        // 0x7F000000. At 100 percent the sign bit is set, which is why the alpha is read back with
        // >>>.
        int alpha = alphaPercent * 255 / 100 << 24;
        for (int i = 0; i < buffer.length; ++i) {
            if (background) {
                // Scale original alpha by the requested alpha
                int originalAlpha = (buffer[i] & 0xFF000000) >>> 24;
                // Multiplies both alphas on a 0-255 scale: an original 200 at 50 percent (127)
                // gives 200*127/255 = 99.
                int newAlpha = (originalAlpha * (alpha >>> 24) / 255) << 24;
                buffer[i] = (buffer[i] & 0x00FFFFFF) | newAlpha;
            } else {
                // Replace existing alpha with the provided alpha value
                buffer[i] = (buffer[i] & 0x00FFFFFF) | alpha;
            }
        }
        // processAlpha true makes the rewritten alpha take effect. The width is cut to the screen,
        // which the emulator requires of drawRGB.
        g.drawRGB(buffer, offset, scanlength, x, y, Math.min(width, core.TextLayout.viewWidth - x), height, true);
    }

    // Key handling per screen state; returns false when the state was consumed.
    public final boolean matches(int phase, byte stage) {
        // Cleared first so the return value reflects only this call.
        gameState.enabled = false;
        switch (stage) {
            case PHASE_GAME -> {
                // Skip the intro and jump the title scene ahead
                if (frame > 10 && core.GameCanvas.isKeyPressed(704659472)) {
                    // 95 is past the leaf and subtitle steps. The PHASE_GAME update also switches
                    // state once phase exceeds 94.
                    this.phase = 95;
                    gameState.notifyState((byte) 0);
                }
            }
            case PHASE_LOAD, PHASE_SPLASH -> {
                // If both keys are down, confirm wins.
                if (core.GameCanvas.isKeyPressed(704659472)) {
                    SplashController.onConfirm();
                } else if (core.GameCanvas.isKeyPressed(1409286144)) {
                    SplashController.onCancel();
                }
            }
            case PHASE_TITLE -> {
                // Title menu: a key opens the next module.
                if ((phase & 1) == 1
                        && (core.GameCanvas.isKeyPressed(16) || core.GameCanvas.isKeyPressed(16384))) {
                    gameState.removeItem("ModuleSplash");
                    gameState.notifyState((byte) 27);
                }
            }
            default -> {
            }
        }

        if (gameState.enabled) return false;
        return true;
    }

    // State events (enter, update, release) per screen state; returns false when the state was consumed.
    public final boolean matches(byte phase, byte stage) {
        gameState.enabled = false;
        switch (stage) {
            case PHASE_QUIT -> {
                // The first confirm only arms the prompt. The next pressed event stops all sound,
                // enables the link and resumes the MIDlet screen. Cancel requests music 0 again
                // before posting state 27.
                if (!startPressed) {
                    if (core.GameCanvas.isKeyPressed(704659472)) {
                        startPressed = true;
                    } else if (core.GameCanvas.isKeyPressed(1409286144)) {
                        SoundPlayer.requestMusic(0, true);
                        gameState.notifyState((byte) 27);
                    }
                } else if (Bootstrap.isActiveState(phase)) {
                    SoundPlayer.stop();
                    SplashController.enableLink();
                    MIDlet.stopScreen();
                }
            }
            case PHASE_TITLE -> {
                // Resetting tick puts the prompt in its visible part, since 0 % 40 < 30.
                if (Bootstrap.isEnterState(phase)) {
                    tick = 0;
                } else if (Bootstrap.isActiveState(phase)) {
                    // Returns before tick or the flag change, so the prompt blink freezes while
                    // paused.
                    if (paused) return true;
                    ++tick;
                    gameState.setFlag((byte) 0, true);
                } else if (Bootstrap.isExitState(phase)) {
                    // Marking enabled makes this call return false. The frame delay goes back to
                    // 40 after the intro's 62.
                    gameState.enabled = true;
                    core.GameCanvas.frameInterval = 40;
                    // drawTitle dereferences every field dropped here, so it must not run again
                    // until the splash stage reloads them.
                    manImage = null;
                    for (int i = 0; i < bandImages.length; i++) bandImages[i] = null;
                    bandImages = null;
                    skyImage = null;
                    subtitlePixels = null;
                    subtitleImage = null;
                    titlePixels = null;
                    moonPixels = null;
                    for (int i = 0; i < leafPixels.length; i++) leafPixels[i] = null;
                    leafPixels = null;
                }
            }
            case PHASE_GAME -> {
                if (Bootstrap.isActiveState(phase)) {
                    // drawTitle runs from drawItem once frame passes 260, and it is what moves
                    // phase past 94 unless the skip key set it first.
                    frame++;
                    // The title scene has reached the point the intro skip jumps to
                    if (this.phase > 94)
                        gameState.notifyState((byte) 0);
                }
                if (Bootstrap.isExitState(phase)) {
                    // Only intro assets are dropped; the title scene images stay because
                    // PHASE_TITLE keeps drawing them.
                    frameBuffer = null;
                    overlayPixels = null;
                    for (int i = 0; i < titleFrames.length; i++) titleFrames[i] = null;
                    titleFrames = null;
                    for (int i = 0; i < flashFrames.length; i++) flashFrames[i] = null;
                    flashFrames = null;
                    titleBarImage = null;
                }
                // Runs for every event in this stage, not only pressed ones.
                gameState.setFlag((byte) 0, true);
            }
            case PHASE_SPLASH -> {
                if (Bootstrap.isActiveState(phase)) {
                    switch (SplashController.update()) {
                        case 1 -> SoundPlayer.setMusicEnabled(true);
                        case 2 -> SoundPlayer.setMusicEnabled(false);
                        case 3 -> {
                            // 320*240 = 76800 ints covers the full-screen fades, which read
                            // 240-wide rows 320 high.
                            frameBuffer = new int[320 * 240];
                            // Intro runs with a 62 ms frame delay; the title state restores 40 on exit.
                            core.GameCanvas.frameInterval = 62;
                            frame = 0;

                            // Sizes match the files loaded below: five strips, six falling frames,
                            // three bands.
                            titleFrames = new Image[5];
                            flashFrames = new Image[6];
                            bandImages = new Image[3];

                            // Intro and title assets load together, so neither stage loads
                            // anything later. An IOException stops at the failing file and leaves
                            // it and every later field null; the state still switches to
                            // PHASE_GAME.
                            try {
                                titleBarImage = Image.createImage("/title/tb.png");
                                titleFrames[0] = Image.createImage("/title/t1.png");
                                titleFrames[1] = Image.createImage("/title/t2.png");
                                titleFrames[2] = Image.createImage("/title/t3.png");
                                titleFrames[3] = Image.createImage("/title/t4.png");
                                titleFrames[4] = Image.createImage("/title/t5.png");
                                flashFrames[0] = Image.createImage("/title/f1.png");
                                flashFrames[1] = Image.createImage("/title/f2.png");
                                flashFrames[2] = Image.createImage("/title/f3.png");
                                flashFrames[3] = Image.createImage("/title/f4.png");
                                flashFrames[4] = Image.createImage("/title/f5.png");
                                flashFrames[5] = Image.createImage("/title/f6.png");

                                // Dissolve overlay from t6.png
                                overlayPixels = loadPixels("/title/t6.png");

                                moonPixels = loadPixels("/title/mm.png");
                                manImage = Image.createImage("/title/man.png");
                                titlePixels = loadPixels("/title/title.png");
                                skyImage = Image.createImage("/title/sky.png");
                                bandImages[0] = Image.createImage("/title/b1.png");
                                bandImages[1] = Image.createImage("/title/b2.png");
                                bandImages[2] = Image.createImage("/title/b3.png");
                                subtitleImage = Image.createImage("/title/subt.png");
                                subtitlePixels = loadPixels("/title/subm.png");
                                leafPixels = new int[3][];
                                leafPixels[0] = loadPixels("/title/l1.png");
                                leafPixels[1] = loadPixels("/title/l2.png");
                                leafPixels[2] = loadPixels("/title/l3.png");

                                StringTable.loadStrings();
                                SoundPlayer.requestMusic(0, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            gameState.notifyState(PHASE_GAME);
                        }
                        case 4 -> gameState.notifyState(PHASE_LOAD);
                        default -> { }
                    }
                    gameState.setFlag((byte) 0, true);
                }
            }

            case PHASE_LOAD -> {
                if (Bootstrap.isActiveState(phase)) {
                    switch (SplashController.updateLoad(true)) {
                        case 0 -> MIDlet.stopScreen();
                        case 1 -> gameState.setFlag((byte) 0, true);
                        default -> { }
                    }
                }
            }
            default -> { }
        }

        if (gameState.enabled) return false;
        return true;
    }

    // Leaves the paused state and resumes the splash controller.
    public final void onResume(byte option) {
        paused = false;
        SplashController.resume();
    }

    // Enters the paused state so the title blink stops, and pauses the splash controller.
    public final void onPause(byte bottomVisible) {
        paused = true;
        SplashController.pause();
    }

    @Override
    public final boolean drawItem(Graphics g, byte time, byte phase) {
        gameState.enabled = false;
        switch (phase) {
            case PHASE_SPLASH -> SplashController.render(g, core.TextLayout.viewWidth, core.TextLayout.viewHeight);

            case PHASE_LOAD -> SplashController.renderLoading(g, core.TextLayout.viewWidth, core.TextLayout.viewHeight);

            case PHASE_GAME -> {
                // Intro animation
                g.setColor(0);
                g.fillRect(0, 0, core.TextLayout.viewWidth, core.TextLayout.viewHeight);

                if (frame < 250) {

                    // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, 36 and 40 are BOTTOM|LEFT and
                    // BOTTOM|RIGHT. Two copies therefore meet at x = centerX along both the
                    // top and bottom edges.
                    g.drawImage(titleBarImage, core.TextLayout.centerX, 0, 20);
                    g.drawImage(titleBarImage, core.TextLayout.centerX, 0, 24);
                    g.drawImage(titleBarImage, core.TextLayout.centerX, core.TextLayout.viewHeight, 36);
                    g.drawImage(titleBarImage, core.TextLayout.centerX, core.TextLayout.viewHeight, 40);

                }

                // Strips slide in, then cut between each other faster and faster
                if (frame <= 57)
                    g.drawImage(titleFrames[0], 0 - titleBarImage.getWidth() * frame / 58, 40, 20);

                // Anchored right at viewWidth plus the offset, so this strip slides right over the
                // same span.
                if (frame >= 57 && frame <= 114)
                    g.drawImage(titleFrames[1], core.TextLayout.viewWidth + titleBarImage.getWidth() * (frame - 57) / 58, 40, 24);
                // Frames 57, 114, 141-142, 164 and 182 fall in two ranges, and the later call is
                // drawn over the earlier.
                if (frame >= 114 && frame <= 142) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame >= 141 && frame <= 164) g.drawImage(titleFrames[3], 0, 40, 20);
                if (frame >= 164 && frame <= 182) g.drawImage(titleFrames[4], 0, 40, 20);
                if (frame >= 182 && frame <= 185)
                    g.drawImage(titleFrames[0], core.TextLayout.viewWidth, 40, 24);
                if (frame >= 186 && frame <= 189) g.drawImage(titleFrames[1], 0, 40, 20);
                if (frame >= 190 && frame <= 193) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame >= 194 && frame <= 196) g.drawImage(titleFrames[4], 0, 40, 20);
                if (frame >= 197 && frame <= 199) g.drawImage(titleFrames[3], 0, 40, 20);
                if (frame >= 200 && frame <= 202) g.drawImage(titleFrames[0], 0, 40, 20);
                if (frame >= 203 && frame <= 205)
                    g.drawImage(titleFrames[1], core.TextLayout.viewWidth, 40, 24);
                if (frame >= 206 && frame <= 207) g.drawImage(titleFrames[3], 0, 40, 20);
                if (frame >= 208 && frame <= 209) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame >= 208 && frame <= 209) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame >= 210 && frame <= 211) g.drawImage(titleFrames[1], 0, 40, 20);
                if (frame >= 212 && frame <= 213) g.drawImage(titleFrames[4], 0, 40, 20);
                if (frame == 214) g.drawImage(titleFrames[1], core.TextLayout.viewWidth, 40, 24);
                if (frame == 215) g.drawImage(titleFrames[0], 0, 40, 20);
                if (frame == 216) g.drawImage(titleFrames[0], core.TextLayout.viewWidth, 40, 24);
                if (frame == 217) g.drawImage(titleFrames[1], 0, 40, 20);
                if (frame == 218) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame == 219) g.drawImage(titleFrames[3], 0, 40, 20);
                if (frame == 220) g.drawImage(titleFrames[1], 0, 40, 20);
                if (frame == 221) g.drawImage(titleFrames[0], 0, 40, 20);
                if (frame == 222) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame == 223) g.drawImage(titleFrames[4], 0, 40, 20);
                if (frame == 224) g.drawImage(titleFrames[1], 0, 40, 20);
                if (frame == 225) g.drawImage(titleFrames[0], core.TextLayout.viewWidth, 40, 24);
                if (frame == 226) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame == 227) g.drawImage(titleFrames[1], core.TextLayout.viewWidth, 40, 24);
                if (frame == 228) g.drawImage(titleFrames[3], 0, 40, 20);
                if (frame == 229) g.drawImage(titleFrames[0], 0, 40, 20);
                if (frame == 230) g.drawImage(titleFrames[2], 0, 40, 20);
                if (frame == 231) g.drawImage(titleFrames[4], 0, 40, 20);
                if (frame >= 232 && frame <= 240) g.drawImage(titleFrames[3], 0, 40, 20);

                // === Fades over the strips ===
                drawSlice(g, frameBuffer, 0, 15, 40, 240, true, false);
                // frameBuffer keeps its RGB at 0, so these darken to black. A forward slice closes
                // a strip: 42-57 reaches 100 percent at frame 57, when strip 0 ends. A reversed
                // slice opens the next.
                drawSlice(g, frameBuffer, 42, 57, 40, 240, false, false);
                drawSlice(g, frameBuffer, 58, 72, 40, 240, true, false);
                drawSlice(g, frameBuffer, 99, 114, 40, 240, false, false);
                drawSlice(g, frameBuffer, 115, 124, 40, 240, true, false);
                drawSlice(g, frameBuffer, 137, 141, 40, 240, false, false);
                drawSlice(g, frameBuffer, 142, 146, 40, 240, true, false);
                drawSlice(g, frameBuffer, 159, 163, 40, 240, false, false);
                drawSlice(g, frameBuffer, 164, 166, 40, 240, true, false);
                drawSlice(g, frameBuffer, 179, 181, 40, 240, false, false);
                // === Dissolve overlay fades in, then holds ===
                drawSlice(g, overlayPixels, 233, 240, 40, 240, false, false);
                // By frame 240 the overlay's alpha was rewritten in place to 100 percent, and here
                // it is drawn opaque with processAlpha false.
                if (frame >= 240 && frame <= 249)
                    g.drawRGB(overlayPixels, 0, 240, 0, 40, 240, 240, false);
                // === Full-screen fade ===
                drawSlice(g, frameBuffer, 239, 249, 0, 320, false, false);

                // === Falling frames, drifting left ===
                int slideX = -34 * (frame - 239) / 19;
                // slideX moves from 0 at frame 239 to -34 at step 19, and truncating division
                // makes step 10 give -17. Steps below 1 are never drawn.
                int step = frame - 239;  // frames since frame 239

                // Steps 1-2 draw only the left-anchored copy; later pairs add a right-anchored
                // copy meeting at x = slideX + 137.
                if (step >= 1 && step <= 2) g.drawImage(flashFrames[0], slideX + 137, core.TextLayout.viewHeight, 36);
                if (step >= 3 && step <= 4) {
                    g.drawImage(flashFrames[1], slideX + 137, core.TextLayout.viewHeight, 36);
                    g.drawImage(flashFrames[1], slideX + 137, core.TextLayout.viewHeight, 40);
                }
                if (step >= 5 && step <= 6) {
                    g.drawImage(flashFrames[2], slideX + 137, core.TextLayout.viewHeight, 36);
                    g.drawImage(flashFrames[2], slideX + 137, core.TextLayout.viewHeight, 40);
                }
                if (step >= 7 && step <= 8) {
                    g.drawImage(flashFrames[3], slideX + 137, core.TextLayout.viewHeight, 36);
                    g.drawImage(flashFrames[3], slideX + 137, core.TextLayout.viewHeight, 40);
                }
                if (step >= 9 && step <= 11) {
                    // y goes 47, 23, 0 over steps 9-11 (2*94/4 = 47).
                    int landY = (11 - step) * 94 / 4;
                    g.drawImage(flashFrames[4], slideX + 137, landY, 20);
                    g.drawImage(flashFrames[4], slideX + 137, landY, 24);
                }
                if (step >= 12 && step <= 18) {
                    // y goes from 40 - 106/7 = 25 at step 12 to 40 - 106 = -66 at step 18, leaving
                    // through the top edge.
                    int landY = 40 - (step - 11) * 106 / 7;
                    g.drawImage(flashFrames[5], slideX + 137, landY, 20);
                    g.drawImage(flashFrames[5], slideX + 137, landY, 24);
                }

                // === Second full-screen fade ===
                drawSlice(g, frameBuffer, 250, 259, 0, 320, false, false);

                // === Title scene after frame 260 ===
                if (frame > 260)
                    drawTitle(g);
                break;
            }

            case PHASE_TITLE -> {
                drawTitle(g);

                // Prompt is visible 30 of every 40 ticks.
                if (tick % 40 < 30) {
                    g.setColor(0xD7BE9E);
                    // y is 1.5 times centerY, so 160 gives 240. Anchor 17 is TOP|HCENTER
                    // around centerX.
                    g.drawString(StringTable.getString(3), core.TextLayout.centerX, core.TextLayout.centerY + (core.TextLayout.centerY >> 1), 17);
                }
            }
            default -> { }
        }

        if (gameState.enabled) return false;
        return true;
    }

    /**
     * Paints back to front (sky, leaves, man, moon, title, bands, subtitle), and each call is one
     * phase step.
     */
    private void drawTitle(Graphics g) {
        // draw the images
        g.drawImage(skyImage, 0, 0, 20);

        // Leaf 1
        if (phase == 1 || phase == 3 || phase == 5) g.drawRGB(leafPixels[0], 0, 240, 0, 0, 240, 320, false);
        // Leaf 1 fades 100 to 0 over phases 5-17, with phase 11 giving 50. Rewriting leaf alpha in
        // place is harmless because the opaque draws ignore alpha.
        if (phase >= 5 && phase <= 17)
            drawAlphaPixels(g, leafPixels[0], (17 - phase) * 100 / 12, 0, 240, 0, 0, 240, 320, false);
        if (phase == 115 || phase == 116 || phase == 117)
            g.drawRGB(leafPixels[0], 0, 240, 0, 0, 240, 320, false);
        if (phase >= 118 && phase <= 130)
            drawAlphaPixels(g, leafPixels[0], (130 - phase) * 100 / 12, 0, 240, 0, 0, 240, 320, false);

        // Leaf 2
        if (phase >= 71 && phase <= 73) g.drawRGB(leafPixels[1], 0, 82, 0, 57, 82, 162, false);
        if (phase >= 74 && phase <= 81)
            drawAlphaPixels(g, leafPixels[1], (81 - phase) * 100 / 7, 0, 82, 0, 57, 82, 162, false);
        // Leaf 3
        if (phase >= 85 && phase <= 88) g.drawRGB(leafPixels[2], 0, 82, 158, 99, 82, 162, false);
        if (phase >= 89 && phase <= 94)
            drawAlphaPixels(g, leafPixels[2], (94 - phase) * 100 / 5, 0, 82, 158, 99, 82, 162, false);

        // Man
        g.drawImage(manImage, 0, 87, 20);

        // Moon
        if (phase == 1 || phase == 3 || phase == 5) g.drawRGB(moonPixels, 0, 240, 0, 87, 240, 233, true);
        // The moon keeps its own alpha, scaled on a copy, so moonPixels is unchanged for the next
        // call.
        if (phase >= 6 && phase <= 17)
            drawAlphaPixels(g, moonPixels, (17 - phase) * 100 / 12, 0, 240, 0, 87, 240, 233, true);

        // These dips start at half strength: phase 71 gives 8*50/8 = 50, and phase 79 gives 0.
        if (phase >= 71 && phase <= 79)
            drawAlphaPixels(g, moonPixels, (79 - phase) * 50 / 8, 0, 240, 0, 87, 240, 233, true);
        if (phase >= 85 && phase <= 93)
            drawAlphaPixels(g, moonPixels, (93 - phase) * 50 / 8, 0, 240, 0, 87, 240, 233, true);
        if (phase >= 115 && phase <= 130)
            drawAlphaPixels(g, moonPixels, (130 - phase) * 100 / 15, 0, 240, 0, 87, 240, 233, true);

        // Title
        if (phase >= 17 && phase <= 25)
            drawAlphaPixels(g, titlePixels, (phase - 17) * 100 / 8, 0, 205, 18, 5, 205, 95, true);
        // Fades in over phases 17-25 (phase 21 gives 50 percent), then stays fully drawn for every
        // looped phase.
        if (phase >= 25) g.drawRGB(titlePixels, 0, 205, 18, 5, 205, 95, true);

        // Bands
        if (phase >= 30 && phase <= 35) g.drawImage(bandImages[0], 145, 90, 20);
        // Bands step through images 0, 1, 2 between phases 30 and 38, and image 2 stays for the
        // loop.
        if (phase >= 36 && phase <= 37) g.drawImage(bandImages[1], 145, 90, 20);
        if (phase >= 38) g.drawImage(bandImages[2], 145, 90, 20);

        // Subtitle
        if (phase >= 55) g.drawImage(subtitleImage, 156, 97, 20);
        // The overlay fades in over 45-55 and out over 55-70 on top of subtitleImage, which stays
        // from 55 on.
        if (phase >= 45 && phase <= 55)
            drawAlphaPixels(g, subtitlePixels, (phase - 45) * 100 / 10, 0, 93, 150, 92, 93, 27, true);
        if (phase >= 55 && phase <= 70)
            drawAlphaPixels(g, subtitlePixels, (70 - phase) * 100 / 15, 0, 93, 150, 92, 93, 27, true);

        // Phases 0, 2 and 4 cover everything with the current Graphics colour, alternating with
        // the full-strength leaf and moon on 1, 3 and 5.
        if (phase == 0 || phase == 2 || phase == 4) g.fillRect(0, 0, core.TextLayout.viewWidth, core.TextLayout.viewHeight);

        phase++;
        // Wrapping to 70 rather than 0 keeps the one-off opening out of the loop, while the skip
        // target 95 stays inside it.
        if (phase >= 150) phase = 70;
    }

}
