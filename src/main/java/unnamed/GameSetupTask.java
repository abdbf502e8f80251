package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Timer task that performs the initial setup of both teams: stores values
 * read from the game data, spawns the starting units, initializes the cells
 * and loads stored records when they are available.
 */
public final class GameSetupTask extends Timer {

    /**
     * Each step below depends on the values stored by the steps before it, so keep this order when
     * editing.
     */
    public final void update() {
        SessionState.getInstance().getDataStore().setInt(3, 9, 31);
        SessionState.getInstance().getDataStore().setInt(3, 10, 31);

        // Copy the per-team starting values from the game data.
        SessionState.setLevelValue(1, SessionState.getInstance().getGameData().counts[4]);
        SessionState.setLevelValue(2, SessionState.getInstance().getGameData().counts[5]);

        // Runs after setLevelValue, so each team's counter is seeded from the level count just
        // stored.
        SessionState.getInstance().addCounter(1, 1, SessionState.getLevelCount(1));
        SessionState.getInstance().addCounter(2, 1, SessionState.getLevelCount(2));

        SessionState.setTimerValue(1, SessionState.getInstance().getGameData().counts[8]);
        SessionState.setTimerValue(2, SessionState.getInstance().getGameData().counts[9]);

        // Runs after setTimerValue, so the counter is seeded from the values just copied from
        // entries 8 and 9.
        SessionState.getInstance().addCounter(1, 0, SessionState.getCapCount(1));
        SessionState.getInstance().addCounter(2, 0, SessionState.getCapCount(2));

        SessionState.getInstance().slotLevels[0] = SessionState.getInstance().getGameData().counts[6];
        SessionState.getInstance().slotLevels[1] = SessionState.getInstance().getGameData().counts[7];

        SessionState.updateCapA(1);
        SessionState.updateCapA(2);

        SessionState.getInstance().slotExp[0] = SessionState.getInstance().getGameData().counts[10];
        SessionState.getInstance().slotExp[1] = SessionState.getInstance().getGameData().counts[11];

        SessionState.updateCapB(1);
        SessionState.updateCapB(2);

        // Both stores get fresh zero-filled arrays sized slotCount * slotSize, which drops any
        // content left from an earlier session.
        SessionState.getInstance().getDataStore().setObject(2, 2, new int[ToastItem.slotCount * ToastItem.slotSize]);
        SessionState.getInstance().getDataStore().setObject(2, 3, new int[ToastItem.slotCount * ToastItem.slotSize]);

        // Retrieve the spawn X/Y coordinates for both teams.
        int gridAtX1 = SessionState.getInstance().getGameData().getFirst(0);
        // Spawn point index 0 belongs to team 1 and index 1 to team 2.
        int gridAtY1 = SessionState.getInstance().getGameData().getSecond(0);
        int gridAtX2 = SessionState.getInstance().getGameData().getFirst(1);
        int gridAtY2 = SessionState.getInstance().getGameData().getSecond(1);

        // Total number of unit slots, shared equally by both teams.
        short guardCount = (short) SessionState.getInstance().getGameData().counts[2];

        // Number of units spawned per team at the start.
        int unitCap = SessionState.getInstance().getGameData().counts[24];

        // Spawn the starting units for each team.
        for (int team = 1; team < 3; team++) {
            int spawnX = 0;
            int spawnY = 0;
            int guardType;

            if (team == 1) {
                spawnX = gridAtX1;
                spawnY = gridAtY1;
                // The guard type comes from the table row for the team's rank, so both teams can
                // spawn different types.
                guardType = UnitState.getTableEntry(SessionState.getRankCount(1), 0);
            } else {
                spawnX = gridAtX2;
                spawnY = gridAtY2;
                guardType = UnitState.getTableEntry(SessionState.getRankCount(2), 0);
            }

            // Each team spawns min(guardCount / 2, unitCap) units. With guardCount 30, a unitCap
            // of 5 gives 5 units per team and a unitCap of 20 gives 15.
            for (int i = 0; i < guardCount >> 1; i++) {
                if (i < unitCap) {
                    UnitState.spawnUnit((short) guardType, (short) team, (short) spawnX, (short) spawnY, true, false);
                }
            }
        }

        // Set up the cells of both teams based on each team's rank.
        // Cell 0 belongs to team 1 and cell 1 to team 2. Rank 1 maps to 9, rank 2 to 10, and any
        // other rank to 13.
        switch (SessionState.getRankCount(1)) {
            case 1:  CellStore.setCellFields((short) 9, (short) 1, 0);  break;
            case 2:  CellStore.setCellFields((short) 10, (short) 1, 0); break;
            default: CellStore.setCellFields((short) 13, (short) 1, 0); break;
        }
        switch (SessionState.getRankCount(2)) {
            case 1:  CellStore.setCellFields((short) 9, (short) 2, 1);  break;
            case 2:  CellStore.setCellFields((short) 10, (short) 2, 1); break;
            default: CellStore.setCellFields((short) 13, (short) 2, 1); break;
        }

        // The team cells start with field 2 at 0 and field 3 taken from the rank's table entry.
        CellStore.writeCell(0, 2, (short) 0);
        CellStore.writeCell(0, 3, CellStore.getTableEntry(SessionState.getRankCount(1), 0));
        CellStore.writeCell(1, 2, (short) 0);
        CellStore.writeCell(1, 3, CellStore.getTableEntry(SessionState.getRankCount(2), 0));

        // Set up the remaining cells from the unit types held by GameView.
        short nodeCount = (short) SessionState.getInstance().getGameData().counts[28];
        GameView gv = GameView.getInstance();
        // Node i uses cell i + 2, after the two team cells. Types other than the two default modes
        // skip setCellFields but still get fields 2 to 7 written.
        for (int i = 0; i < nodeCount; i++) {
            if (gv.cellTypes[i] == ScreenLayout.defaultModeT) {
                CellStore.setCellFields((short) 11, (short) 0, i + 2);
            } else if (gv.cellTypes[i] == ScreenLayout.defaultModeU) {
                CellStore.setCellFields((short) 12, (short) 0, i + 2);
            }
            CellStore.writeCell(i + 2, 2, (short) 4);
            CellStore.writeCell(i + 2, 3, (short) 0);
            CellStore.writeCell(i + 2, 4, (short) 0);
            CellStore.writeCell(i + 2, 6, (short) 0);
            CellStore.writeCell(i + 2, 7, (short) 0);
        }

        if (MapScreen.screenType == 2 || MapScreen.busy) {
            if (Progress.scriptData != null) {
                try {
                    // The data holds a record count followed by length-prefixed records.
                    ByteArrayInputStream bais = new ByteArrayInputStream(Progress.scriptData);
                    DataInputStream is = new DataInputStream(bais);
                    // The count and each record length are read as 4-byte big-endian ints.
                    byte[][] resultData = new byte[is.readInt()][];
                    for (int i = 0; i < resultData.length; i++) {
                        byte[] record = new byte[is.readInt()];
                        is.read(record);
                        resultData[i] = record;
                    }
                    ScreenManager.getInstance().resultScreen.setScript(resultData);
                } catch (Exception ex) {
                    // A malformed or truncated buffer only logs the exception. The setup above is
                    // already complete and stays in place.
                    ex.printStackTrace();
                }
            }
        }
    }

    public final int getFrame() {
        return Integer.MAX_VALUE;
    }

    public final int getDuration() {
        return 1;
    }
}
