/*
 * Holds one preview's species, properties, ready flag, detail text and an untyped preview object.
 * Every method is synchronized on the instance, so an update or clear is never seen half done by
 * another thread. update normalizes strings so blank input is stored as null, and describe builds
 * a summary from the current values.
 */
package com.renbevio.pocketmorph;

import org.jetbrains.annotations.Nullable;

public final class VisualPreviewState {
    @Nullable
    private String species;
    @Nullable
    private String properties;
    private boolean ready;
    @Nullable
    private String detail;
    @Nullable
    private Object previewEntity;

    /**
     * Replaces all fields together; blank species, properties or detail are stored as null.
     */
    public synchronized void update(@Nullable String species, @Nullable String properties, boolean ready, @Nullable String detail, @Nullable Object previewEntity) {
        this.species = normalize(species);
        this.properties = normalize(properties);
        this.ready = ready;
        this.detail = normalize(detail);
        this.previewEntity = previewEntity;
    }

    public synchronized void clear() {
        this.species = null;
        this.properties = null;
        this.ready = false;
        this.detail = null;
        this.previewEntity = null;
    }

    public synchronized boolean ready() {
        return this.ready;
    }

    @Nullable
    public synchronized Object getPreviewEntity() {
        return this.previewEntity;
    }

    /**
     * With no species the result is "none" whatever the other fields hold. Example: species
     * "eevee", no properties, not ready and detail "x" gives "eevee (preview unavailable: x)".
     */
    public synchronized String describe() {
        if (species == null) {
            return "none";
        }
        String target = properties == null ? species : species + " " + properties;
        if (ready) {
            return target + " (preview ready)";
        }
        if (detail != null) {
            return target + " (preview unavailable: " + detail + ")";
        }
        return target + " (preview unavailable)";
    }

    /**
     * Trims the input; null or all-whitespace input becomes null.
     */
    @Nullable
    private static String normalize(@Nullable String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
