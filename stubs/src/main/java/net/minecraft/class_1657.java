// Stand-in for Minecraft 1.21.1 class_1657 (PlayerEntity), intermediary names; profile, game mode, abilities, attack, reach.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import standin.Console;

public abstract class class_1657 extends class_1309 {
    private static final class_4048 CROUCHING_DIMENSIONS = new class_4048(0.6F, 1.5F, 1.27F);
    private static final class_4048 SWIMMING_DIMENSIONS = new class_4048(0.6F, 0.6F, 0.4F);
    private static final float ATTACK_DAMAGE = 1.0F;

    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661();
    private String gameMode = "survival";

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        this.uuid = profile.getId();
        method_5996(class_5134.field_23719).method_6192(0.1);
    }

    @Override
    public void method_5773() {
        method_24830(!method_37908().method_8320(class_2338.method_49637(method_23317(), method_23318() - 0.2, method_23321()))
                .method_27852(class_2246.field_10124));
        super.method_5773();
        field_6241 = method_36454();
        if (!method_6113() && !method_6128()) {
            method_18380(method_5681() ? class_4050.field_18079
                    : method_5715() && !abilities.field_7479 ? class_4050.field_18081 : class_4050.field_18076);
        }
    }

    @Override
    protected class_4048 method_55694(class_4050 pose) {
        return switch (pose) {
            case field_18081 -> CROUCHING_DIMENSIONS;
            case field_18079, field_18077 -> SWIMMING_DIMENSIONS;
            default -> super.method_55694(pose);
        };
    }

    // Host: "survival", "creative", "adventure" or "spectator"; abilities follow as in the real game.
    public void setGameMode(String mode) {
        gameMode = mode;
        abilities.field_7477 = mode.equals("creative");
        abilities.field_7478 = abilities.field_7477 || mode.equals("spectator");
        abilities.field_7479 = mode.equals("spectator") || abilities.field_7479 && abilities.field_7478;
        invulnerable = abilities.field_7478;
    }

    public boolean method_7337() {
        return gameMode.equals("creative");
    }

    @Override
    public boolean method_7325() {
        return gameMode.equals("spectator");
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    @Override
    public class_3419 method_5634() {
        return class_3419.field_15248;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        Console.print((overlay ? "overlay " : "chat ") + profile.getName(), message.getString());
    }

    // The host carries abilities to the client player when it syncs players.
    public void method_7355() {
    }

    public void method_7324(class_1297 target) {
        // This stub deals a fixed 1.0 damage with a fresh source. Minecraft derives attack damage
        // from attributes, attack cooldown, criticals and enchantments, and also applies
        // knockback.
        target.method_5643(new class_1282(), ATTACK_DAMAGE);
    }

    public double method_55754() {
        // The range here is fixed by game mode. Minecraft reads the block interaction range
        // attribute, so modifiers on that attribute have no effect in this stub.
        return method_7337() ? 5.0 : 4.5;
    }

    public boolean method_56093(class_2338 pos, double additionalRange) {
        class_243 eye = method_33571();
        double dx = outside(eye.field_1352, pos.method_10263());
        double dy = outside(eye.field_1351, pos.method_10264());
        double dz = outside(eye.field_1350, pos.method_10260());
        double range = method_55754() + additionalRange;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    private static double outside(double value, int blockMin) {
        return Math.max(Math.max(blockMin - value, value - blockMin - 1.0), 0.0);
    }

    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) {
            return null;
        }
        // This stub ignores retainOwnership, adds no random spread and sets no pickup delay.
        // Minecraft's drop does all three.
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.method_18799(method_5828(1.0F).method_1021(0.3));
        method_37908().method_8649(item);
        return item;
    }
}
