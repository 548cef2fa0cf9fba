// Stand-in for Minecraft's BlockEntity (class_2586), with a container kind (chests, barrels).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no position, type or state, unlike Minecraft's block entity.
 */
public class class_2586 {
    public static class Container extends class_2586 implements class_1263 {
        private final List<class_1799> slots = new ArrayList<>();

        public Container(int size) {
            for (int i = 0; i < size; i++) slots.add(class_1799.empty());
        }

        @Override public int method_5439() {
            return slots.size();
        }

        @Override public class_1799 method_5438(int slot) {
            return slots.get(slot);
        }

        public void setStack(int slot, class_1799 stack) {
            slots.set(slot, stack);
        }
    }
}
