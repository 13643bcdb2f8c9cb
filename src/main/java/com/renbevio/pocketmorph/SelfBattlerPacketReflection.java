/*
 * Reads values from packet objects by calling public no-argument methods by name through
 * reflection. Each public getter wraps invokeNoArg and turns a missing method, a failure or a
 * wrong type into null, or into the fallback given by the caller.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflection helpers for reading values from packet objects.
 */
public final class SelfBattlerPacketReflection {
    private SelfBattlerPacketReflection() {
    }

    public static UUID uuidGetter(Object target, String getterName) {
        Object value = invokeNoArg(target, getterName);
        return value instanceof UUID uuid ? uuid : null;
    }

    /**
     * A non-numeric result gives the fallback; any Number is narrowed with intValue.
     */
    public static int intGetter(Object target, String getterName, int fallback) {
        Object value = invokeNoArg(target, getterName);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return fallback;
    }

    public static Object objectGetter(Object target, String getterName) {
        return invokeNoArg(target, getterName);
    }

    /**
     * Tries getFirst and then component1, accepting whichever returns a UUID.
     */
    public static UUID firstUuidFromPair(Object pair) {
        if (pair == null) {
            return null;
        }
        Object first = invokeNoArg(pair, "getFirst");
        if (!(first instanceof UUID)) {
            first = invokeNoArg(pair, "component1");
        }
        return first instanceof UUID uuid ? uuid : null;
    }

    private static Object invokeNoArg(Object target, String name) {
        if (target == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(name);
            // setAccessible is called before invoking; any failure, including an exception thrown
            // by the target, gives null.
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
