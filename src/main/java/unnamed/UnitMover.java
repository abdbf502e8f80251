/*
 * Runs one pass of a two-sided battle. Each pass finishes or schedules each side's queued order,
 * resets units whose value at key 16777224 fell to zero, copies positions from GameView, steps
 * every unit through a state machine with states 0 to 6 that picks, chases and attacks targets,
 * ticks attack cooldowns, and then records a winner. The static arrays states, targets,
 * pendingTargets, reachedFlags, stuckFlags and cooldowns are shared by every instance and indexed
 * by unit number. setState is the one place that changes a unit's state and clears the targeting
 * data the new state does not use. After a winner is written to data-store value (3,19), update
 * does nothing more.
 */
package unnamed;

import java.util.Vector;

/**
 * update holds all of the per-pass logic. Other classes reach the state machine through the static
 * setState, getState, isWithinRange and firstFreeSlot.
 */
public final class UnitMover extends Timer {
   /**
    * Per-unit attack counters, sized by counts[2] when the class loads. A unit fires when its
    * counter reaches its threshold, and the counter then restarts from -1 plus getTime().
    */
   private static volatile int[] cooldowns;
   /**
    * Receivers of notifyListeners messages, called in the order they were added; a listener added
    * twice is notified twice.
    */
   private Vector listeners = new Vector();
   /**
    * When set, updateGroup forces the unit into state 1 before its step. Every setState call
    * except state 1 clears it.
    */
   public static boolean[] reachedFlags;
   /**
    * When set, updateGroup puts the unit in state 2 unless reachedFlags or key 16777230 takes
    * precedence. Every setState call clears it.
    */
   public static boolean[] stuckFlags;
   /**
    * Unit chased in state 5, or -1. State 5 is the only state that keeps it, so it must be written
    * before setState(5) is called.
    */
   private static short[] pendingTargets;
   /**
    * Target picked in states 0, 2 or 4. It is either an enemy unit index or a slot reference from
    * SlotTable.signExtend, and only setState(4) keeps it.
    */
   private static short[] targets;
   /**
    * Current state per unit, from 0 to 6; this class writes it only through setState.
    */
   private static byte[] states;
   /**
    * Compared with a target's key 13 in canTarget.
    */
   private static short teamId;

   static {
      // Sized from counts[2] at class load, so SessionState game data must already exist when this
      // class is first touched.
      cooldowns = new int[SessionState.getInstance().getGameData().counts[2]];
      // These arrays have a fixed length of 30, and updateGroup indexes them by unit numbers below
      // counts[2], so that count must not exceed 30.
      reachedFlags = new boolean[30];
      stuckFlags = new boolean[30];
      pendingTargets = new short[30];
      targets = new short[30];
      states = new byte[30];
      teamId = 2;
   }

   /**
    * Resets the shared target arrays to -1 for every unit. Because the arrays are static, creating
    * a new instance also clears targets held for any earlier instance.
    */
   public UnitMover() {
      for (int i = 0; i < pendingTargets.length; ++i) {
         pendingTargets[i] = -1;
         targets[i] = -1;
      }
   }

   /**
    * Does nothing once data-store value (3,19) is non-zero. Otherwise the steps run in a fixed
    * order: both sides' orders, dead-unit reset, empty-slot marking, position copy, both sides'
    * state machines, cooldowns and slot release, and then the winner check in the same call.
    */
   public final void update() {
      if (SessionState.getInstance().getDataStore().getInt(3, 19) == 0) {
         UnitState.clearFlags();
         // Side 1's order is handled before side 2's, so when both complete in one pass, side 1's
         // effect applies first.
         this.executeOrder(1);
         this.executeOrder(2);
         // The board is emptied here, refilled by the addUnit calls in updateGroup, and closed by
         // endPass at the end of this block.
         GameView.getInstance().clearBoard();
         short cellCount = (short) SessionState.getInstance().getGameData().counts[2];

         // remove units whose health dropped to zero
         for (int unit = 0; unit < cellCount; ++unit) {
            // unitFlags is zeroed for every unit each pass, whether the unit is active or not.
            BattleSystem.getInstance().unitFlags[unit] = 0;
            UnitState.setValue(unit, 16777234, (short) 0);
            short health;
            // Both conditions are needed: an inactive unit with a low value at key 16777224 is
            // skipped.
            if ((health = UnitState.getValue(unit, 16777224)) <= 0 && UnitState.isActive(unit)) {
               // Keys 16777230, 16777225 and 16777223 are set to -1, which is the value the rest
               // of this class tests for as none.
               UnitState.setValue(unit, 16777230, (short) -1);
               UnitState.setValue(unit, 16777225, (short) -1);
               UnitState.setValue(unit, 16777223, (short) -1);
               UnitState.setValue(unit, 16777222, (short) 5);
               UnitState.setValue(unit, 16777233, (short) 0);
               UnitState.syncPosition(unit);
               UnitState.resetUnit(unit);
               // Listeners get message 4 with a one-byte array that holds the unit index.
               this.notifyListeners((short) 4, new byte[]{(byte) unit});
               // The view cell is cleared only while the active board is the playing board;
               // placeUnit runs either way.
               if (GameView.activeBoard == GameView.playingBoard) {
                  GameView.getInstance().clearCell(unit);
               }

               GameView.getInstance().placeUnit(unit);
               // setState(0) clears all of this unit's targeting data and releases its view cell.
               setState(unit, (byte) 0);
               short target;
               if ((target = UnitState.getValue(unit, 16777225)) != -1 && !SlotTable.isHighByteZero(target)) {
                  short slot = (short) (target & 0xff);
                  if (CellStore.readCell(slot, 5) == unit) {
                     CellStore.writeCell(slot, 2, (short) 0);
                     CellStore.writeCell(slot, 5, (short) -1);
                     SessionState.getInstance().slotReady[slot] = false;
                  }
               }

               // Counter 3 is credited by the value at key 16777220: 1 credits side 2, and any
               // other value credits side 1.
               int side = 1;
               if (UnitState.getValue(unit, 16777220) == 1) {
                  side = 2;
               }

               SessionState.getInstance().addCounter(side, 3, 1);
            }
         }

         // For both slots, a cell-3 value of zero or below sets cell 2 to 5. The mode != 5 test
         // avoids rewriting it every pass.
         for (int slot = 0; slot < 2; ++slot) {
            short count = CellStore.readCell(slot, 3);
            short mode = CellStore.readCell(slot, 2);
            if (count <= 0 && mode != 5) {
               CellStore.writeCell(slot, 2, (short) 5);
            }
         }

         // Positions are copied from the view before updateGroup because squaredDistance,
         // isWithinRange and isNearTarget all read keys 16777228 and 16777229. Only active units
         // are refreshed.
         short activeCount = (short) SessionState.getInstance().getGameData().counts[2];
         for (int unit = 0; unit < activeCount; ++unit) {
            if (UnitState.isActive(unit)) {
               UnitState.setValue(unit, 16777228, (short) GameView.getInstance().getX(unit));
               UnitState.setValue(unit, 16777229, (short) GameView.getInstance().getY(unit));
            }
         }

         // Units in the first half of the unit range are stepped against the second half, and then
         // the reverse. Side 2's step therefore already sees the attacker keys written during side
         // 1's step.
         this.updateGroup(1, 2);
         this.updateGroup(2, 1);
         short attackCount = (short) SessionState.getInstance().getGameData().counts[2];
         // Index 1 is set when an attacker's key 16777220 holds 1, and index 0 when it holds 2.
         // Each index decides below whether the slot with the same number is released.
         boolean[] sideAttacking = new boolean[2];

         for (int unit = 0; unit < attackCount; ++unit) {
            if (UnitState.isActive(unit)) {
               short target;
               if ((target = UnitState.getValue(unit, 16777225)) != -1) {
                  // Fires when the counter reaches the value at key 12 minus the value at key
                  // 16777233. Example: key 12 holds 10 and key 16777233 holds 3, so a counter of 7
                  // calls applySkills, drops to -1 and then gains getTime(), which restarts the
                  // count.
                  if (cooldowns[unit] >= UnitState.getValue(unit, 12) - UnitState.getValue(unit, 16777233)) {
                     BattleSystem.getInstance().applySkills(unit, target);
                     cooldowns[unit] = -1;
                  }

                  // The counter grows on every pass while a target is set, including the pass on
                  // which it fires.
                  cooldowns[unit] = (int) (cooldowns[unit] + this.getTime());
                  if (!SlotTable.isHighByteZero(target)) {
                     if (UnitState.getValue(unit, 16777220) == 1) {
                        sideAttacking[1] = true;
                     } else if (UnitState.getValue(unit, 16777220) == 2) {
                        sideAttacking[0] = true;
                     }
                  }
               } else {
                  // With no target, key 16777233 goes back to 0, so the full key-12 threshold
                  // applies on the next attack.
                  UnitState.setValue(unit, 16777233, (short) 0);
               }
            }
         }

         // A slot that no unit targeted this pass is released: cell 2 becomes 0, cell 5 becomes -1
         // and slotReady is cleared, so toast 6 can show again on the next attack.
         if (!sideAttacking[0]) {
            CellStore.writeCell(0, 2, (short) 0);
            CellStore.writeCell(0, 5, (short) -1);
            SessionState.getInstance().slotReady[0] = false;
         }

         if (!sideAttacking[1]) {
            CellStore.writeCell(1, 2, (short) 0);
            CellStore.writeCell(1, 5, (short) -1);
            SessionState.getInstance().slotReady[1] = false;
         }

         GameView.getInstance().endPass();
      }

      if (SessionState.getInstance().getDataStore().getInt(3, 19) == 0) {
         // A getSideMax at or below zero marks that side as lost. If only one side lost, the other
         // side wins; if both lost in the same pass, side 1 is recorded as the winner.
         boolean firstLost = false;
         boolean secondLost = false;
         boolean finished = false;
         int winner = 0;
         if (SessionState.getSideMax(1) <= 0) {
            firstLost = true;
         }

         if (SessionState.getSideMax(2) <= 0) {
            secondLost = true;
         }

         if (firstLost && !secondLost) {
            finished = true;
            winner = 2;
         } else if (secondLost && !firstLost) {
            finished = true;
            winner = 1;
         } else if (firstLost) {
            finished = true;
            winner = 1;
         }

         if (finished) {
            // Writing 1 to (3,19) stops all later update passes. The eight counters go to
            // data-store group 1 under keys 11 to 18, and elapsed seconds go under key 19.
            SessionState.getInstance().getDataStore().setInt(3, 19, 1);
            SessionState.getInstance().getDataStore().setInt(3, 20, winner);
            SessionState.getInstance().getDataStore().setInt(1, 11, SessionState.getInstance().countA);
            SessionState.getInstance().getDataStore().setInt(1, 12, SessionState.getInstance().countE);
            SessionState.getInstance().getDataStore().setInt(1, 13, SessionState.getInstance().countB);
            SessionState.getInstance().getDataStore().setInt(1, 14, SessionState.getInstance().countF);
            SessionState.getInstance().getDataStore().setInt(1, 15, SessionState.getInstance().countC);
            SessionState.getInstance().getDataStore().setInt(1, 16, SessionState.getInstance().countG);
            SessionState.getInstance().getDataStore().setInt(1, 17, SessionState.getInstance().countD);
            SessionState.getInstance().getDataStore().setInt(1, 18, SessionState.getInstance().countH);
            // Integer division truncates, so 125999 ms is stored as 125.
            int seconds = (int) (ScriptPlayer.globalTimeMs / 1000L);
            SessionState.getInstance().getDataStore().setInt(1, 19, seconds);
         }
      }

   }

   /**
    * Returns fixed values: frame 1 here and a duration of Integer.MAX_VALUE below.
    */
   public final int getFrame() {
      return 1;
   }

   public final int getDuration() {
      return Integer.MAX_VALUE;
   }

   public final void addListener(MessageListener listener) {
      this.listeners.addElement(listener);
   }

   /**
    * Delivers each message synchronously to every listener in order. size() is read again on every
    * iteration, so a listener added during delivery is reached in the same loop.
    */
   private void notifyListeners(short message, Object data) {
      for (int i = 0; i < this.listeners.size(); ++i) {
         ((MessageListener) this.listeners.elementAt(i)).onMessage(message, data);
      }

   }

   /**
    * Handles a side's queued order stored in orders from base: type, param, start time, ready time
    * and phase. Phase 2 pays for the order and schedules it; phase 1 waits for the ready time,
    * applies the effect, shifts the queue and clears the side's two toast flags. A side outside 1
    * and 2, or a type of 0, is ignored.
    */
   private void executeOrder(int side) {
      if (side > 0 && side < 3) {
         int[] orders = (int[]) SessionState.getInstance().getDataStore().getSlot(5);
         int base = SlotTable.slotIndex(side, 0);
         if (orders[base] != 0) {
            int phase = orders[base + 4];
            int type = orders[base];
            int param = orders[base + 1];
            int readyTime = orders[base + 3];
            // now comes from data-store value (3,0) and is compared with the stored ready time.
            int now = SessionState.getInstance().getDataStore().getInt(3, 0);
            orderSwitch:
            switch (phase) {
            case 1:
               // order finished: apply its effect
               if (now >= readyTime) {
                  switch (type) {
                  case 1:
                     // Only params 1 to 4 spawn a unit. The param picks the table column, so param
                     // 1 uses index 0.
                     if (param > 0 && param < 5) {
                        int slotIndex = param - 1;
                        int entry = UnitState.getTableEntry(SessionState.getRankCount(side), slotIndex);
                        short x = 0;
                        short y = 0;
                        if (side > 0 && side < 3) {
                           int[] sideData = SessionState.getInstance().getGameData().getPair(side - 1);
                           x = (short) sideData[0];
                           y = (short) sideData[1];
                        }

                        // The unit spawns at the side's point from getPair, and that side's
                        // slotGrid counter for the slot index goes up by one.
                        int spawned = UnitState.spawnUnit((short) entry, (short) side, x, y, false, false);
                        this.notifyListeners((short) 1, null);
                        SessionState.getInstance().slotGrid[side - 1][slotIndex]++;
                        ToastItem.show(side, 1, x, y, spawned, param);
                     }
                     break;
                  case 2: {
                     // Type 2 sets the bit from firstFreeSlot in the side's flag word, (3,9) for
                     // side 1 and (3,10) otherwise, and clears bit 0x20 when that slot is 3 or
                     // sets it otherwise. Example: flags 0 with free slot 2 give 0x20 | 0x04 =
                     // 0x24, and flags 0x26 with free slot 3 give 0x06 | 0x08 = 0x0E.
                     int freeSlot = firstFreeSlot(side);
                     if (side == 1) {
                        int flags = SessionState.getInstance().getDataStore().getInt(3, 9);
                        int updated;
                        if (freeSlot == 3) {
                           updated = flags & ~0x20;
                        } else {
                           updated = flags | 0x20;
                        }

                        SessionState.getInstance().getDataStore().setInt(3, 9, updated | 1 << freeSlot);
                     } else {
                        int flags = SessionState.getInstance().getDataStore().getInt(3, 10);
                        int updated;
                        if (freeSlot == 3) {
                           updated = flags & ~0x20;
                        } else {
                           updated = flags | 0x20;
                        }

                        SessionState.getInstance().getDataStore().setInt(3, 10, updated | 1 << freeSlot);
                     }

                     ToastItem.show(side, 2, -1, -1, -1, 6);
                     this.notifyListeners((short) 3, null);
                     break;
                  }
                  case 3:
                     if (param == 7) {
                        // The side check always passes here because executeOrder already limited
                        // side to 1 or 2. counts[18] is added to slotLevels before updateCapA
                        // runs.
                        int amount = SessionState.getInstance().getGameData().counts[18];
                        if (side > -1 && side < 3) {
                           SessionState.getInstance().slotLevels[side - 1] += amount;
                           SessionState.updateCapA(side);
                        }

                        ToastItem.show(side, 2, -1, -1, -1, 7);
                        break;
                     }

                     // Param 5 adds counts[23] to slotExp and runs updateCapB. Any other type-3
                     // param only completes the order.
                     if (param == 5) {
                        int amount = SessionState.getInstance().getGameData().counts[23];
                        if (side > -1 && side < 3) {
                           SessionState.getInstance().slotExp[side - 1] += amount;
                           SessionState.updateCapB(side);
                        }

                        ToastItem.show(side, 2, -1, -1, -1, 5);
                     }
                     break;
                  default:
                     break;
                  }

                  // Reached by every completed order, including unknown types. The queue shifts
                  // and both toast flags reset, so the next order can show its own toasts.
                  SlotTable.shift(side);
                  SessionState.getInstance().slotActive[side - 1] = false;
                  SessionState.getInstance().slotPaused[side - 1] = false;
                  return;
               }
               break;
            case 2: {
               // order pending: pay its cost and schedule it
               int cost = Integer.MAX_VALUE;
               int duration = Integer.MAX_VALUE;
               switch (type) {
               case 1:
                  // Type 1 needs bit (param - 1) set in getSlotLimit and fewer countMatches than
                  // half of counts[2]. Example: counts[2] of 30 gives a limit of 15.
                  if (param < 5 && UnitState.hasBit(SessionState.getSlotLimit(side), param - 1)) {
                     int half = SessionState.getInstance().getGameData().counts[2] >> 1;
                     if (SlotTable.countMatches(side) < half) {
                        int entry = UnitState.getTableEntry(SessionState.getRankCount(side), param - 1);
                        cost = UnitState.getTableValue(entry, 6);
                        duration = UnitState.getTableValue(entry, 5);
                        break;
                     }

                     // At the limit, toast 7 shows once, guarded by slotPaused. Later passes leave
                     // the outer switch without paying, so the order waits in phase 2.
                     if (!SessionState.getInstance().slotPaused[side - 1]) {
                        ToastItem.show(side, 7, -1, -1, -1, 0);
                        SessionState.getInstance().slotPaused[side - 1] = true;
                        return;
                     }

                     break orderSwitch;
                  }
                  break;
               case 2: {
                  int freeSlot;
                  // Type 2 reads cost and duration from table columns 8 and 9 for the free slot.
                  // When firstFreeSlot returns 4, the order is dropped through shift without any
                  // charge.
                  if ((freeSlot = firstFreeSlot(side)) < 4) {
                     int entry = UnitState.getTableEntry(SessionState.getRankCount(side), freeSlot);
                     cost = UnitState.getTableValue(entry, 8);
                     duration = UnitState.getTableValue(entry, 9);
                     break;
                  }

                  SlotTable.shift(side);
                  return;
               }
               case 3:
                  if (param == 7) {
                     cost = SessionState.getInstance().getGameData().counts[14];
                     duration = SessionState.getInstance().getGameData().counts[17];
                     break;
                  }

                  if (param == 5) {
                     cost = SessionState.getInstance().getGameData().counts[19];
                     duration = SessionState.getInstance().getGameData().counts[22];
                  }
                  break;
               default:
                  break;
               }

               // A short balance shows toast 8 once, guarded by slotActive. The order stays in
               // phase 2 and is retried on every pass.
               if (SessionState.getCapCount(side) < cost) {
                  if (!SessionState.getInstance().slotActive[side - 1]) {
                     ToastItem.show(side, 8, -1, -1, -1, 0);
                     SessionState.getInstance().slotActive[side - 1] = true;
                     return;
                  }
                  break;
               }

               // The cost is taken before scheduling and the phase is set to 1 last, so phase 1
               // never charges the order again.
               SessionState.setTimerValue(side, SessionState.getCapCount(side) - cost);
               // Timer.toTicks converts the duration before scheduling. For example, now 500 with a
               // converted 300 makes the order ready at 800.
               int endTime = now + Timer.toTicks(duration);
               orders[base + 2] = now;
               orders[base + 3] = endTime;
               orders[base + 4] = 1;
               break;
            }
            default:
               break;
            }
         }
      }
   }

   /**
    * Returns the lowest bit index from 1 to 3 that is clear in getSlotLimit, or 4 when bits 1 to 3
    * are all set; bit 0 is never checked. Example: limit 0b0110 gives 3, limit 0 gives 1 and limit
    * 0b1110 gives 4.
    */
   public static int firstFreeSlot(int side) {
      int bits = SessionState.getSlotLimit(side);

      int slot;
      for (slot = 1; slot < 4 && (bits & 1 << slot) == 1 << slot; ++slot) {
      }

      return slot;
   }

   /**
    * Steps each unit in one side's half of the unit range, which starts at (side - 1) * half,
    * against the enemy half. Example: counts[2] of 30 gives half 15, so side 1 owns units 0 to 14
    * and side 2 owns units 15 to 29. Each active unit is added to the view, may have its state
    * forced by flags, and then takes one state step.
    */
   private void updateGroup(int side, int enemySide) {
      short cellCount = (short) SessionState.getInstance().getGameData().counts[2];
      int half = cellCount >> 1;
      int ownBase = (side - 1) * half;
      int enemyBase = (enemySide - 1) * half;

      for (int n = 0; n < half; ++n) {
         int unit;
         if (UnitState.isActive(unit = n + ownBase)) {
            GameView.getInstance().addUnit(side, UnitState.getValue(unit, 16777228), UnitState.getValue(unit, 16777229), 0, 0, UnitState.getValue(unit, 16777221));
            // Precedence is reachedFlags first, then an order at key 16777230, then stuckFlags. A
            // unit with none of these keeps its current state.
            if (reachedFlags[unit]) {
               setState(unit, (byte) 1);
            } else if (UnitState.getValue(unit, 16777230) != -1) {
               setState(unit, (byte) 3);
            } else if (stuckFlags[unit]) {
               setState(unit, (byte) 2);
            }

            // State 0 picks one target in this order: the nearest visible, targetable enemy within
            // the key-7 range; the enemy base when near and visible; the unit stored at key
            // 16777223; then CellAssigner.assigned. The choice goes into targets before
            // setState(4), which keeps targets but clears key 16777223 and the assignment that may
            // have supplied it.
            if (states[unit] == 0) {
               int nearest = -1;
               int nearestDist = Integer.MAX_VALUE;
               // Nearest is chosen by squared distance with a strict <, so on a tie the lower unit
               // index wins.
               for (int m = 0; m < half; ++m) {
                  int enemy;
                  int dist;
                  if (isWithinRange(enemy = m + enemyBase, unit, UnitState.getValue(unit, 7)) && UnitState.isActive(enemy) && canTarget(unit, enemy)
                        && !GameView.getInstance().isHidden(UnitState.getValue(enemy, 16777228), UnitState.getValue(enemy, 16777229), side) && (dist = squaredDistance(unit, enemy)) < nearestDist) {
                     nearestDist = dist;
                     nearest = enemy;
                  }
               }

               if (nearest >= 0) {
                  targets[unit] = (short) nearest;
                  setState(unit, (byte) 4);
                  continue;
               }

               if (isNearTarget(enemySide - 1, unit, UnitState.getValue(unit, 7))) {
                  short baseX = (short) GameView.getInstance().boardX[enemySide - 1];
                  // The base y is boardY minus half of CellStore table entry 2 for the enemy rank,
                  // the same point isNearTarget measures to.
                  short baseY = (short) (GameView.getInstance().boardY[enemySide - 1] - (CellStore.getTableEntry(SessionState.getRankCount(enemySide), 2) >> 1));
                  if (!GameView.getInstance().isHidden(baseX, baseY, side)) {
                     targets[unit] = SlotTable.signExtend((short) (enemySide - 1));
                     setState(unit, (byte) 4);
                     continue;
                  }
               }

               short attacker;
               if ((attacker = UnitState.getValue(unit, 16777223)) != -1 && UnitState.isActive(attacker) && canTarget(unit, attacker)) {
                  targets[unit] = attacker;
                  setState(unit, (byte) 4);
                  continue;
               }

               // When none of the first three choices applies, the assigned cell is used; without
               // one, the unit stays in state 0.
               if (CellAssigner.assigned[unit] != -1) {
                  targets[unit] = CellAssigner.assigned[unit];
                  setState(unit, (byte) 4);
               }
               continue;
            }

            // State 1 waits until GameView.canMove allows the unit, and then it returns to state
            // 0.
            if (states[unit] == 1) {
               if (GameView.canMove(unit)) {
                  setState(unit, (byte) 0);
               }
            } else if (states[unit] == 2) {
               int nearest = -1;
               int nearestDist = Integer.MAX_VALUE;
               for (int m = 0; m < half; ++m) {
                  int enemy;
                  int dist;
                  if (isWithinRange(enemy = m + enemyBase, unit, UnitState.getValue(unit, 7)) && UnitState.isActive(enemy) && canTarget(unit, enemy)
                        && !GameView.getInstance().isHidden(UnitState.getValue(enemy, 16777228), UnitState.getValue(enemy, 16777229), side) && (dist = squaredDistance(unit, enemy)) < nearestDist) {
                     nearestDist = dist;
                     nearest = enemy;
                  }
               }

               if (nearest >= 0) {
                  targets[unit] = (short) nearest;
                  setState(unit, (byte) 4);
                  continue;
               }

               if (isNearTarget(enemySide - 1, unit, UnitState.getValue(unit, 7))) {
                  short baseX = (short) GameView.getInstance().boardX[enemySide - 1];
                  short baseY = (short) (GameView.getInstance().boardY[enemySide - 1] - (CellStore.getTableEntry(SessionState.getRankCount(enemySide), 2) >> 1));
                  if (!GameView.getInstance().isHidden(baseX, baseY, side)) {
                     targets[unit] = SlotTable.signExtend((short) (enemySide - 1));
                     setState(unit, (byte) 4);
                     continue;
                  }
               }

               if (GameView.canMove(unit)) {
                  setState(unit, (byte) 0);
               }
            } else if (states[unit] == 3) {
               short order;
               if ((order = UnitState.getValue(unit, 16777230)) == -1) {
                  setState(unit, (byte) 0);
               } else if (!SlotTable.isHighByteZero(order)) {
                  if (GameView.getInstance().isBuildingAlive(enemySide - 1)) {
                     short x = UnitState.getValue(unit, 16777228);
                     short y = UnitState.getValue(unit, 16777229);
                     short baseX = (short) GameView.getInstance().boardX[enemySide - 1];
                     short baseY = (short) (GameView.getInstance().boardY[enemySide - 1] - (CellStore.getTableEntry(SessionState.getRankCount(enemySide), 2) >> 1));
                     if (CellStore.isValid((short) (order & 0xff)) && !GameView.getInstance().isHidden(baseX, baseY, side)) {
                        if (isNearTarget(enemySide - 1, unit, UnitState.getValue(unit, 3))) {
                           UnitState.setValue(unit, 16777225, order);
                           setState(unit, (byte) 6);
                        } else if (Math.abs(UnitState.getValue(unit, 16777218) - baseX) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - baseY) >= 16) {
                           issueMove((short) unit, x, y, baseX, baseY, false);
                        }
                     } else {
                        setState(unit, (byte) 0);
                     }
                  } else {
                     setState(unit, (byte) 0);
                  }
               } else {
                  short x = UnitState.getValue(unit, 16777228);
                  short y = UnitState.getValue(unit, 16777229);
                  short targetX = UnitState.getValue(order, 16777228);
                  short targetY = UnitState.getValue(order, 16777229);
                  if (UnitState.isActive(order) && !GameView.getInstance().isHidden(targetX, targetY, side) && canTarget(unit, order)) {
                     if (isWithinRange(order, unit, UnitState.getValue(unit, 3))) {
                        UnitState.setValue(unit, 16777225, order);
                        setState(unit, (byte) 6);
                     } else if (Math.abs(UnitState.getValue(unit, 16777218) - targetX) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - targetY) >= 16) {
                        issueMove((short) unit, x, y, targetX, targetY, false);
                     }
                  } else {
                     setState(unit, (byte) 0);
                  }
               }
            } else if (states[unit] == 4) {
               int nearest = -1;
               int nearestDist = Integer.MAX_VALUE;
               for (int m = 0; m < half; ++m) {
                  int enemy;
                  int dist;
                  if (isWithinRange(enemy = m + enemyBase, unit, UnitState.getValue(unit, 7)) && UnitState.isActive(enemy) && canTarget(unit, enemy)
                        && !GameView.getInstance().isHidden(UnitState.getValue(enemy, 16777228), UnitState.getValue(enemy, 16777229), side) && (dist = squaredDistance(unit, enemy)) < nearestDist) {
                     nearestDist = dist;
                     nearest = enemy;
                  }
               }

               if (nearest >= 0) {
                  targets[unit] = (short) nearest;
               } else if (isNearTarget(enemySide - 1, unit, UnitState.getValue(unit, 7))) {
                  short baseX = (short) GameView.getInstance().boardX[enemySide - 1];
                  short baseY = (short) (GameView.getInstance().boardY[enemySide - 1] - (CellStore.getTableEntry(SessionState.getRankCount(enemySide), 2) >> 1));
                  if (!GameView.getInstance().isHidden(baseX, baseY, side)) {
                     targets[unit] = SlotTable.signExtend((short) (enemySide - 1));
                  }
               }

               // With no target left, the unit returns to state 0.
               if (targets[unit] == -1) {
                  setState(unit, (byte) 0);
                  continue;
               }

               if (!SlotTable.isHighByteZero(targets[unit])) {
                  if (GameView.getInstance().isBuildingAlive(enemySide - 1)) {
                     short x = UnitState.getValue(unit, 16777228);
                     short y = UnitState.getValue(unit, 16777229);
                     short baseX = (short) GameView.getInstance().boardX[enemySide - 1];
                     short baseY = (short) (GameView.getInstance().boardY[enemySide - 1] - (CellStore.getTableEntry(SessionState.getRankCount(enemySide), 2) >> 1));
                     if (CellStore.isValid((short) (targets[unit] & 0xff)) && !GameView.getInstance().isHidden(baseX, baseY, side)) {
                        if (isNearTarget(enemySide - 1, unit, UnitState.getValue(unit, 3))) {
                           UnitState.setValue(unit, 16777225, targets[unit]);
                           setState(unit, (byte) 6);
                        } else if ((Math.abs(UnitState.getValue(unit, 16777218) - baseX) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - baseY) >= 16) && UnitState.getValue(unit, 16777221) != 2 && UnitState.getValue(unit, 16777221) != 6) {
                           issueMove((short) unit, x, y, baseX, baseY, false);
                        }
                     } else {
                        setState(unit, (byte) 0);
                     }
                  } else {
                     setState(unit, (byte) 0);
                  }
                  continue;
               }

               short x = UnitState.getValue(unit, 16777228);
               short y = UnitState.getValue(unit, 16777229);
               short targetX = UnitState.getValue(targets[unit], 16777228);
               short targetY = UnitState.getValue(targets[unit], 16777229);
               if (UnitState.isActive(targets[unit]) && !GameView.getInstance().isHidden(targetX, targetY, side) && canTarget(unit, targets[unit])) {
                  if (isWithinRange(targets[unit], unit, UnitState.getValue(unit, 3))) {
                     UnitState.setValue(unit, 16777225, targets[unit]);
                     setState(unit, (byte) 6);
                  } else if ((Math.abs(UnitState.getValue(unit, 16777218) - targetX) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - targetY) >= 16) && UnitState.getValue(unit, 16777221) != 2 && UnitState.getValue(unit, 16777221) != 6) {
                     issueMove((short) unit, x, y, targetX, targetY, false);
                  }
               } else {
                  setState(unit, (byte) 0);
               }
            } else if (states[unit] == 5) {
               short pending;
               if ((pending = pendingTargets[unit]) == -1) {
                  setState(unit, (byte) 0);
               } else {
                  short x = UnitState.getValue(unit, 16777228);
                  short y = UnitState.getValue(unit, 16777229);
                  short targetX = UnitState.getValue(pending, 16777228);
                  short targetY = UnitState.getValue(pending, 16777229);
                  if (UnitState.isActive(pending) && !GameView.getInstance().isHidden(targetX, targetY, side) && canTarget(unit, pending) && isWithinRange(pending, unit, UnitState.getValue(unit, 7))) {
                     if (isWithinRange(pending, unit, UnitState.getValue(unit, 3))) {
                        UnitState.setValue(unit, 16777225, pending);
                        setState(unit, (byte) 6);
                     } else if ((Math.abs(UnitState.getValue(unit, 16777218) - targetX) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - targetY) >= 16) && UnitState.getValue(unit, 16777221) != 2 && UnitState.getValue(unit, 16777221) != 6) {
                        issueMove((short) unit, x, y, targetX, targetY, false);
                     }
                  } else {
                     setState(unit, (byte) 0);
                  }
               }
            } else if (states[unit] == 6) {
               short target;
               if ((target = UnitState.getValue(unit, 16777225)) == -1) {
                  setState(unit, (byte) 0);
               } else if (!SlotTable.isHighByteZero(target)) {
                  if (GameView.getInstance().isBuildingAlive(enemySide - 1)) {
                     short baseX = (short) GameView.getInstance().boardX[enemySide - 1];
                     short baseY = (short) (GameView.getInstance().boardY[enemySide - 1] - (CellStore.getTableEntry(SessionState.getRankCount(enemySide), 2) >> 1));
                     if (CellStore.isValid((short) (target & 0xff)) && !GameView.getInstance().isHidden(baseX, baseY, side) && isNearTarget(enemySide - 1, unit, UnitState.getValue(unit, 7))) {
                        short enemySlot = (short) (enemySide - 1);
                        UnitState.setValue(unit, 16777225, target);
                        CellStore.writeCell(enemySlot, 2, (short) 1);
                        CellStore.writeCell(enemySlot, 5, (short) unit);
                        GameView.getInstance().releaseCell(unit);
                        if (!SessionState.getInstance().slotReady[enemySlot]) {
                           ToastItem.show(enemySlot + 1, 6, baseX, baseY, -1, -1);
                           SessionState.getInstance().slotReady[enemySlot] = true;
                        }
                     } else {
                        setState(unit, (byte) 0);
                     }
                  } else {
                     setState(unit, (byte) 0);
                  }
               } else {
                  short targetX = UnitState.getValue(target, 16777228);
                  short targetY = UnitState.getValue(target, 16777229);
                  if (UnitState.isActive(target) && !GameView.getInstance().isHidden(targetX, targetY, side) && isWithinRange(target, unit, UnitState.getValue(unit, 7))) {
                     if (!isWithinRange(target, unit, UnitState.getValue(unit, 3))) {
                        // pendingTargets is set before setState(5), the one state that keeps it.
                        pendingTargets[unit] = target;
                        setState(unit, (byte) 5);
                     } else {
                        UnitState.setValue(unit, 16777225, target);
                        // Writing this unit into the target's key 16777223 lets the target choose
                        // it through the attacker fallback in state 0.
                        UnitState.setValue(target, 16777223, (short) unit);
                        GameView.getInstance().releaseCell(unit);
                     }
                  } else {
                     setState(unit, (byte) 0);
                  }
               }
            }
         }
      }

   }

   /**
    * Clears key 16777225, so the next cooldown pass resets key 16777233 for this unit. It then
    * places the unit again in the view and passes the route from (fromX, fromY) to (toX, toY) to
    * GameScene.refreshSlot.
    */
   static void issueMove(short unit, short fromX, short fromY, short toX, short toY, boolean flag) {
      UnitState.setValue(unit, 16777225, (short) -1);
      GameView.getInstance().placeUnit(unit);
      GameScene.refreshSlot(unit, fromX, fromY, toX, toY, false);
   }

   /**
    * Sets a unit's state and clears the data the new state does not use. State 0 clears everything
    * and releases the view cell; state 1 keeps reachedFlags, 3 keeps key 16777230, 4 keeps
    * targets, 5 keeps pendingTargets, and 6 keeps key 16777225 and releases the cell. Units
    * numbered 30 or more are ignored.
    */
   public static final void setState(int unit, byte state) {
      if (states != null && unit < states.length) {
         if (state == 0) {
            reachedFlags[unit] = false;
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777230, (short) -1);
            UnitState.setValue(unit, 16777225, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            pendingTargets[unit] = -1;
            targets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
            GameView.getInstance().releaseCell(unit);
         } else if (state == 1) {
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777230, (short) -1);
            UnitState.setValue(unit, 16777225, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            pendingTargets[unit] = -1;
            targets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
         } else if (state == 2) {
            reachedFlags[unit] = false;
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777230, (short) -1);
            UnitState.setValue(unit, 16777225, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            pendingTargets[unit] = -1;
            targets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
         } else if (state == 3) {
            reachedFlags[unit] = false;
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777225, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            pendingTargets[unit] = -1;
            targets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
         } else if (state == 4) {
            reachedFlags[unit] = false;
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777230, (short) -1);
            UnitState.setValue(unit, 16777225, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            pendingTargets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
         } else if (state == 5) {
            reachedFlags[unit] = false;
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777230, (short) -1);
            UnitState.setValue(unit, 16777225, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            targets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
         } else if (state == 6) {
            reachedFlags[unit] = false;
            stuckFlags[unit] = false;
            UnitState.setValue(unit, 16777230, (short) -1);
            UnitState.setValue(unit, 16777223, (short) -1);
            pendingTargets[unit] = -1;
            targets[unit] = -1;
            CellAssigner.assigned[unit] = -1;
            GameView.getInstance().releaseCell(unit);
         }

         states[unit] = state;
      }
   }

   /**
    * Unlike setState, there is no bounds check, so an index of 30 or more throws
    * ArrayIndexOutOfBoundsException.
    */
   public static byte getState(int unit) {
      return states[unit];
   }

   /**
    * Squared Euclidean distance between the positions at keys 16777228 and 16777229, so
    * comparisons need no square root.
    */
   private static int squaredDistance(int from, int to) {
      short fromX = UnitState.getValue(from, 16777228);
      short fromY = UnitState.getValue(from, 16777229);
      short toX = UnitState.getValue(to, 16777228);
      short toY = UnitState.getValue(to, 16777229);
      int dx = toX - fromX;
      int dy = toY - fromY;
      return dx * dx + dy * dy;
   }

   /**
    * True when the squared distance is at most range squared. The argument order is target, then
    * unit. Example: offsets of 3 and 4 give 25, which is within range 5 but not within range 4
    * (16).
    */
   public static boolean isWithinRange(int target, int unit, int range) {
      short targetX = UnitState.getValue(target, 16777228);
      short targetY = UnitState.getValue(target, 16777229);
      short unitX = UnitState.getValue(unit, 16777228);
      short unitY = UnitState.getValue(unit, 16777229);
      int dx = targetX - unitX;
      int dy = targetY - unitY;
      int dist = dx * dx + dy * dy;
      if (dist <= range * range) {
         return true;
      }
      return false;
   }

   /**
    * False when the slot's building is not alive or its base point has a -1 coordinate. Otherwise
    * the squared distance is compared with (range + 20) squared; for example, range 30 accepts
    * units up to 50 away, which is 2500 when squared.
    */
   private static boolean isNearTarget(int slot, int unit, int range) {
      if (!GameView.getInstance().isBuildingAlive(slot)) {
         return false;
      }

      short baseX = (short) GameView.getInstance().boardX[slot];
      short baseY = (short) (GameView.getInstance().boardY[slot] - (CellStore.getTableEntry(SessionState.getRankCount(slot + 1), 2) >> 1));
      if (baseX != -1 && baseY != -1) {
         short unitX = UnitState.getValue(unit, 16777228);
         short unitY = UnitState.getValue(unit, 16777229);
         int dx = Math.abs(baseX - unitX);
         int dy = Math.abs(baseY - unitY);
         int dist = dx * dx + dy * dy;
         if (dist <= (range + 20) * (range + 20)) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Slot targets, for which isHighByteZero is false, are always allowed. A unit target is refused
    * when its key 13 equals teamId and the unit's key 14 is not 2, or whenever the unit's key 14
    * is 3.
    */
   private static boolean canTarget(int unit, int target) {
      if (SlotTable.isHighByteZero((short) target) && (UnitState.getValue(target, 13) == teamId && UnitState.getValue(unit, 14) != 2 || UnitState.getValue(unit, 14) == 3)) {
         return false;
      }
      return true;
   }
}
