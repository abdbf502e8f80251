/*
 * Shows a sliding command bar that holds up to ten 16x16 icons, plus a cost strip for the item
 * being looked at. loadStage must be called repeatedly after resetStage until it returns true.
 * Only then are the cut icon cells, bar images, hiddenY and bar sizes that the constructor, update
 * and paint depend on in place. The state field drives the bar: 0 lowered at baseY, 1 rising, 2
 * raised at hiddenY, 3 lowering. onEnter and onExit start the moves, and update advances them each
 * frame. While the bar is rising or raised, canUpdate turns key presses into a selection and
 * either opens the matching child widget or sends an InputEvent to listeners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandPanel extends Widget {
	/**
	 * One-based selection set by canUpdate; negative values mean no selection.
	 */
	private int selectedIndex = 1;
	public static String iconPrefix = "cmd1_";
	public static String[] iconNames;
	public static final Widget[] slots = new Widget[10];
	String[] iconKeys;
	private static Image barImage;
	private static Image toprimImage;
	private static int barHeight;
	private static int barWidth;
	private static int toprimHeight;
	/**
	 * Resting position. The bar rises to hiddenY, which is baseY minus barHeight, so hiddenY +
	 * barHeight always equals baseY.
	 */
	private static int baseY = ScreenManager.VIEW_HEIGHT - 59;
	private static int hiddenY;
	private int state = 0;
	private Image[] icons;
	private static int initStage = 0;
	/**
	 * Starts at 241 so that the first update rebuilds the slots unless the slot limit is already
	 * 241.
	 */
	private int lastLevel = 241;
	private boolean leftArrowVisible = true;
	private boolean rightArrowVisible = true;
	private static Image costIconA = null;
	private static Image costIconB = null;
	private static Image costIconC = null;
	private static boolean infoShown = false;
	public static int lastSelection = -2;
	private static int infoValue;
	private static int infoX;

	public static void resetStage() {
		initStage = 0;
	}

	/**
	 * Each call runs one stage and then increments initStage. Stages 0, 10 and 20 do work and all
	 * other values only count. Stage 20 returns true without incrementing, so a full load takes 21
	 * calls.
	 */
	public static boolean loadStage() {
		int level;
		Image img;
		switch (initStage) {
		case 0:
			// Rank count 2 or 3 picks its own icon prefix; any other count uses cmd1_.
			level = SessionState.getRankCount(SessionState.detectMode());
			switch (level) {
			case 2:
				iconPrefix = "cmd2_";
				break;
			case 3:
				iconPrefix = "cmd3_";
				break;
			default:
				iconPrefix = "cmd1_";
			}
			String prefix = iconPrefix;
			// cut the icon strip into 16x16 cells and cache each one
			if ((img = ((Bootstrap) core.GameCanvas.scene)
					.getImage(prefix)) != null) {
				int width = img.getWidth();
				// A strip 160 wide gives 10 cells. Cell i is cached as the prefix followed by i,
				// and cell 3 is drawn at x -32.
				int cellCount = width / 16;
				for (int i = 1; i <= cellCount; i++) {
					Image cell;
					Graphics graphics = (cell = Image
							.createImage(16, 16))
							.getGraphics();
					graphics.drawImage(img,
							-(i - 1 << 4),
							0, Graphics.TOP | Graphics.LEFT);
					((Bootstrap) core.GameCanvas.scene).imageCache.put(
							new StringBuffer(String.valueOf(prefix)).append(i)
									.toString(), cell);
				}
			}
			((Bootstrap) core.GameCanvas.scene).removeImage(prefix);
			// All ten slots share the same prefix array; update uses this identity to tell panels
			// built on iconNames apart.
			iconNames = (new String[] { iconPrefix, iconPrefix, iconPrefix,
					iconPrefix, iconPrefix, iconPrefix, iconPrefix, iconPrefix,
					iconPrefix, iconPrefix });
			lastSelection = -2;
			break;
		case 10:
			((Bootstrap) core.GameCanvas.scene).loadImage("cmdbar");
			((Bootstrap) core.GameCanvas.scene).loadImage("cmd_toprim");
			barImage = ((Bootstrap) core.GameCanvas.scene).getImage("cmdbar");
			toprimImage = ((Bootstrap) core.GameCanvas.scene)
					.getImage("cmd_toprim");
			toprimHeight = toprimImage.getHeight();
			// barHeight includes the top rim, so the clip and slide distance cover both images.
			barHeight = barImage.getHeight() + toprimHeight;
			barWidth = barImage.getWidth();
			hiddenY = baseY - barHeight;
			break;
		case 20:
			level = SessionState.getRankCount(SessionState
					.detectMode());
			((Bootstrap) core.GameCanvas.scene)
					.loadImage(new StringBuffer("bid").append(level).append("_1")
							.toString());
			((Bootstrap) core.GameCanvas.scene)
					.loadImage(new StringBuffer("bid").append(level).append("_2")
							.toString());
			((Bootstrap) core.GameCanvas.scene)
					.loadImage(new StringBuffer("bid").append(level).append("_3")
							.toString());
			((Bootstrap) core.GameCanvas.scene)
					.loadImage(new StringBuffer("bid").append(level).append("_4")
							.toString());
			((Bootstrap) core.GameCanvas.scene).loadImage("bid5");
			((Bootstrap) core.GameCanvas.scene).loadImage("bid6");
			((Bootstrap) core.GameCanvas.scene).loadImage("bid7");
			((Bootstrap) core.GameCanvas.scene).loadImage("btype1");
			((Bootstrap) core.GameCanvas.scene).loadImage("btype2");
			((Bootstrap) core.GameCanvas.scene).loadImage("btype4");
			((Bootstrap) core.GameCanvas.scene).loadImage("cmd_iron");
			return true;
		}
		initStage++;
		return false;
	}

	/**
	 * The keys and bounds arrays must be the same length, or rebuildIcons skips building icons.
	 * bounds holds frame numbers, not coordinates.
	 */
	public CommandPanel(int[] bounds, String[] keys, Widget[] children) {
		layer = baseY;
		stamp = 24;
		this.bounds = bounds;
		iconKeys = keys;
		rebuildIcons();
		this.children = children;
	}

	/**
	 * For each slot with a frame number above 0, uses the cached cell key+frame or cuts it from
	 * the key's strip. Strips loaded here are removed at the end; strips that were already loaded
	 * stay.
	 */
	public final void rebuildIcons() {
		Vector missing = new Vector();
		if (bounds != null && iconKeys != null && bounds.length == iconKeys.length) {
			icons = new Image[bounds.length];
			for (int i = 0; i < bounds.length; i++) {
				if (bounds[i] <= 0)
					continue;
				boolean missingFlag = true;
				Image img;
				if ((img = ((Bootstrap) core.GameCanvas.scene).getImage(
						new StringBuffer(String.valueOf(iconKeys[i])).append(
								bounds[i]).toString())) != null) {
					icons[i] = img;
					missingFlag = false;
				}

				if (missingFlag) {
					Image baseImage;
					if ((baseImage = ((Bootstrap) core.GameCanvas.scene)
							.getImage(iconKeys[i])) == null) {
						((Bootstrap) core.GameCanvas.scene).loadImage(iconKeys[i]);
						if ((baseImage = ((Bootstrap) core.GameCanvas.scene).getImage(iconKeys[i])) != null) {
							// Only strips this call had to load are recorded, so the cleanup below
							// leaves other users' images alone.
							missing.addElement(iconKeys[i]);
						}
					}
					// cut the 16x16 cell for this frame out of the strip
					if (baseImage != null) {
						Image cell;
						Graphics graphics;
						(graphics = (cell = Image
								.createImage(16, 16))
								.getGraphics())
								.drawImage(
										baseImage,
										-(bounds[i] - 1 << 4),
										0, Graphics.TOP | Graphics.LEFT);
						((Bootstrap) core.GameCanvas.scene).imageCache.put(
								new StringBuffer(String.valueOf(iconKeys[i]))
										.append(bounds[i]).toString(), cell);
						icons[i] = cell;
					}
				}
			}
		}
		for (int i = 0; i < missing.size(); i++) {
			String name = (String) missing.elementAt(i);
			((Bootstrap) core.GameCanvas.scene).removeImage(name);
		}
		missing.removeAllElements();
	}

	public final void update() {
		super.update();
		int speed;
		// The speed is the full travel over 250 ms, and it is negative because hiddenY is above
		// baseY. With barHeight 40 the speed is -160 per second, so deltaTime 50 gives a step of
		// -8.
		int step = (speed = (hiddenY - baseY) * 1000
				/ 250) * (int) deltaTime / 1000;
		switch (state) {
		case 0:
			infoShown = false;
			break;
		case 1:
			// Adding the negative step moves the bar up, and the clamp stops it exactly at
			// hiddenY.
			layer += step;
			if (layer < hiddenY) {
				layer = hiddenY;
				state = 2;
			}
			break;
		case 3:
			layer -= step;
			if (layer > baseY) {
				layer = baseY;
				state = 0;
			}
			// Marks the bar's tiles (16-pixel cells offset by the camera, one row above included)
			// as needing a redraw while the bar lowers.
			GameView.getInstance().invalidate(
					stamp + GameView.cameraX >> 4,
					(hiddenY + GameView.cameraY >> 4)
							- 1,
					stamp + barWidth + GameView.cameraX >> 4,
					hiddenY + barHeight + GameView.cameraY >> 4);
			break;
		default:
			break;
		}
		if (infoShown) {
			long time = System.currentTimeMillis();
		}
		CommandPanel panel = this;
		// Only panels sharing iconNames follow the slot limit: a change rewrites their frame
		// numbers and recuts the icons.
		if (iconKeys == iconNames
				&& panel.lastLevel != SessionState.getSlotLimit(SessionState
						.detectMode())) {
			panel.lastLevel = SessionState.getSlotLimit(SessionState
					.detectMode());
			setSlotsFromMask(panel.bounds, panel.lastLevel);
			panel.rebuildIcons();
		}
	}

	public static void clearInfo() {
		infoShown = false;
		costIconA = null;
		costIconB = null;
		infoValue = 0;
	}

	// each bit of the mask chooses between two icon frames for one slot
	public static void setSlotsFromMask(int[] arr, int mask) {
		if (arr == null || arr.length > 10)
			return;
		arr[0] = (mask & 1) == 1 ? 1 : 19;
		arr[1] = (mask & 2) == 2 ? 2 : 11;
		arr[2] = (mask & 4) == 4 ? 3 : 12;
		arr[3] = (mask & 8) == 8 ? 4 : 13;
		arr[4] = (mask & 16) == 16 ? 5 : 14;
		arr[5] = (mask & 32) == 32 ? 6 : 17;
		arr[6] = (mask & 64) == 64 ? 7 : 18;
		arr[7] = (mask & 128) == 128 ? 8 : 15;
	}

	/**
	 * Returns false when a key is left to other handlers. Bit 1 of keyMask checks presses and bit
	 * 2 checks releases. While the bar is rising or raised, any key it does not handle returns
	 * false; while it is lowered or lowering, only the two keys listed there return false.
	 */
	public final boolean canUpdate(int keyMask) {
		boolean result = true;
		boolean handled = false;
		switch (state) {
		case 2:
		case 1:
			// Keys 1024 to 262144, each double the previous, select slots 1 to 9, key 512 selects
			// 10, and the keys further down exit or clear the selection.
			if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(1024)) {
				handled = true;
				selectedIndex = 1;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(2048)) {
				handled = true;
				selectedIndex = 2;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(4096)) {
				handled = true;
				selectedIndex = 3;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(8192)) {
				handled = true;
				selectedIndex = 4;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(16384)) {
				handled = true;
				selectedIndex = 5;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(32768)) {
				handled = true;
				selectedIndex = 6;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(65536)) {
				handled = true;
				selectedIndex = 7;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(131072)) {
				handled = true;
				selectedIndex = 8;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(262144)) {
				handled = true;
				selectedIndex = 9;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(512)) {
				handled = true;
				selectedIndex = 10;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(134217728)) {
				handled = true;
				onExit();
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(524288)) {
				handled = true;
				lastSelection = -1;
				selectedIndex = -2;
				GameView.getInstance().invalidate(
						stamp + GameView.cameraX >> 4,
						(hiddenY + GameView.cameraY >> 4)
								- 1,
						stamp + barWidth + GameView.cameraX >> 4,
						hiddenY + barHeight + GameView.cameraY >> 4);
			} else if ((keyMask & 2) == 2
					&& core.GameCanvas
							.isKeyReleased(262144)) {
				handled = true;
				selectedIndex = -2;
			}
			if (!handled) {
				result = false;
			}
			break;
		case 0:
		case 3:
			if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(134217728)) {
				result = false;
			} else if ((keyMask & 1) == 1
					&& core.GameCanvas
							.isKeyPressed(268435456)) {
				result = false;
			}
			break;
		}
		if (result == false)
			return false;
		// A selection with a child widget opens that child as the only screen. Any other handled
		// key, including a cleared selection of -2, is sent to listeners as an InputEvent carrying
		// the selection and keyMask.
		if (handled && children != null) {
			int index;
			if ((index = selectedIndex - 1) >= 0 && index < children.length
					&& children[index] != null) {
				children[index].addListener(this);
				ScreenManager.getInstance().clearScreens();
				ScreenManager.getInstance().enterScreen(children[index]);
				ScreenManager.getInstance().setCurrent(children[index]);
				ScreenManager.getInstance().current.onEnter();
			} else {
				listener = new InputEvent();
				listener.command = selectedIndex;
				listener.flags = keyMask;
				notifyChildren();
			}
		}
		return true;
	}

	public final void paint(Graphics g) {
		if (leftArrowVisible) {
			g.drawImage(
					((Bootstrap) core.GameCanvas.scene)
							.getImage("btm_arrow"),
					ScreenManager.VIEW_WIDTH,
					GameScreen.counter
							+ 2, Graphics.BOTTOM
							| Graphics.RIGHT);
		}
		if (rightArrowVisible) {
			if (state == 0
					|| state == 3) {
				g.drawImage(
						((Bootstrap) core.GameCanvas.scene)
								.getImage("l_btm_arrow"),
						0,
						GameScreen.counter
								+ 2, Graphics.BOTTOM
								| Graphics.LEFT);
			} else
				g.drawImage(
						((Bootstrap) core.GameCanvas.scene)
								.getImage("l_btm_arrow2"),
						0,
						GameScreen.counter
								+ 2, Graphics.BOTTOM
								| Graphics.LEFT);
		}
		// The clip ends at baseY, so a bar resting at baseY lies wholly below it and draws
		// nothing; as it rises it is revealed from the top.
		g.setClip(stamp, hiddenY, barWidth, barHeight);
		g.drawImage(barImage, stamp, layer + toprimHeight, Graphics.TOP
				| Graphics.LEFT);
		int iconY = layer + 3
				+ toprimHeight;
		for (int i2 = 0; i2 < bounds.length; i2++) {
			// Icons are drawn only for slots 0 to 4 and 9 onward, 17 pixels apart.
			if (i2 < 5 || i2 > 8) {
				if (bounds[i2] > 0) {
					int i3 = stamp
							+ 11
							+ i2
							* 17;
					g.drawImage(icons[i2], i3, iconY, Graphics.TOP
							| Graphics.LEFT);
				}
			}
		}
		g.drawImage(toprimImage,
				stamp + 12, layer,
				Graphics.TOP | Graphics.LEFT);
		if (infoShown && costIconA != null) {
			int i2 = infoX;
			int i3 = layer + 6;
			g.drawImage(costIconA, i2, i3, Graphics.TOP | Graphics.LEFT);
			if (costIconB != null) {
				int i4 = i2 + (costIconA.getWidth() + 5);
				g.drawImage(costIconB, i4, i3, Graphics.TOP
						| Graphics.LEFT);
				// The value text starts after the second icon and a 5-pixel gap, and the third
				// icon is placed 5 pixels after the x that drawText returns.
				int i5 = i4
						+ (costIconB.getWidth()
								+ 5);
				int a1 = ScreenManager.getInstance().gameScreen
						.drawText(g, infoValue, i5, i3, "f_white");
				a1 += 5;
				g.drawImage(costIconC, a1, i3
						- 2, Graphics.TOP
						| Graphics.LEFT);
			}
		}
		g.setClip(stamp, hiddenY, barWidth, barHeight);
		// Slot labels mm1 to mm9 sit under the first nine slots and mm0 under the tenth,
		// bottom-aligned 3 pixels above the bar's lower edge.
		for (int i2 = 0; i2 < 10; i2++) {
			if (i2 == 9) {
				g.drawImage(
						((Bootstrap) core.GameCanvas.scene)
								.getImage("mm0"),
						stamp
								+ i2
								* 17
								+ 20,
						layer
								+ barHeight
								- 3,
						Graphics.BOTTOM | Graphics.LEFT);
			} else
				g.drawImage(
						((Bootstrap) core.GameCanvas.scene)
								.getImage(new StringBuffer("mm").append(
										i2 + 1).toString()),
						stamp
								+ i2
								* 17
								+ 20,
						layer
								+ barHeight
								- 3,
						Graphics.BOTTOM | Graphics.LEFT);
		}

		// The clip is reset to the full view before the fixed bottom frame images are drawn.
		g.setClip(0, 0, ScreenManager.VIEW_WIDTH, ScreenManager.VIEW_HEIGHT);
		g.drawImage(((Bootstrap) core.GameCanvas.scene).getImage("btm_C"),
				64, GameScreen.counter, Graphics.TOP
						| Graphics.LEFT);
		g.drawImage(((Bootstrap) core.GameCanvas.scene)
				.getImage("btm_L2_T"),
				15, GameScreen.baseOffset,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(((Bootstrap) core.GameCanvas.scene)
				.getImage("btm_L2_L"), 0, GameScreen.baseOffset, Graphics.TOP
				| Graphics.LEFT);
	}

	public final void setLeftArrow(boolean visible) {
		leftArrowVisible = visible;
		// Redraws the tile block at the view's bottom-right corner, where btm_arrow is drawn.
		int col = (GameView.getInstance().viewWidth + GameView.cameraX >> 4)
				- 2;
		int row = (GameView.getInstance().viewHeight + GameView.cameraY >> 4)
				- 2;
		GameView.getInstance().invalidate(col, row, col+2,
				row+2);
	}

	public final void setRightArrow(boolean visible) {
		rightArrowVisible = visible;
		// Redraws the tile block at the view's bottom-left corner, where the l_btm_arrow images
		// are drawn.
		int col = GameView.cameraX >> 4;
		int row = (GameView.getInstance().viewHeight + GameView.cameraY >> 4)
				- 2;
		GameView.getInstance().invalidate(col, row, col+2,
				row+2);
	}

	public final void setListener(InputEvent f) {
		listener = f;
		notifyChildren();
	}

	/**
	 * Starts the rise only from the lowered or lowering states; calling it again while rising or
	 * raised has no effect.
	 */
	public final void onEnter() {
		switch (state) {
		case 0:
		case 3:
			state = 1;
			break;
		}
	}

	/**
	 * Gives up input focus and drops listeners, starts the lowering move if the bar is up, redraws
	 * its area and then calls MapScreen.dispatchOrders.
	 */
	public final void onExit() {
		ScreenManager.getInstance().setCurrent(null);
		clearListeners();
		switch (state) {
		case 0:
			state = 0;
			break;
		case 1:
		case 2:
			state = 3;
			break;
		}
		GameView.getInstance().invalidate(
				stamp + GameView.cameraX >> 4,
				(hiddenY + GameView.cameraY >> 4)
						- 1,
				stamp + barWidth + GameView.cameraX >> 4,
				hiddenY + barHeight + GameView.cameraY >> 4);
		MapScreen.dispatchOrders();
	}

	/**
	 * Unlike onExit alone, this snaps the bar to baseY at once with no lowering animation.
	 */
	public final void hide() {
		onExit();
		state = 0;
		layer = baseY;
	}

	public final void release() {
		iconKeys = null;
		barImage = null;
		if (icons != null) {
			for (int i = 0; i < icons.length; i++) {
				icons[i] = null;
			}
		}
		icons = null;
		iconNames = null;
		// Removes cut cells numbered 1 to 16 under the current prefix, along with the images
		// loaded by stages 10 and 20.
		for (int i = 0; i < 16; i++) {
			((Bootstrap) core.GameCanvas.scene)
					.removeImage(new StringBuffer(String.valueOf(iconPrefix))
							.append(i + 1).toString());
		}
		((Bootstrap) core.GameCanvas.scene).removeImage("cmdbar");
		((Bootstrap) core.GameCanvas.scene).removeImage("cmd_toprim");
		((Bootstrap) core.GameCanvas.scene).removeImage("bid5");
		((Bootstrap) core.GameCanvas.scene).removeImage("bid6");
		((Bootstrap) core.GameCanvas.scene).removeImage("bid7");
		((Bootstrap) core.GameCanvas.scene).removeImage("btype1");
		((Bootstrap) core.GameCanvas.scene).removeImage("btype2");
		((Bootstrap) core.GameCanvas.scene).removeImage("btype4");
		((Bootstrap) core.GameCanvas.scene).removeImage("cmd_iron");
		int level = SessionState.getRankCount(SessionState
				.detectMode());
		((Bootstrap) core.GameCanvas.scene).removeImage(new StringBuffer(
				"bid").append(level).append("_1").toString());
		((Bootstrap) core.GameCanvas.scene).removeImage(new StringBuffer(
				"bid").append(level).append("_2").toString());
		((Bootstrap) core.GameCanvas.scene).removeImage(new StringBuffer(
				"bid").append(level).append("_3").toString());
		((Bootstrap) core.GameCanvas.scene).removeImage(new StringBuffer(
				"bid").append(level).append("_4").toString());
	}

	/**
	 * True while the bar is rising or raised, the same states in which canUpdate handles
	 * selections.
	 */
	public final boolean isActive() {
		if (state != 1
				&& state != 2)
			return false;
		return true;
	}

	/**
	 * Kind 1 shows the cost in column 6 of entry (level, index-1). Kind 2 uses column 8 of the
	 * first free slot's entry, and only when that slot is below 4. Kind 3 reads counts[14] for
	 * index 7 and counts[19] for index 5. In every other case infoValue keeps its previous value.
	 */
	public static void showInfo(byte kind, byte index) {
		long time = System.currentTimeMillis();
		infoShown = true;
		int level = SessionState.getRankCount(SessionState
				.detectMode());
		String key = null;
		String bidName = null;
		switch (kind) {
		case 1:
			key = "btype1";
			bidName = new StringBuffer("bid").append(level).append("_").append(
					index).toString();
			costIconC = ((Bootstrap) core.GameCanvas.scene)
					.getImage("cmd_iron");
			int entry;
			infoValue = UnitState.getTableValue(entry = UnitState
					.getTableEntry(level, index - 1),
					6);
			break;
		case 2:
			int freeSlot;
			if ((freeSlot = UnitMover
					.firstFreeSlot(SessionState.detectMode())) < 4) {
				infoValue = UnitState
						.getTableValue(UnitState.getTableEntry(SessionState
								.getRankCount(SessionState.detectMode()),
								freeSlot), 8);
			}
			key = "btype2";
			bidName = new StringBuffer("bid").append(index).toString();
			costIconC = ((Bootstrap) core.GameCanvas.scene)
					.getImage("cmd_iron");
			break;
		case 3:
			if (index == 7) {
				infoValue = SessionState.getInstance().getGameData().counts[14];
			} else if (index == 5) {
				infoValue = SessionState.getInstance().getGameData().counts[19];
			}
			key = "btype2";
			bidName = new StringBuffer("bid").append(index).toString();
			costIconC = ((Bootstrap) core.GameCanvas.scene)
					.getImage("cmd_iron");
			break;
		}
		costIconA = ((Bootstrap) core.GameCanvas.scene).getImage(key);
		costIconB = ((Bootstrap) core.GameCanvas.scene).getImage(bidName);
		// Allows 4 px per digit. With value 250, icons 16 wide and VIEW_WIDTH 240, the total is
		// 16+16+15+12+10 = 69 and infoX is 120-34 = 86. The 15 matches the three 5-pixel gaps
		// paint leaves.
		int textWidth = String.valueOf(infoValue).length()
				<< 2;
		int totalWidth = 0;
		if (costIconA != null && costIconB != null) {
			totalWidth = costIconA.getWidth() + costIconB.getWidth()
					+ 15 + textWidth
					+ 10;
		} else if (costIconA != null) {
			totalWidth = costIconA.getWidth();
		}
		// Centres the strip; with neither icon found the width is 0 and infoX is half the view
		// width.
		infoX = (ScreenManager.VIEW_WIDTH >> 1) - (totalWidth >> 1);
	}
}
