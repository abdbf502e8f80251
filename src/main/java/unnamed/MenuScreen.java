/*
 * Abstract menu screen that runs a chain of menu states named by byte codes. game.notifyState
 * moves to a state, and the two matches overloads then handle it. One overload reacts to key
 * presses and releases, the other to enter, active and exit events, which build lists, animate,
 * and run the campaign and skirmish launches. Cursors are two-element arrays moved by moveCursor
 * and wrapIndex, launches read resource files into Progress and SessionState, and saveProgress
 * keeps the furthest chapter and mission in SaveStore slot 0. The markup renderer at the end keeps
 * its pen position in static fields, so measureTextHeight reports on the latest drawMarkupAt call.
 */
package unnamed;

import core.GameCanvas;
import core.InputCheck;
import core.MIDlet;
import core.MenuListener;
import core.TextLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen implements MenuListener, InputCheck {

	public static int[] cursorPos = new int[2];
	/**
	 * Last movement direction, set by moveCursor and scrollList: 1 for up, 2 for down, and 0
	 * before any move.
	 */
	public static int scrollDir = 0;
	/**
	 * Indexed by difficultyState[1] to pick the title string when state 30 is entered.
	 */
	private static int tabIds[] = { 11, 12, 13, 14, 15, 16 };

	protected static Image bgImage;
	protected static String extraResKey;
	protected static String resKey;
	/**
	 * menuItems and menuCommands are parallel: choosing item k in state 27 sends menuCommands[k]
	 * to notifyState, so item 3 sends 28 and item 6 sends 40.
	 */
	protected String[] menuItems;
	private int[] menuCommands;
	private static int idxSkirmish = 3;
	private static int idxCampaign = 4;
	private static int idxOptions = 5;
	private static int idxQuit = 6;
	protected static int menuPage = 0;
	private static String siteUrl = "http://www.gamesite.example/";
	protected static int pageReset;

	public static int modeFlagA = 1;
	public static int modeFlagB = 1;

	/**
	 * Mirror of save slot 0, where byte 0 is the chapter and byte 1 the mission reached; loaded on
	 * entering state 52 and advanced only through saveProgress.
	 */
	public static int savedChapter = 0;
	public static int savedLevel = 0;

	protected static int textColor = 0xfffffccc;
	/**
	 * These static initialisers run on first use of the class and read GameCanvas.scene, so the
	 * scene must already be a Bootstrap by then.
	 */
	protected static Bootstrap game = (Bootstrap) GameCanvas.scene;
	protected static Font font;
	protected Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	/**
	 * Initialising lineHeight also assigns font as a side effect; static initialisers run in
	 * source order, so font is ready for every later static field and for maxStringWidth.
	 */
	protected static int lineHeight = (font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
	protected int rowHeight;
	protected int visibleRows;
	protected int scrollLimit;
	/**
	 * Cursor of the main menu in state 27; the chosen item is pageState[0] + pageState[1].
	 */
	protected int[] pageState = new int[2];
	protected boolean showExtra = false;
	protected int[] subState = new int[2];
	protected String[] infoLines;
	protected int[] listState = new int[2];
	/**
	 * Rows of the list in state 19, five objects each: image, map name, a string, an empty string
	 * and another string; findEntry looks rows up by column 1.
	 */
	protected static Object[][] entries;
	/**
	 * Built on the first entry into state 19 in phase 3 and reused on later visits.
	 */
	private static Object[][] cachedEntries;
	/**
	 * Set to 0 while choosing in state 20, 1 once a side is picked there and 2 when a launch
	 * starts; cursor moves and select in state 20 act only while it is 0.
	 */
	public static int stage = 0;

	protected String[] levelNames;
	protected String[] campaignNames;
	protected int[] mapState = new int[2];
	protected int[] skirmishState = new int[2];
	protected String[] avatarIds;
	protected String[] avatarGreyIds;
	public static int[] dirValues = { 1, 2 };
	/**
	 * Set to 1 or 3 when an item is chosen in state 27 and to 3 by state 39; it picks the branch
	 * taken in states 19, 20, 38 and 49.
	 */
	protected int phase = 0;
	/**
	 * Cycles 0, 1, 2, 3 through advanceFrame.
	 */
	protected static int animFrame;
	private static int tickCounter;
	private static int tickFast = 1;
	private static int tickSlow = 2;
	/**
	 * Loaded during class initialisation, so game must already hold the scene.
	 */
	protected static Image footerLeft = game.getImage("ui_footerL");
	protected static Image footerRight = game.getImage("ui_footerR");
	protected static Image topImage;
	protected Image cursorImage = game.getImage("ui_cursor");
	protected int cursorHeight = cursorImage.getHeight();
	protected int cursorWidth = cursorImage.getWidth();
	/**
	 * Zero when the scene has no "ui_top" image.
	 */
	protected static int topHeight = (topImage = game.getImage("ui_top")) == null ? 0
			: topImage.getHeight();
	protected int[] headerState = new int[2];
	protected int headerCount;
	protected boolean resultWon;
	protected int resultMinutes;
	protected int resultSeconds;
	protected String[] resultNames;
	Object[][] resultRows;
	public static String title;
	int itemCount;
	/**
	 * 1 or 2 while a scroll key is held; cleared on release, on pause and when states 17 and 30
	 * exit. scrollList reads it on each active update.
	 */
	private int dragDir = 0;
	protected int[] allowedCodes = { -1, 3, 4, 11, 12, 13 };
	public static int subMode;
	protected static String lastKey;
	protected static String selectedMap; // name of skirmish map to launch
	protected int[] optionState = new int[2];
	protected String[] optionNames;
	/**
	 * 2, 1 or 0 from the rows of state 49; 2 selects the e.dat script in launchSelected and any
	 * other value the h.dat one.
	 */
	private int difficulty = 2;
	/**
	 * True after a chapter is chosen in state 52; state 49 then uses its two-row mapping and leads
	 * to 53 or 52 instead of starting a skirmish.
	 */
	private boolean confirming;
	/**
	 * Zero or negative offset kept in range by scrollList.
	 */
	int scrollOffset;
	/**
	 * Fonts for markup spans keyed by their style flags, so each style combination is created
	 * once.
	 */
	private static Hashtable fontCache = new Hashtable();
	/**
	 * Pen position and clip band shared by drawMarkupAt and drawWrappedSegment; textStartX is the
	 * left margin that wrapped lines return to.
	 */
	private static int textX;
	static int textY;
	static int clipLeft;
	static int clipTop;
	static int clipRight;
	static int clipBottom;
	private static int textStartX;
	private static int originY;
	private static int lineH;
	/**
	 * Set per tag, true when the tag asks for an inline image.
	 */
	private static boolean imageInline = false;
	/**
	 * Mission chosen in state 53, moved by wrapIndex alongside the mapState window.
	 */
	private int listCursor;
	/**
	 * Chapter highlighted in state 52.
	 */
	protected static int levelIndex;
	public static int missionIndex;
	public static int chapterIndex;
	protected int scrollYOffset = 0;
	protected int scrollXOffset = 0;
	/**
	 * Difficulty frozen at launch step 0 and passed to loadScript at step 2.
	 */
	private static byte pendingDifficulty = -1;
	/**
	 * -1 when no skirmish launch is running, 0 to 6 while one is; back presses in state 20 are
	 * ignored during steps 1 to 6.
	 */
	protected static int launchStep = -1;
	protected static long stepStartMillis;
	public static int countA;
	public static int countB;
	public static int countC;
	public static int countD;
	public static int levelA = 1;
	public static int levelB = 2;
	public static int levelC = 3;
	public static int levelD = 4;
	protected static Image arrowsH;
	protected static Image arrowsV;
	/**
	 * Counts calls to the key handler in state 27; menu keys are ignored until it reaches 3.
	 */
	private int pressCount;
	protected int[] difficultyState = new int[2];
	protected String[] difficultyNames;
	/**
	 * While true, the automatic scroll in state 17 holds still.
	 */
	public boolean paused = false;

	/**
	 * rowHeight is the cursor image height plus 2 pixels. menuPage and pageReset are static, so
	 * constructing any instance resets them for every instance.
	 */
	public MenuScreen() {
		rowHeight = cursorHeight + 2;
		menuPage = 0;
		menuItems = new String[7];
		menuItems[0] = StringTable.getString(18);
		menuItems[1] = StringTable.getString(19);
		menuItems[2] = StringTable.getString(20);
		menuItems[idxSkirmish] = StringTable.getString(21);
		menuItems[idxCampaign] = StringTable.getString(22);
		menuItems[idxOptions] = StringTable.getString(23);
		menuItems[idxQuit] = StringTable.getString(24);
		menuCommands = new int[] { 52, 19, 57, 28, 29, 17, 40 };
		pageReset = 0;
		arrowsH = game.getImage("ui_arrowsH");
		arrowsV = game.getImage("ui_arrowsV");
		avatarIds = new String[] { "ui_ava1", "ui_ava2" };
		avatarGreyIds = new String[] { "ui_ava1_g", "ui_ava2_g" };
	}

	/**
	 * Steps i by one within 0..n-1 with wrap-around: dir 1 goes to the previous index and any
	 * other dir to the next. With n 2: i 0 and dir 1 give 1, and i 1 and dir 2 give 0.
	 */
	private static int wrapIndex(int i, int n, int dir) {

		if (dir == 1) {
			if (--i < 0)
				i = n - 1;
		} else {
			if (++i >= n)
				i = 0;
		}
		return i;
	}

	/**
	 * Without bit 4 the cursor wraps. With total 7 and visible 4, moving down from {3, 3} (item 6)
	 * gives {0, 0}, and moving up from {0, 0} gives {3, 3}. Moving up from {2, 0} scrolls the
	 * window to {1, 0}. Bits 1 and 2 together do nothing, and a total of 0 or less leaves state
	 * unchanged.
	 */
	private static void moveCursor(int[] state, int total, int visible, int dir) {
		if ((dir & 1) == 1 && (dir & 2) == 2)
			return;
		if (total <= 0)
			return;
		// win is the number of rows actually shown, the smaller of total and visible; going down
		// past it scrolls or wraps.
		int win = total;
		if (total > visible)
			win = visible;

		if ((dir & 1) == 1) {
			scrollDir = 1;
			state[1]--;
			if (state[1] < 0)
				if (state[0] == 0) {
					// With bit 4 the cursor stops at the first item.
					if ((dir & 4) == 4) {
						state[1] = 0;
						state[0] = 0;
					} else if (total <= visible) {
						state[0] = 0;
						state[1] = total - 1;
					} else {
						state[0] = total - visible;
						state[1] = visible - 1;
					}

				} else {
					state[0]--;
					state[1] = 0;
				}
		} else {
			scrollDir = 2;
			state[1]++;
			if (state[1] >= win) {
				// Bit 4 keeps the cursor on the last row. A short list pins it to total - 1; a
				// long one moves the window on by one, never beyond total - visible.
				if ((dir & 4) == 4) {
					if (total <= visible) {
						state[0] = 0;
						state[1] = total - 1;
					} else {
						state[0]++;
						state[0] = Math.min(state[0], total - visible);
						state[1] = visible - 1;
					}
				} else {
					// A list that fits on one screen wraps to its first row without touching
					// state[0].
					if (total <= visible) {
						state[1] = 0;
						return;
					}
					if (state[0] == total - visible) {
						state[1] = 0;
						state[0] = 0;
					} else {
						state[0]++;
						state[1] = visible - 1;
					}
				}
			}
		}
	}// moveCursor(). state[0] is the first visible row, state[1] the row inside the window; bit 1 moves up, bit 4 stops at the ends instead of wrapping.

	/**
	 * Bit 1 of l asks about presses and bit 2 about releases. v is the current state. Returns
	 * false when handling set game.enabled, which is cleared first.
	 */
	public boolean matches(int l, byte v) {
		Bootstrap q;
		(q = game).enabled = false;
		switch (v) {

		// Codes 1 and 2 start scrolling up or down, a release matching code 3 stops it, and
		// scrollList applies dragDir on each active update.
		case 30:
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1))) {
				dragDir = 1;
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2))) {
				dragDir = 2;
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				game.notifyState((byte) 29);
				break;
			}
			if (((l & 2) == 2 && GameCanvas.isKeyReleased(3))) {
				dragDir = 0;
				break;
			}
			break;
		case 47:
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))
					|| ((l & 1) != 1)) {
			}
			break;
		// Codes 4 and 8 move the side cursor over avatarIds, and only while stage is 0.
		case 20:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4))) {
				if (stage == 0) {
					moveCursor(skirmishState, avatarIds.length, visibleRows, 1);
					game.setFlag((byte) 0, true);
				}
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(8))) {
				if (stage == 0) {
					moveCursor(skirmishState, avatarIds.length, visibleRows, 2);
					game.setFlag((byte) 0, true);
				}
				break;
			}
			// Back is ignored during launch steps 1 to 6. In phase 3, when a side was already
			// chosen, it undoes that choice and puts the cursor back on it instead of leaving the
			// screen.
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				if (launchStep >= 1 && launchStep <= 6)
					break;
				if (phase == 2 || phase == 4) {
					game.notifyState((byte) 16);
					break;
				}
				if (phase == 1) {
					game.notifyState((byte) 21);
					break;
				}
				if (phase == 3) {
					confirming = false;
					if (SessionState.playerSide == -1)
						game.notifyState((byte) 19);
					else {
						skirmishState[1] = SessionState.playerSide - 1;
						SessionState.playerSide = -1;
					}
					break;
				} else {
					game.notifyState((byte) 19);
					break;
				}
			}
			// playerSide is the absolute row plus one, so the second avatar gives side 2.
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472)) && stage == 0) {
				if (phase == 0) {
					SessionState.playerSide = (byte) (skirmishState[0]
							+ skirmishState[1] + 1);
					stage = 1;
					game.notifyState((byte) 31);
					break;
				}
				if (phase == 4) {
					selectedMap = SessionState.labelSecond;
					SessionState.playerSide = (byte) (skirmishState[0]
							+ skirmishState[1] + 1);
					stage = 1;
					game.notifyState((byte) 31);
					break;
				}
				if (phase == 2) {
					stage = 1;
					SessionState.playerSide = (byte) (skirmishState[0]
							+ skirmishState[1] + 1);
					game.notifyState((byte) 31);
					break;
				}
				// Phase 3 picks twice on the same list: first the side, after which the cursor
				// returns to the top, then SessionState.mode, after which state 49 opens.
				if (phase == 3) {
					if (SessionState.playerSide == -1) {
						SessionState.playerSide = (byte) (skirmishState[1] + 1);
						skirmishState[1] = 0;
						skirmishState[0] = 0;
					} else if (SessionState.mode == -1) {
						SessionState.mode = (byte) (skirmishState[1] + 1);
						game.notifyState((byte) 49);
					}
					break;
				}
			}
			break;
		// Visible equals total here, so the whole list is one window and listState[0] stays 0. The
		// text offset restarts on each move.
		case 19:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4))) {
				moveCursor(listState, entries.length, entries.length, 1);
				scrollOffset = 0;
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(8))) {
				moveCursor(listState, entries.length, entries.length, 2);
				scrollOffset = 0;
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1))) {
				dragDir = 1;
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2))) {
				dragDir = 2;
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				if (phase == 3)
					game.notifyState((byte) 27);
				else
					game.notifyState((byte) 16);
				break;
			}
			// Select stores the chosen map name from column 1 and clears side, mode and launch
			// state, so state 20 starts a fresh choice.
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				SessionState.labelSecond = (String) entries[listState[0]
						+ listState[1]][1];
				skirmishState[1] = 0;
				skirmishState[0] = 0;
				stage = 0;
				SessionState.playerSide = -1;
				SessionState.mode = -1;
				launchStep = -1;
				game.notifyState((byte) 20);
				break;
			}
			if (((l & 2) == 2 && GameCanvas.isKeyReleased(3))) {
				dragDir = 0;
				game.setFlag((byte) 0, true);
				break;
			}
			break;
		case 25:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
			}
			break;
		// Select flips music on or off and rebuilds the status line through setStatusText.
		case 28:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
				moveCursor(subState, infoLines.length, visibleRows, 1);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
				moveCursor(subState, infoLines.length, visibleRows, 2);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				game.notifyState((byte) 27);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				SoundPlayer.setMusicEnabled(!SoundPlayer.isMusicEnabled());
				if (SoundPlayer.isMusicEnabled() == false)
					SoundPlayer.stop();
				else
					SoundPlayer.requestMusic(0, true);
				setStatusText(SoundPlayer.isMusicEnabled());
				break;
			}
			break;
		case 57:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				SoundPlayer.requestMusic(0, true);
				game.notifyState((byte) 27);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(134217728))) {
			}
			break;
		// Back leads to mission list 53 when subMode is 3 or 4, which openMission and state 53
		// set, and otherwise to state 27.
		case 17:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1))) {
				dragDir = 1;
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2))) {
				dragDir = 2;
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				if (subMode == 4 || subMode == 3)
					game.notifyState((byte) 53);
				else
					game.notifyState((byte) 27);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				launchSelected();
				break;
			}
			if (((l & 2) == 2 && GameCanvas.isKeyReleased(3))) {
				dragDir = 0;
				break;
			}
			break;
		// Directions 5 and 6 are moveCursor's up and down with bit 4 set, so the cursor stops at
		// the ends of three items shown in headerCount - 1 rows.
		case 38:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
				moveCursor(headerState, 3, headerCount - 1, 5);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
				moveCursor(headerState, 3, headerCount - 1, 6);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				if (phase == 3) {
					SoundPlayer.requestMusic(0, true);
					game.notifyState((byte) 27);
				} else {
					game.notifyState((byte) 16);
				}
				break;
			}
			break;
		case 49:
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
				moveCursor(optionState, optionNames.length, visibleRows, 1);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
				moveCursor(optionState, optionNames.length, visibleRows, 2);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				// When confirming, back returns to chapter selection 52; otherwise it undoes the
				// mode choice made in state 20 and puts the cursor back on it.
				if (confirming) {
					game.notifyState((byte) 52);
					break;
				}

				skirmishState[1] = SessionState.mode - 1;
				SessionState.mode = -1;
				game.notifyState((byte) 20);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				// When confirming, row 0 means difficulty 2 and any other row 0, then the mission
				// list opens. Otherwise rows 0, 1 and 2 map to 2, 1 and 0, and state 20 starts the
				// skirmish launch from step 0.
				if (confirming) {

					if (optionState[1] == 0)
						difficulty = 2;
					else
						difficulty = 0;

					game.notifyState((byte) 53);
					break;
				} else {

					switch (optionState[1]) {
					case 0:
						difficulty = 2;
						break;

					case 1:
						difficulty = 1;
						break;

					case 2:
						difficulty = 0;
						break;
					}
					SoundPlayer.stop();
				}
				stage = 2;
				game.notifyState((byte) 20);
				launchStep = 0;
				break;
			}
			break;
		case 29:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
				moveCursor(difficultyState, difficultyNames.length, visibleRows,
						1);
				game.setFlag((byte) 4, true);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
				moveCursor(difficultyState, difficultyNames.length, visibleRows,
						2);
				game.setFlag((byte) 4, true);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				game.notifyState((byte) 27);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472)))
				game.notifyState((byte) 30);
			break;
		// Code 12 toggles showExtra. Select then either stops the sound and sends state -20, or
		// returns to 27.
		case 40:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				game.notifyState((byte) 27);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				if (showExtra) {
					SoundPlayer.stop();
					game.notifyState((byte) -20);
				} else {
					game.notifyState((byte) 27);
				}
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(12))) {
				showExtra = !showExtra;
				game.setFlag((byte) 0, true);
				break;
			}
			break;
		// Up and down wrap through the unlocked chapters; select records the chapter, sets
		// confirming and opens list 49.
		case 52:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				game.notifyState((byte) 27);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
				levelIndex = wrapIndex(levelIndex, levelNames.length, 1);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
				levelIndex = wrapIndex(levelIndex, levelNames.length, 2);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				chapterIndex = levelIndex;
				confirming = true;
				game.notifyState((byte) 49);
				break;
			}
			break;
		// platformRequest can throw. After ConnectionNotFoundException the screen stays as it is;
		// after SecurityException it returns to state 27. Sound and screen are stopped only when
		// the request returns normally.
		case 59:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				SoundPlayer.requestMusic(0, true);
				game.notifyState((byte) 57);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(134217728))) {
				try {
					MIDlet.instance.platformRequest(siteUrl);
					SoundPlayer.stop();
					MIDlet.stopScreen();
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e2) {
					e2.printStackTrace();
					game.notifyState((byte) 27);
				}
			}
			break;

		// listCursor wraps through wrapIndex while mapState moves the visible window in step;
		// select opens that mission without a session reset.
		case 53:

			if (((l & 1) == 1 && GameCanvas.isKeyPressed(1409286144))) {
				subMode = -1;
				game.notifyState((byte) 52);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
				listCursor = wrapIndex(listCursor, campaignNames.length, 1);
				moveCursor(mapState, campaignNames.length, visibleRows, 1);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
				listCursor = wrapIndex(listCursor, campaignNames.length, 2);
				moveCursor(mapState, campaignNames.length, visibleRows, 2);
				game.setFlag((byte) 0, true);
				break;
			}
			if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
				openMission(false, listCursor);
				break;
			}
			break;
		case 27:
			// The counter grows on every call in this state, presses and releases alike, so the
			// first two calls are ignored.
			pressCount++;
			if (pressCount >= 3) {
				if (((l & 1) == 1 && GameCanvas.isKeyPressed(2097153))) {
					moveCursor(pageState, menuItems.length, visibleRows, 1);
					game.setFlag((byte) 4, true);
					game.setFlag((byte) 0, true);
					break;
				}
				if (((l & 1) == 1 && GameCanvas.isKeyPressed(4194306))) {
					moveCursor(pageState, menuItems.length, visibleRows, 2);
					game.setFlag((byte) 4, true);
					game.setFlag((byte) 0, true);
					break;
				}
				if (((l & 1) == 1 && GameCanvas.isKeyPressed(1073741824))) {
					game.notifyState((byte) 40);
					break;
				}
				if (((l & 1) == 1 && GameCanvas.isKeyPressed(704659472))) {
					phase = 1;
					subMode = 0;
					int index;
					// The absolute item decides the mode: item 4 sets subMode 1, item 5 sets
					// subMode 2, and item 1 sets phase 3; any other item keeps phase 1 and subMode
					// 0. Item 4 sends command 29.
					if ((index = pageState[0] + pageState[1]) == idxCampaign) {
						subMode = 1;
					} else if (index == idxOptions)
						subMode = 2;
					else if (index == 1)
						phase = 3;
					confirming = false;
					game.notifyState((byte) menuCommands[pageState[0]
							+ pageState[1]]);
					// Item 2, whose command is 57, also stops the music.
					if ((byte) menuCommands[pageState[0] + pageState[1]] == 57)
						SoundPlayer.stop();
				}

			}
			break;
		}

		if (q.enabled)
			return false;
		return true;
	}

	protected final void launchSelected() {

		// subMode 4: after a won mission that is not the last of its chapter, openMission(true,
		// -1) opens the next one with a session reset. In every other case the session is cleared
		// and chapter selection 52 opens; when the mission was the last, levelIndex also flips
		// between 0 and 1 and the music restarts.
		if (subMode == 4) {
			if (MapScreen.won && missionIndex != (MapData.sequences[chapterIndex].length - 1)) {
				openMission(true, -1);
			} else {
				if (missionIndex == (MapData.sequences[chapterIndex].length - 1)) {
					++levelIndex;
					levelIndex %= 2;
					SoundPlayer.requestMusic(0, true);
				}
				GameFlow.reset();
				ScreenManager.reset();
				GameFlow.clearSession();
				game.notifyState((byte) 52);
			}
				
		}
		else if (subMode == 3) {
			SoundPlayer.stop();
			stage = 2;
			MapScreen.busy = true;
			Object simData = null;
			// missionKey counts from 1: chapterIndex 0 and missionIndex 2 give c1m3, read from
			// /res/campaign/c1m3.sim, with script c1m3e.dat at difficulty 2 and c1m3h.dat
			// otherwise.
			String path = "/res/campaign/";
			String missionKey = "c" + (chapterIndex + 1) + "m" + (missionIndex + 1);
			// simData is filled before GameFlow.load() and the script before Progress starts, the
			// same order the skirmish launch steps follow in state 20.
			Progress.simData = readResource(path + missionKey + ".sim");
			GameFlow.load();
			Progress.scriptData = readResource(path
					+ (difficulty == 2 ? missionKey + "e.dat" : missionKey + "h.dat"));
			Progress.getInstance().start((byte) 1);
			// The sequence entry indexes MapData.pairs: column 0 becomes the player side, and
			// column 1 goes to register (1, 4), where the skirmish path stores SessionState.mode.
			int players = MapData.sequences[chapterIndex][missionIndex];
			SessionState.playerSide = (byte) MapData.pairs[players][0];
			players = (byte) MapData.pairs[players][1];
			SessionState
					.getInstance().getDataStore()
					.setInt(1, 3, SessionState.playerSide);
			SessionState.getInstance().getDataStore()
					.setInt(1, 4, players);
			SessionState.getInstance().getDataStore()
					.setObject(0, 1, StringTable.getString(25));
			SessionState.getInstance().getDataStore()
					.setObject(0, 0, StringTable.getString(26));
			game.notifyState((byte) 55);
		}
	}// launchSelected(). subMode 4 continues after a mission, subMode 3 loads and starts the selected campaign mission.

	/**
	 * Moves only while a drag is active and the list is longer than scrollLimit. Up raises
	 * scrollOffset and stops at 0; down lowers it to at most -(itemCount - scrollLimit + 1). With
	 * 10 items and scrollLimit 6 the offset stays within -5..0.
	 */
	protected final void scrollList() {
		if (dragDir <= 0 || itemCount <= scrollLimit)
			return;
		if (dragDir == 1) {
			scrollDir = 1;
			if (++scrollOffset > 0) {
				scrollOffset = 0;
				return;
			}
		} else if (dragDir == 2) {
			scrollDir = 2;
			if (--scrollOffset < -(itemCount - scrollLimit + 1))
				scrollOffset = -(itemCount - scrollLimit + 1);
		}
	}

	/**
	 * With a 12-pixel line height, row 0 lies at 24 and row 1 at 36; rows past visibleRows all map
	 * to the last position.
	 */
	protected final int rowY(int v) {
		if (v >= visibleRows)
			v = visibleRows;
		return lineHeight * (v + 2);
	}// rowY(). pixel offset of row v, capped at the visible row count, counted in text lines.

	/**
	 * Widest entry in the plain small font; null entries are skipped and an empty array gives 0.
	 */
	protected static int maxStringWidth(String[] s) {
		int l = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i] != null) {
				int i1;
				if ((i1 = font.stringWidth(s[i])) > l)
					l = i1;
			}
		}

		return l;
	}

	/**
	 * q is the state and v the lifecycle event tested by isEnterState, isActiveState and isExitState.
	 * Returns false when a handler set enabled.
	 */
	public boolean matches(byte v, byte q) {
		Bootstrap s;
		(s = game).enabled = false;
		switch (q) {

			case -1:
				if (!Bootstrap.isEnterState(v) && !Bootstrap.isActiveState(v)) {
				}
				break;

			case 17:

				if (Bootstrap.isEnterState(v)) {
					// On entry with subMode 3 or 4 the Progress sim and script buffers are
					// dropped.
					if (subMode == 3 || subMode == 4) {
						Progress.simData = null;
						Progress.scriptData = null;
					}
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v)) {
					// Each active update scrolls up one pixel until itemCount lines plus topHeight
					// and a 5-pixel margin fit within 90 pixels, then launchSelected runs. With 10
					// lines of 12 pixels and topHeight 20 the sum starts at 145, so 55 updates
					// pass first. While paused the offset holds, but a block that already fits
					// still launches.
					if (q == 17) {
						if (itemCount * lineHeight + topHeight + 5
								+ scrollYOffset > 90) {
							if (!paused)
								scrollYOffset--;
						} else
							launchSelected();
					}
					scrollList();
					game.setFlag((byte) 0, true);
					break;
				}
				// Leaving this state frees the images loaded under these keys.
				if (Bootstrap.isExitState(v)) {
					dragDir = 0;
					scrollOffset = 0;
					game.removeImage("Unit_Selection");
					game.removeImage("Bounding_Box");
					game.removeImage("Control_Grp_Display");
					game.removeImage("Avatar");
					game.removeImage("Info_Panel");
					game.removeImage("Multiple_units");
					game.removeImage("Mini_Map");
					game.removeImage("Amt_of_Resources");
					game.removeImage("Population");
					game.removeImage("Build_Menu_Basic");
					game.removeImage("Build_Menu");
					game.removeImage("ui_ava1");
					game.removeImage("ui_ava2");
					game.removeImage("bounding_box");
				}
				break;
			case 30:

				if (Bootstrap.isEnterState(v)) {
					title = StringTable.getString(tabIds[difficultyState[1]]);
					subMode = 1;
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v)) {
					scrollList();
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isExitState(v)) {
					dragDir = 0;
					scrollOffset = 0;
				}
				break;
			case 29:

				// Only the window start is reset, so the row inside the window is kept from the
				// previous visit.
				if (Bootstrap.isEnterState(v)) {
					difficultyNames = new String[6];
					difficultyNames[0] = StringTable.getString(4);
					difficultyNames[1] = StringTable.getString(5);
					difficultyNames[2] = StringTable.getString(6);
					difficultyNames[3] = StringTable.getString(7);
					difficultyNames[4] = StringTable.getString(8);
					difficultyNames[5] = StringTable.getString(9);
					difficultyState[0] = 0;
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v))
					game.setFlag((byte) 0, true);
				break;
			case 27:
				// Entering the main menu resets the chapter highlight, stage and
				// MapScreen.screenType.
				if (Bootstrap.isEnterState(v)) {
					levelIndex = 0;
					MapScreen.screenType = 0;
					stage = 0;
					game.setFlag((byte) 0, true);
					game.setFlag((byte) 4, true);
					break;
				}
				if (Bootstrap.isActiveState(v))
					game.setFlag((byte) 0, true);
				break;
			case 20:
				// lastKey survives only in phases 1 and 4, and phase 3 does not restart the launch
				// counter. Phase 3 also keeps the cursor when a side is already chosen, so coming
				// back from state 49 shows that side.
				if (Bootstrap.isEnterState(v)) {
					if (phase != 4 && phase != 1)
						lastKey = null;
					if (phase != 3)
						launchStep = 0;
					if (phase == 3) {
						SessionState.labelFirst = StringTable.getString(26);
						if (SessionState.playerSide == -1) {
							skirmishState[1] = 0;
							skirmishState[0] = 0;
						}
					} else {
						skirmishState[1] = 0;
						skirmishState[0] = 0;
					}

					game.setFlag((byte) 0, true);
					break;
				}

				if (Bootstrap.isActiveState(v)) {
					advanceFrame();
					// skirmish start runs in steps, one per update, then waits out the remaining steps one second each
					if (phase == 3 && launchStep != -1) {
						// Step 0 freezes difficulty into pendingDifficulty and reads the .sim file
						// named after the chosen map.
						if (launchStep == 0) {
							MapScreen.busy = true;
							pendingDifficulty = (byte) difficulty;
							Progress.simData = readResource("/res/skirmish/"
									+ SessionState.labelSecond + ".sim");
							GameFlow.load();
							launchStep = 1;
							stepStartMillis = System.currentTimeMillis();
							break;
						}
						if (launchStep == 1) {
							Progress.getInstance().start((byte) 1);
							launchStep = 2;
							stepStartMillis = System.currentTimeMillis();
							break;
						}
						if (launchStep == 2) {
							SessionState.getInstance().getDataStore()
									.setInt(1, 3, SessionState.playerSide);
							SessionState.getInstance().getDataStore()
									.setInt(1, 4, SessionState.mode);
							SessionState.getInstance().getDataStore()
									.setObject(0, 1, StringTable.getString(25));
							SessionState.getInstance().getDataStore()
									.setObject(0, 0, StringTable.getString(26));
							Progress.getInstance().world.actions.loadScript(
									pendingDifficulty, SessionState.labelSecond);
							launchStep = 3;
							stepStartMillis = System.currentTimeMillis();
							break;
						}
						// The timed steps 3, 4 and 5 put at least three seconds between the script
						// load and state 13. Once step 6 is reached, state 13 is requested on
						// every active update.
						if (launchStep <= 5) {
							long now;
							if ((now = System.currentTimeMillis()) - stepStartMillis >= 1000L) {
								launchStep++;
								stepStartMillis = now;
							}
							break;
						}
						if (launchStep == 6)
							game.notifyState((byte) 13);
					}
				}
				break;

			case 25:

				if (Bootstrap.isEnterState(v)) {
					game.setFlag((byte) 0, true);
					break;
				}
				if (!Bootstrap.isActiveState(v)) {
				}
				break;

			case 19:

				if (Bootstrap.isEnterState(v)) {
					if (phase == 3) {
						// If an image fails to load, the partial table is dropped, cachedEntries
						// stays null, entries is set to null for this visit, and the build runs
						// again on the next entry.
						if (cachedEntries == null)
							try {
								Object[][] obj = new Object[6][5];
								for (int i = 0; i < 6; i++) {
									obj[i][1] = MapData.mapNames[i];
									obj[i][2] = StringTable
											.getString(MapData.set1[i]);
									obj[i][3] = "";
									obj[i][4] = StringTable
											.getString(MapData.set2[i]);
									obj[i][0] = Image
											.createImage("/res/skirmish/"
													+ MapData.mapImages[i]);
								}

								cachedEntries = obj;
							} catch (IOException e) {
								e.printStackTrace();
							}
						entries = cachedEntries;
					}
					listState[1] = 0;
					listState[0] = 0;
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v)) {
					scrollList();
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isExitState(v))
					scrollOffset = 0;
				break;
			case 49:

				if (Bootstrap.isEnterState(v)) {
					// Three option names in phase 3 and two otherwise; the key handler for state
					// 49 maps the rows to difficulty values.
					if (phase == 3)
						optionNames = new String[] { StringTable.getString(27),
								StringTable.getString(28),
								StringTable.getString(29) };
					else
						optionNames = new String[] { StringTable.getString(27),
								StringTable.getString(29) };
					optionState[1] = 0;
					optionState[0] = 0;
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v))
					game.setFlag((byte) 0, true);
				break;
			case 28:

				if (Bootstrap.isEnterState(v)) {
					setStatusText(SoundPlayer.isMusicEnabled());
					break;
				}
				if (Bootstrap.isActiveState(v))
					game.setFlag((byte) 0, true);
				break;
			case 44:

				if (!Bootstrap.isEnterState(v) && !Bootstrap.isActiveState(v)) {
				}
				break;
			case 47:

				if (!Bootstrap.isEnterState(v) && !Bootstrap.isActiveState(v)) {
				}
				break;
			case 40:

				if (Bootstrap.isEnterState(v)) {
					showExtra = false;
					game.setFlag((byte) 0, true);
					break;
				}
				if (!Bootstrap.isActiveState(v)) {
				}
				break;

			case 39:

				if (!Bootstrap.isEnterState(v) && Bootstrap.isActiveState(v)) {
					phase = 3;
					game.notifyState((byte) 20);
				}
				break;

			case 38:

				if (Bootstrap.isEnterState(v)) {
					game.setFlag((byte) 0, true);
					GameFlow.reset();
					ScreenManager.reset();
					RegisterFile r = SessionState.getInstance()
							.getDataStore();
					// resultWon changes only when the game is over, and it is true only when
					// register (3, 20) equals detectMode() and is 1 or 2.
					if (SessionState.getGameOver() != 0) {
						if (r.getInt(3, 20) == 1
								&& SessionState.detectMode() == 1)
							resultWon = true;
						else if (r.getInt(3, 20) == 2
								&& SessionState.detectMode() == 2)
							resultWon = true;
						else
							resultWon = false;
					}
					// Register (1, 19) holds seconds: 125 becomes 2 minutes and 5 seconds.
					int totalSeconds = r.getInt(1, 19);
					resultMinutes = totalSeconds / 60;
					resultSeconds = totalSeconds % 60;
					// Scores are stored per side, and playerIdx picks the player's column, so each
					// row reads player, marker, opponent. With detectMode() 2, playerIdx is 1 and
					// opponentIdx 0. names[1] is left null.
					int playerIdx = SessionState.detectMode() - 1;
					int opponentIdx = playerIdx == 0 ? 1 : 0;
					String[] names = new String[3];
					names[0] = SessionState.getLabelFirst(playerIdx + 1);
					names[2] = SessionState.getLabelFirst(opponentIdx + 1);
					resultNames = names;
					String[][] values = new String[6][2];
					values[0][0] = String.valueOf(r.getInt(1, 17));
					values[0][1] = String.valueOf(r.getInt(1, 18));
					values[1][0] = String.valueOf(r.getInt(1, 13));
					values[1][1] = String.valueOf(r.getInt(1, 14));
					values[2][0] = String.valueOf(r.getInt(1, 11));
					values[2][1] = String.valueOf(r.getInt(1, 12));
					resultRows = new Object[3][3];
					Image marker = game.getImage("ui_result");
					resultRows[0] = new Object[] { values[0][playerIdx],
							marker, values[0][opponentIdx] };
					resultRows[1] = new Object[] { values[1][playerIdx],
							marker, values[1][opponentIdx] };
					resultRows[2] = new Object[] { values[2][playerIdx],
							marker, values[2][opponentIdx] };
					break;
				}
				// The session is reset when this state exits.
				if (!Bootstrap.isActiveState(v) && Bootstrap.isExitState(v))
					SessionState.reset();
				break;

			case 53:

				if (Bootstrap.isEnterState(v)) {
					listCursor = 0;
					mapState[1] = 0;
					mapState[0] = 0;
					subMode = 3;
					// Only unlocked missions are listed: a sequence of 5 with savedLevel 2 gives 3
					// names.
					campaignNames = new String[MapData.sequences[chapterIndex].length > savedLevel + 1 ? savedLevel + 1
							: MapData.sequences[chapterIndex].length];
					for (int i = 0; i < campaignNames.length; i++)
						campaignNames[i] = StringTable
								.getString(MapData.group2[MapData.sequences[chapterIndex][i]]);
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v))
					game.setFlag((byte) 0, true);
				break;

			case 52:

				if (Bootstrap.isEnterState(v)) {
					MapScreen.screenType = 2;
					byte[] saved;
					int loaded;
					// Slot 0 holds the chapter in byte 0 and the mission in byte 1.
					if ((saved = SaveStore.load(0)) != null) {
						savedChapter = saved[0];
						savedLevel = saved[1];
						loaded = 1;
					} else {
						loaded = 0;
					}
					// Without a save, the current values (0 and 0 at first) are written through
					// saveProgress, which creates the slot.
					if (loaded == 0)
						saveProgress(savedChapter, savedLevel);
					// At most two chapters are listed: savedChapter 0 shows one, and 1 or more
					// shows two.
					levelNames = new String[2 > savedChapter + 1 ? savedChapter + 1 : 2];
					for (int i = 0; i < levelNames.length; i++)
						levelNames[i] = StringTable.getString(MapData.group1[i]);
					game.setFlag((byte) 0, true);
					break;
				}
				if (Bootstrap.isActiveState(v))
					game.setFlag((byte) 0, true);
				break;

			case 57:
				if (Bootstrap.isEnterState(v)) {
					game.setFlag((byte) 0, true);
					break;
				}
				if (!Bootstrap.isActiveState(v)) {
				}
				break;
		}

		if (s.enabled)
			return false;
		return true;
	}

	/**
	 * Rebuilds infoLines as one line: string 30, a space, then string 31 when music is on or 32
	 * when it is off.
	 */
	private void setStatusText(boolean enabled) {
		String line = StringTable.getString(30) + " "
				+ (enabled ? StringTable.getString(31) : StringTable.getString(32));
		infoLines = new String[] { line };
		game.setFlag((byte) 0, true);
	}

	/**
	 * Every second call moves animFrame one step through 0, 1, 2, 3 and sets flag 0; tickCounter
	 * counts the calls in between.
	 */
	public static void advanceFrame() {

		if (++tickCounter >= 2) {
			animFrame = ++animFrame % 4;
			game.setFlag((byte) 0, true);
			tickCounter = 0;
		}
	}

	/**
	 * Matches v against column 1 of each row and gives null when no row matches; v must not be
	 * null.
	 */
	public static Object[] findEntry(String v) {
		for (int i = 0; i < entries.length; i++)
			if (v.equals(entries[i][1]))
				return entries[i];

		return null;
	}

	/**
	 * Frees the shared result and frame images plus any images named by resKey and extraResKey,
	 * and drops bgImage.
	 */
	public static void releaseImages() {
		game.removeImage("ui_result");
		game.removeImage("ui_mapicoframe");
		game.removeImage("ui_header_SP");
		game.removeImage("ui_btmL");
		game.removeImage("ui_btmR");
		if (resKey != null)
			game.removeImage(resKey);
		if (extraResKey != null)
			game.removeImage(extraResKey);
		bgImage = null;
	}

	/**
	 * Only moves the save forward: with (1, 3) saved, (1, 2) and (0, 9) change nothing, while (1,
	 * 3) or (1, 4) are written. Chapters 2 and above are never stored. Each value is cast to one
	 * byte in slot 0, and the result is true in every case.
	 */
	public static boolean saveProgress(int chapterIndex, int levelIndex) {
		if (chapterIndex >= 2)
			return true;
		if (chapterIndex < savedChapter)
			return true;
		if (chapterIndex == savedChapter && levelIndex < savedLevel)
			return true;
		savedChapter = chapterIndex;
		savedLevel = levelIndex;
		byte[] s = new byte[2];
		s[0] = (byte) savedChapter;
		s[1] = (byte) savedLevel;
		SaveStore.save(0, s);
		return true;
	}

	/**
	 * With x -1 the next mission is chosen. For a chapter not beyond savedChapter it is
	 * missionIndex + 1 when one exists, and otherwise missionIndex again; for a later chapter it
	 * is savedLevel. An x past the chapter's sequence clears the session and returns to state 52.
	 * Otherwise the mission and its title are set and state 17 opens, and a true reset clears the
	 * session after that notification.
	 */
	public static void openMission(boolean reset, int x) {
		if (x == -1) {
			if (chapterIndex <= savedChapter) {
				x = missionIndex;
				if (chapterIndex <= savedChapter
						&& MapData.sequences[chapterIndex].length > (x + 1)) {
					missionIndex = x + 1;
					x++;
				}
				if (x >= MapData.sequences[chapterIndex].length) {
					game.notifyState((byte) 52);
					GameFlow.reset();
					ScreenManager.reset();
					GameFlow.clearSession();
					return;
				}
			} else {
				x = savedLevel;
			}
		}
		if (x >= MapData.sequences[chapterIndex].length) {
			game.notifyState((byte) 52);
			GameFlow.reset();
			ScreenManager.reset();
			GameFlow.clearSession();
			return;
		}
		missionIndex = x;
		subMode = 3;
		title = StringTable
				.getString(MapData.group3[MapData.sequences[chapterIndex][missionIndex]]);
		game.notifyState((byte) 17);
		if (reset) {
			GameFlow.reset();
			ScreenManager.reset();
			GameFlow.clearSession();
		}
		MapScreen.screenType = 2;
	}

	/**
	 * Copies the resource into memory in 512-byte reads until read returns 0 or -1. On IOException
	 * it prints the trace and returns null. The path is resolved through the scene's class, so a
	 * leading '/' starts at the root of the application's resources.
	 */
	public static byte[] readResource(String pathx) {
		try {
			InputStream input = ((Bootstrap) GameCanvas.scene).getClass()
					.getResourceAsStream(pathx);
			ByteArrayOutputStream mem = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[512];
			int l;
			while ((l = input.read(buf)) > 0)
				mem.write(buf, 0, l);
			input.close();
			byte[] bytes;
			return bytes = mem.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final void onResume(byte v) {
		paused = false;
		// GameFlow.paused follows this screen's pause only for v 13 while Progress.gameType is 1.
		if (v == 13 && Progress.gameType == 1) {
			GameFlow.paused = false;
		}
		game.setFlag((byte) 0, true);
		game.setFlag((byte) 4, true);
		MIDlet.screen.repaint();
	}

	/**
	 * Clearing dragDir means no scroll carries on after resume until a key is pressed again.
	 */
	public void onPause(byte v) {
		paused = true;
		dragDir = 0;
		if (v == 13 && Progress.gameType == 1) {
			GameFlow.paused = true;
		}
	}

	/**
	 * clipBottom becomes x2 and clipTop 0; drawWrappedSegment skips lines outside that band.
	 */
	public static void setClip(int x, int x2) {
		clipTop = 0;
		clipBottom = x2;
	}

	public static void drawMarkup(Graphics g, String s, int startX, int startY) {
		drawMarkupAt(g, s, startX, startY, true);
	}// drawMarkup(). renders <!tags>text</> markup: colour letters O Y R G B W, styles b i u, I for an inline image; | breaks a line.

	/**
	 * Text outside tags is drawn in textColor with the plain font, and each tagged span in its
	 * tag's colour with a cached font of its styles: "Hi <!b>there</> all" draws "Hi " plain,
	 * "there" bold and " all" plain. The pen position is static, so wrapping continues across
	 * spans. With bDraw true, layout runs to the end even below the clip, so measureTextHeight
	 * then covers the whole text.
	 */
	public static void drawMarkupAt(Graphics g, String markup, int startX,
			int startY, boolean bDraw) {
		int savedColor = g.getColor();
		int start = 0;
		// originY keeps the starting y for measureTextHeight().
		originY = startY;
		textX = startX;
		textY = startY;
		textStartX = startX;

		int i;
		while ((i = markup.indexOf("<!", start)) != -1) {
			g.setColor(textColor);

			// without bDraw, drawing stops at the first line below the clip
			if (i - start > 0
					&& drawWrappedSegment(g, font, markup, start, i - start, bDraw)
					&& !bDraw)
				return;

			// A tag runs from "<!" to the next ">", and its content ends at the next "</>".
			// Afterwards start skips the three characters of "</>".
			int contentEnd = markup.indexOf(">", i + 2);
			String tag = markup.substring(i + 2, contentEnd);
			Graphics gfx = g;
			imageInline = false;
			if (tag.indexOf(73) != -1)
				imageInline = true;

			// Colour letters are tested in a fixed order and the first one present wins; a tag
			// with none keeps textColor.
			if (tag.indexOf(79) != -1) {
				gfx.setColor(-26368);
			} else if (tag.indexOf(89) != -1) {
				gfx.setColor(-4523);
			} else if (tag.indexOf(82) != -1) {
				gfx.setColor(-52429);
			} else if (tag.indexOf(71) != -1) {
				gfx.setColor(-16711817);
			} else if (tag.indexOf(66) != -1) {
				gfx.setColor(-16776961);
			} else if (tag.indexOf(87) != -1) {
				gfx.setColor(-1);
			}

			int flags = 0;
			if (tag.indexOf('b') != -1)
				flags = Font.STYLE_BOLD;
			if (tag.indexOf('i') != -1)
				flags |= Font.STYLE_ITALIC;
			if (tag.indexOf('u') != -1)
				flags |= Font.STYLE_UNDERLINED;

			Font segmentFont;
			Object cached;
			// Integer keys with equal flags compare equal in the Hashtable, so the lookup finds
			// the font created for an earlier tag.
			if ((cached = fontCache.get(new Integer(flags))) == null) {
				segmentFont = Font.getFont(Font.FACE_SYSTEM, flags,
						Font.SIZE_SMALL);
				fontCache.put(new Integer(flags), segmentFont);
			} else {
				segmentFont = (Font) cached;
			}

			int contentStart = contentEnd + 1;
			int closeTag = markup.indexOf("</>", contentStart);
			// The tag content is the image name. The pen drops one line, the image is drawn
			// centred across TextLayout.viewWidth, and the next text starts at the left margin
			// below it.
			if (imageInline) {
				Image icon = game.getImage(markup.substring(contentStart,
						closeTag));
				textY += segmentFont.getHeight();
				g.drawImage(icon, (TextLayout.viewWidth - icon.getWidth()) / 2,
						textY, 0);
				textX = textStartX;
				textY += icon.getHeight();
			} else if (drawWrappedSegment(g, segmentFont, markup, contentStart,
					closeTag - contentStart, bDraw) && !bDraw) {
				return;
			}

			start = closeTag + 3;
			g.setColor(savedColor);
		}

		// Text after the last tag uses the plain font.
		if (start < markup.length()) {
			Font segmentFont = font;
			g.setColor(textColor);

			drawWrappedSegment(g, segmentFont, markup, start, markup.length() - start, bDraw);
		}

		g.setColor(savedColor);
	}

	// returns true once text runs below the clip bottom
	private static boolean drawWrappedSegment(Graphics g, Font f, String s,
			int i, int n, boolean bDraw) {
		// lineH keeps the height of the latest font used, which measureTextHeight adds for the
		// final line.
		g.setFont(f);
		lineH = f.getHeight();

		int lbound = i;
		int spaceW = f.charWidth(' ');
		boolean bFloating = false;

		int delimC;
		// Each '|' ends a line. The text before it is drawn by a recursive call whose range stops
		// at that '|', so that call finds no further break, and the pen then moves to the start of
		// the next line.
		while ((delimC = s.indexOf("|", lbound)) != -1 && delimC >= lbound
				&& delimC < i + n) {
			if (drawWrappedSegment(g, f, s, lbound, delimC - lbound, bDraw)
					&& !bDraw)
				return true;

			textX = textStartX;
			textY += f.getHeight();
			lbound = delimC + 1;
			bFloating = true;
		}

		if (bFloating) {
			if (lbound < i + n
					&& drawWrappedSegment(g, f, s, lbound, n + i - lbound, bDraw)
					&& !bDraw)
				return true;
			return false;
		}

		// The next break is the next space or the next '.', whichever comes first. A '.' is drawn
		// together with the piece before it.
		int leftEdge = s.indexOf(" ", lbound);
		int rightEdge = s.indexOf(".", lbound);
		int lineC;
		// When only one of the two is found, Math.max picks it, and -1 from both means no break is
		// left.
		if ((leftEdge != -1) && (rightEdge != -1)) {
			lineC = Math.min(leftEdge, rightEdge);
		} else {
			lineC = Math.max(leftEdge, rightEdge);
		}

		// In "Go now." from 0, the first break is the space at 2, so "Go" is drawn and then the
		// space. The next break is the '.' at 6, so "now." is drawn as one piece and the scan ends
		// past it.
		while ((lbound < i + n) && (lineC != -1) && (lineC < i + n)) {
			char lineB = s.charAt(lineC);
			int pixelBound = f.substringWidth(s, lbound, lineC - lbound);

			if (lineB == '.') {
				pixelBound += f.charWidth('.');
				lineC++;
			}

			// A piece wider than the room left before viewWidth - 8 starts a new line, and a
			// single piece wider than a whole line is still drawn unbroken.
			if (textX + pixelBound > TextLayout.viewWidth - 8) {
				textX = textStartX;
				textY += f.getHeight();
			}

			if (textY <= clipBottom) {
				if (textY >= clipTop)
					g.drawSubstring(s, lbound, lineC - lbound, textX, textY, 0);
			} else if (!bDraw) {
				return true;
			}

			textX += pixelBound;

			// A space is drawn and advances the pen only when the pen is past the left margin, so
			// wrapped lines do not start with a space.
			if (lineB == ' ') {
				if (textX + spaceW > TextLayout.viewWidth - 8) {
					textX = textStartX;
					textY += f.getHeight();
				}

				if (textY <= clipBottom) {
					if (textY >= clipTop && textX > textStartX) {
						g.drawChar(lineB, textX, textY, 0);
					}
				} else if (!bDraw) {
					return true;
				}

				if (textX > textStartX) {
					textX += spaceW;
				}
				lineC++;
			}

			lbound = lineC;
			leftEdge = s.indexOf(" ", lbound);
			rightEdge = s.indexOf(".", lbound);

			if ((leftEdge != -1) && (rightEdge != -1)) {
				lineC = Math.min(leftEdge, rightEdge);
			} else {
				lineC = Math.max(leftEdge, rightEdge);
			}

		}

		// The tail after the last space or '.' gets the same wrap and clip checks.
		if (lbound < i + n) {
			int width = f.substringWidth(s, lbound, i + n - lbound);
			if (textX + width > TextLayout.viewWidth - 8) {
				int avail = TextLayout.viewWidth - 8;
				textX = textStartX;
				textY += f.getHeight();
			}

			if (textY <= clipBottom) {
				if (textY >= clipTop)
					g.drawSubstring(s, lbound, i + n - lbound, textX, textY, 0);
			} else if (!bDraw) {
				return true;
			}
			textX += width;
		}
		return false;
	}// drawWrappedSegment

	/**
	 * Starting at y 10 with 12-pixel lines, three lines leave textY at 34, giving 34 - 10 + 12 =
	 * 36.
	 */
	public static int measureTextHeight() {
		return textY - originY + lineH;
	}// measureTextHeight(). returns total pixel height consumed by markup text.

}
