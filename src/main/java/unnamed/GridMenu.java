/*
 * Shows a full-screen map overlay and an always-drawn minimap, and lets the player move the camera
 * to one ninth of the map. The static sizes and frame images are filled in by advanceStage during
 * loading and are shared by every instance. The constructor reads those sizes to place the map, so
 * loading has to finish before construction. onEnter opens the overlay (state 1) and makes it the
 * current screen; canUpdate reads keys only while it is open, moves the camera and cursor to the
 * chosen ninth, then calls onExit, which closes the overlay and restores the previous screen.
 */
package unnamed;

import core.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu extends Widget {

    /**
     * 0 while closed and 1 while the overlay is open. canUpdate and most of paint act only in
     * state 1.
     */
    private int state = 0;
    /**
     * Scaled map size in pixels, at four pixels per tile: for example, 60 columns give 240. These
     * first values read GameView when the class loads, and advanceStage stage 0 recomputes them
     * for the current board.
     */
    private static int mapWidth = GameView.getInstance().columns << 2;
    private static int mapHeight = GameView.getInstance().rows << 2;
    /**
     * One third of the scaled map. It is the size of one grid cell and, together with boxHeight,
     * of the camera rectangle.
     */
    private static int cellWidth = (GameView.getInstance().columns << 2) / 3;
    /**
     * Height of the camera rectangle on the scaled map: the view height divided by 4. This matches
     * the cameraX >> 2 and cameraY >> 2 scale that paint uses.
     */
    private static int boxHeight = GameView.getInstance().viewHeight >> 2;
    private static int cellHeight = (GameView.getInstance().rows << 2) / 3;
    private static Image picBG;
    private static Image rightImage;
    private static Image leftImage;
    private static Image bottomImage;
    /**
     * topHeight through rightOffset are taken from the frame images in advanceStage stage 10 and
     * stay 0 until then.
     */
    private static int topHeight;
    private static int topWidth;
    private static int sideHeight;
    private static int sideWidth;
    private static int rightOffset;
    /**
     * Top-left corner of the scaled map, set by the constructor just inside the frame border.
     */
    private static int mapX;
    private static int mapY;
    private static int frameColor = 16763904;
    private GameView gameBoard;
    /**
     * Top edge of the minimap, 50 pixels above the bottom of the screen. Its left edge is fixed at
     * 188.
     */
    private static final int PREVIEW_Y = ScreenManager.VIEW_HEIGHT - 50;
    /**
     * Camera rectangle on the minimap. advanceStage stage 0 resets its height to viewHeight >> 4,
     * the same 1/16 scale that paint applies to the camera offsets.
     */
    private static int previewBoxWidth = GameView.getInstance().columns / 3;
    private static int previewBoxHeight = GameView.getInstance().rows / 3;
    /**
     * Minimap size, at one pixel per tile.
     */
    private static int previewWidth = 1 * GameView.getInstance().columns;
    private static int previewHeight = 1 * GameView.getInstance().rows;
    /**
     * Loading step counter shared by all instances; advanceStage moves it forward and resetStage
     * rewinds it.
     */
    private static int loadStage = 0;
    /**
     * 0 when nothing is chosen, 1..9 for a chosen ninth (row by row, 1 top-left and 9
     * bottom-right), and -1 after closing with key 16.
     */
    private int selectedCell = 0;

    public GridMenu(GameView board) {
        this.gameBoard = board;
        this.stamp = 26;
        // stamp and layer act as the x and y of the frame's top-left corner in paint.
        this.layer = ScreenManager.VIEW_HEIGHT - 272 - 5;
        // Uses the static frame sizes, which are still 0 unless advanceStage reached stage 10
        // before this constructor ran.
        mapX = this.stamp + sideWidth;
        mapY = this.layer + topHeight;
    }

    /**
     * Rewinds loading, so the next advanceStage call recomputes the sizes starting again from
     * stage 0.
     */
    public static void resetStage() {
        loadStage = 0;
    }

    // Called once per loading step; returns true once the frame images are loaded.
    public static boolean advanceStage() {
        // Trace: call 1 runs stage 0 and recomputes the sizes. Calls 2..10 run stages 1..9 and
        // only count. Call 11 reaches stage 10, loads the images and returns true without
        // counting, so every later call stays at stage 10, reloads the images and returns true
        // again.
        switch (loadStage) {
            case 0:
                mapWidth = GameView.getInstance().columns << 2;
                mapHeight = GameView.getInstance().rows << 2;
                cellWidth = (GameView.getInstance().columns << 2) / 3;
                boxHeight = GameView.getInstance().viewHeight >> 2;
                cellHeight = (GameView.getInstance().rows << 2) / 3;
                previewBoxWidth = GameView.getInstance().columns / 3;
                previewBoxHeight = GameView.getInstance().viewHeight >> 4;
                previewWidth = 1 * GameView.getInstance().columns;
                previewHeight = 1 * GameView.getInstance().rows;
                break;
            case 10:
                picBG = ((Bootstrap) GameCanvas.scene).getImage("mm_top");
                leftImage = ((Bootstrap) GameCanvas.scene).getImage("mm_left");
                rightImage = ((Bootstrap) GameCanvas.scene).getImage("mm_right");
                bottomImage = ((Bootstrap) GameCanvas.scene).getImage("mm_btm");
                if (picBG != null) {
                    topHeight = picBG.getHeight();
                    topWidth = picBG.getWidth();
                }
                if (leftImage != null) {
                    sideHeight = leftImage.getHeight();
                    sideWidth = leftImage.getWidth();
                    // Places the right strip so that its right edge lines up with the right edge
                    // of the top image.
                    rightOffset = picBG.getWidth() - sideWidth;
                }
                return true;
            default:
                break;
        }
        loadStage++;
        return false;
    }

    public final void update() {
        super.update();
    }

    /**
     * Only the first matching key in the chain is handled, and every branch also needs bit 0 of
     * visible to be set. Returns true when a key was consumed.
     */
    public final boolean canUpdate(int visible) {
        boolean hit = false;
        switch (this.state) {
            case 1:
                if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(512)) {
                    hit = true;
                    selectedCell = 0;
                    this.onExit();
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(268435456)) {
                    hit = false;
                    selectedCell = 0;
                    this.onExit();
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(1024)) {
                    hit = true;
                    selectedCell = 1;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(2048)) {
                    hit = true;
                    selectedCell = 2;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(4096)) {
                    hit = true;
                    selectedCell = 3;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(8192)) {
                    hit = true;
                    selectedCell = 4;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(16384)) {
                    hit = true;
                    selectedCell = 5;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(32768)) {
                    hit = true;
                    selectedCell = 6;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(65536)) {
                    hit = true;
                    selectedCell = 7;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(131072)) {
                    hit = true;
                    selectedCell = 8;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(262144)) {
                    hit = true;
                    selectedCell = 9;
                } else if (((visible) & 1) == 1 && GameCanvas.isKeyPressed(16)
                        && MapScreen.selection.size() <= 0 && !MapScreen.selectedUnit.selected) {
                    // Closes only when nothing is selected on the map; otherwise hit stays false
                    // and key 16 is passed on.
                    this.onExit();
                    hit = true;
                    selectedCell = -1;
                }
                // No key matched, or only the close key that is passed through, so the key is left
                // for other handlers.
                if (!hit) {
                    return false;
                }
                if (hit && selectedCell > 0) {
                    // Keys 1..9 move the view to the matching ninth of the map.
                    int cell = selectedCell - 1;
                    // Example on a 60x45 board: cell 6 becomes index 5. The column is 5 % 3 * 20 =
                    // 40 and the row is 5 / 3 * 15 = 15, so the camera's top-left moves to tile
                    // (40, 15).
                    int column = cell % 3 * (GameView.getInstance().columns / 3);
                    int row = cell / 3 * (GameView.getInstance().rows / 3);
                    MapScreen.stopFollowing();
                    this.gameBoard.setCamera(column * GameView.tileWidth, row * GameView.tileHeight);
                    // Puts the cursor at the centre of the new view in world pixels.
                    // Cursor.setPosition then takes the same point in screen coordinates, world
                    // minus camera.
                    this.gameBoard.setCursor(column * GameView.tileWidth + (this.gameBoard.viewWidth >> 1),
                            row * GameView.tileHeight + (this.gameBoard.viewHeight >> 1));
                    Cursor.setPosition(GameView.cursorX - GameView.cameraX, GameView.cursorY - GameView.cameraY);
                    Cursor.setState((byte) 2);
                    this.onExit();
                }
                break;
            default:
                break;
        }
        return hit;
    }

    public final void paint(Graphics g) {
        // Anchor 20 is TOP | LEFT in MIDP Graphics. The frame pieces stack as the top, then the
        // left and right sides, then the bottom.
        if (this.state == 1) {
            if (picBG != null) {
                g.drawImage(picBG, this.stamp, this.layer, 20);
            }
            if (leftImage != null) {
                g.drawImage(leftImage, this.stamp, this.layer + topHeight, 20);
            }
            if (rightImage != null) {
                g.drawImage(rightImage, this.stamp + rightOffset, this.layer + topHeight, 20);
            }
            if (bottomImage != null) {
                g.drawImage(bottomImage, this.stamp, this.layer + topHeight + sideHeight, 20);
            }
        }
        if (this.state == 1) {
            this.gameBoard.drawScaled(g, mapX, mapY, 4, GameView.tileHeight);
        }
        // The minimap and its black backing are drawn in every state, not only while the overlay
        // is open.
        g.setColor(0);
        g.fillRect(187, PREVIEW_Y - 1, previewWidth + 3, previewHeight + 2);
        this.gameBoard.drawMinimap(g, 188, PREVIEW_Y);
        if (this.state == 1) {
            g.setColor(6710886);
            for (int i = 1; i < 3; i++) {
                // i*columns is shifted before the division, so with 60 columns the lines fall at
                // mapX + 80 and mapX + 160.
                int x = mapX + (i * GameView.getInstance().columns << 2) / 3;
                g.drawLine(x, this.layer + topHeight, x, this.layer + topHeight + sideHeight);
            }
            for (int i = 1; i < 3; i++) {
                int y = mapY + (i * GameView.getInstance().rows << 2) / 3;
                g.drawLine(this.stamp + sideWidth, y, this.stamp + topWidth - sideWidth, y);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // Fetches the labels mm1..mm9 on every paint. Anchor 40 is BOTTOM | RIGHT, so
                    // each label sits in the bottom-right corner of its cell.
                    int cell = i * 3 + j + 1;
                    int x = mapX + (j + 1) * cellWidth;
                    int y = mapY + (i + 1) * cellHeight;
                    g.drawImage(((Bootstrap) GameCanvas.scene).getImage("mm" + cell), x, y, 40);
                }
            }
            if (this.gameBoard != null) {
                // The clip keeps the camera rectangle inside the scaled map, and the camera
                // offsets are divided by 4 to match that scale.
                g.setClip(this.stamp + sideWidth - 1, this.layer + topHeight - 1, mapWidth + 3, mapHeight + 3);
                g.setColor(frameColor);
                g.drawRect(this.stamp + sideWidth + (GameView.cameraX >> 2) - 1,
                        this.layer + topHeight + (GameView.cameraY >> 2) - 1, cellWidth + 2, boxHeight + 2);
            }
        }
        if (this.gameBoard != null) {
            g.setClip(187, PREVIEW_Y - 1, previewWidth + 3, previewHeight + 3);
            g.setColor(frameColor);
            // Camera offsets are divided by 16 to match the minimap scale.
            g.drawRect(188 + (GameView.cameraX >> 4) - 1, PREVIEW_Y + (GameView.cameraY >> 4) - 1,
                    previewBoxWidth + 2, previewBoxHeight + 2);
            // Resets the clip to the whole screen so that later drawing is not cut off.
            g.setClip(0, 0, ScreenManager.VIEW_WIDTH, ScreenManager.VIEW_HEIGHT);
        }
    }

    public final void setListener(InputEvent listener) {
    }

    /**
     * Opens the overlay and makes it the current screen, unless it already is.
     */
    public final void onEnter() {
        this.state = 1;
        if (ScreenManager.getInstance() != null && ScreenManager.getInstance().current != this) {
            ScreenManager.getInstance().setCurrent(this);
        }
    }

    public final void onExit() {
        // Does nothing when the overlay is already closed, so a second call has no effect. Closing
        // deactivates the board, returns to the previous screen and asks GameView for a full
        // redraw.
        switch (this.state) {
            case 1:
                this.state = 0;
                this.gameBoard.setActive(false);
                ScreenManager.getInstance().restorePrevious();
                GameView.getInstance().redrawAll = true;
                break;
            default:
                break;
        }
    }

    /**
     * Drops the frame images. paint skips null images, and advanceStage stage 10 loads them again.
     * The size fields keep their values.
     */
    public static void releaseImages() {
        picBG = null;
        leftImage = null;
        rightImage = null;
        bottomImage = null;
    }
}
