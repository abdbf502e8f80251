/*
 * Runs a skirmish opponent's scripted behaviour. Script sections are loaded either from packaged
 * resources (loadScript, then readSections, then readTables) or one at a time through load. Each
 * section becomes a handler in one of five vectors. On every update the elapsed time is added to
 * three timers that fire the UnitAI, BuildQueue and UnitController handlers at their intervals,
 * while the sequencer handlers are advanced every tick. Intervals, scriptIndex and unitCostTable
 * are static, so they are shared by every instance, and a later load or script changes them for
 * all.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class SkirmishLevel extends Timer {
	
	/**
	 * UnitAI handlers from section 1; each is updated once whenever eventTimer passes
	 * eventInterval.
	 */
	private Vector timerHandlers;
	/**
	 * BuildQueue handlers from section 0; each is updated once whenever waveTimer passes
	 * waveInterval.
	 */
	private Vector waves = new Vector();
	private Vector tickHandlers = new Vector();
	/**
	 * Holds both MovementController and ScheduledPageLoader handlers, so update reads them only
	 * through the Sequencer type.
	 */
	private Vector sensorHandlers = new Vector();
	/**
	 * UnitController handlers from section 2. Their position in this vector is the index that
	 * getUnitX and getUnitY take.
	 */
	private Vector unitHandlers = new Vector();
	public long elapsedTime = 0;
	/**
	 * Recomputed on each check tick. It is true when the controllers hold enough targets or when
	 * their group scores above threshold.
	 */
	public boolean alertActive = false;
	public byte mode = -1;
	/**
	 * Column index comes from initIntervals, so intervalsA, intervalsB and intervalsC are read at
	 * the same index. For example, index 1 gives a 7000 ms event interval and a 7000 ms wave
	 * interval.
	 */
	private static long[] intervalsA = {500, 7000, 15000};
	private static long[] intervalsB = {200, 7000, 15000};
	/**
	 * All entries are zero, so any interval chosen from this array makes the check block run on
	 * every update with positive elapsed time.
	 */
	private static long[] intervalsC = new long[3];
	private long eventTimer;
	private long checkTimer;
	private long waveTimer;
	private static long eventInterval;
	private static long checkInterval;
	private static long waveInterval;
	private Vector selectedUnits;
	public Vector timerListeners;
	public Vector unitListeners;
	public boolean paused;
	private byte nextUnitId;
	/**
	 * Compared against scoreSelection's 1024-scaled ratio, so 1700 means the group holds about
	 * 1.66 times the power of its side.
	 */
	private int threshold;
	private boolean initialized;
	/**
	 * Chosen once at random while still -1 and never reset here. It selects the row of
	 * unitCostTable that unitCost reads.
	 */
	private static byte scriptIndex = -1;
	public short base1Y;
	public short base1X;
	public short base2Y;
	public short base2X;
	/**
	 * Row is rank count minus one and column is rank minus one; readTables replaces it. For
	 * example, rank count 1 and rank 3 give 40.
	 */
	private byte[][] weightTable = {{15, 30, 40, 55},
									{15, 25, 40, 60}};
	private byte[][] costTable;
	/**
	 * Static, so a call to readTables on any instance replaces it for every instance.
	 */
	private static int[][] unitCostTable = {{1100, 1100, 12},
											{850, 850, 10},
											{650, 650, 8}};
	private int[] curveTable;
	private byte[][] lookupTable;
	
	{
		timerHandlers = new Vector();
		timerListeners = new Vector();
		unitListeners = new Vector();
		paused = false;
		eventTimer = 0;
        checkTimer = 0;
        waveTimer = 0;
		nextUnitId = 0;

        threshold = 1700;
		initialized = false;
		
		// Default cost table with the same row and column layout as weightTable. Most entries are
		// zero; for example, rank count 2 and rank 1 give 1.
		byte[][] _b = new byte[2][];
		_b[0] = new byte[4];
			_b[0][1] = (byte)1;
			_b[0][3] = (byte)2;
		_b[1] = new byte[4];
			_b[1][0] = (byte)1;
			_b[1][3] = (byte)2;
		costTable = _b;
							  
		// Holds (x, y) pairs for curveValue: (0,0), (10,0), (20,10), (40,25), (60,45), (80,70),
		// (100,100). Index 0 is left at its default of 0.
		int[] curve = new int[14];
			curve[1] = 0; 	curve[2] = 10;	curve[3] = 0;		curve[4] = 20;
			curve[5] = 10;	curve[6] = 40;	curve[7] = 25;	curve[8] = 60;
			curve[9] = 45;	curve[10] = 80;	curve[11] = 70;	curve[12] = 100;
			curve[13] = 100;
		curveTable = curve;
		
		// Rows are chosen by category minus one in getTableEntry.
		byte[][] _b1 = {{1, 2, 3, 4, 2},
						{1, 2, 3, 4, 1},
						{1, 2, 3, 4, 1}};
			lookupTable = _b1;
	}
	
	public SkirmishLevel(Vector selectedUnits) {
		this.selectedUnits = selectedUnits;
	}

	/**
	 * Picks the column from scriptId when it is 0 to 2, otherwise at random. Stage 0 sets only the
	 * wave interval, 1 only the event interval and 2 only the check interval. Stage -1 falls
	 * through to set all three, and any other stage changes nothing.
	 */
	private void initIntervals(short stage,byte scriptId) {	
		initialized = true;
		Random rand = new Random();
		int index;
		if (scriptId > -1 && scriptId < 3) {
			index = (int)scriptId;
		} else {
			index = Math.abs(rand.nextInt()) % 3;
		}
		if (stage == -1) {
			waveInterval = intervalsB[index];
			eventInterval = intervalsA[index];
		} else if (stage != 0) {
			if (stage == 1) {
				eventInterval = intervalsA[index];
				return;
			} else if (stage != 2) {
				return;
			}
		} else {
			waveInterval = intervalsB[index];
			return;
		}
		checkInterval = intervalsC[index];
		return;	
	}
	
	public static void setIntervalSeconds(short stage, short seconds) {
		// Multiplied in int before widening; even the largest short, 32767, gives 32767000, which
		// fits. For example, 5 seconds becomes 5000 ms.
		long toMs = (long)(seconds * 1000);
		if (stage != 0) {
			if (stage == 1) {
				eventInterval = toMs;
				return;
			} else {
				if (stage != 2) {
					return;
				}
			}
		} else {
			waveInterval = toMs;
			return;
		}
		checkInterval = toMs;
		return;
	}
	
	/**
	 * Runs only while scriptIndex is -1, so every instance ends up sharing the first row picked.
	 */
	private static void chooseScriptIndex() {
		if (unitCostTable != null) {
			if (scriptIndex == -1) {
				Random rand = new Random();
				scriptIndex = (byte)(Math.abs(rand.nextInt()) % unitCostTable.length);
			}
		}
	}
	
	/**
	 * These four methods use contains before changing the vector, so a listener is held at most
	 * once and removing an absent one does nothing.
	 */
	public final void addTimerListener(UnitAI ai) {
		if (!timerListeners.contains(ai)) {
			timerListeners.addElement(ai);
		}	
	}

	public final void removeTimerListener(UnitAI ai) {
		if (timerListeners.contains(ai)) {
			timerListeners.removeElement(ai);
		}
	}

	public final void addUnitListener(UnitController uc) {
		if (!unitListeners.contains(uc)) {
			unitListeners.addElement(uc);
		}
	}

	public final void removeUnitListener(UnitController uc) {
		if (unitListeners.contains(uc)) {
			unitListeners.removeElement(uc);
		}
	}
	
	/**
	 * Null data is ignored. The section number decides which handler is built, and section 2 gives
	 * each controller the next sequential id.
	 */
	private void loadSection(byte[][] data, short section, Vector selectedUnits) {
		if (data == null) {
			return;
		}
		if (section == 0) {
			BuildQueue aq = new BuildQueue(selectedUnits);
			Vector remainingCommands = new Vector();
			for(int i = 0; i < data.length; i++) {
				// Rows whose first byte is 1 configure the queue by their second byte, and need at
				// least two bytes. All other rows are kept, in order, as the queue's commands.
				if (data[i][0] != 1) {
					remainingCommands.addElement(data[i]);
				} else 
				switch (data[i][1]) {
				case 2:
					byte[] flags = subArray(data[i], 2);
					aq.flags = flags;
					break;
				case 5:
					// The wave interval is static, so this changes it for every level instance.
					setIntervalSeconds((short)0, combineBytes(data[i][2], data[i][3]));
					break;
				case 3:
					// With no break, code 3 sets both threshold arrays from the same bytes, while
					// code 4 sets only B.
					aq.levelThresholdsA = toShortArray(data[i], 2);;
					// fall through
				case 4:
					aq.levelThresholdsB = toShortArray(data[i], 2);
					break;	
				}
			}
			aq.commands = new byte[remainingCommands.size()][];
			remainingCommands.copyInto(aq.commands);
			waves.addElement(aq);
		} else if (section == 2) {
			UnitController uc = new UnitController(nextUnitId);
			uc.configure(data, this);
			unitHandlers.addElement(uc);
			nextUnitId++;
		} else if (section == 1) {
			UnitAI ai = new UnitAI();
			ai.loadScript(data, this);
			timerHandlers.addElement(ai);
		} else if (section == 3) {
			TimedSequencer seq = new TimedSequencer();
			seq.load(data, this);
			tickHandlers.addElement(seq);
		} else if (section == 4) {
			MovementController ws = new MovementController();
			ws.load(data, this);
			sensorHandlers.addElement(ws);
			// Sections 4 and 5 both refresh the two base positions from the game-data counts 29 to
			// 32.
			base2X = (short)SessionState.getInstance().getGameData().counts[31];
			base2Y = (short)SessionState.getInstance().getGameData().counts[32];
			base1X = (short)SessionState.getInstance().getGameData().counts[29];
			base1Y = (short)SessionState.getInstance().getGameData().counts[30];
		} else if (section == 5) {
			ScheduledPageLoader sf = new ScheduledPageLoader();
			sf.configure(data, this);
			sensorHandlers.addElement(sf);
			base2X = (short)SessionState.getInstance().getGameData().counts[31];
			base2Y = (short)SessionState.getInstance().getGameData().counts[32];
			base1X = (short)SessionState.getInstance().getGameData().counts[29];
			base1Y = (short)SessionState.getInstance().getGameData().counts[30];
		}
	}

	public final void update() {
		// While this stored flag is nonzero the update returns early, so no time is added to the
		// timers and no handler runs.
		if (SessionState.getInstance().getDataStore().getInt(3, 19) != 0) {
			return;
		}
		elapsedTime = getTime();
		eventTimer += elapsedTime;
		waveTimer += elapsedTime;
		checkTimer += elapsedTime;
		try {
			if (eventTimer > eventInterval) {
				// Resetting to 0 instead of subtracting the interval drops any overshoot, so the
				// real period is slightly longer than the interval.
				eventTimer = 0;
				for (int i = 0; i < timerHandlers.size(); i++) {
					((UnitAI)timerHandlers.elementAt(i)).update(this);
				}
			}
			if (waveTimer > waveInterval) {
				waveTimer = 0;
				for (int i = 0; i < waves.size(); i++) {
					((BuildQueue)waves.elementAt(i)).update(this);
				}
			}
			if (checkTimer > checkInterval) {
				checkTimer = 0;
				// Total number of targets across all unit controllers.
				int avarice = 0;
				SkirmishLevel rivalLevel = null;
				if (unitHandlers != null) {
					for (int i = 0; i < unitHandlers.size(); i++) {
						UnitController uc = (UnitController)unitHandlers.elementAt(i);
						if (uc != null && uc.targets != null) {
							avarice += uc.targets.size();
						}
					}
					Vector verduns = collectUnits();
					alertActive = false;
					// The scriptIndex check comes first because unitCost indexes unitCostTable
					// with it. With script row 0, 12 or more targets raise the alert outright.
					if (unitCostTable != null && scriptIndex != -1) {
						if (avarice >= unitCost((byte)2)) {
							alertActive = true;
						} else if (verduns != null){
							// The coordinate arguments have no effect, because scoreSelection
							// turns off the area filter.
							int score = scoreSelection(verduns, 360, 360, 400, false);
							if (score > threshold && verduns.size() >= 3) {
								alertActive = true;
							}
						}
					}
				}
				for (int i = 0; i < unitHandlers.size(); i++) {
					UnitController uc = (UnitController)unitHandlers.elementAt(i);
					uc.update(this);
				}
			}
			long transcursion = elapsedTime;
			// Tick and sensor handlers advance on every update with the raw elapsed time, and run
			// only when advance reports true.
			for (int i = 0; i < tickHandlers.size(); i++) {
				TimedSequencer ts = (TimedSequencer)tickHandlers.elementAt(i);
				if (ts.advance(transcursion)) {
					ts.update(this);
				}
			}
			for (int i = 0; i < sensorHandlers.size(); i++) {
				Sequencer seq = (Sequencer)sensorHandlers.elementAt(i);
				if (seq.advance(elapsedTime)) {
					seq.update(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens every controller's targets into one vector. It returns null instead of an empty
	 * vector when there are none, which callers must check.
	 */
	public final Vector collectUnits() {
		Vector validUnits = new Vector();
		if (unitHandlers != null) {
			for (int i = 0; i < unitHandlers.size(); i++) {
				UnitController uc = (UnitController)unitHandlers.elementAt(i);
				if (uc.targets != null) {
					for (int j = 0; j < uc.targets.size(); j++) {
						validUnits.addElement((ShortValue)uc.targets.elementAt(j));
					}
				}
			}
		}
		if (validUnits.size() > 0) {
			return validUnits;
		} else {
			return null;
		}
	}
	
	/**
	 * Copies from offset to the end. For example, a 5-byte row with offset 2 gives its last 3
	 * bytes.
	 */
	public static byte[] subArray(byte[] inputArray, int offset) {
		byte[] outputArray = new byte[inputArray.length - offset];
		for (int i = 0; i < outputArray.length; i++) {
			outputArray[i] = inputArray[i + offset];
		}
		return outputArray;
	}

	public static short combineBytes(byte highByte, byte lowByte) {
		// Masking each byte with 255 stops sign extension. For example, bytes 0x01 and 0x2C give
		// 300, and 0xFF and 0xFF give -1 as a short.
		return (short)((((int)highByte & 255) << 8) | ((int)lowByte & 255));
	}

	// always reads from index 2, whatever the offset
	public final short[] toShortArray(byte[] byteArray, int offset) {
		// For example, a 6-byte row gives 2 shorts, from bytes 2 and 3 and from bytes 4 and 5.
		short[] outputArray = new short[(byteArray.length - 2) / 2];
		for (int i = 0; i < outputArray.length; i++) {
			outputArray[i] = combineBytes(byteArray[2 + (i * 2)], byteArray[2 + (i * 2) + 1]);
		}
		return outputArray;
	}
	
	public final void loadScript(byte playerIndex, String playerName) {
		byte[] data = null;
		String[] files = null;
		if (playerIndex != -1) {
			try {
					// The summary layout is one skipped byte, a header count, then for each header
					// a byte count, a UTF name and that many pairs of UTF strings. The loop
					// consumes non-matching entries so that the stream stays aligned.
					byte[] summary = MenuScreen.readResource("/res/skirmish/scriptsummary.pak");
					ByteArrayInputStream bis = new ByteArrayInputStream(summary);
					DataInputStream dis = new DataInputStream(bis);
					String headers = null;
					dis.readByte();
					int numHeaders = dis.readByte();
					for (int i = 0; i < numHeaders; i++) {
						int headerLength = dis.readByte();
						String testHeader = dis.readUTF();
						if (playerName.compareTo(testHeader) == 0) {
							if (headerLength < 1) {
								break;
							}
							// pick one of the listed scripts at random
							Random rand = new Random();
							// For the chosen pair only its first string is read, and it becomes
							// the script file name under /res/skirmish/.
							int index = Math.abs(rand.nextInt()) % headerLength;
							for (int j = 0; j < headerLength; j++) {
								if (index == j) {
									headers = dis.readUTF();
									break;
								}
								dis.readUTF();
								dis.readUTF();
							}
							break;
						} else {
							for (int j = 0; j < headerLength; j++) {
								dis.readUTF();
								dis.readUTF();
							}
						}					
					}
				data = MenuScreen.readResource(new StringBuffer().append("/res/skirmish/").append(headers).toString());
				byte[] e = MenuScreen.readResource("/res/skirmish/SCRIPT_ATTRIBUTES");
				readSections(selectedUnits, data, e);
				chooseScriptIndex();
				// Stage -1 sets all three intervals; a player index from 0 to 2 fixes the column,
				// and any other index picks one at random.
				initIntervals((short)-1, playerIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first call sets intervals, using the section number as the stage and a random
	 * column.
	 */
	public final void load(byte[][] data, short section) {
		if (!initialized) {
			initIntervals(section, (byte)-1);
		}
		loadSection(data, section, selectedUnits);
		chooseScriptIndex();
	}

	/**
	 * The layout is a byte section count, then for each section a short id, an int row count, and
	 * for each row an int length followed by its bytes. The tables are read only after every
	 * section has been loaded.
	 */
	private void readSections(Vector selectedUnits, byte[] data, byte[]attributes) throws IOException {
		ByteArrayInputStream byteArIn = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(byteArIn);
		byte sections = dis.readByte();
		for (short sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
			short section = dis.readShort();
			byte[][] sectionData = new byte[dis.readInt()][];
			for (int i = 0; i < sectionData.length; i++) {
				int dataLength = dis.readInt();
				sectionData[i] = new byte[dataLength];
				dis.read(sectionData[i]);
			}
			loadSection(sectionData, section, selectedUnits);
		}
		readTables(attributes);
	}
	
	/**
	 * Reads five tables in a fixed order: weight, cost, unit cost, curve and lookup. The byte or
	 * int width of each count must match the file exactly, or every later value shifts.
	 */
	private void readTables(byte[] attributes) throws IOException {
		ByteArrayInputStream byteArIn = new ByteArrayInputStream(attributes);
		DataInputStream dis = new DataInputStream(byteArIn);
		int i = 0;
		byte[][] _wt = new byte[dis.readByte()][];
		for (i = 0; i < _wt.length; i++) {
			int jj = dis.readByte();
			_wt[i] = new byte[jj];
			for (int j = 0; j < jj; j++) {
				_wt[i][j] = dis.readByte();
			}
		}
		weightTable = _wt;
					
		byte[][] _ct = new byte[dis.readByte()][];
		for (i = 0; i < _ct.length; i++) {
			int jj = dis.readByte();
			_ct[i] = new byte[jj];
			for (int j = 0; j < jj; j++) {
				_ct[i][j] = dis.readByte();
			}
		}
		costTable = _ct;
		
		int[][] _uc = new int[dis.readByte()][];
		for (i = 0; i < _uc.length; i++) {
			int jj = dis.readInt();
			_uc[i] = new int[jj];
			for (int j = 0; j < jj; j++) {
				_uc[i][j] = dis.readInt();
			}
		}
		unitCostTable = _uc;
		
		int[] _tt = new int[dis.readInt()];
		for (i = 0; i < _tt.length; i++) {
			_tt[i] = dis.readInt();
		}
		curveTable = _tt;
		
		byte[][] _lt = new byte[dis.readByte()][];
		for (i = 0; i < _lt.length; i++) {
			int jj = dis.readByte();
			_lt[i] = new byte[jj];
			for (int j = 0; j < jj; j++) {
				_lt[i][j] = dis.readByte();
			}
		}
		lookupTable = _lt;					
	}

	public final int getFrame() {
		// Always returns 2.
		return 1000 / 500;
	}
	
	public final int getDuration() {
		return 0x7FFFFFFF;
	}
	
	/**
	 * Sums field 11 over active units whose field 13 is 2, grouped by owner 1 and owner 2. A tie
	 * returns false. The result is computed only from unit state.
	 */
	public static boolean isPlayerWinning(int playerSide, int rivalSide) {
		int playerPower = 0;
		int rivalPower = 0;
		short active = (short)SessionState.getInstance().getGameData().counts[2];
		for (int i = 0; i < active; i++) {
			if (UnitState.isActive(i)) {
				if (UnitState.getValue(i, 13) == 2) {
					if (UnitState.getOwner(i) == 1) {
							playerPower += UnitState.getValue(i, 11);
					} else if (UnitState.getOwner(i) == 2) {
							rivalPower += UnitState.getValue(i, 11);
					}
				}
			}
		}
		if (playerPower > rivalPower) {
			return true;
		} else {
			return false;
		}
	}

	// piecewise linear interpolation over (x, y) pairs in curveTable
	public final int curveValue(int power) {
		// Inputs below 0 give 0, and inputs above 100 give the last y value, 100 with the default
		// table.
		if (power < 0) {
			return 0;
		}
		if (power > 100) {
			return curveTable[curveTable.length - 1];
		}
		int[] potencies = curveTable;
		if (potencies != null) {
			boolean found = false;
			int lowerBound = 0;
			int lowerPotency = 0;
			int upperBound = 0;
			int upperPotency = 0; 
			for (int i = 0; i < potencies.length - 2; i += 2) {
				lowerBound = potencies[i];
				lowerPotency = potencies[i + 1];
				upperBound = potencies[i + 2];
				upperPotency = potencies[i + 3];
				if (power >= lowerBound && power <= upperBound) {
					found = true;
					break;
				}
			}
			if (found) {
				// Integer division truncates. For example, power 50 falls between (40,25) and
				// (60,45) and gives (10*20/20)+25 = 35.
				int result = ((power - lowerBound) * (upperPotency - lowerPotency) / (upperBound - lowerBound)) + lowerPotency;
				return result;
			}
		}
		return 0;
	}

	/**
	 * Both methods pass false for the area filter, so they ignore xx, yy and thresh, and weighs
	 * every active unit on the compared side.
	 */
	public final int scoreSelection(Vector verduns, int xx, int yy, int thresh, boolean areaNeutral) {
		return scoreGroup((byte)2, toIdArray(verduns), xx, yy, thresh, false);
	}

	public final int weighSelection(Vector verduns, int xx, int yy, int thresh, boolean areaNeutral) {
		return scoreGroup((byte)1, toIdArray(verduns), xx, yy, thresh, false);		
	}
	
	private static byte[] toIdArray(Vector verduns) {
		byte[] ids = new byte[verduns.size()];	
		for (int i = 0; i < verduns.size(); i++) {
			// Each ShortValue is narrowed to a byte, so ids above 127 wrap around.
			ids[i] = (byte)((ShortValue)verduns.elementAt(i)).value;
		}
		return ids;
	}
	
	// ratio (scaled by 1024) of the given units' power to the power of their side
	public final int scoreGroup(byte type, byte[] verduns, int xx, int yy, int thresh, boolean areaNeutral) {
		if (verduns == null) {
			return 0;
		}
		int group1Score = 0;
		int group2Score = 0;
		// Needs at least one id; the first unit's owner decides which half of the unit slots is
		// compared.
		int playerSide = UnitState.getOwner(verduns[0]);
		for (int i = 0; i < verduns.length; i++) {
			byte unitId = verduns[i];
			if (UnitState.isActive(unitId)) {
				if (type == 1) {
					group1Score += getCostEntry(unitId);
				} else {
					group1Score += getWeightEntry(unitId);
				}
			}
		}
		int verdunCount = (int)(short)SessionState.getInstance().getGameData().counts[2];
		// The slots are split in half: owner 1 compares against the upper half and any other owner
		// against the lower half.
		verdunCount = verdunCount >> 1;
		int shift = 0;
		if (playerSide == 1) shift = verdunCount;
		int quartOrigX = xx - thresh;
		int quartOrigY = yy - thresh;
		int quartDestX = xx + thresh;
		int quartDestY = yy + thresh;
		int powerSum = 0;
		for (int i = shift; i < shift + verdunCount; i++) {
			if (UnitState.isActive(i)) {
				if (areaNeutral) {
					short unitX = UnitState.getValue(i, 16777228);
					short unitY = UnitState.getValue(i, 16777229);
					if (unitX >= quartOrigX && unitX <= quartDestX && unitY >= quartOrigY && unitY <= quartDestY) {
						if (type == 1) {
							powerSum += getCostEntry((byte)i);
						} else {
							powerSum += getWeightEntry((byte)i);
						}
					}
				} else if (type == 1) {
					powerSum += getCostEntry((byte)i);
				} else {
					powerSum += getWeightEntry((byte)i);
				}
			}
		}
		if (powerSum == 0) {
			group2Score = Integer.MAX_VALUE;
		} else {
			// For example, a group worth 30 on a side worth 60 gives 30*1024/60 = 512. A side
			// worth 0 gives Integer.MAX_VALUE, which exceeds any threshold.
			group2Score = (int)(group1Score << 10) / powerSum;
		}
		return group2Score;
	}
	
	public static int unitCost(byte unitType) {
		// Falls back to fixed values when the type is past the row's end. Types other than 0, 1
		// and 2 keep 1000.
		int result = 1000;
		if (scriptIndex < unitCostTable.length 
			&& unitType < unitCostTable[scriptIndex].length) 
		{
			result = unitCostTable[scriptIndex][unitType];
		} else {
			switch (unitType) {
				case 0:
					result = 1000;
					break;
				case 1:
					result = 1000;
					break;
				case 2:
					result = 13;
					break;
			}
		}
		return result;		
	}
	
	/**
	 * Looks up costTable by rank count and rank, and returns 0 for inactive units or for ranks
	 * outside rank count 1 to 2 and rank 1 to 4. getWeightEntry does the same with weightTable.
	 */
	private int getCostEntry(byte verdunId) {
		if (UnitState.isActive(verdunId)) {
			int id = UnitState.getOwner(verdunId);
			int c = SessionState.getRankCount(id);
			int i = UnitState.getRank(c, UnitState.getValue(verdunId, 16777221));
			byte result = 0;
			if (c > 0 && c < 3 && i > 0 && i < 5) {
				result = costTable[c - 1][i - 1];
			}
			return result;
		} else {
			return 0;
		}
	} 
	
	public final int getWeightEntry(byte verdunId) {
		if (UnitState.isActive(verdunId)) {
			int id = UnitState.getOwner(verdunId);
			int c = SessionState.getRankCount(id);
			int i = UnitState.getRank(c, UnitState.getValue(verdunId, 16777221));
			byte result = 0;
			if (c > 0 && c < 3 && i > 0 && i < 5) {
				result = weightTable[c - 1][i - 1];
			}
			return result;
		} else {
			return 0;
		}
	}

	/**
	 * Returns -1 when the index is past the controllers or the controller has no target. getUnitY
	 * works the same way for the other coordinate.
	 */
	public final short getUnitX(byte index) {
		if (index < unitHandlers.size()) {
			UnitController uc = (UnitController)unitHandlers.elementAt(index);
			short tCode = uc.getTargetId();
			if (tCode != -1) {
				return UnitState.getValue(tCode, 16777228);
			}
		}
		return -1;
	}

	public final short getUnitY(byte index) {
		if (index < unitHandlers.size()) {
			UnitController uc = (UnitController)unitHandlers.elementAt(index);
			short tCode = uc.getTargetId();
			if (tCode != -1) {
				return UnitState.getValue(tCode, 16777229);
			}
		}
		return -1;
	}

	public final byte getTableEntry(byte cateGory, byte verdunCount) {
		// Category is 1-based and verdunCount 0-based. For example, category 1 and count 4 give 2
		// with the default table.
		return lookupTable[cateGory - 1][verdunCount];
	}

}
