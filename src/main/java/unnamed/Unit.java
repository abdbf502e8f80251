/*
 * Models one game piece, which is a hero, a board object (non-hero with level below 2) or a map
 * object (non-hero with level above 1), and reads its live values from the UnitState, CellStore
 * and SessionState tables. moveTo runs once per tick: it reports dirty tiles, picks pendingState
 * from those tables, builds the sprites and geometry on the first tick the tables report the piece
 * alive, and ends by passing pendingState to setState. setState sets animPhase and, for heroes,
 * the frame sequence; updateAnimation then advances hero sprites by that phase. paint and
 * paintHealthBar draw from the same fields and split on the same hero, board and map categories.
 * Dirty areas go to GameView.invalidate in 16-pixel tile units.
 */
package unnamed;

import java.util.Vector;

import core.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Unit {

    /**
     * Pixel position. x >> 4 and y >> 4 give the tile that every invalidate rectangle is measured
     * from, and heroes are drawn with this point as the bottom centre of their frame.
     */
    public int x;
    public int y;
    private int prevX;
    private int prevY;
    private Unit parent = null;
    /**
     * Tile offsets from (x >> 4, y >> 4) that bound the unit's dirty rectangle. The spawn branch
     * of moveTo overwrites them for each category, from headerBlock for heroes and from constants
     * for the others.
     */
    public int boundLeft = 1;
    public int boundRight = 1;
    public int boundBottom = 1;
    public int boundTop = 2;
    private int subState = 0;
    /**
     * Tile offsets of the health bar's dirty rectangle. Only updateHealthBar reads them, and only
     * for board objects.
     */
    public int healthBarLeft = 1;
    public int healthBarRight = 1;
    public int healthBarBottom = 1;
    public int healthBarTop = 2;
    /**
     * Tile offsets that moveTo invalidates for map objects when their cell 4 value changes.
     */
    public int tileLeft = 1;
    public int tileRight = 1;
    public int tileBottom = 1;
    public int tileTop = 2;
    /**
     * Index into the last dimension of GameData.spawnData. updateDirection keeps it in 0..7, and
     * the spawn branch resets it to 4.
     */
    public short facing;
    public boolean selected;
    public boolean hovered;
    public volatile boolean alive;
    public boolean isHero;
    public boolean hidden = false;
    /**
     * state is the value setState last applied. pendingState is what moveTo decides during a tick,
     * and setState applies it at the end of the tick. The values in use are 1, 2, 4, 8, 64 and 96.
     */
    public volatile int state = 0;
    public volatile int pendingState = 0;
    /**
     * Set by setState. 0 is idle, 1 goes with states 4 and 96, 2 with state 8 and 3 with state 64.
     * Phases 2 and 3 drive bodySpriteAlt and the others drive bodySprite.
     */
    private volatile byte animPhase = 0;
    /**
     * animPhase as it stood at the end of the previous updateAnimation call, so the idle branch
     * can repaint once after another phase ends.
     */
    private volatile byte previousAnim = 0;
    /**
     * Pixel point the unit faces while engaged. It starts at -1 and becomes (0, 0) when
     * targetIndex is -1.
     */
    private int targetX = -1;
    private int targetY = -1;
    public boolean nearTower;
    /**
     * For heroes the spawn branch loads these from tileFlags, uses them to place the selection
     * ellipse and then sets them to 0.
     */
    public int offsetX;
    private int offsetY;
    /**
     * Offsets added to x and y when fxSprite and extraSprite are drawn.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * Row used for every UnitState or CellStore lookup. For non-heroes it also picks the category:
     * below 2 is a board object and above 1 is a map object.
     */
    public short level;
    public int frameHeight;
    public int frameWidth;
    /**
     * Last health value seen by moveTo, floored at 0. It changes only when getHealth differs,
     * which triggers updateHealthBar.
     */
    private int lastHealthPct;
    public int halfHeight;
    public int halfWidth;
    /**
     * barOffsetX, barOffsetY, barWidth and barHeight place and size the hero selection ellipse.
     * barMaxWidth and barThickness give the health bar's full length and height, and barDrawX,
     * barDrawY and barDrawYAlt give its offset from the position.
     */
    private int barOffsetX;
    private int barOffsetY;
    private int barWidth;
    private int barHeight;
    private int barDrawX;
    private int barDrawY;
    private int barDrawYAlt;
    private int barMaxWidth;
    private int barThickness;
    private int barColor = GameScreen.colors[3];
    /**
     * Current health bar length in pixels, from 0 to barMaxWidth. lastBarFill is the value paint
     * saw last, so that it can repaint when the bar shrinks.
     */
    private int barFill = 0;
    private int lastBarFill = 0;
    /**
     * Set at spawn and by markIdle, cleared by setAttack and setDefense. isIdle returns the
     * opposite.
     */
    private boolean idle;
    /**
     * Shared by all units. Each spawn overwrites it with SessionState.detectMode(), and moveTo
     * compares map objects' cell 0 against it.
     */
    private static int currentTurn;
    private volatile Sprite effectSprite;
    public static String resourcePathPrefix = "/100/";
    /**
     * For a value whose high byte is zero, this is an index into MapScreen.units. Otherwise its
     * low byte (slot & 255) is a building index. -1 means no target.
     */
    public volatile short targetIndex = -1;
    /**
     * bodySprite carries idle and walking frames, and bodySpriteAlt carries phases 2 and 3. Map
     * objects never get either sprite.
     */
    public volatile LoopingSprite bodySprite;
    public volatile LoopingSprite bodySpriteAlt;
    public volatile Sprite fxSprite = null;
    public volatile Sprite extraSprite = null;
    /**
     * Six images created at spawn for non-heroes and drawn by paintEffect case 3.
     */
    private volatile Image damageImages[];
    /**
     * Twice the number of damage images paintEffect draws. paint raises it to 2, 4 or 6 as health
     * falls and never lowers it.
     */
    public int damageLevel = 0;
    public long lastTick;
    public boolean spawned = false;
    /**
     * Last cell 4 value a map object invalidated for. The -10 start makes the first comparison
     * differ unless the cell holds -10.
     */
    private short lastRange = -10;
    /**
     * Milliseconds fed to LoopingSprite.advanceTime. Each tick adds GameCanvas.frameMillis, and
     * the returned value replaces the timer.
     */
    private int animTimer = 0;
    private volatile boolean hasExtraFrame = false;
    /**
     * Time spent holding the last attack frame, compared against UnitState value 12.
     */
    private int attackTimer = 0;
    private int moveTimer = 0;
    /**
     * Cleared during the attack hold so bodySpriteAlt stops advancing, and set again at the start
     * of each phase-2 tick.
     */
    private boolean moving = true;
    private boolean attackFlag = false;
    private int lastDraw = 0;
    /**
     * Ensures each attack cycle launches at most one projectile. commandType (from headerBlock)
     * picks whether the launch comes when the hold starts (2) or when it ends (1).
     */
    private boolean commandSent = false;
    private byte commandType = 0;
    private boolean wasAlive;
    /**
     * updateHealthBar compares this with barFill before invalidating. It cannot equal a fill,
     * which is never negative.
     */
    private int lastBarState = -5;
    /**
     * For board objects, onScreen records whether the health bar was drawn this frame and
     * lastOnScreen records the previous frame, so the area can be repainted when the bar
     * disappears.
     */
    private boolean lastOnScreen = false;
    private boolean onScreen = false;
    private int fxFrame = 0;
    private boolean flagDrawn = false;
    private int lastTargetX = 0;
    private int lastTargetY = 0;
    /**
     * level < -groundOffset is the same as level < 2. level + groundOffset turns map object level
     * 2 into index 0 of targetXs and targetYs.
     */
    private int groundOffset = -2;
    /**
     * Last cell 2 value reported by kindChanged. It starts at -10 so the first call reports a
     * change.
     */
    private short lastKind = -10;
    /**
     * Margins in pixels around the camera view that isOnScreen still counts as visible.
     */
    private int hitLeft = 32;
    private int hitRight = 32;
    private int hitBottom = 32;
    private int hitTop = 48;

    public Unit() {}

    /**
     * Position starts at 0,0. The unit gets sprites and true bounds only when moveTo's spawn
     * branch runs.
     */
    public Unit(short level, boolean isHero) {
        this.y = 0;
        this.x = 0;
        this.isHero = isHero;
        this.level = level;
    }

    /**
     * Only a live unit is marked selected and handed to the ScreenManager instance, and only when
     * one exists.
     */
    public final void notifyListener() {
        if(this.alive) {
            this.selected = true;
            if (ScreenManager.getInstance() != null) {
                ScreenManager.getInstance().setData(this);
            }
        }
    }

    /**
     * Only heroes that are alive or dying have sequences. Rows of spawnData are the frame index,
     * then animPhase, then facing. bodySprite and bodySpriteAlt must already exist, so this must
     * run after the spawn branch of moveTo.
     */
    private void updateFrameSequence() {
        if(isHero && (this.alive || this.animPhase == 3)) {
            short frameIdx = this.getFrameIndex();
            if(this.animPhase == 2 || this.animPhase == 3) {
            this.bodySpriteAlt.setFrameSequence(GameData.spawnData[frameIdx][this.animPhase][this.facing]);
            return;
            }
            this.bodySprite.setFrameSequence(GameData.spawnData[frameIdx][this.animPhase][this.facing]);
        }
    }

    private void setState(int newState) {
        // Entry actions run only when the state changes, so calling again with the current state
        // does nothing.
        if(this.state == newState) return;

        switch(newState) {
            case 1:
                // State 1 removes the unit. Heroes are parked at 0,0 along with both sprites.
                this.alive = false;
                if(this.isHero) {
                    this.bodySprite.setPosition(0, 0);
                    this.bodySpriteAlt.setPosition(0, 0);
                    this.y = 0;
                    this.x = 0;
                }
                this.animPhase = 0;
                break;
            case 2:
                // Leaving state 8 for 2 writes the hero's position back through
                // UnitState.syncPosition, and places bodySpriteAlt where the unit is.
                if(this.state == 8 && this.isHero) {
                    UnitState.syncPosition(this.level);
                    this.bodySpriteAlt.setPosition(this.x, this.y);
                }
                this.targetIndex = -1;
                this.animPhase = 0;
                break;
            case 4:
                this.animPhase = 1;
                break;
            case 8:
                // Map objects have no sprites.
                if(this.bodySprite != null) this.bodySprite.setPosition(this.x, this.y);
                // The area is invalidated at the unit's current position before the attack phase
                // starts.
                GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom);
                this.animPhase = 2;
                break;
            case 64:
                this.animPhase = 3;
                break;
            case 96:
                this.animPhase = 1;
                break;
            default:
                break;
        }

        this.state = newState;
        // The condition amounts to isHero || level < 2. updateFrameSequence itself acts only for
        // heroes.
        if(this.isHero || (!this.isHero && this.level < -this.groundOffset)) {
            this.updateFrameSequence();
        }
    }

    /**
     * Tests bits 2, 4, 32 and 64. Of the states setState uses, 2, 4, 64 and 96 give true, and 1
     * and 8 give false.
     */
    public final boolean isBusy() { return (this.state & 2) != 0 || (this.state & 96) != 0 || (this.state & 4) != 0; }
    /**
     * Per-tick update. x and y are the new pixel position, and isMoving reports whether the unit
     * is travelling. Every branch only writes pendingState, and the final setState call applies
     * it, so a later assignment in the same tick overrides an earlier one.
     */
    public final void moveTo(int x, int y, boolean isMoving) {
        this.prevX = this.x;
        this.prevY = this.y;
        // Map objects repaint their tile rectangle once each time their cell 4 value changes.
        if(!this.isHero && this.level > 1 && this.lastRange != CellStore.readCell(this.level, 4)) {
            this.lastRange = CellStore.readCell(this.level, 4);
            GameView.getInstance().invalidate((this.x >> 4) + this.tileLeft, (this.y >> 4) + this.tileTop, (this.x >> 4) + this.tileRight, (this.y >> 4) + this.tileBottom);
        }

        // Board objects repaint only while SlotTable is ready for level + 1, the unit is inside
        // the camera margins and GameView reports the region visible. That region is passed in
        // pixels, hence bounds << 4.
        if(!this.isHero && this.level <= 1 && SlotTable.isReady(this.level + 1)) {
            boolean regionVisible = GameView.getInstance().isRegionVisible(this.x + (this.boundLeft << 4), this.y + (this.boundTop << 4), this.x + (this.boundRight << 4), this.y + (this.boundBottom << 4), SessionState.detectMode());
            if(this.isOnScreen() && regionVisible) {
                GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom);
            }
        }

        // Position and state change only while alive. A dead unit keeps the position it had.
        if (this.alive) {
            this.x = x;
            this.y = y;
            // Engaged (state 8): a moving unit goes to walking, and losing a target or slot sends
            // it back to idle.
            if(this.state == 8) {
                if(isMoving) {
                    this.pendingState = 4;
                } else if(this.targetIndex != -1) {
                    if(UnitState.getValue(this.level, 16777225) == -1) {
                        this.pendingState = 2;
                    } else {
                        // Unit targets (high byte zero) must still be active in UnitState, and
                        // building targets must have a valid low byte in CellStore. Failing either
                        // queues idle, but the unit still refreshes its aim for this tick.
                        if(SlotTable.isHighByteZero(this.targetIndex)) {
                            if(!UnitState.isActive(this.targetIndex)) {
                                this.pendingState = 2;
                            }
                        } else if(!CellStore.isValid((short) (this.targetIndex & 255))) {
                            this.pendingState = 2;
                        }

                        this.updateTargetPosition();
                        boolean targetMoved = false;
                        // The target's last seen point is cached, so the unit turns only when the
                        // target moves. For example, a target going from (100,50) to (116,50)
                        // differs from the cache and triggers updateDirection.
                        if(this.targetIndex > -1 && this.targetIndex < MapScreen.units.size()) {
                            Unit target;
                            if((target = (Unit) MapScreen.units.elementAt(this.targetIndex)).x != this.lastTargetX || target.y != this.lastTargetY) {
                                targetMoved = true;
                                this.lastTargetX = target.x;
                                this.lastTargetY = target.y;
                            }
                        } else if(this.targetIndex == -1) {
                            this.targetY = 0;
                            this.targetX = 0;
                        }

                        if(targetMoved) {
                            this.updateDirection(this.x, this.y, this.targetX, this.targetY);
                        }
                    }
                } else {
                    this.pendingState = 2;
                }
            } else if(this.state == 96) {
                // State 96 lasts only while the unit is moving.
                if(!isMoving) {
                    this.pendingState = 2;
                }
            } else if(this.state == 4) {
                if(!isMoving) {
                    this.pendingState = 2;
                } else if(this.animPhase != 1) {
                    this.animPhase = 1;
                }
            } else if(isMoving) {
                this.pendingState = 4;
            } else {
                if(this.animPhase != 0) {
                    this.animPhase = 0;
                }

                // A stopped unit re-engages its stored unit target if that target is
                // idle-or-engaged (bit 2 or 8) or has a target itself. The single & evaluates both
                // sides.
                if(this.targetIndex > -1 && this.targetIndex < MapScreen.units.size() && this.state != 8) {
                    Unit target = (Unit) MapScreen.units.elementAt(this.targetIndex);
                    if(SlotTable.isHighByteZero(this.targetIndex) & ((target.state & 2) != 0 || (target.state & 8) != 0 || target.hasTarget())) {
                        this.setTarget(this.targetIndex);
                    }
                }
            }

            if(this.isHero) {
                short slot;
                // Heroes re-read their slot every tick. A unit slot that is still active becomes
                // targetIndex, and if the hero was engaged on a different target, setTarget is
                // called first so it re-aims and stays engaged.
                if((slot = UnitState.getValue(this.level, 16777225)) != -1) {
                    if(SlotTable.isHighByteZero(slot)) {
                        if(UnitState.isActive(slot)) {
                            if((this.state & 8) != 0 && this.targetIndex != -1 && this.targetIndex != UnitState.getValue(this.level, 16777225)) {
                                this.setTarget(slot);
                            }

                            this.targetIndex = slot;
                        }
                    } else {
                        // Building slots use the low byte, and only buildings 0 and 1 that
                        // GameView and the building itself report alive qualify. A stopped hero
                        // aims at the building's table position and engages, while a moving hero
                        // drops the target and keeps walking.
                        short buildingIndex = (short)(slot & 255);
                        if(GameView.getInstance().isBuildingAlive(buildingIndex) && this.alive && ((Unit) MapScreen.buildings.elementAt(buildingIndex)).isAlive() && buildingIndex > -1 && buildingIndex < 2) {
                            if(!isMoving) {
                                this.targetIndex = slot;
                                this.targetX = ((Unit) MapScreen.buildings.elementAt(buildingIndex)).getTargetX();
                                this.targetY = ((Unit) MapScreen.buildings.elementAt(buildingIndex)).getTargetY();
                                this.updateDirection(this.x, this.y, this.targetX, this.targetY);
                                this.pendingState = 8;
                            } else {
                                this.targetIndex = -1;
                                this.pendingState = 4;
                            }
                        }
                    }
                }
            } else {
                // Non-heroes follow their cell 2 kind: 1 engages, 5 starts dying, and any other
                // kind goes idle unless the unit is engaged.
                if(this.getKind(this.level) == 1) {
                    this.pendingState = 8;
                } else if(this.getKind(this.level) == 5) {
                    this.pendingState = 64;
                } else if(this.getKind(this.level) != 1 && (this.state & 8) == 0) {
                    this.pendingState = 2;
                }

                if(this.level > 1) {
                    // Map objects are near a tower when cell 0 equals the shared currentTurn.
                    if(CellStore.readCell(this.level, 0) == currentTurn) {
                        if(!this.nearTower) {
                            this.nearTower = true;
                        }
                    } else if(this.nearTower) {
                        this.nearTower = false;
                    }
                }
            }

            this.alive = this.isAlive();
            if(this.wasAlive != this.alive) {
                this.wasAlive = this.alive;
            }

            // Heroes and board objects refresh their bar only when the health value changes. For
            // example, health moving from 40 to 35 runs updateHealthBar once.
            if((this.isHero || this.level < 2) && this.getHealth() != this.lastHealthPct) {
                this.lastHealthPct = this.getHealth();
                if(this.lastHealthPct < 0) {
                    this.lastHealthPct = 0;
                }

                this.updateHealthBar();
            }

            // Written last, so a unit that the tables report dead starts dying whatever the steps
            // above chose.
            if(!this.alive) {
                this.pendingState = 64;
            }

            if(this.isHero) {
                this.updateAnimation();
            }
        } else if(this.state == 64 || this.animPhase == 3) {
            if(this.animPhase != 3) {
                this.animPhase = 3;
            }

            // The death animation runs on bodySpriteAlt, which only heroes have.
            if(this.isHero) {
                this.updateAnimation();
            }
        } else {
            // Spawn branch. It is reached while the unit is neither alive nor dying, and it builds
            // sprites and geometry on the first tick the tables report it alive.
            this.alive = this.isAlive();
            if(this.alive) {
                short frameIdx;
                // A table value of 0 gives index -1, which leaves the frame size as it was.
                if((frameIdx = this.getFrameIndex()) != -1) {
                    if(this.isHero) {
                        // tileFlags holds six entries per frame index: the sprite name number,
                        // width, height and two draw offsets. Index 2 reads entries 12 to 16.
                        this.frameWidth = GameData.tileFlags[frameIdx * 6 + 1];
                        this.frameHeight = GameData.tileFlags[frameIdx * 6 + 2];
                        this.offsetX = GameData.tileFlags[frameIdx * 6 + 3];
                        this.offsetY = GameData.tileFlags[frameIdx * 6 + 4];
                    } else {
                        // Non-heroes take their size from a CellStore table row. nearTower picks
                        // the rank count row, otherwise the rank bonus row for level + 1.
                        this.frameWidth = CellStore.getTableEntry(this.nearTower ? SessionState.getRankCount(this.level + 1) : SessionState.getRankBonus(this.level + 1), 1);
                        this.frameHeight = CellStore.getTableEntry(this.nearTower ? SessionState.getRankCount(this.level + 1) : SessionState.getRankBonus(this.level + 1), 2);
                    }
                }

                this.halfHeight = this.frameHeight >> 1;
                this.halfWidth = this.frameWidth >> 1;
                // The ellipse is a quarter wider than the frame and half as tall as it is wide. A
                // 32-pixel frame gives 32 + 4 + 4 = 40 by 20.
                this.barWidth = this.frameWidth + (this.frameWidth >> 3) + (this.frameWidth >> 3);
                this.barHeight = this.barWidth >> 1;
                if(this.isHero) {
                    // Subtraction binds before the shift, so this is (value - 1) * 16: footerBlock
                    // rows are 16 entries long. The ellipse is centred on the footer point,
                    // corrected by the sprite offsets that are cleared below.
                    int footerIdx = UnitState.getValue(this.level, 16777221) - 1 << 4;
                    this.barOffsetX = GameData.footerBlock[footerIdx] - this.barWidth / 2 - this.offsetX;
                    this.barOffsetY = GameData.footerBlock[footerIdx + 1] - this.barHeight / 2 - this.offsetY;
                }

                this.offsetY = 0;
                this.offsetX = 0;
                // Board objects get a 3-pixel-thick bar as wide as the frame, and other units get
                // a 1-pixel bar half the frame's width.
                this.barMaxWidth = !this.isHero && this.level < 2 ? this.frameWidth : this.halfWidth;
                this.barThickness = !this.isHero && this.level < 2 ? 3 : 1;
                // Centres the bar. Hero paint already subtracts halfWidth, so a 32-pixel hero gets
                // barMaxWidth 16 and barDrawX 8, drawing from x - 8 to x + 8. A 40-pixel board
                // object gets -20 and spans x - 20 to x + 20.
                this.barDrawX = this.isHero ? this.barMaxWidth >> 1 : -(this.barMaxWidth >> 1);
                // Heroes draw the bar 6 pixels above the frame top. Board objects draw it 1.5
                // frame heights above y, so a 20-pixel frame gives -30.
                this.barDrawY = this.offsetY - (this.isHero ? 6 : this.frameHeight + (this.frameHeight >> 1));
                this.barDrawYAlt = this.barDrawY;
                currentTurn = SessionState.detectMode();
                this.nearTower = currentTurn == this.getType(this.level);
                short type = this.getType(this.level);
                // rankCount is both part of the image name and the 1-based row into itemTable,
                // enemyTable and unitStats, so it must be at least 1.
                int rankCount = SessionState.getRankCount(type);
                // Palette 1 is the plain image; any other value loads a ".pal" variant.
                short paletteIndex = rankCount == SessionState.getRankBonus(type) ? type : (short) 1;

                if(this.isHero || !this.isHero && this.level < -this.groundOffset) {
                    if(!this.isHero) {
                        if(paletteIndex == 1) {
                            // The frame size for board object bodies comes from GameData.width and
                            // GameData.height. The sequence row is rankCount - 1.
                            this.bodySprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(GameData.tilesResource).append(rankCount).append(paletteIndex).toString()), GameData.width, GameData.height);
                        } else {
                            this.bodySprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(GameData.tilesResource).append(rankCount).append(paletteIndex).append(".pal").toString()), GameData.width, GameData.height);
                        }

                        this.bodySprite.setFrameSequence(GameData.itemTable[rankCount - 1]);
                        // The effect sprite's frame size is column 0 and column GameData.scale of
                        // its unitStats row.
                        this.effectSprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(GameData.actionResource).append(rankCount).append("1").toString()), GameData.unitStats[rankCount - 1][0], GameData.unitStats[rankCount - 1][GameData.scale]);
                        this.effectSprite.setFrameSequence(GameData.enemyTable[rankCount - 1]);
                        this.damageImages = new Image[6];

                        for(int i = 0; i < this.damageImages.length; ++i) {
                            // Names run cc_damage0 to cc_damage5, each followed by the rank count
                            // and "1".
                            this.damageImages[i] = ((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append("cc_damage").append(i).append(rankCount).append("1").toString());
                        }
                    } else {
                        try {
                            // Both hero sprites load the same image but keep separate frame state.
                            // A load failure is only printed, and the sprites keep their previous
                            // values.
                            String spriteName = new StringBuffer("u").append(GameData.tileFlags[this.getFrameIndex() * 6]).append(paletteIndex).toString();
                            if(paletteIndex == 1) {
                                this.bodySprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(spriteName).toString()), this.frameWidth, this.frameHeight);
                                this.bodySpriteAlt = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(spriteName).toString()), this.frameWidth, this.frameHeight);
                            } else {
                                this.bodySprite = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(spriteName).append(".pal").toString()), this.frameWidth, this.frameHeight);
                                this.bodySpriteAlt = new LoopingSprite(((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(resourcePathPrefix)).append(spriteName).append(".pal").toString()), this.frameWidth, this.frameHeight);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only now that the sprites exist can the frame sequence and bar be set.
                    this.updateFrameSequence();
                    this.updateHealthBar();
                }

                this.alive = this.isAlive();
                GameView.getInstance().markTile(this.level, false);
                this.spawned = true;
                // Every spawn restarts in idle, facing 4 and flagged idle. Applying state 2 here
                // runs its entry actions, and the setState at the end of moveTo then sees no
                // change.
                this.pendingState = 2;
                this.facing = 4;
                this.idle = true;
                this.setState(this.pendingState);
                if(this.isHero) {
                    // headerBlock holds nine entries per frame index: four bounds, subState, the
                    // extra-frame flag at 5 and commandType at 8. Value 2 starts at entry 9.
                    int headerIdx = (UnitState.getValue(this.level, 16777221) - 1) * 9;
                    this.boundLeft = GameData.headerBlock[headerIdx];
                    this.boundRight = GameData.headerBlock[headerIdx + 1];
                    this.boundTop = GameData.headerBlock[headerIdx + 2];
                    this.boundBottom = GameData.headerBlock[headerIdx + 3];
                    this.subState = GameData.headerBlock[headerIdx + 4];
                    if(GameData.headerBlock[headerIdx + 5] == 1) {
                        this.hasExtraFrame = true;
                    } else {
                        this.hasExtraFrame = false;
                    }

                    this.commandType = GameData.headerBlock[headerIdx + 8];
                } else if(!this.isHero && this.level < 2) {
                    // Board objects span four tiles wide, and their bar rectangle is the single
                    // tile row five above the unit.
                    this.boundLeft = -2;
                    this.boundRight = 2;
                    this.boundTop = -4;
                    this.boundBottom = -1;
                    this.healthBarLeft = -2;
                    this.healthBarRight = 2;
                    this.healthBarTop = -5;
                    this.healthBarBottom = -5;
                } else if(!this.isHero && this.level >= 2) {
                    this.boundLeft = 0;
                    this.boundRight = 1;
                    this.boundTop = -1;
                    this.boundBottom = 0;
                    this.tileLeft = 0;
                    this.tileRight = 2;
                    this.tileBottom = -2;
                    this.tileTop = -2;
                }

                this.selected = false;
                // The unit snaps to its table position. The getTarget methods return where the
                // tables place the unit, not what it aims at.
                this.x = this.getTargetX();
                this.y = this.getTargetY();
                GameView.getInstance().refreshTile(this.level);
            }
        }

        // Applies the state chosen this tick, or does nothing when it matches the current one.
        this.setState(this.pendingState);
    }
    /**
     * Both effects read their offsets from the row for the unit's rank count minus 1. Every path
     * returns true.
     */
    private boolean paintEffect(Graphics graphics, int effect, int camX, int camY) {
        int rankIdx = SessionState.getRankCount(this.getType(this.level)) - 1;
        switch(effect) {
            case 2:
                int i;
                // Draws the effect sprite once per offset pair in columns 2 onward of unitStats,
                // GameData.frame times, and then advances its frame a single time.
                for(i = 0; i < GameData.frame << 1; i += 2) {
                    this.effectSprite.setPosition(this.x - camX + GameData.unitStats[rankIdx][i + 2], this.y - camY + GameData.unitStats[rankIdx][i + 3]);
                    this.effectSprite.paint(graphics);
                }

                this.effectSprite.nextFrame();
                break;
            case 3:
                int imageIdx = 0;

                // Draws damageLevel / 2 images. A damageLevel of 4 draws images 0 and 1 at
                // levelTable offsets 0,1 and 2,3. Case 3 then falls into default.
                for(int j = 0; j < this.damageLevel; j += 2) {
                    graphics.drawImage(this.damageImages[imageIdx], this.x - camX + GameData.levelTable[rankIdx][j], this.y - camY + GameData.levelTable[rankIdx][j + 1], 0);
                    ++imageIdx;
                }
            default:
                return true;
        }

        return true;
    }
    /**
     * Dead units and negative indices are ignored. The engaged state takes effect only when moveTo
     * next applies pendingState.
     */
    private void setTarget(short targetIdx) {
        if(this.alive && targetIdx >= 0) {
            this.targetIndex = targetIdx;
            this.updateTargetPosition();
            this.updateDirection(this.x, this.y, this.targetX, this.targetY);
            this.pendingState = 8;
        }
    }

    /**
     * Map objects take their box from the row offset and cell span. Other units are anchored at
     * bottom centre, so their top is y - frameHeight and their left is x - halfWidth.
     */
    public final int getScreenY() { return !this.isHero && this.level > 1 ? this.y - GameView.rowOffset : this.y - this.frameHeight; }
    public final int getScreenX() { return !this.isHero && this.level > 1 ? this.x : this.x - this.halfWidth; }
    public final int getFrameWidth() { return this.frameWidth; }
    public final int getFrameHeight() { return this.frameHeight; }

    /**
     * All comparisons are inclusive, so touching edges count as overlap. A hero at (100,200) with
     * a 32 by 32 frame spans 84 to 116 and 168 to 200, so the rectangle (110,190,20,20) overlaps
     * it.
     */
    public final boolean overlapsRect(int x, int y, int w, int h) { return (!this.isHero && this.level > 1 ? this.y + GameView.rowOffset : this.y) >= y && this.getScreenY() <= y + h && (!this.isHero && this.level > 1 ? this.x + (GameView.cellSpan << 1) : this.x + this.halfWidth) >= x && this.getScreenX() <= x + w; }

    public final Unit getParent() { return this.parent; }

    public final void setParent(Unit parent) { this.parent = parent; }

    /**
     * Heroes only. pointVisible holds GameView.isHidden's result, and every invalidation below
     * runs only when it is false and the unit is inside the camera margins.
     */
    private void updateAnimation() {
        boolean pointVisible = GameView.getInstance().isHidden(this.x, this.y, SessionState.detectMode());
        boolean onScreenNow = this.isOnScreen();

        UnitState.getValue(this.level, 16777221);
        this.animTimer += GameCanvas.frameMillis;
        if(this.animTimer >= 0) {
            switch(this.animPhase) {
                case 1:
                    // Walking advances bodySprite alone.
                    this.animTimer = this.bodySprite.advanceTime(this.animTimer);
                    break;
                case 2:
                    this.moving = true;
                    this.moveTimer += GameCanvas.frameMillis;
                    // Once the attack frames have finished, the hero holds the last frame for
                    // UnitState value 12 milliseconds. moving is cleared during the hold so the
                    // sprite does not advance.
                    if(this.bodySpriteAlt.isFinished()) {
                        this.attackTimer += GameCanvas.frameMillis;
                        Projectile projectile;

                        if(MapScreen.animateProjectiles) {
                            if(this.commandType == 2 && !this.commandSent) {
                                // UnitState value 14 chooses the projectile: 2 launches kind 0 and
                                // 3 launches kind 1. Other values launch nothing but still mark
                                // the command sent.
                                switch (UnitState.getValue(this.level, 14)) {
                                    case 2:
                                        (projectile = Projectile.acquire()).launch(this, this.targetIndex, 0);
                                        break;
                                    case 3:
                                        (projectile = Projectile.acquire()).launch(this, this.targetIndex, 1);
                                        break;
                                }
                                this.commandSent = true;
                            }
                        }

                        // The sound plays at most once per attack cycle. It also needs redrawAll
                        // to be clear, the slot bonus to be 0, and the clock to have advanced past
                        // MapScreen.startTime. The sound index is frameIndex & 3, which is always
                        // in 0..3.
                        if(onScreenNow && !this.attackFlag) {
                            if(!MapScreen.fullRedraw) {
                                MapScreen.fullRedraw = true;
                                if (SessionState.getGameOver() == 0 && System.currentTimeMillis() - MapScreen.startTime > 0L) {
                                    MapScreen.startTime = System.currentTimeMillis();
                                    SoundPlayer.playSound(0 + (this.getFrameIndex() & 3));
                                }
                            }
                            this.attackFlag = true;
                        }

                        if(this.attackTimer < UnitState.getValue(this.level, 12)) {
                            this.moving = false;
                        } else {
                            // When the hold ends, the flags and timer reset so the next attack
                            // cycle can play its sound and launch again.
                            this.attackFlag = false;
                            this.commandSent = false;
                            this.attackTimer = 0;
                            if(MapScreen.animateProjectiles) {
                                if (this.commandType == 1 && !this.commandSent) {
                                    switch (UnitState.getValue(this.level, 14)) {
                                        case 2:
                                            (projectile = Projectile.acquire()).launch(this, this.targetIndex, 0);
                                            break;
                                        case 3:
                                            (projectile = Projectile.acquire()).launch(this, this.targetIndex, 1);
                                            break;
                                    }
                                    this.commandSent = true;
                                }
                            }
                        }
                    }

                    if(this.moving) {
                        int previousMoveTimer = this.moveTimer;
                        this.moveTimer = this.bodySpriteAlt.advanceTime(this.moveTimer);
                        // A repaint happens only when the sprite's timer moved or the bar length
                        // changed since the last repaint.
                        if(!pointVisible && onScreenNow && (previousMoveTimer != this.moveTimer || this.lastDraw != this.barFill)) {
                            this.lastDraw = this.barFill;
                            GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom);
                        }
                    }

                    break;
                case 3:
                    if(!pointVisible && onScreenNow) {
                        // Dying units repaint one extra tile row below their bounds.
                        GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom + 1);
                    }

                    int index;
                    // The death sequence advances one frame per tick until its last frame.
                    if((index = this.bodySpriteAlt.getFrame()) < this.bodySpriteAlt.getFrameSequenceLength() - 1) {
                        this.bodySpriteAlt.nextFrame();
                        break;
                    }

                    // The death animation has finished: remove the unit.
                    if(index >= this.bodySpriteAlt.getFrameSequenceLength() - 1 && this.animTimer >= GameData.timeLimit) {
                        this.selected = false;
                        this.alive = false;
                        this.spawned = false;
                        this.pendingState = 1;
                        if(this.isHero) {
                            GameView.getInstance().clearTile(this.level);
                            this.y = 0;
                            this.x = 0;

                            UnitState.syncPosition(this.level);
                            UnitState.resetUnit(this.level);

                            MapScreen.selection.removeElement(this);

                            for(int groupIdx = 0; groupIdx < MapScreen.groups.length; ++groupIdx) {
                                Vector group = MapScreen.groups[groupIdx];

                                for(int memberIdx = 0; memberIdx < group.size(); ++memberIdx) {
                                    Unit member;
                                    if((member = (Unit) group.elementAt(memberIdx)) == this) {
                                        group.removeElementAt(memberIdx);
                                    }
                                }
                            }

                            MapScreen.clearSelection();
                        }
                    }

                    break;
                default:
                    // Idle animation plays only for sequences longer than two frames, and repaints
                    // only when subState is 1.
                    if(this.bodySprite != null && this.bodySprite.getFrameSequenceLength() > 2) {
                        int previousAnimTimer = this.animTimer;
                        this.animTimer = this.bodySprite.advanceTime(this.animTimer);
                        if(!pointVisible && onScreenNow && previousAnimTimer != this.animTimer && this.subState == 1) {
                            GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom - 1);
                        }
                    }

                    // The first idle tick after any other phase repaints once, to clear the frames
                    // that phase left behind.
                    if(this.previousAnim != 0) {
                        GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom - 1);
                    }

                    break;
            }
        }

        this.previousAnim = this.animPhase;
    }
    /**
     * Colour is the health percentage divided by 25, clamped to the palette. For example, health
     * 30 of 80 gives 37%, colour 1, and with a 40-pixel bar a fill of 37 * 40 / 100 = 14.
     */
    public final void updateHealthBar() {
        int colorOffset;
        if(this.isAlive()) {
            int healthPercent;
            if((colorOffset = (healthPercent = this.getHealth() * 100 / this.getMaxHealth()) / 25) > GameScreen.colors.length - 1) {
                colorOffset = GameScreen.colors.length - 1;
            } else if(colorOffset < 0) {
                colorOffset = 0;
            }

            this.barColor = GameScreen.colors[colorOffset];
            this.barFill = healthPercent * this.barMaxWidth / 100;
            // A live unit's bar is at least one pixel long.
            if(this.isAlive() && this.barFill < 2) {
                this.barFill = 1;
            }
        } else {
            this.barFill = 0;
            this.barColor = GameScreen.colors[0];
        }

        if(this.lastBarState != this.barFill) {
            // Board objects repaint their bar rectangle, heroes inside the camera margins repaint
            // their bounds, and map objects repaint nothing here.
            if(!this.isHero && this.level < 2) {
                GameView.getInstance().invalidate((this.x >> 4) + this.healthBarLeft, (this.y >> 4) + this.healthBarTop, (this.x >> 4) + this.healthBarRight, (this.y >> 4) + this.healthBarBottom);
            } else {
                if(this.isHero && this.isOnScreen()) {
                    GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom);
                }
            }
        }
    }
    public final void paintHealthBar(Graphics graphics, int camX, int camY) {
        graphics.setColor(this.barColor);
        // Drawn at barDrawYAlt, which the spawn branch sets equal to barDrawY. Board objects get
        // an outline of the full bar length in colour 0.
        graphics.fillRect(this.x - camX + this.barDrawX, this.y - camY + this.barDrawYAlt, this.barFill, this.barThickness);
        if(!this.isHero && this.level < 2) {
            graphics.setColor(0);
            graphics.drawRect(this.x - camX + this.barDrawX, this.y - camY + this.barDrawYAlt, this.barMaxWidth, this.barThickness);
        }
    }
    public final void paint(Graphics graphics, int camX, int camY) {
        GameView view;
        // A hidden unit draws only fxSprite, stepping fxFrame by one per paint and wrapping at the
        // sequence length.
        if(this.hidden) {
            if(this.fxSprite != null) {
                int nextFrame;
                if((nextFrame = this.fxSprite.getFrame() + this.level % this.fxSprite.getFrameSequenceLength()) >= this.fxSprite.getFrameSequenceLength()) {
                    this.fxSprite.getFrameSequenceLength();
                }

                this.fxSprite.setFrame(this.fxFrame);
                this.fxSprite.setPosition(this.x - camX + this.drawOffsetX, this.y - camY + this.drawOffsetY);
                this.fxSprite.paint(graphics);
                ++this.fxFrame;
                this.fxFrame %= this.fxSprite.getFrameSequenceLength();
            }
        } else {
            if(!this.isHero && this.level < 2) {
                if(this.alive) {
                    // The bar of a board object shows while it is attacking, dying or hovered.
                    if(this.animPhase == 2 || this.animPhase == 3 || this.hovered) {
                        this.onScreen = true;
                        this.paintHealthBar(graphics, camX, camY);
                    } else {
                        this.onScreen = false;
                    }

                    boolean needsRepaint = false;
                    // Hiding the bar or changing its length repaints the unit's bounds shifted up
                    // one tile row.
                    if(this.lastOnScreen != this.onScreen) {
                        if(!this.onScreen) {
                            needsRepaint = true;
                        }

                        this.lastOnScreen = this.onScreen;
                    }

                    if(this.lastBarFill != this.barFill) {
                        this.lastBarFill = this.barFill;
                        needsRepaint = true;
                    }

                    if(needsRepaint) {
                        GameView.getInstance().invalidate((this.x >> 4) + this.boundLeft, (this.y >> 4) + this.boundTop - 1, (this.x >> 4) + this.boundRight, (this.y >> 4) + this.boundBottom - 1);
                    }

                    int rankIdx = SessionState.getRankCount(this.getType(this.level)) - 1;

                    // The body is drawn GameData.slotCount times at skillTable offsets, with the
                    // frame advanced after each copy, so the copies show successive frames.
                    for(int i = 0; i < GameData.slotCount << 1; i += 2) {
                        this.bodySprite.setPosition(this.x - camX + GameData.skillTable[rankIdx][i], this.y - camY + GameData.skillTable[rankIdx][i + 1]);
                        this.bodySprite.paint(graphics);
                        this.bodySprite.nextFrame();
                    }

                    boolean showDamage = false;
                    // Below three quarters, half and a quarter of max health, damageLevel rises to
                    // at least 2, 4 and 6. At max 100 and health 40 it becomes 4, drawing two
                    // images. At zero health the current level is drawn.
                    if(this.getHealth() != 0) {
                        if(this.getHealth() < this.getMaxHealth() >> 2) {
                            if(this.damageLevel < 6) {
                                this.damageLevel = 6;
                            }

                            showDamage = true;
                        } else if(this.getHealth() < this.getMaxHealth() >> 1) {
                            if(this.damageLevel < 4) {
                                this.damageLevel = 4;
                            }

                            showDamage = true;
                        } else if(this.getHealth() < this.getMaxHealth() * 3 / 4) {
                            if(this.damageLevel < 2) {
                                this.damageLevel = 2;
                            }

                            showDamage = true;
                        }
                    } else {
                        showDamage = true;
                    }

                    if(showDamage) {
                        this.paintEffect(graphics, 3, camX, camY);
                    }

                    if(SlotTable.isReady(this.level + 1)) {
                        this.paintEffect(graphics, 2, camX, camY);
                    }
                } else {
                    // Destroyed board objects still draw their body copies and damage images.
                    int rankIdx = SessionState.getRankCount(this.getType(this.level)) - 1;

                    for(int i = 0; i < GameData.slotCount << 1; i += 2) {
                        this.bodySprite.setPosition(this.x - camX + GameData.skillTable[rankIdx][i], this.y - camY + GameData.skillTable[rankIdx][i + 1]);
                        this.bodySprite.paint(graphics);
                        this.bodySprite.nextFrame();
                    }

                    this.paintEffect(graphics, 3, camX, camY);
                }
            } else {
                if(this.alive) {
                    // Heroes show a full ellipse when selected or hovered. The colour depends on
                    // that choice and on nearTower.
                    if(this.isHero && (this.selected || this.hovered)) {
                        if(this.selected) {
                            if(this.nearTower) {
                                graphics.setColor(45913);
                            } else {
                                graphics.setColor(14221398);
                            }
                        } else if(this.nearTower) {
                            graphics.setColor(34627);
                        } else {
                            graphics.setColor(10682433);
                        }

                        graphics.drawArc(this.x - camX + this.barOffsetX, this.y - camY + this.barOffsetY, this.barWidth, this.barHeight, 0, 359);
                    }

                    if(this.animPhase != 2 && this.animPhase != 3) {
                        if(this.isHero) {
                            // Hero frames are drawn with (x, y) at the bottom centre.
                            this.bodySprite.setPosition(this.x - this.halfWidth - camX + this.offsetX, this.y - this.frameHeight - camY + this.offsetY);
                            this.bodySprite.paint(graphics);
                        } else if(!this.isHero && this.level > 1) {
                            if(this.extraSprite != null) {
                                this.extraSprite.setPosition(this.x - camX + this.drawOffsetX, this.y - camY + this.drawOffsetY);
                                this.extraSprite.paint(graphics);
                            }

                            view = GameView.getInstance();
                            // A map object shows its bar when cell 4 is non-zero or it is hovered.
                            // Cell 3 is the fill width in pixels: positive and negative values
                            // draw in different colours, and a negative value is drawn with its
                            // absolute width.
                            if(CellStore.readCell(this.level, 4) != 0 || this.hovered) {
                                short health = CellStore.readCell(this.level, 3);
                                graphics.setColor(5000268);
                                graphics.fillRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2], view.barWidthPx, view.barHeightPx);
                                if(health > 0) {
                                    graphics.setColor(65280);
                                    graphics.fillRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2], health, view.barHeightPx);
                                } else if(health < 0) {
                                    graphics.setColor(16711680);
                                    graphics.fillRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2], -health, view.barHeightPx);
                                }

                                graphics.setColor(0);
                                graphics.drawRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2], view.barWidthPx, view.barHeightPx);
                            }

                            if(this.isRanged()) {
                                // Ranged map objects draw a charge bar one bar height above the
                                // health bar, with cell 6 as a percentage. A charge of 50 on a
                                // 20-pixel bar fills 10 pixels.
                                short charge = CellStore.readCell(this.level, 6);
                                int chargeWidth = charge * view.barWidthPx / 100;
                                graphics.setColor(5000268);
                                graphics.fillRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2] - view.barHeightPx, view.barWidthPx, view.barHeightPx);
                                graphics.setColor(5609983);
                                graphics.fillRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2] - view.barHeightPx, chargeWidth, view.barHeightPx);
                                graphics.setColor(0);
                                graphics.drawRect(this.x - camX + view.barXs[this.level - 2], this.y - camY + view.barYs[this.level - 2] - view.barHeightPx, view.barWidthPx, view.barHeightPx);
                            }

                            // Cell 2 pairs 2 and 6, or 3 and 7, together with cell 1 values 12 and
                            // 11 choose one of four icons. Anchor 20 is Graphics.TOP |
                            // Graphics.LEFT.
                            if(CellStore.readCell(this.level, 2) == 2 || CellStore.readCell(this.level, 2) == 6) {
                                if(CellStore.readCell(this.level, 1) == 12) {
                                    graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(view.iconPathA), this.x - camX, this.y - camY - 16, 20);
                                } else if(CellStore.readCell(this.level, 1) == 11) {
                                    graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(view.iconPathB), this.x - camX + 1, this.y - camY - 13, 20);
                                }
                            } else if(CellStore.readCell(this.level, 2) == 3 || CellStore.readCell(this.level, 2) == 7) {
                                if(CellStore.readCell(this.level, 1) == 12) {
                                    graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(view.iconPathD), this.x - camX, this.y - camY - 16, 20);
                                } else if(CellStore.readCell(this.level, 1) == 11) {
                                    graphics.drawImage(((Bootstrap) GameCanvas.scene).getImage(view.iconPathC), this.x - camX + 1, this.y - camY - 13, 20);
                                }
                            } else {
                                CellStore.readCell(this.level, 2);
                            }
                        }
                    } else if(this.isHero) {
                        this.bodySpriteAlt.setPosition(this.x - this.halfWidth - camX + this.offsetX, this.y - this.frameHeight - camY + this.offsetY);
                        this.bodySpriteAlt.paint(graphics);
                    }

                    // The hero bar also shows while the hero is engaged or its UnitState target
                    // slot is set.
                    if(this.isHero && (this.selected || this.hovered || this.state == 8 || this.hasTarget())) {
                        graphics.setColor(this.barColor);
                        graphics.fillRect(this.x - this.halfWidth - camX + this.barDrawX, this.y - this.frameHeight - camY + this.barDrawY, this.barFill, this.barThickness);
                    }
                } else {
                    // A dead hero in the death phase is drawn from bodySpriteAlt without the draw
                    // offsets. A dead board object in that phase draws only its damage images.
                    if(this.animPhase == 3) {
                        if(this.isHero) {
                            this.bodySpriteAlt.setPosition(this.x - this.halfWidth - camX, this.y - this.frameHeight - camY);
                            this.bodySpriteAlt.paint(graphics);
                        } else {
                            if(this.level < 2) {
                                this.paintEffect(graphics, 3, camX, camY);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    // Maps the angle towards the destination onto one of eight facings.
    private void updateDirection(int sx, int sy, int dx, int dy) {
        int deltaX = dx - sx;
        int deltaY = dy - sy;
        // With no offset the facing is left unchanged.
        if(deltaX == 0 && deltaY == 0) {
            return;
        }

        int angle;
        short dir;
        // The angle is split into 45-unit bands centred on multiples of 45. For example, 90 falls
        // in (67, 112] and gives 4, while anything at or below 22 or above 337 gives 2.
        if((angle = FixedMath.angle(FixedMath.toFixed(deltaY), FixedMath.toFixed(deltaX))) > 22 && angle <= 67) {
            dir = 3;
        } else if(angle > 67 && angle <= 112) {
            dir = 4;
        } else if(angle > 112 && angle <= 157) {
            dir = 5;
        } else if(angle > 157 && angle <= 202) {
            dir = 6;
        } else if(angle > 202 && angle <= 247) {
            dir = 7;
        } else if(angle > 247 && angle <= 292) {
            dir = 0;
        } else if(angle > 292 && angle <= 337) {
            dir = 1;
        } else {
            dir = 2;
        }

        // The frame sequence is reloaded only when the facing changes.
        if(dir != this.facing) {
            this.facing = dir;
            this.updateFrameSequence();
        }
    }

    /**
     * Outside state 8 the facing is set directly. While engaged, the requested facing is ignored
     * and the unit re-aims from its table position toward targetX and targetY.
     */
    public final void setDirection(byte dir) {
        if(this.facing != dir && this.state != 8) {
            this.facing = dir;
            this.updateFrameSequence();
            return;
        }

        if(this.state == 8) {
            this.updateDirection(this.getTargetX(), this.getTargetY(), this.targetX, this.targetY);
        }
    }
    /**
     * Follows a unit target. A hero target whose UnitState value 13 is 2 also shifts targetY by
     * that unit's offsetY. Indices outside the list other than -1, such as building slots, leave
     * targetX and targetY unchanged.
     */
    private void updateTargetPosition() {
        if(this.targetIndex > -1 && this.targetIndex < MapScreen.units.size()) {
            Unit target = (Unit) MapScreen.units.elementAt(this.targetIndex);
            short targetMode = 0;
            if(target.isHero) {
                targetMode = UnitState.getValue(target.level, 13);
            }

            int yShift = 0;
            if(targetMode == 2) {
                yShift = ((Unit) MapScreen.units.elementAt(this.targetIndex)).offsetY;
            }

            this.targetX = target.x;
            this.targetY = target.y + yShift;
            return;
        }

        if(this.targetIndex == -1) {
            this.targetY = 0;
            this.targetX = 0;
        }
    }

    public final Image getAvatarImage() { return ((Bootstrap) GameCanvas.scene).getImage(new StringBuffer("avatar").append(this.getFrameIndex()).toString()); }
    /**
     * Uses the rank count for 2 unless level is below SessionState.getSlotTotal(), in which case
     * it uses the rank count for 1. The rank found from that and UnitState value 0 names the icon.
     */
    public final Image getPortraitImage() {
        int rankCount = SessionState.getRankCount(2);
        if(this.level < SessionState.getSlotTotal()) {
            rankCount = SessionState.getRankCount(1);
        }

        int rank = UnitState.getRank(rankCount, UnitState.getValue(this.level, 0));
        return ((Bootstrap) GameCanvas.scene).getImage(new StringBuffer(String.valueOf(CommandPanel.iconPrefix)).append(rank).toString());
    }

    /**
     * True only between a setAttack or setDefense call and the next markIdle or spawn.
     */
    public final boolean isIdle() { return !this.idle; }
    public final void markIdle() { this.idle = true; }
    /**
     * Heroes read their name from UnitState object 1. Other units map cell 1 values 9 to 13 onto
     * string entries, 11 and 12 share an entry, and any other value gives null.
     */
    public final String getName() {
        if(this.isHero) {
            return (String) UnitState.getObject(this.level, 1);
        } else {
            switch(CellStore.readCell(this.level, 1)) {
                case 9: return StringTable.getString(48);
                case 10: return StringTable.getString(49);
                case 11: return StringTable.getString(50);
                case 12: return StringTable.getString(50);
                case 13: return StringTable.getString(51);
                default: return null;
            }
        }
    }
    /**
     * Heroes read their kind from UnitState and other units from cell 2. For heroes, isAlive reads
     * the same value.
     */
    private short getKind(int level) { return this.isHero ? UnitState.getValue(level, 16777222) : CellStore.readCell(level, 2); }
    private boolean hasTarget() { return UnitState.getValue(this.level, 16777223) != -1; }
    public static short getSlot(int level) { return UnitState.getValue(level, 16777225); }
    public final short getType(int level) { return this.isHero ? UnitState.getValue(level, 16777220) : CellStore.readCell(level, 0); }
    public final boolean isRanged() { return this.level > 1 && !this.isHero && (CellStore.readCell(this.level, 2) == 6 || CellStore.readCell(this.level, 2) == 7); }
    /**
     * Reports each change of a map object's cell 2 value once, then returns false until the value
     * changes again.
     */
    public final boolean kindChanged() {
        if(!this.isHero && this.level > 1 && this.lastKind != CellStore.readCell(this.level, 2)) {
            this.lastKind = CellStore.readCell(this.level, 2);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Heroes read their X from UnitState. Map objects read targetXs at level - 2, and board
     * objects read boardX at level.
     */
    public final short getTargetX() {
        if(this.isHero) {
            return UnitState.getValue(this.level, 16777216);
        } else {
            return (short)(this.level > 1 ? GameView.getInstance().targetXs[this.level + this.groundOffset] : GameView.getInstance().boardX[this.level]);
        }
    }
    public final short getTargetY() {
        if(this.isHero) {
            return UnitState.getValue(this.level, 16777217);
        } else {
            return (short)(this.level > 1 ? GameView.getInstance().targetYs[this.level + this.groundOffset] : GameView.getInstance().boardY[this.level]);
        }
    }

    public final int getAttack() { return UnitState.getValue(this.level, 16777218); }

    public final int getDefense() { return UnitState.getValue(this.level, 16777219); }

    public final int getLevel() { return this.level; }

    public final boolean isAlive() {
        if(this.isHero) {
            // A hero counts as alive only while that UnitState value is 4.
            return UnitState.getValue(this.level, 16777222) == 4;
        } else {
            return CellStore.isValid(this.level);
        }
    }
    public final short getFrameIndex() {
        if(this.isHero) {
            // Table values are 1-based, so a value of 0 gives -1, which the spawn branch treats as
            // no frame.
            return (short)(UnitState.getValue(this.level, 16777221) - 1);
        } else {
            return (short)(CellStore.readCell(this.level, 1) - 1);
        }
    }
    /**
     * Map objects report 0.
     */
    public final short getMaxHealth() {
        if(this.isHero) {
            return UnitState.getValue(this.level, 4);
        } else if(this.level > 1) {
            return 0;
        } else {
            return CellStore.getTableEntry(this.nearTower ? SessionState.getRankCount(this.level + 1) : SessionState.getRankBonus(this.level + 1), 0);
        }
    }
    public final short getHealth() { return this.isHero ? UnitState.getValue(this.level, 16777224) : CellStore.readCell(this.level, 3); }

    public final short getCost() { return UnitState.getValue(this.level, 11); }

    public final short getArmor() {
        if(this.isHero) {
            return UnitState.getValue(this.level, 10);
        } else {
            // Board objects read column 5 of their rank-count table row, and map objects report 0.
            return this.level != 0 && this.level != 1 ? 0 : CellStore.getTableEntry(SessionState.getRankCount(this.level + 1), 5);
        }
    }

    /**
     * Clears the idle flag. The value is cut to a short, so 40000 would be stored as -25536.
     */
    public final void setAttack(int values) {
        this.idle = false;
        UnitState.setValue(this.level, 16777218, (short) values);
    }

    public final void setDefense(int values) {
        this.idle = false;
        UnitState.setValue(this.level, 16777219, (short) values);
    }

    public final boolean isOnMap() { return !this.isHero && this.level > 1; }

    /**
     * Strict comparisons against the camera view widened by the hit margins. With cameraX 0 and
     * viewWidth 240, x must be between -32 and 272, exclusive.
     */
    public final boolean isOnScreen() {
        return this.x > GameView.cameraX - this.hitLeft
                && this.x < GameView.cameraX + GameView.getInstance().viewWidth + this.hitRight
                && this.y > GameView.cameraY - this.hitBottom
                && this.y < GameView.cameraY + GameView.getInstance().viewHeight + this.hitTop;
    }
}
