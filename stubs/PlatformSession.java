/*
 * Stand-in for the online community and advertising platform that the game links to. The
 * service can't be had here, so this session is never linked and never asks to show itself:
 * trigger answers false, update closes the platform screen at once, and the menu label is null.
 */
import javax.microedition.lcdui.Graphics;

public final class PlatformSession {
    /** What update answers when the platform screen closes without a link. */
    public static final int CLOSED = 1;

    /** Asks whether the platform wants its screen at the game event n; it never does. */
    public boolean trigger(int event) {
        return false;
    }

    public int getState() {
        return 0;
    }

    public String getMenuLabel() {
        return null;
    }

    /** The platform screen, shown only when the service asks, which this one never does. */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    public void handleKey(int key, int type) {
    }

    public int update(int elapsed) {
        return CLOSED;
    }

    /** Called after a language change; this stand-in shows no texts of its own. */
    public void reload() {
    }
}
