package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import core.GameCanvas;
import core.TextLayout;

/**
 * The map board: the camera and cursor, the tiles and their paint, the overview map, the fog of
 * war, the headquarters and nodes (capture and upgrade), and the unit board the simulation moves
 * units on. Positions are world pixels; a tile is 16 pixels square. setListener builds it for each
 * match from the map file.
 */
public final class GameView {
    private static GameView instance;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    // A node is drawn with its top rowOffset above its anchor and is 2 * cellSpan wide.
    public static int rowOffset = 16;
    public static int cellSpan = 16;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int prevCursorX;
    public static int prevCursorY;
    // Set by script op 4: the world stands still and the view takes no scrolling.
    public static boolean locked;
    // Overview dots follow the live positions while viewMode is liveMode.
    public static int liveMode = 1;
    public static int viewMode = 1;
    // A dead unit leaves the board while the active board is the playing one.
    public static int playingBoard = 1;
    public static int activeBoard = 1;
    // Walking speed of every unit, in pixels per second.
    private static final int SPEED = 40;
    // Sight of a headquarters and of a held node, in pixels.
    private static final int BASE_SIGHT = 64;

    public int columns;
    public int rows;
    public int viewWidth;
    public int viewHeight;
    public boolean redrawAll;
    // Bottom-centre anchor of each side's headquarters, -1 for none.
    public int[] boardX = {-1, -1};
    public int[] boardY = {-1, -1};
    public int cellCount;
    public int[] targetXs = new int[0];
    public int[] targetYs = new int[0];
    public int[] cellTypes = new int[0];
    public int[] cellValues = new int[0];
    // Capture rate of each node, and the signed rate in force (+ side 1, - side 2).
    public int[] speeds = new int[0];
    public int[] velocities = new int[0];
    public int[] attackTimers = new int[0];
    public int[] moveTimers = new int[0];
    // Upgrade start and end ticks of each node.
    public int[] startTimes = new int[0];
    public int[] endTimes = new int[0];
    public int[] barXs = new int[0];
    public int[] barYs = new int[0];
    public int barWidthPx = 20;
    public int barHeightPx = 3;
    // Full value of a node's capture meter.
    public int moveSpeed = 20;
    public String iconPathA;
    public String iconPathB;
    public String iconPathC;
    public String iconPathD;
    public int[] outcomes = new int[30];

    private byte[][] grid = new byte[0][];
    private byte[] passable = new byte[0];
    private Image tileset;
    // Unit board, positions in 1/256 pixel.
    private int[] posX = new int[30];
    private int[] posY = new int[30];
    private int[] destX = new int[30];
    private int[] destY = new int[30];
    private boolean[] moving = new boolean[30];
    private boolean[] onBoard = new boolean[30];
    private long[] retryAt = new long[30];
    private int[] retryX = new int[30];
    private int[] retryY = new int[30];
    private boolean[] retryForce = new boolean[30];
    private int[] markX = new int[30];
    private int[] markY = new int[30];
    // Fog: tiles each side sees, and the grids the running pass builds.
    private boolean[][] seen = new boolean[2][0];
    private boolean[][] seeing = new boolean[2][0];
    private boolean fogUpdating;
    private int[] shade;
    private long scrollStart;
    private boolean inputEnabled = true;
    private boolean frozen;
    private boolean overlay;

    private GameView() {
        viewWidth = TextLayout.viewWidth;
        viewHeight = TextLayout.viewHeight - 59;
        shade = new int[tileWidth * tileHeight];
        for (int i = 0; i < shade.length; i++) {
            shade[i] = 0x90000000;
        }
    }

    public static GameView getInstance() {
        if (instance == null) {
            instance = new GameView();
        }
        return instance;
    }

    /**
     * Builds the board of a match from the second half of its map file (see ScreenLayout).
     */
    public final void setListener(ScreenLayout layout) {
        MapLayers map = SessionState.getInstance().getGameData();
        grid = layout.rows;
        passable = layout.bytes;
        rows = grid.length;
        columns = rows > 0 ? grid[0].length : 0;
        tileset = ((Bootstrap) GameCanvas.scene).getImage(layout.label);
        cellCount = map.counts[28];
        targetXs = new int[cellCount];
        targetYs = new int[cellCount];
        for (int i = 0; i < cellCount; i++) {
            targetXs[i] = layout.values[i << 1];
            targetYs[i] = layout.values[(i << 1) + 1];
        }
        cellTypes = layout.table;
        cellValues = layout.buffer;
        speeds = new int[cellCount];
        System.arraycopy(layout.ids, 0, speeds, 0, cellCount);
        velocities = new int[cellCount];
        attackTimers = new int[cellCount];
        moveTimers = new int[cellCount];
        startTimes = new int[cellCount];
        endTimes = new int[cellCount];
        barXs = new int[cellCount];
        barYs = new int[cellCount];
        for (int i = 0; i < cellCount; i++) {
            attackTimers[i] = moveTimers[i] = Integer.MAX_VALUE;
            barXs[i] = (cellSpan << 1) - barWidthPx >> 1;
            barYs[i] = 4;
        }
        moveSpeed = barWidthPx;
        boardX = new int[]{map.counts[29], map.counts[31]};
        boardY = new int[]{map.counts[30], map.counts[32]};
        iconPathA = layout.names[0];
        iconPathB = layout.names[1];
        iconPathC = layout.names[2];
        iconPathD = layout.names[3];
        seen = new boolean[2][columns * rows];
        seeing = new boolean[2][columns * rows];
        for (int i = 0; i < 30; i++) {
            resetCell(i);
        }
        cameraX = cameraY = cursorX = cursorY = prevCursorX = prevCursorY = 0;
        locked = false;
        inputEnabled = true;
        frozen = false;
        overlay = false;
        redrawAll = true;
    }

    public final void setCamera(int x, int y) {
        cameraX = Math.max(0, Math.min(x, (columns << 4) - viewWidth));
        cameraY = Math.max(0, Math.min(y, (rows << 4) - viewHeight));
        redrawAll = true;
    }

    public final void setCursor(int x, int y) {
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        cursorX = Math.max(0, Math.min(x, (columns << 4) - 1));
        cursorY = Math.max(0, Math.min(y, (rows << 4) - 1));
    }

    public final void setScrollStart(long ms) {
        scrollStart = ms;
    }

    public final void scrollLeft() {
        scroll(-1, 0);
    }

    public final void scrollRight() {
        scroll(1, 0);
    }

    public final void scrollUp() {
        scroll(0, -1);
    }

    public final void scrollDown() {
        scroll(0, 1);
    }

    public final void stopScroll() {
        scrollStart = System.currentTimeMillis();
    }

    /**
     * Moves the cursor by a step that grows while the key is held; the camera follows once the
     * cursor comes within a tile of the view edge.
     */
    private void scroll(int dx, int dy) {
        if (locked || !inputEnabled) {
            return;
        }
        long held = System.currentTimeMillis() - scrollStart;
        int step = held > 1000L ? 12 : held > 400L ? 8 : 4;
        setCursor(cursorX + dx * step, cursorY + dy * step);
        int x = Math.min(Math.max(cameraX, cursorX + tileWidth - viewWidth), cursorX - tileWidth);
        int y = Math.min(Math.max(cameraY, cursorY + tileHeight - viewHeight), cursorY - tileHeight);
        if (x != cameraX || y != cameraY) {
            setCamera(x, y);
        }
    }

    public final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public final void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * The board is painted whole on every frame, so a marked rectangle of tiles needs no record.
     */
    public final void invalidate(int left, int top, int right, int bottom) {
    }

    public final void flush() {
        if (!frozen) {
            redrawAll = false;
        }
    }

    public final void setActive(boolean shown) {
        overlay = shown;
    }

    public final boolean isOverlayShown() {
        return overlay;
    }

    /**
     * Terrain, then the buildings, the units and the fog over the tiles the local side does not
     * see.
     */
    public final void paint(Graphics g) {
        int c0 = cameraX >> 4;
        int r0 = cameraY >> 4;
        int c1 = Math.min(columns - 1, (cameraX + viewWidth) >> 4);
        int r1 = Math.min(rows - 1, (cameraY + viewHeight) >> 4);
        int perRow = tileset != null ? Math.max(1, tileset.getWidth() >> 4) : 1;
        g.setColor(0x204020);
        g.fillRect(0, 0, viewWidth, viewHeight);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = grid[r][c] & 0xFF;
                if (tileset != null) {
                    g.drawRegion(tileset, (t % perRow) << 4, (t / perRow) << 4, tileWidth, tileHeight,
                            Sprite.TRANS_NONE, (c << 4) - cameraX, (r << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; MapScreen.buildings != null && i < MapScreen.buildings.size(); i++) {
            Unit u = (Unit) MapScreen.buildings.elementAt(i);
            if (u.spawned && (i >= 2 || isBuildingAlive(i))) {
                u.paint(g, cameraX, cameraY);
            }
        }
        for (int i = 0; MapScreen.units != null && i < MapScreen.units.size(); i++) {
            Unit u = (Unit) MapScreen.units.elementAt(i);
            if (u.spawned) {
                u.paint(g, cameraX, cameraY);
            }
        }
        int side = SessionState.detectMode() - 1;
        for (int r = r0; side >= 0 && r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                // The shade is cut to the board, which the emulator requires of drawRGB.
                int x = Math.max(0, (c << 4) - cameraX);
                int y = Math.max(0, (r << 4) - cameraY);
                int w = Math.min((c << 4) - cameraX + tileWidth, viewWidth) - x;
                int h = Math.min((r << 4) - cameraY + tileHeight, viewHeight) - y;
                if (!seen[side][r * columns + c] && w > 0 && h > 0) {
                    g.drawRGB(shade, 0, tileWidth, x, y, w, h, true);
                }
            }
        }
    }

    /**
     * The map at one pixel per tile.
     */
    public final void drawMinimap(Graphics g, int x, int y) {
        drawScaled(g, x, y, 1, tileWidth);
    }

    /**
     * The map at scale pixels per tile: ground, blocked tiles, nodes and headquarters in their
     * owner's colour, own units and the enemies the local side sees.
     */
    public final void drawScaled(Graphics g, int x, int y, int scale, int tileSize) {
        int side = SessionState.detectMode();
        g.setColor(0x205020);
        g.fillRect(x, y, columns * scale, rows * scale);
        g.setColor(0x808080);
        for (int i = 0; i < passable.length; i++) {
            if (passable[i] != 0) {
                g.fillRect(x + i % columns * scale, y + i / columns * scale, scale, scale);
            }
        }
        int dot = Math.max(2, scale);
        for (int i = 0; MapScreen.buildings != null && i < MapScreen.buildings.size(); i++) {
            int owner = CellStore.readCell(i, 0);
            int bx = i < 2 ? boardX[i] : targetXs[i - 2] + cellSpan;
            int by = i < 2 ? boardY[i] : targetYs[i - 2];
            if (bx >= 0 && (i >= 2 || isBuildingAlive(i))) {
                g.setColor(owner == 0 ? 0xFFFF00 : owner == side ? 0x00FFFF : 0xFF00FF);
                g.fillRect(x + bx * scale / tileSize - dot, y + by * scale / tileSize - dot, dot << 1, dot << 1);
            }
        }
        for (int i = 0; MapScreen.units != null && i < MapScreen.units.size(); i++) {
            if (UnitState.isActive(i)) {
                boolean own = UnitState.getOwner(i) == side;
                if (own || !isHidden(markX[i], markY[i], side)) {
                    g.setColor(own ? 0x00FF00 : 0xFF0000);
                    g.fillRect(x + markX[i] * scale / tileSize, y + markY[i] * scale / tileSize, dot, dot);
                }
            }
        }
    }

    public final void updateMinimap(int unit, int x, int y) {
        markX[unit] = x;
        markY[unit] = y;
    }

    /**
     * True when the world point is not visible to the side.
     */
    public final boolean isHidden(int x, int y, int side) {
        if (side < 1 || side > 2 || columns == 0) {
            return false;
        }
        int c = x >> 4;
        int r = y >> 4;
        return c < 0 || r < 0 || c >= columns || r >= rows || !seen[side - 1][r * columns + c];
    }

    public final boolean isRegionVisible(int x1, int y1, int x2, int y2, int side) {
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y += tileHeight) {
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x += tileWidth) {
                if (!isHidden(x, y, side)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isFogUpdating() {
        return fogUpdating;
    }

    public final void beginFogUpdate() {
        fogUpdating = true;
    }

    public final void endFogUpdate() {
        fogUpdating = false;
    }

    /**
     * Once per frame for each live unit: runs a due retry, walks the unit toward its destination,
     * stores its live position and passes it to the unit, which hides from the local side in fog.
     */
    public final void updateUnit(Unit u, boolean fogPass) {
        int i = u.level;
        long now = System.currentTimeMillis();
        if (retryAt[i] != 0L && now >= retryAt[i]) {
            retryAt[i] = 0L;
            UnitState.applyMove(i, (short) retryX[i], (short) retryY[i], retryForce[i]);
        }
        if (moving[i]) {
            int dx = destX[i] - posX[i];
            int dy = destY[i] - posY[i];
            double dist = Math.sqrt((double) dx * dx + (double) dy * dy);
            int step = (SPEED << 8) * Math.min(GameCanvas.frameMillis, 200) / 1000;
            if (dist <= step) {
                posX[i] = destX[i];
                posY[i] = destY[i];
                moving[i] = false;
            } else {
                int nx = posX[i] + (int) (dx * step / dist);
                int ny = posY[i] + (int) (dy * step / dist);
                if (isFree(nx >> 8, ny >> 8)) {
                    posX[i] = nx;
                    posY[i] = ny;
                } else if (isFree(nx >> 8, posY[i] >> 8)) {
                    posX[i] = nx;
                } else if (isFree(posX[i] >> 8, ny >> 8)) {
                    posY[i] = ny;
                } else {
                    moving[i] = false;
                }
            }
            u.setDirection(facingOf(dx, dy));
        }
        UnitState.setValue(i, 16777216, (short) getX(i));
        UnitState.setValue(i, 16777217, (short) getY(i));
        u.moveTo(getX(i), getY(i), moving[i]);
        int side = SessionState.detectMode();
        u.hidden = u.getType(i) != side && isHidden(u.x, u.y, side);
    }

    private static byte facingOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax > ay << 1) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (ay > ax << 1) {
            return (byte) (dy > 0 ? 4 : 0);
        }
        return (byte) (dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7));
    }

    /**
     * Start of a simulation pass: the sight grids are built again.
     */
    public final void clearBoard() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < seeing[s].length; i++) {
                seeing[s][i] = false;
            }
        }
    }

    public final void addUnit(int side, int x, int y, int unused1, int unused2, int typeId) {
        reveal(side, x, y, UnitState.getTableValue(typeId, 7));
    }

    /**
     * End of a simulation pass: the headquarters and the held nodes add their sight and the new
     * grids take effect; then the nodes are captured and upgraded.
     */
    public final void endPass() {
        for (int s = 1; s < 3; s++) {
            if (isBuildingAlive(s - 1) && CellStore.isValid(s - 1)) {
                reveal(s, boardX[s - 1], boardY[s - 1] - (tileHeight << 1), BASE_SIGHT);
            }
        }
        for (int n = 0; n < cellCount; n++) {
            int owner = CellStore.readCell(n + 2, 0);
            if (owner == 1 || owner == 2) {
                reveal(owner, targetXs[n] + cellSpan, targetYs[n], BASE_SIGHT);
            }
        }
        boolean[][] swap = seen;
        seen = seeing;
        seeing = swap;
        int tick = SessionState.getTotalCount();
        for (int n = 0; n < cellCount; n++) {
            captureNode(n);
            upgradeNode(n, tick);
        }
    }

    private void reveal(int side, int x, int y, int radius) {
        if (side < 1 || side > 2) {
            return;
        }
        boolean[] grid = seeing[side - 1];
        int r = radius >> 4;
        int cx = x >> 4;
        int cy = y >> 4;
        for (int row = Math.max(0, cy - r); row <= Math.min(rows - 1, cy + r); row++) {
            for (int col = Math.max(0, cx - r); col <= Math.min(columns - 1, cx + r); col++) {
                if ((col - cx) * (col - cx) + (row - cy) * (row - cy) <= r * r + r) {
                    grid[row * columns + col] = true;
                }
            }
        }
    }

    /**
     * The meter of a node moves toward the only side with units near it, else back toward its
     * owner. At the full value the side takes the node; crossing 0 makes it neutral.
     */
    private void captureNode(int n) {
        int cell = n + 2;
        int x = targetXs[n] + cellSpan;
        int y = targetYs[n];
        int near1 = 0;
        int near2 = 0;
        for (int i = 0; MapScreen.units != null && i < MapScreen.units.size(); i++) {
            if (UnitState.isActive(i) && Math.abs(UnitState.getValue(i, 16777216) - x) <= 40
                    && Math.abs(UnitState.getValue(i, 16777217) - y) <= 40) {
                if (UnitState.getOwner(i) == 1) {
                    near1++;
                } else {
                    near2++;
                }
            }
        }
        int rate = near1 > 0 && near2 == 0 ? speeds[n] : near2 > 0 && near1 == 0 ? -speeds[n] : 0;
        int meter = CellStore.readCell(cell, 3);
        int next = Math.max(-moveSpeed, Math.min(moveSpeed, meter + (rate != 0 ? rate : velocities[n])));
        CellStore.writeCell(cell, 4, (short) (rate != 0 && next != meter ? 1 : 0));
        int owner = CellStore.readCell(cell, 0);
        if (next >= moveSpeed && owner != 1) {
            setOwner(n, 1, 2, speeds[n]);
        } else if (next <= -moveSpeed && owner != 2) {
            setOwner(n, 2, 3, -speeds[n]);
        } else if (owner == 1 && next < 0 || owner == 2 && next > 0) {
            setOwner(n, 0, 4, 0);
        } else if (owner != 0 && next != meter && (owner == 1) != (next > meter)) {
            // An enemy on a node being upgraded stops the upgrade.
            if (CellStore.readCell(cell, 2) > 5) {
                CellStore.writeCell(cell, 2, (short) (owner + 1));
                CellStore.writeCell(cell, 6, (short) 0);
            }
        }
        CellStore.writeCell(cell, 3, (short) next);
    }

    private void setOwner(int n, int owner, int state, int velocity) {
        CellStore.writeCell(n + 2, 0, (short) owner);
        CellStore.writeCell(n + 2, 2, (short) state);
        CellStore.writeCell(n + 2, 6, (short) 0);
        velocities[n] = velocity;
    }

    /**
     * An upgrade started by ProductionTask fills cell 6 up to 100; at its end tick the node gains
     * a level and captures faster.
     */
    private void upgradeNode(int n, int tick) {
        int cell = n + 2;
        int state = CellStore.readCell(cell, 2);
        if (state != 6 && state != 7) {
            return;
        }
        if (tick >= endTimes[n]) {
            CellStore.writeCell(cell, 2, (short) (state - 4));
            CellStore.writeCell(cell, 6, (short) 100);
            CellStore.writeCell(cell, 7, (short) (CellStore.readCell(cell, 7) + 1));
            speeds[n] += SessionState.getInstance().getGameData().counts[39];
            velocities[n] = state == 6 ? speeds[n] : -speeds[n];
            ToastItem.show(state - 5, 2, -1, -1, -1, 7);
        } else {
            CellStore.writeCell(cell, 6, (short) ((tick - startTimes[n]) * 100 / Math.max(1, endTimes[n] - startTimes[n])));
        }
    }

    /**
     * Whether the map has headquarters i (0 side 1, 1 side 2).
     */
    public final boolean isBuildingAlive(int i) {
        return boardX[i] != -1;
    }

    // Spawn and death hooks of a unit; the board is painted whole, so nothing is kept.
    public final void markTile(int level, boolean shown) {
    }

    public final void refreshTile(int level) {
    }

    public final void clearTile(int level) {
    }

    public final int getX(int i) {
        return posX[i] >> 8;
    }

    public final int getY(int i) {
        return posY[i] >> 8;
    }

    public final int getRow(int i) {
        return getY(i) >> 4;
    }

    public final int getCol(int i) {
        return getX(i) >> 4;
    }

    /**
     * Starts unit i toward (tx, ty), clamped to the map, or toward the nearest free spot when that
     * tile is blocked or taken: 1 started, 2 no room (retried later).
     */
    public final int tryMove(int i, int x, int y, int tx, int ty, boolean force) {
        int[] spot = locate(Math.max(0, Math.min(tx, (columns << 4) - 1)),
                Math.max(0, Math.min(ty, (rows << 4) - 1)), i);
        if (spot == null) {
            return 2;
        }
        destX[i] = spot[0] << 8;
        destY[i] = spot[1] << 8;
        moving[i] = true;
        return 1;
    }

    public final void scheduleRetry(int i, int tx, int ty, int delayMs, boolean force) {
        retryAt[i] = System.currentTimeMillis() + delayMs;
        retryX[i] = tx;
        retryY[i] = ty;
        retryForce[i] = force;
    }

    // Drops a scheduled retry; the unit keeps moving.
    public final void releaseCell(int i) {
        retryAt[i] = 0L;
    }

    // Stops the unit where it stands.
    public final void placeUnit(int i) {
        moving[i] = false;
        destX[i] = posX[i];
        destY[i] = posY[i];
    }

    public final void placeUnit(int i, int unused1, int unused2, int x, int y) {
        posX[i] = destX[i] = x << 8;
        posY[i] = destY[i] = y << 8;
        moving[i] = false;
        onBoard[i] = true;
    }

    public final void clearCell(int i) {
        onBoard[i] = false;
        moving[i] = false;
        retryAt[i] = 0L;
    }

    public static boolean canMove(int i) {
        return !getInstance().moving[i];
    }

    /**
     * A free spot at or near (x, y), as {x, y}, or null.
     */
    public final int[] locateCell(int x, int y) {
        return locate(x, y, -1);
    }

    public final void resetCell(int i) {
        clearCell(i);
        posX[i] = posY[i] = destX[i] = destY[i] = 0;
    }

    public final void setEnabled(int i, boolean moving) {
        this.moving[i] = moving;
    }

    private boolean isFree(int x, int y) {
        int c = x >> 4;
        int r = y >> 4;
        return c >= 0 && r >= 0 && c < columns && r < rows && passable[r * columns + c] == 0;
    }

    /**
     * The passable tile nearest to (x, y) that no other unit stands on or walks to, searched in
     * growing squares; the point itself when its tile is free.
     */
    private int[] locate(int x, int y, int except) {
        int cx = x >> 4;
        int cy = y >> 4;
        for (int d = 0; d < 8; d++) {
            for (int r = cy - d; r <= cy + d; r++) {
                for (int c = cx - d; c <= cx + d; c++) {
                    if ((Math.abs(r - cy) == d || Math.abs(c - cx) == d) && isFree(c << 4, r << 4) && !taken(c, r, except)) {
                        return d == 0 ? new int[]{x, y} : new int[]{(c << 4) + 8, (r << 4) + 8};
                    }
                }
            }
        }
        return null;
    }

    private boolean taken(int c, int r, int except) {
        for (int j = 0; j < 30; j++) {
            if (j != except && onBoard[j] && destX[j] >> 12 == c && destY[j] >> 12 == r
                    && UnitState.isActive(j)) {
                return true;
            }
        }
        return false;
    }
}
