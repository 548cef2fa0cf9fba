// Stand-in for Palladium's PalladiumKeyMappings: which ability keys are held, all released at start.
package net.threetag.palladium.client;

public final class PalladiumKeyMappings {
    public static final Boolean[] ABILITY_KEYS_PRESSED = {false, false, false, false, false};

    private PalladiumKeyMappings() {
    }
}
