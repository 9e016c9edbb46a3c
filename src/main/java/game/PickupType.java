package game;

/**
 * Order matters: BreakoutGame.updateFrame applies the effect by ordinal.
 */
public enum PickupType {
    /**
     * New types go at the end so existing ordinals keep their effects; each label has at most four
     * characters to fit the capsule.
     */
    LONG("LONG PADDLE", "LONG", true),
    CATCH("CATCH", "CTCH", true),
    GUN("GUN", "GUN", true),
    LASER("LASER", "LASR", true),
    SPLIT("SPLIT", "x3", true),
    BOMB("BOMB", "BOMB", true),
    SLOW("SLOW", "SLOW", true),
    WRAP("WRAP", "WRAP", true),
    /**
     * The only harmful pickup, drawn red.
     */
    REVERSE("FLIP!", "FLIP", false),
    LIFE("EXTRA LIFE", "1UP", true);

    // Flashed on pickup.
    public final String displayName;
    // Drawn on the capsule.
    public final String label;
    // Blue capsule when it helps, red when it hurts.
    public final boolean positive;

    PickupType(String displayName, String label, boolean positive) {
        this.displayName = displayName;
        this.label = label;
        this.positive = positive;
    }
}
