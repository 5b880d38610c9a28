/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a renderer is not
 * rebuilt here. It holds the members the game calls and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * JSR 184 also searches referenced objects.
     */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** Keyframe animation is not played by this stand-in; the time is only kept. */
    public int animate(int time) {
        return 0;
    }
}
