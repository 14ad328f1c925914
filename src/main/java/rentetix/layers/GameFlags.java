package rentetix.layers;

/**
 * Holds a global flag about the state of the game: whether the player has the weapon.
 */
public final class GameFlags {

    /**
     * Static, so one value is shared by the whole game. It starts false.
     */
    public static boolean hasWeapon = false;
}
