/*
 * Draws the in-game HUD: a bottom panel showing one unit's portrait, health and stats, a grid of
 * selected units, or the side's training queue with a progress bar, plus a top bar of counters and
 * an optional countdown timer. loadNextAssets is called repeatedly while loading, advancing
 * GameScreen.mode by one per call, and does work on every tenth value until it returns true at 60.
 * The digit frames it cuts at step 50 are what every number on screen is drawn from. setView,
 * setItems, setGroups and stop choose the panel content, and update picks a replacement when the
 * shown unit is null or in state 64. paint redraws only the regions whose dirty flags are set, and
 * release removes the loaded images and the cut digit frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.GameCanvas;
import core.TextLayout;

/**
 * Panel content and dirty flags are per instance, but layout positions and drawState are static,
 * so every instance shares them.
 */
public final class StatusHud extends GameScreen {
    /**
     * Set by setView (1), setItems (2) and stop (3); reset returns it to 0, which draws nothing in
     * the centre area.
     */
    private int panelState = 0; // 0无，1复杂物体，2队列，3训练种类
    /**
     * Static layout rows are computed when the class initialises, so TextLayout.viewHeight must
     * already be set. With height 320: bottomPanelY 267, titleY 271, iconY 297, valueY 299, labelY
     * 307, trainingRowY 283, unitRowY 293, queueRowY 303.
     */
    private static int bottomPanelY = TextLayout.viewHeight - 53;  // 内容区起始Y
    /**
     * Height of btm_C, read at step 0; the piece is drawn so that its bottom edge meets
     * bottomPanelY.
     */
    private static int centerPieceHeight; // 当前图片的高度
    /**
     * Width of btm_R2; the centre clear in paint stops this far from the right edge, so the right
     * piece, anchored bottom-right, is not overdrawn.
     */
    private static int rightPieceWidth;
    private static int rightPieceHeight; // 当前图片的高度
    private static int rightPieceHeightSaved;
    /**
     * Slide counter: setGroups sets it to 45, and update lowers it by elapsed time until it
     * reaches 33, which ends the slide.
     */
    private int hideCountdown; // 隐藏计时器
    private boolean slideActive; // 显示状态标志
    /**
     * With 300, update's step rate is 12000 / 300 = 40 per 1000 units of deltaTime.
     */
    private long animationDelay = 300L;
    private static int titleY = TextLayout.viewHeight - 80 + 31;  // 状态面板：名称文字Y位置
    /**
     * Left x of the stat block that follows the optional attack block; paint moves it to 121 for
     * heroes so the shield sits right of the attack value.
     */
    private static int iconOffsetX = 76;   // 状态面板：图标X位置
    private static int iconY;
    private static int valueY = (iconY = TextLayout.viewHeight - 80 + 57) + 2;
    private static int labelY = iconY + 10;
    private static int topBarHeight = 15;
    private static int topLeftWidth;
    private static int leftOffset;
    private static int popX;
    private static int topBarWidth;
    private static int topRightX;
    private static int topRowY = 3;
    private static boolean compactLayout = true;
    private static int trainingRowY;      // 状态面板：训练种类
    private static int unitRowY = (trainingRowY = TextLayout.viewHeight - 80 + 43) + 10;
    private static int queueRowY = TextLayout.viewHeight - 80 + 63;
    private static int timerX = 0;
    private static int timerY = 0;
    /**
     * Unit shown in the panel; in grid mode update keeps it on the first alive unit of queue.
     */
    private Unit currentItem; // 当前选中的物品
    /**
     * Units shown in grid mode; the field holds the Vector passed to setItems, so later changes to
     * that Vector appear on the next grid paint.
     */
    private Vector queue; // 物品队列
    /**
     * fullRedraw covers the frame pieces, backgroundDirty the avatar box, itemsDirty the centre
     * area, trainingDirty the queue icons and progressDirty the training bar; paint and
     * drawTraining clear each one after drawing its region.
     */
    private boolean fullRedraw = true;
    private boolean backgroundDirty = true;
    private boolean itemsDirty = true;
    private boolean trainingDirty = true;
    private boolean progressDirty = true;
    /**
     * Last copy of this side's 30-entry block of data slot 5, diffed by refreshTrainingState.
     */
    private int[] lastQueueState = new int[30];
    /**
     * lastStart, lastEnd and lastTick cache the running slot-0 job, so its bar is redrawn only
     * when one of them moves.
     */
    private int lastStart;
    private int lastEnd;
    private int lastTick;
    /**
     * Last phase of slot 0; a change forces a bar redraw.
     */
    private int lastPhase = 0;
    /**
     * Health percent last drawn under the avatar; start resets it to 0, and fullRedraw overrides
     * the comparison.
     */
    private int lastPercent = 0;


    /**
     * Follow mode read by update: 1 sliding grid, 2 instant grid, 3 single view, 0 nothing to
     * follow; it decides what replaces a dead or missing currentItem.
     */
    private static int drawState = 0;

    /**
     * Last progress percent computed by paint or drawTraining.
     */
    private static int upgradeProgress = 0;

    public StatusHud() {

        // Starting with every dirty flag set makes the first paint draw the whole panel.
        this.start();
    }

    // 加载下一个状态的资源
    public static boolean loadNextAssets() {
        // One loading step per call: only mode values 0, 10, 20, 30, 40 and 50 do work, and every
        // other value falls through to the increment, so each stage is ten calls apart. Step 60
        // returns true without incrementing, so further calls just redo the layout.
        switch (GameScreen.mode) {
            case 0:  // 加载基础面板背景
                drawState = 0;
                ((Bootstrap) GameCanvas.scene).loadImage("btm_L2_T");
                ((Bootstrap) GameCanvas.scene).loadImage("btm_L2_L");
                ((Bootstrap) GameCanvas.scene).loadImage("btm_L2_R");
                ((Bootstrap) GameCanvas.scene).loadImage("btm_R2");   // 右侧面板
                ((Bootstrap) GameCanvas.scene).loadImage("btm_C");       // 中间面板
                rightPieceWidth = ((Bootstrap) GameCanvas.scene).getImage("btm_R2").getWidth();
                // btm_C is placed with its bottom edge on bottomPanelY, so counter holds its top
                // y; for example, a height of 20 with bottomPanelY 267 gives 247.
                counter = bottomPanelY - (StatusHud.centerPieceHeight = ((Bootstrap) GameCanvas.scene).getImage("btm_C").getHeight());
                rightPieceHeight = ((Bootstrap) GameCanvas.scene).getImage("btm_R2").getHeight();
                StatusHud.rightPieceHeightSaved = StatusHud.rightPieceHeight;
                break;
            case 10:  // 加载顶部HUD
                ((Bootstrap) GameCanvas.scene).loadImage("top_L");  // 状态面板：HUD左片
                ((Bootstrap) GameCanvas.scene).loadImage("top_R");
                // Only top_L's width is kept; it places top_L to the left of popX in the
                // non-compact top bar.
                topLeftWidth = ((Bootstrap) GameCanvas.scene).getImage("top_L").getWidth();
                ((Bootstrap) GameCanvas.scene).getImage("top_R").getWidth();  // 状态面板：HUD右片
                ((Bootstrap) GameCanvas.scene).loadImage("pop");
                ((Bootstrap) GameCanvas.scene).loadImage("iron");
                ((Bootstrap) GameCanvas.scene).loadImage("f_dot");
                topBarHeight = 15;
                break;
            case 20:  // 加载图标资源
                for (int i = 0; i < 10; ++i) {
                    ((Bootstrap) GameCanvas.scene).loadImage(new StringBuffer().append("mm").append(i).toString());
                }
                ((Bootstrap) GameCanvas.scene).loadImage("icon_dmg");
                ((Bootstrap) GameCanvas.scene).loadImage("icon_shield");
                break;
            // These are the three digit sheets that step 50 slices, so this step must run first.
            case 30:  // 加载字体与计时器相关
                ((Bootstrap) GameCanvas.scene).loadImage("f_green");
                ((Bootstrap) GameCanvas.scene).loadImage("f_orange");
                ((Bootstrap) GameCanvas.scene).loadImage("f_white");
                ((Bootstrap) GameCanvas.scene).loadImage("top_timer");
                ((Bootstrap) GameCanvas.scene).loadImage("top_fac1_lng");
                ((Bootstrap) GameCanvas.scene).loadImage("top_fac2_lng");
                break;
            case 40:  // 加载空/图像资源
                ((Bootstrap) GameCanvas.scene).loadImage("emptyq");
                ((Bootstrap) GameCanvas.scene).loadImage("t_charging");
                ((Bootstrap) GameCanvas.scene).loadImage("t_training");
                ((Bootstrap) GameCanvas.scene).loadImage("t_upgrading");
                ((Bootstrap) GameCanvas.scene).loadImage("f_att");
                ((Bootstrap) GameCanvas.scene).loadImage("f_def");
                ((Bootstrap) GameCanvas.scene).loadImage("f_iron");
                ((Bootstrap) GameCanvas.scene).loadImage("f_lvl");
                break;
            // Each sheet is cut into per-glyph frames and then removed from the cache.
            case 50:  // 加载数字工具精灵表
                StatusHud.loadFrames("f_green");
                StatusHud.loadFrames("f_orange");
                StatusHud.loadFrames("f_white");
                break;
            case 60:  // 初始化布局变量
                compactLayout = true;
                if (compactLayout) {
                    // With topBarHeight 15, this is 183 + 45 + 9 = 237.
                    topBarWidth = 183 + (topBarHeight * 3) + 9;
                    leftOffset = 0;
                    // popX is 69 px left of the right edge, and topRightX works out to viewWidth +
                    // 24, e.g. 264 on a 240-wide screen.
                    topRightX = (popX = TextLayout.viewWidth - 69) + 69 + topBarHeight + 9;
                } else {
                    topBarWidth = 69 + topBarHeight + 9;
                    // Centres the counter block; on a 240-wide screen topBarWidth is 93, so popX
                    // is 120 - 46 = 74.
                    topRightX = (popX = (TextLayout.viewWidth >> 1) - (topBarWidth >> 1)) + 69 + topBarHeight + 9;
                }
                // The timer sits flush with the right edge just below the pop image, which is why
                // steps 10 and 30 must already have loaded both images.
                StatusHud.timerX = TextLayout.viewWidth - ((Bootstrap) GameCanvas.scene).getImage("top_timer").getWidth();
                StatusHud.timerY = ((Bootstrap) GameCanvas.scene).getImage("pop").getHeight();
                // The timer starts hidden; paint draws it only while enabled is true.
                StatusHud.enabled = false;
                return true;
        }
        ++GameScreen.mode;
        return false;
    }

    // 设置当前选中的物品
    private void setCurrentItem(Unit unit) {
        // Any change of item invalidates both the avatar box and the centre area, so both are
        // repainted on the next paint.
        currentItem = unit;  // 更新当前物品
        this.backgroundDirty = true;
        this.itemsDirty = true;
    }

    public final void setView(Unit unit) {
        setCurrentItem(unit);  // 设置当前物品
        StatusHud statusHud = this;
        // Starts the slide, which update ends once hideCountdown reaches 33.
        slideActive = true;
        // Mode 3 tells update to clear the panel, with no replacement, when this unit goes away.
        StatusHud.drawState = 3;
        this.panelState = 1;
    }

    public final Unit getView() {
        return this.currentItem;
    }

    // 设置物品队列
    final void setItems(Vector items, boolean instant) {
        // The first element is shown without an alive check, and a null or empty Vector leaves the
        // previous currentItem in place.
        queue = items;
        if (items != null && items.size() > 0) {
            setCurrentItem((Unit) items.elementAt(0));
        }
        this.panelState = 2;
        this.itemsDirty = true;
        // The instant path starts no slide; drawState 2 still lets update pick a new unit from the
        // queue.
        if (instant) {
            StatusHud.drawState = 2;
            return;
        }
        StatusHud statusHud = this;
        slideActive = true;
        StatusHud.drawState = 1;
    }

    // 重置面板
    final void reset() {
        // Clears the selection and the content mode and forces a full repaint; drawState and the
        // slide are left unchanged.
        currentItem = null;
        queue = null;
        this.panelState = 0;
        this.start();
    }

    // 设置队列组
    final void setGroups(int index, Vector[] groups) {
        // The slide is started here because setItems' instant path does not start one, so a group
        // switch still slides from 45 down to 33. A null group leaves the grid empty, since
        // drawQueue skips a null Vector.
        slideActive = true;
        hideCountdown = 45;
        setItems(groups[index], true);
    }

    // 加载数字工具精灵表：把整张图切成4x5的单个字符
    private static void loadFrames(String prefix) {
        // Each sheet is a strip of 4x5 glyphs laid side by side. Frame i is copied by drawing the
        // sheet shifted left by 4*i into a new 4x5 image, so i = 3 draws from x -12. Frames 0-9
        // are cached as prefix plus digit, 10 as prefix plus "plus", and 11 as prefix plus
        // "minus". If the sheet is missing, slicing is skipped but the removal below still runs.
        Image sheet;
        if ((sheet = ((Bootstrap) GameCanvas.scene).getImage(prefix)) != null) {
            for (int offset = 0; offset < 12; ++offset) {
                Image frame;
                Graphics graphics;
                (graphics = (frame = Image.createImage(4, 5)).getGraphics()).drawImage(sheet, -(offset << 2), 0, 20);
                if (offset < 10) {
                    ((Bootstrap) GameCanvas.scene).imageCache.put(new StringBuffer(String.valueOf(prefix)).append(offset).toString(), frame);
                } else if (offset == 10) {
                    ((Bootstrap) GameCanvas.scene).imageCache.put(new StringBuffer(String.valueOf(prefix)).append("plus").toString(), frame);
                } else if (offset == 11) {
                    ((Bootstrap) GameCanvas.scene).imageCache.put(new StringBuffer(String.valueOf(prefix)).append("minus").toString(), frame);
                }
            }
            // This compares references; it matches because loadNextAssets passes the literal, and
            // equal string literals are one interned object. Only the green sheet yields a slash
            // glyph, cut from x 48.
            if (prefix == "f_green") {
                Image frame;
                Graphics graphics;
                (graphics = (frame = Image.createImage(4, 5)).getGraphics()).drawImage(sheet, -48, 0, 20);
                ((Bootstrap) GameCanvas.scene).imageCache.put(new StringBuffer(String.valueOf(prefix)).append("slash").toString(), frame);
            }
        }
        ((Bootstrap) GameCanvas.scene).removeImage(prefix);
    }

    // 更新状态面板
    public final void update() {

        int step;
        boolean isEmpty;
        super.update();
        if (slideActive) {
            // Integer math: with delay 300 and deltaTime 50, the step is 40 * 50 / 1000 = 2, and
            // any deltaTime under 25 gives a step of 0.
            step = (int) (12000L / this.animationDelay) * (int) deltaTime / 1000;
            hideCountdown -= step;
            // 33 is the floor, and reaching it ends the slide; from 45 at step 2, that takes six
            // updates.
            if (hideCountdown < 33) {
                hideCountdown = 33;
                slideActive = false;
            }
        }

        // A replacement is chosen only when the shown unit is null or in state 64.
        if (isEmpty = currentItem == null || currentItem.state == 64) {
            switch (drawState) {
                case 1:
                case 2:
                    if (queue != null && queue.size() > 0) {
                        // 统计存活单位（最多数到2个），并记住第一个
                        boolean found = false;
                        // The scan stops at the second alive unit, because only none, one, or more
                        // than one matters.
                        int aliveCount = 0;
                        Unit firstAlive = null;
                        Unit unit;
                        for (int j = 0; j < queue.size(); ++j) {
                            if ((unit = (Unit) queue.elementAt(j)).alive) {
                                aliveCount++;
                                if (!found) {
                                    found = true;
                                    firstAlive = unit;
                                }
                                if (aliveCount > 1) {
                                    break;
                                }
                            }
                        }
                        // Several alive units keep grid mode on the first one. Exactly one
                        // switches to its single view, unless the training panel is open, in which
                        // case only the item changes. None clears the panel and slides.
                        if (aliveCount > 1) {
                            setCurrentItem(firstAlive);
                        } else if (aliveCount == 1) {
                            if (this.panelState != 3) {
                                // setView sets drawState 3, so the next loss clears the panel
                                // instead of searching the queue again.
                                setView(firstAlive);
                            } else {
                                setCurrentItem(firstAlive);
                            }
                        } else {
                    		setCurrentItem(null);
                            StatusHud.drawState = 0;
                            slideActive = true;
                        }
                    } else {
                    	setCurrentItem(null);
                        StatusHud.drawState = 0;
                        slideActive = true;
                    }
                    break;
                // Single view has no fallback: the item is cleared without a slide.
                case 3:
                	setCurrentItem(null);
                    StatusHud.drawState = 0;
                    break;
            }
        }
        // Grid mode repaints every frame so that the portrait health bars track damage.
        if (this.panelState == 2) {
            this.itemsDirty = true;
        }
    }

    // 绘制HUD
    public final void paint(Graphics graphics) {
        int barX;
        // Frame pieces are drawn only on a full redraw; anchor 20 is TOP|LEFT, and 40
        // (BOTTOM|RIGHT) pins btm_R2 to the screen's bottom-right corner.
        if (this.fullRedraw) {
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("btm_C"), 64, StatusHud.counter, 20);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("btm_R2"), TextLayout.viewWidth, TextLayout.viewHeight, 40);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("btm_L2_R"), 56, baseOffset + 5, 20);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("btm_L2_B"), 15, baseOffset + 48, 20);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("btm_L2_T"), 15, baseOffset, 20);
        }
        if (this.fullRedraw || this.backgroundDirty) {
            graphics.setColor(0);
            // The black box erases the old avatar; a portrait is then drawn only for a selected
            // hero that is not in state 64.
            graphics.fillRect(15, baseOffset + 8, 41, 42);
            if (currentItem != null && this.currentItem.state != 64 && this.currentItem.selected && (currentItem.isHero)) {
                Image mi = this.currentItem.getAvatarImage();
                if (mi != null) {
                    graphics.drawImage(mi, 16, TextLayout.viewHeight - 80 + 28, 20);
                }
            }
        }
        if (currentItem != null) {
            if (!this.currentItem.isOnMap()) {
                int percent;
                // The bar under the avatar is redrawn only when the percent changes or on a full
                // redraw; e.g. 74 % gives colour index 74/25 = 2 and a width of 40*74/100 = 29 px.
                if ((percent = getProgressPercent(this.currentItem)) != this.lastPercent || this.fullRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(16, TextLayout.viewHeight - 80 + 71, 40, 4);
                    this.lastPercent = percent;
                    graphics.setColor(colorForPercent(this.lastPercent));
                    int barWidth = percentOfAtLeast(this.lastPercent, 40, 0);
                    graphics.fillRect(16, TextLayout.viewHeight - 80 + 71, barWidth, 4);
                }
            } else {
                // Items on the map get no health bar, so the strip is blacked out.
                graphics.setColor(0);
                graphics.fillRect(16, TextLayout.viewHeight - 80 + 71, 40, 4);
            }
        } else if (this.backgroundDirty) {
            graphics.setColor(0);
            graphics.fillRect(16, TextLayout.viewHeight - 80 + 71, 40, 4);
        }
        // This reset must follow the null-item branch above, which still reads the flag.
        this.backgroundDirty = false;
        // The left frame piece is repainted on every frame of a slide.
        if (this.fullRedraw || slideActive) {
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("btm_L2_L"), 0, baseOffset, 20);
        }
        if (this.itemsDirty) {
            graphics.setColor(0);
            // Clears the centre between the left block and the right piece; every panel case below
            // draws onto this cleared area.
            graphics.fillRect(64, StatusHud.bottomPanelY, TextLayout.viewWidth - rightPieceWidth - 64, 53);
        }
        switch (this.panelState) {
            case 1:
                if (this.itemsDirty) {
                    if (currentItem != null && currentItem.getName() != null) {
                        if (this.currentItem.isOnMap()) {
                            // On-map items take their name colour from column 2 of their CellStore
                            // cell: one colour for 2 and 6, another for 3 and 7, and white for any
                            // other value.
                            switch (CellStore.readCell(this.currentItem.level, 2)) {
                                case 2:
                                case 6:
                                    graphics.setColor(1179528);
                                    break;
                                case 3:
                                case 7:
                                    graphics.setColor(16729156);
                                    break;
                                default:
                                    graphics.setColor(16777215);
                                    break;
                            }
                        } else {
                            graphics.setColor(16777215);
                        }
                        // Font.getFont(0, 0, 8) is the system face, plain style, small size;
                        // anchor 17 (TOP|HCENTER) centres the name on the screen.
                        graphics.setFont(Font.getFont(0, 0, 8));
                        graphics.drawString(currentItem.getName(), TextLayout.viewWidth >> 1, StatusHud.titleY, 17);
                    }
                    // Stats appear only for a selected item that is not in state 64. Icons go on
                    // the row at iconY, label images at valueY, and numbers at labelY.
                    if (currentItem != null && this.currentItem.state != 64 && this.currentItem.selected) {
                        if (this.currentItem.isHero) {
                            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("icon_dmg"), 76, StatusHud.iconY, 20);
                            // A negative value hides the attack number.
                            if (this.currentItem.getCost() > -1) {
                                graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_att"), 94, StatusHud.valueY, 20);
                                this.drawNumberAt(graphics, this.currentItem.getCost(), 94, StatusHud.labelY, "f_green");
                            }
                            // For heroes, this moves the next block right of the attack block.
                            StatusHud.iconOffsetX = 121;
                        } else {
                            StatusHud.iconOffsetX = 76;
                        }
                        if (!this.currentItem.isOnMap()) {
                            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("icon_shield"), StatusHud.iconOffsetX, StatusHud.iconY, 20);
                            if (this.currentItem.getArmor() > -1) {
                                // The number starts 16 px (icon width) plus a 2 px gap right of
                                // the icon.
                                barX = StatusHud.iconOffsetX + 16 + 2;
                                graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_def"), barX, StatusHud.valueY, 20);
                                this.drawNumberAt(graphics, this.currentItem.getArmor(), barX, StatusHud.labelY, "f_green");
                            }
                        } else if (this.currentItem.isRanged()) {
                            Image img;
                            // Ranged on-map items show the icon ending in 16 and an 80 px bar
                            // whose percent comes from column 6 of their cell, e.g. 50 fills 40
                            // px. Anchor 36 (BOTTOM|LEFT) puts the label's bottom edge 2 px above
                            // the bar.
                            if ((img = ((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(CommandPanel.iconPrefix)).append("16").toString())) != null) {
                                graphics.drawImage(img, 67, StatusHud.unitRowY, 20);
                            }
                            StatusHud.upgradeProgress = CellStore.readCell(this.currentItem.level, 6);
                            graphics.setColor(5592405);
                            graphics.fillRect(87, StatusHud.unitRowY + 8 + 2, 80, 4);
                            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("t_upgrading"), 87, StatusHud.unitRowY + 8, 36);
                            graphics.setColor(5609983);
                            int fillWidth = StatusHud.upgradeProgress * 80 / 100;
                            graphics.fillRect(87, StatusHud.unitRowY + 8 + 2, fillWidth, 4);
                        } else {
                            Image iconImage = null;
                            Image img = null;
                            String color = null;
                            // Column 1 of the cell picks the resource kind and with it the icon,
                            // label and digit colour.
                            switch (CellStore.readCell(this.currentItem.level, 1)) {
                                // Both node kinds show their yield; without an icon the paint fails.
                                case 11:
                                case 12:
                                    iconImage = ((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(CommandPanel.iconPrefix)).append("6").toString());
                                    img = ((Bootstrap) GameCanvas.scene).getImage("f_iron");
                                    color = "f_white";
                                    break;
                                default:
                                    break;
                            }
                            // The amount is read at level - 2, so level must be at least 2 here.
                            int amount = GameView.getInstance().cellValues[this.currentItem.level - 2];
                            graphics.drawImage(iconImage, StatusHud.iconOffsetX, StatusHud.iconY, 20);
                            barX = StatusHud.iconOffsetX + 16 + 2;
                            graphics.drawImage(img, barX, StatusHud.valueY, 20);
                            // 先画正负号，再画绝对值
                            barX += 5;
                            String sign;
                            // Zero is shown with a plus.
                            if (amount >= 0) {
                                sign = "plus";
                            } else {
                                sign = "minus";
                            }
                            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(color)).append(sign).toString()), barX, StatusHud.labelY, 20);
                            // Each glyph is 4 px wide plus a 1 px gap, hence the 5 px steps.
                            barX += 5;
                            this.drawNumberAt(graphics, Math.abs(amount), barX, StatusHud.labelY, color);
                            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(CommandPanel.iconPrefix)).append("16").toString()), 126, StatusHud.iconY, 20);
                            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_lvl"), 144, StatusHud.valueY, 20);
                            // The level is column 7 plus one, so a stored 0 shows as 1.
                            this.drawNumberAt(graphics, CellStore.readCell(this.currentItem.level, 7) + 1, 144, StatusHud.labelY, "f_white");
                        }
                    }
                }
                break;
            case 2:
                // The grid is drawn only when itemsDirty is set, which update does every frame in
                // grid mode.
                if (this.itemsDirty) {
                    // 显示物品队列
                    StatusHud.drawQueue(graphics, queue);
                }
                break;
            case 3:
                // Refreshing first lets the flags reflect this frame's slot data before deciding
                // whether to draw.
                refreshTrainingState();
                if (itemsDirty || trainingDirty || this.progressDirty) {
                    this.drawTraining(graphics);
                }
                break;
        }
        if (this.fullRedraw) {
            this.fullRedraw = false;
        }
        // Cleared after the switch, so every branch above saw this frame's flags.
        if (this.itemsDirty) {
            this.itemsDirty = false;
        }
        // 绘制计时器/时间格式
        if(StatusHud.enabled){

            // 剩余时间（秒）
            long remainingSeconds = (ScriptPlayer.loadThresholdKb - (ScriptPlayer.globalTimeMs>>10));
            // Remaining time is loadThresholdKb minus globalTimeMs >> 10, which divides by 1024;
            // e.g. 125 remaining gives 2 minutes 5 seconds. Negative parts clamp to 0, so -90
            // shows 0:00.
            int minutes = (int)(remainingSeconds / 60);
            int seconds = (int)(remainingSeconds % 60);
            if (minutes < 0)
            {
                minutes = 0;
            }
            if (seconds < 0)
            {
                seconds = 0;
            }
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("top_timer"), StatusHud.timerX, StatusHud.timerY, 20);
            // Minutes are right-aligned against the dot: two digits start at +5 and one digit at
            // +10, so the last digit always lands at +10.
            if(minutes >=10){
                drawNumberAt(graphics,minutes, StatusHud.timerX + 5, StatusHud.timerY + 3, "f_white");
            }else{
                drawNumberAt(graphics,minutes, StatusHud.timerX + 10 , StatusHud.timerY + 3, "f_white");
            }
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_dot"), StatusHud.timerX + 15, StatusHud.timerY + 3, 20);
            // Seconds always fill two cells: below 10, a 0 is drawn at +20 and the digit at +25,
            // so 5 shows as 05.
            if(seconds >=10){
                drawNumberAt(graphics,seconds, StatusHud.timerX + 20, StatusHud.timerY + 3, "f_white");
            }else{
                drawNumberAt(graphics,0, StatusHud.timerX + 20, StatusHud.timerY + 3, "f_white");
                drawNumberAt(graphics,seconds, StatusHud.timerX + 25, StatusHud.timerY + 3, "f_white");
            }

        }

        // Compact top bar: the getCapCount and getScoreCount values joined by a plus from x 20,
        // then at popX + 30 the countMatches / getSlotTotal pair in green.
        if (compactLayout) {
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("iron"), 0, 0, 20);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("pop"), StatusHud.popX, 0, 20);
            // drawNumberAt returns the x of the last digit, so adding 5 steps past it; 123 at x 20
            // puts digits at 20, 25 and 30 and the plus at 35.
            barX = this.drawNumberAt(graphics, SessionState.getCapCount(SessionState.detectMode()), 20, StatusHud.topRowY, "f_white") + 5;
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_whiteplus"), barX, StatusHud.topRowY, 20);
            barX += 5;
            this.drawNumberAt(graphics, SessionState.getScoreCount(SessionState.detectMode()), barX, StatusHud.topRowY, "f_white");
            barX = StatusHud.popX + 30;
            barX = this.drawNumberAt(graphics, SlotTable.countMatches(SessionState.detectMode()), barX, StatusHud.topRowY, "f_green") + 5;
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_greenslash"), barX, StatusHud.topRowY, 20);
            int slashWidth = barX + 5;
            this.drawNumberAt(graphics, SessionState.getSlotTotal(), slashWidth, StatusHud.topRowY, "f_green");
            // The rank count selects top_fac1_lng or top_fac2_lng, the only two loaded at step 30.
            int faction = SessionState.getRankCount(SessionState.detectMode());
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer("top_fac").append(faction).append("_lng").toString()), 0, 16, 20);
        } else {
            // The other layout frames the green counter with top_L to the left of popX and top_R
            // at topRightX.
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("pop"), StatusHud.popX, 0, 20);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("top_L"), StatusHud.popX - StatusHud.topLeftWidth, 0, 20);
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("top_R"), StatusHud.topRightX, 0, 20);
            barX = StatusHud.popX + StatusHud.topBarHeight + 1;
            barX = this.drawNumberAt(graphics, SlotTable.countMatches(SessionState.detectMode()), barX, StatusHud.topRowY, "f_green") + 5;
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_greenslash"), barX, StatusHud.topRowY, 20);
            barX += 5;
            this.drawNumberAt(graphics, SessionState.getSlotTotal(), barX, StatusHud.topRowY, "f_green");
        }

    }

    // 启动
    public final void start() {
        // Called by the constructor and by reset; forces every region and the training cache to
        // repaint.
        this.fullRedraw = true;
        this.itemsDirty = true;
        this.lastPercent = 0;
        this.backgroundDirty = true;
        this.resetTrainingCache();
    }

    private void resetTrainingCache() {
        this.trainingDirty = true;
        this.progressDirty = true;
        // Unless the data holds -1 at that entry, the next refreshTrainingState sees a change and
        // keeps trainingDirty set; refresh overwrites that flag, so setting it here alone would
        // not survive.
        this.lastQueueState[0] = -1;
        this.lastStart = 0;
        this.lastEnd = 0;
        this.lastTick = 0;
        this.lastPhase = 0;
    }

    private void refreshTrainingState() {
        int base;
        int tick;
        int units;
        int end;
        int start;
        int phase;
        int side = SessionState.detectMode();
        // Side 2 reads the second 30-entry block of slot 5, and every other side reads the first,
        // so slot 5 must hold at least 60 ints when side 2 is active.
        int sideBase = side == 2 ? 30 : 0;
        int[] data = (int[]) SessionState.getInstance().getDataStore().getSlot(5);
        boolean changed = false;
        for (int i = 0; i < lastQueueState.length; ++i) {
            if (data[sideBase + i] == this.lastQueueState[i]) continue;
            this.lastQueueState[i] = data[sideBase + i];
            changed = true;
        }
        // The flag is replaced rather than combined, so an earlier request survives only through
        // the lastQueueState sentinel.
        trainingDirty = changed;
        // When the queue contents change, the bar is redrawn too and its cache is zeroed.
        if (changed) {
            this.progressDirty = true;
            this.lastStart = 0;
            this.lastEnd = 0;
            this.lastTick = 0;
            return;
        }
        // Only a non-empty slot 0 is watched; its entries at +2, +3 and +4 are the start, end and
        // phase that drawTraining reads.
        if ((units = data[base = SlotTable.slotIndex(side, 0)]) > 0) {
            phase = data[base + 4];
            if (phase != lastPhase) {
                lastPhase = phase;
                lastStart = 0;
                lastEnd = 0;
                lastTick = 0;
                progressDirty = true;
                return;
            }
            // Only phase 1 is a running job, and its bar moves with getTotalCount, so any change
            // there repaints it.
            if (phase == 1) {
                start = data[base + 2];
                end = data[base + 3];
                tick = SessionState.getTotalCount();
                if (start != this.lastStart || end != this.lastEnd || tick != this.lastTick) {
                    lastStart = start;
                    lastEnd = end;
                    lastTick = tick;
                    progressDirty = true;
                }
            }
        }
    }

    public final void stop() {
        // Switches the centre area to the training queue; resetTrainingCache makes the first
        // drawTraining draw everything.
        this.panelState = 3;
        this.itemsDirty = true;
        this.resetTrainingCache();
    }

    // 计算生命百分比
    private static int getProgressPercent(Unit unit) {
        int v = 0;
        if (unit.getMaxHealth() > 0) {
            // Integer percent, e.g. 37 of 50 gives 74; a maximum of 0 or less yields 0 instead of
            // dividing by zero.
            v = unit.getHealth() * 100 / unit.getMaxHealth();
        }
        return v;
    }

    // 根据百分比获取颜色表
    private static int colorForPercent(int percent) {
        int index;
        // Each 25 points moves up one colour, clamped to the last entry: 0-24 use colors[0], and
        // 100 uses colors[4], or the last entry if colors is shorter.
        if ((index = percent / 25) > StatusHud.colors.length - 1) {
            index = StatusHud.colors.length - 1;
        }
        return StatusHud.colors[index];
    }

    private static int percentOfAtLeast(int value, int percent, int min) {
        int v;
        // Scales value by percent/100 and floors the result at min, e.g. (5, 16, 1) gives 0, which
        // is raised to 1.
        if ((v = value * percent / 100) < min) {
            v = min;
        }
        return v;
    }

    /**
     * Draws each decimal digit as the cached frame prefix plus digit, 5 px apart, and returns the
     * x of the last digit drawn, not the end, so callers add 5 to continue. Values must be
     * non-negative, since a '-' would form a key that loadFrames never stores.
     */
    private static int drawNumberDigits(Graphics graphics, int value, int x, int y, String colorPrefix, int spacing) {
        String text = Integer.toString(value);
        int result = 0;
        for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;
            result = i * 5 + x;
            graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(colorPrefix)).append(digit).toString()), result, y, 20);
        }
        return result;
    }

    private int drawNumberAt(Graphics graphics, int value, int x, int y, String colorPrefix) {
        return drawNumberDigits(graphics, value, x, y, colorPrefix, 16);
    }

    /**
     * Public entry to the same digit drawing that drawNumberAt uses.
     */
    public final int drawText(Graphics graphics, int value, int x, int y, String colorPrefix) {
        return drawNumberDigits(graphics, value, x, y, colorPrefix, 16);
    }

    // 绘制物品队列
    private static void drawQueue(Graphics graphics, Vector items) {
        // Looks at ten entries at most. Dead units are skipped without leaving a gap, so alive
        // ones fill a 5-column grid 19 px across and 25 px down from (73, viewHeight - 50). E.g.
        // the seventh alive unit, index 6, lands at column 1, row 1: x 92, y viewHeight - 25.
        if (items != null) {
            int count;
            Unit unit;
            Image avatar;
            if ((count = items.size()) >= 10) {
                count = 10;
            }
            int index = -1;
            int i = 0;
            while (i < count) {
                if ((unit = (Unit) items.elementAt(i)).alive) {
                    ++index;
                    int posY = TextLayout.viewHeight - 80 + 30 + index / 5 * 25;
                    int posX = 73 + index % 5 * 19;

                    // An alive unit without a portrait still takes its grid cell, because index is
                    // advanced before this check.
                    if ((avatar = unit.getPortraitImage()) != null) {
                        graphics.drawImage(avatar, posX, posY, 20);

                        int health = getProgressPercent(unit);
                        int color = colorForPercent(health);
                        graphics.setColor(color);
                        // A 16 px bar 1 px below the 16 px portrait; the 1 px minimum keeps a
                        // sliver for units under 7 %.
                        graphics.fillRect(posX, posY + 16 + 1, percentOfAtLeast(health, 16, 1), 2);
                    }
                }
                ++i;
            }
        }
    }

    // 绘制训练队列
    private void drawTraining(Graphics graphics) {
        // Reads this side's slot 0 from data slot 5. A non-empty slot in phase 1 is the running
        // job shown on the training row, and the queue row then lists slots from 1. Otherwise the
        // training row shows an empty cell, and the queue row starts at slot 0.
        int[] table = (int[]) SessionState.getInstance().getDataStore().getSlot(5);
        int side = SessionState.detectMode();
        int max = SessionState.countFilledSlots(SessionState.detectMode());
        int base = SlotTable.slotIndex(side, 0);
        int size = table[base];
        int type = 0;
        int filled = 0;
        // offset turns queue cell i (1-5) into slot i - offset.
        int offset = 1;

        if (size > 0) {
            type = table[base + 1];
            int phase = table[base + 4];
            if (phase == 1) {
                filled = 1;
                offset = 0;
            }
        }

        Image icon = null;

        if (filled != 0) {
            icon = loadUnitIcon(type);
            boolean repaint = trainingDirty || this.itemsDirty;
            if (icon != null && repaint) {
                graphics.drawImage(icon, 67, trainingRowY, 20);
            }

            if (this.progressDirty || this.trainingDirty || this.itemsDirty) {
                int start = table[base + 2];
                int end = table[base + 3];
                // total is at least 1 and current is clamped to [0, total]; e.g. start 100, end
                // 300 and tick 250 give 150/200 = 75 %, filling 60 of 80 px.
                int total = end - start;

                if (total <= 0) {
                    total = 1;
                }
                int current = SessionState.getTotalCount() - start;
                if (current < 0) {
                    current = 0;
                }else if (current > total) {
                    current = total;
                }

                upgradeProgress = current * 100 / total;
                graphics.setColor(5592405);
                // The grey 80 px track erases the previous fill before the new one is drawn.
                graphics.fillRect(87, trainingRowY + 8 + 2, 80, 4);

                boolean upgrading = false;
                int color = 6745719;

                // Types 5, 6 and 7 use the upgrading label and colour; every other type uses the
                // training ones.
                switch(type){
                    case 5:
                    case 6:
                    case 7:
                        color = 5609983;
                        upgrading = true;
                        break;
                }

                Image progBg = ((Bootstrap) GameCanvas.scene).getImage(upgrading ? "t_upgrading" : "t_training");
                graphics.drawImage(progBg, 87, trainingRowY + 8, 36);
                graphics.setColor(color);

                int percent = 0;
                if (total > 0) {
                    percent = current * 100 / total;
                }

                int fill = percent * 80 / 100;
                graphics.fillRect(87, trainingRowY + 8 + 2, fill, 4);
            }
        } else {
            boolean repaint = this.trainingDirty || this.itemsDirty;
            if (repaint) {
                graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("emptyq"), 67, trainingRowY, 20);
                graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_white1"), 67 + 6, trainingRowY + 5, 20);
                graphics.setColor(0);
                // The black fill erases any earlier bar and label from the progress area.
                graphics.fillRect(87, trainingRowY, 80, 16);
            }
        }

        boolean repaint = this.trainingDirty || this.itemsDirty;
        if (repaint) {
            // Five queue cells, 19 px apart from x 74. Slots below countFilledSlots show the unit
            // icon from their entry +1, and the rest show emptyq numbered i + 1, i.e. 2 to 6. With
            // a running job and 3 filled slots, cells 1-2 show slots 1-2 and cells 3-5 show 4, 5
            // and 6.
            for (int i = 1; i < 6; ++i) {
                int posX = 74 + (i - 1) * 19;
                int slot = i - offset;
                if (slot < max) {
                    int unit = table[SlotTable.slotIndex(side, slot) + 1];
                    icon = loadUnitIcon(unit);
                    if (icon != null) {
                        graphics.drawImage(icon, posX, queueRowY, 20);
                    }
                } else {
                    graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("emptyq"), posX, queueRowY, 20);
                    graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage("f_white" + (i + 1)), posX + 6, queueRowY + 5, 20);
                }
            }

        }

        // Both flags are consumed here; paint clears itemsDirty itself.
        this.trainingDirty = false;
        this.progressDirty = false;
    }

    /**
     * Unit icons are keyed by CommandPanel.iconPrefix followed by the type number.
     */
    private static Image loadUnitIcon(int unit) {
        return ((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(CommandPanel.iconPrefix)).append(unit).toString());
    }

    // 释放资源
    public final void release() {
        ((Bootstrap) GameCanvas.scene).removeImage("btm_L2_T");
        ((Bootstrap) GameCanvas.scene).removeImage("btm_L2_B");
        ((Bootstrap) GameCanvas.scene).removeImage("btm_L2_L");
        ((Bootstrap) GameCanvas.scene).removeImage("btm_L2_R");
        ((Bootstrap) GameCanvas.scene).removeImage("btm_R2");
        ((Bootstrap) GameCanvas.scene).removeImage("btm_C");
        ((Bootstrap) GameCanvas.scene).removeImage("top_L");
        ((Bootstrap) GameCanvas.scene).removeImage("top_R");
        ((Bootstrap) GameCanvas.scene).removeImage("f_dot");
        ((Bootstrap) GameCanvas.scene).removeImage("pop");
        ((Bootstrap) GameCanvas.scene).removeImage("iron");
        // Removes the panel, top-bar and icon images loaded during loadNextAssets, then, in the
        // loops below, the per-colour frames that loadFrames cached.
        for (int i = 0; i < 10; ++i) {
            ((Bootstrap) GameCanvas.scene).removeImage(new StringBuffer("mm").append(i).toString());
        }
        ((Bootstrap) GameCanvas.scene).removeImage("icon_dmg");
        ((Bootstrap) GameCanvas.scene).removeImage("icon_shield");
        ((Bootstrap) GameCanvas.scene).removeImage("f_green");
        ((Bootstrap) GameCanvas.scene).removeImage("f_orange");
        ((Bootstrap) GameCanvas.scene).removeImage("f_white");
        ((Bootstrap) GameCanvas.scene).removeImage("top_timer");
        ((Bootstrap) GameCanvas.scene).removeImage("top_fac1_lng");
        ((Bootstrap) GameCanvas.scene).removeImage("top_fac2_lng");
        ((Bootstrap) GameCanvas.scene).removeImage("emptyq");
        ((Bootstrap) GameCanvas.scene).removeImage("t_charging");
        ((Bootstrap) GameCanvas.scene).removeImage("t_training");
        ((Bootstrap) GameCanvas.scene).removeImage("t_upgrading");
        // Cut frames are separate cache entries, so each digit, sign and slash key has to be
        // removed by name.
        for (int i = 0; i < 10; ++i) {
            ((Bootstrap) GameCanvas.scene).removeImage(new StringBuffer("f_green").append(i).toString());
        }
        ((Bootstrap) GameCanvas.scene).removeImage("f_greenplus");
        ((Bootstrap) GameCanvas.scene).removeImage("f_greenminus");
        ((Bootstrap) GameCanvas.scene).removeImage("f_greenslash");
        for (int i = 0; i < 10; ++i) {
            ((Bootstrap) GameCanvas.scene).removeImage(new StringBuffer("f_orange").append(i).toString());
        }
        ((Bootstrap) GameCanvas.scene).removeImage("f_orangeplus");
        ((Bootstrap) GameCanvas.scene).removeImage("f_orangeminus");
        for (int i = 0; i < 10; ++i) {
            ((Bootstrap) GameCanvas.scene).removeImage(new StringBuffer("f_white").append(i).toString());
        }
        ((Bootstrap) GameCanvas.scene).removeImage("f_whiteplus");
        ((Bootstrap) GameCanvas.scene).removeImage("f_whiteminus");
        ((Bootstrap) GameCanvas.scene).removeImage("f_att");
        ((Bootstrap) GameCanvas.scene).removeImage("f_def");
        ((Bootstrap) GameCanvas.scene).removeImage("f_iron");
        ((Bootstrap) GameCanvas.scene).removeImage("f_lvl");
    }
}
