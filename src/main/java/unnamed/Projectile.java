/*
 * Pooled shots fired by units at a unit or a building: either a straight tracer (mode 0) or an
 * arcing sprite that explodes when it lands (mode 1). acquire hands out a projectile from a free
 * list and appends it to the active doubly linked list. launch aims it, and update moves it toward
 * its target each frame; once done, it switches to state 2 and adds itself to activeList.
 * updateActive then moves those projectiles from the active list to the free list, reusing the
 * same next and prev links, while updateAll returns every active one. paint draws the current
 * state at world positions minus the camera.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import core.GameCanvas;

public final class Projectile {

    /**
     * next and prev link the projectile into either the active list (head to tail) or the free
     * list (freeHead to freeTail), one at a time.
     */
    public Projectile next = null;
    private Projectile prev = null;
    /**
     * Current position in whole pixels. update keeps it equal to posX and posY converted back from
     * fixed point.
     */
    private int originX;
    private int originY;
    /**
     * Current position in FixedMath fixed point, advanced by each update.
     */
    private int posX;
    private int posY;
    /**
     * In mode 0 this is the tip of the tracer, speed pixels ahead of the position. In mode 1 it is
     * set to the target point at launch.
     */
    private int drawX;
    private int drawY;
    private int fixedX;
    private int fixedY;
    /**
     * Tracer length in pixels for mode 0.
     */
    private int speed = 7;
    /**
     * Mode 1: squared distance from the launch point to the target. The flight lands once speedSq
     * reaches it.
     */
    private int distSq = 0;
    private int stepLimit = 0;
    /**
     * Square of velocity, so it can be compared with distSq and stepLimit without square roots.
     */
    private int speedSq = 0;
    /**
     * Distance travelled so far in pixels, with velocityFixed holding the fixed-point value.
     */
    private int velocity = 0;
    private int velocityFixed = 0;
    /**
     * Step factor: each update moves maxTurn * 100 / 1000 pixels. launch sets it to 140, which
     * gives 14.
     */
    private int maxTurn = 120;
    /**
     * -1 means no target. Otherwise it is a unit index or, in its low 8 bits, a building index
     * (see launch).
     */
    private int targetKind;
    /**
     * 0 for a tracer, 1 for an arcing shot.
     */
    private int mode;
    /**
     * Projectiles that have reached state 2 and are waiting for updateActive to return them to the
     * pool.
     */
    public static Vector activeList = new Vector();
    /**
     * Frame sequences: frameTable shows frame 0 for steps 0..3 and 8..15 and frame 1 for steps
     * 4..7. alternateFrameTable is frame 0 throughout.
     */
    private static int[] frameTable = new int[16];
    private static int[] alternateFrameTable = new int[16];
    /**
     * Upward lift for each arc step: 0 at both ends, peaking at 16 for steps 9 and 10.
     */
    private static int[] delayTable = new int[16];
    /**
     * Explosion sequence 0,0,1,1,2,2,3,3, so each frame is shown for two updates.
     */
    private static int[] explodeFrames = new int[8];
    /**
     * 16 arc steps, so frameIndex runs from 0 to 15.
     */
    private static int frameCount = frameTable.length;
    /**
     * Building target point, computed once at launch. Unit targets are re-read on every update
     * instead.
     */
    private int targetX;
    private int targetY;
    private LoopingSprite sprite;
    private LoopingSprite explodeSprite;
    private LoopingSprite bulletSprite;
    /**
     * Set when a sprite sequence starts, and cleared by the first arc step or the first explosion
     * update.
     */
    private boolean justStarted = true;

    /**
     * Aims the projectile. Any failure (null or dead shooter, no target, or a target that no
     * longer exists) puts it in state 2, so the next updates return it to the pool. On success the
     * state is 0.
     */
    public final void launch(Unit shooter, int targetKind, int projectileType) {
        if (shooter != null && shooter.isAlive()) {
            this.velocity = 0;
            this.velocityFixed = FixedMath.toFixed(0);
            this.targetKind = targetKind;
            this.mode = projectileType;
            this.originX = shooter.x;
            // Starts at the shooter's mid-height.
            this.originY = shooter.y - shooter.halfHeight;
            if (this.mode == 1) {
                // muzzle offset for the shooter's current frame and facing
                int row = shooter.getFrameIndex() << 4;
                if (shooter.facing >= 0 && shooter.facing <= 7) {
                    byte offsetX = GameData.bodyBlock[row + (shooter.facing << 1)];
                    byte offsetY = GameData.bodyBlock[(row + (shooter.facing << 1)) + 1];
                    this.originX += offsetX;
                    this.originY += offsetY;
                }
            }
            this.posX = FixedMath.toFixed(this.originX);
            this.posY = FixedMath.toFixed(this.originY);
            Unit target = null;
            int tx = 0;
            int ty = 0;
            if (this.targetKind != -1) {
                // Targets that SlotTable.isHighByteZero accepts are indices into MapScreen.units.
                // Any other target carries a building index in its low 8 bits.
                if (SlotTable.isHighByteZero((short) this.targetKind)) {
                    if (!UnitState.isActive(this.targetKind)) {
                        this.state = 2;
                        return;
                    } else {
                        target = (Unit) MapScreen.units.elementAt(this.targetKind);
                        tx = target.x;
                        ty = target.y;
                    }
                } else {
                    short cellIndex = (short) ((short) this.targetKind & 0xff);
                    if (!CellStore.isValid(cellIndex)) {
                        this.state = 2;
                        return;
                    } else {
                        MapScreen.buildings.elementAt(cellIndex);
                        tx = (short) GameView.getInstance().boardX[cellIndex];
                        ty = (short) GameView.getInstance().boardY[cellIndex];
                        // Moves the aim point on the building according to the shooter's facing.
                        // Facings 0, 1 and 7 raise only arc shots by two tile heights; the other
                        // facings raise every shot.
                        switch (shooter.facing) {
                            case 0:
                                ty = this.mode == 1 ? ty - (GameView.tileHeight << 1) : ty;
                                break;
                            case 1:
                                tx -= GameView.tileWidth >> 1;
                                ty = this.mode == 1 ? ty - (GameView.tileHeight << 1) : ty;
                                break;
                            case 2:
                                tx -= GameView.tileWidth;
                                ty -= GameView.tileHeight << 1;
                                break;
                            case 3:
                                tx -= GameView.tileWidth >> 1;
                                ty -= GameView.tileHeight << 1;
                                break;
                            case 4:
                                ty -= GameView.tileHeight << 1;
                                break;
                            case 5:
                                tx = (tx + GameView.tileWidth) - 8;
                                ty -= GameView.tileHeight << 1;
                                break;
                            case 6:
                                tx = (tx + GameView.tileWidth) - 8;
                                ty -= GameView.tileHeight << 1;
                                break;
                            case 7:
                                tx += GameView.tileWidth;
                                ty = this.mode == 1 ? ty - (GameView.tileHeight << 1) : ty;
                                break;
                            default:
                                break;
                        }
                        this.targetX = tx;
                        this.targetY = ty;
                    }
                }
                // Heading from the origin to the target, from FixedMath.angle applied to dy then
                // dx.
                int dx = tx - this.originX;
                int dy = ty - this.originY;
                int tmpAngleFixed = FixedMath.angle(FixedMath.toFixed(dy), FixedMath.toFixed(dx));
                switch (this.mode) {
                    case 0:
                        this.maxTurn = 140;
                        // Tracer tip: speed (7) pixels along the heading.
                        this.fixedX = this.posX + FixedMath.mulFixed(FixedMath.cos(tmpAngleFixed), FixedMath.toFixed(this.speed));
                        this.fixedY = this.posY + FixedMath.mulFixed(FixedMath.sin(tmpAngleFixed), FixedMath.toFixed(this.speed));
                        this.drawX = FixedMath.fromFixed(this.fixedX);
                        this.drawY = FixedMath.fromFixed(this.fixedY);
                        break;
                    case 1:
                        this.maxTurn = 140;
                        this.distSq = dx * dx + dy * dy;
                        this.frameIndex = 0;
                        // Each projectile owns both of its sprites, so switching between them
                        // creates no new objects.
                        this.sprite = this.bulletSprite;
                        this.frameW = 18;
                        this.frameH = 18;
                        this.offsetY = 0;
                        // Headings 0..22, 158..202 and 338..360 use alternateFrameTable; any other
                        // heading uses frameTable.
                        if ((tmpAngleFixed < 0 || tmpAngleFixed > 22) &&
                                (tmpAngleFixed <= 157 || tmpAngleFixed > 202) &&
                                (tmpAngleFixed <= 337 || tmpAngleFixed > 360)) {
                            this.sprite.setFrameSequence(frameTable);
                        } else {
                            this.sprite.setFrameSequence(alternateFrameTable);
                        }
                        // Centres the 18x18 frame on the origin in screen coordinates.
                        this.sprite.setPosition((this.originX - GameView.cameraX) - (this.frameW >> 1), (this.originY - GameView.cameraY) - (this.frameH >> 1));
                        this.justStarted = true;
                        this.drawX = tx;
                        this.drawY = ty;
                        break;
                    default:
                        break;
                }
                this.state = 0;
            } else {
                this.state = 2;
            }
        } else {
            this.state = 2;
        }
    }

    /**
     * One step of the state machine: 0 moving, 1 exploding, 2 finished. Meant to run once per
     * frame for each active projectile.
     */
    public final void update(int projectileType1) {
        Unit unit = null;
        // The arc lift applies only in an update that sets it; every other path paints with no
        // offset.
        this.drawOffsetY = 0;
        switch (this.state) {
            case 0:
                switch (this.mode) {
                    case 0:
                        // Marks the area drawn in the last frame for redraw before the position
                        // changes. Coordinates are shifted right by 4, with a margin of one on
                        // each side.
                        GameView.getInstance().invalidate((this.originX >> 4) - 1, (this.originY >> 4) - 1, (this.drawX >> 4) + 1, (this.drawY >> 4) + 1);
                        break;
                    case 1:
                        GameView.getInstance().invalidate(((this.originX - (this.frameW >> 1)) >> 4) - 1, ((this.originY + this.offsetY) - (this.frameW >> 1) >> 4) - 1, ((this.originX + (this.frameW >> 1)) >> 4) + 1, ((this.originY + this.offsetY) + (this.frameW >> 1) >> 4) + 1);
                        break;
                    default:
                        break;
                }
                int tx = 0;
                int ty = 0;
                // Looks up the target the same way launch does. A target that no longer exists
                // ends the shot.
                if (this.targetKind != -1) {
                    if (SlotTable.isHighByteZero((short) this.targetKind)) {
                        if (!UnitState.isActive(this.targetKind)) {
                            this.state = 2;
                            return;
                        } else {
                            unit = (Unit) MapScreen.units.elementAt(this.targetKind);
                            tx = unit.x;
                            ty = unit.y;
                        }
                    } else {
                        short cellIndex = (short) ((short) this.targetKind & 0xff);
                        if (!CellStore.isValid(cellIndex)) {
                            this.state = 2;
                            return;
                        } else {
                            unit = (Unit) MapScreen.buildings.elementAt(cellIndex);
                            tx = this.targetX;
                            ty = this.targetY;
                        }
                    }
                    int dx = tx - this.originX;
                    int dy = ty - this.originY;
                    // Already exactly at the target, so no heading can be computed and the shot
                    // ends.
                    if (dx == 0 && dy == 0) {
                        this.state = 2;
                        return;
                    }
                    // The heading is recomputed on every update, so the shot follows a moving
                    // unit.
                    int tmpAngle = FixedMath.angle(FixedMath.toFixed(dy), FixedMath.toFixed(dx));
                    int tmpSinFixed = FixedMath.sin(tmpAngle);
                    int tmpCosFixed = FixedMath.cos(tmpAngle);
                    // Moves maxTurn*100/1000 pixels along the heading; with maxTurn at 140 that is
                    // 14 pixels per update.
                    this.posX += FixedMath.divFixed(FixedMath.mulFixed(FixedMath.mulFixed(tmpCosFixed, FixedMath.toFixed(this.maxTurn)),
                            FixedMath.toFixed(100)), FixedMath.toFixed(1000));
                    this.posY += FixedMath.divFixed(FixedMath.mulFixed(FixedMath.mulFixed(tmpSinFixed, FixedMath.toFixed(this.maxTurn)),
                            FixedMath.toFixed(100)), FixedMath.toFixed(1000));
                    this.originX = FixedMath.fromFixed(this.posX);
                    this.originY = FixedMath.fromFixed(this.posY);
                    // velocity grows by the same 14 on each update: for example 42 after three
                    // updates, giving a speedSq of 1764.
                    this.velocityFixed += FixedMath.divFixed(FixedMath.mulFixed(FixedMath.toFixed(this.maxTurn), FixedMath.toFixed(100)),
                            FixedMath.toFixed(1000));
                    this.velocity = FixedMath.fromFixed(this.velocityFixed);
                    this.speedSq = this.velocity * this.velocity;
                    dx = tx - this.originX;
                    dy = ty - this.originY;
                    switch (this.mode) {
                        case 0:
                            this.fixedX = this.posX + FixedMath.mulFixed(tmpCosFixed, FixedMath.toFixed(this.speed));
                            this.fixedY = this.posY + FixedMath.mulFixed(tmpSinFixed, FixedMath.toFixed(this.speed));
                            this.drawX = FixedMath.fromFixed(this.fixedX);
                            this.drawY = FixedMath.fromFixed(this.fixedY);
                            break;
                        case 1:
                            if (this.speedSq < this.distSq) {
                                // pick the arc frame for the distance covered so far
                                if (this.frameIndex < frameCount - 1) {
                                    for (int i = this.frameIndex; i < frameCount; i++) {
                                        // Frame i covers up to (i+1)/16 of the distance, compared
                                        // in squares: velocity <= distance*(i+1)/16. Example:
                                        // distance 160 (distSq 25600) and velocity 42 (speedSq
                                        // 1764). i = 3 gives 1600, which is too small; i = 4 gives
                                        // 2500, so frameIndex becomes 4. The search starts at the
                                        // current frame, so it never steps back.
                                        this.stepLimit = (this.distSq * (i + 1)) * (i + 1) / (frameCount * frameCount);
                                        if (this.speedSq <= this.stepLimit) {
                                            this.frameIndex = i;
                                            break;
                                        }
                                    }
                                } else {
                                    this.frameIndex = frameCount - 1;
                                }
                                this.sprite.setFrame(this.frameIndex);
                                // Raises the sprite by delayTable scaled by |cos|. A level shot at
                                // step 9 rises 16 pixels, while a vertical one does not rise at
                                // all.
                                this.offsetY = -Math.abs(FixedMath.fromFixed(FixedMath.mulFixed(tmpCosFixed, FixedMath.toFixed(delayTable[this.frameIndex]))));
                                this.justStarted = false;
                            }
                            this.drawOffsetY = this.offsetY;
                            break;
                        default:
                            break;
                    }
                    // Off screen, a tracer ends only if its target unit is also off screen, and an
                    // arc shot ends only if its target point (unit or building) is. Otherwise it
                    // keeps flying unseen.
                    if (!this.onScreen(this.originX, this.originY)) {
                        switch (this.mode) {
                            case 0:
                                if (!unit.isOnScreen()) {
                                    this.state = 2;
                                }
                                break;
                            case 1:
                                if (!this.onScreen(tx, ty)) {
                                    this.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    } else {
                        switch (this.mode) {
                            case 0:
                                if (!unit.isAlive()) {
                                    this.state = 2;
                                    return;
                                }
                                boolean hit = false;
                                Unit unitResult = unit;
                                Projectile bulletResult = this;
                                // Tests the four corners of the box spanned by the position and
                                // the tracer tip against the target's frame rectangle.
                                if (!this.inRect(bulletResult.originX, bulletResult.originY, unitResult.getScreenX(), unitResult.getScreenY(), unitResult.getFrameWidth(), unitResult.getFrameHeight())) {
                                    if (!this.inRect(bulletResult.originX, bulletResult.drawY, unitResult.getScreenX(), unitResult.getScreenY(), unitResult.getFrameWidth(), unitResult.getFrameHeight())) {
                                        if (!this.inRect(bulletResult.drawX, bulletResult.originY, unitResult.getScreenX(), unitResult.getScreenY(), unitResult.getFrameWidth(), unitResult.getFrameHeight())) {
                                            if (!this.inRect(bulletResult.drawX, bulletResult.drawY, unitResult.getScreenX(), unitResult.getScreenY(), unitResult.getFrameWidth(), unitResult.getFrameHeight())) {
                                                hit = false;
                                            } else {
                                                hit = true;
                                            }
                                        } else {
                                            hit = true;
                                        }
                                    } else {
                                        hit = true;
                                    }
                                } else {
                                    hit = true;
                                }
                                if (hit) {
                                    this.state = 2;
                                    return;
                                } else if (this.velocity > 100) {
                                    this.state = 2;
                                    return;
                                } else if (dx == 0 && dy == 0) {
                                    this.state = 2;
                                    return;
                                } else {
                                    return;
                                }
                            case 1:
                                // Still short of the distance and not exactly on the target, so it
                                // keeps flying.
                                if (this.speedSq < this.distSq && (dx != 0 || dy != 0)) {
                                    return;
                                }
                                // Landing: switches to the 20x20 explosion sprite and plays
                                // explodeFrames from the start.
                                this.state = 1;
                                this.sprite = this.explodeSprite;
                                this.frameW = 20;
                                this.frameH = 20;
                                this.sprite.setFrameSequence(explodeFrames);
                                this.sprite.setFrame(0);
                                this.drawOffsetY = 0;
                                this.justStarted = true;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
                this.state = 2;
                return;
            case 1:
                switch (this.mode) {
                    case 0:
                        return;
                    case 1:
                        // Advances the explosion. The shot ends when getFrame is back at 0 after a
                        // nextFrame call.
                        this.sprite.nextFrame();
                        if (this.justStarted == true) {
                            this.justStarted = false;
                        }
                        // justStarted was cleared just above, so only the frame test decides here.
                        if (this.sprite.getFrame() == 0 && this.justStarted != true) {
                            this.state = 2;
                        }
                        // Marks the explosion area for redraw, using frameW for both width and
                        // height.
                        GameView.getInstance().invalidate(((this.originX - (this.frameW >> 1)) >> 4) - 1, ((this.originY + this.offsetY) - (this.frameW >> 1) >> 4) - 1, ((this.originX + (this.frameW >> 1)) >> 4) + 1, ((this.originY + this.offsetY) + (this.frameW >> 1) >> 4) + 1);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Queued here; updateActive unlinks it and returns it to the pool.
                activeList.addElement(this);
                break;
            default:
                break;
        }
    }
    /**
     * Position in the current sprite sequence; for arc shots, this is the arc step from 0 to 15.
     */
    private int frameIndex = 0;

    /**
     * Draws only in states 0 and 1, and only when the position is near the view.
     */
    public final void paint(Graphics g) {
        switch (this.mode) {
            case 0:
                if (this.state != 0 && this.state != 1) {
                    return;
                } else if (!this.onScreen(this.originX, this.originY)) {
                    return;
                } else {
                    g.setColor(10053120);
                    // Tracer line from the position to the tip, in screen coordinates.
                    g.drawLine(this.originX - GameView.cameraX, this.originY - GameView.cameraY, this.drawX - GameView.cameraX, this.drawY - GameView.cameraY);
                    return;
                }
            case 1:
                if (this.state != 0 && this.state != 1) {
                    return;
                } else if (!this.onScreen(this.originX, this.originY)) {
                    return;
                } else {
                    // Centred on the position and lifted by drawOffsetY for the arc.
                    this.sprite.setPosition((this.originX - GameView.cameraX) - (this.frameW >> 1), ((this.originY - GameView.cameraY) - (this.frameH >> 1)) + this.drawOffsetY);
                    this.sprite.paint(g);
                    g.setColor(16777215);
                    return;
                }
            default:
                break;
        }
    }
    /**
     * 0 moving, 1 exploding, 2 finished and waiting to be returned to the pool.
     */
    private int state = 0;
    /**
     * Count of projectiles constructed so far; pooled ones are reused instead of being constructed
     * again.
     */
    private static int createdCount = 0;
    /**
     * Ends of the active list.
     */
    public static Projectile head = null;
    private static Projectile tail = null;
    /**
     * Ends of the free list: acquire takes from freeHead, and release appends at freeTail.
     */
    private static Projectile freeHead = null;
    private static Projectile freeTail = null;
    /**
     * Vertical lift applied by paint and set by update.
     */
    private int drawOffsetY = 0;

    // Takes a projectile from the free list (or creates one) and appends it to the active list.
    public static Projectile acquire() {
        Projectile bullet;
        if (freeHead == null) {
            bullet = new Projectile();
            ++createdCount;
        } else {
            bullet = freeHead;
            // Pops the head of the free list and clears the new head's back link.
            if (freeHead.next != null) {
                freeHead.next.prev = null;
                freeHead = freeHead.next;
                bullet.next = null;
            } else {
                // That was the last free projectile, so the free list becomes empty.
                freeHead.next = null;
                freeHead = null;
                freeTail = null;
            }
        }

        // The projectile goes at the tail, and also becomes the head when the list was empty.
        if (head == null) {
            head = bullet;
        }

        if (tail != null) {
            tail.next = bullet;
            bullet.prev = tail;
        } else {
            bullet.prev = null;
        }

        bullet.next = null;
        tail = bullet;
        return bullet;
    }

    /**
     * Returns every active projectile to the free list, leaving head and tail empty. nextNode is
     * saved first because release rewrites p.next.
     */
    public static void updateAll() {
        Projectile p = head;

        Projectile nextNode;
        for (p = head; p != null; p = nextNode) {
            nextNode = p.next;
            release(p);
        }

    }

    /**
     * Walks the active list and returns each projectile queued in activeList to the pool, removing
     * it from the queue. It stops early once the queue is empty.
     */
    public static void updateActive() {
        Projectile p = head;

        Projectile nextNode;
        for (p = head; p != null && activeList.size() > 0; p = nextNode) {
            nextNode = p.next;
            if (activeList.contains(p)) {
                activeList.removeElement(p);
                release(p);
            }
        }

    }

    /**
     * Unlinks the projectile from the active list, updating head and tail when it sits at either
     * end, then appends it to the free list. Its state and sprites are kept, and launch sets the
     * state again when it is reused.
     */
    private static void release(Projectile bullet) {
        if (bullet.prev != null) {
            bullet.prev.next = bullet.next;
        }

        if (bullet.next != null) {
            bullet.next.prev = bullet.prev;
        }

        if (head == bullet) {
            head = bullet.next;
        }

        if (tail == bullet) {
            tail = bullet.prev;
        }

        bullet.prev = freeTail;
        bullet.next = null;
        if (freeTail != null) {
            freeTail.next = bullet;
        }

        freeTail = bullet;
        if (freeHead == null) {
            freeHead = bullet;
        }

    }
    private int frameW;
    private int frameH;
    private int offsetY;

    /**
     * Edges count as inside, since both bounds are inclusive.
     */
    private static boolean inRect(int bx, int by, int rx, int ry, int w, int h) {
        return bx >= rx && bx <= rx + w && by >= ry && by <= ry + h;
    }

    /**
     * True within 16 pixels of the view on the left, right and top, and within 48 pixels below it,
     * in world pixels.
     */
    private static boolean onScreen(int bx, int by) {
        return bx > GameView.cameraX - 16 && bx < GameView.cameraX + GameView.getInstance().viewWidth + 16
                && by > GameView.cameraY - 16 && by < GameView.cameraY + GameView.getInstance().viewHeight + 48;
    }

    /**
     * Each projectile loads its own 18x18 shot sprite and 20x20 explosion sprite. The cast
     * requires the current scene to be a Bootstrap.
     */
    public Projectile() {
        this.bulletSprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage("b_sprite"), 18, 18);
        this.explodeSprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage("b_explode"), 20, 20);
    }

    static {
        // Fills the sequence and lift tables; entries that are not set stay 0.
        frameTable[4] = 1;
        frameTable[5] = 1;
        frameTable[6] = 1;
        frameTable[7] = 1;
        delayTable[1] = 1;
        delayTable[2] = 3;
        delayTable[3] = 5;
        delayTable[4] = 7;
        delayTable[5] = 9;
        delayTable[6] = 11;
        delayTable[7] = 13;
        delayTable[8] = 15;
        delayTable[9] = 16;
        delayTable[10] = 16;
        delayTable[11] = 15;
        delayTable[12] = 11;
        delayTable[13] = 8;
        delayTable[14] = 4;
        explodeFrames[2] = 1;
        explodeFrames[3] = 1;
        explodeFrames[4] = 2;
        explodeFrames[5] = 2;
        explodeFrames[6] = 3;
        explodeFrames[7] = 3;
    }
}
