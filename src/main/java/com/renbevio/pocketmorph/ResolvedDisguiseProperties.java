/*
 * Parses a whitespace-separated property string into the disguise values the mod reads. Shiny and
 * scale are scanned here, while level, gender, form and cosmetic item come from other resolvers.
 */
package com.renbevio.pocketmorph;

import org.jetbrains.annotations.Nullable;

public record ResolvedDisguiseProperties(boolean shiny, @Nullable Integer level, @Nullable Float scale,
        @Nullable String gender, @Nullable String form, @Nullable String cosmeticItem) {
    public static ResolvedDisguiseProperties from(@Nullable String properties) {
        boolean shiny = false;
        Float scale = null;
        if (properties != null && !properties.isBlank()) {
            // "shiny" must be a whole token (any case), so "shiny=false" leaves shiny off. The
            // first scale=... token wins and later ones are skipped; eq > 0 rejects a token such
            // as "=2" that has no key.
            for (String token : properties.trim().split("\\s+")) {
                int eq = token.indexOf('=');
                if (token.equalsIgnoreCase("shiny")) {
                    shiny = true;
                } else if (scale == null && eq > 0 && token.substring(0, eq).equalsIgnoreCase("scale")) {
                    scale = parseScale(token.substring(eq + 1));
                }
            }
        }
        String gender = CobblemonPropertiesResolver.extractRequestedGender(properties);
        return new ResolvedDisguiseProperties(
                shiny,
                SyncedDisguiseData.parseLevel(properties),
                scale,
                gender.isBlank() ? null : gender,
                CobblemonFormResolver.extractRequestedForm(properties).orElse(null),
                CosmeticDisguisePropertyResolver.extractCosmeticProperty(properties)
        );
    }

    // An unreadable scale becomes NaN so that scale validation refuses it instead of ignoring it.
    private static Float parseScale(String value) {
        try {
            return Float.valueOf(value.trim());
        } catch (NumberFormatException ignored) {
            return Float.NaN;
        }
    }

    public int displayLevel() {
        // Null and anything below 1 display as 1: 0 or -5 give 1, and 50 gives 50.
        return level == null ? 1 : Math.max(1, level);
    }
}
