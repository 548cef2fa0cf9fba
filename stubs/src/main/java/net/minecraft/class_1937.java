// Stand-in for Minecraft's World (class_1937): block states, block entities and entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public class class_1937 {
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    protected final List<class_1297> entities = new CopyOnWriteArrayList<>();

    public class_1937(MinecraftServer server, class_2960 id) {
        this.server = server;
        this.key = new class_5321<>(id);
    }

    public class_2680 method_8320(class_2338 pos) {
        // Any unset position reads as air and there is no height limit here, unlike Minecraft,
        // which gives void air outside the build height.
        return blocks.getOrDefault(pos, class_2680.AIR);
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity != except && entity.box().intersects(box) && predicate.test(entity)) out.add(entity);
        }
        return out;
    }

    /** Air removes the block; a null block entity removes the old one. */
    public void setBlock(class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (blockEntity == null) blockEntities.remove(pos);
        else blockEntities.put(pos, blockEntity);
    }

    public <T extends class_1297> T spawn(T entity, double x, double y, double z) {
        entity.method_5814(x, y, z);
        entities.add(entity);
        return entity;
    }

    public void remove(class_1297 entity) {
        entities.remove(entity);
    }
}
