/*
 * Runs the map screen of a match with units, buildings and fog, through per-state enter, active
 * and exit events, key presses, layered drawing and command-panel callbacks. Key presses mostly
 * set shared static flags such as the pending target requests, the scroll directions and
 * refreshNeeded, and updateWorld acts on those flags in the next active frame of state 5, 48 or
 * 54. Each frame, updateWorld also queues unit orders through Progress, steps projectiles,
 * refreshes fog and hover highlighting, and starts the ending script once SessionState reports a
 * result. The selection lives in the shared fields selection, groups, selectedGroup and
 * selectedUnit, and dispatchOrders pushes whichever of them applies to ScreenManager. Each public
 * handler first clears game.enabled and returns true unless one of its branches set enabled again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller for the map: it reacts to state events in matches, keys in matches(int, byte),
 * drawing layers in drawItem, pause and resume in onPause and onResume, and command menu callbacks
 * in onNotify.
 * Almost all of its state is static, so every instance and every other class that touches these
 * fields sees one shared game.
 */
public final class MapScreen implements core.MenuListener, core.InputCheck, Transition {
    /**
     * Cast once when the class is initialized, so core.GameCanvas.scene must already hold a
     * Bootstrap by then; a later change of scene is not followed here.
     */
    public static Bootstrap game = (Bootstrap) core.GameCanvas.scene;
    /**
     * When false, updateWorld skips stepping projectiles and drawItem skips painting them, so they
     * stay where they were.
     */
    public static boolean animateProjectiles = true;
    /**
     * Gates the world block of updateWorld together with a non-empty units, no pause and an
     * unlocked view; the screen updates, Progress and the game-over checks after that block run
     * either way.
     */
    public static boolean updateEnabled = false;
    /**
     * Set by the action keys and consumed by the next updateWorld frame, which points only
     * selectedUnit at the cursor and then clears the flag.
     */
    private static boolean singleTargetPending = false;
    /**
     * Group counterpart of singleTargetPending; when both flags are set, updateWorld handles this
     * one and clears both.
     */
    private static boolean groupTargetPending = false;
    /**
     * Marks that key 1024 has begun cycling through own units, so later presses step to the next
     * unit instead of starting again from the first; resetSelection clears it.
     */
    private static boolean cycleActive = false;
    private static boolean reservedFlag = false;
    /**
     * While set, updateWorld recenters the camera each time selectedUnit moves; key 65536 toggles
     * it, and resetSelection or the unit's death clears it.
     */
    private static boolean followSelected = false;
    /**
     * Set while the cursor is over a unit in updateWorld's unit scan; the action keys read it
     * together with hasTarget to choose between selecting, targeting and growing the selection
     * box.
     */
    public static boolean targetFound = false;
    /**
     * Set while the cursor is over a building; deselectAll clears it, as does updateWorld once
     * nothing is hovered and the panel shows a non-hero unit.
     */
    public static boolean hasTarget = false;
    /**
     * When true, the next startNewSelection empties the selection first, and the action keys grow
     * the selection box through moveSelection instead of queueing a target. deselectAll sets it,
     * and a selection that finds units clears it.
     */
    public static boolean refreshNeeded;
    private static int viewWidth;
    /**
     * The initializer also assigns viewWidth. Both values are read from core.TextLayout once, at class
     * initialization, and do not follow later screen size changes. For example, a 240-pixel wide
     * screen gives viewWidth 240 and halfViewWidth 120.
     */
    private static int halfViewWidth = (MapScreen.viewWidth = core.TextLayout.viewWidth) >> 1;
    /**
     * Paired with the halfViewHeight initializer below, which also assigns it.
     */
    private static int viewHeight;
    /**
     * The map area is the layout height less 59 pixels; for example a 320-pixel layout gives
     * viewHeight 261 and halfViewHeight 130. Like the width, it is read once at class
     * initialization.
     */
    private static int halfViewHeight = (MapScreen.viewHeight = core.TextLayout.viewHeight - 59) >> 1;
    /**
     * Last position seen for selectedUnit; updateWorld compares against it to notice movement, and
     * centerOnSelected centres on these values rather than on the unit's live position.
     */
    private static int lastTargetX;
    private static int lastTargetY;
    /**
     * A unit's position in this vector is the index used by UnitState.getValue, the Progress
     * orders and the unitWasHidden slots.
     */
    public static volatile Vector units;
    /**
     * Indices 0 and 1 get special handling: the ending scripts check them with isBuildingAlive,
     * and only indices above 1 can be upgraded through toggleUpgrade.
     */
    public static volatile Vector buildings;
    /**
     * Building or unit under the cursor as found by the last updateWorld frame, or null when
     * neither was found.
     */
    private static volatile Unit hoverUnit;
    /**
     * State 3 fills it with the first unit when it is null; updateWorld and the key handlers read
     * its fields without checking for null, so it must be set before state 5 runs.
     */
    public static volatile Unit selectedUnit;
    /**
     * Indexed by selectedGroup, which is -1 while no group is chosen.
     */
    public static Vector[] groups;
    /**
     * Units gathered by box selection, kind cycling or select-all; addToSelection keeps entries
     * unique and clearVector empties it.
     */
    public static Vector selection;
    /**
     * -1 means no group; clearVector resets it to -1 along with the selection.
     */
    public static int selectedGroup = -1;
    private static boolean selectionChanged;
    private static boolean groupChanged;
    /**
     * Set by addToSelection; while set, the next cycling step of key 1024 keeps the current
     * selection instead of clearing it first.
     */
    private static boolean skipFirst;
    private static boolean orderPending;
    /**
     * Set when key 134217728 opens the command panel. While it is set and the board screen is
     * active, dispatchOrders stops the game screen, the cursor is not drawn, and onNotify handles
     * panel commands; resetSelectionAll clears it.
     */
    public static boolean targeting = false;
    /**
     * Holds the message text with inline tags; showMessage passes it through
     * core.TextLayout.stripMarkup before layout.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Overwritten from the current font height each time the pause menu or the message box is
     * drawn, so the initial 20 only holds until the first draw.
     */
    private int lineHeight = 20;
    /**
     * Height of the text in state 58; 0 means not yet measured, so the next draw measures it
     * first.
     */
    private int scrollPos = 0;
    /**
     * How far the state 58 text is scrolled up, in pixels; it stays between 0 and the limit
     * computed from scrollMax.
     */
    private int scrollOffset;
    /**
     * Measured text height less one MenuScreen line, set on the first draw in state 58.
     */
    private int scrollMax;
    /**
     * 0 stops scrolling, 1 scrolls up and 2 scrolls down; set by keys in state 58 and applied once
     * per active frame.
     */
    private int scrollDir;
    /**
     * Chooses the text shown in state 58: 0 shows MenuScreen.title, 2 shows the script menu text
     * or string 47, and any other value shows string 17.
     */
    private static int menuOption;
    public static boolean paused = false;
    /**
     * Set when the pause menu is opened from state 45, so that leaving the menu returns to state
     * 45 instead of state 5.
     */
    public static boolean pauseRequested = false;
    /**
     * Last paused value seen by the state -1 handler, so only a change between events triggers a
     * state notification.
     */
    private static boolean wasPaused = false;
    /**
     * Makes the first entry into state 5 place the camera and clear the selection; later entries
     * only restore the minimap.
     */
    public static boolean firstStart = true;
    /**
     * In state 41 switches the message from string 297 to the 90-second countdown that ends in
     * state 42.
     */
    public static boolean quitRequested = false;
    /**
     * Start time of the countdown shown in state 41; resetPause sets it back to 0.
     */
    public static long timerStart = 0L;
    /**
     * Ensures clearFlash runs once per match, whether it is reached from the state -1 handler or
     * from checkSession.
     */
    public static boolean done = false;
    /**
     * Starts at 2, so the first press of key 4096 tries modes 3, 4, 5 and 2 in turn.
     */
    private static byte targetMode = 2;
    /**
     * Set when an ending script starts; drawItem then hides the cursor and the message box in
     * states 41, 48 and 54.
     */
    public static boolean cutsceneActive = false;
    /**
     * Toggled by keys 4 and 8 in state 48. It picks which of strings 37 and 38 gets the highlight
     * tag, and with it set the confirm key leaves the match for state 27.
     */
    public static boolean showDetails = false;
    /**
     * Set when the pause menu or the quit dialog opens; when a result arrives while it is set, the
     * state -1 handler clears the pause and returns to state 5.
     */
    public static boolean menuOpen = false;
    /**
     * Row highlighted in the state 54 menu, 0 to 3 normally and 0 to 5 when screenType is 2;
     * entering state 54 resets it to 0.
     */
    private int menuIndex = 0;
    /**
     * Set on entering state 6 outside campaign mode; the confirm key in state 6 reads it when
     * screenType is 2.
     */
    public static boolean won = false;
    /**
     * The value 2 turns on the campaign paths: script text in state 6, the two extra menu rows,
     * and mission advance on confirm.
     */
    public static int screenType = 0;
    // Set while a mission or skirmish is being launched and loaded.
    public static boolean busy = false;
    public static boolean turnPending;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size; the pause menu
     * is drawn in this font.
     */
    private final Font font = Font.getFont(0, 0, 8);
    /**
     * Loaded when state 58 is entered and dropped on exit, together with the scene's copy under
     * the same key.
     */
    private Image arrowImage;
    /**
     * Time of the last projectile step; resume resets it so the paused time is not passed to
     * projectiles as one long step.
     */
    private long lastTime = System.currentTimeMillis();
    /**
     * Ensures the ending script starts once; on later frames updateWorld calls checkSession
     * instead.
     */
    public static boolean endingStarted = false;
    public static boolean extraFlag = false;
    public static int lastX;
    public static int lastY;
    /**
     * Set by pauseGame and again on each frame that steps projectiles; resume adds the time since
     * then to pausedTotal.
     */
    private long pauseStart;
    /**
     * Sum of paused spans measured by resume while gameType is 1.
     */
    public static long pausedTotal;
    /**
     * World-pixel centre of the selection box, recorded when moveSelection first grows the box;
     * redrawSelectionBox and drawItem draw around it.
     */
    private int selStartX;
    private int selStartY;
    /**
     * Set by showMessage when the stripped text is non-empty; the layer 4 message box is drawn
     * only while it is set.
     */
    private boolean hasText = false;
    /**
     * Millisecond accumulator for the fog refresh. Starting at 10000, which entering state 5
     * restores, makes the first active frame exceed 1500 and refresh fog at once.
     */
    private int updateTimer = 10000;
    /**
     * Sized for the most units a map holds (30), as the screen is kept for later matches.
     * updateWorld indexes this array by every position in units.
     */
    private boolean[] unitWasHidden = new boolean[30];
    /**
     * Cleared on every world frame of updateWorld.
     */
    public static boolean fullRedraw = false;
    public static long elapsed;
    public static long startTime = 0L;
    /**
     * Each scroll key sets one of the four direction flags and clears the other three. updateWorld
     * checks them in the order left, right, down, up, and stops scrolling when none is set.
     */
    public static boolean scrollingLeft = false;
    public static boolean scrollingRight = false;
    public static boolean scrollingUp = false;
    public static boolean scrollingDown = false;
    /**
     * Set by onNotify when key 262144 is pressed while the command panel is open and cleared on
     * release; updateWorld measures the hold from touchStart.
     */
    private boolean touchHeld = false;
    private long touchStart;

    /**
     * Handles enter, active and exit events for each state. State -1 events follow
     * SessionState.getCachedValue() instead. The result is true unless the branch asked for the UI by
     * setting enabled.
     */
    public final boolean matches(byte event, byte state) {
        // Clearing enabled first means the method returns true unless a branch below sets enabled
        // again for its active frame.
        Bootstrap current;
        (current = game).enabled = false;
        switch (state) {
            case -1:
                // State -1 reacts only to active events, and what it does depends on the cached
                // session value rather than on the event.
                if (Bootstrap.isActiveState(event) && state != 42) {
                    switch (SessionState.getCachedValue()) {
                        // The cached value -7 requests a pause and 5 clears it together with the
                        // quit countdown.
                        case -7:
                        case 5:
                            if (SessionState.getCachedValue() == -7) {
                                paused = true;
                            } else {
                                resetPause();
                            }
                            // Comparing with wasPaused turns a value repeated every frame into a
                            // single notification: pausing moves to state 41, and unpausing forces
                            // a full redraw and returns to state 5.
                            if (wasPaused != paused) {
                                wasPaused = paused;
                                if (paused) {
                                    game.notifyState((byte) 41);
                                    break;
                                }
                                GameView.getInstance().redrawAll = true;
                                game.notifyState((byte) 5);
                            }
                            break;
                        // For 6, 7 and 99 with no result yet, the match is marked done, any pause
                        // is cleared, and clearFlash moves to state 6 once. With a result and
                        // either a pause or an open menu, the pause is cleared and state 5 resumes
                        // so updateWorld can run the ending; otherwise nothing happens here.
                        case 6:
                        case 7:
                        case 99:
                            if (!done) {
                                if (SessionState.getGameOver() == 0) {
                                    done = true;
                                    if (paused) {
                                        resetPause();
                                    }
                                    clearFlash();
                                    break;
                                }
                                if (!paused && !menuOpen) {
                                    break;
                                }
                                resetPause();
                                game.notifyState((byte) 5);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Entering state 3 restarts the frame counter and turns on core.TextLayout
                // scrolling before the first active frame.
                if (Bootstrap.isEnterState(event)) {
                    game.counter = 0;
                    core.TextLayout.getInstance().enableScroll((byte) 1);
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 4, false);
                    break;
                }
                // An active frame advances MenuScreen, counts the frame, updates Progress, makes
                // sure selectedUnit is set, and then requests state 5. An exception before the
                // request is printed and swallowed, so state 3 stays active and the steps run
                // again on the next frame.
                if (Bootstrap.isActiveState(event)) {
                    try {
                        MenuScreen.advanceFrame();
                        game.counter++;
                        if (Progress.getInstance() != null) {
                            Progress.getInstance().update();
                        }
                        // Falls back to the first unit, so units must hold at least one unit at
                        // this point.
                        if (selectedUnit == null) {
                            (selectedUnit = (Unit) units.elementAt(0)).notifyListener();
                        }
                        game.notifyState((byte) 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 5:
                if (Bootstrap.isEnterState(event)) {
                    // The camera is placed only on the first entry. Later entries, such as coming
                    // back from a menu, just restore the map markers from UnitState, so firstStart
                    // must be set to true again before a new game.
                    if (!firstStart) {
                        // Puts each unit's minimap marker back from the stored UnitState values,
                        // since the markers may have changed while another state was shown.
                        for (int index = 0; index < units.size(); index++) {
                            GameView.getInstance().updateMinimap(index, UnitState.getValue(index, 16777228),
                                    UnitState.getValue(index, 16777229));
                        }
                        GameView.getInstance().redrawAll = true;
                    } else {
                        firstStart = false;
                        GameView.getInstance().setFrozen(false);
                        // The start point comes from the game data entry of the detected side, at
                        // index detectMode() - 1.
                        int startX = SessionState.getInstance().getGameData().getFirst(SessionState.detectMode() - 1);
                        int startY = SessionState.getInstance().getGameData().getSecond(SessionState.detectMode() - 1);
                        // The camera is centred on the start point, but only the left and top
                        // edges are clamped. With viewWidth 240, startX 100 gives 100 - 120 < 0
                        // and so cameraX 0, while startX 500 gives cameraX 380.
                        int cameraX = 0;
                        if (startX - (viewWidth >> 1) >= 0) {
                            cameraX = startX - (viewWidth >> 1);
                        }
                        int cameraY = 0;
                        if (startY - (viewHeight >> 1) >= 0) {
                            cameraY = startY - (viewHeight >> 1);
                        }
                        GameView.getInstance().setCamera(cameraX, cameraY);
                        // The cursor starts in the middle of the view, half a view from the camera
                        // corner on each axis.
                        GameView.getInstance().setCursor(cameraX + halfViewWidth, cameraY + halfViewHeight);
                        Cursor.setPosition(cameraX + halfViewWidth, cameraY + halfViewHeight);
                        // A new game starts with no unit selected and no box or group.
                        deselectAll();
                        clearVector(selection);
                        if (screenType == 2 && ScreenManager.getInstance() != null
                                && ScreenManager.getInstance().boardScreen != null) {
                            ScreenManager.getInstance().boardScreen.setRightArrow(false);
                        }
                    }
                    // Restores the fog timer so fog is recomputed on the first active frame after
                    // every entry into state 5.
                    updateTimer = 10000;
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().resultScreen.nextIsMessage()
                            && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(false);
                    }
                    game.setFlag((byte) 0, false);
                    game.setFlag((byte) 2, false);
                    game.setFlag((byte) 1, false);
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    // Active frames of state 5 set enabled, so matches returns false, and run the
                    // whole world update.
                    current.enabled = true;
                    updateWorld(state);
                }
                break;
            case 6:
                if (Bootstrap.isEnterState(event)) {
                    String str = null;
                    // The stored value int(3, 20) counts as a win only when it equals the detected
                    // side, for sides 1 and 2. For example stored 2 with side 2 is a win, and
                    // stored 1 with side 2 is a loss.
                    boolean win = SessionState.getInstance().getDataStore().getInt(3, 20) == 1 && SessionState.detectMode() == 1
                            || SessionState.getInstance().getDataStore().getInt(3, 20) == 2
                            && SessionState.detectMode() == 2;
                    // In a campaign (screenType 2) the text and music come from ScriptPlayer, or,
                    // with no script text set, from the result, as below but leaving won alone.
                    // Otherwise a win or loss message is shown, but only once a result is set.
                    if (screenType == 2) {
                        if (ScriptPlayer.pendingMessage != null && !ScriptPlayer.pendingMessage.trim().equals("")) {
                            str = ScriptPlayer.pendingMessage;
                        } else {
                            str = StringTable.getString(win ? 40 : 41);
                            SoundPlayer.requestMusic(win ? 1 : 2, false);
                        }
                        // A script speaker of 1 or 2 replaces the track chosen above with track 1
                        // or 2; any other speaker keeps it.
                        if (ScriptPlayer.messageSpeaker == 1) {
                            SoundPlayer.requestMusic(1, false);
                        } else if (ScriptPlayer.messageSpeaker == 2) {
                            SoundPlayer.requestMusic(2, false);
                        }
                        // The campaign text replaces the whole buffer before it is wrapped in
                        // tags.
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("<1b>").append(str).append("<1/b>");
                    } else if (SessionState.getGameOver() != 0) {
                        if (win) {
                            textBuffer.delete(0, textBuffer.length()).append("<1y>").append(StringTable.getString(40))
                                    .append("<1/y>");
                            won = true;
                            SoundPlayer.requestMusic(1, false);
                        } else {
                            textBuffer.delete(0, textBuffer.length()).append("<1r>").append(StringTable.getString(41))
                                    .append("<1/r>");
                            won = false;
                            SoundPlayer.requestMusic(2, false);
                        }
                    }
                    // Lays out whatever textBuffer now holds; the flags that follow are set on
                    // every entry into state 6.
                    showMessage();
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 2, true);
                    game.setFlag((byte) 1, true);
                    game.setFlag((byte) 4, true);
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    // Setting enabled keeps the result message on screen for as long as state 6 is
                    // active; the keys of state 6 decide what comes next.
                    current.enabled = true;
                    break;
                }
                if (Bootstrap.isExitState(event)) {
                    // Leaving state 6 repaints the whole map, since the message box covered part
                    // of it.
                    GameView.getInstance().redrawAll = true;
                }
                break;
            case 41:
                if (Bootstrap.isEnterState(event)) {
                    // Entering state 41 hides the board screen's right arrow and stops any scroll
                    // so the map does not keep moving under the message.
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(false);
                    }
                    scrollingLeft = false;
                    scrollingRight = false;
                    scrollingUp = false;
                    scrollingDown = false;
                    game.setFlag((byte) 0, false);
                    game.setFlag((byte) 2, false);
                    game.setFlag((byte) 1, false);
                    game.setFlag((byte) 4, false);
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    current.enabled = true;
                    // With no result, the message is rebuilt on every active frame so the figures
                    // stay current; with a result, nothing is shown here.
                    if (SessionState.getGameOver() == 0) {
                        if (!quitRequested) {
                            // Without a quit request the message is string 297 followed by the
                            // stored value int(1, 19) and the letter s.
                            textBuffer.delete(0, textBuffer.length()).append("<1b>").append(StringTable.getString(297))
                                    .append(SessionState.getInstance().getDataStore().getInt(1, 19)).append("s<1/b>");
                            showMessage();
                            break;
                        }
                        // Elapsed time since the countdown began; 90 seconds minus this, clamped
                        // at zero, is shown in whole seconds. For example 30500 ms waited shows
                        // 59.
                        int waited = (int) (System.currentTimeMillis() - timerStart);
                        int remaining;
                        if ((remaining = 90000 - waited) < 0) {
                            remaining = 0;
                        }
                        textBuffer.delete(0, textBuffer.length()).append("<1b>").append(StringTable.getString(298))
                                .append(remaining / 1000).append("s<1/b>");
                        showMessage();
                        // Once more than 90 seconds have passed, the match is marked done and
                        // state 42 takes over.
                        if (waited > 90000) {
                            done = true;
                            game.notifyState((byte) 42);
                        }
                        break;
                    }
                    break;
                }
                // Leaving state 41 shows the board screen's right arrow again.
                if (Bootstrap.isExitState(event) && ScreenManager.getInstance() != null
                        && ScreenManager.getInstance().boardScreen != null) {
                    ScreenManager.getInstance().boardScreen.setRightArrow(true);
                }
                break;
            case 42:
                if (Bootstrap.isEnterState(event)) {
                    // State 42 shows string 299 once on entry and then only keeps itself active.
                    textBuffer.delete(0, textBuffer.length()).append("<1b>").append(StringTable.getString(299))
                            .append("<1/b>");
                    showMessage();
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 2, true);
                    game.setFlag((byte) 1, true);
                    game.setFlag((byte) 4, true);
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    current.enabled = true;
                }
                break;
            case 45:
                if (Bootstrap.isEnterState(event)) {
                    // The script's message is shown only when it is non-null; otherwise the buffer
                    // keeps its last content.
                    if (ScriptPlayer.messageText != null) {
                        textBuffer.delete(0, textBuffer.length()).append("<1b>").append(ScriptPlayer.messageText)
                                .append("<1/b>");
                        showMessage();
                    }
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(false);
                    }
                    // Stops any scroll begun before the script message appeared.
                    scrollingUp = false;
                    scrollingDown = false;
                    scrollingLeft = false;
                    scrollingRight = false;
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 2, true);
                    game.setFlag((byte) 1, true);
                    game.setFlag((byte) 4, true);
                    // Pushes the current selection to ScreenManager so the panel matches it while
                    // the message is up.
                    dispatchOrders();
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    // The layout flags and the full redraw are repeated on every active frame of
                    // state 45, not just on entry.
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 2, true);
                    game.setFlag((byte) 1, true);
                    game.setFlag((byte) 4, true);
                    GameView.getInstance().redrawAll = true;
                    current.enabled = true;
                    break;
                }
                if (Bootstrap.isExitState(event)) {
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(true);
                    }
                    GameView.getInstance().redrawAll = true;
                }
                break;
            case 48:
                if (Bootstrap.isEnterState(event)) {
                    // The quit dialog hides both board screen arrows, and leaving it shows them
                    // again.
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setLeftArrow(false);
                    }
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(false);
                    }
                    // Clears any touch hold so the two-second hold in updateWorld cannot reopen
                    // this dialog straight away.
                    touchHeld = false;
                    updateDetails();
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 2, true);
                    game.setFlag((byte) 1, true);
                    game.setFlag((byte) 4, true);
                    GameView.getInstance().redrawAll = true;
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    current.enabled = true;
                    // updateWorld runs here as well, so the match keeps advancing behind the
                    // dialog unless paused is set.
                    updateWorld(state);
                    break;
                }
                if (Bootstrap.isExitState(event)) {
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setLeftArrow(true);
                    }
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(true);
                    }
                }
                break;
            case 54:
                if (Bootstrap.isEnterState(event)) {
                    ScreenManager.getInstance().boardScreen.setLeftArrow(false);
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(false);
                    }
                    menuIndex = 0;
                    touchHeld = false;
                    // In gameType 0 the pause menu sets all four layout flags to false instead of
                    // true.
                    boolean drawOnce = true;
                    if (Progress.gameType == 0) {
                        drawOnce = false;
                    }
                    game.setFlag((byte) 0, drawOnce);
                    game.setFlag((byte) 2, drawOnce);
                    game.setFlag((byte) 1, drawOnce);
                    game.setFlag((byte) 4, drawOnce);
                    GameView.getInstance().redrawAll = true;
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    current.enabled = true;
                    // The world update also runs behind the pause menu; only pauseGame, which acts
                    // in gameType 1, stops it by setting paused.
                    updateWorld(state);
                    break;
                }
                if (Bootstrap.isExitState(event)) {
                    ScreenManager.getInstance().boardScreen.setLeftArrow(true);
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(true);
                    }
                }
                break;
            case 58:
                if (Bootstrap.isEnterState(event)) {
                    // Zeroing the scroll values makes the first draw in state 58 measure the text
                    // afresh.
                    scrollDir = 0;
                    scrollOffset = 0;
                    scrollPos = 0;
                    scrollMax = 0;
                    arrowImage = ((Bootstrap) core.GameCanvas.scene).getImage("ui_arrowsV");
                    arrowImage.getHeight();
                    arrowImage.getWidth();
                    // The map is frozen while the text is shown; leaving the state unfreezes it
                    // and repaints it.
                    GameView.getInstance().setFrozen(true);
                    GameView.getInstance().redrawAll = true;
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(false);
                        ScreenManager.getInstance().boardScreen.hide();
                    }
                    game.setFlag((byte) 0, true);
                    game.setFlag((byte) 2, true);
                    game.setFlag((byte) 1, true);
                    game.setFlag((byte) 4, true);
                    break;
                }
                if (Bootstrap.isActiveState(event)) {
                    ((Bootstrap) core.GameCanvas.scene).setFlag((byte) 4, true);
                    current.enabled = true;
                    // One MenuScreen line per active frame while scrolling up, stopping at 0.
                    if (scrollDir == 1 && scrollOffset > 0) {
                        MenuScreen.scrollDir = 1;
                        scrollOffset -= MenuScreen.lineHeight;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    }
                    // The lower limit keeps the last two lines in view. For example viewHeight 300
                    // and lineHeight 15 give 300 - 68 - 30 = 202, so scrollMax 500 stops scrolling
                    // at 298.
                    if (scrollDir == 2 && scrollOffset < scrollMax
                            - (GameView.getInstance().viewHeight - 20 - 48 - (MenuScreen.lineHeight << 1))) {
                        MenuScreen.scrollDir = 2;
                        scrollOffset += MenuScreen.lineHeight;
                        if (scrollOffset > scrollMax
                                - (GameView.getInstance().viewHeight - 20 - 48 - (MenuScreen.lineHeight << 1))) {
                            scrollOffset = scrollMax
                                    - (GameView.getInstance().viewHeight - 20 - 48 - (MenuScreen.lineHeight << 1));
                        }
                    }
                    break;
                }
                if (Bootstrap.isExitState(event)) {
                    // Frees the arrow image only after unfreezing, so the map repaint that follows
                    // no longer depends on it.
                    GameView.getInstance().setFrozen(false);
                    GameView.getInstance().redrawAll = true;
                    if (ScreenManager.getInstance() != null && ScreenManager.getInstance().boardScreen != null) {
                        ScreenManager.getInstance().boardScreen.setRightArrow(true);
                    }
                    arrowImage = null;
                    ((Bootstrap) core.GameCanvas.scene).removeImage("ui_arrowsV");
                }
                break;
            default:
                break;
        }
        // A false result tells the caller this screen kept the frame active.
        if (current.enabled) {
            return false;
        }
        return true;
    }

    /**
     * Runs one active frame for states 5, 48 and 54; the state is passed on so an ending script
     * requests state 5 only when another state is showing. Any exception is printed and the rest
     * of the frame is skipped.
     */
    private void updateWorld(byte state) {
        try {
            // The block below needs at least one unit, no pause and an unlocked view; the screen
            // updates, Progress and the ending checks after it run regardless.
            if (updateEnabled && units.size() > 0 && !paused && !GameView.locked) {
                // A target request set by matches(int, byte) is applied on the following frame. Every
                // selected hero takes the cursor's world position as its target.
                if (groupTargetPending) {
                    // Scans all units, since the group request applies to every selected hero
                    // rather than to selection or groups.
                    for (int index = 0; index < units.size(); index++) {
                        if (((Unit) units.elementAt(index)).selected && ((Unit) units.elementAt(index)).isHero) {
                            ((Unit) units.elementAt(index)).setAttack(GameView.cameraX + Cursor.posX);
                            ((Unit) units.elementAt(index)).setDefense(GameView.cameraY + Cursor.posY);
                            // The order is recorded only when the unit's stored value 16777225 is
                            // not -1 and no unit is hovered. A zero high byte in that value also
                            // puts the unit in state 96 and returns its linked unit, if any, to
                            // state 2.
                            if (UnitState.getValue(index, 16777225) != -1 && !targetFound) {
                                if (SlotTable.isHighByteZero(UnitState.getValue(index, 16777225))) {
                                    short linked;
                                    if ((linked = ((Unit) units.elementAt(index)).targetIndex) != -1
                                            && SlotTable.isHighByteZero(linked)) {
                                        ((Unit) units.elementAt(linked)).state = 2;
                                    }
                                    ((Unit) units.elementAt(index)).state = 96;
                                }
                                Progress.getInstance().setOrder((short) index, (short) 4);
                            }
                        }
                    }
                } else if (singleTargetPending) {
                    // Same steps as the group branch for selectedUnit alone, with its level used
                    // as the unit index.
                    if (selectedUnit.selected && selectedUnit.isHero) {
                        selectedUnit.setAttack(GameView.cameraX + Cursor.posX);
                        selectedUnit.setDefense(GameView.cameraY + Cursor.posY);
                        if (UnitState.getValue(selectedUnit.level, 16777225) != -1 && !targetFound) {
                            if (selectedUnit.targetIndex != -1 && SlotTable.isHighByteZero(selectedUnit.targetIndex)) {
                                ((Unit) units.elementAt(selectedUnit.targetIndex)).state = 2;
                            }
                            selectedUnit.state = 96;
                            Progress.getInstance().setOrder(selectedUnit.level, (short) 4);
                        }
                    }
                } else if (scrollingLeft) {
                    // Each scroll step also resets the selection box radius and repaints the old
                    // box outline, so dragging the view drops the box.
                    GameView.getInstance().scrollLeft();
                    Cursor.clickCounter = 0;
                    redrawSelectionBox();
                } else if (scrollingRight) {
                    GameView.getInstance().scrollRight();
                    Cursor.clickCounter = 0;
                    redrawSelectionBox();
                } else if (scrollingDown) {
                    GameView.getInstance().scrollDown();
                    Cursor.clickCounter = 0;
                    redrawSelectionBox();
                } else if (scrollingUp) {
                    GameView.getInstance().scrollUp();
                    Cursor.clickCounter = 0;
                    redrawSelectionBox();
                } else {
                    GameView.getInstance().stopScroll();
                }
                // Clearing both flags after one frame makes each key press apply its target
                // exactly once.
                if (singleTargetPending || groupTargetPending) {
                    groupTargetPending = false;
                    singleTargetPending = false;
                }
                for (int index = 0; index < units.size(); index++) {
                    Unit unit;
                    if ((unit = (Unit) units.elementAt(index)).alive) {
                        // A pending order is queued once and then cleared. Attack-move is used
                        // while Cursor.instance.clicking is set, a plain move otherwise. Positions are cast
                        // to short, so map coordinates must fit in -32768 to 32767.
                        if (unit.isIdle()) {
                            // A moving unit sends its current position and the target stored by
                            // setAttack and setDefense.
                            if (Cursor.instance.clicking) {
                                Progress.getInstance().issueAttack((short) index, (short) unit.x,
                                        (short) unit.y, (short) unit.getAttack(),
                                        (short) unit.getDefense(), false);
                            } else {
                                Progress.getInstance().moveUnit((short) index, (short) unit.x,
                                        (short) unit.y, (short) unit.getAttack(),
                                        (short) unit.getDefense(), false);
                            }
                            unit.markIdle();
                        }
                        // Live positions are used in liveMode and stored UnitState values in mode
                        // 0; in any other view mode the minimap is left unchanged.
                        if (GameView.viewMode == GameView.liveMode) {
                            // In live mode the marker follows the unit's target position.
                            GameView.getInstance().updateMinimap(unit.level, unit.getTargetX(),
                                    unit.getTargetY());
                        } else if (GameView.viewMode == 0) {
                            GameView.getInstance().updateMinimap(unit.level, UnitState.getValue(index, 16777228),
                                    UnitState.getValue(index, 16777229));
                        }
                    }
                }
                // The delta is the time since the last step; for example steps at 1000 and 1040 ms
                // pass 40. activeList is emptied first, then each projectile in the linked list
                // from head is stepped, and updateActive runs last.
                if (animateProjectiles) {
                    long now;
                    long delta = (now = System.currentTimeMillis()) - lastTime;
                    lastTime = now;
                    pauseStart = System.currentTimeMillis();
                    Projectile.activeList.removeAllElements();
                    for (Projectile projectile = Projectile.head; projectile != null; projectile = projectile.next) {
                        projectile.update((int) delta);
                    }
                    Projectile.updateActive();
                }
                fullRedraw = false;
                // the fog of war is recomputed every 1.5 seconds
                boolean fogUpdate = false;
                // Adds the frame time until more than 1500 ms have passed, then starts over.
                updateTimer += core.GameCanvas.frameMillis;
                if (updateTimer > 1500) {
                    updateTimer = 0;
                    // When the previous fog update is still running, this tick is dropped and the
                    // timer starts over, so units are updated without fog on this frame.
                    if (!GameView.getInstance().isFogUpdating()) {
                        fogUpdate = true;
                        GameView.getInstance().beginFogUpdate();
                    }
                }
                // Hidden checks below are made from the detected side's point of view.
                int player = SessionState.detectMode();
                for (int index = 0; index < units.size(); index++) {
                    Unit unit;
                    if ((unit = (Unit) units.elementAt(index)).alive) {
                        // Living units are updated with the fog flag, while dead ones are only
                        // placed again at their own position.
                        GameView.getInstance().updateUnit(unit, fogUpdate);
                    } else {
                        unit.moveTo(unit.x, unit.y, false);
                    }
                    // Each slot stores the last isHidden result for that unit. Only a change
                    // triggers a redraw, and only when the unit is within 16 pixels of the view.
                    // x >> 4 turns pixels into 16-pixel cells, so x = 100 gives cell 6.
                    if (unitWasHidden[index] != GameView.getInstance().isHidden(unit.x, unit.y, player)) {
                        // The slot is updated before the bounds check, so a change outside the
                        // view is recorded without a repaint.
                        unitWasHidden[index] = GameView.getInstance().isHidden(unit.x, unit.y, player);
                        if (unit.x > GameView.cameraX - 16
                                && unit.x < GameView.cameraX + GameView.getInstance().viewWidth + 16
                                && unit.y > GameView.cameraY - 16
                                && unit.y < GameView.cameraY + GameView.getInstance().viewHeight + 16) {
                            // The bounds offsets are in 16-pixel cells around the cell the unit
                            // stands in.
                            GameView.getInstance().invalidate((unit.x >> 4) + unit.boundLeft,
                                    (unit.y >> 4) + unit.boundTop, (unit.x >> 4) + unit.boundRight,
                                    (unit.y >> 4) + unit.boundBottom);
                        }
                    }
                }
                if (fogUpdate) {
                    GameView.getInstance().endFogUpdate();
                }
                // found acts as a 0 or 1 flag, and building holds the last building examined so
                // the hover result below can use it.
                int found = 0;
                Unit building = null;
                // After a result, the target is forced onto building 1 when the stored value
                // int(3, 20) is 1 and onto building 0 otherwise. When that building is alive,
                // found becomes 1 and the loop below does nothing; otherwise the panel is
                // refreshed.
                if (SessionState.getGameOver() != 0) {
                    int team = SessionState.getInstance().getDataStore().getInt(3, 20);
                    int buildingIndex = 0;
                    if (team == 1) {
                        buildingIndex = 1;
                    }
                    if (GameView.getInstance().isBuildingAlive(buildingIndex)) {
                        building = (Unit) buildings.elementAt(buildingIndex);
                        found = 1;
                        building.hovered = true;
                        hasTarget = true;
                        building.notifyListener();
                        ScreenManager.getInstance().setData(building);
                    } else {
                        ScreenManager.getInstance().refreshScreen();
                    }
                }
                // A building is examined when its level is 2 or more, or when isBuildingAlive
                // reports its index; the loop stops at the first hit.
                for (int index = 0; index < buildings.size() && found == 0; index++) {
                    if ((building = (Unit) buildings.elementAt(index)).level >= 2
                            || GameView.getInstance().isBuildingAlive(index)) {
                        building.moveTo(building.x, building.y, false);
                        // The flag is reset before the hit test so a change can be detected
                        // further down.
                        boolean wasHighlighted = building.hovered;
                        building.hovered = false;
                        if (found == 0) {
                            // The hit test uses the cursor's world rectangle, and the building
                            // must not be hidden from the detected side.
                            if (building.overlapsRect(Cursor.posX + GameView.getInstance().cameraX,
                                    Cursor.posY + GameView.getInstance().cameraY, Cursor.hitWidth, Cursor.hitHeight)
                                    && !GameView.getInstance().isHidden(building.x, building.y,
                                            SessionState.detectMode())) {
                                found = 1;
                                building.hovered = true;
                                hasTarget = true;
                                // The cursor state is picked in order: an own building with index
                                // below 2 gives 2; one whose cell 2 is 2 or 3 gives 7 or 2 by
                                // level; a ranged one gives 8; index below 2 or cell 2 other than
                                // 4 gives 1; anything else leaves the state as it was.
                                if (building.nearTower && index < 2) {
                                    Cursor.setState((byte) 2);
                                } else if (building.nearTower
                                        && (CellStore.readCell(index, 2) == 2 || CellStore.readCell(index, 2) == 3)) {
                                    short level = CellStore.readCell(index, 7);
                                    // An upgrade is allowed while the level is below config value
                                    // 38 minus 1. If that value is 3, levels 0 and 1 can still be
                                    // upgraded. toggleUpgrade applies the same limit.
                                    if (level < SessionState.getInstance().getGameData().counts[38] - 1) {
                                        Cursor.setState((byte) 7);
                                    } else {
                                        Cursor.setState((byte) 2);
                                    }
                                } else if (building.nearTower && building.isRanged()) {
                                    Cursor.setState((byte) 8);
                                } else if (index < 2 || CellStore.readCell(index, 2) != 4) {
                                    Cursor.setState((byte) 1);
                                }
                                // While the command panel is open, the hovered building is not
                                // pushed to ScreenManager, so the panel keeps what it shows.
                                if (!targeting || !ScreenManager.getInstance().boardScreen.isActive()) {
                                    building.notifyListener();
                                    ScreenManager.getInstance().setData(building);
                                }
                            }
                        }
                        // A repaint follows only a change of hover or of kind. Levels below 2
                        // repaint the health bar cells and higher levels repaint the tile cells;
                        // for integer levels the second test is the complement of the first.
                        if (wasHighlighted != building.hovered || building.kindChanged()) {
                            if (building.level < 2) {
                                GameView.getInstance().invalidate((building.x >> 4) + building.healthBarLeft,
                                        (building.y >> 4) + building.healthBarTop,
                                        (building.x >> 4) + building.healthBarRight,
                                        (building.y >> 4) + building.healthBarBottom);
                            } else if (building.level > 1) {
                                GameView.getInstance().invalidate((building.x >> 4) + building.tileLeft,
                                        (building.y >> 4) + building.tileTop,
                                        (building.x >> 4) + building.tileRight,
                                        (building.y >> 4) + building.tileBottom);
                            }
                        }
                    }
                }
                Unit shownUnit;
                // When nothing is hovered but the panel still shows a non-hero unit,
                // dispatchOrders restores the selection to the panel and that unit loses its
                // hover.
                if (found == 0 && (shownUnit = ScreenManager.getInstance().getData()) != null
                        && !shownUnit.isHero) {
                    dispatchOrders();
                    shownUnit.hovered = false;
                    hasTarget = false;
                }
                // When no building is the target, units are scanned for the first one that is
                // alive, inside the view, not hidden and touching the cursor sprite, through the
                // alternate body sprite with state bit 8 set or through the body sprite while
                // busy.
                if ((hoverUnit = hasTarget ? building : null) == null) {
                    Unit hovered = null;
                    targetFound = false;
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.alive) {
                            int unitX = unit.x;
                            int unitY = unit.y;
                            boolean wasHighlighted = unit.hovered;
                            unit.hovered = false;
                            if (hovered == null && unitX > GameView.cameraX
                                    && unitX < GameView.cameraX + viewWidth
                                    && unitY > GameView.cameraY
                                    && unitY < GameView.cameraY + viewHeight
                                    && !GameView.getInstance().isHidden(unitX, unitY, SessionState.detectMode())
                                    && (Cursor.sprite.collidesWith(unit.bodySpriteAlt, false)
                                            && (unit.state & 8) != 0
                                            || Cursor.sprite.collidesWith(unit.bodySprite, false)
                                                    && unit.isBusy())) {
                                hovered = unit;
                                unit.hovered = true;
                                targetFound = true;
                                if (hovered.nearTower) {
                                    Cursor.setState((byte) 2);
                                } else {
                                    Cursor.setState((byte) 1);
                                }
                            }
                            // Only units whose hover changed are repainted.
                            if (wasHighlighted != unit.hovered) {
                                GameView.getInstance().invalidate((unitX >> 4) + unit.boundLeft,
                                        (unitY >> 4) + unit.boundTop, (unitX >> 4) + unit.boundRight,
                                        (unitY >> 4) + unit.boundBottom);
                            }
                        }
                    }
                    hoverUnit = hovered;
                }
                // Cursor takes screen coordinates, the world cursor minus the camera.
                Cursor.setPosition(GameView.cursorX - GameView.cameraX, GameView.cursorY - GameView.cameraY);
                // While Cursor.isFinished(5) is false and nothing is hovered, the state becomes 4
                // when a box is being dragged with units selected and no group, and 0 otherwise.
                // Once it is true, the 3 by 3 cells around the old and the new cursor are
                // repainted.
                if (!Cursor.isFinished((short) 5)) {
                    if (!targetFound && !hasTarget) {
                        if (Cursor.clickCounter > 0 && selection.size() > 0 && selectedGroup == -1) {
                            Cursor.setState((byte) 4);
                        } else {
                            Cursor.setState((byte) 0);
                        }
                    }
                } else {
                    GameView.getInstance().invalidate((GameView.prevCursorX >> 4) - 1,
                            (GameView.prevCursorY >> 4) - 1, (GameView.prevCursorX >> 4) + 1,
                            (GameView.prevCursorY >> 4) + 1);
                    GameView.getInstance().invalidate((GameView.cursorX >> 4) - 1, (GameView.cursorY >> 4) - 1,
                            (GameView.cursorX >> 4) + 1, (GameView.cursorY >> 4) + 1);
                }
                // Repaints only when the box radius differs from the one last drawn.
                redrawSelectionBox();
                // Movement of selectedUnit is detected against the last stored position; following
                // stops when the unit dies.
                if (selectedUnit.alive && (selectedUnit.x != lastTargetX || selectedUnit.y != lastTargetY)) {
                    lastTargetX = selectedUnit.x;
                    lastTargetY = selectedUnit.y;
                    if (followSelected) {
                        centerOnSelected();
                    }
                } else if (!selectedUnit.alive) {
                    followSelected = false;
                }
            }
            // Runs even while the world block is skipped, so widgets, Progress and the ending keep
            // updating during a pause.
            ScreenManager.getInstance().updateScreens();
            if (Progress.getInstance() != null) {
                Progress.getInstance().update();
            }
            // With stored value int(3, 20) equal to 1, results 1 and 3 start the second ending
            // script; otherwise results 1 and 3 start the first. Other results do nothing here.
            // Once a script has started, later frames call checkSession.
            if (SessionState.getGameOver() != 0) {
                if (SessionState.getInstance().getDataStore().getInt(3, 20) == 1) {
                    if (SessionState.getGameOver() != 1) {
                        if (SessionState.getGameOver() == 3) {
                            if (!endingStarted) {
                                endingStarted = true;
                                startSecond(state);
                            } else {
                                checkSession();
                            }
                        }
                    } else if (!endingStarted) {
                        endingStarted = true;
                        startSecond(state);
                    } else {
                        checkSession();
                    }
                } else if (SessionState.getGameOver() == 1) {
                    if (!endingStarted) {
                        endingStarted = true;
                        startFirst(state);
                    } else {
                        checkSession();
                    }
                } else if (SessionState.getGameOver() == 3) {
                    if (!endingStarted) {
                        endingStarted = true;
                        startFirst(state);
                    } else {
                        checkSession();
                    }
                }
            }
            // In gameType 0, when Progress reports its end condition while the cached value is 5
            // and no result is set, the 90-second countdown starts and -7 is stored at data slot
            // (1, 0).
            if (Progress.gameType == 0 && SessionState.getCachedValue() == 5 && SessionState.getGameOver() == 0
                    && Progress.checkEndCondition()) {
                quitRequested = true;
                Progress.pendingEnd = false;
                timerStart = System.currentTimeMillis();
                SessionState.getInstance().getDataStore().setInt(1, 0, -7);
            }
            // holding the touch for two seconds while targeting opens the quit dialog
            if (targeting && touchHeld && System.currentTimeMillis() - touchStart > 2000L
                    && SessionState.getGameOver() == 0) {
                game.notifyState((byte) 48);
                menuOpen = true;
            }
            // Called after every repaint request of the frame, including those from the ending and
            // dialog steps above.
            GameView.getInstance().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title string 42 is followed by a blank line and the two options 37 and 38; the option
     * matching showDetails gets the <1y> tags and the other the <1b> tags.
     */
    private void updateDetails() {
        textBuffer.delete(0, textBuffer.length()).append("<1b>").append(StringTable.getString(42))
                .append("<1/b>\n\n");
        if (showDetails) {
            textBuffer.append("<1y>").append(StringTable.getString(37)).append("<1/y>");
            textBuffer.append("        ");
            textBuffer.append("<1b>").append(StringTable.getString(38)).append("<1/b>");
        } else {
            textBuffer.append("<1b>").append(StringTable.getString(37)).append("<1/b>");
            textBuffer.append("        ");
            textBuffer.append("<1y>").append(StringTable.getString(38)).append("<1/y>");
        }
        // Lays out the new text so the next layer 4 draw shows it.
        showMessage();
    }

    /**
     * Clears only when nothing is selected anywhere: an empty selection, selectedUnit not
     * selected, and no group or an empty one. selectedUnit must not be null here.
     */
    public static void clearSelection() {
        if (selection.size() == 0 && !selectedUnit.selected
                && (selectedGroup == -1 || groups[selectedGroup].size() == 0)) {
            deselectAll();
            clearVector(selection);
        }
    }

    /**
     * wasPaused is left unchanged, so the state -1 handler still notices that paused went from
     * true to false.
     */
    private static void resetPause() {
        quitRequested = false;
        timerStart = 0L;
        paused = false;
    }

    /**
     * Empties the result screen's queue and message before state 6 shows the result; callers guard
     * it with done so it runs once.
     */
    private static void clearFlash() {
        ScreenManager.getInstance().resultScreen.activeQueue.removeAllElements();
        ScreenManager.getInstance().setMessage(null);
        game.notifyState((byte) 6);
    }

    /**
     * Pushes the selection to ScreenManager in priority order: an open command panel stops the
     * game screen, then the selection list, then the chosen group, then a selected single unit,
     * and otherwise a plain refresh.
     */
    public static void dispatchOrders() {
        ScreenManager.getInstance().gameScreen.reset();
        if (targeting && ScreenManager.getInstance().boardScreen.isActive()) {
            ScreenManager.getInstance().gameScreen.stop();
            return;
        }
        if (selection.size() > 0) {
            ScreenManager.getInstance().setList(selection, false);
            return;
        }
        if (selectedGroup != -1) {
            ScreenManager.getInstance().setLists(selectedGroup, groups);
            return;
        }
        if (selectedUnit != null && selectedUnit.selected) {
            ScreenManager.getInstance().setData(selectedUnit);
            return;
        }
        ScreenManager.getInstance().refreshScreen();
    }

    /**
     * Waits until the result screen has no commands left, then stops sound and moves to state 6
     * once through done and clearFlash.
     */
    private void checkSession() {
        if (!ScreenManager.getInstance().resultScreen.hasCommands()) {
            SoundPlayer.stop();
            if (!done) {
                done = true;
                clearFlash();
            }
        }
    }

    /**
     * Builds the ending script for building 0. If that building is gone, the script is a single
     * command 58; otherwise eight commands use game data counts 29 and 30, GameData.viewX and
     * viewY, and the rank count of side 1.
     */
    private void startFirst(byte state) {
        ScreenManager.getInstance().hideAll();
        // Closing the command panel and hiding screens first keeps player input and widgets out of
        // the script.
        resetSelectionAll();
        cutsceneActive = true;
        GameFlow.resetFlags();
        byte[][] arrayOfByte;
        if (!GameView.getInstance().isBuildingAlive(0)) {
            arrayOfByte = new byte[][]{ScriptPlayer.encodeCommand(new short[]{58})};
        } else {
            byte[][] commands = new byte[8][];
            commands[0] = ScriptPlayer.encodeCommand(new short[]{4, (short) SessionState.detectMode()});
            commands[1] = ScriptPlayer.encodeCommand(new short[]{2, 20});
            short[] focus = new short[3];
            focus[0] = 1;
            focus[1] = (short) SessionState.getInstance().getGameData().counts[29];
            focus[2] = (short) SessionState.getInstance().getGameData().counts[30];
            commands[2] = ScriptPlayer.encodeCommand(focus);
            commands[3] = ScriptPlayer.encodeCommand(new short[]{2, 2});
            short[] camera = new short[10];
            camera[0] = 3;
            camera[1] = 1;
            camera[2] = (short) GameData.viewX;
            camera[3] = (short) GameData.viewY;
            camera[4] = (short) SessionState.getInstance().getGameData().counts[29];
            camera[5] = (short) SessionState.getInstance().getGameData().counts[30];
            camera[6] = (short) SessionState.getRankCount(1);
            camera[7] = 40;
            camera[8] = 8;
            camera[9] = 1;
            commands[4] = ScriptPlayer.encodeCommand(camera);
            commands[5] = ScriptPlayer.encodeCommand(new short[]{19, 10});
            commands[6] = ScriptPlayer.encodeCommand(new short[]{6, 1, 1500});
            commands[7] = ScriptPlayer.encodeCommand(new short[]{58});
            arrayOfByte = commands;
        }
        // Hands the script to the result screen, which checkSession then polls until it has no
        // commands left.
        ScreenManager.getInstance().resultScreen.setScript(arrayOfByte);
        if (state != 5) {
            game.notifyState((byte) 5);
        }
    }

    /**
     * Mirrors startFirst for building 1, using game data counts 31 and 32, the rank count of side
     * 2 and 2 in the side-specific slots.
     */
    private void startSecond(byte state) {
        ScreenManager.getInstance().hideAll();
        resetSelectionAll();
        cutsceneActive = true;
        GameFlow.resetFlags();
        byte[][] arrayOfByte;
        if (!GameView.getInstance().isBuildingAlive(1)) {
            arrayOfByte = new byte[][]{ScriptPlayer.encodeCommand(new short[]{58})};
        } else {
            byte[][] commands = new byte[8][];
            commands[0] = ScriptPlayer.encodeCommand(new short[]{4, (short) SessionState.detectMode()});
            commands[1] = ScriptPlayer.encodeCommand(new short[]{2, 20});
            short[] focus = new short[3];
            focus[0] = 1;
            focus[1] = (short) SessionState.getInstance().getGameData().counts[31];
            focus[2] = (short) SessionState.getInstance().getGameData().counts[32];
            commands[2] = ScriptPlayer.encodeCommand(focus);
            commands[3] = ScriptPlayer.encodeCommand(new short[]{2, 2});
            short[] camera = new short[10];
            camera[0] = 3;
            camera[1] = 1;
            camera[2] = (short) GameData.viewX;
            camera[3] = (short) GameData.viewY;
            camera[4] = (short) SessionState.getInstance().getGameData().counts[31];
            camera[5] = (short) SessionState.getInstance().getGameData().counts[32];
            camera[6] = (short) SessionState.getRankCount(2);
            camera[7] = 40;
            camera[8] = 8;
            camera[9] = 2;
            commands[4] = ScriptPlayer.encodeCommand(camera);
            commands[5] = ScriptPlayer.encodeCommand(new short[]{19, 10});
            commands[6] = ScriptPlayer.encodeCommand(new short[]{6, 2, 1500});
            commands[7] = ScriptPlayer.encodeCommand(new short[]{58});
            arrayOfByte = commands;
        }
        ScreenManager.getInstance().resultScreen.setScript(arrayOfByte);
        if (state != 5) {
            game.notifyState((byte) 5);
        }
    }

    /**
     * Key handler. When not paused, a running script that accepts the key in state 5 consumes it
     * first, and ScreenManager.handleKey gets the next chance in state 5; only then does the
     * switch below run. Bit 1 of keyState marks a press and bit 2 a release, and an exception
     * returns true.
     */
    public final boolean matches(int keyState, byte state) {
        try {
            int scriptHandled = 0;
            if (!paused) {
                scriptHandled = ScreenManager.getInstance().resultScreen.hasCommands()
                        && ScreenManager.getInstance().resultScreen.canUpdate(keyState) && state == 5 ? 1 : 0;
            }
            if (scriptHandled != 0) {
                return true;
            }
            boolean handled = false;
            if (ScreenManager.getInstance() != null && state == 5) {
                handled = ScreenManager.getInstance().handleKey(keyState);
            }
            if (handled) {
                return true;
            }
            Bootstrap current;
            (current = game).enabled = false;
            switch (state) {
                case 5:
                    // Opens the command panel with slots 1, 11, 12, 13 and 5 to 10, filtered by
                    // the detected side's slot limit. This screen registers as listener so
                    // onNotify receives the choices, and the cursor cells are repainted because
                    // the cursor is hidden while targeting.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(134217728)) {
                        int[] commands;
                        CommandPanel.setSlotsFromMask(commands = new int[]{1, 11, 12, 13, 5, 6, 7, 8, 9, 10},
                                SessionState.getSlotLimit(SessionState.detectMode()));
                        ScreenManager.getInstance().setMenuItems(commands, CommandPanel.iconNames, CommandPanel.slots,
                                2);
                        ScreenManager.getInstance().boardScreen.addListener(this);
                        ScreenManager.getInstance().enterScreen(this);
                        ScreenManager.getInstance().gameScreen.stop();
                        targeting = true;
                        touchHeld = false;
                        GameView.getInstance().invalidate((GameView.cursorX >> 4) - 1, (GameView.cursorY >> 4) - 1,
                                (GameView.cursorX >> 4) + 1, (GameView.cursorY >> 4) + 1);
                        break;
                    }
                    // Opens the pause menu, which in gameType 1 also pauses the match.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(268435456)) {
                        openPauseMenu();
                        break;
                    }
                    // Drops the selection box before ScreenManager goes back one screen.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(524288)) {
                        Cursor.clickCounter = 0;
                        redrawSelectionBox();
                        ScreenManager.getInstance().navigateBack();
                        break;
                    }
                    // Switching the attack-move cursor closes any open command menu and drops the selection
                    // box.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(1048576)) {
                        // The key switches the attack-move mode that updateWorld reads from
                        // Cursor.instance.clicking.
                        if (Cursor.instance.clicking) {
                            Cursor.instance.stopClick();
                        } else {
                            Cursor.instance.startClick();
                        }
                        resetSelectionAll();
                        Cursor.clickCounter = 0;
                        redrawSelectionBox();
                        break;
                    }
                    // Cycles through own units inside the view. The first press clears everything
                    // and selects the first match in index order; setting index to units.size()
                    // ends the loop after one match.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(1024)) {
                        Cursor.clickCounter = 0;
                        redrawSelectionBox();
                        if (!cycleActive) {
                            deselectAll();
                            clearVector(selection);
                            skipFirst = false;
                            groupTargetPending = false;
                            cycleActive = true;
                            for (int index = 0; index < units.size(); index++) {
                                Unit unit;
                                if ((unit = (Unit) units.elementAt(index)).alive && unit.nearTower
                                        && unit.x >= GameView.cameraX
                                        && unit.x <= GameView.cameraX + viewWidth
                                        && unit.y >= GameView.cameraY
                                        && unit.y <= GameView.cameraY + viewHeight) {
                                    startNewSelection(true);
                                    unit.notifyListener();
                                    selectedUnit = unit;
                                    index = units.size();
                                }
                            }
                            break;
                        }
                        // Later presses step from selectedUnit's index and wrap to 0, trying each
                        // unit at most once. With 5 units and index 3, the order is 4, 0, 1, 2, 3.
                        int next = selectedUnit.level;
                        for (int index = 0; index < units.size(); index++) {
                            next = next < units.size() - 1 ? next + 1 : 0;
                            Unit nextUnit;
                            if ((nextUnit = (Unit) units.elementAt(next)).nearTower
                                    && nextUnit.x >= GameView.cameraX
                                    && nextUnit.x <= GameView.cameraX + viewWidth
                                    && nextUnit.y >= GameView.cameraY
                                    && nextUnit.y <= GameView.cameraY + viewHeight && !nextUnit.selected
                                    && nextUnit.alive) {
                                if (!skipFirst) {
                                    deselectAll();
                                    clearVector(selection);
                                }
                                skipFirst = false;
                                startNewSelection(true);
                                nextUnit.notifyListener();
                                selectedUnit = nextUnit;
                                index = units.size();
                            }
                        }
                        break;
                    }
                    // Selects by kind: mode 2 matches frame indices 0, 4 and 8; mode 3 matches 1,
                    // 5 and 9; mode 4 matches 2, 6 and 10; mode 5 matches 3, 7 and 11.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(4096)) {
                        Cursor.clickCounter = 0;
                        redrawSelectionBox();
                        deselectAll();
                        startNewSelection(true);
                        resetSelection();
                        byte startMode;
                        // targetMode 1 is what a key release leaves behind, and the cycle treats
                        // it as if mode 5 were the start. From 1, the modes 2, 3, 4 and 5 are tried
                        // in turn. From 3, the modes 4, 5, 2 and 3 are tried in turn until one of
                        // them selects something.
                        if ((startMode = targetMode) == 1) {
                            startMode = 5;
                        }
                        int selectedAny = 0;
                        // cycles through the unit kinds until one with a visible unit is found
                        do {
                            // Steps 2, 3, 4, 5 and back to 2; the loop ends after one full round
                            // or once a mode selects a unit.
                            targetMode = (byte) (targetMode >= 5 ? 2 : targetMode + 1);
                            refreshNeeded = true;
                            for (int index = 0; index < units.size(); index++) {
                                Unit unit;
                                if ((unit = (Unit) units.elementAt(index)).alive && unit.nearTower
                                        && unit.x >= GameView.getInstance().cameraX
                                        && unit.x <= GameView.getInstance().cameraX + viewWidth
                                        && unit.y >= GameView.getInstance().cameraY
                                        && unit.y <= GameView.getInstance().cameraY + viewHeight) {
                                    int matchesKind = 0;
                                    switch (targetMode) {
                                        case 2:
                                            if (unit.getFrameIndex() != 0 && unit.getFrameIndex() != 4
                                                    && unit.getFrameIndex() != 8) {
                                                break;
                                            }
                                            matchesKind = 1;
                                            break;
                                        case 3:
                                            if (unit.getFrameIndex() != 1 && unit.getFrameIndex() != 5
                                                    && unit.getFrameIndex() != 9) {
                                                break;
                                            }
                                            matchesKind = 1;
                                            break;
                                        case 4:
                                            if (unit.getFrameIndex() != 2 && unit.getFrameIndex() != 6
                                                    && unit.getFrameIndex() != 10) {
                                                break;
                                            }
                                            matchesKind = 1;
                                            break;
                                        case 5:
                                            if (unit.getFrameIndex() != 3 && unit.getFrameIndex() != 7
                                                    && unit.getFrameIndex() != 11) {
                                                break;
                                            }
                                            matchesKind = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Every matching unit joins the selection, and selectedUnit
                                    // ends as the last one added.
                                    if (matchesKind != 0) {
                                        unit.notifyListener();
                                        selectedUnit = unit;
                                        selectedAny = 1;
                                        refreshNeeded = false;
                                        addToSelection(selectedUnit.level, selection);
                                    }
                                }
                            }
                        } while (targetMode != startMode && selectedAny == 0);
                        break;
                    }
                    // Selects every alive own unit inside the view; refreshNeeded stays true when
                    // none is found, so the next action key grows a box.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(262144)) {
                        deselectAll();
                        startNewSelection(true);
                        resetSelection();
                        ScriptPlayer.skipFlag = true;
                        refreshNeeded = true;
                        for (int index = 0; index < units.size(); index++) {
                            Unit unit;
                            if ((unit = (Unit) units.elementAt(index)).alive && unit.nearTower
                                    && unit.x >= GameView.getInstance().cameraX
                                    && unit.x <= GameView.getInstance().cameraX + viewWidth
                                    && unit.y >= GameView.getInstance().cameraY
                                    && unit.y <= GameView.getInstance().cameraY + viewHeight) {
                                refreshNeeded = false;
                                unit.notifyListener();
                                selectedUnit = unit;
                                addToSelection(unit.level, selection);
                            }
                        }
                        break;
                    }
                    // Clears the whole selection, tells ScreenManager, stops following and removes
                    // the box.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(512)) {
                        deselectAll();
                        clearVector(selection);
                        dispatchOrders();
                        resetSelection();
                        Cursor.clickCounter = 0;
                        redrawSelectionBox();
                        break;
                    }
                    // Only a live, selected unit can be centred on; each press also toggles
                    // following.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(65536)) {
                        Cursor.clickCounter = 0;
                        redrawSelectionBox();
                        if (selectedUnit != null && selectedUnit.alive && selectedUnit.selected) {
                            centerOnSelected();
                            toggleFollow();
                        }
                        break;
                    }
                    // The four single-direction scroll keys record the scroll start time and set
                    // one direction flag; resetSelection also stops any cycling and following.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(2048)) {
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = false;
                        scrollingRight = false;
                        scrollingUp = true;
                        scrollingDown = false;
                        resetSelection();
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(8192)) {
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = true;
                        scrollingRight = false;
                        scrollingUp = false;
                        scrollingDown = false;
                        resetSelection();
                        break;
                    }
                    // Action key. A hovered upgradable building is upgraded or cancelled; with
                    // nothing hovered, the box grows or a target is queued; a hovered non-own
                    // object becomes the attack target; an own unit becomes the only selection;
                    // own buildings 0 and 1 take a queued target.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(16384)) {
                        resetSelectionAll();
                        // The panel is closed before deciding, so the command panel never stays
                        // open across an order.
                        if (hasTarget && hoverUnit.level > 1) {
                            toggleUpgrade(hoverUnit);
                            break;
                        }
                        if (!targetFound && !hasTarget) {
                            // refreshNeeded means nothing useful is selected yet, so the key grows
                            // the selection box instead of moving units.
                            if (refreshNeeded) {
                                moveSelection();
                            } else if (selectedGroup == -1 && selection.size() <= 1) {
                                singleTargetPending = true;
                            } else {
                                groupTargetPending = true;
                            }
                            // The cursor state 5 is set only if that animation has not finished
                            // yet.
                            if (!Cursor.isFinished((short) 5)) {
                                Cursor.setState((byte) 5);
                            }
                            break;
                        }
                        if (!hoverUnit.nearTower && (selectedGroup != -1 || selection.size() > 0 || selectedUnit.selected)) {
                            // A non-hero target is passed as SlotTable.signExtend of its level,
                            // and a hero by its plain level.
                            short target = 0;
                            if (!hoverUnit.isHero) {
                                target = SlotTable.signExtend(hoverUnit.level);
                            }
                            // The units ordered are chosen in priority: selectedUnit alone when
                            // there is no group and an empty selection, then the selection list,
                            // then the chosen group.
                            if (selectedGroup == -1 && selection.size() <= 0) {
                                if (selectedUnit.selected) {
                                    short slot;
                                    // An order is sent only when it changes something: a slot of
                                    // -1 always sends, while a slot already equal to the target
                                    // sends nothing. For example slot 5 and target 5 give no new
                                    // order.
                                    if ((slot = Unit.getSlot(selectedUnit.level)) == -1
                                            || target == 0 && slot != hoverUnit.getLevel()
                                            || target != 0 && slot != target) {
                                        Progress.getInstance().assignTarget(selectedUnit.level,
                                                hoverUnit.isHero ? hoverUnit.level : target);
                                    }
                                    ((Unit) units.elementAt(selectedUnit.level)).notifyListener();
                                }
                            } else if (selection.size() > 0) {
                                for (int index = 0; index < selection.size(); index++) {
                                    short unitIndex = ((Unit) selection.elementAt(index)).level;
                                    short slot;
                                    if ((slot = Unit.getSlot(unitIndex)) == -1
                                            || target == 0 && slot != hoverUnit.getLevel()
                                            || target != 0 && slot != target) {
                                        Progress.getInstance().assignTarget(unitIndex,
                                                hoverUnit.isHero ? hoverUnit.level : target);
                                    }
                                }
                            } else if (selectedGroup != -1) {
                                for (int index = 0; index < groups[selectedGroup].size(); index++) {
                                    short unitIndex = ((Unit) groups[selectedGroup].elementAt(index)).level;
                                    // The element read here is not used; the next lines work from
                                    // unitIndex.
                                    groups[selectedGroup].elementAt(index);
                                    short slot;
                                    if ((slot = Unit.getSlot(unitIndex)) == -1
                                            || target == 0 && slot != hoverUnit.getLevel()
                                            || target != 0 && slot != target) {
                                        Progress.getInstance().assignTarget(unitIndex,
                                                hoverUnit.isHero ? hoverUnit.level : target);
                                    }
                                }
                            }
                            orderPending = false;
                            break;
                        }
                        if (targetFound && hoverUnit.nearTower) {
                            // units.elementAt(hoverUnit.level) below relies on a unit's index
                            // being equal to its position in units. The same assumption holds
                            // wherever a unit is looked up by its index.
                            deselectAll();
                            // Selecting a hovered own unit starts a fresh cycle from it, so the
                            // next press of key 1024 steps from this unit.
                            clearVector(selection);
                            groupTargetPending = false;
                            cycleActive = true;
                            startNewSelection(true);
                            ((Unit) units.elementAt(hoverUnit.level)).notifyListener();
                            selectedUnit = hoverUnit;
                            skipFirst = false;
                            break;
                        }
                        // Buildings with an index above 1 were handled by toggleUpgrade above, so
                        // this branch is reached for own buildings 0 and 1. Selected units then
                        // take the cursor as their target on the next frame.
                        if (hasTarget && hoverUnit.nearTower) {
                            // One unit, or none, gets a single target; more units get the group
                            // target.
                            if (selectedGroup == -1 && selection.size() <= 1) {
                                singleTargetPending = true;
                                break;
                            }
                            groupTargetPending = true;
                        }
                        break;
                    }
                    // Right and down scroll keys follow the same pattern as up and left.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(32768)) {
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = false;
                        scrollingRight = true;
                        scrollingUp = false;
                        scrollingDown = false;
                        resetSelection();
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(131072)) {
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = false;
                        scrollingRight = false;
                        scrollingUp = false;
                        scrollingDown = true;
                        resetSelection();
                        break;
                    }
                    // These four scroll keys also close the command panel before scrolling.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(2097153)) {
                        resetSelectionAll();
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = false;
                        scrollingRight = false;
                        scrollingUp = true;
                        scrollingDown = false;
                        resetSelection();
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(8388612)) {
                        resetSelectionAll();
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = true;
                        scrollingRight = false;
                        scrollingUp = false;
                        scrollingDown = false;
                        resetSelection();
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(16777224)) {
                        resetSelectionAll();
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = false;
                        scrollingRight = true;
                        scrollingUp = false;
                        scrollingDown = false;
                        resetSelection();
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(4194306)) {
                        resetSelectionAll();
                        GameView.getInstance().setScrollStart(System.currentTimeMillis());
                        scrollingLeft = false;
                        scrollingRight = false;
                        scrollingUp = false;
                        scrollingDown = true;
                        resetSelection();
                        break;
                    }
                    // Key 16 repeats the same steps as key 16384 above, so the two branches must
                    // be kept alike.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(16)) {
                        resetSelectionAll();
                        if (hasTarget && hoverUnit.level > 1) {
                            toggleUpgrade(hoverUnit);
                            break;
                        }
                        if (!targetFound && !hasTarget) {
                            if (refreshNeeded) {
                                moveSelection();
                            } else if (selectedGroup == -1 && selection.size() <= 1) {
                                singleTargetPending = true;
                            } else {
                                groupTargetPending = true;
                            }
                            if (!Cursor.isFinished((short) 5)) {
                                Cursor.setState((byte) 5);
                            }
                            break;
                        }
                        if (!hoverUnit.nearTower && (selectedGroup != -1 || selection.size() > 0 || selectedUnit.selected)) {
                            short target = 0;
                            if (!hoverUnit.isHero) {
                                target = SlotTable.signExtend(hoverUnit.level);
                            }
                            if (selectedGroup == -1 && selection.size() <= 0) {
                                if (selectedUnit.selected) {
                                    short slot;
                                    if ((slot = Unit.getSlot(selectedUnit.level)) == -1
                                            || target == 0 && slot != hoverUnit.getLevel()
                                            || target != 0 && slot != target) {
                                        Progress.getInstance().assignTarget(selectedUnit.level,
                                                hoverUnit.isHero ? hoverUnit.level : target);
                                    }
                                    ((Unit) units.elementAt(selectedUnit.level)).notifyListener();
                                }
                            } else if (selection.size() > 0) {
                                for (int index = 0; index < selection.size(); index++) {
                                    short unitIndex = ((Unit) selection.elementAt(index)).level;
                                    short slot;
                                    if ((slot = Unit.getSlot(unitIndex)) == -1
                                            || target == 0 && slot != hoverUnit.getLevel()
                                            || target != 0 && slot != target) {
                                        Progress.getInstance().assignTarget(unitIndex,
                                                hoverUnit.isHero ? hoverUnit.level : target);
                                    }
                                }
                            } else if (selectedGroup != -1) {
                                for (int index = 0; index < groups[selectedGroup].size(); index++) {
                                    short unitIndex = ((Unit) groups[selectedGroup].elementAt(index)).level;
                                    groups[selectedGroup].elementAt(index);
                                    short slot;
                                    if ((slot = Unit.getSlot(unitIndex)) == -1
                                            || target == 0 && slot != hoverUnit.getLevel()
                                            || target != 0 && slot != target) {
                                        Progress.getInstance().assignTarget(unitIndex,
                                                hoverUnit.isHero ? hoverUnit.level : target);
                                    }
                                }
                            }
                            orderPending = false;
                            break;
                        }
                        if (targetFound && hoverUnit.nearTower) {
                            deselectAll();
                            clearVector(selection);
                            groupTargetPending = false;
                            cycleActive = true;
                            startNewSelection(true);
                            ((Unit) units.elementAt(hoverUnit.level)).notifyListener();
                            selectedUnit = hoverUnit;
                            skipFirst = false;
                            break;
                        }
                        if (hasTarget && hoverUnit.nearTower) {
                            if (selectedGroup == -1 && selection.size() <= 1) {
                                singleTargetPending = true;
                                break;
                            }
                            groupTargetPending = true;
                        }
                        break;
                    }
                    // Releasing any key in mask 434110991 resets targetMode to 1 and the GameFlow
                    // flags. With a non-empty selection it also clears refreshNeeded, so the next
                    // action key sends a target rather than growing the box.
                    if ((keyState & 2) == 2 && core.GameCanvas.isKeyReleased(434110991)) {
                        targetMode = 1;
                        GameFlow.resetFlags();
                        if (refreshNeeded && selection.size() > 0) {
                            refreshNeeded = false;
                        }
                    }
                    break;
                case 6:
                    // Either confirm key leaves the result screen; sound stops first in every
                    // case.
                    if ((keyState & 1) == 1 && (core.GameCanvas.isKeyPressed(16) || core.GameCanvas.isKeyPressed(16384))) {
                        SoundPlayer.stop();
                        if (screenType == 2) {
                            // A campaign loss resets the flow, the screens and the session, starts
                            // the music again and returns to state 27.
                            if (!won) {
                                MenuScreen.subMode = 0;
                                GameFlow.reset();
                                ScreenManager.reset();
                                GameFlow.clearSession();
                                SoundPlayer.requestMusic(0, true);
                                game.notifyState((byte) 27);
                                break;
                            }
                            // Winning the last mission of chapter 1 shows string 82 through state
                            // 17 instead of opening another mission.
                            if (MenuScreen.chapterIndex == 1
                                    && MenuScreen.missionIndex == MapData.sequences[MenuScreen.chapterIndex].length - 1
                                    && won) {
                                MenuScreen.subMode = 4;
                                MenuScreen.title = StringTable.getString(82);
                                game.notifyState((byte) 17);
                                break;
                            }
                            // A mission beyond the unlocked one reopens the unlocked mission;
                            // otherwise the next index opens. With savedLevel 2, missionIndex
                            // 4 opens 2 and missionIndex 1 opens 2 as well.
                            if (MenuScreen.chapterIndex == MenuScreen.savedChapter
                                    && MenuScreen.missionIndex > MenuScreen.savedLevel) {
                                MenuScreen.openMission(true, MenuScreen.savedLevel);
                            } else {
                                MenuScreen.openMission(true, MenuScreen.missionIndex + 1);
                            }
                            SoundPlayer.requestMusic(0, true);
                            break;
                        }
                        // Outside campaign mode the result screen hands over to state 38.
                        game.notifyState((byte) 38);
                    }
                    break;
                case 45:
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(268435456)) {
                        // Remembers that the pause started from the script message, so resuming
                        // returns there.
                        pauseRequested = true;
                        openPauseMenu();
                    }
                    break;
                case 48:
                    // Keys 4 and 8 both toggle which option of the quit dialog is highlighted; in
                    // gameType 0 layout flag 4 is set to false instead of true.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(4)) {
                        showDetails = !showDetails;
                        updateDetails();
                        boolean drawOnce = true;
                        if (Progress.gameType == 0) {
                            drawOnce = false;
                        }
                        GameView.getInstance().redrawAll = true;
                        game.setFlag((byte) 0, true);
                        game.setFlag((byte) 2, true);
                        game.setFlag((byte) 1, true);
                        game.setFlag((byte) 4, drawOnce);
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(8)) {
                        showDetails = !showDetails;
                        updateDetails();
                        boolean drawOnce = true;
                        if (Progress.gameType == 0) {
                            drawOnce = false;
                        }
                        GameView.getInstance().redrawAll = true;
                        game.setFlag((byte) 0, true);
                        game.setFlag((byte) 2, true);
                        game.setFlag((byte) 1, true);
                        game.setFlag((byte) 4, drawOnce);
                        break;
                    }
                    // With showDetails set, the confirm key leaves the match for state 27;
                    // otherwise the dialog closes and the pause menu comes back.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(570441744)) {
                        if (showDetails) {
                            resume();
                        }
                        if (showDetails) {
                            MenuScreen.subMode = 0;
                            GameFlow.reset();
                            ScreenManager.reset();
                            GameFlow.clearSession();
                            SoundPlayer.requestMusic(0, true);
                            game.notifyState((byte) 27);
                            break;
                        }
                        menuOpen = false;
                        GameView.getInstance().redrawAll = true;
                        game.notifyState((byte) 54);
                    }
                    break;
                case 54:
                    // Moving up from row 0 wraps to the last row, 5 in campaign mode and 3
                    // otherwise.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(1)) {
                        menuIndex--;
                        int lastIndex = screenType == 2 ? 5 : 3;
                        if (menuIndex < 0) {
                            menuIndex = lastIndex;
                        }
                        boolean drawOnce = true;
                        if (Progress.gameType == 0) {
                            drawOnce = false;
                        }
                        GameView.getInstance().redrawAll = true;
                        game.setFlag((byte) 0, true);
                        game.setFlag((byte) 2, true);
                        game.setFlag((byte) 1, true);
                        game.setFlag((byte) 4, drawOnce);
                        break;
                    }
                    // Moving down past the last row wraps to row 0.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(2)) {
                        menuIndex++;
                        int lastIndex = screenType == 2 ? 5 : 3;
                        if (menuIndex > lastIndex) {
                            menuIndex = 0;
                        }
                        boolean drawOnce = true;
                        if (Progress.gameType == 0) {
                            drawOnce = false;
                        }
                        GameView.getInstance().redrawAll = true;
                        game.setFlag((byte) 0, true);
                        game.setFlag((byte) 2, true);
                        game.setFlag((byte) 1, true);
                        game.setFlag((byte) 4, drawOnce);
                        break;
                    }
                    // Rows: 0 resumes, 1 shows string 17, 2 toggles music, 3 opens the quit
                    // dialog, and 4 and 5 in campaign mode show the mission title or the script
                    // text.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(570441744)) {
                        switch (menuIndex) {
                            case 0:
                                resume();
                                if (pauseRequested) {
                                    pauseRequested = false;
                                    GameView.getInstance().redrawAll = true;
                                    game.notifyState((byte) 45);
                                    break;
                                }
                                game.notifyState((byte) 5);
                                break;
                            case 1:
                                menuOption = 1;
                                game.notifyState((byte) 58);
                                break;
                            case 2: {
                                SoundPlayer.setMusicEnabled(!SoundPlayer.isMusicEnabled());
                                boolean drawOnce = true;
                                if (Progress.gameType == 0) {
                                    drawOnce = false;
                                }
                                GameView.getInstance().redrawAll = true;
                                game.setFlag((byte) 0, true);
                                game.setFlag((byte) 2, true);
                                game.setFlag((byte) 1, true);
                                game.setFlag((byte) 4, drawOnce);
                                break;
                            }
                            case 3:
                                game.notifyState((byte) 48);
                                break;
                            case 4:
                                menuOption = 0;
                                game.notifyState((byte) 58);
                                break;
                            case 5:
                                menuOption = 2;
                                game.notifyState((byte) 58);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // This key resumes like row 0, returning to state 45 when the pause started
                    // there.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(268435456)) {
                        resume();
                        if (pauseRequested) {
                            pauseRequested = false;
                            GameView.getInstance().redrawAll = true;
                            game.notifyState((byte) 45);
                            break;
                        }
                        game.notifyState((byte) 5);
                    }
                    break;
                case 58:
                    // The confirm key and key 268435456 both return to the pause menu.
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(570441744)) {
                        game.notifyState((byte) 54);
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(1)) {
                        // Scrolling starts only when the measured text is taller than the view
                        // less its 68 pixels of margins; with viewHeight 300, a 250-pixel text
                        // scrolls since it exceeds 232.
                        if (scrollPos > GameView.getInstance().viewHeight - 20 - 48) {
                            scrollDir = 1;
                        }
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(2)) {
                        if (scrollPos > GameView.getInstance().viewHeight - 20 - 48) {
                            scrollDir = 2;
                        }
                        break;
                    }
                    if ((keyState & 1) == 1 && core.GameCanvas.isKeyPressed(268435456)) {
                        game.notifyState((byte) 54);
                        break;
                    }
                    // Releasing any key in mask 3 stops scrolling.
                    if ((keyState & 2) == 2 && core.GameCanvas.isKeyReleased(3)) {
                        scrollDir = 0;
                    }
                    break;
                default:
                    break;
            }
            if (!current.enabled) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Only gameType 1 really pauses; in other game types the menu opens while the match keeps
     * running.
     */
    private void pauseGame() {
        if (Progress.gameType == 1) {
            paused = true;
            pauseStart = System.currentTimeMillis();
            scrollingLeft = false;
            scrollingRight = false;
            scrollingUp = false;
            scrollingDown = false;
            SoundPlayer.stop();
        }
    }

    /**
     * Adds the time since pauseStart to pausedTotal and restarts every timer at the current time,
     * for gameType 1 only.
     */
    private void resume() {
        if (Progress.gameType == 1) {
            if (pauseStart > 0L) {
                long pausedFor = System.currentTimeMillis() - pauseStart;
                pausedTotal += pausedFor;
            }
            paused = false;
            if (Progress.gameType == 1) {
                // shift all running timers so the paused time is not counted
                long now = System.currentTimeMillis();
                Progress.getInstance().lastUpdate = now;
                lastTime = now;
                Progress.getInstance().world.updater.startTime = now;
                // Each widget's creation time is moved to now as well.
                for (int index = 0; index < ScreenManager.getInstance().screens.size(); index++) {
                    ((Widget) ScreenManager.getInstance().screens.elementAt(index)).creationTime = now;
                }
                ScreenManager.getInstance().resultScreen.lastTimeMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Grows the box by Cursor.idleLimit per press while twice the radius stays below viewWidth - 2
     * * idleLimit. With idleLimit 8 and viewWidth 240 the radius goes 8, 16 and so on up to 112,
     * where 224 < 224 fails and growth stops.
     */
    private void moveSelection() {
        deselectAll();
        clearVector(selection);
        // The box centre is taken from the world cursor only when the radius has just become
        // idleLimit, that is on the first growth.
        if ((Cursor.clickCounter = Cursor.clickCounter << 1 < viewWidth - (Cursor.idleLimit << 1)
                ? Cursor.clickCounter + Cursor.idleLimit : Cursor.clickCounter) == Cursor.idleLimit) {
            selStartX = GameView.cursorX;
            selStartY = GameView.cursorY;
        }
        // Selects every alive own unit whose screen position lies inside the square of half-size
        // clickCounter around the cursor.
        for (int index = 0; index < units.size(); index++) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(index)).alive && unit.nearTower
                    && unit.x - GameView.getInstance().cameraX >= Cursor.posX - Cursor.clickCounter
                    && unit.x - GameView.getInstance().cameraX <= Cursor.posX + Cursor.clickCounter
                    && unit.y - GameView.getInstance().cameraY >= Cursor.posY - Cursor.clickCounter
                    && unit.y - GameView.getInstance().cameraY <= Cursor.posY + Cursor.clickCounter) {
                unit.notifyListener();
                selectedUnit = unit;
                addToSelection(unit.level, selection);
            }
        }
        redrawSelectionBox();
    }

    /**
     * Cursor.idleCounter holds the radius last drawn. When clickCounter differs, the four edges of
     * the old box are repainted in 16-pixel cells, then the new radius is stored. For example
     * centre 200 and radius 24 give cells 11 to 15 across.
     */
    private void redrawSelectionBox() {
        if (Cursor.clickCounter != Cursor.idleCounter) {
            int radius = Cursor.idleCounter;
            GameView.getInstance().invalidate(selStartX - radius >> 4, selStartY - radius >> 4,
                    (selStartX + radius >> 4) + 1, (selStartY - radius >> 4) + 1);
            GameView.getInstance().invalidate(selStartX - radius >> 4, selStartY + radius >> 4,
                    (selStartX + radius >> 4) + 1, (selStartY + radius >> 4) + 1);
            GameView.getInstance().invalidate(selStartX - radius >> 4, selStartY - radius >> 4,
                    (selStartX - radius >> 4) + 1, (selStartY + radius >> 4) + 1);
            GameView.getInstance().invalidate(selStartX + radius >> 4, selStartY - radius >> 4,
                    (selStartX + radius >> 4) + 1, (selStartY + radius >> 4) + 1);
            Cursor.idleCounter = Cursor.clickCounter;
        }
    }

    /**
     * Only non-hero buildings with an index above 1 react. A building being upgraded has its
     * upgrade cancelled; otherwise it is upgraded while below the level limit.
     */
    private static void toggleUpgrade(Unit building) {
        // Heroes and buildings 0 and 1 are ignored.
        if (!building.isHero && building.level > 1) {
            // A ranged building is treated as one being upgraded here, so the key cancels and
            // repaints it.
            if (building.isRanged()) {
                Progress.getInstance().cancelProduction((byte) building.getLevel());
                GameView.getInstance().invalidate((building.x >> 4) + building.tileLeft,
                        (building.y >> 4) + building.tileTop, (building.x >> 4) + building.tileRight,
                        (building.y >> 4) + building.tileBottom);
                return;
            }
            // Upgrades only while cell 7 is below config value 38 minus 1.
            short level = CellStore.readCell((byte) building.getLevel(), 7);
            if (level < SessionState.getInstance().getGameData().counts[38] - 1) {
                Progress.getInstance().upgrade((byte) building.getLevel());
            }
        }
    }

    /**
     * Callers decide when to flip; resetSelection uses it only while following.
     */
    private static void toggleFollow() {
        followSelected = !followSelected;
    }

    public static void stopFollowing() {
        followSelected = false;
    }

    /**
     * Draws states 5, 6, 41, 42, 45, 48, 54 and 58 by layer: the map on 1, ScreenManager on 2 and
     * overlays on 4. Exceptions are printed and return true.
     */
    public final boolean drawItem(Graphics g, byte layer, byte state) {
        try {
            Bootstrap current;
            (current = game).enabled = false;
            switch (state) {
                case 5:
                case 6:
                case 41:
                case 42:
                case 45:
                case 48:
                case 54:
                case 58:
                    if (layer != 0) {
                        if (layer == 1) {
                            // Clips to the map area so the map, projectiles and cursor do not
                            // spill over the panel below.
                            g.setClip(0, 0, GameView.getInstance().viewWidth, GameView.getInstance().viewHeight);
                            GameView.getInstance().paint(g);
                            if (animateProjectiles) {
                                // Projectiles are painted only when no GameView overlay is up.
                                if (!GameView.getInstance().isOverlayShown()) {
                                    for (Projectile projectile = Projectile.head; projectile != null;
                                            projectile = projectile.next) {
                                        projectile.paint(g);
                                    }
                                }
                            }
                            // The cursor is hidden under the overlay, while the command panel is
                            // open, during a cutscene and when ScriptPlayer.inAction is set.
                            if (!GameView.getInstance().isOverlayShown()
                                    && (!targeting || !ScreenManager.getInstance().boardScreen.isActive())
                                    && !cutsceneActive && !ScriptPlayer.inAction) {
                                Cursor.instance.paint(g);
                            }
                            int radius;
                            // The box is drawn in screen coordinates as a square with sides of
                            // twice the radius, using a dotted stroke that is set back to solid
                            // afterwards.
                            if ((radius = Cursor.clickCounter) > 0) {
                                g.setStrokeStyle(1);
                                g.setColor(16737792);
                                g.drawRect(selStartX - GameView.cameraX - radius,
                                        selStartY - GameView.cameraY - radius, radius << 1, radius << 1);
                                g.setStrokeStyle(0);
                            }
                            // Restores the full clip for the layers drawn later.
                            g.setClip(0, 0, core.TextLayout.viewWidth, core.TextLayout.viewHeight);
                            break;
                        }
                        if (layer == 2) {
                            ScreenManager.getInstance().paint(g);
                            break;
                        }
                        // Layer 4 draws only for the overlay states, never for state 5.
                        if (layer == 4 && (state == 41 || state == 6 || state == 42 || state == 45 || state == 48
                                || state == 58 || state == 54)) {
                            // In states 41, 48 and 54 the message box is hidden during a cutscene;
                            // states 54 and 58 draw their own content regardless.
                            int showBox = 1;
                            switch (state) {
                                case 41:
                                case 48:
                                case 54:
                                    if (cutsceneActive) {
                                        showBox = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (state == 54) {
                                g.setFont(font);
                                lineHeight = font.getHeight();
                                // -16777216 has zero low 24 bits, so the box is filled with black.
                                g.setColor(-16777216);
                                int top;
                                if (screenType == 2) {
                                    // The menu is centred vertically: with viewHeight 261 and a
                                    // 14-pixel line, six rows give top (261 - 84) / 2 = 88. The
                                    // frame bars sit 18 pixels outside the 10-pixel padding.
                                    top = (GameView.getInstance().viewHeight - lineHeight * 6) / 2;
                                    g.fillRect(0, top - 10, core.TextLayout.viewWidth, lineHeight * 6 + 20);
                                    drawFrame(g, top - 10 - 18, top - 10 + lineHeight * 6 + 20 + 18, true);
                                } else {
                                    top = (GameView.getInstance().viewHeight - (lineHeight << 2)) / 2;
                                    g.fillRect(0, top - 10, core.TextLayout.viewWidth, (lineHeight << 2) + 20);
                                    drawFrame(g, top - 10 - 18, top - 10 + (lineHeight << 2) + 20 + 18, true);
                                }
                                // Each row is drawn centred at its top with anchor 17, and the row
                                // equal to menuIndex gets the first colour.
                                g.setColor(menuIndex == 0 ? -4523 : -820);
                                g.drawString(StringTable.getString(44), core.TextLayout.centerX, top, 17);
                                int lineY = top + lineHeight;
                                g.setColor(menuIndex == 1 ? -4523 : -820);
                                g.drawString(StringTable.getString(45), core.TextLayout.centerX, lineY, 17);
                                lineY += lineHeight;
                                g.setColor(menuIndex == 2 ? -4523 : -820);
                                g.drawString(StringTable.getString(30) + " "
                                        + (SoundPlayer.isMusicEnabled() ? StringTable.getString(31)
                                                : StringTable.getString(32)),
                                        core.TextLayout.centerX, lineY, 17);
                                lineY += lineHeight;
                                g.setColor(menuIndex == 3 ? -4523 : -820);
                                g.drawString(StringTable.getString(42), core.TextLayout.centerX, lineY, 17);
                                lineY += lineHeight;
                                if (screenType == 2) {
                                    g.setColor(menuIndex == 4 ? -4523 : -820);
                                    g.drawString(StringTable.getString(46), core.TextLayout.centerX, lineY, 17);
                                    lineY += lineHeight;
                                    g.setColor(menuIndex == 5 ? -4523 : -820);
                                    g.drawString(StringTable.getString(43), core.TextLayout.centerX, lineY, 17);
                                }
                                break;
                            }
                            if (state == 58) {
                                // The top 20 and bottom 48 pixels stay outside the text clip;
                                // matches(int, byte) and the scroll limit use the same margins.
                                g.setClip(0, 0, core.TextLayout.viewWidth, GameView.getInstance().viewHeight - 20);
                                g.setColor(-16777216);
                                g.fillRect(0, 0, core.TextLayout.viewWidth, GameView.getInstance().viewHeight - 20);
                                drawFrame(g, 0, GameView.getInstance().viewHeight - 28, false);
                                g.setClip(0, 20, core.TextLayout.viewWidth, GameView.getInstance().viewHeight - 20 - 48);
                                MenuScreen.setClip(0, GameView.getInstance().viewHeight);
                                String text;
                                if (menuOption == 0) {
                                    text = MenuScreen.title;
                                } else if (menuOption == 2) {
                                    if (ScriptPlayer.menuText != null && !ScriptPlayer.menuText.trim().equals("")) {
                                        text = ScriptPlayer.menuText;
                                    } else {
                                        text = StringTable.getString(47);
                                    }
                                } else {
                                    text = StringTable.getString(17);
                                }
                                // The first draw measures the text height and sets the scroll
                                // limit; later draws offset the text by scrollOffset.
                                if (scrollPos == 0) {
                                    MenuScreen.drawMarkup(g, text, 5, 20);
                                    scrollPos = MenuScreen.measureTextHeight();
                                    scrollMax = scrollPos - MenuScreen.lineHeight;
                                } else {
                                    MenuScreen.drawMarkupAt(g, text, 5, 20 - scrollOffset, false);
                                }
                                // Same visible height as in matches, the view less 20 at the top
                                // and 48 at the bottom.
                                int visibleHeight = GameView.getInstance().viewHeight - 20 - 48;
                                g.setClip(0, 0, core.TextLayout.viewWidth, core.TextLayout.viewHeight);
                                g.setColor(-16777216);
                                // Blanks the arrow strip before drawing arrows, so an arrow that
                                // no longer applies disappears.
                                g.fillRect(core.TextLayout.centerX - CampaignScreen.vertArrowWidth,
                                        GameView.getInstance().viewHeight - 28, CampaignScreen.vertArrowWidth << 1, 28);
                                // The up arrow shows once scrolled and the down arrow while more
                                // lies below, both only when the text is taller than the visible
                                // area.
                                if (scrollOffset > 0 && scrollPos > visibleHeight) {
                                    CampaignScreen.drawArrow(g, core.TextLayout.centerX - CampaignScreen.vertArrowWidth,
                                            GameView.getInstance().viewHeight - 25, CampaignScreen.arrowUp);
                                }
                                if (scrollOffset < scrollMax
                                        - (GameView.getInstance().viewHeight - 20 - 48 - (MenuScreen.lineHeight << 1))
                                        && scrollPos > visibleHeight) {
                                    CampaignScreen.drawArrow(g, core.TextLayout.centerX,
                                            GameView.getInstance().viewHeight - 25, CampaignScreen.arrowDown);
                                }
                                break;
                            }
                            if (showBox != 0 && hasText) {
                                // Style bit 128 is used in state 48 and 32 elsewhere, plus the
                                // fixed bits shown.
                                int textStyle = (state == 48 ? 128 : 32) | 0x200 | 8;
                                core.TextLayout localb;
                                int lineCount = (localb = core.TextLayout.getInstance()).rows[0];
                                lineHeight = core.TextLayout.font.getHeight();
                                // The box starts three and a half lines above the centre; with
                                // centerY 160 and a 14-pixel line it starts at 111 and is 5 lines
                                // plus 25 pixels tall.
                                int boxTop = core.TextLayout.centerY - lineHeight * 7 / 2;
                                g.setColor(-16777216);
                                g.fillRect(0, boxTop - 10, core.TextLayout.viewWidth, lineHeight * 5 + 25);
                                drawFrame(g, boxTop - 10 - 18, boxTop - 10 + lineHeight * 5 + 25 + 18, true);
                                // Text is centred on lineCount + 2 lines and nudged down by a
                                // quarter of the small font's height.
                                localb.drawText(g, null, CampaignScreen.margin,
                                        core.TextLayout.centerY - lineHeight * (lineCount + 2) / 2
                                                + Font.getFont(0, 0, 8).getHeight() / 4,
                                        core.TextLayout.viewWidth - (CampaignScreen.margin << 1), lineHeight * lineCount,
                                        textStyle | 0x1000, (byte) 0);
                                // In state 45 the right arrow is always drawn, and the left arrow
                                // only when saved scripts exist.
                                if (state == 45) {
                                    CampaignScreen.drawArrow(g, core.TextLayout.viewWidth - 2 - CampaignScreen.margin,
                                            boxTop - 10 + lineHeight * 5 + 23 - CampaignScreen.sideArrowHeight,
                                            CampaignScreen.arrowRight);
                                    if (ScreenManager.getInstance().resultScreen.savedScripts.size() > 0) {
                                        CampaignScreen.drawArrow(g, 2,
                                                boxTop - 10 + lineHeight * 5 + 23 - CampaignScreen.sideArrowHeight,
                                                CampaignScreen.arrowLeft);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            if (!current.enabled) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Resets tag flags of row 0, then strips the buffer's markup and lays it out for row 0 at the
     * view width less two margins.
     */
    private void showMessage() {
        core.TextLayout localb;
        int length = (localb = core.TextLayout.getInstance()).tagFlags[0].length;
        for (int index = 0; index < length; index++) {
            localb.tagFlags[0][index] = 0;
        }
        String str = localb.stripMarkup(textBuffer.toString(), (byte) 0);
        // Tested on the stripped text, so a buffer holding only tags counts as empty and hides the
        // box.
        hasText = str.length() > 0;
        localb.layoutText(str, core.TextLayout.viewWidth - (CampaignScreen.margin << 1), 648, (byte) 0);
    }

    /**
     * Stops cycling and following; the selection itself is kept.
     */
    private void resetSelection() {
        if (cycleActive) {
            cycleActive = false;
        }
        if (followSelected) {
            toggleFollow();
        }
    }

    /**
     * Clears every unit's selected flag and redraws those on screen. hoverUnit may be a building,
     * which is not in units, so it is cleared separately. refreshNeeded makes the next
     * startNewSelection start an empty selection.
     */
    private static void deselectAll() {
        for (int index = 0; index < units.size(); index++) {
            Unit unit;
            (unit = (Unit) units.elementAt(index)).selected = false;
            // Only units on screen need repainting when they lose the selected look.
            if (unit.isOnScreen()) {
                GameView.getInstance().invalidate((unit.x >> 4) + unit.boundLeft,
                        (unit.y >> 4) + unit.boundTop, (unit.x >> 4) + unit.boundRight,
                        (unit.y >> 4) + unit.boundBottom);
            }
        }
        dispatchOrders();
        if (hoverUnit != null) {
            hoverUnit.selected = false;
        }
        if (selectedUnit != null) {
            selectedUnit.selected = false;
        }
        targetFound = false;
        hasTarget = false;
        refreshNeeded = true;
    }

    /**
     * Places the camera so the stored position plus offsetX sits at the view centre. For example x
     * 400, offsetX 8 and half width 120 give cameraX 288 and a cursor at 408.
     */
    private static void centerOnSelected() {
        GameView.getInstance().setCamera(lastTargetX + selectedUnit.offsetX - halfViewWidth,
                lastTargetY - halfViewHeight);
        GameView.getInstance().setCursor(lastTargetX + selectedUnit.offsetX, lastTargetY);
        Cursor.setPosition(GameView.cursorX - GameView.cameraX, GameView.cursorY - GameView.cameraY);
    }

    /**
     * Adds the unit at that index once, ignoring -1 and a null vector; skipFirst is set even when
     * the unit was already there, and the panel gets the list.
     */
    private static void addToSelection(int index, Vector selection) {
        boolean exists = false;
        if (index != -1 && selection != null) {
            if (selection.contains(units.elementAt(index))) {
                exists = true;
            }
            if (!exists) {
                selection.addElement(units.elementAt(index));
            }
            skipFirst = true;
            ScreenManager.getInstance().setList(selection, false);
        }
    }

    /**
     * Emptying the selection also drops the chosen group, so a later dispatchOrders falls through
     * to selectedUnit.
     */
    private static void clearVector(Vector selection) {
        selection.removeAllElements();
        selectedGroup = -1;
        groupChanged = false;
        skipFirst = false;
        selectionChanged = false;
    }

    /**
     * Resets the box and the selection only when refreshNeeded is set, so selections made in a row
     * accumulate until deselectAll sets it again.
     */
    private void startNewSelection(boolean all) {
        if (refreshNeeded) {
            refreshNeeded = false;
            Cursor.clickCounter = 0;
            redrawSelectionBox();
            selStartX = 0;
            selStartY = 0;
            Cursor.idleCounter = 0;
            clearVector(selection);
        }
    }

    /**
     * Handles command panel choices only while targeting is set.
     */
    public final void onNotify(InputEvent event) {
        if (targeting) {
            if (CommandPanel.lastSelection != event.command) {
                // first press previews the command, a second press on the same entry runs it
                CommandPanel.clearInfo();
                // Remembering the entry makes the next press on it take the else branch and run
                // it; -2 means nothing is previewed.
                CommandPanel.lastSelection = event.command;
                // Commands 1 to 4 use group 1, 5 and 7 group 3, and 6 group 2, each only when the
                // side's bit command - 1 is set; command 3, for example, checks bit 2.
                int faction = SessionState.getSlotLimit(SessionState.detectMode());
                switch (event.command) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (UnitState.hasBit(faction, event.command - 1)) {
                            CommandPanel.showInfo((byte) 1, (byte) event.command);
                        }
                        break;
                    case 5:
                    case 7:
                        if (UnitState.hasBit(faction, event.command - 1)) {
                            CommandPanel.showInfo((byte) 3, (byte) event.command);
                        }
                        break;
                    case 6:
                        if (UnitState.hasBit(faction, event.command - 1)) {
                            CommandPanel.showInfo((byte) 2, (byte) 6);
                        }
                        break;
                    case 9:
                        CommandPanel.lastSelection = -2;
                        break;
                    case 10:
                        CommandPanel.clearInfo();
                        CommandPanel.lastSelection = -2;
                        Progress.getInstance().cancelCommand();
                        break;
                    default:
                        break;
                }
                int flags;
                // Key 262144 tracks the hold that updateWorld turns into the quit dialog after two
                // seconds.
                if (((flags = event.flags) & 1) == 1 && core.GameCanvas.isKeyPressed(262144)) {
                    touchStart = System.currentTimeMillis();
                    touchHeld = true;
                    return;
                }
                if ((flags & 2) == 2 && core.GameCanvas.isKeyReleased(262144)) {
                    touchHeld = false;
                    return;
                }
            } else {
                // Resetting to -2 makes the next press preview again instead of running the same
                // command twice.
                CommandPanel.lastSelection = -2;
                int command = event.command;
                int flags = event.flags;
                CommandPanel.clearInfo();
                int faction = SessionState.getSlotLimit(SessionState.detectMode());
                switch (command) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (UnitState.hasBit(faction, command - 1)) {
                            Progress.getInstance().useAbility((byte) 1, (byte) command);
                        }
                        break;
                    case 5:
                    case 7:
                        if (UnitState.hasBit(faction, command - 1)) {
                            Progress.getInstance().useAbility((byte) 3, (byte) command);
                        }
                        break;
                    case 6:
                        if (UnitState.hasBit(faction, command - 1)) {
                            Progress.getInstance().useAbility((byte) 2, (byte) 6);
                        }
                        break;
                    case 9:
                        CommandPanel.lastSelection = -2;
                        break;
                    case 10:
                        Progress.getInstance().cancelCommand();
                        break;
                    default:
                        break;
                }
                if ((flags & 1) == 1 && core.GameCanvas.isKeyPressed(262144)) {
                    touchStart = System.currentTimeMillis();
                    touchHeld = true;
                    return;
                }
                if ((flags & 2) == 2 && core.GameCanvas.isKeyReleased(262144)) {
                    touchHeld = false;
                }
            }
        }
    }

    /**
     * Clears any previewed command before the pause menu opens.
     */
    private void openPauseMenu() {
        CommandPanel.clearInfo();
        CommandPanel.lastSelection = -2;
        menuOpen = true;
        pauseGame();
        game.notifyState((byte) 54);
    }

    /**
     * Closes the command panel only while it is open and targeting.
     */
    private static void resetSelectionAll() {
        if (targeting && ScreenManager.getInstance().boardScreen.isActive()) {
            targeting = false;
            ScreenManager.getInstance().stopBoard();
        }
    }

    /**
     * States 6, 42, 45 and 48 only set the layout flags and state 41 does nothing; state 5 with a
     * result clears the flags and stays. Any other state, including a running match, pauses and
     * opens the state 54 menu.
     */
    public final void onPause(byte state) {
        dispatchOrders();
        GameView.getInstance().redrawAll = true;
        switch (state) {
            case 5:
                if (SessionState.getGameOver() != 0) {
                    game.setFlag((byte) 0, false);
                    game.setFlag((byte) 2, false);
                    game.setFlag((byte) 1, false);
                    game.setFlag((byte) 4, false);
                    return;
                }
                break;
            case 6:
            case 42:
            case 45:
            case 48:
                game.setFlag((byte) 0, true);
                game.setFlag((byte) 2, true);
                game.setFlag((byte) 1, true);
                game.setFlag((byte) 4, true);
                return;
            case 41:
                return;
            default:
                break;
        }
        pauseGame();
        game.notifyState((byte) 54);
    }

    /**
     * State 5 with a result returns early, skipping the flags. Without a result it falls through
     * to default, so resuming a running match opens the pause menu; the message states only get
     * the layout flags.
     */
    public final void onResume(byte state) {
        switch (state) {
            case 5:
                if (SessionState.getGameOver() != 0) {
                    return;
                }
            default:
                pauseGame();
                game.notifyState((byte) 54);
                break;
            case 6:
            case 41:
            case 42:
            case 45:
            case 48:
                break;
        }
        game.setFlag((byte) 0, true);
        game.setFlag((byte) 2, true);
        game.setFlag((byte) 1, true);
        game.setFlag((byte) 4, true);
    }

    /**
     * Ten bar images 24 pixels apart: the top row is anchored at its bottom-left, 18 pixels below
     * top, and the bottom row at its top-left, 18 pixels above bottom.
     */
    private static void drawFrame(Graphics g, int top, int bottom, boolean withBars) {
        if (withBars) {
            for (int index = 0; index < 10; index++) {
                g.drawImage(game.getImage("bb1"), index * 24, top + 18, 36);
            }
            for (int index = 0; index < 10; index++) {
                g.drawImage(game.getImage("bb2"), index * 24, bottom - 18, 20);
            }
        }
        CampaignScreen.drawButtons(g, top, bottom);
    }
}
