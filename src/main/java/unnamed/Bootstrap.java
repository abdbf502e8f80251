/*
 * Sets up the text colour tags and routes numeric state codes to screen modules, and loads and
 * caches images from resource paths. update() registers the tags and then sends state -10 through
 * notifyState. notifyState keeps one module per key in the inherited cache and builds it on first
 * use. The input switch and the listener switch share that cache, so one TitleScreen, MapScreen or
 * CampaignScreen object can serve both roles. getImage and loadImage place relative names under
 * "/res/" and store each result in imageCache, keyed by the caller's own path. removeImage evicts
 * entries from that cache.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Bootstrap extends core.AbstractScreen {
    /**
     * Keys are the path as passed in, not the resolved resource name, so "hud" and "/res/hud.png"
     * are cached as separate entries.
     */
    public Hashtable imageCache = new Hashtable();
    /**
     * Scratch slot that getImage and loadImage overwrite on every call; it is null after a failed
     * load.
     */
    private Image currentImage;

    /**
     * The tags are registered before the state is dispatched, so the screen chosen for state -10
     * (TitleScreen for both roles) starts with them in place.
     */
    protected final void update() {
        resetRowCount(6);
        Integer white = core.TextLayout.makeColor(0, 0, 0xffffff);
        Integer blue = core.TextLayout.makeColor(0, 0, 0xfffffccc);
        Integer red = core.TextLayout.makeColor(0, 0, 0xffff3333);
        Integer yellow = core.TextLayout.makeColor(0, 0, 0xffffee55);

        // The default tag names the white entry registered just below.
        core.TextLayout.defaultTag = "<1w>";
        core.TextLayout.getInstance().putTag("<1w>", white);
        core.TextLayout.getInstance().putTag("<1b>", blue);
        core.TextLayout.getInstance().putTag("<1r>", red);
        core.TextLayout.getInstance().putTag("<1y>", yellow);

        ((Bootstrap) core.GameCanvas.scene).notifyState((byte) -10);
    }

    /**
     * Synchronized, so the check-then-put on each cache key cannot create two modules for one key.
     * Codes matched by no case in the first switch leave next false, so neither setNextState nor
     * setNextListener runs. The two switches do not map states the same way. For example, 8–14 and
     * 31–36 get GameFlow for input but CampaignScreen as listener, 3 gets MapScreen for input but
     * CampaignScreen as listener, and 26 and 39 get CampaignScreen for input but a null listener.
     */
    public final synchronized void notifyState(byte state) {
        boolean next = false;
        core.InputCheck impl;
        // pick the module that handles input for the state
        switch (state) {
            case -30:
            case -20:
            case -10:
            case 0:
            case 57:
                // The cached object is cast to InputCheck here and to MenuListener in the second
                // switch, so whatever is stored under a key must implement both.
                if ((impl = (core.InputCheck) this.cache.get("ModuleSplash")) == null) {
                    impl = new TitleScreen();
                    this.cache.put("ModuleSplash", impl);
                }
                // The input module is set before the listener, and the listener step only runs
                // when this switch matched.
                setNextState(state, impl);
                next = true;
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            case 41:
            case 42:
            case 45:
            case 48:
            case 54:
            case 58:
                if ((impl = (core.InputCheck) this.cache.get("ModuleGame")) == null) {
                    impl = new MapScreen();
                    this.cache.put("ModuleGame", impl);
                }
                setNextState(state, impl);
                next = true;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                if ((impl = (core.InputCheck) this.cache.get("ModuleGameLoading")) == null) {
                    impl = new GameFlow();
                    this.cache.put("ModuleGameLoading", impl);
                }
                setNextState(state, impl);
                next = true;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 37:
            case 38:
            case 39:
            case 40:
            case 43:
            case 44:
            case 46:
            case 47:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 55:
            case 56:
                if ((impl = (core.InputCheck) this.cache.get("ModuleMenu240x320")) == null) {
                    impl = new CampaignScreen();
                    this.cache.put("ModuleMenu240x320", impl);
                }
                setNextState(state, impl);
                next = true;
                break;
        }
        // Reached only for codes the first switch recognised.
        if (next) {
            core.MenuListener listener;
            // pick the module that listens for the state
            switch (state) {
                case -30:
                case -20:
                case -10:
                case 0:
                case 57:
                    if ((listener = (core.MenuListener) this.cache.get("ModuleSplash")) == null) {
                        listener = new TitleScreen();
                        this.cache.put("ModuleSplash", listener);
                    }
                    setNextListener(listener);
                    break;
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 40:
                case 43:
                case 44:
                case 46:
                case 47:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 55:
                case 56:
                    if ((listener = (core.MenuListener) this.cache.get("ModuleMenu240x320")) == null) {
                        listener = new CampaignScreen();
                        this.cache.put("ModuleMenu240x320", listener);
                    }
                    setNextListener(listener);
                    break;
                case 5:
                case 6:
                case 7:
                case 41:
                case 42:
                case 45:
                case 48:
                case 54:
                case 58:
                    if ((listener = (core.MenuListener) this.cache.get("ModuleGame")) == null) {
                        listener = new MapScreen();
                        this.cache.put("ModuleGame", listener);
                    }
                    setNextListener(listener);
                    break;
                // Recognised codes with no listener entry (26 and 39) clear the listener rather
                // than keeping the previous one.
                default:
                    setNextListener((core.MenuListener) null);
                    break;
            }
        }
    }


    /**
     * A cache hit returns at once. On a miss the path is resolved: a name without a leading slash
     * gets "/res/" (for example "hud" becomes "/res/hud.png"), "/ui/a" becomes "/res/ui/a.png",
     * and paths already under "/res/" are kept. On any exception the trace is printed, nothing is
     * cached and null is returned, so a later call tries the load again.
     */
    public final Image getImage(String path) {
        this.currentImage = ((Image) this.imageCache.get(path));
        if (this.currentImage == null) {
            StringBuffer stringBuffer = new StringBuffer();
            try {
                if (!path.startsWith("/res/")) {
                    if (path.startsWith("/res")) {
                        stringBuffer.append("/");
                    } else if (path.startsWith("/")) {
                        stringBuffer.append("/res");
                    } else {
                        stringBuffer.append("/res/");
                    }
                }
                stringBuffer.append(path);
                // ".pal" files go through ImageLoader without a ".png" suffix; all other files get
                // ".png" unless they already end with it.
                if (path.endsWith(".pal")) {
                    this.currentImage = ImageLoader.loadImage(stringBuffer.toString());
                } else {
                    if (!path.endsWith(".png")) {
                        stringBuffer.append(".png");
                    }
                    this.currentImage = Image.createImage(stringBuffer.toString());
                }
                this.imageCache.put(path, this.currentImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.currentImage;
    }

    /**
     * A null path empties the whole cache; otherwise only that key is removed.
     */
    public final void removeImage(String path) {
        if (path == null) {
            this.imageCache.clear();
        } else {
            this.imageCache.remove(path);
        }
    }

    /**
     * Always reloads and replaces any cached entry, with no cache check. It appends ".png" without
     * first checking the ending, unlike getImage. Nothing is returned; callers read the result
     * from the cache.
     */
    public final void loadImage(String path) {
        StringBuffer stringBuffer = new StringBuffer();
        this.currentImage = null;
        try {
            if (!path.startsWith("/res/")) {
                if (path.startsWith("/res")) {
                    stringBuffer.append("/");
                } else if (path.startsWith("/")) {
                    stringBuffer.append("/res");
                } else {
                    stringBuffer.append("/res/");
                }
            }
            stringBuffer.append(path).append(".png");
            this.currentImage = Image.createImage(stringBuffer.toString());
            this.imageCache.put(path, this.currentImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
