package unnamed;

/**
 * Host of the skill level seek bar: the range of levels, their names and the level chosen.
 */
public interface SkillLevelCallback {

    /**
     * The seek bar spans getMinSkillLevel to getMaxSkillLevel.
     */
    int getMaxSkillLevel();

    int getMinSkillLevel();

    String describeSkillLevel(int level);

    boolean onSkillLevelChanged(int level);
}
