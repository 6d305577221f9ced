/**
 * One thing on the stage: the player, an enemy, a boss, a bomb, fire, an obstacle, the door or an
 * item. posX is the centre of the sprite; posY its bottom for walkers and its top for the rest.
 */
public class Sprite {
    /**
     * The kind, which is also the sheet index in GameCanvas.sprites.
     */
    public int type;
    public int posX;
    public int posY;
    /**
     * The direction of a walker (0 up, 1 down, 2 left, 3 right), the item number of an item, or
     * the blast a fire belongs to.
     */
    public int arg;
    /**
     * 2 makes an enemy wait in place.
     */
    public int state;
    /**
     * Counts up: the fuse of a bomb and the life of fire in ms, the player's protection in
     * frames, and for a boss the last blast that hit it.
     */
    public int timer;
    /**
     * Pixels left of the step to the next tile.
     */
    public int steps;
    /**
     * Blasts a boss has taken.
     */
    public int hits;
    public boolean showOverlay;
    public boolean hasShield;
    public boolean revived;
}
