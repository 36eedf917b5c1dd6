/*
 * The codes run from 0 to 5 with no gaps, so a state can index an array of names, as
 * StartWallpaper does.
 */
package unnamed;

/**
 * The states of a CoinSprite.
 */
public final class MoneyState {
    public static final int WAIT = 0;
    public static final int FALL = 1;
    public static final int ALIVE = 2;
    public static final int COLLISION = 3;
    public static final int FADE_OUT = 4;
    public static final int VANISH = 5;
}
