/*
 * Mod entry point that only calls ClairsentienceNative.register at initialization.
 */
package com.obretia.clairsentience;

import net.fabricmc.api.ModInitializer;

public final class ClairsentienceNativeEntrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        ClairsentienceNative.register();
    }
}
