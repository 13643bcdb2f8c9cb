// Stand-in for Minecraft 1.21.1 class_1811 (RangedWeaponItem), intermediary names; fires a projectile from the eyes.
package net.minecraft;

public class class_1811 extends class_1792 {
    // Host: the shooter releases the weapon; the projectile is created, aimed and spawned.
    public class_1676 shoot(class_1937 world, class_1309 shooter, class_1799 weaponStack, class_1799 projectileStack) {
        class_1676 projectile = method_57344(world, shooter, weaponStack, projectileStack, false);
        projectile.method_18799(shooter.method_5828(1.0F).method_1021(3.0));
        world.method_8649(projectile);
        return projectile;
    }

    protected class_1676 method_57344(class_1937 world, class_1309 shooter, class_1799 weaponStack,
                                      class_1799 projectileStack, boolean critical) {
        class_1676 projectile = new class_1676(class_1299.field_6122, world);
        projectile.method_5814(shooter.method_23317(), shooter.method_23320() - 0.1, shooter.method_23321());
        return projectile;
    }
}
