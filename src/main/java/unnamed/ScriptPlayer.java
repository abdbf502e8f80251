/*
 * Plays scripts made of byte-encoded commands, where the first byte of each command is an opcode.
 * executeCommand parses the command at the head of the active queue. It either performs the
 * command at once or stores operands in fields, which update() then polls every frame. When a
 * command finishes, update() drops it and starts the next one. update() also keeps several clocks,
 * fires trigger zones and timed entries by pushing their scripts to the front of the queue, and
 * passes deferred script lists to resultScreen when watched conditions hold. paint() draws effect
 * sprites, canUpdate() steps through text commands with keys, and encodeCommand builds command
 * bytes from short arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A widget whose per-run state lives in instance fields; several fields are static and so shared
 * by every instance, and reset() clears the public static ones.
 */
public final class ScriptPlayer extends Widget
{
    /**
     * When this queue holds anything, update() makes it the active queue and starts its head; once
     * it empties, update() switches back to mainQueue and restarts that queue's head from its
     * bytes.
     */
    private Vector overlayQueue;
    
    /**
     * Default command queue; each element is one encoded command whose first byte is the opcode.
     */
    private Vector mainQueue;
    
    /**
     * The queue being played, mainQueue or overlayQueue; update() treats element 0 as the command
     * in progress and removes it when commandDone is set.
     */
    public Vector activeQueue;
    
    /**
     * History of text commands passed with the advance key in canUpdate(); the back key takes the
     * newest one off and replays it.
     */
    public Vector savedScripts;
    
    /**
     * Opcode of the command last started by executeCommand; 0 means idle, and then update()
     * returns before its poll switch and never looks at commandDone.
     */
    private short currentOp;
    
    /**
     * Set when the current command has finished; update() reads it after the poll switch, drops
     * the head and starts the next command. executeCommand clears it at its end unless the command
     * completed at once and returned early.
     */
    private boolean commandDone;
    
    /**
     * Time of the previous update(), from which frameDeltaMs is taken.
     */
    public long lastTimeMillis;
    
    private long frameDeltaMs;
    
    /**
     * Two static flags that opcode 4 sets; being private, they are not cleared anywhere outside
     * this class, and this class never clears them.
     */
    private static boolean[] doneFlags;
    
    /**
     * Four (x, y) pairs read two entries at a time; the camera cycles through anchor plus each
     * pair while effect commands 3, 19 and 20 run.
     */
    private int[] patrolOffsets;
    
    private int patrolIndex;
    
    /**
     * Number of copies of the sprite paint() draws for opcode 20; each copy uses one column of an
     * offset row, so it must not exceed that row's length.
     */
    private static byte echoCount;
    
    /**
     * Number of times the opcode 3 animation sequence has wrapped; compared with maxLoops and the
     * damage thresholds.
     */
    private byte loopCount;
    
    private long frameDelayMs;
    
    /**
     * Column of the offset row that paint() uses for opcode 3; it moves on with each wrap of the
     * animation and returns to 0 after frameLimit.
     */
    private int frameIndex;
    
    private int frameLimit;
    
    private long lastFrameTimeMs;
    
    /**
     * Milliseconds since the current command started; executeCommand resets it, and the
     * once-per-second polls reset it again after each poll.
     */
    private long elapsedMs;
    
    private long timeLimitMs;
    
    /**
     * Offset rows added to the sprite's screen position, indexed by facingIndex - 1, so
     * facingIndex must be 1 or 2. executeCommand points both rows at the same small, big or heavy
     * array.
     */
    private byte[][] shadowOffsetsX;
    
    private byte[][] shadowOffsetsY;
    
    private byte[] smallOffsetsX;
    
    private byte[] smallOffsetsY;
    
    private byte[] bigOffsetsX;
    
    private byte[] bigOffsetsY;
    
    private byte[] heavyOffsetsX;
    
    private byte[] heavyOffsetsY;
    
    /**
     * Loop count at which opcode 3 ends; it is static, so the value read by the latest 3 or 20
     * command is shared by every instance.
     */
    private static int maxLoops;
    
    /**
     * View centre captured when an effect command starts; each patrol target is this point plus
     * one patrolOffsets pair.
     */
    private int anchorY;
    
    private int anchorX;
    
    private int startX;
    
    private int startY;
    
    private int targetX;
    
    private int targetY;
    
    /**
     * Step number passed to stepToward and incremented after each call; reset to 0 when a pan or a
     * patrol leg starts.
     */
    private int stepCounter;
    
    private boolean arrived;
    
    /**
     * Number of update() calls that opcodes 2 and 19 wait through; timerCount counts them.
     */
    private int timerLimit;
    
    private int timerCount;
    
    /**
     * Facing operand of effect commands; paint() subtracts 1 from it to pick the offset row.
     */
    private int facingIndex;
    
    private int spriteFrameW;
    
    private int spriteFrameH;
    
    /**
     * Image name appended to Unit.resourcePathPrefix when an effect sprite is loaded; effect types
     * other than 1 and 2 keep the previous name.
     */
    private String animName;
    
    private Sprite sprite;
    
    /**
     * Makes the first animated update show frame 0 instead of advancing, so the sequence starts
     * from its beginning.
     */
    private boolean firstFrame;
    
    private int spriteX;
    
    private int spriteY;
    
    /**
     * Byte operand: opcode 3 damages building targetSlot - 1, and opcode 6 redraws building
     * targetSlot - 1 when targetSlot is 1 or 2.
     */
    private short targetSlot;
    
    /**
     * Side operand (1 or 2) for most waiting commands; with the value 2, unit scans move to the
     * second block of slotTotal slots.
     */
    private short targetKind;
    
    /**
     * Mask being filled by spawn commands 9 and 16; opcodes 21 and 28 open one and opcode 22
     * closes it. Entries hold unit slot + 1, so 0 marks a free entry.
     */
    private byte[] selectionMask;
    
    /**
     * Masks stored under Byte keys, so squad commands 23, 25 and 27 can still find them after
     * selectionMask is closed.
     */
    private Hashtable maskTable;
    
    /**
     * Key into maskTable that names the squad for opcodes 23, 25 and 27.
     */
    private byte maskKey;
    
    /**
     * Operand that counts buildings from index 2; the building used is entityIndex + 2.
     */
    private byte entityIndex;
    
    /**
     * Scratch operands; each opcode gives them its own meaning, and parsing the next command
     * overwrites them.
     */
    private short valueA;
    
    private short valueB;
    
    private short valueC;
    
    private short valueD;
    
    /**
     * Scripts stored by opcode 45 and passed to resultScreen once globalTimeMs passes the
     * threshold.
     */
    private byte[][] pendingBlobs;
    
    /**
     * Static clock in milliseconds that stops while opcode 14 is current; opcode 45 sets it to 0,
     * and reset() clears it.
     */
    public static long globalTimeMs;
    
    /**
     * Set when the load, boss, check A or character-wait scripts are passed on. Because it is
     * private and only the constructor clears it, at most one of those four hand-offs happens per
     * instance.
     */
    private boolean busy;
    
    private boolean waitForLoad;
    
    /**
     * Opcode 45 threshold in units of 1024 ms, compared as loadThresholdKb << 10.
     */
    public static short loadThresholdKb;
    
    /**
     * ScriptEntry objects from opcode 60; update() fires each one when timedClockMs passes
     * entry.time << 10.
     */
    private Vector timedQueue;
    
    /**
     * Entries fired in the current update(); they are removed from timedQueue after the scan, so
     * the scan never shrinks the Vector it is walking.
     */
    private Vector timedFired;
    
    /**
     * Clock for timedQueue; it advances with globalTimeMs and also stops during opcode 14.
     */
    private long timedClockMs;
    
    /**
     * True until the first opcode 60 runs; that command sets timedClockMs to 0, so entry times are
     * measured from it.
     */
    private boolean timedClockStart;
    
    public static String pendingMessage;
    
    public static byte messageSpeaker;
    
    public static String messageText;
    
    /**
     * TriggerZone objects from opcode 47, checked every update() against the positions of the
     * units in heroIndices.
     */
    private Vector triggerZones;
    
    /**
     * Slots from the first block (0 to slotTotal - 1) whose unit is alive or in state 64; rebuilt
     * in update() when zones exist or a character wait without a mask is active.
     */
    private Vector heroIndices;
    
    /**
     * Zones fired in the current update(); they are removed from triggerZones after the scan for
     * the same reason as timedFired.
     */
    private Vector firedZones;
    
    public static String menuText;
    
    /**
     * Set by opcode 49; update() clears bit 0x20 of data-store entry (3, 9) once
     * UnitMover.firstFreeSlot(1) reaches delayTicks, and then drops the flag.
     */
    public boolean delayPending;
    
    public byte delayTicks;
    
    /**
     * Set by opcode 50; update() passes waitScripts on once the watched units are all gone.
     */
    private boolean waitForCharacters;
    
    private byte[][] waitScripts;
    
    /**
     * Slots named by opcode 50; null means the wait watches every unit in heroIndices.
     */
    private byte[] waitMask;
    
    /**
     * Set by opcode 52; fires bossScripts once SessionState.getSideMax(2) <= 0 while MapScreen.won
     * is set and busy is clear.
     */
    private boolean pendingBossCheck;
    
    private byte[][] bossScripts;
    
    /**
     * Set by opcode 53; works like pendingBossCheck but tests side 1 and fires pendingCheckB.
     */
    private boolean pendingCheckA;
    
    private byte[][] pendingCheckB;
    
    /**
     * Set by opcode 59; update() polls it at most once per second, and timedMode picks which
     * building states count as done.
     */
    private boolean timedCheck;
    
    private byte[][] timedScripts;
    
    private long timedCheckMs;
    
    private byte timedMode;
    
    /**
     * True while a camera pan from opcode 1 or 30 is running.
     */
    public static boolean inAction = false;
    
    /**
     * Opcode 39 clears this when it starts and then waits until something sets it.
     */
    public static boolean skipFlag = false;
    
    /**
     * Set when canUpdate steps forward or back through the text history; cleared when that history
     * is thrown away.
     */
    public static boolean restoredFromSaved = false;
    
    public ScriptPlayer()
    {
        overlayQueue = new Vector();
        mainQueue = new Vector();
        // Playback starts on the main queue.
        activeQueue = mainQueue;
        savedScripts = new Vector();
        currentOp = 0;
        commandDone = false;
        // Seeding with the current time keeps the first frameDeltaMs near zero instead of the
        // whole epoch.
        lastTimeMillis = System.currentTimeMillis();
        frameDeltaMs = 0L;
        patrolOffsets = (new int[] {
            -5, -5, 5, 5, -5, 5, 5, -5 });
        patrolIndex = 0;
        frameIndex = 0;
        frameLimit = 2;
        // Both rows start with the same values as the small arrays; executeCommand later replaces
        // the row references, not their contents.
        shadowOffsetsX = new byte[][] {
            { -13, -26, -7 }, { -13, -26, -7 } };
        shadowOffsetsY = new byte[][] {
            { -39, -55, -58 }, { -39, -55, -58 } };
        smallOffsetsX = new byte[] { -13, -26, -7 };
        smallOffsetsY = new byte[] { -39, -55, -58 };
        bigOffsetsX = new byte[] { -7, -26, -16 };
        bigOffsetsY = new byte[] { -54, -54, -44 };
        heavyOffsetsX = new byte[] { -24, -7, -7, -9, -27, 7 };
        heavyOffsetsY = new byte[] { -35, -23, -50, -37, -24, -24 };
        arrived = false;
        selectionMask = null;
        maskTable = new Hashtable();
        valueA = 0;
        valueB = 0;
        valueC = 0;
        valueD = 0;
        busy = false;
        waitForLoad = false;
        timedQueue = new Vector();
        timedFired = new Vector();
        // The first opcode 60 sees this flag and restarts timedClockMs.
        timedClockStart = true;
        triggerZones = new Vector();
        heroIndices = new Vector();
        firedZones = new Vector();
        delayPending = false;
        waitForCharacters = false;
        waitMask = null;
        pendingBossCheck = false;
        pendingCheckA = false;
        timedCheck = false;
    }
    
    public final void update()
    {
        super.update();
        // frameDeltaMs is the time since the previous update(); every clock below advances by it.
        long ms = System.currentTimeMillis();
        frameDeltaMs = ms - lastTimeMillis;
        lastTimeMillis = ms;
        elapsedMs += frameDeltaMs;
        // Opcode 14 stops globalTimeMs and timedClockMs, so load thresholds and timed entries wait
        // while it is current; elapsedMs keeps running.
        if(currentOp != 14)
        {
            globalTimeMs += frameDeltaMs;
            timedClockMs += frameDeltaMs;
        }
        // Example: with loadThresholdKb 3, the scripts are passed on once globalTimeMs passes 3 <<
        // 10 = 3072 ms after opcode 45 reset the clock.
        if(waitForLoad && globalTimeMs > (loadThresholdKb << 10) && !busy)
        {
            busy = true;
            waitForLoad = false;
            ScreenManager.getInstance().resultScreen.setScript(pendingBlobs);
        }
        // A check whose conditions are not all true keeps its pending flag, so it is tried again
        // on every later update().
        if(pendingBossCheck && SessionState.getSideMax(2) <= 0
                && MapScreen.won && !busy)
        {
            busy = true;
            pendingBossCheck = false;
            ScreenManager.getInstance().resultScreen.enqueue(bossScripts);
        }
        if(pendingCheckA && SessionState.getSideMax(1) <= 0
                && MapScreen.won && !busy)
        {
            busy = true;
            pendingCheckA = false;
            ScreenManager.getInstance().resultScreen.enqueue(pendingCheckB);
        }
        if(delayPending)
        {
            // Opcode 49's delay; -33 keeps every bit except 0x20, so stored flags 0x31 become
            // 0x11.
            int count = UnitMover.firstFreeSlot(1);
            if(count >= delayTicks)
            {
                int flags =
                    SessionState.getInstance().getDataStore().getInt(3, 9);
                flags &= -33;
                SessionState.getInstance().getDataStore().setInt(3, 9, flags);
                delayPending = false;
            }
        }
        // && binds tighter than ||, so the list is rebuilt when a character wait without a mask is
        // active or when any trigger zone exists.
        if(waitForCharacters && waitMask == null || triggerZones.size() > 0)
        {
            heroIndices.removeAllElements();
            short slotTotal = SessionState.getSlotTotal();
            for(int i = 0; i < slotTotal; i++)
            {
                Unit hero = (Unit)MapScreen.units.elementAt(i);
                // Only the first block of slotTotal units is considered.
                if(hero.state == 64 || hero.isAlive())
                {
                    heroIndices.addElement(new Byte((byte)i));
                }
            }
        }
        if(waitForCharacters)
        {
            // With a mask, the wait is done only when every listed unit is neither in state 64 nor
            // alive; the first unit still present stops the scan.
            if(waitMask != null)
            {
                boolean ok = true;
                int len = waitMask.length;
                for(int i = 0; i < len; i++)
                {
                    Unit hero = (Unit)MapScreen.units.elementAt(waitMask[i]);
                    if(hero.state == 64 || hero.isAlive())
                    {
                        ok = false;
                        break;
                    }
                }
                if(ok && !busy)
                {
                    busy = true;
                    waitForCharacters = false;
                    ScreenManager.getInstance().resultScreen.setScript(waitScripts);
                }
            }
            else if(heroIndices.size() == 0 && !busy)
            {
                // Without a mask, the wait is done when heroIndices, rebuilt earlier in this
                // update(), is empty.
                busy = true;
                waitForCharacters = false;
                ScreenManager.getInstance().resultScreen.setScript(waitScripts);
            }
        }
        if(timedCheck)
        {
            // Polls at most once per second; timedCheckMs restarts at 0 after each poll.
            timedCheckMs += frameDeltaMs;
            if(timedCheckMs > 1000L)
            {
                timedCheckMs = 0L;
                boolean done = true;
                // Checks buildings from index 2 on: mode 1 needs every cell (i, 2) to be 2 or 6,
                // mode 2 needs 3 or 7. Any other mode, or no building past index 1, leaves done
                // true, so the scripts fire on the first poll.
                for(int i = 2; i < MapScreen.buildings.size(); i++)
                {
                    if(timedMode == 1)
                    {
                        if(CellStore.readCell(i, 2) != 2
                                && CellStore.readCell(i, 2) != 6)
                        {
                            done = false;
                            break;
                        }
                        continue;
                    }
                    if(timedMode == 2 && CellStore.readCell(i, 2) != 3
                            && CellStore.readCell(i, 2) != 7)
                    {
                        done = false;
                        break;
                    }
                }
                
                // Unlike the other deferred checks, this one neither tests nor sets busy.
                if(done)
                {
                    timedCheck = false;
                    ScreenManager.getInstance().resultScreen.setScript(timedScripts);
                }
            }
        }
        // Each zone not yet fired fires on the first unit from heroIndices found inside its
        // bounds.
        if(triggerZones.size() > 0)
        {
            boolean execute = false;
            for(int i = 0; i < triggerZones.size(); i++)
            {
                TriggerZone zone = (TriggerZone)triggerZones.elementAt(i);
                if(!zone.fired)
                {
                    int k = 0;
                    do
                    {
                        if(k >= heroIndices.size())
                        {
                            break;
                        }
                        int slot = ((Byte)heroIndices.elementAt(k)).byteValue();
                        // hx and hy are compared with the zone's x and y bounds, with both ends of
                        // each range included.
                        short hx = UnitState.getValue(slot, 16777228);
                        short hy = UnitState.getValue(slot, 16777229);
                        if(hx >= zone.minX && hx <= zone.maxX && hy >= zone.minY && hy <= zone.maxY)
                        {
                            zone.fired = true;
                            // Inserting from the last script to the first, each at index 0, keeps
                            // the zone's scripts in their own order ahead of everything queued;
                            // scripts [a, b] on queue [c] give [a, b, c].
                            for(int j = zone.scripts.length - 1; j > -1; j--)
                            {
                                activeQueue.insertElementAt(zone.scripts[j], 0);
                            }
                            
                            firedZones.addElement(zone);
                            if(!execute)
                            {
                                execute = true;
                            }
                            break;
                        }
                        k++;
                    }
                    while(true);
                }
            }
            
            // The head is started once, after all zones are scanned; the command that was at the
            // head stays queued behind the inserted scripts and is parsed afresh when it reaches
            // the head again.
            if(execute)
            {
                executeCommand((byte[])activeQueue.elementAt(0));
            }
            // Fired zones are removed only after the scan, so the loop indices above stay valid.
            for(int i = 0; i < firedZones.size(); i++)
            {
                triggerZones.removeElement(firedZones.elementAt(i));
            }
            
            firedZones.removeAllElements();
        }
        if(timedQueue.size() > 0)
        {
            boolean execute = false;
            for(int i = 0; i < timedQueue.size(); i++)
            {
                ScriptEntry entry = (ScriptEntry)timedQueue.elementAt(i);
                // entry.time is in 1024 ms units; opcode 60 computes it from the clock at the time
                // the entry was added.
                if(!entry.fired && timedClockMs > (entry.time << 10))
                {
                    entry.fired = true;
                    for(int j = entry.scripts.length - 1; j > -1; j--)
                    {
                        activeQueue.insertElementAt(entry.scripts[j], 0);
                    }
                    
                    timedFired.addElement(entry);
                    
                    if(!execute)
                    {
                        execute = true;
                    }
                }
            }
            
            if(execute)
            {
                executeCommand((byte[])activeQueue.elementAt(0));
            }
            for(int i = 0; i < timedFired.size(); i++)
            {
                timedQueue.removeElement(timedFired.elementAt(i));
            }
            
            timedFired.removeAllElements();
        }
        // Switching to the overlay queue starts its head. Switching back clears
        // MapScreen.cutsceneActive and re-executes the main head, so a main command that was only
        // partly done begins again.
        if(overlayQueue.size() > 0)
        {
            if(activeQueue != overlayQueue)
            {
                activeQueue = overlayQueue;
                byte script[];
                if((script = (byte[])activeQueue.elementAt(0)) != null)
                {
                    executeCommand(script);
                }
            }
        }
        else
        {
            if(activeQueue == overlayQueue)
            {
                MapScreen.cutsceneActive = false;
                activeQueue = mainQueue;
                byte script[];
                if(activeQueue.size() > 0
                        && (script = (byte[])activeQueue.elementAt(0)) != null)
                {
                    executeCommand(script);
                }
            }
        }
        // Idle: nothing to poll, and commandDone is not checked.
        if(currentOp == 0)
        {
            return;
        }
        switch(currentOp)
        {
            case 1:
            case 30:
                // The scroll flags are cleared every frame, so only the pan moves the camera.
                MapScreen.scrollingLeft = MapScreen.scrollingRight = MapScreen.scrollingUp =
                        MapScreen.scrollingDown = false;
                // stepToward moves the camera for steps 0 to total and returns true at step total
                // + 1, so an 8-step pan takes ten update() calls.
                arrived = stepToward(
                        startX, startY, targetX, targetY, stepCounter++, false);
                if(arrived)
                {
                    inAction = false;
                    commandDone = true;
                }
                break;

            case 2:
                // Opcode 2 counts update() calls, not time; with timerLimit 30 it finishes on the
                // 31st call.
                timerCount++;
                if(timerCount > timerLimit)
                {
                    commandDone = true;
                }
                break;

            case 3:
                // The camera moves between patrol points while the effect plays.
                advancePatrol();
                if(sprite != null)
                {
                    if(firstFrame)
                    {
                        firstFrame = false;
                        sprite.setFrame(0);
                    }
                    else if(System.currentTimeMillis()
                            - lastFrameTimeMs > frameDelayMs)
                    {
                        // Frames advance only after frameDelayMs has passed since the last
                        // advance.
                        lastFrameTimeMs = System.currentTimeMillis();
                        sprite.nextFrame();
                        // getFrame() returns the position in the frame sequence, so 0 right after
                        // nextFrame() means the sequence has just wrapped; each wrap counts one
                        // loop and moves frameIndex on.
                        if(sprite.getFrame() == 0)
                        {
                            frameIndex = frameIndex < frameLimit ? frameIndex + 1 : 0;
                            loopCount++;
                        }
                        // Building targetSlot - 1 must exist; it is fetched on every frame
                        // advance, not only on wraps.
                        Unit building = (Unit)MapScreen.buildings.elementAt(
                                targetSlot - 1);
                        // The highest threshold is checked first. With maxLoops 3, loops 1 and 2
                        // raise damageLevel to at least 8, and loop 3 raises it to 12 and ends the
                        // command. The loopCount > 4 branch is reached only when maxLoops exceeds
                        // 5. damageLevel is only ever raised.
                        if(loopCount > maxLoops - 1)
                        {
                            if(building.damageLevel < 12)
                            {
                                building.damageLevel = 12;
                            }
                            sprite.setFrame(0);
                            commandDone = true;
                        }
                        else if(loopCount > 4)
                        {
                            if(building.damageLevel < 10)
                            {
                                building.damageLevel = 10;
                            }
                        }
                        else if(loopCount > 0 && building.damageLevel < 8)
                        {
                            building.damageLevel = 8;
                        }
                    }
                }
                break;

            case 5:
                // Opcode 5 has already completed in executeCommand; it is dropped below in this
                // same update().
                commandDone = true;
                break;

            case 6:
                // Opcode 6 waits timeLimitMs, read as a short and so at most 32767 ms, and then
                // clears GameView.locked, which opcode 4 sets.
                if(elapsedMs > timeLimitMs)
                {
                    commandDone = true;
                    GameView.locked = false;
                }
                break;

            case 7:
                // Opcode 7 polls once per second with the same building test as timedCheck, using
                // targetKind as the mode.
                if(elapsedMs > 1000L)
                {
                    elapsedMs = 0L;
                    boolean done = true;
                    for(int i = 2; i < MapScreen.buildings.size(); i++)
                    {
                        if(targetKind == 1)
                        {
                            if(CellStore.readCell(i, 2) != 2
                                    && CellStore.readCell(i, 2) != 6)
                            {
                                done = false;
                                break;
                            }
                            continue;
                        }
                        if(targetKind == 2
                                && CellStore.readCell(i, 2) != 3
                                && CellStore.readCell(i, 2) != 7)
                        {
                            done = false;
                            break;
                        }
                    }
                    
                    if(done)
                    {
                        commandDone = true;
                    }
                }
                break;

            case 8:
                if(elapsedMs > 1000L)
                {
                    elapsedMs = 0L;
                    boolean done = true;
                    // targetKind 2 scans slots slotTotal to 2 * slotTotal - 1, and any other value
                    // scans the first block; the command is done when no unit there has value 4
                    // for the key.
                    int start = 0;
                    short totalSlots = SessionState.getSlotTotal();
                    if(targetKind == 2)
                    {
                        start = totalSlots;
                    }
                    for(int i = start; i < start + totalSlots; i++)
                    {
                        short state = UnitState.getValue(i, 16777222);
                        if(state == 4)
                        {
                            done = false;
                            break;
                        }
                    }
                    
                    if(done)
                    {
                        commandDone = true;
                    }
                }
                break;

            case 15:
                // Opcode 15's limit was read as an int; encodeCommand stores seconds times 1000.
                if(elapsedMs > timeLimitMs)
                {
                    commandDone = true;
                }
                break;

            case 19:
                // Opcode 19 ends on whichever comes first: timerLimit calls or a wrap of the
                // animation below.
                timerCount++;
                if(timerCount > timerLimit)
                {
                    commandDone = true;
                }
                // continues with the animation step of command 20

            case 20:
                // Opcode 20 advances one sequence entry per update() with no frame delay and ends
                // when the sequence wraps; with its 12-entry sequence, that is twelve updates
                // after the first frame.
                advancePatrol();
                if(sprite != null)
                {
                    if(firstFrame)
                    {
                        firstFrame = false;
                        sprite.setFrame(0);
                    }
                    else
                    {
                        sprite.nextFrame();
                        if(sprite.getFrame() == 0)
                        {
                            commandDone = true;
                        }
                    }
                }
                break;

            case 23:
            {
                // Opcode 23 gives up after timeLimitMs, counted from the start of the command.
                if(elapsedMs > timeLimitMs)
                {
                    commandDone = true;
                    break;
                }
                // Side 1 is satisfied by building cell state 6 or 2, side 2 by 7 or 3; opcodes 34
                // and 35 write 2 for owner 1 and 3 for owner 2.
                int heldState = 6;
                int takenState = 2;
                if(targetKind == 2)
                {
                    heldState = 7;
                    takenState = 3;
                }
                int buildingIdx = entityIndex + 2;
                short cell = CellStore.readCell(buildingIdx, 2);
                if(cell == heldState || cell == takenState)
                {
                    commandDone = true;
                    break;
                }
                // Members are stored as slot + 1. Entries outside 1 to 2 * slotTotal are skipped,
                // and a 0 ends the list, because markFirstFree fills masks from the front.
                byte squadMembers[] = (byte[])maskTable.get(new Byte(maskKey));
                boolean allDead = true;
                if(squadMembers != null)
                {
                    for(int i = 0; i < squadMembers.length; i++)
                    {
                        if(squadMembers[i] > 0
                                && squadMembers[i]
                                <= (SessionState.getSlotTotal() << 1))
                        {
                            int slot = squadMembers[i] - 1;
                            Unit u = (Unit)MapScreen.units.elementAt(slot);
                            if(u.alive)
                            {
                                allDead = false;
                                Unit building = (Unit)MapScreen.buildings.elementAt(
                                        buildingIdx);
                                // A member within 40 px of the building on both axes counts as
                                // there and gets no new order.
                                boolean atBase = Math.abs(u.x - building.x) < 40
                                        && Math.abs(u.y - building.y) < 40;
                                // Members in state 2 that are not there are re-ordered at most
                                // once per 2000 ms each; the unit's lastTick records the last
                                // order.
                                if(u.state == 2 && !atBase
                                        && System.currentTimeMillis() - u.lastTick > 2000L)
                                {
                                    u.lastTick = System.currentTimeMillis();
                                    Progress.getInstance().moveUnit((short)slot, (short)u.x, (short)u.y,
                                            (short)building.x,
                                            (short)building.y, false);
                                    // A unit whose key value is not -1 gets order 4 and has both
                                    // keys set to -1; opcode 18 and opcode 23's start use the same
                                    // reset after moveUnit.
                                    if(UnitState.getValue(slot, 16777225) != -1)
                                    {
                                        Progress.getInstance().setOrder((short)slot, (short)4);
                                        UnitState.setValue(slot, 16777225, (short)-1);
                                        UnitState.setValue(slot, 16777223, (short)-1);
                                    }
                                }
                            }
                        }
                        else if(squadMembers[i] == 0)
                        {
                            break;
                        }
                    }
                }

                // A missing mask or a squad with no living member ends the command.
                if(allDead)
                {
                    commandDone = true;
                }
                break;
            }

            case 32:
            case 33:
            {
                int buildingIdx = entityIndex + 2;
                // entityIndex counts from building 2; a resulting index outside 2 to size - 1 ends
                // the command at once.
                if(buildingIdx <= 1 || buildingIdx >= MapScreen.buildings.size())
                {
                    commandDone = true;
                    break;
                }
                boolean done = false;
                if(elapsedMs > 1000L)
                {
                    elapsedMs = 0L;
                    // Opcode 32 waits for the building's cell state (2 or 6 for side 1, 3 or 7 for
                    // side 2); opcode 33 also needs cell 7 to reach valueA. With valueA 3 and cell
                    // 7 at 2, it keeps polling each second.
                    if(targetKind == 1)
                    {
                        if(CellStore.readCell(buildingIdx, 2) == 2
                                || CellStore.readCell(buildingIdx, 2) == 6)
                        {
                            if(currentOp != 33)
                            {
                                done = true;
                            }
                            else if(CellStore.readCell(buildingIdx, 7) >= valueA)
                            {
                                done = true;
                            }
                        }
                    }
                    else if(targetKind == 2)
                    {
                        if(CellStore.readCell(buildingIdx, 2) == 3
                                || CellStore.readCell(buildingIdx, 2) == 7)
                        {
                            if(currentOp != 33)
                            {
                                done = true;
                            }
                            else if(CellStore.readCell(buildingIdx, 7) >= valueA)
                            {
                                done = true;
                            }
                        }
                    }
                    if(done)
                    {
                        commandDone = true;
                    }
                }
                break;
            }

            case 36:
                // Opcode 36 is done once UnitMover.firstFreeSlot(targetKind) reaches valueA.
                if(UnitMover.firstFreeSlot(targetKind) >= valueA)
                {
                    commandDone = true;
                }
                break;

            case 37:
                // Operands out of range end the command at once, before slotGrid is indexed; valid
                // targetKind is 1 or 2, and valid valueA is 1 to 4.
                if(targetKind <= 0 || targetKind >= 3)
                {
                    commandDone = true;
                }
                else if(valueA <= 0 || valueA >= 5)
                {
                    commandDone = true;
                }
                else if(SessionState.getInstance().slotGrid[targetKind - 1][valueA
                        - 1]
                        >= valueB)
                {
                    commandDone = true;
                }
                break;

            case 38:
                if(targetKind <= 0 || targetKind >= 3)
                {
                    commandDone = true;
                }
                else
                {
                    // Opcode 38 is done once the side's level count reaches valueA; an invalid
                    // side ends it at once.
                    int count = SessionState.getLevelCount(targetKind);
                    if(count >= valueA)
                    {
                        commandDone = true;
                    }
                }
                break;

            case 39:
                // Opcode 39 waits for skipFlag, which executeCommand cleared when the command
                // started.
                if(skipFlag)
                {
                    commandDone = true;
                }
                break;

            case 41:
            {
                // Opcode 41 is done once any unit of the side that has value 4 at the key stands
                // inside the rectangle valueA to valueC by valueB to valueD, with both ends
                // included.
                boolean found = false;
                int iStart = 0;
                short slotCount = SessionState.getSlotTotal();
                if(targetKind == 2)
                {
                    iStart = slotCount;
                }
                for(int i = iStart; i < iStart + slotCount; i++)
                {
                    short st = UnitState.getValue(i, 16777222);
                    if(st == 4)
                    {
                        short hx = UnitState.getValue(i, 16777228);
                        short hy = UnitState.getValue(i, 16777229);
                        if(hx >= valueA && hx <= valueC && hy >= valueB
                                && hy <= valueD)
                        {
                            found = true;
                            break;
                        }
                    }
                }

                if(found)
                {
                    commandDone = true;
                }
                break;
            }

            case 42:
                // Opcode 42 sums the side's slotGrid row once per second and is done at a total of
                // at least valueA.
                if(elapsedMs > 1000L)
                {
                    elapsedMs = 0L;
                    if(targetKind <= 0 || targetKind >= 3)
                    {
                        commandDone = true;
                    }
                    else
                    {
                        int totalUnits = 0;
                        for(int i = 0; i < SessionState.getInstance().slotGrid[targetKind - 1].length; i++)
                        {
                            totalUnits += SessionState.getInstance().slotGrid[targetKind - 1][i];
                        }
                        if(totalUnits >= valueA)
                        {
                            commandDone = true;
                        }
                    }
                }
                break;

            case 44:
                // Opcode 44 polls once per second until unit valueA no longer has value 4 at the
                // key.
                if(elapsedMs > 1000L)
                {
                    elapsedMs = 0L;
                    if(UnitState.getValue(valueA, 16777222) != 4)
                    {
                        commandDone = true;
                    }
                }
                break;

            case 56:
            {
                if(targetKind != 1 && targetKind != 2)
                {
                    commandDone = true;
                    break;
                }
                // valueA picks the counter and valueB is the goal; an unknown dataType keeps
                // currentValue at 0, so the command then finishes only if valueB <= 0.
                short dataType = valueA;
                short targetValue = valueB;
                int currentValue = 0;
                switch(dataType)
                {
                    case 0:
                        currentValue = SessionState.getLevelCount(targetKind);
                        break;

                    case 1:
                        currentValue = SessionState.getExpCount(targetKind);
                        break;

                    case 2:
                        currentValue = SessionState.getCapCount(targetKind);
                        break;

                    case 3:
                        currentValue = SessionState.getScoreCount(targetKind);
                        break;
                }
                if(currentValue >= targetValue)
                {
                    commandDone = true;
                }
                break;
            }
        }
        // Finishing drops element 0 and starts the next command. If that command also completes at
        // once, its commandDone stays set until the next update(), so a run of immediate commands
        // advances one per update().
        if(commandDone)
        {
            activeQueue.removeElementAt(0);
            if(activeQueue.size() > 0)
            {
                executeCommand((byte[])activeQueue.elementAt(0));
            }
            else
            {
                // The queue is empty: the player stays idle until setScript, enqueue or a zone or
                // timed entry starts a command.
                currentOp = 0;
            }
        }
    }
    
    private void advancePatrol()
    {
        // Patrol legs use 2 steps, so the camera moves on three calls and the fourth reports
        // arrival; each arrival starts the next leg from the point reached.
        arrived = stepToward(
                startX, startY, targetX, targetY, stepCounter++, true);
        if(arrived)
        {
            startX = targetX;
            startY = targetY;
            // patrolIndex goes 0, 2, 4, 6 and then back to 0, because 6 + 2 exceeds the last
            // index, 7.
            if(patrolIndex + 2 > patrolOffsets.length - 1)
            {
                patrolIndex = 0;
            }
            else
            {
                patrolIndex += 2;
            }
            targetX = anchorX + patrolOffsets[patrolIndex];
            targetY = anchorY + patrolOffsets[patrolIndex + 1];
            stepCounter = 0;
        }
    }
    
    // Commands that finish at once return with commandDone set; the others wait in update().
    private void executeCommand(byte commandData[])
    {
        // mapId picks the string ranges used by opcodes 14, 46 and 62.
        int mapId = MapData.sequences[MenuScreen.chapterIndex][MenuScreen.missionIndex];
        // Timeouts and once-per-second polls for every command count from here.
        elapsedMs = 0L;
        ByteArrayInputStream bin = new ByteArrayInputStream(commandData);
        DataInputStream din = new DataInputStream(bin);
        try
        {
            // Operands follow the opcode in the big-endian form DataOutputStream writes, in the
            // order encodeCommand writes them.
            currentOp = din.readByte();
            switch(currentOp)
            {
                case 1:
                case 30:
                    inAction = true;
                    // Pans start from the current view centre; opcode 30 goes back to the centre
                    // saved by opcode 29, and opcode 1 reads its target from the command.
                    startX = GameView.cameraX + (GameView.getInstance().viewWidth >> 1);
                    startY = GameView.cameraY + (GameView.getInstance().viewHeight >> 1);
                    if(currentOp == 30)
                    {
                        targetX = MapScreen.lastX;
                        targetY = MapScreen.lastY;
                    }
                    else
                    {
                        targetX = din.readShort();
                        targetY = din.readShort();
                    }
                    stepCounter = 0;
                    arrived = false;
                    break;

                case 2:
                    timerLimit = din.readShort();
                    timerCount = 0;
                    break;

                case 3:
                case 20:
                {
                    // Operand order is effect type, frame width and height, sprite x and y,
                    // facing, frame delay, loop limit and building slot; encodeCommand writes the
                    // same nine fields.
                    byte effectType = din.readByte();
                    spriteFrameW = din.readShort();
                    spriteFrameH = din.readShort();
                    spriteX = din.readShort();
                    spriteY = din.readShort();
                    facingIndex = din.readByte();
                    frameDelayMs = din.readShort();
                    maxLoops = din.readByte();
                    targetSlot = din.readByte();
                    frameIndex = 0;
                    loopCount = 0;
                    lastFrameTimeMs = System.currentTimeMillis();
                    // frameLimit must equal the offset row length minus 1: 2 for the three-entry
                    // rows and 5 for the six-entry heavy rows.
                    frameLimit = 2;
                    switch(currentOp)
                    {
                        case 3:
                            // Opcode 3 chooses rows by effect type, and other types keep the rows
                            // already set; opcode 20 takes the big rows whatever the type.
                            switch(effectType)
                            {
                                case 1:
                                    shadowOffsetsX[0] = heavyOffsetsX;
                                    shadowOffsetsX[1] = heavyOffsetsX;
                                    shadowOffsetsY[0] = heavyOffsetsY;
                                    shadowOffsetsY[1] = heavyOffsetsY;
                                    frameLimit = 5;
                                    break;

                                case 2:
                                    shadowOffsetsX[0] = smallOffsetsX;
                                    shadowOffsetsX[1] = smallOffsetsX;
                                    shadowOffsetsY[0] = smallOffsetsY;
                                    shadowOffsetsY[1] = smallOffsetsY;
                                    break;
                            }
                            break;

                        case 20:
                            shadowOffsetsX[0] = bigOffsetsX;
                            shadowOffsetsX[1] = bigOffsetsX;
                            shadowOffsetsY[0] = bigOffsetsY;
                            shadowOffsetsY[1] = bigOffsetsY;
                            break;
                    }
                    switch(effectType)
                    {
                        case 1:
                            animName = "cc_death1";
                            break;

                        case 2:
                            animName = "cc_death1";
                            break;
                    }
                    // The patrol is anchored at the current view centre and continues from the
                    // current patrolIndex, which is not reset here.
                    anchorX = GameView.cameraX + (GameView.getInstance().viewWidth >> 1);
                    anchorY = GameView.cameraY + (GameView.getInstance().viewHeight >> 1);
                    startX = anchorX;
                    startY = anchorY;
                    targetX = startX + patrolOffsets[patrolIndex];
                    targetY = startY + patrolOffsets[patrolIndex + 1];
                    stepCounter = 0;
                    arrived = false;
                    firstFrame = true;
                    Image image;
                    // If the image cannot be loaded, the command ends at once and no sprite is
                    // built.
                    if((image = ((Bootstrap)core.GameCanvas.scene).getImage(
                        Unit.resourcePathPrefix + animName)) != null)
                    {
                        sprite = new Sprite(image, spriteFrameW, spriteFrameH);
                        // setPosition takes screen coordinates, so the map position is shifted by
                        // the camera; paint() does this again with the offsets added.
                        Sprite placed = sprite;
                        int posX = spriteX;
                        int drawX = posX - GameView.cameraX;
                        int posY = spriteY;
                        placed.setPosition(
                                drawX,
                                posY - GameView.cameraY);
                        // Each frame is held for several entries: effect type 1 shows four frames
                        // for three entries each, opcode 20 uses 12 entries, and opcode 3 uses
                        // eight.
                        if(effectType == 1)
                        {
                            sprite.setFrameSequence(new int[] {
                                0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 });
                        }
                        else
                        {
                            int sequence[];
                            Sprite animated = sprite;
                            if(currentOp == 20)
                            {
                                sequence = (new int[] {
                                    0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3 });
                            }
                            else
                            {
                                sequence = (new int[] {
                                    0, 0, 1, 1, 2, 2, 3, 3 });
                            }
                            animated.setFrameSequence(sequence);
                        }
                        switch(effectType)
                        {
                            default:
                                break;
                        }
                    }
                    else
                    {
                        commandDone = true;
                        return;
                    }
                    break;
                }

                case 4:
                    // Opcode 4 sets GameView.locked, which opcode 6 clears when its wait ends.
                    GameView.locked = true;
                    if(!doneFlags[0])
                    {
                        doneFlags[0] = true;
                    }
                    if(!doneFlags[1])
                    {
                        doneFlags[1] = true;
                    }
                    commandDone = true;
                    return;

                case 5:
                    commandDone = true;
                    return;

                case 6:
                    targetSlot = din.readByte();
                    // timeLimitMs is a short here, unlike opcodes 15 and 23, which read an int.
                    timeLimitMs = din.readShort();
                    if(targetSlot > 0 && targetSlot < 3)
                    {
                        Unit tCenter = (Unit)MapScreen.buildings.elementAt(
                                targetSlot - 1);
                        tCenter.updateHealthBar();
                    }
                    break;

                case 7:
                case 8:
                    // Opcodes 7 and 8 only read the side and then poll in update().
                    targetKind = din.readByte();
                    break;

                case 9:
                {
                    byte side = din.readByte();
                    byte rank = din.readByte();
                    short spawnX = din.readShort();
                    short spawnY = din.readShort();
                    int idx;
                    // A spawn result of -1 records nothing; otherwise the new slot is added to the
                    // open selection mask, if there is one.
                    if((idx = UnitState.spawnUnit(
                            (short)UnitState.getTableEntry(SessionState.getRankCount(side), rank), (short)side, spawnX,
                            spawnY, true, true)) != -1
                            && selectionMask != null)
                    {
                        markFirstFree(selectionMask, (byte)idx);
                    }
                    commandDone = true;
                    return;
                }

                case 10:
                    GameView.getInstance().setInputEnabled(false);
                    commandDone = true;
                    return;

                case 11:
                    GameView.getInstance().setInputEnabled(true);
                    commandDone = true;
                    return;

                case 12:
                {
                    // rTarget 1 writes the team to data-store entry (1, 3), sets playerSide and
                    // reloads the stage; any other value writes entry (1, 4).
                    byte rTarget = din.readByte();
                    byte rTeam = din.readByte();
                    int rCommand = 4;
                    if(rTarget == 1)
                    {
                        rCommand = 3;
                        SessionState.playerSide = rTeam;
                    }
                    SessionState.getInstance().getDataStore().setInt(1, rCommand, (int)rTeam);
                    if(rTarget == 1)
                    {
                        CommandPanel.resetStage();
                        CommandPanel.loadStage();
                    }
                    commandDone = true;
                    return;
                }

                case 13:
                    // Writes 7 to data-store entry (1, 0), as opcode 46 also does.
                    SessionState.getInstance().getDataStore().setInt(1, 0, 7);
                    commandDone = true;
                    return;

                case 14:
                    // Opcode 14 sets the text and stays current: update() has no case for it, so
                    // it ends only through the keys handled in canUpdate().
                    messageText = StringTable.getString(MapData.tileRanges[mapId][din.readByte()]);
                    ScreenManager.getInstance().updateSecondary();
                    ((Bootstrap)core.GameCanvas.scene).notifyState(
                            (byte)45);
                    break;

                case 15:
                    // Opcode 15's time limit is a full int of milliseconds.
                    timeLimitMs = din.readInt();
                    break;

                case 16:
                {
                    byte side = din.readByte();
                    byte rank = din.readByte();
                    int waypoints[];
                    // The spawn position is the game-data pair at index side - 1.
                    short wp1 = (short)(waypoints = SessionState.getInstance().getGameData().getPair(side - 1))[0];
                    short wp2 = (short)waypoints[1];
                    int idx;
                    if((idx = UnitState.spawnUnit(
                            (short)UnitState.getTableEntry(SessionState.getRankCount(side), rank), (short)side, wp1,
                            wp2, false, false)) != -1
                            && selectionMask != null)
                    {
                        markFirstFree(selectionMask, (byte)idx);
                    }
                    commandDone = true;
                    return;
                }

                case 17:
                    // Java evaluates the arguments left to right, so the three bytes are read in
                    // stream order.
                    SlotTable.place(din.readByte(), din.readByte(), din.readByte());
                    commandDone = true;
                    return;

                case 18:
                {
                    byte pType = din.readByte();
                    short aTargetA = din.readShort();
                    short aTargetB = din.readShort();
                    short iStart = 0;
                    short slotCount = SessionState.getSlotTotal();
                    // pType 2 selects the second block of slotTotal slots; any other value selects
                    // the first.
                    if(pType == 2)
                    {
                        iStart = slotCount;
                    }
                    for(int i = iStart; i < iStart + slotCount; i++)
                    {
                        Unit u = (Unit)MapScreen.units.elementAt(i);
                        if(u.alive)
                        {
                            Progress.getInstance().moveUnit((short)i, (short)u.x, (short)u.y,
                                    aTargetA, aTargetB, false);
                            if(UnitState.getValue(i, 16777225) != -1)
                            {
                                Progress.getInstance().setOrder((short)i, (short)4);
                                UnitState.setValue(i, 16777225, (short)-1);
                                UnitState.setValue(i, 16777223, (short)-1);
                            }
                        }
                    }

                    commandDone = true;
                    return;
                }

                case 19:
                    // Opcode 19 reads only the timer; the effect fields come from the last 3 or 20
                    // command.
                    timerLimit = din.readShort();
                    timerCount = 0;
                    break;

                case 21:
                {
                    byte selIdx;
                    // Indices 0 to 9 get a new 15-entry mask that becomes current and replaces any
                    // earlier mask stored under that key; other values change nothing.
                    // markFirstFree leaves a sixteenth spawn unrecorded.
                    if((selIdx = din.readByte()) >= 0 && selIdx < 10)
                    {
                        byte mask[] = new byte[15];
                        selectionMask = mask;
                        maskTable.put(new Byte(selIdx), mask);
                    }
                    commandDone = true;
                    return;
                }

                case 22:
                    // Closing only stops further spawns being recorded; the mask stays in
                    // maskTable.
                    if(selectionMask != null)
                    {
                        selectionMask = null;
                    }
                    commandDone = true;
                    return;

                case 23:
                case 27:
                {
                    targetKind = din.readByte();
                    maskKey = din.readByte();
                    entityIndex = din.readByte();
                    // The timeout is an int of milliseconds; encodeCommand writes seconds times
                    // 1000.
                    timeLimitMs = din.readInt();
                    byte squadMembers[] = (byte[])maskTable.get(new Byte(maskKey));
                    boolean hasMembers = false;
                    // entityIndex + 2 must fall inside buildings; a missing mask or an index out
                    // of range ends the command.
                    if(squadMembers != null && entityIndex >= 0
                            && entityIndex < MapScreen.buildings.size() - 2)
                    {
                        hasMembers = true;
                        Unit target = (Unit)MapScreen.buildings.elementAt(
                                entityIndex + 2);
                        for(int i = 0; i < squadMembers.length; i++)
                        {
                            if(squadMembers[i] <= 0
                                    || squadMembers[i]
                                    > (SessionState.getSlotTotal() << 1))
                            {
                                continue;
                            }
                            int slot = squadMembers[i] - 1;
                            Unit u = (Unit)MapScreen.units.elementAt(slot);
                            if(!u.alive)
                            {
                                continue;
                            }
                            Progress.getInstance().moveUnit((short)slot, (short)u.x, (short)u.y,
                                            (short)target.x, (short)target.y, false);
                            if(UnitState.getValue(slot, 16777225) != -1)
                            {
                                Progress.getInstance().setOrder((short)slot, (short)4);
                                UnitState.setValue(slot, 16777225, (short)-1);
                                UnitState.setValue(slot, 16777223, (short)-1);
                            }
                        }
                    }
                    if(!hasMembers)
                    {
                        commandDone = true;
                        return;
                    }
                    // Opcode 27 only gives the move orders; opcode 23 stays and polls in update()
                    // until the building state matches, the time runs out or the squad is gone.
                    if(currentOp == 27)
                    {
                        commandDone = true;
                        return;
                    }
                    break;
                }

                case 24:
                {
                    byte side = din.readByte();
                    short tagA = din.readShort();
                    short idxA;
                    short idxB;
                    // When SlotTable.isHighByteZero(tagA) holds, tagA is used as a unit slot;
                    // otherwise its low byte picks a building, so 257 & 255 gives 1.
                    if(SlotTable.isHighByteZero(tagA))
                    {
                        Unit u = (Unit)MapScreen.units.elementAt(tagA);
                        // No orders are given when that unit's type equals the side.
                        if(u.getType(u.level) == side)
                        {
                            commandDone = true;
                            return;
                        }
                        idxA = (short)u.x;
                        idxB = (short)u.y;
                    }
                    else
                    {
                        short bId = (short)(tagA & 255);
                        // Only side 1 with building 1, or side 2 with building 0, is accepted; any
                        // other pairing ends the command.
                        if((side != 1 || bId != 1) && (side != 2 || bId != 0))
                        {
                            commandDone = true;
                            return;
                        }
                        Unit u = (Unit)MapScreen.buildings.elementAt(bId);
                        idxA = (short)u.x;
                        idxB = (short)u.y;
                    }
                    short iStart = 0;
                    short slotCount = SessionState.getSlotTotal();
                    if(side == 2)
                    {
                        iStart = slotCount;
                    }
                    for(int i = iStart; i < iStart + slotCount; i++)
                    {
                        Unit u = (Unit)MapScreen.units.elementAt(i);
                        if(u.alive)
                        {
                            Progress.getInstance().moveUnit((short)i, (short)u.x, (short)u.y,
                                    idxA, idxB, false);
                            // Every living unit of the side is sent to the target position and
                            // given tagA as its target.
                            Progress.getInstance().assignTarget((short)i, tagA);
                        }
                    }

                    commandDone = true;
                    return;
                }

                case 25:
                {
                    maskKey = din.readByte();
                    short tagA = din.readShort();
                    Unit tUnit;
                    short idxA;
                    short idxB;
                    if(SlotTable.isHighByteZero(tagA))
                    {
                        tUnit = (Unit)MapScreen.units.elementAt(tagA);
                        idxA = (short)tUnit.x;
                        idxB = (short)tUnit.y;
                    }
                    else
                    {
                        short bId = (short)(tagA & 255);
                        // Opcode 25 accepts building 0 or 1 for any squad.
                        if(bId != 0 && bId != 1)
                        {
                            commandDone = true;
                            return;
                        }
                        tUnit = (Unit)MapScreen.buildings.elementAt(bId);
                        idxA = (short)tUnit.x;
                        idxB = (short)tUnit.y;
                    }
                    byte squadMembers[] = (byte[])maskTable.get(new Byte(maskKey));
                    if(squadMembers != null)
                    {
                        for(int i = 0; i < squadMembers.length; i++)
                        {
                            if(squadMembers[i] <= 0
                                    || squadMembers[i]
                                    > (SessionState.getSlotTotal() << 1))
                            {
                                continue;
                            }
                            int slot = squadMembers[i] - 1;
                            Unit u = (Unit)MapScreen.units.elementAt(slot);
                            if(!u.alive)
                            {
                                continue;
                            }
                            Progress.getInstance().moveUnit((short)slot, (short)u.x, (short)u.y,
                                    idxA, idxB, false);
                            Progress.getInstance().assignTarget((short)slot, tagA);
                        }
                    }

                    commandDone = true;
                    return;
                }

                case 26:
                    commandDone = true;
                    return;

                case 28:
                {
                    byte sTargetKind = din.readByte();
                    short iStart = 0;
                    short allCount;
                    // The mask has slotTotal entries, room for every unit of one side, and is
                    // stored under key 0, replacing any mask opcode 21 stored there.
                    byte mask[] = new byte[allCount = SessionState.getSlotTotal()];
                    selectionMask = mask;
                    maskTable.put(new Byte((byte)0), mask);
                    if(sTargetKind == 2)
                    {
                        iStart = allCount;
                    }
                    for(int i = iStart; i < iStart + allCount; i++)
                    {
                        Unit u = (Unit)MapScreen.units.elementAt(i);
                        if(u.alive)
                        {
                            markFirstFree(mask, (byte)i);
                        }
                    }
                    commandDone = true;
                    return;
                }

                case 29:
                    MapScreen.lastX = GameView.cameraX
                            + (GameView.getInstance().viewWidth >> 1);
                    MapScreen.lastY = GameView.cameraY
                            + (GameView.getInstance().viewHeight >> 1);
                    commandDone = true;
                    return;

                case 31:
                    valueA = din.readShort();
                    // Bit 0x10 of the value sets slotFlagsB[0]; the whole value goes to entry (3,
                    // 9), the entry whose bit 0x20 update() clears after an opcode 49 delay.
                    if((valueA & 0x10) > 0)
                    {
                        SessionState.getInstance().slotFlagsB[0] = 3;
                    }
                    else
                    {
                        SessionState.getInstance().slotFlagsB[0] = 0;
                    }
                    SessionState.getInstance().getDataStore().setInt(3, 9, (int)valueA);
                    commandDone = true;
                    return;

                case 32:
                case 33:
                    targetKind = din.readByte();
                    entityIndex = din.readByte();
                    // Only opcode 33 carries the extra valueA byte, as encodeCommand writes it.
                    if(currentOp == 33)
                    {
                        valueA = din.readByte();
                    }
                    break;

                case 34:
                {
                    byte owner = din.readByte();
                    entityIndex = din.readByte();
                    int slot;
                    // Slot entityIndex + 2 must be a building past index 1.
                    if((slot = entityIndex + 2) > 1 && slot < MapScreen.buildings.size())
                    {
                        // Owner 1 writes state 2, positive moveSpeed and 1; owner 2 writes 3,
                        // negative moveSpeed and 2; any other owner writes 4, 0 and 0 and sets the
                        // velocity to 0.
                        if(owner == 1)
                        {
                            CellStore.writeCell(slot, 2, (short)2);
                            CellStore.writeCell(slot, 3, (short)GameView.getInstance().moveSpeed);
                            CellStore.writeCell(slot, 0, (short)1);
                            GameView.getInstance().velocities[entityIndex] = GameView.getInstance().speeds[entityIndex];
                        }
                        else if(owner == 2)
                        {
                            CellStore.writeCell(slot, 2, (short)3);
                            CellStore.writeCell(slot, 3, (short)-GameView.getInstance().moveSpeed);
                            CellStore.writeCell(slot, 0, (short)2);
                            GameView.getInstance().velocities[entityIndex] = -GameView.getInstance().speeds[entityIndex];
                        }
                        else
                        {
                            CellStore.writeCell(slot, 2, (short)4);
                            CellStore.writeCell(slot, 3, (short)0);
                            CellStore.writeCell(slot, 0, (short)0);
                            GameView.getInstance().velocities[entityIndex] = 0;
                        }
                    }
                    commandDone = true;
                    return;
                }

                case 35:
                {
                    byte owner = din.readByte();
                    entityIndex = din.readByte();
                    valueA = din.readByte();
                    int slot;
                    if((slot = entityIndex + 2) > 1 && slot < MapScreen.buildings.size()
                            && valueA < 5)
                    {
                        // Adds counts[39] to speeds[entityIndex] once for each level from the
                        // current cell 7 value up to valueA; cell 7 at 1 with valueA 3 adds two
                        // steps. A lower valueA adds nothing and does not reduce the speed.
                        int step = SessionState.getInstance().getGameData().counts[39];
                        for(int i = CellStore.readCell(slot, 7); i < valueA; i++)
                        {
                            GameView.getInstance().speeds[entityIndex] += step;
                        }
                        
                        if(owner == 1)
                        {
                            CellStore.writeCell(slot, 2, (short)2);
                            CellStore.writeCell(slot, 3, (short)GameView.getInstance().moveSpeed);
                            CellStore.writeCell(slot, 0, (short)1);
                            CellStore.writeCell(slot, 7, valueA);
                            GameView.getInstance().velocities[entityIndex] = GameView.getInstance().speeds[entityIndex];
                        }
                        else if(owner == 2)
                        {
                            CellStore.writeCell(slot, 2, (short)3);
                            CellStore.writeCell(slot, 3, (short)-GameView.getInstance().moveSpeed);
                            CellStore.writeCell(slot, 0, (short)2);
                            CellStore.writeCell(slot, 7, valueA);
                            GameView.getInstance().velocities[entityIndex] = -GameView.getInstance().speeds[entityIndex];
                        }
                        else
                        {
                            CellStore.writeCell(slot, 2, (short)4);
                            CellStore.writeCell(slot, 3, (short)0);
                            CellStore.writeCell(slot, 0, (short)0);
                            CellStore.writeCell(slot, 7, valueA);
                            GameView.getInstance().velocities[entityIndex] = 0;
                        }
                        // After owner state and level are written, cell 6 is set to 100 and both
                        // timers are set to Integer.MAX_VALUE.
                        CellStore.writeCell(slot, 6, (short)100);
                        GameView.getInstance().attackTimers[entityIndex] = 0x7fffffff;
                        GameView.getInstance().moveTimers[entityIndex] = 0x7fffffff;
                    }
                    commandDone = true;
                    return;
                }

                case 36:
                    // Opcode 36 waits in update() for firstFreeSlot of this side to reach valueA.
                    targetKind = din.readByte();
                    valueA = din.readByte();
                    break;

                case 37:
                    // Opcode 37 reads side, column and goal for the slotGrid check in update().
                    targetKind = din.readByte();
                    valueA = din.readByte();
                    valueB = din.readShort();
                    break;

                case 38:
                    targetKind = din.readByte();
                    valueA = din.readShort();
                    break;

                case 39:
                    skipFlag = false;
                    break;

                case 40:
                    targetKind = din.readByte();
                    // For an invalid side, the slot and value operands are not read; the command
                    // just ends.
                    if(targetKind > 0 && targetKind < 3)
                    {
                        byte pSlot = din.readByte();
                        valueA = din.readShort();
                        // pSlot 0 and 2 use setters; 1 and 3 write the arrays directly and then
                        // call the matching update method.
                        switch(pSlot)
                        {
                            case 0:
                                SessionState.setLevelValue(targetKind, valueA);
                                break;

                            case 1:
                                SessionState.getInstance().slotLevels[targetKind
                                        - 1] =
                                        valueA;
                                SessionState.updateCapA(targetKind);
                                break;

                            case 2:
                                SessionState.setTimerValue(targetKind, valueA);
                                break;

                            case 3:
                                SessionState.getInstance().slotExp[targetKind - 1] =
                                        valueA;
                                SessionState.updateCapB(targetKind);
                                break;
                        }
                    }
                    commandDone = true;
                    return;

                case 41:
                    // Rectangle bounds for opcode 41: x from valueA to valueC, y from valueB to
                    // valueD.
                    targetKind = din.readByte();
                    valueA = din.readShort();
                    valueB = din.readShort();
                    valueC = din.readShort();
                    valueD = din.readShort();
                    break;

                case 42:
                    targetKind = din.readByte();
                    valueA = din.readShort();
                    break;

                case 43:
                    // valueA 1 shows the secondary screen; any other value updates it instead.
                    valueA = din.readByte();
                    if(valueA == 1)
                    {
                        ScreenManager.getInstance().showSecondary();
                    }
                    else
                    {
                        ScreenManager.getInstance().updateSecondary();
                    }
                    commandDone = true;
                    return;

                case 44:
                    valueA = din.readByte();
                    // valueA must be a unit index below counts[2]. A unit that does not have value
                    // 4 ends the command at once; otherwise the command waits in update().
                    if(valueA > -1 && valueA < SessionState.getInstance().getGameData().counts[2])
                    {
                        short st = UnitState.getValue(valueA, 16777222);
                        if(st != 4)
                        {
                            commandDone = true;
                            return;
                        }
                        break;
                    }
                    commandDone = true;
                    return;

                case 45:
                    // Layout: threshold short, script count short, then each script as a length
                    // short followed by that many bytes; opcodes 47, 48, 50, 52, 53, 59, 60 and 61
                    // carry their script lists in the same form.
                    waitForLoad = true;
                    loadThresholdKb = din.readShort();
                    valueB = din.readShort();
                    pendingBlobs = new byte[valueB][];
                    for(int i = 0; i < valueB; i++)
                    {
                        valueC = din.readShort();
                        pendingBlobs[i] = new byte[valueC];
                        din.read(pendingBlobs[i]);
                    }

                    // Resetting the clock measures the threshold from this command;
                    // GameScreen.enabled is set on the way out.
                    globalTimeMs = 0L;
                    commandDone = true;
                    GameScreen.enabled = true;
                    return;

                case 46:
                    pendingMessage = StringTable.getString(MapData.tileRanges[mapId][din.readByte()]);
                    messageSpeaker = din.readByte();
                    // pendingMessage and messageSpeaker are static, so the text stays until
                    // reset() or the next opcode 46.
                    SessionState.getInstance().getDataStore().setInt(1, 0, 7);
                    commandDone = true;
                    return;

                case 47:
                {
                    valueA = din.readShort();
                    valueB = din.readShort();
                    valueC = din.readShort();
                    valueD = din.readShort();
                    byte trigData[][] = new byte[din.readShort()][];
                    for(int i = 0; i < trigData.length; i++)
                    {
                        trigData[i] = new byte[din.readShort()];
                        din.read(trigData[i]);
                    }

                    TriggerZone zone = new TriggerZone(valueA, valueB, valueC, valueD, trigData);
                    triggerZones.addElement(zone);
                    commandDone = true;
                    return;
                }

                case 48:
                {
                    valueA = din.readShort();
                    byte subCmds[][] = new byte[din.readShort()][];
                    for(int i = 0; i < subCmds.length; i++)
                    {
                        subCmds[i] = new byte[din.readShort()];
                        din.read(subCmds[i]);
                    }

                    // The sub-scripts go to the world's action list together with valueA instead
                    // of this queue.
                    Progress.getInstance().world.actions.load(subCmds, valueA);
                    commandDone = true;
                    return;
                }

                case 49:
                    delayPending = true;
                    // delayTicks is a signed byte, so at most 127.
                    delayTicks = din.readByte();
                    commandDone = true;
                    return;

                case 50:
                {
                    waitForCharacters = true;
                    waitScripts = new byte[din.readShort()][];
                    for(int i = 0; i < waitScripts.length; i++)
                    {
                        waitScripts[i] = new byte[din.readShort()];
                        din.read(waitScripts[i]);
                    }

                    byte maskLen;
                    waitMask = null;
                    // A mask length of 0 or less leaves waitMask null, so the wait then covers
                    // every unit in heroIndices.
                    if((maskLen = din.readByte()) > 0)
                    {
                        waitMask = new byte[maskLen];
                        din.read(waitMask);
                    }

                    commandDone = true;
                    return;
                }

                case 51:
                    valueA = din.readByte();
                    valueB = din.readByte();
                    // MapScreen.won is one of the conditions for the opcode 52 and 53 checks in
                    // update().
                    MapScreen.won = true;
                    MenuScreen.saveProgress(valueA, valueB);
                    commandDone = true;
                    return;

                case 52:
                    // Only the latest opcode 52 list is kept; a second 52 replaces bossScripts
                    // before it fires.
                    pendingBossCheck = true;
                    bossScripts = new byte[din.readShort()][];
                    for(int i = 0; i < bossScripts.length; i++)
                    {
                        bossScripts[i] = new byte[din.readShort()];
                        din.read(bossScripts[i]);
                    }

                    commandDone = true;
                    return;

                case 53:
                    // Same layout as opcode 52, for the side 1 check.
                    pendingCheckA = true;
                    pendingCheckB = new byte[din.readShort()][];
                    for(int i = 0; i < pendingCheckB.length; i++)
                    {
                        pendingCheckB[i] = new byte[din.readShort()];
                        din.read(pendingCheckB[i]);
                    }

                    commandDone = true;
                    return;

                case 56:
                    targetKind = din.readByte();
                    valueA = din.readByte();
                    valueB = din.readShort();
                    break;

                case 57:
                    commandDone = true;
                    return;

                case 58:
                    commandDone = true;
                    GameView.getInstance().redrawAll = true;
                    return;

                case 59:
                    timedCheck = true;
                    // timedMode 1 or 2 chooses which building states count; the list follows in
                    // the shared form.
                    timedMode = din.readByte();
                    timedScripts = new byte[din.readShort()][];
                    for(int i = 0; i < timedScripts.length; i++)
                    {
                        timedScripts[i] = new byte[din.readShort()];
                        din.read(timedScripts[i]);
                    }

                    commandDone = true;
                    return;

                case 60:
                {
                    valueA = din.readShort();
                    byte subCmds[][] = new byte[din.readShort()][];
                    for(int i = 0; i < subCmds.length; i++)
                    {
                        subCmds[i] = new byte[din.readShort()];
                        din.read(subCmds[i]);
                    }

                    // Only the first opcode 60 restarts the clock; later entries are timed against
                    // the same clock.
                    if(timedClockStart)
                    {
                        timedClockMs = 0L;
                        timedClockStart = false;
                    }
                    // With timedClockMs 5000 and valueA 10, 5000 >> 10 = 4 and 4 + 10 = 14, so the
                    // entry fires once timedClockMs passes 14 << 10 = 14336.
                    short tTime = (short)((timedClockMs >> 10)
                            + valueA);
                    ScriptEntry entry = new ScriptEntry(tTime, subCmds);
                    timedQueue.addElement(entry);
                    commandDone = true;
                    return;
                }

                case 61:
                {
                    targetKind = din.readByte();
                    byte subCmds[][] = new byte[din.readShort()][];
                    for(int i = 0; i < subCmds.length; i++)
                    {
                        subCmds[i] = new byte[din.readShort()];
                        din.read(subCmds[i]);
                    }

                    boolean execute = false;
                    if(targetKind == 1)
                    {
                        // The sub-scripts are inserted at index 1, behind this command, so they
                        // run right after it is dropped; subs [a, b] on [61, c] give [61, a, b,
                        // c].
                        if(SlotTable.countMatches(1) < SessionState.getSlotTotal())
                        {
                            execute = true;
                        }
                    }
                    else if(targetKind == 2)
                    {
                        if(SlotTable.countMatches(2) < SessionState.getSlotTotal())
                        {
                            execute = true;
                        }
                    }
                    if(execute)
                    {
                        for(int i = subCmds.length - 1; i > -1; i--)
                        {
                            activeQueue.insertElementAt(subCmds[i], 1);
                        }
                    }
                    commandDone = true;
                    return;
                }

                case 62:
                    menuText = StringTable.getString(MapData.tileRanges[mapId][din.readByte()]);
                    // If the next command is neither 14 nor 62, the text history is thrown away.
                    if(!nextIsInterruptible())
                    {
                        savedScripts.removeAllElements();
                        restoredFromSaved = false;
                    }
                    commandDone = true;
                    return;

                default:
                    break;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Commands that wait in update() reach this line and stay pending; so does any command
        // whose operands fail to read, after its stack trace is printed.
        commandDone = false;
    }
    
    public final boolean canUpdate(int keys)
    {
        // Returns false for the listed opcodes and true for all others; for opcode 14 it also
        // handles the advance and back keys when bit 0 of keys is set.
        switch(currentOp)
        {
            case 0:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 56:
            case 57:
            case 59:
            case 61:
            case 62:
                return false;

            case 14:
                // This key mask returns false before the advance and back keys are checked.
                if((keys & 1) == 1
                        && core.GameCanvas.isKeyPressed(268435456))
                {
                    return false;
                }
                if((keys & 1) == 1
                        && core.GameCanvas.isKeyPressed(8196))
                {
                    // Back: the newest saved script is taken off the history, put in front of the
                    // current one and started again; the current one stays queued behind it.
                    if(savedScripts.size() > 0)
                    {
                        MenuScreen.scrollDir = 1;
                        byte script[] = (byte[])savedScripts.elementAt(savedScripts.size() - 1);
                        savedScripts.removeElement(script);
                        activeQueue.insertElementAt(script, 0);
                        executeCommand(script);
                        ((Bootstrap)core.GameCanvas.scene).notifyState(
                                (byte)45);
                        GameView.getInstance().redrawAll = true;
                        restoredFromSaved = true;
                    }
                }
                else if((keys & 1) == 1
                        && core.GameCanvas.isKeyPressed(32776))
                {
                    MenuScreen.scrollDir = 2;
                    // Forward onto another text command or a 62: the current script is saved for
                    // going back. A following 14 is started directly after the current one is
                    // removed by reference; a following 62 ends the current command through
                    // commandDone.
                    if(nextIsInterruptible())
                    {
                        byte script[] = (byte[])activeQueue.elementAt(0);
                        savedScripts.addElement(script);
                        if(nextIsMessage())
                        {
                            activeQueue.removeElement(script);
                            executeCommand(
                                    (byte[])activeQueue.elementAt(0));
                            ((Bootstrap)core.GameCanvas.scene).notifyState(
                                    (byte)45);
                        }
                        else
                        {
                            commandDone = true;
                            ((Bootstrap)core.GameCanvas.scene).notifyState(
                                    (byte)5);
                        }
                        restoredFromSaved = true;
                    }
                    else
                    {
                        // Forward onto any other command drops the history and lets update() move
                        // on.
                        savedScripts.removeAllElements();
                        commandDone = true;
                        ((Bootstrap)core.GameCanvas.scene).notifyState(
                                (byte)5);
                        restoredFromSaved = false;
                    }
                    GameView.getInstance().redrawAll = true;
                }
                return true;

            default:
                return true;
        }
    }
    
    private boolean nextIsInterruptible()
    {
        // Looks at the opcode of element 1, the command after the current one; false when there is
        // none or it cannot be read.
        if(activeQueue.size() > 1)
        {
            byte script[] = (byte[])activeQueue.elementAt(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(script);
            DataInputStream din = new DataInputStream(bin);
            try
            {
                byte opcode;
                if((opcode = din.readByte()) == 14
                        || opcode == 62)
                {
                    return true;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
    }
    
    public final boolean nextIsMessage()
    {
        // The same look ahead, true only for opcode 14.
        if(activeQueue.size() > 1)
        {
            byte script[] = (byte[])activeQueue.elementAt(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(script);
            DataInputStream din = new DataInputStream(bin);
            try
            {
                if(din.readByte() != 14)
                {
                    return false;
                }
                return true;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
    }
    
    public final boolean hasCommands()
    {
        // Counts a command that has finished but has not yet been dropped by update().
        if(activeQueue.size() > 0)
        {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g)
    {
        // Only opcodes 3, 6 and 20 draw anything.
        switch(currentOp)
        {
            default:
                break;

            case 3:
                if(sprite != null)
                {
                    Sprite placed = sprite;
                    int posX = spriteX;
                    // The offset column follows frameIndex, so the sprite jumps to another offset
                    // after each loop; facingIndex - 1 picks the row.
                    int drawX = posX - GameView.cameraX + shadowOffsetsX[facingIndex
                            - 1][frameIndex];
                    int posY = spriteY;
                    placed.setPosition(
                                    drawX,
                                    posY - GameView.cameraY
                                    + shadowOffsetsY[facingIndex
                                    - 1][frameIndex]);
                    sprite.paint(g);
                    
                    // The region is marked dirty only when the sprite is near the view: a 16 px
                    // margin left, right and above, and 64 px below.
                    if(spriteX > GameView.cameraX - 16
                            && spriteX < GameView.cameraX
                            + GameView.getInstance().viewWidth + 16
                            && spriteY > GameView.cameraY - 16
                            && spriteY < GameView.cameraY
                            + GameView.getInstance().viewHeight + 64)
                    {
                        // Coordinates are shifted by 4; spriteX 160 and spriteY 96 mark columns 7
                        // to 13 and rows 2 to 6.
                        GameView.getInstance().invalidate(
                                (spriteX >> 4) - 3,
                                (spriteY >> 4) - 4,
                                (spriteX >> 4) + 3,
                                spriteY >> 4);
                    }
                }
                break;

            case 6:
                // While opcode 6 waits, building targetSlot - 1 is drawn at the camera offset.
                if(targetSlot > 0 && targetSlot < 3)
                {
                    Unit tCenter = (Unit)MapScreen.buildings.elementAt(
                            targetSlot - 1);
                    if(tCenter != null)
                    {
                        int offsetX = GameView.cameraX;
                        tCenter.paint(g, offsetX,
                                GameView.cameraY);
                    }
                }
                break;

            case 20:
                if(sprite != null)
                {
                    // Draws echoCount copies, one for each offset column, so each offset row must
                    // hold at least echoCount entries.
                    for(int i = 0; i < echoCount; i++)
                    {
                        Sprite placed = sprite;
                        int posX = spriteX;
                        int drawX = posX - GameView.cameraX + shadowOffsetsX[facingIndex
                                - 1][i];
                        int posY = spriteY;
                        placed.setPosition(
                                drawX,
                                posY - GameView.cameraY
                                + shadowOffsetsY[facingIndex
                                - 1][i]);
                        sprite.paint(g);
                    }
                    
                    if(spriteX > GameView.cameraX - 16
                            && spriteX < GameView.cameraX
                            + GameView.getInstance().viewWidth + 16
                            && spriteY > GameView.cameraY - 16
                            && spriteY < GameView.cameraY
                            + GameView.getInstance().viewHeight + 64)
                    {
                        GameView.getInstance().invalidate(
                                (spriteX >> 4) - 3,
                                (spriteY >> 4) - 4,
                                (spriteX >> 4) + 3,
                                spriteY >> 4);
                    }
                }
                break;
        }
    }
    
    // Moves the camera one step from (fromX, fromY) towards (toX, toY); true once the last step is passed.
    private static boolean stepToward(
            int fromX, int fromY, int toX, int toY, int step, boolean isPatrol)
    {
        // threshold is 25 tile areas; with 16 by 16 tiles it is 6400, so a pan longer than 80 px
        // takes 16 steps and a shorter one 8. Patrol legs use 2 steps whatever the distance.
        int threshold = 5 * GameView.tileWidth * (5 * GameView.tileHeight);
        int distSq = (toX - fromX) * (toX - fromX)
                + (toY - fromY) * (toY - fromY);
        int total;
        if(!isPatrol)
        {
            if(distSq > threshold)
            {
                total = 16;
            }
            else
            {
                total = 8;
            }
        }
        else
        {
            total = 2;
        }
        boolean done = false;
        if(step <= total)
        {
            // Linear interpolation with integer division; going from 0 to 100 in 8 steps puts step
            // 3 at 300 / 8 = 37.
            int dx = fromX + ((toX - fromX) * step) / total;
            int dy = fromY + ((toY - fromY) * step) / total;
            // Camera following is stopped, the view is centred on the point, and the cursor is
            // placed there too.
            MapScreen.stopFollowing();
            GameView.getInstance().setCamera(dx - (GameView.getInstance().viewWidth >> 1),
                    dy - (GameView.getInstance().viewHeight >> 1));
            GameView.getInstance().setCursor(dx, dy);
        }
        else
        {
            done = true;
        }
        return done;
    }
    
    private void enqueue(byte scripts[][])
    {
        // Appends after anything already queued; the head is started only when the player is idle
        // (currentOp 0), otherwise the running command carries on.
        for(int i = 0; i < scripts.length; i++)
        {
            byte script[] = scripts[i];
            activeQueue.addElement(script);
        }
        
        byte first[];
        if(scripts.length > 0 && currentOp == 0
                && (first = (byte[])activeQueue.elementAt(0)) != null)
        {
            executeCommand(first);
        }
    }
    
    public final void setScript(byte scripts[][])
    {
        // Replaces the queue contents; the head is then started once.
        activeQueue.removeAllElements();
        for(int i = 0; i < scripts.length; i++)
        {
            activeQueue.addElement(scripts[i]);
        }
        byte first[];
        // An empty list leaves the player idle.
        if(scripts.length > 0 && (first = (byte[])activeQueue.elementAt(0)) != null)
        {
            executeCommand(first);
        }
        else
        {
            currentOp = 0;
        }
    }
    
    public static byte[] encodeCommand(short commandData[])
    {
        byte result[] = null;
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // Writes the opcode byte and then the operands executeCommand reads for it; an opcode
            // with no case here, such as 4, 10, 11 or 30, becomes a one-byte script. {2, 30} gives
            // the bytes 2, 0, 30.
            short opcode = commandData[0];
            dout.writeByte(opcode);
            switch(opcode)
            {
                case 1:
                    dout.writeShort(commandData[1]);
                    dout.writeShort(commandData[2]);
                    break;

                case 2:
                    dout.writeShort(commandData[1]);
                    break;

                case 3:
                case 20:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    dout.writeShort(commandData[3]);
                    dout.writeShort(commandData[4]);
                    dout.writeShort(commandData[5]);
                    dout.writeByte((byte)commandData[6]);
                    dout.writeShort(commandData[7]);
                    dout.writeByte((byte)commandData[8]);
                    dout.writeByte((byte)commandData[9]);
                    break;

                case 5:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 6:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    break;

                case 7:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 8:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 9:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeShort(commandData[3]);
                    dout.writeShort(commandData[4]);
                    break;

                case 12:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    break;

                case 15:
                    // Seconds are scaled to milliseconds in int arithmetic; {15, 4} writes 4000,
                    // so the wait ends once elapsedMs passes 4000.
                    dout.writeInt(commandData[1] * 1000);
                    break;

                case 16:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    break;

                case 17:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeByte((byte)commandData[3]);
                    break;

                case 18:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    dout.writeShort(commandData[3]);
                    break;

                case 19:
                    dout.writeShort(commandData[1]);
                    break;

                case 21:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 23:
                case 27:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeByte((byte)commandData[3]);
                    // The timeout is scaled the same way as opcode 15's.
                    dout.writeInt(commandData[4] * 1000);
                    break;

                case 24:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    break;

                case 25:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    break;

                case 28:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 31:
                    dout.writeShort(commandData[1]);
                    break;

                case 32:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    break;

                case 33:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeByte((byte)commandData[3]);
                    break;

                case 34:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    break;

                case 35:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeByte((byte)commandData[3]);
                    break;

                case 36:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    break;

                case 37:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeShort(commandData[3]);
                    break;

                case 38:
                    // writeByte keeps the low 8 bits, the same result as the casts used elsewhere.
                    dout.writeByte(commandData[1]);
                    dout.writeShort(commandData[2]);
                    break;

                case 40:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeShort(commandData[3]);
                    break;

                case 41:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    dout.writeShort(commandData[3]);
                    dout.writeShort(commandData[4]);
                    dout.writeShort(commandData[5]);
                    break;

                case 42:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeShort(commandData[2]);
                    break;

                case 43:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 44:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 49:
                    dout.writeByte((byte)commandData[1]);
                    break;

                case 51:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    break;

                case 56:
                    dout.writeByte((byte)commandData[1]);
                    dout.writeByte((byte)commandData[2]);
                    dout.writeShort(commandData[3]);
                    break;

                default:
                    break;
            }
            result = bout.toByteArray();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
    
    private static void markFirstFree(byte slots[], byte idx)
    {
        // Stores idx + 1 in the first free entry so that 0 can mean free; a full mask leaves the
        // slot unrecorded.
        if(slots != null)
        {
            for(int i = 0; i < slots.length; i++)
            {
                if(slots[i] == 0)
                {
                    slots[i] = (byte)(idx + 1);
                    return;
                }
            }
        }
    }
    
    public static void reset()
    {
        // Clears the public static state, which outlives any one instance.
        skipFlag = false;
        pendingMessage = null;
        inAction = false;
        globalTimeMs = 0L;
        messageSpeaker = 0;
        messageText = menuText = null;
    }
    
    static 
    {
        // doneFlags holds the two flags opcode 4 sets; echoCount 3 matches the three-entry offset
        // rows drawn for opcode 20; maxLoops stays 3 until a 3 or 20 command reads its own value.
        doneFlags = new boolean[2];
        echoCount = 3;
        maxLoops = 3;
        restoredFromSaved = false;
    }
}
