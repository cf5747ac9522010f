// Stand-in for the host mod's ability config (the mod is not served here).
package io.github.manasmods.tensura.config.ability;

/** Obtained through ConfigRegistry.getConfig(AbilityConfig.class); its fields may be changed. */
public class AbilityConfig {
    public LearningSection Learning = new LearningSection();

    public static class LearningSection {
        /** Points a skill needs to be learned: a learning instance starts at minus this mastery. */
        public double learningPointRequirement = 100D;
    }
}
