// Stand-in for Minecraft 1.21.1 class_6880 (RegistryEntry), intermediary names; a direct entry holding its value.
package net.minecraft;

@FunctionalInterface
public interface class_6880<T> {
    T comp_349();

    static <T> class_6880<T> method_40223(T value) {
        return () -> value;
    }
}
