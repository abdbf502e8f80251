/*
 * Draws the on-map pointer in one of several looks picked by a shared byte state, keeping its data
 * static so every caller works on the same cursor. The static initializer loads the pointer images
 * and builds an 18x18 animated sprite. setPosition places that sprite so the given point sits at
 * its centre. setState, and the end of the click animation, mark the covering map tiles for redraw
 * through GameView. paint runs each frame, chooses the image for the current state and steps the
 * click animation until it wraps back to the default look.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Cursor
{
    /**
     * Half of the 18-pixel sprite frame: adding it to the sprite's top-left gives back the pointer
     * position, and it puts the collision box in the middle.
     */
    public final static int CURSOR_HCENTER = 9;
    public final static int CURSOR_VCENTER = 9;
    public final static byte CURSOR_DEFAULT  = 0;
    public final static byte CURSOR_HOSTILE  = 1;
    public final static byte CURSOR_FRIENDLY = 2;
    public final static byte CURSOR_BLANK    = 3;
    public final static byte CURSOR_IDLE     = 4;
    public final static byte CURSOR_CLICK    = 5;
    public final static byte CURSOR_ADD      = 6;

    /**
     * Holds one of the CURSOR_ values above, or 7 and 8 for the extended looks handled in paint;
     * it starts at CURSOR_DEFAULT.
     */
    private static byte state;
    /**
     * Set by startClick and cleared by stopClick or when the click animation wraps. While it is
     * set, the plain look uses the hostile image.
     */
    public boolean clicking = false;
    public static int idleCounter = 0;
    public static int clickCounter = 0;
    public static int frameDelay = 30;
    public static Sprite sprite;
    public static int posX;
    public static int posY;
    public static Cursor instance;
    private static Image imgIdle;
    private static Image imgFriend;
    private static Image imgHostile;
    private static Image imgClickAni;
    private static Image imgClickAmAni;
    private static Image imgAdd;
    private static Image imgExFriend;
    private static Image imgExHostile;
    public static int hitWidth = 2;
    public static int hitHeight = 2;
    public static int idleLimit = 10;

    static
    {
        instance = new Cursor();
        try
        {
            imgIdle      = MapScreen.game.getImage("c_idle");
            imgFriend    = MapScreen.game.getImage("c_frn");
            imgHostile   = MapScreen.game.getImage("c_hos");
            imgExFriend  = MapScreen.game.getImage("c_exfrn");
            imgExHostile = MapScreen.game.getImage("c_exhos");
            imgClickAni = MapScreen.game.getImage("c_click_ani");
            imgClickAmAni = MapScreen.game.getImage("c_click_am_ani");
            imgAdd      = MapScreen.game.getImage("c_add");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The 2x2 collision box at offset 9,9 makes hit tests use only the pointer's centre.
        sprite = new Sprite(imgClickAni, 18, 18);
        sprite.defineCollisionRectangle(CURSOR_HCENTER, CURSOR_VCENTER,
                hitWidth, hitHeight);
        state = 0;
    }

    public static void resetCounter()
    {
        // Only a positive count is cleared; zero or a negative value is left as it is.
        if (clickCounter > 0)
        {
            clickCounter = 0;
        }
    }

    public static void setState(byte newState)
    {
        // A redraw is requested only when the state really changes. Shifting right by 4 gives
        // 16-pixel tiles, so cursorX 37 and cursorY 70 invalidate tiles 2..3 across and 4..5 down.
        if (Cursor.state != newState)
        {
            Cursor.state = newState;
            GameView.getInstance().invalidate(GameView.cursorX >> 4,
                    GameView.cursorY >> 4, (GameView.cursorX >> 4) + 1, (GameView.cursorY >> 4) + 1);
        }
    }

    public static boolean isFinished(short x)
    {
        // Returns true only while the click animation is running; the argument is not read.
        if(state == CURSOR_CLICK)
            return true;
        else
            return false;
    }

    public final void paint(Graphics g)
    {
        switch (state)
        {
            case CURSOR_DEFAULT:
                break;

            case CURSOR_HOSTILE:
                g.drawImage(imgHostile, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            case CURSOR_FRIENDLY:
                g.drawImage(imgFriend, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            case CURSOR_BLANK:
                g.drawImage(imgIdle, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            case CURSOR_IDLE:
                g.drawImage(imgIdle,  sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgAdd,  sprite.getX() + CURSOR_HCENTER + 11, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            // Each paint shows one frame and then advances. Sprite.nextFrame wraps to frame 0
            // after the last frame, which ends the animation, puts the normal sheet back if a
            // click was held and returns to the default state. The invalidated range also reaches
            // one tile up and left of the cursor.
            case CURSOR_CLICK:
                sprite.paint(g);
                sprite.nextFrame();
                if(sprite.getFrame() == 0)
                {
                    if(clicking)
                    {
                        sprite.setImage(imgClickAni, 18, 18);
                        sprite.setFrame(0);
                        clicking = false;
                    }
                    state = CURSOR_DEFAULT;
                    GameView.getInstance().invalidate((GameView.cursorX >> 4) - 1,
                            (GameView.cursorY >> 4) - 1, (GameView.cursorX >> 4) + 1, (GameView.cursorY >> 4) + 1);
                }
                break;

            case CURSOR_ADD:
                g.drawImage(imgIdle, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imgAdd,  sprite.getX() + CURSOR_HCENTER + 11, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            case 7: //friendly extended
                g.drawImage(imgExFriend, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            case 8: //hostile extended
                g.drawImage(imgExHostile, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
                return;

            default:
                return;
        }

        // the default and click states also draw the plain cursor
        if (clicking)
        {
            g.drawImage(imgHostile, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawImage(imgIdle, sprite.getX() + CURSOR_HCENTER, sprite.getY() + CURSOR_VCENTER, Graphics.TOP | Graphics.LEFT);
    }

    public final void startClick()
    {
        // Switching to the alternate sheet and resetting to frame 0 restarts the click animation
        // from its first frame.
        sprite.setImage(imgClickAmAni, 18, 18);
        sprite.setFrame(0);
        clicking = true;
    }

    public final void stopClick()
    {
        sprite.setImage(imgClickAni, 18, 18);
        sprite.setFrame(0);
        clicking = false;
    }
    
    public static void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        // The sprite's top-left is offset by half a frame, so a point at 100,50 puts the sprite at
        // 91,41; paint adds the 9 back when drawing.
        sprite.setPosition(x - CURSOR_HCENTER, y - CURSOR_VCENTER);
    }
}
