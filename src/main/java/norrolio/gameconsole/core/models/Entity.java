package norrolio.gameconsole.core.models;

/**
 * Base class for entities identified by a numeric ID.
 */
public abstract class Entity {

    /**
     * Defaults to 0 until setID is called.
     */
    private long mID;

    public long getID() {
        return mID;
    }

    public void setID(long ID) {
        this.mID = ID;
    }
}
