package unnamed;

import java.util.Vector;

public final class MovementController extends Sequencer
{
	
	private byte unitCount = 0;
	/**
	 * 0 means no unit for that slot; otherwise it holds the unit index plus one.
	 */
	private byte[] states;
	
	private Vector candidates = new Vector();
	
	private short[] positions;
	private long interval;
	private long period;
	
	private short[] bounds;
	private short[] targets;
	private short range;
	
	private long timeout;
	private long startTime;
	private long lastIntervalStart = 0L;
	private long elapsed = 0L;
	private boolean expired = false;
	private boolean initialPhase = true;
	private boolean busy = false;
	private boolean stopOnBlock = false;
	
	private byte phase;
	private boolean firstRun = true;
	
	private long lastStepTime = 0L;
	private long stepDelay;
	private int stepIndex = 0;

	public MovementController()
	{
		this.period = 0L;
		startTime = System.currentTimeMillis();
	}

	public final void update(SkirmishLevel level)
	{
		int u;
		byte s;

		// The delay excludes time spent paused, as counted in MapScreen.pausedTotal.
		if (!expired && System.currentTimeMillis() - startTime - MapScreen.pausedTotal > timeout)
		{
			expired = true;
		}
		
		if (expired)
		{
			// Each new interval restarts the spawn pass at slot 0.
			if (System.currentTimeMillis() - lastIntervalStart > interval)
			{
				// every cycle	
				busy = true;
				stepIndex = 0;
				lastIntervalStart = System.currentTimeMillis();
			}
			
			if (busy && System.currentTimeMillis() - lastStepTime > stepDelay)
			{
				lastStepTime = System.currentTimeMillis();
				if (initialPhase)
				{
					// This should be executed only once
					initialPhase = false;
					for (u = 0; u < unitCount; u++)
					{
						// A result of -1 means the spawn failed and the slot stays 0.
						if ((s = (byte)UnitState.spawnUnit(positions[u], (short)2, bounds[0], bounds[1], true, true)) != -1)
						{
							states[u] = (byte)(s + 1);
							if (stopOnBlock)
							{
								// With stopOnBlock, this pass ends after the first successful
								// spawn and later steps continue in the reinforcement loop from
								// slot 0.
								break;
							}
						}
					}
					// If the loop went over all units we disable the
					// busy flag so this doesn't do anything
					// any more
					if (u == unitCount)
					{
						busy = false;
					}
					else
					{
						// The loop was stopped early by stopOnBlock
						busy = true;
					}
				}
				else // if reinforcement phase
				{
					// Spawn at most one missing or inactive unit per step
					for (; stepIndex < unitCount; stepIndex++)
					{
						if (states[stepIndex] == 0)
						{
							if ((s = (byte)UnitState.spawnUnit(positions[stepIndex], (short)2, bounds[0], bounds[1], true, true)) != -1)
							{
								states[stepIndex] = (byte)(s + 1);
								stepIndex++;
								break;
							}
						}
						else if (states[stepIndex] > 0)
						{
							if (!UnitState.isActive(s = (byte)(states[stepIndex] - 1)))
							{
								if ((s = (byte)UnitState.spawnUnit(positions[stepIndex], (short)2, bounds[0], bounds[1], true, true)) != -1)
								{
									states[stepIndex] = (byte)(s + 1);
									stepIndex++;
									break;
								}
							}
						}
					}
					if (stepIndex == unitCount)
					{
						busy = false;
					}
				}
			}
			
			boolean playerInRange = false;
			candidates.removeAllElements();
			
			byte playerUnit = -1;
			
			for (u = 0; u < states.length; u++)
			{
				if (states[u] > 0)
				{
					byte unit = (byte)(states[u] - 1);
					if (UnitState.isActive(unit))
					{
						// The first active unit whose value is not -1 becomes the chase target;
						// every other active unit becomes a candidate chaser.
						boolean isDead = UnitState.getValue(unit, 16777225) != -1;
						if (isDead)
						{
							playerInRange = true;
							
							if (playerUnit == -1)
								playerUnit = unit;
						}
						else
						{
							Byte pair = new Byte(unit);
							candidates.addElement(pair);
						}
					}
					else
					{
						// Clearing the slot lets the next reinforcement pass respawn it.
						states[u] = 0;
					}
				}
			}

			if (playerInRange)
			{
				// move the remaining units towards the first marked unit
				short px = (short)UnitState.getValue(playerUnit, 16777228);
				short py = (short)UnitState.getValue(playerUnit, 16777229);
				Byte pair;
				for (int i = 0; i < candidates.size(); i++)
				{
					pair = (Byte)candidates.elementAt(i);
					byte chaser = (byte)pair.byteValue();
					byte unit = playerUnit;
						
					if (UnitState.isActive(unit) && UnitState.isActive(chaser))
					{
						if (UnitMover.isWithinRange(chaser, unit, range) && UnitMover.getState(chaser) == 0)
						{
							moveUnit(chaser,
								(short)UnitState.getValue(chaser, 16777228),
								(short)UnitState.getValue(chaser, 16777229),
								px, py, true);		
						}
					}
				}
				// Returning here skips the phase setup below for this update.
				return;
			}
			else if (commandIndex < commands.length)
			{
				// Sends units that are outside the target area back to the target
				switch (phase)
				{
					case 7:
						if (playerInRange == false)
						{
							for (u = 0; u < unitCount; u++)
							{
								if (states[u] > 0 && UnitState.isActive((s = (byte)(states[u] - 1))))
								{
									short ux = (short)UnitState.getValue(s, 16777228);
									short uy = (short)UnitState.getValue(s, 16777229);
									
									short tx = targets[0];
									short ty = targets[1];
									
									// The target area is a square of half-width range; with target
									// (100, 100) and range 120, it spans -20 to 220 on both axes.
									if (!(ux >= tx - range && ux <= tx + range && uy >= ty - range && uy <= ty + range) && UnitMover.getState(s) == 0)
									{
										moveUnit(s,
											(short)UnitState.getValue(s, 16777228),
											(short)UnitState.getValue(s, 16777229),
											targets[0],
											targets[1], true);
									}
								}
							}
						}
						break;
				}
			}

			if (firstRun && commandIndex < commands.length)
			{
				// phase is read after the switch above, so the first update that gets here has
				// phase still 0 and sends nothing back.
				phase = commands[commandIndex][0];
				switch (phase)
				{
					case 7:
						firstRun = false;
						break;
				}
			}
		}
	}

	private static void moveUnit(byte unit, short toX, short toY, short tx, short ty, boolean chase)
	{
		// A move is issued only when the unit is at least 16 away from the target on either axis.
		if (Math.abs(UnitState.getValue(unit, 16777218) - tx) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - ty) >= 16)
		{
			Progress.getInstance().moveUnit((short)unit, toX, toY, tx, ty, false);
		}
	}

	public final void load(byte[][] map, SkirmishLevel level)
	{
		Vector commands = new Vector();
		byte[] command;
		for (int z = 0; z < map.length; z++)
		{
			command = map[z];
			// Records whose first byte is 1 configure the controller and are keyed by their second
			// byte; all others are kept, in order, as commands.
			if (command[0] == 1)
			{
				switch (command[1])
				{
					case 2: // unit count
						unitCount = map[z][2];
						states = new byte[unitCount];
						break;
					case 4: // unit spawn positions
						positions = level.toShortArray(map[z], 2);
						break;
					case 5: // spawn arguments
						bounds = level.toShortArray(map[z], 2);
						break;
					case 6: // duration between unit reinforcements
						// Scaled by 1000 because update compares it with millisecond clock
						// differences.
						interval = SkirmishLevel.combineBytes(map[z][2], map[z][3]) * 1000;
						break;
					case 7: // free unit target
						targets = level.toShortArray(map[z], 2);
						break;
					case 8: // free unit range
						range = SkirmishLevel.combineBytes(map[z][2], map[z][3]);
						break;
					case 9: // delay before the controller becomes active
						timeout = SkirmishLevel.combineBytes(map[z][2], map[z][3]) * 1000;
						break;
					case 10: // delay between two spawn steps
						stepDelay = SkirmishLevel.combineBytes(map[z][2], map[z][3]) * 1000;
						break;
					case 11: // stop on block
						byte block = map[z][2];
						if (block == 1)
						{
							stopOnBlock = true;
						}
						else
						{
							stopOnBlock = false;
						}
						break;
					case 12: // period used by advance
						period = SkirmishLevel.combineBytes(map[z][2], map[z][3]) * 1000;
						break;
				}
			}
			else
			{
				commands.addElement(map[z]);
			}
		}
		this.commands = new byte[commands.size()][];
		commands.copyInto(this.commands);
	}
	
	// every call we add the given duration to the elapsed var
	// and check if it has gone above the period
	// if it has, we set elapsed to 0 and emit true
	// else we just emit false
	public final boolean advance(long time)
	{
		// The comparison is strict: elapsed equal to period still returns false, and a period of 0
		// makes any positive time return true.
		elapsed += time;
		if (elapsed > period)
		{
			elapsed = 0;
			return true;
		}
		return false;
	}

}
