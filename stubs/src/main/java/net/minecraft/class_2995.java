// Stand-in for Minecraft's ServerScoreboard (class_2995): objectives by name, and each holder's
// score in them, made on first access.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2995 {
    private final Map<String, class_266> objectives = new LinkedHashMap<>();
    private final Map<class_266, Map<String, class_267>> scores = new HashMap<>();

    public class_266 method_1170(String name) {
        return objectives.get(name);
    }

    public boolean method_1183(String holder, class_266 objective) {
        Map<String, class_267> holders = scores.get(objective);
        return holders != null && holders.containsKey(holder);
    }

    public class_267 method_1180(String holder, class_266 objective) {
        return scores.computeIfAbsent(objective, o -> new HashMap<>()).computeIfAbsent(holder, h -> new class_267());
    }

    /** False when an objective of that name already exists. */
    public boolean addObjective(String name, String criterion) {
        if (objectives.containsKey(name)) return false;
        objectives.put(name, new class_266(name));
        return true;
    }
}
