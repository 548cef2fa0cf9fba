// Stand-in for Palladium's AbilityBarRenderer: the ability list selected on the bar, whose
// abilities carry display names.
package net.threetag.palladium.client.screen;

import net.minecraft.class_2561;

public final class AbilityBarRenderer {
    private static AbilityList selected;

    private AbilityBarRenderer() {
    }

    public static AbilityList getSelectedList() {
        return selected;
    }

    /** Host side: the player picks a list on the bar. */
    public static void select(AbilityList list) {
        selected = list;
    }

    public static final class AbilityList {
        private final Ability[] abilities;

        public AbilityList(String... displayNames) {
            abilities = new Ability[displayNames.length];
            for (int i = 0; i < displayNames.length; i++) abilities[i] = new Ability(displayNames[i]);
        }

        public Ability[] getDisplayedAbilities() {
            return abilities;
        }
    }

    public static final class Ability {
        private final Configuration configuration;

        Ability(String displayName) {
            configuration = new Configuration(class_2561.method_30163(displayName));
        }

        public Configuration getConfiguration() {
            return configuration;
        }
    }

    public static final class Configuration {
        private final class_2561 displayName;

        Configuration(class_2561 displayName) {
            this.displayName = displayName;
        }

        public class_2561 getDisplayName() {
            return displayName;
        }
    }
}
