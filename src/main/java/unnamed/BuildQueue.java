/*
 * Runs a computer opponent for owner 2 on each update. Idle units in the upper half of the unit
 * range go to timer listeners and to the first unit controller. After that it queues production
 * while owner 1 is winning, checks two timed thresholds (score and experience), and finally steps
 * the command script inherited from Sequencer. Every sendCommand call is followed by a return, so
 * at most one SlotTable row 2 entry is queued per update. The marks in slotValues keep a unit from
 * being assigned twice, and a type 4 message clears them.
 */
package unnamed;

import java.util.Vector;

public final class BuildQueue extends Sequencer implements MessageListener {
	/**
	 * Values queued in turn while owner 1 is winning; flagIndex wraps to 0 past the end, so this
	 * must be non-empty by then.
	 */
	public byte[] flags = null;
	/**
	 * Pairs of (score limit, time). levelIndexA points at a limit, and the next entry is its time
	 * shifted left by 10, so 30 means 30720 of accumulated elapsedTime.
	 */
	public short[] levelThresholdsA = null;
	/**
	 * Same pair layout as levelThresholdsA, checked against the experience count with levelIndexB.
	 */
	public short[] levelThresholdsB = null;
	private short levelStep = 2;
	private short baseLevel = 0;
	private short indexOffset = 1;
	private short flagIndex = 0;
	private int waitTime = 0;
	private short valueIndex = 0;
	private byte[] argBytes = null;
	private long elapsedA = 0L;
	private long elapsedB = 0L;
	private short levelIndexA = 0;
	private short levelIndexB = 0;
	/**
	 * Indexed by the unit's value at key 16777221 minus 1, so only values 1, 5 and 9 are given to
	 * timer listeners.
	 */
	private boolean[] allowed = { true, false, false, false, true, false, false,
			false, true, false, false, false };
	/**
	 * One mark per unit of an owner's half: 0 free, 1 given to a timer listener, 2 targeted by a
	 * controller.
	 */
	private byte[] slotValues = null;
	private long totalTime;

	/**
	 * The vector must hold a UnitMover; if there are several, the last one found is the one that
	 * gets this listener.
	 */
	public BuildQueue(Vector vector) {
		UnitMover mover = null;
		for (int i = 0; i < vector.size(); i++) {
			if (vector.elementAt(i) instanceof UnitMover) {
				mover = (UnitMover) vector.elementAt(i);
			}
		}
		mover.addListener(this);
		slotValues = new byte[(short) SessionState.getInstance().getGameData().counts[2] >> 1];
	}

	public final void update(SkirmishLevel skirmish) {
		long delta = skirmish.getDuration();
		totalTime += delta;
		// A nonzero value in data store slot 5 at this index skips the whole turn.
		boolean b = ((int[]) SessionState.getInstance().getDataStore()
				.getSlot(5))[SlotTable
				.slotIndex(2, 0)] != 0;
		if (b) {
			return;
		}
		for (int i = 0; i < skirmish.timerListeners.size(); i++) {
			int half = (short) SessionState.getInstance().getGameData().counts[2] >> 1;
			int found = -1;
			for (int j = 0; j < half; j++) {
				// Only the upper half is scanned: with counts[2] 16, half is 8 and units 8 to 15
				// are tried.
				int unit = j + half;
				if (UnitState.isActive(unit) && getSlotValue(unit) == 0
						&& allowed[UnitState.getValue(unit, 16777221) - 1]) {
					found = unit;
					break;
				}
			}
			if (found != -1) {
				setSlotValue(found, (byte) 1);

				if (UnitAI.slots != null)
					for (int j = 0; j < UnitAI.slots.length; j++) {
						if (UnitAI.slots[j] == 0) {
							// Stores found+1 so that 0 still means an empty entry.
							UnitAI.slots[j] = (byte) (found + 1);
							break;
						}
					}
			} else if (!SlotTable.contains(2,
					(byte) 1)) {
				sendCommand(2,
						(byte) 1, (byte) 1);
				return;
			}
		}
		if (skirmish.unitListeners.size() > 0) {
			if ((skirmish.unitListeners != null)
					&& (skirmish.unitListeners.size() > 0)) {
				UnitController controller = (UnitController) skirmish.unitListeners
						.elementAt(0);

				int half = (short) SessionState.getInstance().getGameData().counts[2] >> 1;
				int found = -1;
				for (int j = 0; j < half; j++) {
					int unit = j + half;
					if (UnitState.isActive(unit) && getSlotValue(unit) == 0) {
						found = unit;
						break;
					}
				}
				if (found != -1) {
					setSlotValue(found, (byte) 2);
					UnitController.targets.addElement(new ShortValue(
							(byte) found, (byte) 0, controller.ownerId));
				}
			}
		}
		// While owner 1 leads, keep producing from flags until side 2's units are all active.
		if (SkirmishLevel.isPlayerWinning(1, 2)) {
			if (flagIndex >= flags.length) {
				flagIndex = 0;
			}
			if ((!(hasFullSlots(2)))
					&& (!SlotTable.contains(2,
							(byte) 1))) {
				sendCommand(2,
						(byte) 1, flags[flagIndex]);
				flagIndex++;
				return;
			}
		} else {
			flagIndex = 0;
		}
		elapsedA += skirmish.elapsedTime;
		elapsedB += skirmish.elapsedTime;
		// Example: levelThresholdsA {10, 30} at index 0 fires once elapsedA exceeds 30720; a score
		// of 10 or less queues (3, 5) if a kind 3 entry exists, and a higher score moves to the
		// next pair if one remains.
		if (elapsedA > levelThresholdsA[levelIndexA + indexOffset] << 10) {
			boolean sent = false;

			if (SessionState.getScoreCount(2) <= levelThresholdsA[levelIndexA]) {
				if (SlotTable.contains(2,
						(byte) 3)) {
					sendCommand(2,
							(byte) 3, (byte) 5);
					sent = true;
				}
			} else if (levelIndexA + levelStep < levelThresholdsA.length) {
				levelIndexA += levelStep;
			}
			if (sent)
				return;
		}
		if (elapsedB > levelThresholdsB[levelIndexB + indexOffset] << 10) {
			boolean sent = false;

			if (SessionState.getExpCount(2) <= levelThresholdsB[levelIndexB]) {
				if (SlotTable.contains(2,
						(byte) 3)) {
					sendCommand(2,
							(byte) 3,
							(byte) 7);
					sent = true;
				}
			} else if (levelIndexB + levelStep < levelThresholdsB.length) {
				levelIndexB += levelStep;
			}
			if (sent)
				return;
		}
		if (commandIndex < commands.length) {
			// Opcode in byte 0: 2 steps back and stalls, 3 advances, 4 advances and ends the turn,
			// 5 reads arguments from byte 3 on and advances, 6 queues one argument per turn until
			// all are used, and any other opcode stalls.
			switch (commands[commandIndex][0]) {
			case 2:
				commandIndex--;
				return;
			case 3:
				break;
			case 4:
				commandIndex++;
				return;
			case 5:
				waitTime = 0;
				argBytes = SkirmishLevel.subArray(commands[commandIndex],
						3);
				break;
			case 6:
				waitTime += skirmish.getDuration();
				if (valueIndex >= argBytes.length) {
					waitTime = 0;
					valueIndex = 0;
					break;
				}
				if ((!(hasFullSlots(2)))
						&& (!SlotTable.contains(2,
								(byte) 1))) {
					sendCommand(
							2,
							(byte) 1,
							skirmish.getTableEntry(
									(byte) SessionState
											.getRankCount(2),
									argBytes[valueIndex]));
					valueIndex++;
					return;
				}
				return;
			default:
				return;
			}
			commandIndex++;
		}
	}

	/**
	 * Always reports completion, so the Sequencer never waits on this object.
	 */
	public final boolean advance(long time) {
		return true;
	}

	public final void onMessage(short messageType, Object payload) {
		switch (messageType) {
		case 1:
			return;
		case 3:
			return;
		case 4:
			// For type 4, byte 0 of the payload is a unit index; only units of owner 2 are
			// released.
			byte unit = ((byte[]) payload)[0];
			if (UnitState.getOwner(unit) != 2)
				return;
			setSlotValue(unit, (byte) 0);

			if (UnitAI.slots != null) {
				for (int i = 0; i < UnitAI.slots.length; i++) {
					if (UnitAI.slots[i] == unit + 1)
						UnitAI.slots[i] = 0;
				}
			}
			if (UnitController.targets != null) {
				for (int i = 0; i < UnitController.targets.size(); i++) {
					if (((ShortValue) UnitController.targets.elementAt(i)).value == unit)
						UnitController.targets.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Only firstFreeSlot reads the slot argument; entries always go to row 2. A value of 3 with a
	 * first free slot of 2 queues (2, 6) instead, unless a kind 2 entry is already pending.
	 */
	private static void sendCommand(int slot, byte kind, byte value) {
		if (kind == 1) {
			if (value <= UnitMover
					.firstFreeSlot(slot)) {
				SlotTable.place(2,
						(byte) 1, value);
				return;
			}
			if (!(SlotTable.contains(2,
					(byte) 2)))
				SlotTable.place(2,
						(byte) 2,
						(byte) 6);
		} else {
			SlotTable.place(2, kind, value);
		}
	}

	/**
	 * Maps a unit to its place in its owner's half: with half 8, unit 10 of owner 2 maps to 10 - 8
	 * = 2.
	 */
	private void setSlotValue(int slot, byte value) {
		int owner = UnitState.getOwner(slot);
		int offset = (owner - 1) * ((short) SessionState.getInstance().getGameData().counts[2] >> 1);
		slotValues[slot - offset] = value;
	}

	private byte getSlotValue(int slot) {
		int owner = UnitState.getOwner(slot);
		int offset = (owner - 1) * ((short) SessionState.getInstance().getGameData().counts[2] >> 1);
		return slotValues[slot - offset];
	}

	/**
	 * True only when every unit in the upper half is active.
	 */
	private boolean hasFullSlots(int slot) {
		int half = (short) SessionState.getInstance().getGameData().counts[2] >> 1;
		int active = 0;
		for (int i = 0; i < half; i++) {
			if (UnitState.isActive(i + half)) {
				active++;
			}
		}
		return active == half;
	}
}
