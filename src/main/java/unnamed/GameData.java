/*
 * Loads two binary resources in its static initializer and exposes their contents, plus display
 * and limit defaults, as static fields. "ua.dat" holds three length-prefixed byte blocks followed
 * by a marker-delimited byte stream that fills tileFlags and spawnData. "bdg.dat" holds nine int
 * matrices read in a fixed order; five are kept and the rest are read only to move the stream
 * forward. A failure is printed, and any table not reached stays null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
    private static int SLOT_LIMIT = 10;
    private static int PLAYER_CAP = 20;
    private static int ENEMY_CAP = 19;
    private static int BUFFER_SIZE_A = 32;
    private static int BUFFER_SIZE_B = 32;
    /**
     * Filled at index slot * 6 + item from column 0 of each slot in the ua.dat stream, so 48
     * entries cover slots 0 to 7 with items 0 to 5.
     */
    public static byte[] tileFlags = new byte[48];
    // Frame size of the cc_death1 explosion sprite of the end-of-match scene.
    public static int viewX = BUFFER_SIZE_A;
    public static int viewY = BUFFER_SIZE_B;
    public static int[][] unitStats;
    public static String actionResource = "cc_action";
    public static int state = 0;
    public static int scale = 1;
    public static int frame = 1;
    public static int[][] levelTable;
    public static String tilesResource = "cc_tiles";
    public static int width = 16;
    public static int height = 16;
    public static int slotCount = SLOT_LIMIT;
    public static int[][] itemTable;
    public static int[][] skillTable;
    public static int[][] enemyTable;
    public static long timeLimit = 100L;
    public static int maxUnits = PLAYER_CAP;
    public static int maxLevel = ENEMY_CAP;
    private static int spawnRows;
    private static int spawnCols;
    private static int spawnDepth;
    public static int[][][][] spawnData;
    public static byte[] headerBlock;
    public static byte[] bodyBlock;
    public static byte[] footerBlock;

    /**
     * Format: an int row count, then for each row an int column count and that many ints, so rows
     * may differ in length. Any read failure, including data that ends early, returns null instead
     * of a partial matrix.
     */
    private static int[][] readIntMatrix(DataInputStream in) {
        try {
            int rows = in.readInt();
            int[][] result = new int[rows][];
            String buffer = "";
            buffer = new StringBuffer(String.valueOf(buffer)).append("{\n").toString();
            for (int i = 0; i < rows; i++) {
                int cols = in.readInt();
                int[] row = new int[cols];
                buffer = new StringBuffer(String.valueOf(buffer)).append("{").toString();
                for (int j = 0; j < cols; j++) {
                    row[j] = in.readInt();
                    buffer = new StringBuffer(String.valueOf(buffer)).append(row[j]).append(",").toString();
                }
                buffer = new StringBuffer(String.valueOf(buffer)).append("}\n").toString();
                result[i] = row;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static {
        spawnRows = 10;
        spawnCols = 4;
        spawnDepth = 8;
        // Dimensions are slot, column and item; the innermost int arrays are sized during parsing
        // from each column's count byte.
        spawnData = new int[spawnRows][spawnCols][spawnDepth][];
        try {
            byte[] fileData = MenuScreen.readResource(new StringBuffer("/res").append(Unit.resourcePathPrefix).append("ua.dat")
                    .toString());
            ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
            DataInputStream dis = new DataInputStream(bais);
            // The three blocks come first, each preceded by its int length; the marker stream
            // starts right after the footer block.
            headerBlock = new byte[dis.readInt()];
            dis.read(headerBlock);
            bodyBlock = new byte[dis.readInt()];
            dis.read(bodyBlock);
            footerBlock = new byte[dis.readInt()];
            dis.read(footerBlock);
            tileFlags = new byte[48];
            spawnData = new int[spawnRows][spawnCols][spawnDepth][];
            int slotIndex = 0;
            int colIndex = 0;
            int itemIndex = 0;
            int valueIndex = 0;
            byte valueCount = 0;
            byte value;
            // -127 ends the data; -124, -122 and -120 advance to the next slot, column and item
            while ((value = dis.readByte()) != -127) {
                if (value == -124) {
                    colIndex = 0;
                    slotIndex++;
                    continue;
                }
                if (value == -122) {
                    itemIndex = 0;
                    colIndex++;
                    continue;
                }
                if (value == -120) {
                    valueIndex = 0;
                    itemIndex++;
                    continue;
                }
                // Column 0 holds tile flags; in later columns item 0 is the value count and items
                // from 1 on become arrays of that length, stored one column and one item lower.
                if (colIndex == 0) {
                    tileFlags[slotIndex * 6 + itemIndex] = value;
                } else if (itemIndex == 0) {
                    valueCount = value;
                } else {
                    if (valueIndex == 0) {
                        spawnData[slotIndex][colIndex - 1][itemIndex - 1] = new int[valueCount];
                    }
                    spawnData[slotIndex][colIndex - 1][itemIndex - 1][valueIndex] = value;
                }
                // Counts every data byte, including tile flag and count bytes; only the per-item
                // arrays use it, and the -120 marker resets it.
                valueIndex++;
            }
            dis.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            byte[] fileData = MenuScreen.readResource(new StringBuffer("/res").append(Unit.resourcePathPrefix).append("bdg.dat")
                    .toString());
            ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // The unkept matrices must still be read, because each read consumes its bytes and
                // the next matrix starts where it stopped.
                readIntMatrix(dis);
                readIntMatrix(dis);
                readIntMatrix(dis);
                levelTable = readIntMatrix(dis);
                skillTable = readIntMatrix(dis);
                itemTable = readIntMatrix(dis);
                readIntMatrix(dis);
                unitStats = readIntMatrix(dis);
                enemyTable = readIntMatrix(dis);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dis.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
