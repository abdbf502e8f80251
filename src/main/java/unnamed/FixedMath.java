/*
 * Integer fixed-point helpers with 8 fraction bits, so 256 stands for 1.0. sin and cos interpolate
 * linearly between table entries spaced 15 degrees apart and return fixed-point values. angle
 * works the other way: it turns a dx/dy ratio into whole degrees through atanTable and then picks
 * the quadrant.
 */
package unnamed;

public abstract class FixedMath {
    /**
     * Flat (ratio, degrees) pairs in ascending ratio order, with ratio in fixed point; the last
     * pair uses Integer.MAX_VALUE so every non-negative ratio falls inside some interval.
     */
    private static int[] atanTable;
    private static final int FIXED_SHIFT = 8;

    public static int toFixed(int value) {
        return value << FIXED_SHIFT;
    }

    public static int fromFixed(int value) {
        return value >> FIXED_SHIFT;
    }

    /**
     * The product is formed before the shift, so large operands can overflow int.
     */
    public static int mulFixed(int value, int scale) {
        return (value * scale) >> FIXED_SHIFT;
    }

    /**
     * Divides before shifting, so the fraction is lost: divFixed(7, 2) gives 3 << 8 = 768, not
     * 896.
     */
    public static int divFixed(int value, int divisor) {
        return (value / divisor) << FIXED_SHIFT;
    }

    /**
     * The table holds 25 entries (0 to 360 inclusive), so index + 1 never exceeds 24 for a
     * normalised angle. Example: sin(40) gives index 2 and 128 + 10 * 53 / 15 = 163.
     */
    public static int sin(int angle) {
        int[] values = new int[]{0, 66, 128, 181, 222, 247, 256, 247, 222, 181, 128, 66, 0,
                -66, -128, -181, -222, -247, -256, -247, -222, -181, -128, -66, 0};

        if (angle >= 0) {
            angle = angle % 360;
        } else {
            // Negative angles wrap into 0–359, for example -30 becomes 330.
            angle = (angle % 360 + 360) % 360;
        }

        int index = angle / 15;
        return values[index] + (angle - index * 15) * (values[index + 1] - values[index]) / 15;
    }

    public static int cos(int angle) {
        int[] values = new int[]{256, 247, 222, 181, 128, 66, 0, -66, -128, -181, -222, -247,
                -256, -247, -222, -181, -128, -66, 0, 66, 128, 181, 222, 247, 256};
        if (angle >= 0) {
            angle = angle % 360;
        } else {
            angle = (angle % 360 + 360) % 360;
        }

        int index = angle / 15;
        return values[index] + (angle - index * 15) * (values[index + 1] - values[index]) / 15;
    }

    static {
        atanTable = new int[]{0, 0, 69, 15, 148, 30, 256, 45, 443, 60, 703, 70, 955, 75, 1452, 80, 2926, 85, 14666, 89, 2147483647, 90};
    }

    /**
     * Degrees run from 0 along +dy to 90 along +dx, via 180 for -dy and 270 for -dx; dx = dy = 0
     * returns 0. Example: dx = 1, dy = 2 gives ratio 128, which lies between 69/15 and 148/30, so
     * 15 + 59 * 15 / 79 = 26.
     */
    public static int angle(int dx, int dy) {
        int index;
        int angle = 0;
        if (dy == 0) {
            if (dx > 0) {
                return 90;
            } else if (dx < 0) {
                return 270;
            }
        } else {
            index = (Math.abs(dx) << FIXED_SHIFT) / Math.abs(dy);
            if (index >= 0 && atanTable != null) {
                int xSource = 0;
                int ySource = 0;
                int xTarget = 0;
                int yTarget = 0;
                boolean found = false;

                // Stops at the first interval that holds the ratio; dx equal to dy gives 256,
                // which lands exactly on 45.
                for (int i = 0; i < atanTable.length - 2; i += 2) {
                    xSource = atanTable[i];
                    ySource = atanTable[i + 1];
                    xTarget = atanTable[i + 2];
                    yTarget = atanTable[i + 3];
                    if (index < xSource || index > xTarget) continue;
                    found = true;
                    break;
                }
                if (found) {
                    angle = ySource + (index - xSource) * (yTarget - ySource) / (xTarget - xSource);
                }
            }
            // The first-quadrant angle is folded into the others, for example dx > 0, dy < 0 gives
            // 180 - angle.
            if ((dx >= 0) & (dy >= 0)) {
            } else if ((dx >= 0) & (dy < 0)) {
                angle = 180 - angle;
            } else if ((dx < 0) & (dy < 0)) {
                angle += 180;
            } else if ((dx < 0) & (dy >= 0)) {
                angle = 360 - angle;
            }
        }
        return angle;
    }
}
