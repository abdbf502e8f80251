/*
 * Runs the splash and closing screens as static state machines driven by the caller each frame.
 * update advances the splash through states: 0 loads the first images, 1 loads the rest and the
 * MIDI player for at least 2 s, 2 asks whether to play sound, and 3 plays a three-reel roll
 * animation and then frees everything. update returns an exit code, and render draws the frame for
 * the current state. updateLoad and renderLoading run the closing screen, whose confirm key arms
 * openLink. onConfirm and onCancel only set flags, which update and updateLoad clear after each
 * call, so a key press counts for one update.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SplashController {

    // logo screen resources
    private static Image gameLogo = null;

    /**
     * barImage is the soft-key strip drawn by drawBottomBar, soundIcon is the sound prompt, and
     * linkImage is the closing-screen picture.
     */
    private static Image barImage = null, soundIcon = null, linkImage = null;

    /**
     * Indexed like SIDE_IMG_NAMES. render uses 0, 1 and 2 as the stopped reel faces, 3 as the
     * backdrop, 4 and 5 for the opening slide, and 6 to 8 for the spinning reels.
     */
    private static Image[] sideFrames = null;
    private static final String[] SIDE_IMG_NAMES = {"/standard/cmcc.png", "/standard/sp.png",
        "/standard/cp.png", "/standard/bg.png",
        "/standard/des0.png", "/standard/des1.png", "/standard/roll0.png",
        "/standard/roll1.png", "/standard/roll2.png"
    };

    /**
     * Next image to load in state 1. The value equal to the array length means the player loads
     * next, and length + 1 means loading is done.
     */
    private static int shotCursor = 0;

    private static Player midiPlayer = null;

    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // image shown in each of the three slots once its roll has stopped
    private static int[] slotTypes = {2, 0, 1};

    // switches & states
    private static boolean confirmHit = false, cancelHit = false;
    private static boolean linkRequested = false;
    /**
     * While set, update skips all stage logic but still advances prevTime and clears input.
     */
    private static boolean halted = false;

    /**
     * The player is closed only in state 3. In earlier states it stays open.
     */
    public static void pause() {
        halted = true;
        if (state == 3 && midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * Resetting both times gives the first frame after a resume a zero delta instead of the whole
     * paused span.
     */
    public static void resume() {
        halted = false;
        prevTime = currentTime = System.currentTimeMillis();
        games = 0;
    }

    // the portal link is opened by openLink
    public static void enableLink() {
        linkRequested = true;
    }

    /**
     * Chosen in state 2 and consumed once, when state 3 starts the player.
     */
    private static boolean playMusic = false;

    // logo screen stage and the sub stage of the rolling animation
    private static int state = 0, subState = 0, subTimer = 0;
    // stage of the closing screen
    private static int loadStep = 0;
    private static boolean flash = false;
    // remaining roll time of each slot
    private static int[] rollTime = new int[3];

    // elapsed time of the current stage
    private static int progress = 0;

    /**
     * Row multipliers for the left and right soft keys. With the clip on the bottom 17 pixels, 0
     * pushes the strip below the screen and hides it, 1 shows the strip's first 17-pixel row, and
     * 2 shows its second row.
     */
    private static int[] moveOffset = new int[2];

    private static void setShake(int a, int b) {
        moveOffset[0] = a;
        moveOffset[1] = b;
    }

    // timer
    private static long prevTime = 0L;
    private static long currentTime = 0L;
    private static long games = 0L;

    /**
     * Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the two copies hug opposite corners.
     */
    private static void drawBottomBar(Graphics canvas, int screenSize, int screenScaleH) {
        if (barImage != null) {
            canvas.setClip(0, screenScaleH - 17, screenSize, 17);
            canvas.drawImage(barImage, 0, screenScaleH - (moveOffset[0] * 17), 20);
            canvas.drawImage(barImage, screenSize, screenScaleH - (moveOffset[1] * 17), 24);
            canvas.setClip(0, 0, screenSize, screenScaleH);
        }
    }

    /**
     * Returns 0 while nothing happens, 1 or 2 after sound is turned on or off, 3 when the
     * animation ends and resources are freed, and 4 on confirm in state 4.
     */
    public static int update() {
        currentTime = System.currentTimeMillis();
        games = currentTime - prevTime;
        // cap the frame time at 100 ms
        if (games > 100) {
            // After a 2 s stall, for example, only 100 ms of animation time passes, so the reels
            // and timers do not jump.
            games = 100;
        }
        int exitFlag = 0;
        if (!halted) {
            switch (state) {
                case 0:
                    // Only the first side image loads here; the rest load one per frame in state
                    // 1, so no single frame stalls long.
                    sideFrames = new Image[SIDE_IMG_NAMES.length];
                    setShake(0, 0);
                    try {
                        barImage = Image.createImage("/standard/soft.png");
                        gameLogo = Image.createImage("/standard/gamelogo.png");
                        soundIcon = Image.createImage("/standard/sound.png");
                        Image.createImage("/standard/star.png");
                        sideFrames[0] = Image.createImage(SIDE_IMG_NAMES[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    subTimer = 0;
                    subState = 0;
                    progress = 0;
                    // The third reel spins longest, and state 3 moves on only when its time
                    // reaches zero, so it always stops last.
                    rollTime[0] = 1500;
                    rollTime[1] = 1000;
                    rollTime[2] = 2000;
                    // Starts at 1 because entry 0 was loaded above.
                    shotCursor = 1;
                    state = 1;
                    break;
                case 1:
                    // load one image per frame, then the music, for at least 2 s
                    progress += games;
                    // Each loading branch breaks, so the 2 s check runs only once every image and
                    // the player have been loaded or tried. progress keeps counting meanwhile, so
                    // slow loading shortens the remaining wait.
                    if (shotCursor < SIDE_IMG_NAMES.length) {
                        try {
                            sideFrames[shotCursor] = Image.createImage(SIDE_IMG_NAMES[shotCursor]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        shotCursor++;
                        break;
                    } else if (shotCursor == SIDE_IMG_NAMES.length) {
                        shotCursor++;
                        try {
                            // If createPlayer throws, midiPlayer stays null and the splash goes
                            // on without music.
                            midiPlayer = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream("/standard/sound.mid"), "audio/midi");
                            midiPlayer.realize();
                            midiPlayer.prefetch();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    if (progress >= 2000) {
                        shotCursor = 0;
                        progress = 0;
                        state = 2;
                        // Shows both soft keys for the sound choice.
                        setShake(1, 2);
                    }
                    break;
                case 2:
                    // sound on or off
                    if (confirmHit) {
                        playMusic = true;
                        state = 3;
                        setShake(0, 0);
                        exitFlag = 1;
                    } else if (cancelHit) {
                        playMusic = false;
                        state = 3;
                        setShake(0, 0);
                        exitFlag = 2;
                    }
                    break;
                case 3:
                    switch (subState) {
                        case 0:
                            subTimer += games;
                            // In this sub-stage progress counts frames, not milliseconds; render
                            // slides the opening images down 5 pixels per frame.
                            progress++;
                            if (subTimer > 100) {
                                if (playMusic) {
                                    try {
                                        // If the player failed to load, calling it throws inside
                                        // this try and is caught, so the animation continues
                                        // without music.
                                        midiPlayer.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    playMusic = false;
                                }
                                subState = 1;
                            }
                            break;
                        case 1:
                            // A reel time can go negative for one frame and is clamped to 0 on the
                            // next. For example, 30 with a 50 ms frame gives -20, then 0, and only
                            // then does rollTime[2] == 0 end the roll.
                            for (int i = 0; i < 3; i++) {
                                if (rollTime[i] > 0) {
                                    rollTime[i] -= games;
                                } else {
                                    rollTime[i] = 0;
                                }
                            }
                            if (rollTime[2] == 0) {
                                subState = 2;
                            }
                            break;
                        case 2:
                            // progress still holds the frame count from sub-stage 0, so the 3000
                            // ms wait starts from that small number.
                            progress += games;
                            // release everything after 3 s and go back to the first state
                            if (progress > 3000) {
                                gameLogo = null;
                                barImage = null;
                                soundIcon = null;
                                for (int i = 0; i < sideFrames.length; i++) {
                                    sideFrames[i] = null;
                                }
                                sideFrames = null;
                                if (midiPlayer != null) {
                                    midiPlayer.close();
                                }
                                midiPlayer = null;
                                System.gc();
                                // Returning to state 0 means the next update reloads every
                                // resource from the start.
                                state = 0;
                                exitFlag = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    if (confirmHit) {
                        state = 0;
                        exitFlag = 4;
                    }
                    break;
            }
        } // timer 刷新
        prevTime = currentTime;
        clearInput();
        return exitFlag;
    }

    private static boolean blink = false;

    /**
     * Fills the screen black, then draws by state. State 2 draws the sound icon and falls through
     * to the state 1 logo drawing.
     */
    public static void render(Graphics g, int width, int height) {

        final int hw = width >> 1;
        final int hh = height >> 1;

        g.setColor(0x0);
        g.fillRect(0, 0, width, height);
        switch (state) {
            case 2:
                g.drawImage(soundIcon, hw, height - 17, Graphics.HCENTER | Graphics.BOTTOM);
                // the logo screen is drawn as in state 1
            case 1:
                g.drawImage(gameLogo, hw, hh - 10, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(sideFrames[0], hw, hh, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                g.drawImage(sideFrames[3], hw, hh, Graphics.HCENTER | Graphics.VCENTER);
                switch (subState) {
                    case 0:
                        // The three images sit 52 pixels apart and move down 5 pixels per counted
                        // frame.
                        g.drawImage(sideFrames[0], hw - 52, hh + (progress * 5), Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(sideFrames[4], hw, hh + (progress * 5), Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(sideFrames[5], width / 2 + 52, hh + (progress * 5), Graphics.HCENTER | Graphics.VCENTER);
                        drawBottomBar(g, width, height);
                        return;
                    case 1:
                    case 2:
                        // blink flips on every render call, so the spinning frames alternate per
                        // paint, not per elapsed time.
                        blink = !blink;
                        for (int i = 0; i < 3; i++) {
                            // Above 800 ms left, a reel alternates frames 6 and 7. From 201 to 800
                            // ms it shows frame 8 on every other paint. At 200 ms or less it shows
                            // its final face.
                            if (rollTime[i] > 800) {
                                if (blink) {
                                    g.drawImage(sideFrames[6], hw + (52 * (i - 1)), hh - 9, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    g.drawImage(sideFrames[7], hw + (52 * (i - 1)), hh - 9, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else if (rollTime[i] > 200) {
                                if (blink) {
                                    g.drawImage(sideFrames[8], hw + (52 * (i - 1)), hh - 9, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else { // the slot settles with a small bounce
                                // rollTime/50 selects the bounce offset. At 200 the quotient is 4,
                                // giving +8; 150 to 199 give +6, 100 to 149 give -2, 50 to 99 give
                                // +2, and below 50, including a negative time, give 0.
                                int rollType = (rollTime[i] / 50) == 2 ? -2 : (rollTime[i] / 50) << 1;

                                // slotTypes picks the final face of each reel, and 52 * (i - 1)
                                // places the reels at -52, 0 and +52 from the centre.
                                g.drawImage(sideFrames[slotTypes[i]], hw + (52 * (i - 1)), hh - 7 + rollType, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        drawBottomBar(g, width, height);
                        return;
                    default:
                        drawBottomBar(g, width, height);
                        return;
                }
            case 4:
                g.setColor(0xFFFFFF);
                g.drawString("请用手机玩游戏", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }

        // 绘制底边软键
        drawBottomBar(g, width, height);
    }

    /**
     * Returns 1 while the closing screen stays and 0 once the user chooses. Step 0 loads the
     * images and shows soft-key rows 3 and 4. Confirm arms the link, and both keys release the
     * images.
     */
    public static int updateLoad(boolean isLastPage) {
        switch (loadStep) {
            case 0:
                // loading resources
                try {
                    barImage = Image.createImage("/standard/soft.png");
                    linkImage = Image.createImage("/standard/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                loadStep = 1;
                setShake(3, 4);
                break;
            case 1:
                if (confirmHit) {
                    enableLink();
                    releaseImages();
                    return 0;
                } else if (cancelHit) {
                    releaseImages();
                    return 0;
                }
                break;
        }
        clearInput();
        return 1;
    }

    /**
     * The text is drawn only after step 0 has loaded the images.
     */
    public static void renderLoading(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (linkImage != null) {
            g.drawImage(linkImage, width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        }
        drawBottomBar(g, width, height);

        switch (loadStep) {
            case 0:
                break;
            case 1:
                // lines are separated by '|'
                String text = "更多精彩游戏|尽在游戏频道||wap.mobilegames.example";
                // 设置字体
                g.setFont(smallFont);
                g.setColor(0xFFFFFF); // 文本颜色

                // 换行并绘制多行文本
                int lineCount = 0;
                String currentLine = null;
                int remainingText = text.indexOf("|");
                int centerX = width >> 1;
                // Starting three font heights above the middle roughly centres the four lines.
                int centerY = (height >> 1) - 3
                        * smallFont.getHeight();
                // Each pass cuts the text at the next '|'. A leading '|' yields an empty line, so
                // "A|B||C" draws A, B, an empty line and then C after the loop.
                while (remainingText != -1) {

                    int breakPoint = text.indexOf("|");
                    if (breakPoint == 0) {
                        currentLine = "";
                        text = text.substring(1);
                    } else {
                        currentLine = text.substring(0, breakPoint);
                        text = text.substring(breakPoint + 1);
                    }
                    g.drawString(currentLine, centerX, centerY + (lineCount * smallFont.getHeight()), Graphics.HCENTER | Graphics.TOP);
                    lineCount++;
                    remainingText = text.indexOf("|");
                }
                // 最后一行
                g.drawString(text, centerX, centerY + (lineCount * smallFont.getHeight()), Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    /**
     * Issues the platform request only when enableLink was called, and any exception from it is
     * printed.
     */
    public static void openLink(MIDlet m) {
        if (linkRequested) {
            try {
                m.platformRequest("http://wap.portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 释放结束画面的图片
    private static void releaseImages() {
        linkImage = null;
        barImage = null;
    }

    /**
     * Flags stay set until the next update or updateLoad reads them.
     */
    public static void onConfirm() {
        confirmHit = true;
    }

    public static void onCancel() {
        cancelHit = true;
    }

    private static void clearInput() {
        confirmHit = cancelHit = false;
    }

}
