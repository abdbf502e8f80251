/*
 * Keeps the game's screen widgets in one list, which it paints and updates in insertion order, and
 * sends key presses to whichever screen is current. The constructor stores a static instance so
 * other code can reach it. Callers poll isLoadComplete to run the loading of four screen types in
 * a fixed order, and initScreens then creates each missing screen. Switching between the board and
 * the menu calls onExit on the old current screen and onEnter on the new one. reset releases the
 * screens, clears the references and rewinds every stage counter so loading can run again.
 */
package unnamed;

import java.util.Vector;

import core.TextLayout;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager {

	/**
	 * Set by the constructor, so getInstance returns null until a ScreenManager is built, and a
	 * later construction replaces the earlier one.
	 */
	private static ScreenManager instance;
    public static final int VIEW_HEIGHT = TextLayout.viewHeight;
    public static final int VIEW_WIDTH = TextLayout.viewWidth;
    public Vector screens;
    Widget current;
    private Widget previous;
    public GameScreen gameScreen;
    public CommandPanel boardScreen;
    private GridMenu menuScreen;
    private ToastQueue loadingScreen;
    public ScriptPlayer resultScreen;
    /**
     * Index of the loading stage being polled, from 0 to 3; only reset sets it back to 0.
     */
    private static int loadStep;

    public ScreenManager() {
        this.screens = new Vector();
        instance = this;
    }

	public static ScreenManager getInstance() {
		return instance;
	}

    /**
     * Each call polls one stage and moves loadStep on only when that stage reports done, so the
     * stages finish in order: GameScreen, CommandPanel, GridMenu, ToastQueue. Returns true only
     * from stage 3, and loadStep stays at 3, so later calls poll ToastQueue.initNext again.
     */
    public static boolean isLoadComplete() {
        switch (loadStep) {
            case 0:
                if (GameScreen.isAvailable()) {
                    loadStep++;
                }
                break;
            case 1:
                if (CommandPanel.loadStage()) {
                    loadStep++;
                }
                break;
            case 2:
                if (GridMenu.advanceStage()) {
                    loadStep++;
                }
                break;
            case 3:
                if (ToastQueue.initNext()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Creates only the screens that are still null, so a repeat call does not duplicate them, and
     * the order of addScreen calls sets the paint and update order.
     */
    public final void initScreens() {
        if (this.screens != null) {
            if (this.gameScreen == null) {
                this.gameScreen = GameScreen.create();
                this.addScreen(this.gameScreen);
            }
            if (this.boardScreen == null) {
                this.boardScreen = new CommandPanel(new int[10], CommandPanel.iconNames, CommandPanel.slots);
                this.addScreen(this.boardScreen);
            }
            if (this.menuScreen == null) {
                this.menuScreen = new GridMenu(GameView.getInstance());
                this.addScreen(this.menuScreen);
            }
            if (this.loadingScreen == null) {
                this.loadingScreen = new ToastQueue();
                this.addScreen(this.loadingScreen);
            }
            if (this.resultScreen == null) {
                this.resultScreen = new ScriptPlayer();
                this.addScreen(this.resultScreen);
            }
        }
    }

    /**
     * Screens paint in list order, so a screen added later draws over the earlier ones on the same
     * Graphics.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < this.screens.size(); ++i) {
            Widget s = (Widget) this.screens.elementAt(i);
            s.paint(g);
        }
    }

    /**
     * Adding a screen that is already in the list does nothing, so a screen is never painted or
     * updated twice per pass.
     */
    public final void addScreen(Widget screen) {
        if (!this.screens.contains(screen)) {
            this.screens.addElement(screen);
        }
    }

    /**
     * previous changes only when switching to a non-null screen. With current A, setCurrent(B) and
     * then setCurrent(null) leave previous at A, so restorePrevious brings A back.
     */
    public final void setCurrent(Widget screen) {
        if (screen != null) {
            this.previous = this.current;
        }
        this.current = screen;
    }

    /**
     * Keeps one level of history only: previous is not changed here, so a second call gives the
     * same screen again.
     */
    public final void restorePrevious() {
        this.current = this.previous;
    }

    /**
     * Returns false when no screen is current; otherwise returns whatever the current screen's
     * canUpdate reports.
     */
    public final boolean handleKey(int keyCode) {
        boolean consumed = false;
        if (this.current != null) {
            consumed = this.current.canUpdate(keyCode);
        }
        return consumed;
    }

    public final void clearScreens() {
        this.screens.removeAllElements();
    }

    public final void updateScreens() {
        // While MapScreen.paused is set, no screen updates, but paint keeps drawing them.
        if (MapScreen.paused) {
            return;
        }
        for (int i = 0; i < this.screens.size(); ++i) {
            Widget s = (Widget) this.screens.elementAt(i);
            s.update();
        }
    }

    public final void enterScreen(Transition transition) {
        // The board is not exited when it is already current, but it is still entered again below.
        if (this.current != null && this.current != this.boardScreen) {
            this.current.onExit();
        }
        if (this.boardScreen != null) {
            this.setCurrent(this.boardScreen);
            this.boardScreen.onEnter();
        }
        // The transition is attached only when a board exists, after onEnter has run.
        if (transition != null && this.boardScreen != null) {
            this.boardScreen.addListener(transition);
        }
    }

    public final void setMenuItems(int[] menuIds, String[] iconKeys, Widget[] items, int panelCount) {
        if (this.boardScreen != null) {
            // Old listeners are removed first so transitions attached for the previous contents do
            // not carry over; rebuildIcons runs last so it sees all three new arrays.
            this.boardScreen.clearListeners();
            this.boardScreen.bounds = menuIds;
            this.boardScreen.iconKeys = iconKeys;
            this.boardScreen.children = items;
            this.boardScreen.rebuildIcons();
        }
    }

    public final void stopBoard() {
        if (this.boardScreen != null) {
            this.boardScreen.onExit();
        }
    }

    public final void setViewport(int x, int y, int width, int height, int yOffset) {
        // Only forwards to ToastQueue.spawn; no ScreenManager field changes.
        ToastQueue.spawn(x, y, width, height, yOffset);
    }

    /**
     * Start of the end-of-match scene: the command bar snaps hidden and the overview closes, while
     * the screens keep running the script that plays the scene.
     */
    public final void hideAll() {
        if (this.boardScreen != null) {
            this.boardScreen.hide();
        }
        // Closes the menu only when it is the current screen.
        this.updateSecondary();
    }

    // The op-14 message text; null clears it when a match ends.
    public final void setMessage(String text) {
        ScriptPlayer.messageText = text;
    }

    public final void navigateBack() {
        // The condition reduces to current != menuScreen, so this works as a toggle: it opens the
        // menu unless the menu is already current, and then it closes it.
        if (this.current == null || this.current != null && this.current != this.menuScreen) {
            this.showSecondary();
        } else {
            this.updateSecondary();
        }
    }

    public final void showSecondary() {
        // When the menu is already current it is not exited first, but setCurrent and onEnter
        // still run, which makes previous the menu itself.
        if (this.current != null && this.current != this.menuScreen) {
            this.current.onExit();
        }
        if (this.menuScreen != null) {
            this.setCurrent(this.menuScreen);
            GameView.getInstance().setActive(true);
            this.menuScreen.onEnter();
        }
    }

    public final void updateSecondary() {
        // current is left pointing at the menu after onExit, so navigateBack keeps taking this
        // branch until another screen is set.
        if (this.menuScreen != null && this.current == this.menuScreen) {
            this.menuScreen.onExit();
        }
    }

    public final void setData(Unit data) {
        if (this.gameScreen != null) {
            this.gameScreen.setView(data);
        }
    }

    /**
     * Returns null when no game screen has been created.
     */
    public final Unit getData() {
        if (this.gameScreen != null) {
            return this.gameScreen.getView();
        }
        return null;
    }

    public final void setList(Vector items, boolean flag) {
        if (this.gameScreen != null) {
            this.gameScreen.setItems(items, flag);
        }
    }

    public final void setLists(int sheetCount, Vector[] sheets) {
        if (this.gameScreen != null) {
            this.gameScreen.setGroups(sheetCount, sheets);
        }
    }

    public final void refreshScreen() {
        if (this.gameScreen != null) {
            this.gameScreen.reset();
        }
    }

    /**
     * Static, so the stage counters below are rewound even when no ScreenManager exists. The menu
     * and result screens are released through static calls on their classes rather than through
     * the instances.
     */
    public static void reset() {
        if (instance != null) {
            instance.screens.removeAllElements();
            instance.current = null;
            instance.previous = null;
            if (instance.gameScreen != null) {
                instance.gameScreen.release();
                instance.gameScreen = null;
            }
            if (instance.boardScreen != null) {
                instance.boardScreen.release();
                instance.boardScreen = null;
            }
            if (instance.menuScreen != null) {
                GridMenu.releaseImages();
                instance.menuScreen = null;
            }
            if (instance.loadingScreen != null) {
                instance.loadingScreen.dispose();
                instance.loadingScreen = null;
            }
            if (instance.resultScreen != null) {
                ScriptPlayer.reset();
                instance.resultScreen = null;
            }
        }
        // Rewinding every stage here makes the next isLoadComplete polling start again from stage
        // 0.
        GameScreen.mode = 0;
        CommandPanel.resetStage();
        GridMenu.resetStage();
        ToastQueue.resetInit();
        loadStep = 0;
    }
}
