// Stand-in for Minecraft 1.21.1 class_1937 (World), intermediary names; an empty world holding what the host places.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import standin.Console;

public abstract class class_1937 implements class_1922 {
    private static final class_5321<class_1937> OVERWORLD =
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60655("minecraft", "dimension")),
                    class_2960.method_60655("minecraft", "overworld"));

    final List<class_1297> entities = new ArrayList<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_3610> fluids = new HashMap<>();
    private final boolean client;
    private long time;

    protected class_1937(boolean client) {
        this.client = client;
    }

    public abstract MinecraftServer method_8503();

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.state);
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return fluids.getOrDefault(pos, class_3611.EMPTY.state);
    }

    public void standinSetBlock(class_2338 pos, class_2248 block) {
        if (block == class_2246.field_10124) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, block.state);
        }
    }

    public void standinSetFluid(class_2338 pos, class_3611 fluid) {
        if (fluid == class_3611.EMPTY) {
            fluids.remove(pos);
        } else {
            fluids.put(pos, fluid.state);
        }
    }

    public void standinTick() {
        time++;
        entities.removeIf(class_1297::method_31481);
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity != except && entity.method_5829().method_994(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    public class_1657 method_18470(UUID uuid) {
        for (class_1297 entity : entities) {
            if (entity instanceof class_1657 player && player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public boolean method_8649(class_1297 entity) {
        // Duplicates are detected by object identity here. Minecraft's server world refuses any
        // entity whose UUID is already loaded.
        return !entities.contains(entity) && entities.add(entity);
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category,
                            float volume, float pitch, boolean useDistance) {
        Console.print("sound", String.format(Locale.ROOT, "%s at %.1f %.1f %.1f volume %.2f pitch %.2f",
                sound.method_14833(), x, y, z, volume, pitch));
    }

    public long method_8510() {
        return time;
    }

    public boolean method_8608() {
        return client;
    }

    public class_5321<class_1937> method_27983() {
        // Every world in this stub reports the overworld key. Minecraft returns the key of the
        // dimension the world belongs to.
        return OVERWORLD;
    }
}
