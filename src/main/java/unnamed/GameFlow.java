/*
 * Drives the game's start-up sequence as a chain of numbered Bootstrap states, each handing on to
 * the next through screen.notifyState once the session reports the expected progress value.
 * matches receives enter, active and exit events. In states 8 to 14 an active event sets
 * screen.enabled, which makes matches return false. State 13 builds the unit and building lists
 * and then calls advanceLoad on each active event. advanceLoad walks the static stage field
 * through the loading steps and, on reaching STAGE_DONE, moves on to state 14 or 3. reset and
 * clearSession return the shared MapScreen, Progress and menu fields to their starting values
 * between games.
 */
package unnamed;

import core.GameCanvas;
import core.InputCheck;
import java.util.Vector;

public final class GameFlow implements InputCheck
{
    private Bootstrap screen;

    public GameFlow()
    {
        // The current scene must be a Bootstrap when this is built, or the cast throws
        // ClassCastException.
        this.screen = (Bootstrap) GameCanvas.scene;
    }

    /**
     * Milliseconds of frame time added while states 9, 10 and 13 are active; entering one of those
     * states sets it back to zero.
     */
    private static long elapsed = 0;
    public static boolean paused = false;

    public final static int STAGE_UNSPECIFIED = 0;

    public final static int STAGE_SELECTION = 30;
    public final static int STAGE_CURSOR_FIRST = 40;
    public final static int STAGE_CURSOR_SECOND = 50;
    public final static int STAGE_GROUPS = 120;
    public final static int STAGE_SCREENS = 130;
    public final static int STAGE_DONE = 140;

    /** Current step of the resource loading sequence. */
    private static int stage = STAGE_UNSPECIFIED;

    /**
     * Runs the enter, active and exit handling of the given state.
     * Returns false while the state is active.
     */
    public final boolean matches(byte event, byte state)
    {
        // enabled is cleared first, so an event that a state does not handle leaves it false and
        // matches returns true.
        boolean result = false;
        screen.enabled = result;
        switch (state)
        {
            case -1:
                if (!Bootstrap.isEnterState(event))
                {
                }
                break;

            case 8:
                if (Bootstrap.isEnterState(event))
                {
                    screen.setFlag((byte) 0, true);
                    screen.setFlag((byte) 4, false);

                    break;
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;

                    MenuScreen.advanceFrame();
                    // Moves on to state 9 once the session's cached value reaches 2; until then
                    // each active event only animates the menu.
                    if (SessionState.getCachedValue() == 2)
                        screen.notifyState((byte) 9);
                }
                break;

            case 9:
                if (Bootstrap.isEnterState(event))
                {
                    elapsed = 0L;
                    screen.setFlag((byte) 0, true);
                    screen.setFlag((byte) 4, false);
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;
                    MenuScreen.advanceFrame();

                    // Leaves state 9 as soon as the detected mode has at least one rank entry.
                    if (SessionState.getRankCount(SessionState.detectMode()) != 0)
                        screen.notifyState((byte) 10);

                    elapsed += GameCanvas.frameMillis;
                }
                else if(Bootstrap.isExitState(event))
                {
                }
                break;

            case 10:
                if(Bootstrap.isEnterState(event))
                {
                    screen.setFlag((byte) 0, true);
                    screen.setFlag((byte) 4, false);
                    elapsed = 0;
                    Progress.getInstance().prepare();
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;

                    MenuScreen.advanceFrame();

                    // On cached value 3 the menu is put in its stage 2 before moving on to state
                    // 11.
                    if (SessionState.getCachedValue() == 3)
                    {
                        MenuScreen.stage = 2;
                        screen.notifyState((byte) 11);
                    }

                    elapsed += GameCanvas.frameMillis;
                }
                else if(Bootstrap.isExitState(event))
                {
                }
                break;

            case 11:
                if (Bootstrap.isEnterState(event))
                {
                    screen.setFlag((byte) 0, true);
                    screen.setFlag((byte) 4, false);
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;

                    MenuScreen.advanceFrame();

                    // State 11 lasts for one active event and passes straight on to state 12.
                    screen.notifyState((byte) 12);
                }
                break;

            case 12:
                if (Bootstrap.isEnterState(event))
                {
                    Progress.getInstance().proceed();
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;

                    MenuScreen.advanceFrame();

                    if (SessionState.getCachedValue() == 4)
                    {
                        screen.notifyState((byte) 13);
                    }
                }
                break;

            case 13:
                if(Bootstrap.isEnterState(event))
                {
                    MapScreen.units = new Vector<>();
                    MapScreen.buildings = new Vector<>();

                    // Units are numbered 0 to counts[2]-1. Buildings number counts[28] plus two,
                    // so counts[28] of 3 gives five buildings numbered 0 to 4, each built with
                    // false where units get true.
                    short c = (short) SessionState.getInstance().getGameData().counts[2];
                    for(int i = 0; i < c; ++i)
                        MapScreen.units.addElement(new Unit((short) i, true));
                    c = (short) (SessionState.getInstance().getGameData().counts[28] + 2);
                    MapScreen.buildings = new Vector<>();
                    for(int i = 0; i < c; ++i)
                        MapScreen.buildings.addElement(new Unit((short) i, false));

                    // The listener moves from the session to the view, and the session's reference
                    // is cleared so that only the view holds it.
                    GameView.getInstance().setListener(SessionState.getInstance().getListener());
                    SessionState.getInstance().listener = null;
                    elapsed = 0;
                    ScriptPlayer.restoredFromSaved = false;
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;

                    // With screen type 2, loading starts at once and the launch countdown is
                    // skipped.
                    if(MapScreen.screenType == 2)
                    {
                        advanceLoad();
                        elapsed += GameCanvas.frameMillis;
                        break;
                    }

                    // A launchStep of -1 skips loading here. Step 0 animates once and jumps to 3,
                    // steps up to 5 tick once per second, and step 6 loads. Starting from 0, step
                    // 6 is reached three seconds later, and only then does advanceLoad run.
                    if(MenuScreen.launchStep != -1)
                    {
                        if(MenuScreen.launchStep == 0)
                        {
                            MenuScreen.advanceFrame();
                            MenuScreen.launchStep = 3;
                            MenuScreen.stepStartMillis = System.currentTimeMillis();
                        }
                        else if(MenuScreen.launchStep <= 5)
                        {
                            // advance one step per second
                            long cc = System.currentTimeMillis();
                            if(cc - MenuScreen.stepStartMillis >= 1000)
                            {
                                ++MenuScreen.launchStep;
                                MenuScreen.stepStartMillis = cc;
                            }
                        }
                        else if(MenuScreen.launchStep == 6)
                        {
                            advanceLoad();
                            elapsed += GameCanvas.frameMillis;
                        }
                    }

                    screen.setFlag((byte) 0, true);
                }
                else if(Bootstrap.isExitState(event))
                {
                }
                break;

            case 14:
                if (Bootstrap.isEnterState(event))
                {
                    Progress.getInstance().start();
                }
                else if (Bootstrap.isActiveState(event))
                {
                    screen.enabled = true;

                    MenuScreen.advanceFrame();

                    if (SessionState.getCachedValue() == 5)
                    {
                        // A positive value from the data store replaces the load timeout; zero or
                        // less keeps the current value, which is 2000 after reset.
                        if (SessionState.getInstance().getDataStore().getInt(1, 20) > 0)
                            Progress.loadTimeout = SessionState.getInstance().getDataStore().getInt(1, 20);

                        screen.notifyState((byte) 3);
                    }
                }
                break;
        }

        // Returns false when a state handled an active event on this call, and true otherwise.
        if(screen.enabled)
            return false;
        else
            return true;
    }

    /**
     * content[0] must be the MapLayers and content[1] the ScreenLayout. On an exception this
     * returns before touching the session, and simData is kept. The session is created on the
     * first load and reinitialised on later ones.
     */
    public static void load()
    {
        Object [] content = null;
        MapLayers mapLayers = null;
        ScreenLayout scrLayout = null;

        try
        {
            content = ResourceReader.parse(Progress.simData);
            mapLayers = (MapLayers)content[0];
            scrLayout = (ScreenLayout)content[1];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        if (SessionState.getInstance() == null)
            SessionState.instance = new SessionState(mapLayers, scrLayout);
        else
        {
            SessionState.getInstance().initialize(mapLayers, scrLayout);
        }
        // The raw data is dropped only after the session is built, so it can be freed.
        Progress.simData = null;
    }

    /**
     * Key events are never consumed by this flow: enabled is cleared and true is returned.
     */
    public final boolean matches(int keyEvent, byte state)
    {
        screen.enabled = false;

        return !screen.enabled;
    }

    /** Performs one step of the resource loading per call. */
    private void advanceLoad()
    {
        // While paused, no step runs and the stage is kept, so loading resumes where it stopped.
        if(!GameFlow.paused)
        {
            boolean mapReloaded = false;
            switch(stage)
            {
                case STAGE_UNSPECIFIED:
                    MenuScreen.releaseImages();
                    stage = STAGE_SELECTION;

                break;

                case 10:
                    stage = GameFlow.STAGE_SELECTION;
                break;

                case GameFlow.STAGE_SELECTION:
                    MapScreen.refreshNeeded = false;
                    // The ten group slots stay null until STAGE_GROUPS fills each one with an
                    // empty Vector.
                    MapScreen.groups = new Vector[10];

                    MapScreen.selection = new Vector<>();

                    stage = GameFlow.STAGE_CURSOR_FIRST;
                break;

                // The cursor images are loaded over two calls, four and then two, which spreads
                // the work across frames.
                case STAGE_CURSOR_FIRST:
                case STAGE_CURSOR_SECOND:
                    if(stage == STAGE_CURSOR_FIRST)
                    {
                        MapScreen.game.loadImage("c_idle");
                        MapScreen.game.loadImage("c_frn");
                        MapScreen.game.loadImage("c_hos");
                        MapScreen.game.loadImage("c_exfrn");
                        stage = STAGE_CURSOR_SECOND;
                    }
                    else if(stage == STAGE_CURSOR_SECOND)
                    {
                        MapScreen.game.loadImage("c_exhos");
                        MapScreen.game.loadImage("c_click_ani");
                        stage = STAGE_GROUPS;
                    }
                break;

                case STAGE_GROUPS:
                    for(int i = 0; i < 10; ++i)
                    {
                        MapScreen.groups[i] = new Vector<>();
                    }

                    MapScreen.updateEnabled = true;
                    MapScreen.turnPending = false;

                    stage = STAGE_SCREENS;
                break;

                case STAGE_SCREENS:
                    MenuScreen.advanceFrame();         
                    // A new ScreenManager is made on each call in this stage. Screens are set up
                    // only once isLoadComplete reports true, and until then the stage repeats.
                    ScreenManager gw = new ScreenManager();
                    if(ScreenManager.isLoadComplete())
                    {
                        mapReloaded = true;
                        gw.initScreens();
                        stage = STAGE_DONE;
                    }
                break;
            }

            // mapReloaded is true only in the call that reaches STAGE_DONE, so the next state is
            // chosen once. stage then goes back to STAGE_UNSPECIFIED, so a later load starts from
            // the beginning.
            if(mapReloaded && stage == STAGE_DONE)
            {
                if(Progress.gameType == 0)
                    screen.notifyState((byte) 14);
                else
                    screen.notifyState((byte) 3);
                stage = STAGE_UNSPECIFIED;
            }
        }
    }

    public static void reset()
    {
        // These are the six images that advanceLoad loads in its cursor stages.
        MapScreen.game.removeImage("c_idle");
        MapScreen.game.removeImage("c_frn");
        MapScreen.game.removeImage("c_hos");
        MapScreen.game.removeImage("c_exfrn");
        MapScreen.game.removeImage("c_exhos");
        MapScreen.game.removeImage("c_click_ani");

        resetFlags();
        paused = false;
        MapScreen.cutsceneActive = false;
        MapScreen.showDetails = false;
        MapScreen.endingStarted = false;
        MapScreen.updateEnabled = false;
        MapScreen.paused = false;
        MapScreen.firstStart = true;
        MapScreen.done = false;
        MapScreen.timerStart = 0;
        MapScreen.pausedTotal = 0;
        MapScreen.won = false;
        MapScreen.screenType = 0;
        MapScreen.busy = false;
        MapScreen.targeting = false;
        // Restores the default load timeout, which state 14 may have replaced.
        Progress.loadTimeout = 2000L;
        MapScreen.units = null;
        MapScreen.buildings = null;
        MapScreen.groups = null;
        MapScreen.selection = null;
        MapScreen.selectedGroup = -1;
        MapScreen.won = false;
        MapScreen.selectedUnit = null;
        MapScreen.fullRedraw = false;
        MapScreen.quitRequested = false;
        ScriptPlayer.restoredFromSaved = false;
        Projectile.updateAll();
    }

    /**Resets mode specific flags.*/
    public static void resetFlags()
    {
        MapScreen.scrollingLeft = false;
        MapScreen.scrollingRight = false;
        MapScreen.scrollingUp = false;
        MapScreen.scrollingDown = false;
        MapScreen.targetFound = false;
        MapScreen.hasTarget = false;
        Cursor.resetCounter();
    }

    public static void clearSession()
    {                       
        // Drops the loaded simulation and script data and rewinds the menu stage and the elapsed
        // time, leaving alone the MapScreen fields that reset restores.
        Progress.simData = null;
        Progress.scriptData = null;

        MenuScreen.stage = 0;
        elapsed = 0;
    }

}
