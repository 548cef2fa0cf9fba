/*
 * Renders villagers with the Golden Touch layers. The constructor replaces each class_3885 entry
 * in the feature list field_4738 with a GoldenTouchVillagerClothingFeature that wraps it, then
 * appends one GoldenTouchUniversalFeatureRenderer. Each method_4151 call first sets the visibility
 * of the model's head/hat and hat/hat_rim parts from GoldenTouchClientState, then returns the
 * parent's result. The parts hidden for a villager in progress stay hidden until a later call
 * shows them again. The static flags let each log message print at most once per class load.
 */
package com.obretia.client.render;

import com.obretia.client.GoldenTouchClientState;

import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_3885;
import net.minecraft.class_3887;
import net.minecraft.class_5617;
import net.minecraft.class_630;
import net.minecraft.class_963;

public final class NmsVillagerRenderer extends class_963 {
    /**
     * These are one-shot log guards. Each flag is set the first time its message prints and is
     * never cleared.
     */
    private static boolean loggedConstructed;
    private static boolean loggedTextureHook;
    private static boolean loggedHatPartsHidden;
    private static boolean loggedHatPartsRestored;
    private static boolean loggedFeatureWrapped;
    private static boolean loggedHatPartFailure;
    private static boolean loggedProgressiveAttached;

    public NmsVillagerRenderer(class_5617.class_5618 context) {
        super(context);
        int wrapped = 0;
        // Replace the vanilla clothing layers with Golden Touch aware wrappers.
        for (int index = 0; index < this.field_4738.size(); index++) {
            // Only class_3885 entries are replaced. They are replaced in place, so each keeps its
            // position in the list, and the wrapper is given the original feature.
            class_3887 feature = this.field_4738.get(index);
            if (feature instanceof class_3885) {
                this.field_4738.set(index, new GoldenTouchVillagerClothingFeature(this, feature));
                wrapped++;
            }
        }
        // This is added after the loop, so the universal layer is not itself tested or wrapped,
        // and it sits last in the list.
        this.field_4738.add(new GoldenTouchUniversalFeatureRenderer(this));
        if (!loggedConstructed) {
            loggedConstructed = true;
            System.out.println("[NMS Golden Touch] v337 DIRECT villager renderer constructed.");
        }
        if (!loggedFeatureWrapped) {
            loggedFeatureWrapped = true;
            System.out.println("[NMS Golden Touch] v337 wrapped villager clothing feature(s) in constructor: " + wrapped + ".");
        }
        if (!loggedProgressiveAttached) {
            loggedProgressiveAttached = true;
            System.out.println("[NMS Golden Touch] v337 smooth frames 1..25 attached directly to villager renderer.");
        }
    }

    /**
     * Looks up the child "head" and then its child "hat" on the model from method_4038. A failure
     * anywhere in that lookup lands in the outer catch, which logs once and leaves visibility
     * unchanged.
     */
    private void setOnlyHatPartsVisible(boolean visible) {
        try {
            class_630 hat = this.method_4038()
                    .method_32008().method_32086("head").method_32086("hat");
            hat.field_3665 = visible;
            // hat_rim is optional. A failure here is swallowed, so the hat's own setting above
            // still holds.
            try {
                hat.method_32086("hat_rim").field_3665 = visible;
            } catch (Throwable ignored) {
            }
            if (!visible && !loggedHatPartsHidden) {
                loggedHatPartsHidden = true;
                System.out.println("[NMS Golden Touch] v337 hid ONLY villager hat/hat_rim during gold coating; head remains visible.");
            }
            // The restore message needs an earlier hide message, so visible=true calls before any
            // coating do not log a restore.
            if (visible && loggedHatPartsHidden && !loggedHatPartsRestored) {
                loggedHatPartsRestored = true;
                System.out.println("[NMS Golden Touch] v337 restored villager hat/hat_rim after Golden Touch.");
            }
        } catch (Throwable throwable) {
            if (!loggedHatPartFailure) {
                loggedHatPartFailure = true;
                System.out.println("[NMS Golden Touch] v337 could not resolve villager hat ModelParts: "
                        + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        }
    }

    @Override
    public class_2960 method_4151(class_1646 villager) {
        if (!loggedTextureHook) {
            loggedTextureHook = true;
            System.out.println("[NMS Golden Touch] v337 VillagerEntityRenderer#getTexture hook is executing.");
        }
        // Any progress above 0.001 hides the hats. For example, 0.5 gives visible=false, while 0
        // or 0.0005 gives visible=true and shows them again.
        setOnlyHatPartsVisible(!(GoldenTouchClientState.getVisualProgress(villager) > 0.001F));
        return super.method_4151(villager);
    }
}
