package unnamed;

/**
 * The second half of a map file, in stream order, as ResourceReader.parse fills it and
 * GameView.setListener reads it:
 * rows[r][c] is the tile grid, each value a 16x16 cell of the tileset image label (row-major by the
 * image width); bytes holds one passability byte per tile (0 free); values holds the node x, y
 * pairs in world pixels, table the node kinds (defaultModeT or defaultModeU), buffer the node
 * yields and ids the base capture rate of each node; names[0..3] are the node icons of a held
 * iron node and a held other node of side 1, then of a held other node and a held iron node of
 * side 2; cellWidth and cellHeight are the tile size, 16. The other fields are not used.
 */
public final class ScreenLayout {
    // Node kinds: T feeds income A (cell kind 11), U feeds iron (cell kind 12).
    public static int defaultModeT = 1;
    public static int defaultModeU = 2;

    public int rightMargin, leftMargin, originX, originY, cellWidth, cellHeight, topMargin,
            bottomMargin, gapA, gapB, paddingA, paddingB, maxA, maxB, limitC;
    public int[] values, table, buffer, ids, indexes;
    public byte[][] rows;
    public byte[] bytes, data;
    public String label;
    public String[] names;
}
