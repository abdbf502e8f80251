/*
 * Constant tables. The 14-entry arrays imageFiles, pairs, coords, paths and tileRanges line up by
 * index, and mapNames and mapImages line up over six entries. Interface fields are implicitly
 * static and final, but the array contents can still be changed.
 */
package unnamed;

public interface MapData {
    /**
     * {{0, 1}, {2..13}} splits the 14 indices into the two "t" images and the twelve "m" images.
     * It is written out because MicroEmulator's class loader cannot call an interface's static
     * method.
     */
    int[][] sequences = {{0, 1}, {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}};
    /**
     * group1, group2, group3, tileRanges, set1 and set2 together cover 52–53 and 54–291 without
     * gaps or overlaps.
     */
    int[] group1 = {52, 53};
    int[] group2 = {54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67};
    int[] group3 = {68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};

    String[] imageFiles = {"t1.png", "t2.png", "m1.png", "m2.png", "m3.png", "m4.png", "m5.png", "m6.png", "m7.png", "m8.png", "m9.png", "m10.png", "m11.png", "m12.png"};

    /**
     * Each entry is either {1, 2} or {2, 1}.
     */
    int[][] pairs = {{1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {2, 1}, {1, 2}, {1, 2}, {1, 2}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}};

    int[][] coords = {{75, 103}, {84, 101}, {136, 82}, {102, 95}, {42, 116}, {64, 193}, {104, 149}, {106, 204}, {103, 175}, {106, 204}, {88, 199}, {111, 121}, {28, 111}, {31, 116}};

    /**
     * Each path splits the same 13 number pairs (26 ints) between its two rows; only the split and
     * the order change. For example, pathA puts 2 pairs in the first row and pathC puts 11 there.
     */
    int[][] pathA = {{132, 49, 40, 300}, {70, 105, 142, 63, 88, 99, 55, 121, 60, 194, 94, 139, 127, 181, 140, 133, 114, 167, 106, 108, 35, 113}};
    int[][] pathB = {{70, 105, 132, 49, 40, 300}, {142, 63, 88, 99, 55, 121, 60, 194, 94, 139, 127, 181, 140, 133, 114, 167, 106, 108, 35, 113}};
    int[][] pathC = {{70, 105, 132, 49, 142, 63, 88, 99, 55, 121, 94, 139, 140, 133, 114, 167, 106, 108, 35, 113, 40, 300}, {60, 194, 127, 181}};
    int[][] pathD = {{70, 105, 132, 49, 142, 63, 88, 99, 55, 121, 94, 139, 106, 108, 35, 113, 40, 300}, {60, 194, 127, 181, 140, 133, 114, 167}};
    int[][] pathE = {{70, 105, 132, 49, 142, 63, 55, 121, 94, 139, 106, 108, 35, 113, 40, 300}, {88, 99, 60, 194, 127, 181, 140, 133, 114, 167}};
    int[][] pathF = {{132, 49, 35, 113, 40, 300}, {70, 105, 142, 63, 88, 99, 55, 121, 60, 194, 94, 139, 127, 181, 140, 133, 114, 167, 106, 108}};
    /**
     * Indices 0 and 13 share pathA, 1–4 use pathB and 6–10 use pathC.
     */
    int[][][] paths = {pathA, pathB, pathB, pathB, pathB, pathD, pathC, pathC, pathC, pathC, pathC, pathE, pathF, pathA};

    /**
     * Consecutive ranges from 83 to 279, of different lengths.
     */
    int[][] tileRanges = {
            {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127},
            {128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157},
            {158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171},
            {172, 173, 174, 175, 176, 177, 178},
            {179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190},
            {191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202},
            {203, 204, 205, 206, 207, 208, 209},
            {210, 211, 212, 213, 214, 215, 216, 217, 218, 219},
            {220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235},
            {236, 237, 238, 239, 240, 241, 242},
            {243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253},
            {254, 255, 256, 257, 258, 259, 260, 261},
            {262, 263, 264, 265, 266, 267, 268, 269, 270},
            {271, 272, 273, 274, 275, 276, 277, 278, 279}
    };

    int[] set1 = {280, 281, 282, 283, 284, 285};
    int[] set2 = {286, 287, 288, 289, 290, 291};

    String[] mapNames = {"CRESCENTLAKE", "THREECROSSING", "WINTER1", "WINTER2", "CANYON1", "CANYON2"};
    /**
     * Two map names share each image file.
     */
    String[] mapImages = {"0.png", "0.png", "1.png", "1.png", "2.png", "2.png"};
}
