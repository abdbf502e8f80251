package unnamed;

import java.util.Vector;

public final class BuildQueue extends Sequencer implements MessageListener {
	public byte[] flags = null;
	public short[] levelThresholdsA = null;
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
	private boolean[] allowed = { true, false, false, false, true, false, false,
			false, true, false, false, false };
	private byte[] slotValues = null;
	private long totalTime;

	/**
	 * Attaches to the last UnitMover in the vector; one must be present. slotValues holds one mark
	 * per unit of a single owner, which is half of values[2].
	 */
	public BuildQueue(Vector vector) {
		UnitMover mover = null;
		for (int i = 0; i < vector.size(); i++) {
			if (vector.elementAt(i) instanceof UnitMover) {
				mover = (UnitMover) vector.elementAt(i);
			}
		}
		mover.addListener(this);
		MapLayers layers;
		short size;
		slotValues = new byte[(size = (short) (layers = SessionState
				.getInstance().getGameData()).counts[2])
				>> 1];
	}

	public final void update(SkirmishLevel skirmish) {
		long delta = skirmish.getDuration();
		totalTime += delta;
		// Nothing is queued while this stored flag is set.
		boolean b = ((int[]) SessionState.getInstance().getDataStore()
				.getSlot(5))[SlotTable
				.slotIndex(2, 0)] != 0;
		if (b) {
			return;
		}
		for (int i4 = 0; i4 < skirmish.timerListeners.size(); i4++) {
			skirmish.timerListeners.elementAt(i4);
			Object placeholder = null;
			int i5 = 2;
			BuildQueue self = this;
			MapLayers layers;
			short size;
			int i7 = (size = (short) (layers = SessionState.getInstance()
					.getGameData()).counts[i5])
					>> 1;
			int i8 = i7 * 1;
			int i9 = -1;
			// Owner 2's units occupy the second half of the global indices. Take the first active,
			// unmarked unit whose type is allowed; allowed is indexed by type-1, so types 1, 5 and
			// 9 qualify.
			for (int i10 = 0; i10 < i7; i10++) {
				int i11;
				if ((UnitState.isActive(i11 = i10 + i8))
						&& (self.getSlotValue(i11)) == 0
						&& self.allowed[(short) UnitState.getValue(i11,
								16777221) - 1]) {
					i9 = i11;
					break;
				}
			}
			if (i9 != -1) {
				setSlotValue(i9, (byte) 1);

				byte b1 = (byte) i9;
				if (UnitAI.slots != null)
					for (int i13 = 0; i13 < UnitAI.slots.length; i13++) {
						if (UnitAI.slots[i13] == 0) {
							// Stored as unit+1 so 0 can mean an empty UnitAI slot.
							UnitAI.slots[i13] = (byte) (b1 + 1);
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
				UnitController x1 = (UnitController) skirmish.unitListeners
						.elementAt(0);

				int i4 = 2;
				BuildQueue self = this;
				MapLayers layers;
				short size;
				int i6 = (size = (short) (layers = SessionState.getInstance()
						.getGameData()).counts[i4])
						>> 1;
				int i7 = i6 * 1;
				int i8 = -1;
				for (int i9 = 0; i9 < i6; i9++) {
					int i10;
					if ((UnitState.isActive(i10 = i9 + i7))
							&& (self.getSlotValue(i10)) == 0) {
						i8 = i10;
						break;
					}
				}
				if (i8 != -1) {
					setSlotValue(i8, (byte) 2);
					UnitController.targets.addElement(new ShortValue(
							(byte) i8, (byte) 0, x1.ownerId));
				}
			}
		}
		if (SkirmishLevel.isPlayerWinning(1, 2)) {
			// Cycles through flags, wrapping to 0, while the player leads; the cycle restarts when
			// the lead ends.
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
		// Thresholds come in pairs: [i] is a count limit and [i+indexOffset] a time. Shifting left
		// by 10 scales by 1024, so 30 becomes 30720. Since the elapsed times are never reset, each
		// pair is checked once its time passes.
		if (elapsedA > levelThresholdsA[levelIndexA + indexOffset] << 10) {
			boolean telapsedA = false;
			BuildQueue self = this;

			if (SessionState.getScoreCount(2) <= self.levelThresholdsA[self.levelIndexA]) {
				if (SlotTable.contains(2,
						(byte) 3)) {
					sendCommand(2,
							(byte) 3, (byte) 5);
					telapsedA = true;
				}
			} else if ((self.levelIndexA + self.levelStep) < self.levelThresholdsA.length) {
				self.levelIndexA += self.levelStep;
			}
			if (telapsedA)
				return;
		}
		if (elapsedB > levelThresholdsB[levelIndexB + indexOffset] << 10) {
			boolean telapsedB = false;
			BuildQueue self = this;

			if (SessionState.getExpCount(2) <= self.levelThresholdsB[self.levelIndexB]) {
				if (SlotTable.contains(2,
						(byte) 3)) {
					sendCommand(2,
							(byte) 3,
							(byte) 7);
					telapsedB = true;
				}
			} else if ((self.levelIndexB + self.levelStep) < self.levelThresholdsB.length) {
				self.levelIndexB += self.levelStep;
			}
			if (telapsedB)
				return;
		}
		// Script opcodes: 2 steps back, 4 skips, 5 takes arguments from byte 3 onward, and 6
		// requests one build per tick until the arguments run out.
		if (commandIndex < commands.length) {
			byte command;
			switch (command = commands[commandIndex][0]) {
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
			byte[] bytes;
			byte unit;
			if (UnitState.getOwner(unit = (bytes = (byte[]) payload)[0]) != 2)
				return;
			setSlotValue(unit, (byte) 0);

			byte unitCopy = unit;
			if (UnitAI.slots != null) {
				for (int i = 0; i < UnitAI.slots.length; i++) {
					// Matches the unit+1 encoding used when the slot was filled.
					if (UnitAI.slots[i] == (unitCopy + 1))
						UnitAI.slots[i] = 0;
				}
			}
			byte unitCopy2 = unit;
			if (UnitController.targets != null) {
				for (int i = 0; i < UnitController.targets.size(); i++) {
					ShortValue entry;
					if ((entry = (ShortValue) UnitController.targets
							.elementAt(i)).value == unitCopy2)
						UnitController.targets.removeElementAt(i);
				}
			}
		}
	}

	private static void sendCommand(int slot, byte kind, byte value) {
		if (kind == 1) {
			// Builds directly when the value is no higher than the first free slot; otherwise it
			// queues a single kind-2 request, once.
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

	private void setSlotValue(int slot, byte value) {
		int owner = UnitState.getOwner(slot);
		MapLayers layers;
		short size;
		// Maps a global unit index to its owner-local mark. With 8 units per owner, unit 11 of
		// owner 2 maps to index 3.
		int offset = (owner - 1)
				* ((size = (short) (layers = SessionState.getInstance()
						.getGameData()).counts[2]) >> 1);
		slotValues[slot - offset] = value;
	}

	private byte getSlotValue(int slot) {
		int owner = UnitState.getOwner(slot);
		MapLayers layers;
		short size;
		int offset = (owner - 1)
				* ((size = (short) (layers = SessionState.getInstance()
						.getGameData()).counts[2]) >> 1);
		return slotValues[slot - offset];
	}

	private boolean hasFullSlots(int slot) {
		MapLayers layers;
		short size;
		int i2 = (size = (short) (layers = SessionState.getInstance()
				.getGameData()).counts[2]) >> 1;
		int i3 = 2;
		MapLayers layers2;
		short size2;
		int i5 = (size2 = (short) (layers2 = SessionState.getInstance()
				.getGameData()).counts[2])
				>> 1;
		int i6 = (i3 - 1) * i5;
		boolean telapsedA = false;
		int i8 = 0;
		for (int i9 = 0; i9 < i5; i9++) {
			int i10;
			if (UnitState.isActive(i10 = i9 + i6)) {
				i8++;
			}
		}
		// True only when every unit in owner 2's half is active.
		if (i8 == i2) {
			return true;
		}
		return false;
	}
}
