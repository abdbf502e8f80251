/*
 * Draws and steps the campaign-side menu screens, picking the layout from an event code: a
 * crawling briefing text, a wrapped or scrolled text page, centred item lists, a match result
 * grid, a mission loading map with a countdown, a side and map lobby, a map picker and a yes/no
 * question. matches(byte, byte) handles the timed state for events 17 and 55: it starts and steps
 * the crawl, runs the blink and countdown timers, and frees the loading images on exit. drawItem
 * reads that state and draws only on pass 0. The two methods share inherited fields such as
 * scrollYOffset, scrollXOffset, itemCount, scrollOffset and textY. Both clear game.enabled first
 * and return false if a callee set it again. The static helpers draw frames, arrows, buttons and
 * the waiting animation, and most of them reset the clip to the full view when they finish.
 */
package unnamed;

import core.GameCanvas;
import core.TextLayout;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CampaignScreen extends MenuScreen
{
    /**
     * Time of the last one-pixel crawl step; a new step needs at least 50 ms since this value.
     */
    private long lastScrollMillis = 0L;
    /**
     * Frame milliseconds summed since the marker last toggled; once past 100 it resets to 0 and
     * blinkOffset flips.
     */
    private int blinkAccumulator = 0;
    /**
     * Vertical offset of the sword marker on the loading map, either 0 or -4, so the marker bobs 4
     * px upward.
     */
    private int blinkOffset = 0;
    /**
     * Seconds left on the loading screen, set to 10 on enter; at 0 or below each active call
     * notifies state 13.
     */
    private int countdown = 0;
    /**
     * Unpaused frame milliseconds summed toward the next one-second countdown decrement.
     */
    private int countdownAccumulator = 0;
    /**
     * Time of the last handled active call for event 17.
     */
    private long lastClickMillis = 0L;
    /**
     * Cached height of the markup text drawn for event 57; 0 means it has not been measured yet.
     */
    int textHeight = 0;
    /**
     * Shared animation phases, each 0 to 2: index 0 drives the up and left arrows and index 1 the
     * down and right arrows, and each phase moves its arrow 3 px outward.
     */
    static int[] arrowPhases = new int[2];
    /**
     * Arrow sprite cell sizes, assigned in the constructor and used by drawArrow for clipping and
     * by callers for placement.
     */
    static int sideArrowWidth, sideArrowHeight, vertArrowWidth, vertArrowHeight;
    /**
     * Direction codes for drawArrow.
     */
    static final int arrowUp = 0, arrowDown = 1, arrowLeft = 2, arrowRight = 3;
    // Horizontal inset of the message-box text; the next arrow then ends 2 px from the right edge.
    static int margin = 15;

    /**
     * Assigns the static arrow sizes, so every new instance writes the same values again.
     */
    public CampaignScreen()
    {
        this.sideArrowWidth = 15;
        this.sideArrowHeight = 24;
        this.vertArrowWidth = 26;
        this.vertArrowHeight = 16;
    }

    /**
     * Centres a window of items both ways: range[0] is the first item shown and range[0] +
     * range[1] is the highlighted one, which gets the cursor, an underline and the side frame
     * pieces.
     */
    private void drawList(Graphics graphics, int colorIndex, String[] items, int[] range, int x, int y, int fallbackColor, boolean showCursor)
    {
        graphics.setFont(font);
        int blockHeight = rowY(items.length);
        int blockWidth = maxStringWidth(items);
        int blockTop;
        // The block is centred vertically and the first row starts one lineHeight below its top;
        // for example viewHeight 320 and blockHeight 200 give blockTop 60.
        int rowTop = (blockTop = (TextLayout.viewHeight - blockHeight) / 2) + lineHeight;
        // Centres text inside the cursor's height; cursorHeight 20 and lineHeight 14 give an
        // offset of 3.
        int cursorOffset = (cursorHeight - lineHeight) / 2;
        graphics.setColor(textColor);
        int textX = (TextLayout.viewWidth - blockWidth) / 2;

        int shown = 0;
        // Stops at the end of items or after visibleRows rows, whichever comes first; the
        // post-increment counts the row being drawn, so with visibleRows 5 and range[0] 2 only
        // items 2 to 6 appear.
        for (int index = range[0]; index < items.length && shown++ < visibleRows; ++index)
        {
            int color;
            if(range[0] + range[1] == index)
            {
                // An item equal to string 20 gets its own colour, one for the highlighted case and
                // another for the plain case.
                if(items[index].equals(StringTable.getString(20)))
                    color = 16711680;
                else
                    color = -4523;

                // The cursor sits 5 px plus its own width left of the text block, and the side
                // frame pieces are placed relative to it.
                int cursorX = textX - cursorWidth - 5;
                graphics.drawImage(cursorImage, cursorX, rowTop, 0);

                // Anchor 33 is HCENTER|BOTTOM, so the underline's bottom edge lands one lineHeight
                // below the text's top offset.
                graphics.drawImage(game.getImage("menu_line"), TextLayout.centerX, rowTop + cursorOffset + lineHeight, 33);

                // When the items from range[0] onward are taller than 110 px, two copies of each
                // side piece are stacked, one ending at centerY and one starting there; otherwise
                // a single copy is centred on centerY. For example 8 items at 14 px give 112,
                // which takes the doubled branch.
                if((items.length - range[0]) * lineHeight > 110)
                {
                    graphics.drawImage(game.getImage("mb0"), cursorX - 4, TextLayout.centerY, 32 | 8);
                    graphics.drawImage(game.getImage("mb0"), cursorX - 4, TextLayout.centerY, 16 | 8);
                    // The right piece mirrors the left one: it starts as far from the right edge
                    // as the left piece ends from the left edge.
                    graphics.drawImage(game.getImage("mb1"), TextLayout.viewWidth - cursorX + 4, TextLayout.centerY, 32 | 4);
                    graphics.drawImage(game.getImage("mb1"), TextLayout.viewWidth - cursorX + 4, TextLayout.centerY, 16 | 4);
                } else
                {
                    graphics.drawImage(game.getImage("mb0"), cursorX - 4, TextLayout.centerY, 8 | 2);
                    graphics.drawImage(game.getImage("mb1"), TextLayout.viewWidth - cursorX + 4, TextLayout.centerY, 4 | 2);
                }
            } else
            if(items[index].equals(StringTable.getString(20)))
                color = 16750848;
            else
                color = 10066329;
            
            // Each item is drawn first in black 1 px lower as a shadow, then in its colour on top.
            graphics.setColor(0);
            // Each item is centred within the widest item's width, not in the full view.
            graphics.drawString(items[index], textX + (blockWidth - font.stringWidth(items[index])) / 2, rowTop + cursorOffset + 1, 0);
            graphics.setColor(color);
            graphics.drawString(items[index], textX + (blockWidth - font.stringWidth(items[index])) / 2, rowTop + cursorOffset, 0);
            rowTop += lineHeight;
        }

        // Scroll arrows appear only when the list overflows: down while items remain below the
        // window and up while range[0] is past the first item. Both share one y, with the down
        // arrow left of centre and the up arrow right of it.
        if(items.length > visibleRows)
        {
            if(range[0] + visibleRows < items.length)
                drawArrow(graphics, TextLayout.centerX - vertArrowWidth, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowDown);
            if(range[0] > 0)
                drawArrow(graphics, TextLayout.centerX, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowUp);
        }
    }

    /**
     * Timer and crawl logic for events 17 and 55. flag stays true when the state is not handled
     * here, so the superclass gets the call.
     */
    @Override
    public final boolean matches(byte key, byte event)
    {
    	boolean flag = true;
        // Cleared first so that a callee setting it during this call can be detected at the end.
        game.enabled = false;
        switch(event)
        {
        case 17: // '\021'
            if(Bootstrap.isEnterState(key))
            {
                // Sub-modes 3 and 4 each pick their own background image, and both record its key
                // in a different field.
                if(subMode == 3)
                {
                    resKey = "ui_cbg";
                    bgImage = game.getImage(resKey);
                }
                if(subMode == 4)
                {
                    extraResKey = "ui_cbge";
                    bgImage = game.getImage(extraResKey);
                }
                // The crawl always starts 50 px below the vertical centre.
                scrollYOffset = TextLayout.centerY + 50;
                // scrollXOffset is used as the vertical reference for the crawl's end: below the
                // title for sub-mode 3 and a fixed 60 for sub-mode 4.
                if(subMode == 3)
                    scrollXOffset = topHeight + boldFont.getHeight();
                else
                if(subMode == 4)
                    scrollXOffset = 60;
                // Seeds the step timer so that the first step comes 50 ms after entry.
                lastScrollMillis = System.currentTimeMillis();
                break;
            }
            if(Bootstrap.isActiveState(key))
            {
                flag = false;
                if(System.currentTimeMillis() - lastClickMillis >= 0L)
                {
                    lastClickMillis = System.currentTimeMillis();
                    if(event == 17 && (subMode == 3 || subMode == 4))
                        if(scrollYOffset >= scrollXOffset - itemCount * lineHeight)
                        {
                            long l;
                            // At most one pixel per 50 ms, so the crawl moves no faster than 20 px
                            // per second, and it freezes while paused.
                            if(!paused && (l = System.currentTimeMillis()) - lastScrollMillis >= 50L)
                            {
                                scrollYOffset--;
                                lastScrollMillis = l;
                            }
                        } else        
                        {
                            resetScroll();
                        }
                    scrollList();
                    game.setFlag((byte)0, true);
                }
            }
            break;

        // Loading screen timers: entering starts a 10-second countdown, each active call advances
        // the blink and the countdown, and exit frees the images drawn in drawItem's case 55.
        case 55:
            if(Bootstrap.isEnterState(key))
            {
                countdown = 10;
                countdownAccumulator = 0;
                flag = false;
                break;
            }
            if(Bootstrap.isActiveState(key))
            {
                flag = false;
                // The blink keeps running while paused; only the countdown below stops.
                blinkAccumulator += GameCanvas.frameMillis;
                if(blinkAccumulator > 100)
                {
                    blinkAccumulator = 0;
                    if(blinkOffset == 0)
                        blinkOffset = -4;
                    else
                        blinkOffset = 0;
                }
                if(!paused)
                    countdownAccumulator += GameCanvas.frameMillis;
                // The accumulator resets to 0 rather than subtracting 1000, so overshoot is
                // dropped; 1030 ms becomes 0 and those 30 ms are lost.
                if(countdownAccumulator >= 1000)
                {
                    countdown--;
                    countdownAccumulator = 0;
                }
                // Runs again on each active call for as long as countdown stays at or below 0.
                if(countdown <= 0)
                    game.notifyState((byte)13);
                game.setFlag((byte)0, true);
                break;
            }
            if(Bootstrap.isExitState(key))
            {
                flag = false;
                // Releases the loading map, marker, frame and flag images that case 55 of drawItem
                // loads by these keys.
                game.removeImage("Campaign_loading.png");
                game.removeImage("sword.png");
                game.removeImage("x-mark.png");
                game.removeImage("c_bot_frame.png");
                game.removeImage("c_top_frame.png");
                game.removeImage("c_left_frame.png");
                game.removeImage("c_right_frame.png");
                game.removeImage("England_flag");
                game.removeImage("France_flag");
            }
            break;
        }
        // A callee that sets game.enabled overrides flag. The event is then reported as unhandled
        // and the superclass is skipped.
        if(game.enabled)
            return false;
        if(flag)
            return super.matches(key, event);
        else
            return true;
    }

    /**
     * Draws the screen for an event code on pass 0 only. It returns false when a callee sets
     * game.enabled and true otherwise.
     */
    @Override
    public final boolean drawItem(Graphics graphics, byte pass, byte event)
    {
        // Computed once, on the first draw while they are 0. For viewHeight 320, topHeight 40 and
        // lineHeight 16, visibleRows is 248 / 16 = 15 and scrollLimit is 206 / 16 = 12.
        if(visibleRows == 0)
            visibleRows = (TextLayout.viewHeight - topHeight - 32) / lineHeight;
        if(scrollLimit == 0)
            scrollLimit = (TextLayout.viewHeight - topHeight - 24 - 18 - 32) / lineHeight;
        // Resets the clip fields to the full view on every call; the text modes below narrow them
        // to the band between the button rows.
        clipLeft = 0;
        clipTop = 0;
        clipRight = TextLayout.viewWidth;
        clipBottom = TextLayout.viewHeight;
        graphics.setFont(font);
        game.enabled = false;
        switch (event)
        {
        // A single markup page centred vertically.
        case 57: // '9'
            if(pass == 0)
            {
                drawBackground(graphics, -1, -1, 2);
                String text = StringTable.getString(293);
                if(textHeight == 0)
                {
                    // measure the text height once with an off-screen clip
                    graphics.setClip(0, 0, 1, 1);
                    drawMarkupAt(graphics, text, 0, 0, true);
                    // Measuring happens only once; if the measured height is 0 the cache stays
                    // empty and the text is measured again on the next frame.
                    textHeight = measureTextHeight();
                    graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
                }
                graphics.setColor(textColor);
                graphics.setFont(font);
                // Vertical centring: viewHeight 320 and textHeight 100 start the text at y 110.
                drawMarkup(graphics, text, 0, (TextLayout.viewHeight - textHeight) / 2);
            }
            break;

        // Sub-modes 3 and 4 draw the crawling text at scrollYOffset. Sub-mode 2 draws wrapped
        // lines shifted by scrollOffset, and any other sub-mode draws the title text shifted by
        // scrollOffset lines.
        case 17: // '\021'
        case 30: // '\036'
            if(pass == 0)
            {
                boolean done = true;
                if(subMode == 3)
                {
                    int i = 0;
                    if(bgImage != null)
                        drawFrame(graphics, 12, 3, 2, bgImage);
                    else
                        drawBackground(graphics, 12, 3, 2);
                    // The mission's title string id comes from MapData.group2, indexed by the
                    // mission id for the current chapter and mission.
                    drawTitleText(graphics, StringTable.getString(MapData.group2[MapData.sequences[chapterIndex][missionIndex]]));
                } else
                if(subMode == 4)
                {
                    if(bgImage != null)
                        drawFrame(graphics, -1, 3, -1, bgImage);
                    else
                        drawBackground(graphics, -1, 3, -1);
                    drawTitleText(graphics, StringTable.getString(53));
                } else
                {
                    done = false;
                }
                // done is true only for the crawl sub-modes 3 and 4; the other sub-modes take the
                // branches below.
                if(done)
                {
                    clipLeft = 0;
                    // The text band runs from 18 px below the top button row down to 18 px above
                    // the bottom button row.
                    clipTop = topHeight + 24 + 18;
                    clipRight = TextLayout.viewWidth;
                    clipBottom = TextLayout.viewHeight - 32 - 18;
                    drawButtons(graphics, topHeight + 24, TextLayout.viewHeight - 32);
                    // The height argument is clipBottom - clipTop, so the visible band runs from
                    // clipTop down to y = clipBottom. Example: topHeight 40 and viewHeight 320 give
                    // a band from 82 to 270.
                    graphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                    // The last argument is true only while scrollOffset is still 0, the frame on
                    // which the text's end position textY is measured.
                    drawMarkupAt(graphics, title, 8, scrollYOffset, scrollOffset == 0);
                    if(scrollOffset == 0)
                    {
                        // Text height in lines, rounded up, plus 3 spare lines that let the crawl
                        // fully leave the band. For example 250 px at 16 px per line gives 15
                        // rounded up to 16, then 19. Setting scrollOffset to -1 keeps this from
                        // running again.
                        itemCount = (textY - scrollYOffset) / lineHeight;
                        if((textY - scrollYOffset) % lineHeight > 0)
                            itemCount++;
                        itemCount += 3;
                        scrollOffset = -1;
                    }
                } else
                if(subMode == 2)
                {
                    // The header row comes from allowedCodes, indexed by the sub-mode.
                    drawBackground(graphics, allowedCodes[subMode], -1, 2);
                    clipLeft = 0;
                    clipTop = topHeight + 24 + 18;
                    clipRight = TextLayout.viewWidth;
                    clipBottom = TextLayout.viewHeight - 32 - 18;
                    drawButtons(graphics, topHeight + 24, TextLayout.viewHeight - 32);
                    drawTitleText(graphics, StringTable.getString(23));
                    graphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                    // Lines of string 10 wrapped to the view width; their count becomes itemCount
                    // for the scroll checks.
                    String lines[] = StringTable.wrapText(10, TextLayout.viewWidth, font);
                    itemCount = lines.length;
                    for(int index = 0; index < itemCount; index++)
                        graphics.drawString(lines[index], TextLayout.centerX, topHeight + 24 + 18 + lineHeight * (scrollOffset + index), 17);

                    // The down arrow shows while scrollOffset is above -(itemCount - scrollLimit +
                    // 1). With 20 lines and a limit of 12 it shows down to -8 and disappears at
                    // -9.
                    if(itemCount > scrollLimit)
                    {
                        if(scrollOffset > -(itemCount - scrollLimit + 1))
                            drawArrow(graphics, TextLayout.centerX - vertArrowWidth, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowDown);
                        if(scrollOffset < 0)
                            drawArrow(graphics, TextLayout.centerX, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowUp);
                    }
                } else
                {
                    drawBackground(graphics, allowedCodes[subMode], -1, 2);
                    clipLeft = 0;
                    clipTop = topHeight + 24 + 18;
                    clipRight = TextLayout.viewWidth;
                    clipBottom = TextLayout.viewHeight - 32 - 18;
                    drawButtons(graphics, topHeight + 24, TextLayout.viewHeight - 32);
                    drawTitleText(graphics, difficultyNames[difficultyState[1]]);
                    graphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                    // The title is scrolled by whole lines from the band top, and its end position
                    // is measured on frames where scrollOffset is 0.
                    drawMarkupAt(graphics, title, 8, topHeight + 24 + 18 + lineHeight * scrollOffset, scrollOffset == 0);
                    if(scrollOffset == 0)
                    {
                        // Line count rounded up. Unlike the crawl, scrollOffset is not changed
                        // here, so the count is recomputed whenever scrolling returns to 0.
                        itemCount = (textY - topHeight - 24 - 18) / lineHeight;
                        if((textY - topHeight - 24 - 18) % lineHeight > 0)
                            itemCount++;
                    }
                    if(itemCount > scrollLimit)
                    {
                        if(scrollOffset > -(itemCount - scrollLimit + 1))
                            drawArrow(graphics, TextLayout.centerX - vertArrowWidth, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowDown);
                        if(scrollOffset < 0)
                            drawArrow(graphics, TextLayout.centerX, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowUp);
                    }
                }
            }
            break;

        // Match result: both rank avatars at the top, a win or lose banner with the play time
        // between them, and a score grid below.
        case 38: // '&'
            if(pass == 0)
            {
                Graphics g = graphics;
                CampaignScreen screen = this;
                drawBackground(g, 9, 3, -1);
                int i = topHeight;
                String P2c = null;
                // playerSide is the default; when a session exists the rank count replaces it.
                // Both ranks index avatarIds from 1, so rank 1 maps to avatarIds[0].
                int k = SessionState.playerSide;
                if(SessionState.getInstance() != null)
                    k = SessionState.getRankCount(SessionState.detectMode());
                int k1 = SessionState.getRankBonus(SessionState.detectMode());
                String P1c = screen.avatarIds[k - 1];
                // An out-of-range second rank is caught and printed, and P2c stays null.
                try
                {
                    P2c = screen.avatarIds[k1 - 1];
                }
                catch(Exception exception2)
                {
                    exception2.printStackTrace();
                }
                Image imageP1c;
                g.drawImage(imageP1c = game.getImage(P1c), 0, i, 0);
                Image imageP2c;
                // The second avatar is drawn flush with the right edge.
                g.drawImage(imageP2c = game.getImage(P2c), TextLayout.viewWidth - imageP2c.getWidth(), i, 0);
                // Centres two text lines inside the avatar's height; a 60 px avatar with
                // lineHeight 16 puts them 14 px below its top.
                int l1 = i + (imageP1c.getHeight() - (lineHeight << 1)) / 2;
                {
                    Image imageResult;
                    g.drawImage(imageResult = game.getImage(screen.resultWon ? "ui_win" : "ui_lose"), (TextLayout.viewWidth - imageResult.getWidth()) / 2, l1, 0);
                    // Builds the label, then the minutes, an apostrophe and the seconds wrapped in
                    // a <!Y> markup span.
                    String s4 = (new StringBuffer(String.valueOf(StringTable.getString(39)))).append(": <!Y>").append(screen.resultMinutes).append("':").append(screen.resultSeconds).append("\"</>").toString();
                    // Adding back the width of the bare tags centres only the visible text,
                    // because the tags are counted in s4's width but not drawn.
                    drawMarkup(g, s4, ((TextLayout.viewWidth - font.stringWidth(s4)) + font.stringWidth("<!Y></>")) / 2, l1 + lineHeight + 4);
                }
                // The grid starts one line below the avatars.
                l1 = i + (imageP1c.getHeight() + lineHeight);
                int rowColors[] = {-4523, -4523, -4523};
                int headerColors[] = {-26368, -26368, -26368};
                int columnAligns[] = {4, 1, 8};
                int columnWeights[] = {1, 1, 1};
                // Counts how many 20 px rows fit above the bottom 32 px, capped at 7. For example
                // viewHeight 320 and l1 100 give 188 / 20 = 9, which is capped to 7.
                screen.headerCount = (TextLayout.viewHeight - l1 - 32) / 20;
                if(screen.headerCount > 7)
                    screen.headerCount = 7;
                // The row colours go in as the selected colours and the header colours as the
                // default ones; the visible count includes the header row.
                screen.drawGrid(g, screen.headerState, screen.resultNames, screen.resultRows, columnWeights, rowColors, headerColors, null, columnAligns, 4, l1, TextLayout.viewWidth - 8, 16, screen.headerCount, 4);
            }
            break;

        case 53: // '5'
            if(pass == 0)
            {
                drawBackground(graphics, 13, 3, 1);
                drawList(graphics, 1, campaignNames, mapState, -1, -1, -4523, false);
            }
            break;

        case 52: // '4'
            // The level list is drawn only while the two mode flags are equal. Its window always
            // starts at item 0, with levelIndex as the highlighted offset.
            if(pass == 0 && modeFlagB == modeFlagA)
            {
                drawBackground(graphics, 11, 3, 1);
                drawList(graphics, 1, levelNames, new int[] {
                    0, levelIndex
                }, -1, -1, -4523, false);
            }
            break;

        case 49: // '1'
            if(pass == 0)
            {
                drawBackground(graphics, 14, 0, 2);
                drawList(graphics, 1, optionNames, optionState, -1, -1, -4523, false);
            }
            break;

        case 29: // '\035'
            if(pass == 0)
            {
                drawBackground(graphics, 3, 0, 1);
                graphics.setColor(textColor);
                drawList(graphics, 1, difficultyNames, difficultyState, -1, -1, -4523, false);
            }
            break;

        // Loading map: black fill, campaign map, faction flags, the bobbing sword marker, a scroll
        // holding the mission picture, the border frames and the countdown.
        case 55: // '7'
            if(pass == 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
                int markerWidth;
                markerWidth = game.getImage("sword.png").getWidth();
                int markerHeight = game.getImage("sword.png").getHeight();
                int frameHeight;
                frameHeight = game.getImage("c_top_frame.png").getHeight();
                graphics.drawImage(game.getImage("Campaign_loading.png"), 0, 0, 4 | 0x10);
                int missionId = MapData.sequences[chapterIndex][missionIndex];
                int faction1Points[] = MapData.paths[missionId][0];
                int faction2Points[] = MapData.paths[missionId][1];
                int i;
                // Each points array holds flat x,y pairs; a trailing unpaired value is skipped,
                // and anchor 3 centres each flag on its point.
                for(i = 0; i < faction1Points.length; i += 2)
                    if(i + 1 < faction1Points.length)
                        graphics.drawImage(game.getImage("fact1_flag"), faction1Points[i], faction1Points[i + 1], 3);

                for(i = 0; i < faction2Points.length; i += 2)
                    if(i + 1 < faction2Points.length)
                        graphics.drawImage(game.getImage("fact2_flag"), faction2Points[i], faction2Points[i + 1], 3);

                // The marker is centred horizontally on the mission coordinate with its bottom
                // edge on it, then raised by blinkOffset while blinking.
                graphics.drawImage(game.getImage("sword.png"), MapData.coords[missionId][0] - (markerWidth >> 1), MapData.coords[missionId][1] - markerHeight + blinkOffset, 4 | 0x10);
                Image scroll;
                scroll = game.getImage("scroll.png");
                int scrollX = TextLayout.viewWidth;
                int scrollY = TextLayout.viewHeight - 20;
                // The scroll's bottom-right corner sits 20 px above the view's bottom-right. The
                // mission picture is then centred 75 px left of the right edge and 32 px above
                // that corner.
                graphics.drawImage(scroll, scrollX, scrollY, 0x20 | 0x8);
                scrollX -= 75;
                scrollY -= 32;
                graphics.drawImage(game.getImage(MapData.imageFiles[missionId]), scrollX, scrollY, 17);
                graphics.drawImage(game.getImage("c_top_frame.png"), 0, 0, 4 | 0x10);
                graphics.drawImage(game.getImage("c_bot_frame.png"), 0, TextLayout.viewHeight, 32 | 4);
                // The side frames start just under the top frame.
                graphics.drawImage(game.getImage("c_left_frame.png"), 0, frameHeight, 4 | 0x10);
                graphics.drawImage(game.getImage("c_right_frame.png"), TextLayout.viewWidth, frameHeight, 8 | 0x10);
                graphics.setColor(255);
                // The remaining seconds are drawn near the top-right corner.
                graphics.drawString(Integer.toString(countdown), TextLayout.viewWidth - 20, 10, 0);
            }
            break;

        case 3: // '\003'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 20: // '\024'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 34: // '"'
        case 35: // '#'
        case 36: // '$'
            // Lobby screens: while a map load is pending or launchStep is 6, only the waiting
            // animation is shown; otherwise stage chooses the background, avatars, labels and map
            // preview.
            if(pass == 0)
                if(MapScreen.busy || launchStep == 6)
                {
                    drawFrame(graphics, 16, -1, -1, null);
                    drawWaiting(graphics, StringTable.getString(35), -1);
                } else
                {
                    switch(stage)
                    {
                    case 0: // '\0'
                        if(SessionState.playerSide == -1)
                            drawBackground(graphics, 6, 0, 1);
                        else
                            drawBackground(graphics, 15, 0, 1);
                        break;

                    case 1: // '\001'
                        drawBackground(graphics, -1, -1, 1);
                        break;

                    case 2: // '\002'
                        drawBackground(graphics, 7, -1, -1);
                        break;

                    case 3: // '\003'
                        drawBackground(graphics, -1, -1, -1);
                        break;
                    }
                    Image faction1Avatar = null;
                    Image faction2Avatar = null;
                    String s1 = null;
                    String s2 = null;
                    // Stage 2 shows both rank avatars. Stage 0 shows the chosen side in colour and
                    // the other from avatarGreyIds. Stages 1 and 3 show only the chosen side's
                    // avatar.
                    if(stage == 2)
                    {
                        int k2 = SessionState.playerSide;
                        if(SessionState.getInstance() != null)
                            k2 = SessionState.getRankCount(SessionState.detectMode());
                        int l2 = SessionState.getRankBonus(SessionState.detectMode());
                        s1 = avatarIds[k2 - 1];
                        try
                        {
                            s2 = avatarIds[l2 - 1];
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    } else
                    if(stage == 0)
                    {
                        s1 = skirmishState[1] == 0 ? avatarIds[0] : avatarGreyIds[0];
                        s2 = skirmishState[1] == 1 ? avatarIds[1] : avatarGreyIds[1];
                    } else
                    if(stage == 1 || stage == 3)
                        switch(skirmishState[1])
                        {
                        case 0: // '\0'
                            s1 = avatarIds[0];
                            break;

                        case 1: // '\001'
                            s1 = avatarIds[1];
                            break;
                        }
                    faction1Avatar = game.getImage(s1);
                    if(s2 != null)
                        faction2Avatar = game.getImage(s2);
                    int avatarWidth = faction1Avatar.getWidth();
                    int avatarHeight = faction1Avatar.getHeight();
                    // Avatars start two lines below the top area.
                    int iCurrentY = topHeight + (lineHeight << 1);
                    graphics.getFont();
                    int x;
                    // Two-avatar stages indent by twice the side-arrow width (30 px with the
                    // constructor sizes), leaving room for the arrows at sideArrowWidth.
                    // Single-avatar stages centre the avatar.
                    if(stage != 1 && stage != 3)
                        x = sideArrowWidth << 1;
                    else
                        x = (TextLayout.viewWidth - avatarWidth) / 2;
                    graphics.drawImage(faction1Avatar, x, iCurrentY, 0);
                    if(stage == 0)
                    {
                        // The side name is centred under the avatar, and the tag marks whether
                        // this side is the selected one.
                        int xPos = (x + faction1Avatar.getWidth() / 2) - font.stringWidth(StringTable.getString(dirValues[0])) / 2;
                        String label = (skirmishState[1] == 0 ? "<!Y>" : "<!o>")
                            +StringTable.getString(dirValues[0])+"</>";
                        drawMarkup(graphics, label, xPos, iCurrentY+ faction1Avatar.getHeight() + lineHeight );
                    }
                    if(stage != 1 && stage != 3)
                    {
                        // The second avatar mirrors the first: its right edge is x px from the
                        // right edge of the view.
                        graphics.drawImage(faction2Avatar, TextLayout.viewWidth - avatarWidth - x, iCurrentY, 0);
                        if(stage == 0)
                        {
                            int xPos = (TextLayout.viewWidth - avatarWidth - x) + avatarWidth / 2 - font.stringWidth(StringTable.getString(dirValues[1])) / 2;
                            String label = (skirmishState[1] == 1 ? "<!Y>" : "<!o>")
                            +StringTable.getString(dirValues[1])+"</>";
                            drawMarkup(graphics, label, xPos, iCurrentY + faction1Avatar.getHeight()+ lineHeight );
                        }
                    }
                    if(stage == 0)
                    {
                        // The side arrows are vertically centred on the avatars. With viewWidth
                        // 240 the right arrow starts at 210.
                        drawArrow(graphics, sideArrowWidth, iCurrentY + (faction1Avatar.getHeight() - sideArrowHeight) / 2, arrowLeft);
                        drawArrow(graphics, TextLayout.viewWidth - (sideArrowWidth << 1), iCurrentY + (faction2Avatar.getHeight() - sideArrowHeight) / 2, arrowRight);
                    }
                    Font font2 = font;
                    graphics.setFont(font2);
                    int lh = font2.getHeight();
                    // The info line sits two font heights above the avatars.
                    int y = iCurrentY - (lh << 1);
                    int mapY = 0;
                    int mapH = 0;
                    if(stage == 2)
                    {
                        // The map frame sits lineHeight / 3 plus 64 px below the info line.
                        mapY = y + lineHeight / 3;
                        Image mapImg = game.getImage("ui_mapicoframe");
                        mapH = mapImg.getHeight();
                        int mapX = (TextLayout.viewWidth - mapImg.getWidth()) / 2;
                        mapY += 64;
                        graphics.drawImage(mapImg, mapX, mapY, 0);
                        
                        String infoText = "";
                        // The info text depends on phase: empty for 1 and 4, a data-store object
                        // for 0, and the session's second label for 2 and 3. Failures are printed,
                        // and the text stays empty.
                        if(phase == 1 || phase == 4)
                            infoText = "";
                        else
                        if(phase == 0)
                        {
                            try
                            {
                                infoText = (String)SessionState.getInstance().getDataStore().getObject(0, 1);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        if(phase == 2 || phase == 3)
                            try
                            {
                                infoText = SessionState.getLabelSecond(SessionState.detectMode());
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        // Centres the info text over the right-hand avatar's centre.
                        int infoX = TextLayout.viewWidth - avatarWidth / 2 - x;
                        String markupText = (new StringBuffer("<!O>")).append(infoText).append("</>").toString();
                        drawMarkup(graphics, markupText, infoX - font2.stringWidth(infoText) / 2, y);
                    } else
                    if(stage == 0 || stage == 1 || stage == 3)
                    {
                        String textInfo = null;
                        // Stage 0 with a side already chosen shows string 25; otherwise the
                        // session's first label is shown when set.
                        if(stage == 0 && SessionState.playerSide != -1)
                            textInfo = StringTable.getString(25);
                        else
                        if(SessionState.labelFirst != null)
                            textInfo = SessionState.labelFirst;
                        if(textInfo != null)
                        {
                            String markupText = (new StringBuffer("<!O>")).append(textInfo).append("</>").toString();
                            drawMarkup(graphics, markupText, (TextLayout.viewWidth - font2.stringWidth(textInfo)) / 2, y);
                        }
                    }
                    if(stage == 2)
                    {
                        Image mapImg = null;
                        String mapFile = null;
                        // The preview map comes from the selected map for phases 1 and 4, the
                        // current list entry for phase 0 and the session's second label for phase
                        // 2. Phase 3 has no preview. Entry slot 0 holds the image and slot 2 the
                        // file name.
                        if(phase == 1 || phase == 4)
                        {
                            Object entry[] = findEntry(selectedMap);
                            mapImg = (Image)entry[0];
                            mapFile = (String)entry[2];
                        } else
                        if(phase == 0)
                        {
                            mapImg = (Image)entries[listState[1]][0];
                            mapFile = (String)entries[listState[1]][2];
                        } else
                        if(phase == 2)
                        {
                            Object entry[] = findEntry(SessionState.labelSecond);
                            mapImg = (Image)entry[0];
                            mapFile = (String)entry[2];
                        } else
                        if(phase == 3)
                            mapImg = null;
                        if(mapImg != null)
                        {
                            graphics.drawImage(mapImg, (TextLayout.viewWidth - mapImg.getWidth()) / 2, mapY + (mapH - mapImg.getHeight()) / 2, 0);
                            // infoY is used as an x position: the avatar indent plus a third of
                            // the avatar width.
                            int infoY = x + faction1Avatar.getWidth() / 3;
                            // Moves the text below the avatars by the avatar height plus 3.5 font
                            // heights; avatarHeight 60 and lh 16 add 116.
                            y += avatarHeight + (lh * 7) / 2;
                            String mapUnit = StringTable.getString(33);
                            String markupText = (new StringBuffer(String.valueOf(mapUnit))).append(": <!Y>").append(mapFile).append("</>").toString();
                            drawMarkup(graphics, markupText, infoY + 4, y + (lh << 1));
                        }
                        // For launch steps 1 to 6 a fixed string is shown and the clip is reset.
                        // In other steps the waiting animation is drawn 3 font heights plus 4 px
                        // below y.
                        if(launchStep >= 1 && launchStep <= 6)
                        {
                            int waitMsgY = y + lh * 3;
                            graphics.setFont(font);
                            graphics.setColor(textColor);
                            String waitMsg = StringTable.getString(294);
                            graphics.drawString(waitMsg, (TextLayout.viewWidth - font.stringWidth(waitMsg)) / 2, waitMsgY, 0);
                            graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
                        } else
                        {
                            String waitMsg = StringTable.getString(295);
                            drawWaiting(graphics, waitMsg, y + lh * 3 + 4);
                        }
                    } else
                    if(stage == 1 || stage == 3)
                    {
                        String waitMsg = StringTable.getString(296);
                        drawWaiting(graphics, waitMsg, -1);
                    }
                }
            break;

        // Map picker for the entry at listState[1]: its file name, an optional second field, the
        // framed preview between left and right arrows, and the description below the buttons.
        case 19: // '\023'
            if(pass == 0)
            {
                drawBackground(graphics, 8, 0, 1);
                graphics.setColor(textColor);
                if(entries != null)
                {
                    String mapKey = (String)entries[listState[1]][1];
                    String mapFile = (String)entries[listState[1]][2];
                    // The x position comes from the label width without the markup tags, so the
                    // visible text is centred.
                    drawMarkup(graphics, (new StringBuffer(String.valueOf(StringTable.getString(33)))).append(": <!Y>").append(mapFile).append("</>").toString(), (TextLayout.viewWidth - font.stringWidth((new StringBuffer(String.valueOf(StringTable.getString(33)))).append(": ").append(mapFile).toString())) / 2, topHeight + lineHeight);
                    // The second field is shown only when it is non-null and not blank after
                    // trimming.
                    if(entries[listState[1]][3] != null && !"".equals(((String)entries[listState[1]][3]).trim()))
                        drawMarkup(graphics, (new StringBuffer(String.valueOf(StringTable.getString(34)))).append(": <!Y>").append(entries[listState[1]][3]).append("</>").toString(), (TextLayout.viewWidth - font.stringWidth((new StringBuffer(String.valueOf(StringTable.getString(34)))).append(": ").append(entries[listState[1]][3]).toString())) / 2, topHeight + (lineHeight << 1));
                    Image frameImg = game.getImage("ui_mapicoframe");
                    int frameX = (TextLayout.viewWidth - frameImg.getWidth()) / 2;
                    int frameY = topHeight + lineHeight * 3;
                    graphics.drawImage(frameImg, frameX, frameY, 0);
                    drawButtons(graphics, frameY + 64, TextLayout.viewHeight - 32);
                    // Starts the description 2 px below the band that begins 18 px under the
                    // button row drawn at frameY + 64.
                    int descY = frameY + 64 + 18 + 2;
                    Object entry[] = findEntry(mapKey);
                    Image mapImg = (Image)entry[0];
                    int mapX = (TextLayout.viewWidth - mapImg.getWidth()) / 2;
                    int mapY = frameY + (frameImg.getHeight() - mapImg.getHeight()) / 2;
                    graphics.drawImage(mapImg, mapX, mapY, 0);
                    // The arrows are vertically centred on the map: the left one ends at the
                    // frame's left edge and the right one starts at its right edge.
                    int arrowY = mapY + (mapImg.getHeight() - sideArrowHeight) / 2;
                    drawArrow(graphics, frameX - sideArrowWidth, arrowY, arrowLeft);
                    drawArrow(graphics, frameX + frameImg.getWidth(), arrowY, arrowRight);
                    drawMarkup(graphics, (String)entry[4], 4, descY);
                }
            }
            break;

        case 25: // '\031'
            if(pass == 0)
                drawBackground(graphics, -1, -1, 2);
            break;

        case 27: // '\033'
            if(pass == 0)
            {
                drawBackground(graphics, 0, 0, -1);
                graphics.setColor(textColor);
                drawList(graphics, 1, menuItems, pageState, -1, -1, -4523, false);
            }
            break;

        case 28: // '\034'
            if(pass == 0)
            {
                drawBackground(graphics, 2, 0, 2);
                graphics.setColor(textColor);
                drawList(graphics, 1, infoLines, subState, -1, -1, -4523, false);
            }
            break;

        // Yes/no prompt: the question sits one line above the middle and the answers two lines
        // lower at the quarter and three-quarter points. showExtra chooses which answer gets the
        // highlight colour.
        case 40: // '('
            if(pass == 0)
            {
                drawBackground(graphics, 1, 3, 1);
                graphics.setColor(textColor);
                graphics.setFont(font);
                int questionY = TextLayout.viewHeight / 2 - lineHeight;
                graphics.drawString(StringTable.getString(36), TextLayout.centerX, questionY, 17);
                int answerY = questionY + 2 * lineHeight;
                String yesText = StringTable.getString(37);
                int yesWidth = font.stringWidth(yesText);
                String noText = StringTable.getString(38);
                int noWidth = font.stringWidth(noText);
                int yesColor;
                int noColor;
                if(showExtra)
                {
                    yesColor = -4523;
                    noColor = -1;
                } else
                {
                    noColor = -4523;
                    yesColor = -1;
                }
                graphics.setColor(yesColor);
                graphics.drawString(yesText, TextLayout.viewWidth / 4 - yesWidth / 2, answerY, 20);
                graphics.setColor(noColor);
                graphics.drawString(noText, (TextLayout.viewWidth * 3) / 4 - noWidth / 2, answerY, 20);
            }
            break;

        default:
            break;
        }
        if(game.enabled)
            return false;
        else
            return true;
    }

    /**
     * Draws the header row, then rows from rowsData starting at range[0], up to visible rows in
     * total. Columns get widths in proportion to colWeights, and the row whose counter equals
     * range[1] is highlighted.
     */
    private void drawGrid(Graphics graphics, int range[], Object headerCells[], Object rowsData[][], int colWeights[], int selectedColors[], int defaultColors[], int formats[][], int align[], 
            int startX, int startY, int width, int cellHeight, int visible, int counterIndex)
    {
        int totalWidth = 0;
        for(int i = 0; i < colWeights.length; i++)
            totalWidth += colWeights[i];

        // Integer division drops any leftover width; 232 px over weights 1, 1, 1 gives 77 px per
        // unit and leaves 1 px unused.
        int unitWidth = width / totalWidth;
        Object rowData[] = headerCells;
        // Starts one before range[0] so the increment after the header lands on the first visible
        // data row; a null range starts from row 0.
        int dataIndex = ((range != null) ? (range[0] - 1) : -1);
        int printed = -1;
        int colX = 8;
        int rowY = startY;
        // counter is -1 for the header and 0 for the first data row, which is the scale range[1]
        // uses.
        int counter = -1;
        do
        {
            Font defFont = font;
            graphics.setFont(defFont);
            if(rowData != null)
            {
                int maxLines = 0;
                for(int colIndex = 0; colIndex < rowData.length; colIndex++)
                {
                    // A null cell still uses up its column width.
                    if(rowData[colIndex] == null)
                    {
                        colX += colWeights[colIndex] * unitWidth;    
                        continue;
                    }
                    if(rowData[colIndex] instanceof String[] || (rowData[colIndex] instanceof String))
                    {
                        boolean lineFlag = false;
                        String nextLine = "";
                        int lineCount = 0;
                        if(rowData[colIndex] instanceof String[])
                        {
                            lineCount = ((String[])rowData[colIndex]).length;
                            lineFlag = true;
                            nextLine = ((String[])rowData[colIndex])[0].toString();
                        } else
                        if(rowData[colIndex] instanceof String)
                        {
                            lineCount = 1;
                            lineFlag = false;
                            nextLine = rowData[colIndex].toString();
                        }
                        maxLines = Math.max(maxLines, lineCount);
                        int lineStartY = rowY;
                        for(int currentLine = 0; currentLine < lineCount; currentLine++)
                        {
                            int colorToUse = -1;
                            // The header always uses the default colours and the selected row the
                            // selected ones; a colour of -1 falls back to textColor.
                            if(rowData == headerCells)
                            {
                                colorToUse = defaultColors[colIndex];
                            } else
                            if(range != null && counter == range[1])
                                colorToUse = selectedColors[colIndex];
                            if(colorToUse == -1)
                                colorToUse = textColor;
                            graphics.setColor(colorToUse);
                            // Text is centred vertically in the inherited rowHeight.
                            int offset = (rowHeight - lineHeight) / 2;
                            // Align bit 1 centres the text in the column, bit 8 right-aligns it 4
                            // px from the column edge, and otherwise it starts at the column's
                            // left edge.
                            if((align[colIndex] & 1) == 1)
                                graphics.drawString(nextLine, colX + (colWeights[colIndex] * unitWidth - defFont.stringWidth(nextLine)) / 2, rowY + offset, 16 | 4);
                            else
                            if((align[colIndex] & 8) == 8)
                                graphics.drawString(nextLine, colX + colWeights[colIndex] * unitWidth - defFont.stringWidth(nextLine) - 4, rowY + offset, 16 | 4);
                            else
                                graphics.drawString(nextLine, colX, rowY + offset, 16 | 4);
                            // A plain String is drawn once; a String[] moves on to its next line.
                            if(!lineFlag)
                                break;
                            if(currentLine + 1 < lineCount)
                                nextLine = ((String[])rowData[colIndex])[currentLine + 1].toString();
                        }

                        // Restores the row top so the next column starts at the same y.
                        rowY = lineStartY;
                    } else
                    if(rowData[colIndex] instanceof Image)
                    {
                        // result icons are frames of one sprite strip, picked by row index
                        Image spriteImage;
                        if((spriteImage = game.getImage("ui_result")) != null)
                        {
                            int imgH = 12;
                            // Shows one 12 px row of the strip centred across the screen. The
                            // strip is raised by dataIndex rows, so dataIndex 2 lifts it 24 px and
                            // shows its third row.
                            graphics.setClip((TextLayout.viewWidth - spriteImage.getWidth()) / 2, rowY + (rowHeight - imgH) / 2, spriteImage.getWidth(), imgH);
                            graphics.drawImage(spriteImage, (TextLayout.viewWidth - spriteImage.getWidth()) / 2, rowY + (rowHeight - imgH) / 2 - dataIndex * imgH, 0);
                            graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
                        }
                    } else
                    {
                        if(rowData[colIndex] instanceof Image)
                        {
                            Image img;
                            if((img = (Image)rowData[colIndex]) != null)
                                if(align[colIndex] == 1)
                                    graphics.drawImage(img, colX + (colWeights[colIndex] * unitWidth - img.getWidth()) / 2, rowY + (rowHeight - img.getHeight()) / 2, 0);
                                else
                                if(align[colIndex] == 8)
                                    graphics.drawImage(img, colX + colWeights[colIndex] * unitWidth - img.getWidth(), rowY + (rowHeight - img.getHeight()) / 2, 0);
                                else
                                    graphics.drawImage(img, colX, rowY + (rowHeight - img.getHeight()) / 2, 0);
                        }
                    }
                    colX += colWeights[colIndex] * unitWidth;
                }

                colX = 8;
                // Each row advances by at least 20 px, or by the tallest cell's line count times
                // lineHeight.
                rowY += Math.max(20, maxLines * lineHeight);
            }
            dataIndex++;
            counter++;
            printed++;
            // Ends after visible - 1 data rows, or when the rows run out.
            if(printed < visible - 1 && rowsData != null && dataIndex < rowsData.length)
                rowData = rowsData[dataIndex];
            else
                break;
        } while(true);
        // The arrows appear only when there are more data rows than fit, placed like the list
        // arrows.
        if(rowsData != null && rowsData.length > visible - 1)
        {
            if(range[0] + visible - 1 < rowsData.length)
                drawArrow(graphics, TextLayout.centerX - vertArrowWidth, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowDown);
            if(range[0] > 0)
                drawArrow(graphics, TextLayout.centerX, TextLayout.viewHeight - vertArrowHeight - vertArrowHeight / 2, arrowUp);
        }
    }

    /**
     * A frame over the standard campaign background image.
     */
    private static void drawBackground(Graphics graphics, int topShift, int bottomShift, int extraShift)
    {
        drawFrame(graphics, topShift, bottomShift, extraShift, ((Bootstrap)GameCanvas.scene).getImage("ui_cbg"));
    }

    /**
     * Clears to black, centres the background 64 px from the top, then shows single rows of sprite
     * strips through small clip windows. topShift picks the header row, and bottomShift and
     * extraShift pick the left and right footer labels. A value of -1 skips that part, and -2 also
     * skips the top image.
     */
    private static void drawFrame(Graphics graphics, int topShift, int bottomShift, int extraShift, Image background)
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
        if(background != null)
            graphics.drawImage(background, TextLayout.centerX, 64, 17);
        if(topShift != -2)
            graphics.drawImage(topImage, (TextLayout.viewWidth - topImage.getWidth()) / 2, 0, 0);
        graphics.setColor(textColor);
        if(topShift != -1 && topShift != -2)
        {
            Image header = game.getImage("ui_header_SP");
            int hx = (TextLayout.viewWidth - header.getWidth()) / 2;
            int hy = 6;
            int w = 95;
            int h = 12;
            graphics.setClip(hx, 6, w, h);
            // Each header row is 12 px tall, so topShift 3 raises the strip 36 px to show its
            // fourth row in the 95 by 12 window.
            graphics.drawImage(header, hx, hy - topShift * h, 0);
        }
        if(bottomShift != -1)
        {
            graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
            Image side = game.getImage("ui_btmL");
            graphics.drawImage(side, 0, TextLayout.viewHeight - side.getHeight(), 0);
            int qx = 4;
            int sy = TextLayout.viewHeight - 21;
            Image footer = footerLeft;
            graphics.setClip(qx, sy, 54, 12);
            // Footer label rows are 16 px apart and shown through a 54 by 12 window; bottomShift 3
            // raises the strip 48 px.
            graphics.drawImage(footer, qx, sy - bottomShift * 16, 0);
        }
        if(extraShift != -1)
        {
            graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
            Image btm = game.getImage("ui_btmR");
            graphics.drawImage(btm, TextLayout.viewWidth - btm.getWidth(), TextLayout.viewHeight - btm.getHeight(), 0);
            int bx = TextLayout.viewWidth - footerRight.getWidth() - 4;
            int by = TextLayout.viewHeight - 21;
            graphics.setClip(bx, by, 54, 12);
            graphics.drawImage(footerRight, bx, by - extraShift * 16, 0);
        }
        graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
    }

    /**
     * Draws the waiting backdrop, the current 30 by 30 animation frame and the label 2 px below
     * it. statusY is used only when it lies lower than the default position; -1 selects the
     * default.
     */
    private static void drawWaiting(Graphics graphics, String label, int statusY)
    {
        graphics.drawImage(game.getImage("ui_cbge"), TextLayout.centerX, 64, 17);
        Image anim;
        anim = game.getImage("ui_waitani");
        int animW = 30;
        int animH = 30;
        int animX = (TextLayout.viewWidth - animW) / 2;
        // Default position above the footer and one line; viewHeight 320, a 12 px footer and
        // lineHeight 16 give 262.
        int centerY = TextLayout.viewHeight - animW - footerRight.getHeight() - lineHeight;
        byte alignFlag;
        if(statusY != -1 && statusY > centerY)
            alignFlag = 0;
        else
            alignFlag = 1;
        int animY;
        if(alignFlag != 0)
            animY = centerY;
        else
            animY = statusY;
        graphics.setClip(animX, animY, animW, animH);
        // Frames sit side by side in the strip, so each animFrame step shifts it 30 px left.
        graphics.drawImage(anim, animX - animFrame * animW, animY, 0);
        graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
        int labelY;
        if(alignFlag != 0)
            labelY = centerY;
        else
            labelY = statusY;
        graphics.drawString(label, (TextLayout.viewWidth - font.stringWidth(label)) / 2, labelY + animH + 2, 0);
    }

    // Restarts the text crawl from its start value once it has scrolled out.
    void resetScroll()
    {
        scrollYOffset = TextLayout.centerY + 50;
    }

    /**
     * Updates the shared phases from scrollDir on every call and then clears scrollDir, so each
     * arrow drawn in a frame advances the animation again. Scrolling one way restarts one phase
     * and the other way the other. With no scroll, a phase that is already moving runs on until it
     * wraps to 0.
     */
    public static void drawArrow(Graphics graphics, int x, int y, int direction)
    {
        if(scrollDir == 1)
        {
            arrowPhases[0]++;
            arrowPhases[0] %= 3;
            if(arrowPhases[1] != 0)
                arrowPhases[1]++;
            arrowPhases[1] %= 3;
        } else
        if(scrollDir == 2)
        {
            arrowPhases[1]++;
            arrowPhases[1] %= 3;
            arrowPhases[0] = 0;
        } else
        {
            if(arrowPhases[0] != 0)
                arrowPhases[0]++;
            if(arrowPhases[1] != 0)
                arrowPhases[1]++;
            arrowPhases[0] %= 3;
            arrowPhases[1] %= 3;
        }
        scrollDir = 0;
        if(direction == arrowUp)
        {
            // Each sheet holds two arrow cells side by side. Up draws the sheet one cell to the
            // left so its second cell fills the clip, and down shows the first cell, each moved 3
            // px per phase.
            graphics.setClip(x, y - arrowPhases[0] * 3, vertArrowWidth, vertArrowHeight);
            graphics.drawImage(arrowsV, x - vertArrowWidth, y - arrowPhases[0] * 3, 0);
        } else
        if(direction == arrowDown)
        {
            graphics.setClip(x, y + arrowPhases[1] * 3, vertArrowWidth, vertArrowHeight);
            graphics.drawImage(arrowsV, x, y + arrowPhases[1] * 3, 0);
        } else
        if(direction == arrowLeft)
        {
            // Left shows the first horizontal cell and right shifts the sheet to show the second,
            // each moved outward by 3 px per phase.
            graphics.setClip(x - arrowPhases[0] * 3, y, sideArrowWidth, sideArrowHeight);
            graphics.drawImage(arrowsH, x - arrowPhases[0] * 3, y, 0);
        } else
        if(direction == arrowRight)
        {
            graphics.setClip(x + arrowPhases[1] * 3, y, sideArrowWidth, sideArrowHeight);
            graphics.drawImage(arrowsH, (x + arrowPhases[1] * 3) - sideArrowWidth, y, 0);
        }
        graphics.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
    }

    @Override
    public final void onPause(byte mode)
    {
    	super.onPause(mode);
    	return;
    }

    /**
     * Key-mask handling for the loading screen: when bit 0 is set, four key codes are consumed
     * with no action and the last code ends the countdown at once by notifying state 13.
     */
    public final boolean matches(int keys, byte event)
    {
        boolean flag = true;
        game.enabled = false;
        switch(event)
        {
        case 55: // '7'
            if((keys & 1) == 1 && GameCanvas.isKeyPressed(2097153))
            {
                flag = false;
                break;
            }
            if((keys & 1) == 1 && GameCanvas.isKeyPressed(4194306))
            {
                flag = false;
                break;
            }
            if((keys & 1) == 1 && GameCanvas.isKeyPressed(8388612))
            {
                flag = false;
                break;
            }
            if((keys & 1) == 1 && GameCanvas.isKeyPressed(16777224))
            {
                flag = false;
                break;
            }
            if((keys & 1) == 1 && GameCanvas.isKeyPressed(704659472))
                game.notifyState((byte)13);
            break;
        }
        if(game.enabled)
            return false;
        if(flag)
            return super.matches(keys, event);
        else
            return true;
    }

    private static void drawTitleText(Graphics graphics, String text)
    {
        // The title is centred at topHeight, with one flag right-aligned to its left and the other
        // left-aligned to its right, each 4 px from the text. A 100 px title puts them 54 px
        // either side of centre.
        graphics.drawString(text, TextLayout.centerX, topHeight, 17);
        int startX = font.stringWidth(text) / 2 + 4;
        graphics.drawImage(game.getImage("fact2_flag"), TextLayout.centerX - startX, topHeight, 8 | 0x10);
        graphics.drawImage(game.getImage("fact1_flag"), TextLayout.centerX + startX, topHeight, 4 | 0x10);
    }
    
    /**
     * Draws three top pieces hanging from topY and three bottom pieces resting on bottomY, centred
     * and 53 px either side of the centre line.
     */
    public static void drawButtons(Graphics graphics, int topY, int bottomY)
    {
        graphics.drawImage(game.getImage("mb2"), TextLayout.centerX, topY, 0x10 | 1);
        graphics.drawImage(game.getImage("mb2"), TextLayout.centerX - 53, topY, 8 | 0x10);
        graphics.drawImage(game.getImage("mb2"), TextLayout.centerX + 53, topY, 4 | 0x10);
        graphics.drawImage(game.getImage("mb3"), TextLayout.centerX, bottomY, 1 | 0x20);
        graphics.drawImage(game.getImage("mb3"), TextLayout.centerX - 53, bottomY, 8 | 0x20);
        graphics.drawImage(game.getImage("mb3"), TextLayout.centerX + 53, bottomY, 4 | 0x20);
    }
}
