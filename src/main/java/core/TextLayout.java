/*
 * Lays out and draws text with inline tags through one shared instance. stripMarkup removes each
 * <...> tag and records, per buffer, its plain-text offset and flag bits in tagFlags and its text
 * in tagName; layoutText then wraps the plain text into at most 30 rows, storing each row's
 * string, width, character count and height; drawText draws buffer 0 with a system Font
 * (TEXT_BORDER) or from glyph strip images (TEXT_TEXTURE). Each walk over characters replays
 * reached tags through processTag, which keeps a stack of tag values and sets the static current
 * tag and font, so putTag, defaultTag and stripMarkup must come before layoutText.
 */
package core;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {
    private static TextLayout instance;

    /**
     * Per buffer: 30 tag slots, an empty tag stack and a first-row index of 0. The row arrays come
     * from the field initializers, which run before this body.
     */
    private TextLayout() {
        tagFlags = new int[TOTAL_BUFFERS][TOTAL_TAGS];
        tagName = new StringBuffer[TOTAL_BUFFERS][TOTAL_TAGS];
        tagStacks = new Vector[TOTAL_BUFFERS];
        for (int i = 0; i < TOTAL_BUFFERS; ++i) {
            tagStacks[i] = new Vector();
        }
        translation = new int[TOTAL_BUFFERS];
        rowTranslation = 0;
        mode = 0;
        scroll = 0;
    }

    public static TextLayout getInstance() {
        if (instance == null) {
            instance = new TextLayout();
        }
        return instance;
    }

    /**
     * Empties every buffer's rows and first-row index; tag tables and stacks keep their contents.
     */
    public final void reset() {
        for (int i = 0; i < TOTAL_BUFFERS; ++i) {
            translation[i] = 0;
            rows[i] = 0;
            for (int j = 0; j < TOTAL_ROWS_PER_BUFFER; ++j) {
                text[i][j] = "";
            }
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int width, int height,
            int styles, byte buffer) {
        // Draws nothing unless TEXT_LAID_OUT is set. Rows, heights and tags are always read from
        // buffer 0.
        if ((styles & TextLayout.TEXT_LAID_OUT) != TextLayout.TEXT_LAID_OUT) return;

        // The stack is rebuilt from the first tag while drawing.
        tagStacks[0].removeAllElements();

        String[] rows = this.text[0];
        int numRows = this.rows[0];
        int tx = x,  ty = y, startTag = 0, row;
        int start = translation[0];

        // With scrolling off and style bit 1 set, translation is clamped to the last row. Example:
        // 5 rows, translation 9 gives 4, and -2 gives 0. With no rows it gives 0.
        if (scroll == 0 && (styles & 1) == 1) {
            int last = this.rows[0] - 1;
            if (start > last) {
                start = last;
            }
            if (start < 0) {
                start = 0;
            }
            rowTranslation = 0;
        }

        translation[0] = start;
        row = start;

        // height is the maximum text height in pixels that can be displayed
        int currHeight = 0, numVisibleRows = 0;
        // Counts rows from start until their summed heights pass height; the overflowing row is
        // not counted. Example: heights 12, 12, 12 and height 30 give 2 rows.
        for (int i = start; i < numRows; ++i) {
            currHeight += rowHeight[0][i];
            ++numVisibleRows;
            if (currHeight > height) {
                --numVisibleRows;
                break;
            }
        }

        if ((styles & TextLayout.TEXT_BACKGROUND) == TextLayout.TEXT_BACKGROUND) {
            // setColor ignores the high byte, so this fills the box in black.
            g.setColor(0xff000000);
            g.fillRect(x, y, width, height);
        }
        // With TEXT_BORDER the method returns after drawing with the Font, so TEXT_TEXTURE is not
        // used when both bits are set.
        if ((styles & TextLayout.TEXT_BORDER) == TextLayout.TEXT_BORDER) {
            int lineOffset = 0;
            for (int i = row; i < numRows; ++i) {
                if (i >= numVisibleRows + row) break;

                currHeight = rowHeight[0][i];
                lineOffset = 0;
                // lineOffset becomes the plain-text offset of the row's first character, the sum
                // of earlier rows' character counts, so tag offsets line up.
                for (int k = 0; k < i; ++k) {
                    lineOffset += rowWord[0][k];
                }
                if ((styles & TextLayout.TEXT_LEFT) == TextLayout.TEXT_LEFT) {
                    tx = x;
                } else if ((styles & TextLayout.TEXT_RIGHT) == TextLayout.TEXT_RIGHT) {
                    tx = x + width - measureWidth(rows[i], lineOffset, styles, (byte) 0);
                } else if ((styles & TextLayout.TEXT_CENTER) == TextLayout.TEXT_CENTER) {
                    tx = x + (width >> 1) - (measureWidth(rows[i], lineOffset, styles, (byte) 0) >> 1);
                }
                for (int k = 0; k < rows[i].length(); ++k) {
                    // startTag starts at 0, so the first drawn row replays every tag from rows
                    // above the view and their styling carries over.
                    while (startTag < TOTAL_TAGS &&
                            lineOffset >= (tagFlags[0][startTag] & TAG_LENGTH_MASK)) {
                        processTag(tagFlags[0][startTag], tagName[0][startTag], styles, (byte) 0);
                        ++startTag;
                    }
                    ++lineOffset;

                    g.setFont(font);
                    // Colour is the low 24 bits of the tag applied last.
                    g.setColor(tag.intValue() & COLOR_PALETTE_MASK);
                    char ch = rows[i].charAt(k);
                    // A space starting a row is skipped after lineOffset has moved past it, so
                    // later tags still line up.
                    if (k == 0 && ch == ' ') continue;
                    g.drawChar(ch, tx, ty + currHeight, Graphics.BASELINE | Graphics.LEFT);
                    tx += charAdvance(ch, styles);
                }
                ty += currHeight;
            }
            return;
        }
        if ((styles & TextLayout.TEXT_TEXTURE) == TextLayout.TEXT_TEXTURE) {
            int lineOffset = 0, glyphXOffset = 0;
            for (row = start; row < numRows && row < numVisibleRows + start; ++row) {
                currHeight = rowHeight[0][row];
                lineOffset = 0;
                for (int k = 0; k < row; ++k) {
                    lineOffset += rowWord[0][k];
                }
                if ((styles & TextLayout.TEXT_LEFT) == TextLayout.TEXT_LEFT) {
                    tx = x;
                } else if ((styles & TextLayout.TEXT_RIGHT) == TextLayout.TEXT_RIGHT) {
                    tx = x + width - measureWidth(rows[row], lineOffset, styles, (byte) 0);
                } else if ((styles & TextLayout.TEXT_CENTER) == TextLayout.TEXT_CENTER) {
                    tx = x + (width >> 1) - (measureWidth(rows[row], lineOffset, styles, (byte) 0) >> 1);
                }

                for (int k = 0; k < rows[row].length(); ++k) {
                    while (startTag < TOTAL_TAGS &&
                            lineOffset >= (tagFlags[0][startTag] & TAG_LENGTH_MASK)) {
                        processTag(tagFlags[0][startTag], tagName[0][startTag], styles, (byte) 0);
                        ++startTag;
                    }

                    ++lineOffset;

                    // The cache entry for the current tag holds the palette string at 1, per-glyph
                    // advances at 2, the strip image at 3, each glyph's x position in the strip at
                    // 4 and a bottom margin at 5.
                    Image strip = (Image) ((Object[]) cache.get(tag))[3];
                    String palette = (String) ((Object[]) cache.get(tag))[1];
                    int[] sequence = (int[]) ((Object[]) cache.get(tag))[4];
                    int bottomMargin = ((Integer) ((Object[]) cache.get(tag))[5]).intValue();

                    char ch = rows[row].charAt(k);
                    if (k == 0 && ch == ' ') continue;

                    // A character missing from the palette keeps the previous x position but has
                    // zero advance, so its clip is empty and nothing is drawn or advanced.
                    if (palette.indexOf(ch) != -1) {
                        glyphXOffset = sequence[palette.indexOf(ch)];
                    }

                    // Each glyph is cut from the strip by clipping to a cell as wide as its
                    // advance and as tall as the row, then drawing the whole strip shifted left by
                    // the glyph's x position.
                    g.setClip(tx, ty, charAdvance(ch, styles), currHeight);
                    // In a row taller than the strip, the strip's bottom is lifted by the margin
                    // instead of sitting on the row's bottom edge.
                    if (currHeight > strip.getHeight()) {
                        g.drawImage(strip, tx - glyphXOffset,
                                ty + currHeight - bottomMargin,
                                Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        g.drawImage(strip, tx - glyphXOffset,
                                ty + currHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    }

                    tx += charAdvance(ch, styles);
                }
                ty += currHeight;
            }
            g.setClip(0, 0, TextLayout.viewWidth, TextLayout.viewHeight);
        }

    }

    /**
     * Acts only on tags with bit 24 set: the default tag, tags whose digit is 1 and the closing
     * marker from stripMarkup; tags marked 2 or 4 are passed over. Tag text needs at least three
     * characters, as the third decides open or close.
     */
    private void processTag(int tagFlags, StringBuffer tagName, int styles, byte bufferIndex) {
        if ((tagFlags >> TAG_COMMAND_INDEX & 1) == 1) {
            if (tagName == null) return;

            if (tagName.charAt(2) != '/') {

                // An open tag pushes the value put for its full text; an unknown tag, or in
                // texture mode one with no cache entry, falls back to defaultTag's value.
                Integer value = (Integer) tagTable.get(tagName.toString());
                if (value == null || ((styles & TextLayout.TEXT_TEXTURE) == TextLayout.TEXT_TEXTURE
                && !cache.containsKey(value))) {
                    value = (Integer) tagTable.get(defaultTag);
                }
                tagStacks[bufferIndex].addElement(value);
                applyFont(value, styles);
            } else {
                // A close pops the top value but never the last one, then reapplies the new top.
                // Example: stack [default, red] and a close leave default in force.
                if (tagStacks != null && tagStacks[bufferIndex].size() > 1) {
                    tagStacks[bufferIndex].removeElementAt(tagStacks[bufferIndex].size() - 1);
                }

                Integer tag = (Integer) tagStacks[bufferIndex].lastElement();
                if (tag != null) {
                    applyFont(tag, styles);
                }
            }
        }
    }

    /**
     * Splits content into rows no wider than width, breaking at '\n' first and otherwise after the
     * last space. sum tracks the character offset so tag state matches each row. Content past
     * 30 rows is dropped.
     */
    public final void layoutText(String content, int width, int styles, byte bufferIndex) {

        int rows = 0;
        int sum = 0;
        int length = 0;
        int offset = 0;
        while (offset < content.length() && rows < TOTAL_ROWS_PER_BUFFER) {
            String rowText = wrapLine(content.substring(offset), width, sum, styles, bufferIndex);
            length = rowText.length();
            int posLF;

            // A line break inside the wrapped chunk ends a row there; '\n' and '\r' become spaces
            // rather than being cut, so row lengths match plain-text lengths and tag offsets stay
            // valid. The limit leaves one row for the remainder.
            while (rows < TOTAL_ROWS_PER_BUFFER - 1 && (posLF = rowText.indexOf('\n')) != -1) {
                String line = rowText.substring(0, posLF + 1).replace('\n', ' ').replace('\r', ' ');
                rowWidth[bufferIndex][rows] = measureWidth(line, sum, styles, bufferIndex);
                rowWord[bufferIndex][rows] = line.length();
                text[bufferIndex][rows] = line;
                rowHeight[bufferIndex][rows] = measureHeight(line,sum, styles,bufferIndex);
                sum = sum + rowWord[bufferIndex][rows];
                offset = offset + posLF + 1;
                rowText = wrapLine(content.substring(offset), width, sum, styles, bufferIndex);
                length = rowText.length();
                rows = rows + 1;
            }

            int posSP = rowText.lastIndexOf(' ');
            String line = rowText;
            // A chunk reaching the end of content is taken whole; otherwise the row ends after its
            // last space, or is the whole chunk if none. Example: 10-pixel characters, width 35
            // and "ab cd" give rows "ab " and "cd".
            if (offset + length > content.length()) {
                break;
            } else if (offset + length == content.length()) {
                posSP = -1;
            }

            if (posSP != -1) {
                line = rowText.substring(0, posSP + 1).replace('\r', ' ');
            }
            rowWidth[bufferIndex][rows] = measureWidth(line, sum, styles, bufferIndex);
            rowWord[bufferIndex][rows] = line.length();
            text[bufferIndex][rows] = line;
            rowHeight[bufferIndex][rows] = measureHeight(line,sum,styles,bufferIndex);
            sum = sum + rowWord[bufferIndex][rows];
            // If not even one character fits, the row is empty and offset stays put, so empty rows
            // are added up to the 30-row limit.
            offset = offset + line.length();
            rows = rows + 1;
        }

        this.rows[bufferIndex] = rows;
    }

    /**
     * Maps a tag's full text, brackets included, to the value processTag pushes for it.
     */
    public final void putTag(String tag, Integer value) {
        tagTable.put(tag, value);
    }

    /**
     * Stops drawText clamping buffer 0's first row, as clamping runs only while scroll is 0.
     */
    public final void enableScroll(byte bufferIndex) {
        this.rowTranslation = 0;
        scroll = 1;
    }
    /**
     * Width of the drawing area in pixels.
     */
    public static int viewWidth;
    /**
     * Height of the drawing area in pixels.
     */
    public static int viewHeight;
    /** The view centre: half of viewWidth and of viewHeight. */
    public static int centerX;
    public static int centerY;
    private int[][] rowWidth = new int[TextLayout.TOTAL_BUFFERS][TOTAL_ROWS_PER_BUFFER];
    private int[][] rowWord = new int[TextLayout.TOTAL_BUFFERS][TOTAL_ROWS_PER_BUFFER];
    private String[][] text = new String[TextLayout.TOTAL_BUFFERS][TOTAL_ROWS_PER_BUFFER];
    /**
     * Font used in TEXT_BORDER mode; applyFont replaces it whenever a tag is applied.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM);
   	/**
   	 * Glyph strip data keyed by tag value, laid out as read in drawText; this class only reads it.
   	 */
   	private static Hashtable cache = new Hashtable();
    /**
     * Value of the tag applied last, shared by every buffer, and the cache key in texture mode.
     */
    private static Integer tag;
    /**
     * tagTable key for the entry stripMarkup puts at index 0 and for processTag's fallback.
     */
    public static String defaultTag;
    public int[] rows = new int[TextLayout.TOTAL_BUFFERS];
    private int[][] rowHeight = new int[TextLayout.TOTAL_BUFFERS][TOTAL_ROWS_PER_BUFFER];
	private Hashtable tagTable = new Hashtable();
    /**
     * Per buffer and tag slot: the plain-text offset where the tag applies in the low 24 bits, and
     * stripMarkup's flag bits above.
     */
    public int[][] tagFlags;
    private StringBuffer[][] tagName;
    private Vector[] tagStacks;

    private int[] translation;
    private int rowTranslation;
    private byte mode;
    private byte scroll;

    /**
     * Advance from the cache table in texture mode (0 for characters missing from the palette),
     * from the font in border mode, else 0, so without either bit wrapLine never breaks a row.
     */
    private static int charAdvance(char ch, int styles) {
        if ((styles & TextLayout.TEXT_TEXTURE) == TextLayout.TEXT_TEXTURE) {
            String palette = (String) ((Object[]) cache.get(tag))[1];
            byte[] advance = (byte[]) ((Object[]) cache.get(tag))[2];

            int index;
            if ((index = palette.indexOf(ch)) < 0) {
                return 0;
            }
            return advance[index];
        } else if ((styles & TextLayout.TEXT_BORDER) == TextLayout.TEXT_BORDER) {
            return font.charWidth(ch);
        }
        return 0;
    }

    /**
     * Example: value 0x11FF0000 gives style code 1, bold, size code 1, medium, and colour
     * 0xFF0000. Other codes go to Font.getFont unchanged. Outside border mode only the current tag
     * changes.
     */
    private static void applyFont(Integer value, int styles) {
        tag = value;
        if ((styles & TextLayout.TEXT_BORDER) == TextLayout.TEXT_BORDER) {
            int style = (tag.intValue() & TAG_STYLE_MASK) >> TAG_STYLE_INDEX;
            int size = (tag.intValue() & TAG_SIZE_MASK) >> TAG_SIZE_INDEX;

            int typeface = Font.FACE_SYSTEM;
            switch (style) {
                case 0:
                    style = Font.STYLE_PLAIN;
                    break;
                case 1:
                    style = Font.STYLE_BOLD;
                    break;
                case 2:
                    style = Font.STYLE_ITALIC;
                    break;
                case 3:
                    style = Font.STYLE_UNDERLINED;
                    break;
                default:
                    break;
            }
            switch (size) {
                case 0:
                    size = Font.SIZE_SMALL;
                    break;
                case 1:
                    size = Font.SIZE_MEDIUM;
                    break;
                case 2:
                    size = Font.SIZE_LARGE;
                    break;
                default:
                    break;
            }
            font = Font.getFont(typeface, style, size);
        }
    }

    /**
     * Copies the tag stack, replays tags from the first, then puts the copy back and reapplies its
     * top value, so measuring leaves stack and font as they were.
     */
    private int measureWidth(String content, int offset, int styles, byte bufferIndex) {
        int tagIndex = 0;
        int allWidth = 0;
        int innerOffset = offset;

        Vector backup = new Vector();
        for (int i = 0; i < tagStacks[bufferIndex].size(); ++i) {
            Integer value = (Integer) tagStacks[bufferIndex].elementAt(i);
            backup.addElement(new Integer(value.intValue()));
        }

        for (int i = 0; i < content.length(); ++i) {
            while (tagIndex < TOTAL_TAGS &&
                    innerOffset >= (tagFlags[bufferIndex][tagIndex] & TAG_LENGTH_MASK)) {
                processTag(tagFlags[bufferIndex][tagIndex], tagName[bufferIndex][tagIndex], styles, bufferIndex);
                ++tagIndex;
            }
            ++innerOffset;

            allWidth += charAdvance(content.charAt(i), styles);
        }
        tagStacks[bufferIndex] = backup;

        if (backup.size() > 0) {
            Integer tag = (Integer) tagStacks[bufferIndex].lastElement();
            applyFont(tag, styles);
        }
        return allWidth;
    }

    /**
     * Returns the longest prefix whose summed advances stay within width, replaying tags from
     * offset. Example: 10-pixel characters and width 35 return 3 characters.
     */
    private String wrapLine(String rawText, int width, int offset, int styles, byte bufferIndex) {

        int tagIndex = 0;
        int allWidth = 0;
        int numChars = 0;
        int innerOffset = offset;
        for (int i = 0; i < rawText.length(); ++i) {
            while (tagIndex < TOTAL_TAGS &&
                    innerOffset >= (tagFlags[bufferIndex][tagIndex] & TAG_LENGTH_MASK)) {

                processTag(tagFlags[bufferIndex][tagIndex], tagName[bufferIndex][tagIndex], styles, bufferIndex);
                ++tagIndex;
            }
            ++innerOffset;

            allWidth += charAdvance(rawText.charAt(i), styles);
            ++numChars;

            if (allWidth > width) {
                --numChars;
                break;
            }
        }
        return rawText.substring(0, numChars);
    }

    /**
     * Returns content without tags, or null after more than 200 steps. Each '<' needs a later '>';
     * 28 tags fit between the default entry at 0 and the closing "<//" entry at the plain length.
     * Example: "a<1x>bc" gives "abc", tag "<1x>" at offset 1 with bit 24, closing entry at 3.
     */
    public final String stripMarkup(String content, byte bufferIndex) {
        StringBuffer plain = new StringBuffer();
        String rest = content;

        int countChar = 0,countTag = 0;
        tagFlags[bufferIndex][0] |= 0x1000000;
        tagName[bufferIndex][0] = new StringBuffer(defaultTag);
        ++countTag;
        for (int i = 0; true; ++i) {
            if (i > 200) return null;
            if (rest != null && (rest.length() <= 0 )) break;
            char ch = rest.charAt(0);
            int index = 0;

            if (ch == '<') {
                tagFlags[bufferIndex][countTag] |= countChar & TAG_LENGTH_MASK;
                StringBuffer tagAttr = new StringBuffer();
                for (int j = 0; ; ++j) {
                    char c = rest.charAt(j);
                    tagAttr.append(c);
                    if (c == '>') {
                        break;
                    }
                }
                tagName[bufferIndex][countTag] = tagAttr;
                // The digit after '<' picks the flag: 1 sets bit 24, which processTag acts on, 2
                // bit 25, 4 bit 26.
                if (Character.digit(tagAttr.charAt(1), 10) == 1) {
                    tagFlags[bufferIndex][countTag] |= 0x1000000;
                } else if (Character.digit(tagAttr.charAt(1), 10) == 2) {
                    tagFlags[bufferIndex][countTag] |= 0x2000000;
                } else if (Character.digit(tagAttr.charAt(1), 10) == 4) {
                    tagFlags[bufferIndex][countTag] |= 0x4000000;
                }

                ++countTag;
                index += tagAttr.length();
                rest = rest.substring(index);
            } else {
                int tagStartIndex;
                if ((tagStartIndex = rest.indexOf('<')) < 0) {
                    plain.append(rest.substring(index));
                    break;
                }
                plain.append(rest.substring(index, index + tagStartIndex));
                index += tagStartIndex;
                rest = rest.substring(index);

                countChar += index;
            }
        }

        tagFlags[bufferIndex][countTag] |= 0x1000000;
        tagFlags[bufferIndex][countTag] |= plain.length() & TAG_LENGTH_MASK;

        tagName[bufferIndex][countTag] = new StringBuffer("<//");
        return plain.toString();
    }

    /**
     * Height of the tallest character: the current strip height in texture mode, the font height
     * in border mode, else 0; an empty row gives 0.
     */
    private int measureHeight(String content, int offset, int styles, byte bufferIndex) {
        int maxHeight = 0;
        int tagIndex = 0;
        int innerOffset = offset;
        int currHeight;

        for (int i = 0; i < content.length(); ++i) {
            while (tagIndex < TOTAL_TAGS &&
                    innerOffset >= (tagFlags[bufferIndex][tagIndex] & TAG_LENGTH_MASK)) {
                processTag(tagFlags[bufferIndex][tagIndex], tagName[bufferIndex][tagIndex], styles, bufferIndex);
                ++tagIndex;
            }
            ++innerOffset;
            if ((styles & TextLayout.TEXT_TEXTURE) == TextLayout.TEXT_TEXTURE) {
                Image strip = (Image) ((Object[]) cache.get(tag))[3];
                if (strip != null) {
                    currHeight = strip.getHeight();
                } else {
                    currHeight = 0;
                }
            } else {
                currHeight = 0;
                if ((styles & TextLayout.TEXT_BORDER) == TextLayout.TEXT_BORDER) {
                    currHeight = font.getHeight();
                }
            }

            if (currHeight > maxHeight) {
                maxHeight = currHeight;
            }
        }
        return maxHeight;
    }

    /**
     * Keeps only the low 24 bits of rgb; e.g. 0x12345678 gives 0x345678.
     */
    public static Integer makeColor(int textType, int styles, int rgb) {
        return new Integer(rgb & COLOR_PALETTE_MASK);
    }
    public static final int TEXT_LEFT = 0x20;
    public static final int TEXT_RIGHT = 0x40;
    public static final int TEXT_CENTER = 0x80;
    public static final int TEXT_TEXTURE = 0x10;
    public static final int TEXT_LAID_OUT = 0x1000;
    public static final int TEXT_BORDER = 0x08;
    public static final int TEXT_BACKGROUND = 0x800;
    private static final int TOTAL_ROWS_PER_BUFFER = 30;
    private static final int TOTAL_TAGS = 30;
    private static final int TOTAL_BUFFERS = 4;
    private static final int COLOR_PALETTE_MASK = 0x00ffffff;
    /**
     * Tag value layout: RGB colour in bits 0 to 23, style code in 24 to 27, size code in 28 to 31.
     */
    private static final int TAG_STYLE_MASK = 0x0f000000;
    private static final int TAG_SIZE_MASK = 0xf0000000;
    private static final int TAG_LENGTH_MASK = 0x00ffffff;
    private static final int TAG_STYLE_INDEX = 24;
    private static final int TAG_SIZE_INDEX = 28;
    private static final int TAG_COMMAND_INDEX = 24;
}
