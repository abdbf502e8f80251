/*
 * Holds the grids of a parsed map, one two-dimensional array per layer, together with a counts
 * table and a flat array of value pairs read through small accessors. GameFlow.load takes an
 * instance from ResourceReader's parsed content and passes it into the session.
 */
package unnamed;

public final class MapLayers
{
    public int[][] terrain;
    public int[][] elevation;
    public Object[][] objects;
    public int[][] collision;
    public int[][] zones;
    public int[][] flags;
    public int[][] spawns;
    public int[][] heights;
    public int[][] regions;
    public int[][] lights;
    public int[][] decals;
    public int[][] props;
    public int[][] props2;
    public int[][] doors;
    public int[][] links;
    public int[][] paths;
    public int[][] triggers;
    public int[][] hazards;
    public int[][] extras;
    public short[][] palette;
    public short[][] attributes;
    public int[][] cover;
    public int[][] walls;
    public int[][] water;
    public int[][] roads;
    public int[][] fields;
    public int[][] bridges;
    public int[][] ramps;
    public int[][] shadows;
    public int[][] markers;
    public int[][] sounds;
    public int[][] effects;
    public int[][] overlays;
    public int[][] hints;
    public int[][] scripts;
    public int[][] events;
    public int[][] spawnsAlt;
    public int[][] weather;
    public int[][] colors;
    public int[][] notes;
    public int[][] labels;
    public Object[] layers = {elevation, objects, collision, zones, spawns, heights, regions, flags, decals, lights, props, props2, doors, links, paths, triggers, hazards, walls, water, roads, fields, bridges, ramps, shadows, markers, sounds, effects, overlays, hints, scripts, events, spawnsAlt, weather, colors, notes, labels, extras};
    public boolean loaded;
    public int[] counts;
    /** Values stored in pairs; entry i occupies indices 2*i and 2*i+1. */
    public int[] pairs;

    public final int getFirst(final int i)
    {
        // i << 1 equals 2*i, so getFirst(3) reads pairs[6].
        return pairs[i << 1];
    }

    public final int[] getPair(final int i)
    {
        // Builds a new two-element array on each call, so getPair(3) gives pairs[6] and pairs[7];
        // an index past the end throws ArrayIndexOutOfBoundsException.
        return new int[]{pairs[i << 1], pairs[(i << 1) + 1]};
    }

    public final int getSecond(final int i)
    {
        // (i << 1) + 1 is the odd slot, so getSecond(3) reads pairs[7].
        return pairs[(i << 1) + 1];
    }

}
