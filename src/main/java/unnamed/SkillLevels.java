package unnamed;

/**
 * The engine strength levels a game offers: their range, their names and the change of level.
 */
public interface SkillLevels {

    /**
     * The name of a level, shown to the user when it is chosen.
     */
    String describeLevel(int strengthLevel);

    int getMinStrength();

    int getMaxStrength();

    /**
     * Returns whether the engine was restarted with the new level.
     */
    boolean onStrengthChanged(int strengthLevel);
}
