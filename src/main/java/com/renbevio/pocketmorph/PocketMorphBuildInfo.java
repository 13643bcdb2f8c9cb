/*
 * Reads a properties resource once when the class loads and exposes build details as constants.
 * Each constant falls back to a default when its key is missing, blank or still an unexpanded
 * ${...} placeholder. DISPLAY_NAME joins the label and the name.
 */
package com.renbevio.pocketmorph;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PocketMorphBuildInfo {
    private static final String RESOURCE = "/pocketmorph-build.properties";
    /**
     * Must stay above the constants: static fields initialise in order, so moving it lower would
     * leave value() reading a null VALUES.
     */
    private static final Properties VALUES = load();

    public static final String VERSION = value("version", "unknown");
    /**
     * Falls back to the resolved VERSION rather than to a fixed string.
     */
    public static final String BUILD_LABEL = value("buildLabel", VERSION);
    public static final String BUILD_NAME = value("buildName", "unspecified");
    public static final String RELEASE_CHANNEL = value("releaseChannel", "unknown");
    public static final String DISPLAY_NAME = BUILD_LABEL + " " + BUILD_NAME;

    private PocketMorphBuildInfo() {
    }

    /**
     * A missing resource or an IOException yields empty properties, so every constant takes its
     * fallback.
     */
    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream stream = PocketMorphBuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (IOException ignored) {
        }
        return properties;
    }

    private static String value(String key, String fallback) {
        String value = VALUES.getProperty(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String cleaned = value.trim();
        // For example, a raw value of ${version} left unexpanded returns the fallback rather than
        // the placeholder text.
        if (cleaned.startsWith("${") && cleaned.endsWith("}")) {
            return fallback;
        }
        return cleaned;
    }
}
