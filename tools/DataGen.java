/*
 * Writes every binary resource with DataOutputStream, so each reader must take the fields in
 * exactly the order written here. main loads the string texts first. unitGraphics and baseGraphics
 * then write fixed graphics tables. campaign and skirmish write maps through the shared map
 * builder and scripts through the command helpers. strings.dat comes last because campaign fills
 * the mission texts into the shared strings array. The command helpers share one static buffer,
 * cmdBytes, so a command's bytes must be taken out before the next command starts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files under src/main/resources/res with the same DataOutputStream calls
 * their readers mirror: the texts (strings.dat, from tools/strings.txt and the mission texts
 * below), the unit graphics (100/ua.dat), the base graphics (100/bdg.dat), the map files
 * (campaign/*.sim, skirmish/*.sim), the mission scripts (campaign/c?m?e.dat, h.dat) and the
 * skirmish AI (skirmish/scriptsummary.pak, the script files and SCRIPT_ATTRIBUTES).
 * Run from the project root: java tools/DataGen.java
 */
public class DataGen {
    /**
     * Relative path, so the tool must run from the project root; file() prefixes it to every name.
     */
    static final String RES = "src/main/resources/res/";
    static final int W = 45, H = 45;                 // map size in 16-pixel tiles
    /**
     * The map header writes RACE1 then RACE2, four ids each. A type id minus one indexes the skill
     * table, so ids 1 to 8 cover its eight rows.
     */
    static final int[] RACE1 = {1, 2, 3, 4}, RACE2 = {5, 6, 7, 8};   // type ids by rank
    /**
     * Indexed by text number. Entries left null are written as empty strings, and an index of 308
     * or more read from strings.txt throws.
     */
    static String[] strings = new String[308];

    // Unit tables, one value per rank (both races share them): layer -> values.
    static int[] layerValues(int layer) {
        // Each case gives four values, ranks 0 to 3. Any layer not listed, such as 2, yields
        // zeros, and map() writes each block once per race.
        switch (layer) {
            case 3: return new int[]{24, 80, 24, 112};       // attack range px
            case 4: return new int[]{100, 80, 180, 150};     // max hit points
            case 5: return new int[]{3, 4, 6, 8};            // build time s
            case 6: return new int[]{50, 75, 120, 200};      // build cost (iron)
            case 7: return new int[]{96, 112, 96, 128};      // sight px
            case 8: return new int[]{0, 150, 250, 400};      // cost to unlock this tier
            case 9: return new int[]{0, 6, 8, 10};           // time to unlock this tier s
            case 10: return new int[]{2, 1, 4, 2};           // armour
            case 11: return new int[]{12, 10, 18, 40};       // attack
            case 12: return new int[]{1000, 1200, 1000, 2500}; // attack cooldown ms
            case 13: return new int[]{2, 2, 2, 2};           // target class
            case 14: return new int[]{2, 2, 2, 3};           // attack kind: 2 shot, 3 arcing
            case 36: return new int[]{0x221, 0x221, 0x221, 0x221}; // skill target mask
            default: return new int[]{0, 0, 0, 0};
        }
    }

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("tools/strings.txt"), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Lines with no tab, or a tab first, are skipped. A later line with the same number
            // overwrites an earlier one, and campaign() later overwrites the mission slots.
            if (tab > 0) strings[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        unitGraphics();
        baseGraphics();
        campaign();
        skirmish();
        // Written after campaign() has filled the mission texts. writeUTF throws if a text encodes
        // to more than 65535 bytes.
        DataOutputStream out = file("strings.dat");
        out.writeInt(strings.length);
        for (String s : strings) out.writeUTF(s == null ? "" : s);
        out.close();
    }

    /**
     * Creates any missing folders first; the caller owns the stream and must close it.
     */
    static DataOutputStream file(String name) throws IOException {
        Path p = Path.of(RES + name);
        Files.createDirectories(p.getParent());
        return new DataOutputStream(new FileOutputStream(p.toFile()));
    }

    /** ua.dat: per type 9 header bytes, 16 muzzle offsets, 16 footer bytes, then the frame marker stream. */
    static void unitGraphics() throws IOException {
        DataOutputStream out = file("100/ua.dat");
        // Eight types of 9, 16 and 16 bytes give blocks of 72, 128 and 128, each written behind
        // its length.
        byte[] header = new byte[8 * 9], body = new byte[8 * 16], footer = new byte[8 * 16];
        for (int t = 0; t < 8; t++) {
            byte[] h = {-1, 1, -2, 0, 0, 0, 0, 0, 1};
            System.arraycopy(h, 0, header, t * 9, 9);
            // Only byte 1 of each type's footer is set; the muzzle block stays all zero.
            footer[t * 16 + 1] = -2;                       // ellipse centre just above the feet
        }
        out.writeInt(header.length); out.write(header);
        out.writeInt(body.length); out.write(body);
        out.writeInt(footer.length); out.write(footer);
        for (int t = 0; t < 8; t++) {
            // t % 4 is the rank, so rank 3 of either race (types 4 and 8) gets 32-pixel frames and
            // the rest get 24.
            int size = t % 4 == 3 ? 32 : 24;
            // column 0: sprite number, frame width, frame height, offsets x, y, unused
            int[] flags = {t + 1, size, size, 0, 0, 0};
            for (int i = 0; i < 6; i++) {
                // Within a column the first value stands alone and each later one is preceded by
                // -120. Column 0 therefore reads t+1, -120, size, -120, size, -120, 0, -120, 0,
                // -120, 0.
                if (i > 0) out.writeByte(-120);
                out.writeByte(flags[i]);
            }
            // columns 1-4: idle, move, attack, death; each facing uses frames 0 and 1
            for (int phase = 0; phase < 4; phase++) {
                out.writeByte(-122);
                // The byte after -122 is 1 for idle and 2 for the other phases, matching the one
                // or two frame bytes each facing then writes.
                out.writeByte(phase == 0 ? 1 : 2);
                for (int facing = 0; facing < 8; facing++) {
                    out.writeByte(-120);
                    out.writeByte(0);
                    if (phase > 0) out.writeByte(1);
                }
            }
            // Each type's stream closes with -122, -124, and the whole file with a single -127
            // after all eight types.
            out.writeByte(-122);
            out.writeByte(-124);
        }
        out.writeByte(-127);
        out.close();
    }

    /**
     * Writes the row count, then per row its length and its ints.
     */
    static void matrix(DataOutputStream out, int[]... rows) throws IOException {
        out.writeInt(rows.length);
        for (int[] r : rows) {
            out.writeInt(r.length);
            for (int v : r) out.writeInt(v);
        }
    }

    /** bdg.dat: nine matrices, a row per race: damage offsets, body copies, body and effect frames. */
    static void baseGraphics() throws IOException {
        DataOutputStream out = file("100/bdg.dat");
        int[] none = {0};
        int[] damage = {-30, -30, 10, -28, -20, -14, 14, -18, -6, -26, 22, -10};
        // Ten x, y pairs on a 5 by 2 grid 16 px apart. i = 0 gives (-40, -32), i = 4 gives (24,
        // -32), i = 9 gives (24, -16).
        int[] copies = new int[20];
        for (int i = 0; i < 10; i++) {
            copies[i * 2] = (i % 5) * 16 - 40;
            copies[i * 2 + 1] = (i / 5) * 16 - 32;
        }
        int[] effect = {32, 32, -16, -56};
        // Nine matrices in a fixed order, each with two rows, one per race, both races sharing the
        // same data.
        matrix(out, none, none);
        matrix(out, none, none);
        matrix(out, none, none);
        matrix(out, damage, damage);
        matrix(out, copies, copies);
        matrix(out, new int[]{0}, new int[]{0});
        matrix(out, none, none);
        matrix(out, effect, effect);
        matrix(out, new int[]{0, 0}, new int[]{0, 0});
        out.close();
    }

    /** A map: its nodes as x, y, kind (1 = T, 2 = iron), the HQ anchors (-1 = none) and start points. */
    static byte[] map(int[][] nodes, int hq1x, int hq1y, int hq2x, int hq2y) throws IOException {
        // Built in memory and returned as bytes, which campaign and skirmish write to their own
        // paths.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        // 43 header ints, zero unless set below. counts[28] carries the node count, matching the
        // length of the node blocks further down.
        int[] counts = new int[43];
        counts[2] = 30;                     // unit slots, 15 per side
        counts[4] = counts[5] = 100;        // start resource A
        counts[6] = counts[7] = 1;          // base income A
        counts[8] = counts[9] = 300;        // start iron
        counts[10] = counts[11] = 5;        // base iron income
        counts[12] = counts[13] = 9999;     // caps
        counts[14] = 150; counts[17] = 8; counts[18] = 2;    // upgrade 7: cost, s, income A
        counts[19] = 150; counts[22] = 8; counts[23] = 3;    // upgrade 5: cost, s, iron income
        counts[24] = 3;                     // units per side at start
        counts[28] = nodes.length;
        // A campaign map passes -1 for the second HQ, and the start points below then use a
        // fallback for side 2.
        counts[29] = hq1x; counts[30] = hq1y; counts[31] = hq2x; counts[32] = hq2y;
        counts[38] = 4;                     // node levels
        counts[39] = 2;                     // capture rate added per level
        counts[41] = counts[42] = 60;       // income caps
        out.writeInt(counts.length);
        for (int v : counts) out.writeInt(v);
        out.writeInt(0);
        out.writeInt(4);
        for (int v : RACE1) out.writeInt(v);
        for (int v : RACE2) out.writeInt(v);
        for (int i = 0; i < 8; i++) { out.writeByte(1); out.writeUTF("unit"); }
        // The first eight blocks follow this order. After them, block b carries layer b + 2, so
        // blocks 8 to 34 give layers 10 to 36, the last being the skill target mask.
        int[] order = {2, 3, 7, 4, 5, 6, 9, 8};       // read order of the next blocks
        for (int b = 0; b < 35; b++) {
            int layer = b < order.length ? order[b] : b + 2;
            // Each block is 8 ints: four ranks of race 1, then the same four for race 2.
            for (int race = 0; race < 2; race++) for (int v : layerValues(layer)) out.writeInt(v);
        }
        // HQ table per race: hit points, frame width, height, -, -, armour
        out.writeInt(2);
        for (int race = 0; race < 2; race++) {
            out.writeInt(6);
            for (int v : new int[]{1500, 80, 32, 0, 0, 3}) out.writeInt(v);
        }
        // skill effects: kind then its values
        short[][] effects = {{3, 20, 0x7FF}, {2, 25, 0x7FF}, {4, 25, 50, 0x7FF}, {7, 3, 0x7FF},
                {8, 50, 30}, {6, 10, 50, 0x7FF}, {1, 20, 30}, {5, 5, 0x3EF}};
        // skills per type id - 1
        short[][] skills = {{3}, {2}, {1, 4}, {0}, {5}, {6}, {1, 7}, {0}};
        // Both tables share a layout: a short row count, then per row its short length and values.
        for (short[][] table : new short[][][]{effects, skills}) {
            out.writeShort(table.length);
            for (short[] row : table) {
                out.writeShort(row.length);
                for (short v : row) out.writeShort(v);
            }
        }
        // start points of side 1 and 2, then the spawn anchors beside each HQ
        int s2x = hq2x < 0 ? 600 : hq2x, s2y = hq2x < 0 ? 120 : hq2y;
        // For HQ 1 at (120, 640) and HQ 2 at (600, 120), the starts are (120, 600) and (600, 160),
        // and the spawn anchors are (176, 616) and (544, 144).
        int[] pairs = {hq1x, hq1y - 40, s2x, s2y + 40, hq1x + 56, hq1y - 24, s2x - 56, s2y + 24};
        out.writeInt(pairs.length);
        for (int v : pairs) out.writeInt(v);
        for (int v : new int[]{0, 5, 8, 10}) out.writeInt(v);        // upgrade time s per level
        for (int v : new int[]{0, 100, 150, 200}) out.writeInt(v);   // upgrade cost per level
        out.writeInt(0);
        // ScreenLayout: 15 ints (cellWidth, cellHeight = 16)
        for (int i = 0; i < 15; i++) out.writeInt(i == 4 || i == 5 ? 16 : 0);
        // Node coordinates go out as one flat list of 2n ints. Kinds, yields and capture rates
        // follow, each as a list of n.
        out.writeInt(nodes.length * 2);
        for (int[] n : nodes) { out.writeInt(n[0]); out.writeInt(n[1]); }
        out.writeInt(nodes.length);
        for (int[] n : nodes) out.writeInt(n[2]);
        out.writeInt(nodes.length);
        // An iron node (kind 2) yields 3 and any other node 2. RulesTest expects the income to
        // rise by 3 after node 0, an iron mine, is taken.
        for (int[] n : nodes) out.writeInt(n[2] == 2 ? 3 : 2);      // yield
        out.writeInt(nodes.length);
        for (int[] n : nodes) out.writeInt(2);                      // capture rate
        out.writeInt(0);
        // The board is H rows of W zero ints, then W * H zero bytes behind their count.
        out.writeInt(H);
        for (int r = 0; r < H; r++) {
            out.writeInt(W);
            for (int c = 0; c < W; c++) out.writeInt(0);
        }
        out.writeInt(W * H);
        out.write(new byte[W * H]);
        out.writeInt(0);
        out.writeInt(0); out.writeInt(0);
        out.writeInt(0); out.writeInt(0);
        out.writeUTF("tiles");
        out.writeUTF("");
        out.writeByte(4);
        // Exactly four names are written, whatever the node count.
        for (String n : new String[]{"node_i1", "node_t1", "node_t2", "node_i2"}) out.writeUTF(n);
        out.close();
        // close() flushes the data stream into the byte buffer, which toByteArray then copies out.
        return bytes.toByteArray();
    }

    // ---- mission scripts -------------------------------------------------------------------

    static ByteArrayOutputStream cmdBytes;
    /**
     * Replaces the shared cmdBytes with a fresh buffer holding just op, so two commands cannot be
     * built at once. The catch turns the checked IOException into an unchecked one so op() can sit
     * inside expressions.
     */
    static DataOutputStream cmd(int op) {
        cmdBytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(cmdBytes);
        try { d.writeByte(op); } catch (IOException e) { throw new RuntimeException(e); }
        return d;
    }

    /**
     * Each int is narrowed to one byte, so op(51, 0, 1) becomes the three bytes 51, 0, 1.
     */
    static byte[] op(int op, int... bytes) {
        DataOutputStream d = cmd(op);
        try { for (int b : bytes) d.writeByte(b); } catch (IOException e) { throw new RuntimeException(e); }
        return cmdBytes.toByteArray();
    }

    /**
     * Texts are passed as indices within the mission's range: 0 for the objective, 1 for the hint.
     */
    static byte[] message(int text) { return op(14, text); }
    static byte[] hint(int text) { return op(62, text); }
    static byte[] mask(int flags) throws IOException { DataOutputStream d = cmd(31); d.writeShort(flags); return cmdBytes.toByteArray(); }
    /**
     * Seven bytes: op 9, side, rank index, then x and y as shorts.
     */
    static byte[] spawn(int side, int rank0, int x, int y) throws IOException {
        DataOutputStream d = cmd(9); d.writeByte(side); d.writeByte(rank0); d.writeShort(x); d.writeShort(y);
        return cmdBytes.toByteArray();
    }
    static byte[] produced(int side, int n) throws IOException { DataOutputStream d = cmd(42); d.writeByte(side); d.writeShort(n); return cmdBytes.toByteArray(); }
    static byte[] area(int side, int x1, int y1, int x2, int y2) throws IOException {
        DataOutputStream d = cmd(41); d.writeByte(side);
        for (int v : new int[]{x1, y1, x2, y2}) d.writeShort(v);
        return cmdBytes.toByteArray();
    }
    static byte[] attack(int side, int tag) throws IOException { DataOutputStream d = cmd(24); d.writeByte(side); d.writeShort(tag); return cmdBytes.toByteArray(); }
    static void list(DataOutputStream d, byte[]... cmds) throws IOException {
        d.writeShort(cmds.length);
        for (byte[] c : cmds) { d.writeShort(c.length); d.write(c); }
    }
    /** When the listed units are dead (none listed: all of the player's), the list replaces the queue. */
    static byte[] allDead(int[] units, byte[]... then) throws IOException {
        DataOutputStream d = cmd(50); list(d, then);
        d.writeByte(units.length);
        for (int u : units) d.writeByte(u);
        return cmdBytes.toByteArray();
    }

    // Texts of a mission, by index in MapData.tileRanges[mission].
    static final int[][] RANGES = {{83, 45}, {128, 30}, {158, 14}, {172, 7}, {179, 12}, {191, 12},
            {203, 7}, {210, 10}, {220, 16}, {236, 7}, {243, 11}, {254, 8}, {262, 9}, {271, 9}};

    /**
     * Every mission: 0 objective, 1 hint, 2 win text, 3 loss text, then its own goal. The win saves
     * progress (op 51) and ends with music 1 (op 46); losing every unit ends it with music 2.
     */
    static void campaign() throws IOException {
        String[][] texts = {
            {"Training grounds. Select your soldiers with 5 on empty ground, then press 5 again to send them. March them to the hill in the north.",
             "Hold 5 on empty ground to draw a selection box. Key 7 centres the view on the selected unit.", "Well marched! Your soldiers reached the hill.", "Your soldiers have fallen."},
            {"Open the command menu with the left soft key and train two new soldiers. Then capture the mine in the east by standing beside it.",
             "Soldiers cost iron. Mines bring iron every few seconds once you hold them.", "The mine is ours, and so is the valley.", "Your soldiers have fallen."},
            {"Take every mine and farm on this border. Nodes are captured by standing beside them with no enemy near.",
             "Press # for the overview map, then 1 to 9 to jump the view.", "The border is ours.", "Our army is lost."},
            {"Raiders camp in the hills. Destroy all of their soldiers.",
             "Select a unit and press 5 on an enemy to attack it.", "The raiders are beaten.", "Our army is lost."},
            {"Build an army of six soldiers to defend the pass.",
             "Upgrade your economy from the command menu to earn iron faster.", "The pass is defended.", "Our army is lost."},
            {"The enemy holds the western mine. Take it from them.",
             "Archers strike from afar; keep them behind your soldiers.", "The western mine is ours.", "Our army is lost."},
            {"Scouts report a village to the north. Reach it before the enemy.",
             "Key 9 selects all of your units on screen.", "The village is safe.", "Our army is lost."},
            {"Hold every node on the river.", "Upgrade a captured node by selecting it with 5.", "The river is ours.", "Our army is lost."},
            {"A strong warband blocks the road. Destroy it.", "Train heavier units once their tier is unlocked.", "The road is open.", "Our army is lost."},
            {"Train eight soldiers for the coming war.", "Cancel the head of your queue with the cancel command.", "The army stands ready.", "Our army is lost."},
            {"Capture the iron mine in the south.", "Iron buys everything; guard your mines.", "The mine is ours.", "Our army is lost."},
            {"Take every node in the canyon.", "Attack-move with * lets units fight on their way.", "The canyon is ours.", "Our army is lost."},
            {"Break the enemy guard at the fortress gate.", "Siege units strike buildings from afar but cannot hit soldiers.", "The gate has fallen.", "Our army is lost."},
            {"The final battle. Hold every node of the realm.", "Use everything you have learned.", "The realm is united. Victory!", "Our army is lost."}};
        // Every campaign mission shares these four nodes and a single HQ at (120, 640).
        int[][] nodes = {{344, 344, 2}, {600, 560, 1}, {120, 200, 2}, {520, 300, 1}};
        int[] chapterOf = {1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        int[] missionOf = {1, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        for (int m = 0; m < 14; m++) {
            // Only the first four slots of each range are filled; mission 0, for example, writes
            // strings 83 to 86.
            for (int t = 0; t < 4; t++) strings[RANGES[m][0] + t] = texts[m][t];
            String key = "campaign/c" + chapterOf[m] + "m" + missionOf[m];
            Files.createDirectories(Path.of(RES + "campaign"));
            Files.write(Path.of(RES + key + ".sim"), map(nodes, 120, 640, -1, -1));
            // progress saved by a win: the next mission, or the first of the next chapter
            int nextChapter = m == 1 ? 1 : chapterOf[m] - 1;
            int nextMission = m == 1 ? 0 : m == 13 ? 11 : missionOf[m];
            for (int hard = 0; hard < 2; hard++) {
                List<byte[]> s = new ArrayList<>();
                s.add(mask(m < 2 ? 0x01 : 0x71));
                s.add(message(0));
                s.add(hint(1));
                // Placed before the goal, with an empty unit list, so it covers all of the
                // player's units.
                s.add(allDead(new int[0], op(46, 3, 2)));
                // Hard adds 2 to each count below: units to train, spawned enemies and squad size.
                int extra = hard == 1 ? 2 : 0;
                // The goal is chosen by m % 7, so missions 7 to 13 repeat the goals of 0 to 6 with
                // their own texts.
                switch (m % 7) {
                    case 0:   // reach an area
                        s.add(area(1, 200, 0, 520, 200));
                        break;
                    case 1:   // train, then capture the first node
                        s.add(produced(1, 2 + extra));
                        s.add(capture(1, 0));
                        break;
                    case 2:   // capture every node
                        s.add(op(7, 1));
                        break;
                    case 3: { // defeat a squad: the enemy's three starting units and the spawned ones
                        // The squad takes enemy ids from 15 on, after side 1's 15 slots. Easy
                        // lists 15 to 19, hard 15 to 21.
                        int[] squad = new int[3 + 2 + extra];
                        for (int i = 0; i < squad.length; i++) squad[i] = 15 + i;
                        // Spawn x steps 24 px west from 560, and the rank cycles 0, 1, 2.
                        for (int i = 0; i < 2 + extra; i++) s.add(spawn(2, i % 3, 560 - i * 24, 200));
                        s.add(allDead(squad, op(51, nextChapter, nextMission), op(46, 2, 1)));
                        break;
                    }
                    case 4:   // train an army
                        s.add(produced(1, 6 + extra));
                        break;
                    case 5:   // take a node the enemy holds
                        s.add(op(34, 2, 2));
                        for (int i = 0; i < 1 + extra; i++) s.add(spawn(2, 0, 130 + i * 20, 230));
                        s.add(capture(1, 2));
                        break;
                    default:  // the enemy attacks; hold every node
                        for (int i = 0; i < 2 + extra; i++) s.add(spawn(2, 0, 600, 100 + i * 20));
                        s.add(attack(2, 0x0100));
                        s.add(op(7, 1));
                        break;
                }
                // The squad goal carries its save and music inside its allDead list, so only the
                // other goals append them here.
                if (m % 7 != 3) {
                    s.add(op(51, nextChapter, nextMission));
                    s.add(op(46, 2, 1));
                }
                // For example, m = 2 writes campaign/c2m1e.dat and c2m1h.dat.
                DataOutputStream out = file(key + (hard == 0 ? "e" : "h") + ".dat");
                out.writeInt(s.size());
                // An int count of commands, then each behind an int length, unlike the short
                // lengths inside nested lists.
                for (byte[] c : s) { out.writeInt(c.length); out.write(c); }
                out.close();
            }
        }
    }

    static byte[] capture(int side, int node) { return op(32, side, node); }

    // ---- skirmish --------------------------------------------------------------------------

    static byte[] row(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    /**
     * A short id, an int row count, then each row behind its int length.
     */
    static void section(DataOutputStream out, int id, byte[]... rows) throws IOException {
        out.writeShort(id);
        out.writeInt(rows.length);
        for (byte[] r : rows) { out.writeInt(r.length); out.write(r); }
    }

    static void skirmish() throws IOException {
        String[] maps = {"CRESCENTLAKE", "THREECROSSING", "WINTER1", "WINTER2", "CANYON1", "CANYON2"};
        int[][][] nodes = {
            {{344, 344, 2}, {160, 360, 1}, {520, 360, 1}},
            {{344, 200, 2}, {344, 520, 2}, {120, 344, 1}, {560, 344, 1}},
            {{200, 200, 2}, {480, 480, 2}, {344, 344, 1}},
            {{344, 120, 1}, {344, 600, 1}, {200, 344, 2}, {488, 344, 2}, {344, 344, 2}},
            {{344, 344, 2}, {240, 480, 1}, {440, 200, 1}},
            {{160, 160, 2}, {528, 560, 2}, {344, 344, 1}, {120, 520, 1}, {560, 160, 1}}};
        DataOutputStream pak = file("skirmish/scriptsummary.pak");
        // Byte 0, the map count, then per map a byte 1 and three strings: the name, the AI file
        // and an empty one.
        pak.writeByte(0);
        pak.writeByte(maps.length);
        for (int m = 0; m < maps.length; m++) {
            Files.write(Path.of(RES + "skirmish/" + maps[m] + ".sim"), map(nodes[m], 120, 640, 600, 120));
            pak.writeByte(1);
            pak.writeUTF(maps[m]);
            pak.writeUTF("ai" + m + ".bin");
            pak.writeUTF("");
            // the AI: 0 build queue, 1 node squad, 2 attack group
            DataOutputStream ai = file("skirmish/ai" + m + ".bin");
            ai.writeByte(3);
            int[] nodeList = new int[nodes[m].length * 2];
            // Even slots stay 0 and odd slots hold the node index, so each node reaches the script
            // as the byte pair 0, i.
            for (int i = 0; i < nodes[m].length; i++) nodeList[i * 2 + 1] = i;
            section(ai, 0, row(1, 2, 1, 2, 1, 3, 2, 4), row(1, 5, 0, 4),
                    row(1, 3, 0, 10, 0, 30, 0, 20, 0, 90), row(1, 4, 0, 10, 0, 40, 0, 20, 0, 120),
                    row(5, 0, 0, 0, 1, 0, 2, 3), row(6), row(2));
            section(ai, 1, row(1, 1, 3), concat(row(1, 4), nodeList), row(1, 7, 0, 3));
            section(ai, 2, row(1, 1, 4), row(1, 2, 6), row(1, 3, 0, 120, 2, 128), concat(row(1, 4), nodeList),
                    row(1, 5, 0), row(1, 6, 110), row(1, 7, 0, 2), row(7), row(2));
            ai.close();
        }
        pak.close();
        DataOutputStream at = file("skirmish/SCRIPT_ATTRIBUTES");
        // Byte tables carry a byte count and byte rows, while the cost rows below use an int
        // length and int values.
        byteTable(at, new int[][]{{15, 30, 40, 55}, {15, 25, 40, 60}});
        byteTable(at, new int[][]{{0, 1, 0, 2}, {1, 0, 0, 2}});
        int[][] costs = {{1100, 1100, 12}, {850, 850, 10}, {650, 650, 8}};
        at.writeByte(costs.length);
        for (int[] r : costs) { at.writeInt(r.length); for (int v : r) at.writeInt(v); }
        // Written behind its int count; RulesTest expects the curve to start at 0.
        int[] curve = {0, 0, 10, 0, 20, 10, 40, 25, 60, 45, 80, 70, 100, 100};
        at.writeInt(curve.length);
        for (int v : curve) at.writeInt(v);
        byteTable(at, new int[][]{{1, 2, 3, 4, 2}, {1, 2, 3, 4, 1}, {1, 2, 3, 4, 1}});
        at.close();
    }

    /**
     * Each int becomes one byte, not a short, so the result is a.length + shorts.length bytes
     * long.
     */
    static byte[] concat(byte[] a, int[] shorts) {
        byte[] r = new byte[a.length + shorts.length];
        System.arraycopy(a, 0, r, 0, a.length);
        for (int i = 0; i < shorts.length; i++) r[a.length + i] = (byte) shorts[i];
        return r;
    }

    /**
     * A byte row count, then per row a byte length and byte values; values above 127 wrap.
     */
    static void byteTable(DataOutputStream out, int[][] t) throws IOException {
        out.writeByte(t.length);
        for (int[] r : t) { out.writeByte(r.length); for (int v : r) out.writeByte(v); }
    }
}
