package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import java.util.Comparator;
import java.util.Objects;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Locale;
import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Arrays;
import java.util.Collections;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import java.util.Base64;
import net.minecraft.class_357;
import org.lwjgl.glfw.GLFW;

/**
 * PocketMorph disguise GUI.
 * 1200x810 layout with left species browser and right workspace.
 */
public final class PocketMorphGuiScreen extends class_437 {

    private static volatile boolean drawContextDrawLookupDone = false;
    private static volatile Method drawContextDrawMethod = null;
    private static final int PANEL_WIDTH = 1200;
    private static final int PANEL_HEIGHT = 810;
    private static final int LEFT_PANEL_WIDTH = 350;
    private static final int RIGHT_PANEL_WIDTH = PANEL_WIDTH - LEFT_PANEL_WIDTH - 18;
    private static final int BUTTON_WIDTH = 202;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 8;
    private static final int HEADER_GAP = 16;
    // Keep right-panel detail rows a little away from the scrollbar so clipped Status/capability lines do not push into the scrollbar lane.
    private static final int SECTION_DETAIL_RIGHT_PADDING = 4;
    private static final int SPECIES_RESULT_COUNT = 8;
    private static final int SPECIES_FILTER_WARMUP_PER_FRAME = 6;
    private static final long SPECIES_FILTER_WARMUP_NANOS_PER_FRAME = 2_000_000L;
    private static final int AUTHORITATIVE_FILTER_AGGREGATE_PER_FRAME = 48;
    private static final long AUTHORITATIVE_FILTER_AGGREGATE_NANOS_PER_FRAME = 3_000_000L;
    private static final int FORM_RESULT_COUNT = 3;
    private static final int LOCAL_CARD_SCROLL_STEP = 1;
    private static final int SPECIES_ROW_SCROLL_STEP = 2;
    private static final int SPECIES_CARD_WIDTH = 126;
    private static final int SPECIES_CARD_HEIGHT = 56;
    private static final int FORM_CARD_WIDTH = 152;
    private static final int FORM_CARD_HEIGHT = 72;
    // Label shown in the GUI for the normal base form.
    private static final String DEFAULT_FORM_OPTION = "Default";
    private static final class_2960 MAIN_SHELL_TEXTURE = class_2960.method_60655("pocketmorph", "textures/gui/main_selector_shell.png");
    private static final class_2960 COBBLEMON_TYPE_ICONS_TEXTURE = class_2960.method_60655("cobblemon", "textures/gui/types_small.png");
    private static final class_2960 POCKETMORPH_ABILITY_ICONS_TEXTURE = class_2960.method_60655("pocketmorph", "textures/gui/live_preview_ability_icons.png");
    private static final int VIEWPORT_MARGIN_BOTTOM = 10;

    // Mouse wheel scroll step.
    private static final int SCROLL_STEP = 18;
    private static final int DETAILS_LINE_GAP = 13;
    private static final int DETAILS_BUTTON_OFFSET = DETAILS_LINE_GAP * 4 + 16;
    // Delay before the live preview icon is refreshed after camera input stops.
    private static final long LIVE_PREVIEW_ICON_SETTLE_MILLIS = 250L;

    // Favorites display in a single row of three.
    private static final int FAVORITE_COLUMNS = 3;
    private static final int FAVORITE_VISIBLE_ROWS = 1;
    private static final int FAVORITE_VISIBLE_COUNT = FAVORITE_COLUMNS * FAVORITE_VISIBLE_ROWS;
    private static final int FAVORITE_MAX_COUNT = 96;
    private static final Random GUI_RANDOM = new Random();

    private final class_437 parent;

    private class_342 speciesSearchField;
    private class_342 targetField;
    private class_342 formSearchField;

    private class_342 scaleValueField;
    private class_342 nicknameField;

    private class_342 displayedLevelField;

    private String statusLine = "Ready";
    private String lastActionLine = "No GUI action yet";
    private String lastPartyOverlayFailure = "";
    private String lastObservedTargetText = null;
    private String lastObservedSpeciesSearchText = null;
    private String lastObservedFormSearchText = null;
    private String lastObservedNicknameText = null;
    private GuiTab lastObservedActiveTab = null;
    private long nextAllowedRenderRefreshMillis = 0L;
    private String cachedPreviewTitle = "NO POKÉMON SELECTED";
    private String cachedPreviewFormLine = "Form: " + DEFAULT_FORM_OPTION;
    private String cachedPreviewPropertiesLine = "Properties: default";
    private String cachedPreviewTraitsLine = "PocketMorph traits: unchecked";
    private List<String> cachedPreviewPropertiesLines = List.of("Properties: default");
    private List<String> cachedPreviewTraitLines = List.of("PocketMorph traits: unchecked");
    private List<String> cachedPreviewAvailabilityLines = List.of("Availability: enter a target");
    private String cachedPreviewAvailabilityLine = "Availability: enter a target";
    private int cachedPreviewAvailabilityColor = 0xA8B8D8;
    private List<PreviewBadge> cachedPreviewBadges = List.of();
    private List<String> cachedPreviewTypeNames = List.of();
    private String cachedPreviewMainLine = "Choose a base Pokémon";
    private String cachedPreviewSpecies = "";
    private String cachedPreviewProperties = "";
    private boolean cachedPreviewShinySelected = false;
    private boolean cachedPreviewShinyToggleActive = false;
    private boolean cachedPreviewGenderToggleActive = false;
    private String cachedPreviewGender = "";
    private String cachedPreviewGenderIcon = "♂";
    private String cachedSelectedSpeciesKey = "";
    private String cachedSelectedFormKey = "";
    private boolean pendingScaleSliderRefresh = false;
    private String pendingScaleSliderTarget = "";
    private long nextScaleSliderPreviewRefreshMillis = 0L;
    private long nextLivePreviewIconRefreshMillis = 0L;
    private boolean pendingLivePreviewIconRefresh = false;
    private String pendingLivePreviewIconTarget = "";
    // Live preview camera state.
    private float livePreviewYawDegrees = 0.0f;
    private float livePreviewPitchDegrees = 0.0f;
    private float livePreviewZoom = 1.0f;
    private float livePreviewPanX = 0.0f;
    private float livePreviewPanY = 0.0f;
    private boolean livePreviewDragging = false;
    private boolean livePreviewPanning = false;
    private double livePreviewLastDragX = 0.0;
    private double livePreviewLastDragY = 0.0;
    private String livePreviewInteractionTargetKey = "";
    private int scrollOffset = 0;
    private boolean widgetLayoutDirty = true;
    private int lastWidgetLayoutSignature = Integer.MIN_VALUE;
    private double layoutScale = 1.0;
    private int contentBottomY = 0;
    private boolean draggingScrollbar = false;
    private LocalScrollDragMode localScrollDragMode = LocalScrollDragMode.NONE;

    private class_4185 transformButton;
    private class_4185 toggleShinyButton;
    private class_4185 genderCycleButton;
    private class_4185 scaleDownButton;
    private class_4185 scaleUpButton;
    private ScaleSliderWidget scaleSlider;
    private class_4185 scaleDefaultButton;
    private class_4185 clearPropertiesButton;
    private class_4185 clearTransformButton;
    private class_4185 rebuildPreviewButton;
    private class_4185 useCurrentButton;
    private class_4185 clearSpeciesSearchButton;
    private class_4185 speciesCapabilityFilterButton;
    private class_4185 clearPreviewDraftButton;
    private class_4185 doneButton;
    private class_4185 speciesPreviousButton;
    private class_4185 speciesNextButton;
    private class_4185 formPreviousButton;
    private class_4185 formNextButton;
    private final List<class_4185> speciesResultButtons = new ArrayList<>();
    private final List<class_4185> formResultButtons = new ArrayList<>();

    // Cached once so keystrokes/backspace do not need to rescan Cobblemon's species list every time.
    private static List<String> cachedSpeciesNamesForBrowser = null;

    // Form names cached per species so they are not rebuilt while drawing.
    private static final Map<String, List<String>> GLOBAL_FORM_NAMES_BY_SPECIES_CACHE = new HashMap<>();

    private static Map<String, CachedSpeciesFilterTraits> GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS = Map.of();
    private static String GLOBAL_AUTHORITATIVE_SPECIES_FILTER_IDENTITY = "";

    private List<String> allSpeciesNames = List.of();
    private List<SpeciesSearchResult> matchingSpeciesResults = List.of();
    private List<SpeciesSearchResult> currentSpeciesResults = List.of();
    private List<FormSearchResult> matchingFormResults = List.of();
    private List<FormSearchResult> currentFormResults = List.of();
    private final Map<String, List<String>> formNamesBySpeciesCache = new HashMap<>();

    // Cached text widths.
    private final Map<String, Integer> guiTextWidthCache = new HashMap<>();
    private String lastSpeciesFilter = null;
    private String lastSpeciesCapabilityFilterKey = null;
    // Session-only species capability filter.
    private SpeciesCapabilityFilter activeSpeciesCapabilityFilter = SpeciesCapabilityFilter.ALL;
    // Persistent per-browser-session traits so the capability filter does not rescan Cobblemon during every keystroke.
    private Map<String, CachedSpeciesFilterTraits> speciesFilterTraitCache = new HashMap<>();
    private final Map<String, CachedSpeciesFilterTraits> pendingAuthoritativeSpeciesFilterTraits = new HashMap<>();
    private final ArrayDeque<String> authoritativeSpeciesFilterQueue = new ArrayDeque<>();
    private final Set<String> authoritativeSpeciesFilterQueuedKeys = new HashSet<>();
    private String authoritativeSpeciesFilterIdentity = "";
    private boolean authoritativeSpeciesFilterCatalogComplete = false;
    private SpeciesCapabilityFilter deferredSpeciesCapabilityFilter = null;
    private Map<String, CachedSpeciesFilterTraits> speciesJsonFilterTraitCache = null;
    private Map<String, List<CachedJsonSpeciesFilterFormTraits>> speciesJsonFormFilterTraitCache = null;
    private Map<String, MutableJsonSpeciesFilterTraits> speciesJsonRootRawDebugCache = null;
    private Map<String, List<NamedMutableJsonSpeciesFilterTraits>> speciesJsonFormRawDebugCache = null;
    private boolean speciesJsonFilterTraitCacheBuilt = false;
    private int speciesFilterWarmupIndex = 0;
    private boolean speciesFilterWarmupChanged = false;
    private String lastFormSpecies = null;
    private String lastFormFilter = null;
    private int speciesResultStart = 0;
    private int formResultStart = 0;
    private int lastSelectorSpriteSpeciesStart = Integer.MIN_VALUE;
    private int lastSelectorSpriteFormStart = Integer.MIN_VALUE;
    private int lastSelectorSpriteFavoriteStart = Integer.MIN_VALUE;
    private String cachedFormSpritePropertiesSignature = "";
    private List<String> cachedFormSpritePropertiesForCards = List.of();
    private List<FavoriteTransform> favoriteTransforms = List.of();
    // Cached favorite entries with their resolved species, properties and display name.
    private List<CachedFavoriteTransform> cachedFavoriteTransforms = List.of();
    private Set<String> favoriteTargetKeySet = Set.of();
    private Set<String> favoriteSpeciesKeySet = Set.of();
    private Set<String> favoriteSpeciesFormKeySet = Set.of();
    private int favoriteResultStart = 0;
    private String lastFinalizedFavoriteTarget = "";
    private String lastFinalizedFavoriteNickname = "";
    private String lastFinalizedFavoriteKey = "";
    private int favoriteCacheRevision = 0;
    private int lastObservedFavoriteLivePreviewRevision = Integer.MIN_VALUE;
    private String lastObservedFavoriteLivePreviewTarget = null;
    private String lastObservedFavoriteLivePreviewNickname = null;
    private String lastObservedFavoriteLivePreviewFinalizedKey = null;
    private boolean cachedCanFavoriteCurrentTarget = false;
    private boolean cachedCurrentTargetFavorited = false;
    private boolean randomIncludeForm = true;
    private boolean randomIncludeShiny = false;
    private boolean randomIncludeGender = false;
    private boolean randomIncludeScale = false;
    private String cachedParsedTargetText = null;
    private Optional<CobblemonSpeciesResolver.ParsedDisguise> cachedParsedTarget = Optional.empty();
    private int hiddenBaseSpeciesCount = 0;
    private int lockedFormResultCount = 0;
    private String lastAvailabilityTarget = null;
    private AvailabilityHint currentAvailabilityHint = AvailabilityHint.neutral("Availability: enter a target");
    private String lastCapabilitySummaryTarget = null;
    private String lastCapabilitySummary = "PocketMorph traits: unchecked";

    private int left;
    private int sectionBrowserY;
    private int sectionFormsY;
    private int sectionDetailsY;
    private int sectionTransformY;
    private int sectionFooterY;
    private class_4185 formsTabButton;
    private class_4185 propertiesTabButton;
    private class_4185 favoritesTabButton;
    private class_4185 randomTabButton;
    private GuiTab activeTab = GuiTab.FORMS;

    private enum GuiTab {
        FORMS,
        PROPERTIES,
        FAVORITES,
        RANDOM
    }

    private enum SpeciesCapabilityFilter {
        ALL("All"),
        FAVORITES("Favorites"),
        CAN_FLY("Can Fly"),
        CAN_SWIM("Can Swim"),
        LAVA_SAFE("Lava-Safe"),
        FAST_LAND("Fast Land"),
        SLOW_LAND("Slow Land"),
        GROUND_MINING("Ground Mine");

        private final String label;

        SpeciesCapabilityFilter(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }

        SpeciesCapabilityFilter next() {
            SpeciesCapabilityFilter[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        static SpeciesCapabilityFilter fromDebugToken(String token) {
            String normalized = normalizeSearch(token);
            if (normalized.isBlank()) return CAN_FLY;

            for (SpeciesCapabilityFilter filter : values()) {
                if (normalizeSearch(filter.name()).equals(normalized) || normalizeSearch(filter.label()).equals(normalized)) {
                    return filter;
                }
            }

            if (normalized.equals("fly") || normalized.equals("flight") || normalized.equals("canfly")) return CAN_FLY;
            if (normalized.equals("swim") || normalized.equals("water") || normalized.equals("canswim")) return CAN_SWIM;
            if (normalized.equals("lava") || normalized.equals("firesafe") || normalized.equals("lavasafe")) return LAVA_SAFE;
            if (normalized.equals("fast") || normalized.equals("fastland")) return FAST_LAND;
            if (normalized.equals("slow") || normalized.equals("slowland")) return SLOW_LAND;
            if (normalized.equals("ground") || normalized.equals("mine") || normalized.equals("groundmine") || normalized.equals("groundmining")) return GROUND_MINING;
            if (normalized.equals("fav") || normalized.equals("favorite") || normalized.equals("favourite") || normalized.equals("favorites") || normalized.equals("favourites")) return FAVORITES;
            return CAN_FLY;
        }
    }

    private record CachedSpeciesFilterTraits(
            boolean resolved,
            boolean canFly,
            boolean canSwim,
            boolean lavaSafe,
            boolean fastLand,
            boolean slowLand,
            boolean groundMining
    ) {
    }

    private record CachedJsonSpeciesFilterFormTraits(
            String formName,
            CachedSpeciesFilterTraits traits
    ) {
    }

    private record NamedMutableJsonSpeciesFilterTraits(
            String formName,
            MutableJsonSpeciesFilterTraits traits
    ) {
    }

    private record JsonFlightDebugInfo(
            boolean rootFlightIgnored,
            boolean visibleFormFlight,
            boolean hiddenFormFlight,
            boolean anyFormResolved
    ) {
    }

    private static final class MutableJsonSpeciesFilterTraits {
        boolean resolved;
        boolean canFly;
        boolean canSwim;
        boolean lavaSafe;
        boolean groundMining;
        final List<Integer> baseSpeeds = new ArrayList<>();
    }
    private enum LocalScrollDragMode {
        NONE,
        SPECIES,
        FORMS,
        FAVORITES
    }

    // Species browser row, optionally with the form that matched the search.
    private record SpeciesSearchResult(String species, String matchedForm) {
        boolean hasMatchedForm() {
            return matchedForm != null && !matchedForm.isBlank();
        }

        String displayLabel() {
            if (!hasMatchedForm()) return species == null ? "" : species;
            return (species == null ? "" : species) + " / " + matchedForm;
        }
    }

    private record FormSearchResult(String form, boolean defaultForm, boolean locallyLocked, String lockDetail) {
        String displayLabel() {
            if (locallyLocked) {
                return defaultForm ? "Locked default form" : "Locked form";
            }
            return form == null || form.isBlank() ? "Default" : form;
        }
    }

    private record AvailabilityHint(String message, int color, boolean blocksTransform) {
        static AvailabilityHint allowed(String message) {
            return new AvailabilityHint(message, 0x90E090, false);
        }

        static AvailabilityHint warning(String message) {
            return new AvailabilityHint(message, 0xE0C070, false);
        }

        static AvailabilityHint blocked(String message) {
            return new AvailabilityHint(message, 0xFFB0B0, true);
        }

        static AvailabilityHint neutral(String message) {
            return new AvailabilityHint(message, 0xA0A0A0, false);
        }
    }

    private record PreviewBadge(String label, int fillColor, int borderColor, int textColor, String iconKey, String tooltipText) {
        private PreviewBadge(String label, int fillColor, int borderColor, int textColor) {
            this(label, fillColor, borderColor, textColor, null, null);
        }
    }

    private record FavoriteTransform(String target, String nickname) {
    }

    private record CachedFavoriteTransform(FavoriteTransform favorite, String species, String properties, String displayName) {
    }

    public PocketMorphGuiScreen(class_437 parent) {
        super(class_2561.method_43470("PocketMorph"));
        this.parent = parent;
    }

    /**
     * /disguise debugselector support: applies the GUI's species filter decisions
     * and returns them as plain chat/log lines.
     */
    public static List<String> buildSelectorFilterDebugReport(String filterToken, boolean includeList) {
        PocketMorphGuiScreen screen = new PocketMorphGuiScreen(null);
        try {
            screen.field_22787 = class_310.method_1551();
        } catch (Throwable ignored) {
            // The client instance may be unavailable; the report continues without it.
        }
        SpeciesCapabilityFilter filter = SpeciesCapabilityFilter.fromDebugToken(filterToken);
        screen.activeSpeciesCapabilityFilter = filter;
        screen.allSpeciesNames = screen.loadSpeciesNamesForBrowser();
        PreviewCapabilityClientCache.requestSelectorSnapshot(screen.allSpeciesNames);

        screen.favoriteTransforms = loadFavoriteTransforms();
        screen.rebuildFavoriteIndexes();

        List<String> matches = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        int visible = 0;
        int hidden = 0;
        int registeredResolved = 0;
        int previewCachedResolved = 0;
        int selectorSnapshotResolved = 0;
        int jsonRootResolved = 0;
        int jsonFormResolved = 0;
        int rootJsonFlightIgnored = 0;
        int formJsonFlightVisible = 0;
        int formJsonFlightHidden = 0;

        for (String species : screen.allSpeciesNames) {
            if (species == null || species.isBlank()) {
                continue;
            }
            if (!screen.shouldDisplayBaseSpeciesInFinalSelector(species)) {
                hidden++;
                continue;
            }
            visible++;
            CachedSpeciesFilterTraits traits = screen.getCachedSpeciesFilterTraits(species);
            if (traits != null && traits.resolved()) {
                if (screen.traitsMatchFilter(traits, filter)
                        || filter == SpeciesCapabilityFilter.ALL
                        || filter == SpeciesCapabilityFilter.FAVORITES && screen.hasFavoriteForSpecies(species)) {
                    matches.add(species);
                }
            } else {
                unresolved.add(species);
            }

            if (screen.hasRegisteredResolvedVariantForDebug(species)) {
                registeredResolved++;
            }
            if (screen.hasPreviewCachedResolvedVariantForDebug(species)) {
                previewCachedResolved++;
            }
            PreviewCapabilityClientCache.SelectorSnapshotResult selectorSnapshot = PreviewCapabilityClientCache.peekSelectorSnapshot(species);
            if (selectorSnapshot != null && selectorSnapshot.resolved()) {
                selectorSnapshotResolved++;
            }
            CachedSpeciesFilterTraits rootJson = screen.getJsonSpeciesFilterTraits(species, PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed());
            if (rootJson != null && rootJson.resolved()) {
                jsonRootResolved++;
            }
            JsonFlightDebugInfo jsonInfo = screen.jsonFlightDebugInfo(species, PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed());
            if (jsonInfo.rootFlightIgnored()) {
                rootJsonFlightIgnored++;
            }
            if (jsonInfo.visibleFormFlight()) {
                formJsonFlightVisible++;
            }
            if (jsonInfo.hiddenFormFlight()) {
                formJsonFlightHidden++;
            }
            if (jsonInfo.anyFormResolved()) {
                jsonFormResolved++;
            }
        }
        matches.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));
        unresolved.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));

        String requested = filterToken == null || filterToken.isBlank() ? filter.label() : filterToken;
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] selector debug: requested=" + requested + ", resolvedFilter=" + filter.label());
        lines.add("[PocketMorph] selector debug: visibleBase=" + visible
                + ", matches=" + matches.size()
                + ", hiddenByRules=" + hidden
                + ", unresolved=" + unresolved.size());
        lines.add("[PocketMorph] selector debug: sources registered=" + registeredResolved
                + ", previewCache=" + previewCachedResolved
                + ", selectorSnapshot=" + selectorSnapshotResolved
                + ", jsonRoot=" + jsonRootResolved
                + ", jsonForms=" + jsonFormResolved);
        lines.add("[PocketMorph] selector debug: authoritativeSnapshot=" + PreviewCapabilityClientCache.selectorSnapshotStatus());
        if (filter == SpeciesCapabilityFilter.CAN_FLY) {
            lines.add("[PocketMorph] selector debug: flight JSON root hints ignored="
                    + rootJsonFlightIgnored
                    + ", visible form hints=" + formJsonFlightVisible
                    + ", hidden form hints=" + formJsonFlightHidden);
        }
        if (includeList) {
            lines.add("[PocketMorph] selector debug matches: " + joinDebugNames(matches));
            if (!unresolved.isEmpty()) {
                lines.add("[PocketMorph] selector debug unresolved: " + joinDebugNames(unresolved));
            }
        } else {
            lines.add("[PocketMorph] selector debug: add 'list' to print matching names, e.g. /disguise debugselector "
                    + normalizeSearch(filter.label()) + " list");
        }
        PocketMorph.LOGGER.info(
                "[{}] selector debug filter={} visibleBase={} matches={} hiddenByRules={} unresolved={} matches=[{}]",
                "PocketMorph",
                filter.label(),
                visible,
                matches.size(),
                hidden,
                unresolved.size(),
                String.join(", ", matches)
        );
        return lines;
    }

    private static String joinDebugNames(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "(none)";
        }
        int limit = 1600;
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            String next = (out.isEmpty() ? "" : ", ") + value;
            if (out.length() + next.length() > limit) {
                out.append(", ...+").append(Math.max(0, values.size() - out.toString().split(", ").length)).append(" more; full list in latest.log");
                break;
            }
            out.append(next);
        }
        return out.isEmpty() ? "(none)" : out.toString();
    }

    @Override
    protected void method_25426() {
        layoutScale = computeLayoutScale();
        left = Math.max(8, (this.field_22789 - getPanelWidth()) / 2);

        allSpeciesNames = loadSpeciesNamesForBrowser();
        PreviewCapabilityClientCache.requestSelectorSnapshot(allSpeciesNames);
        seedAuthoritativeSpeciesFilterCache();
        if (PreviewCapabilityClientCache.isSelectorSnapshotUsable()) {
            queueAuthoritativeSpeciesFilterAggregation(allSpeciesNames, true);
        }
        favoriteTransforms = loadFavoriteTransforms();
        rebuildFavoriteIndexes();
        lastSpeciesFilter = null;
        lastFormSpecies = null;
        lastFormFilter = null;
        scrollOffset = 0;

        int top = getPanelTop();
        sectionBrowserY = getSpeciesBrowserY();
        int leftPanelX = getLeftPanelX();
        int rightX = getRightPanelX();
        int bottomY = getPanelBottom();

        speciesSearchField = new class_342(this.field_22793, leftPanelX + scaled(12), getSpeciesSearchY(), getLeftPanelWidth() - scaled(62), getButtonHeight(), class_2561.method_43470("Search base Pokémon"));
        speciesSearchField.method_1880(128);
        speciesSearchField.method_1852(buildInitialSpeciesSearchText());
        this.method_37063(speciesSearchField);
        clearSpeciesSearchButton = addButton(leftPanelX + getLeftPanelWidth() - scaled(42), getSpeciesSearchY(), scaled(30), "×", button -> {
            clearSpeciesSearchDraft();
        });
        speciesCapabilityFilterButton = addButton(getSpeciesFilterButtonX(), getSpeciesFilterButtonY(), getSpeciesFilterButtonWidth(), getSpeciesFilterButtonHeight(), "Filter: All", button -> cycleSpeciesCapabilityFilter());
        this.method_25395(speciesSearchField);

        targetField = new class_342(this.field_22793, getAdvancedPanelX() + scaled(12), getAdvancedTargetFieldY(), getAdvancedPanelW() - scaled(58), getButtonHeight(), class_2561.method_43470("Advanced Target Preview"));
        targetField.method_1880(256);
        setCanonicalTargetText(buildInitialTargetText());
        this.method_37063(targetField);
        clearPreviewDraftButton = addButton(getAdvancedPanelX() + getAdvancedPanelW() - scaled(42), getAdvancedTargetFieldY(), scaled(32), "×", button -> {
            clearPreviewDraft();
        });

        sectionBrowserY = getSpeciesBrowserY();
        speciesResultButtons.clear();
        speciesPreviousButton = null;
        speciesNextButton = null;

        sectionFormsY = top + scaled(410);
        int tabWidth = getTabWidth();
        int tabGap = getScaledGap();
        formsTabButton = addButton(rightX + scaled(12), sectionFormsY, tabWidth, "Forms", button -> setActiveTab(GuiTab.FORMS));
        propertiesTabButton = addButton(rightX + scaled(12) + tabWidth + tabGap, sectionFormsY, tabWidth, "Properties", button -> setActiveTab(GuiTab.PROPERTIES));
        favoritesTabButton = addButton(rightX + scaled(12) + (tabWidth + tabGap) * 2, sectionFormsY, tabWidth, "Favorites", button -> setActiveTab(GuiTab.FAVORITES));
        randomTabButton = addButton(rightX + scaled(12) + (tabWidth + tabGap) * 3, sectionFormsY, tabWidth, "Random", button -> setActiveTab(GuiTab.RANDOM));

        formSearchField = new class_342(this.field_22793, rightX + scaled(16), getWorkspaceSearchY(), getWorkspaceInnerWidth(), getButtonHeight(), class_2561.method_43470("Search forms"));
        formSearchField.method_1880(128);
        formSearchField.method_1852(buildInitialFormSearchText());
        this.method_37063(formSearchField);
        formResultButtons.clear();
        formPreviousButton = null;
        formNextButton = null;

        sectionDetailsY = sectionFormsY + scaled(36);
        int propX = rightX + scaled(16);
        int propY = getWorkspaceControlsY();
        int propHalf = (getWorkspaceInnerWidth() - getScaledGap()) / 2;
        toggleShinyButton = null;
        genderCycleButton = null;
        scaleDownButton = null;
        scaleUpButton = null;

        scaleSlider = new ScaleSliderWidget(propX, propY, getWorkspaceInnerWidth(), getButtonHeight());
        scaleSlider.syncFromProperties(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(""));
        this.method_37063(scaleSlider);
        propY += getButtonHeight() + getScaledGap();

        scaleValueField = new class_342(this.field_22793, propX, propY, propHalf, getButtonHeight(), class_2561.method_43470("Scale value"));
        scaleValueField.method_1880(8);
        scaleValueField.method_1852(describeScaleProperty(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse("")));
        this.method_37063(scaleValueField);
        scaleDefaultButton = addButton(propX + propHalf + getScaledGap(), propY, propHalf, "Scale → 1.0", button -> {
            setScaleDefaultProperty();
        });
        propY += getButtonHeight() + getScaledGap();

        nicknameField = new class_342(this.field_22793, propX, propY, propHalf, getButtonHeight(), class_2561.method_43470("Nickname (optional)"));
        nicknameField.method_1880(64);
        nicknameField.method_1852(PocketMorph.DISGUISE_STATE.getCustomDisplayName() == null ? "" : PocketMorph.DISGUISE_STATE.getCustomDisplayName());
        this.method_37063(nicknameField);

        displayedLevelField = new class_342(this.field_22793, propX + propHalf + getScaledGap(), propY, propHalf, getButtonHeight(), class_2561.method_43470("Displayed Level"));
        displayedLevelField.method_1880(3);
        displayedLevelField.method_1852(describeLevelProperty(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse("")));
        this.method_37063(displayedLevelField);
        propY += getButtonHeight() + getScaledGap();

        clearPropertiesButton = addButton(propX, propY, getWorkspaceInnerWidth(), "Clear Properties", button -> {
            clearTargetProperties();
        });

        sectionTransformY = getActionButtonY();
        int actionW = getActionButtonWidth();
        transformButton = addButton(getActionButtonX(0), sectionTransformY, actionW, "Transform", button -> {
            applyTransform();
        });
        useCurrentButton = addButton(getActionButtonX(1), sectionTransformY, actionW, "Use Current Target", button -> {
            useCurrentTarget();
        });
        clearTransformButton = addButton(getActionButtonX(2), sectionTransformY, actionW, "Clear Transform", button -> {
            clearTransform();
        });
        // Action buttons start hidden.
        transformButton.field_22764 = false;
        useCurrentButton.field_22764 = false;
        clearTransformButton.field_22764 = false;
        rebuildPreviewButton = null;
        doneButton = null;

        sectionFooterY = bottomY - scaled(124);
        contentBottomY = getViewportHeight();

        updateWidgetVisibilityForActiveTab();
        updateSpeciesResults(true);
        updateFormResults(true);
        updateButtonStates();
    }

    private net.minecraft.class_4185 addButton(int x, int y, String label, net.minecraft.class_4185.class_4241 action) {
        return addButton(x, y, BUTTON_WIDTH, label, action);
    }

    private net.minecraft.class_4185 addButton(int x, int y, int width, String label, net.minecraft.class_4185.class_4241 action) {
        return addButton(x, y, width, getButtonHeight(), label, action);
    }

    private net.minecraft.class_4185 addButton(int x, int y, int width, int height, String label, net.minecraft.class_4185.class_4241 action) {
        net.minecraft.class_4185 button = net.minecraft.class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(x, y, width, height)
                .method_46431();
        this.method_37063(button);
        return button;
    }

    private double computeLayoutScale() {
        double widthScale = (this.field_22789 - 24.0) / PANEL_WIDTH;
        double heightScale = (this.field_22790 - 36.0) / PANEL_HEIGHT;
        double scale = Math.min(1.0, Math.min(widthScale, heightScale));
        return Math.max(0.45, scale);
    }

    private int scaled(int value) {
        return Math.max(1, (int) Math.round(value * layoutScale));
    }

    private int getPanelWidth() {
        return scaled(PANEL_WIDTH);
    }

    private int getPanelHeight() {
        return scaled(PANEL_HEIGHT);
    }

    private int getLeftPanelWidth() {
        return Math.max(220, scaled(LEFT_PANEL_WIDTH));
    }

    private int getRightPanelWidth() {
        return Math.max(260, getPanelWidth() - getLeftPanelWidth() - scaled(26));
    }

    private int getButtonHeight() {
        return Math.max(18, scaled(BUTTON_HEIGHT));
    }

    private int getScaledGap() {
        return Math.max(4, scaled(GAP));
    }

    private int getSpeciesSearchY() {
        return getPanelTop() + scaled(150);
    }

    private int getSpeciesFilterButtonX() {
        return getLeftPanelX() + scaled(18);
    }

    private int getSpeciesFilterButtonY() {
        return getPanelTop() + scaled(187);
    }

    private int getSpeciesFilterButtonWidth() {
        return Math.max(96, getLeftPanelWidth() - scaled(36));
    }

    private int getSpeciesFilterButtonHeight() {
        return Math.max(14, scaled(16));
    }

    private int getSpeciesBrowserY() {
        return getPanelTop() + scaled(216);
    }

    private int getSpeciesCardWidth() {
        return Math.max(96, (getLeftPanelWidth() - scaled(24) - getScaledGap()) / 2);
    }

    private int getSpeciesCardHeight() {
        return Math.max(48, scaled(SPECIES_CARD_HEIGHT));
    }

    private int getFormCardWidth() {
        return Math.max(104, (getWorkspaceInnerWidth() - scaled(28) - getScaledGap() * 2) / 3);
    }

    private int getFormCardHeight() {
        return Math.max(56, scaled(66));
    }

    private int getTabWidth() {
        return Math.max(72, (getWorkspaceInnerWidth() - getScaledGap() * 3) / 4);
    }

    private int getDetailsTextMaxWidth() {
        return Math.max(140, getRightPanelWidth() - scaled(38));
    }

    private int getPreviewDetailWrapWidth() {
        return Math.max(160, Math.min(scaled(230), getPreviewW() / 4 + scaled(22)));
    }

    private int getWorkspaceInnerWidth() {
        return Math.max(220, getPreviewW() - scaled(36));
    }

    private int getWorkspaceTitleY() {
        return sectionFormsY + getButtonHeight() + scaled(8);
    }

    private int getWorkspaceSearchY() {
        return sectionFormsY + getButtonHeight() + scaled(38);
    }

    private int getWorkspaceCardsY() {
        return sectionFormsY + getButtonHeight() + scaled(82);
    }

    private int getWorkspaceControlsY() {
        return sectionFormsY + getButtonHeight() + scaled(34);
    }

    private int getAdvancedPanelX() {
        return left + scaled(14);
    }

    private int getAdvancedPanelW() {
        return Math.max(240, getPreviewX() + getPreviewW() - getAdvancedPanelX());
    }

    private int getAdvancedPanelY() {
        return getPanelBottom() - scaled(140);
    }

    private int getAdvancedTargetFieldY() {
        return getAdvancedPanelY() + scaled(36);
    }

    private int getActionButtonY() {
        return getAdvancedPanelY() + scaled(92);
    }

    private int getActionButtonWidth() {
        return (getAdvancedPanelW() - scaled(20) - getScaledGap() * 2) / 3;
    }

    private int getActionButtonX(int index) {
        int actionW = getActionButtonWidth();
        return getAdvancedPanelX() + scaled(10) + index * (actionW + getScaledGap());
    }

    private int getPanelTop() {
        return Math.max(8, (this.field_22790 - getPanelHeight()) / 2);
    }

    private int getPanelBottom() {
        return getPanelTop() + getPanelHeight();
    }

    private int getLeftPanelX() {
        return left + scaled(12);
    }

    private int getRightPanelX() {
        return left + getLeftPanelWidth() + scaled(26);
    }

    private int getPreviewX() {
        return getRightPanelX();
    }

    private int getPreviewY() {
        return getPanelTop() + scaled(126);
    }

    private int getPreviewW() {
        return getRightPanelWidth() - scaled(18);
    }

    private int getPreviewH() {
        return Math.max(132, scaled(224));
    }

    // Repositions scrollable widgets only when the layout inputs changed or a refresh was requested.
    private void refreshScrollableWidgetPositionsIfNeeded() {
        int signature = Objects.hash(this.field_22789, this.field_22790, left, layoutScale, activeTab, getPanelTop(), getPanelWidth(), getPanelHeight(), sectionFormsY, sectionTransformY);
        if (widgetLayoutDirty || signature != lastWidgetLayoutSignature) {
            long start = PerfDebugProfiler.begin();
            updateScrollableWidgetPositions();
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_UPDATE_WIDGET_POSITIONS, start);
            widgetLayoutDirty = false;
            lastWidgetLayoutSignature = signature;
        }
    }

    private void updateScrollableWidgetPositions() {
        // Moves the existing widgets to the current layout positions without recreating them.
        getPanelTop();
        sectionBrowserY = getSpeciesBrowserY();

        final int leftPanelX = getLeftPanelX();
        final int detailX = getRightPanelX();
        getPanelBottom();
        if (speciesSearchField != null) {
            speciesSearchField.method_46421(leftPanelX + scaled(12));
            speciesSearchField.method_46419(getSpeciesSearchY());
        }
        moveButton(clearSpeciesSearchButton, leftPanelX + getLeftPanelWidth() - scaled(42), getSpeciesSearchY());
        moveButton(speciesCapabilityFilterButton, getSpeciesFilterButtonX(), getSpeciesFilterButtonY());
        if (speciesCapabilityFilterButton != null) {
            speciesCapabilityFilterButton.method_25358(getSpeciesFilterButtonWidth());
        }

        int targetPanelX = getAdvancedPanelX();
        int targetPanelW = getAdvancedPanelW();
        if (targetField != null) {
            targetField.method_46421(targetPanelX + scaled(12));
            targetField.method_46419(getAdvancedTargetFieldY());
            targetField.method_25358(targetPanelW - scaled(58));
        }
        moveButton(clearPreviewDraftButton, targetPanelX + targetPanelW - scaled(42), getAdvancedTargetFieldY());

        for (int i = 0; i < 4; i++) {
            int y = sectionBrowserY + i * (getSpeciesCardHeight() + getScaledGap());
            int leftIndex = i * 2;
            int rightIndex = leftIndex + 1;
            if (leftIndex < speciesResultButtons.size()) {
                moveButton(speciesResultButtons.get(leftIndex), leftPanelX + scaled(12), y);
            }
            if (rightIndex < speciesResultButtons.size()) {
                moveButton(speciesResultButtons.get(rightIndex),
                        leftPanelX + scaled(12) + getSpeciesCardWidth() + getScaledGap(),
                        y);
            }
        }

        int tabY = sectionFormsY;
        int tabWidth = getTabWidth();
        int tabGap = getScaledGap();
        moveButton(formsTabButton, detailX + scaled(12), tabY);
        moveButton(propertiesTabButton, detailX + scaled(12) + tabWidth + tabGap, tabY);
        moveButton(favoritesTabButton, detailX + scaled(12) + (tabWidth + tabGap) * 2, tabY);
        moveButton(randomTabButton, detailX + scaled(12) + (tabWidth + tabGap) * 3, tabY);

        if (formSearchField != null) {
            formSearchField.method_46421(detailX + scaled(16));
            formSearchField.method_46419(getWorkspaceSearchY());
            formSearchField.method_25358(getWorkspaceInnerWidth());
        }

        int formY = getWorkspaceCardsY();
        for (int r = 0; r < 0; r++) {
            for (int c = 0; c < 4; c++) {
                int idx = r * 4 + c;
                if (idx < formResultButtons.size()) {
                    moveButton(formResultButtons.get(idx),
                            detailX + scaled(12) + c * (getFormCardWidth() + getScaledGap()),
                            formY + r * (getFormCardHeight() + getScaledGap()));
                }
            }
        }

        int propertiesX = detailX + scaled(16);
        int propertiesY = getWorkspaceControlsY();
        int halfW = (getWorkspaceInnerWidth() - getScaledGap()) / 2;
        moveButton(scaleSlider, propertiesX, propertiesY);
        if (scaleSlider != null) {
            scaleSlider.method_25358(getWorkspaceInnerWidth());
        }
        propertiesY += getButtonHeight() + getScaledGap();
        moveTextField(scaleValueField, propertiesX, propertiesY);
        if (scaleValueField != null) {
            scaleValueField.method_25358(halfW);
        }
        moveButton(scaleDefaultButton, propertiesX + halfW + getScaledGap(), propertiesY);

        propertiesY += getButtonHeight() + getScaledGap();
        moveTextField(nicknameField, propertiesX, propertiesY);
        if (nicknameField != null) {
            nicknameField.method_25358(halfW);
        }
        moveTextField(displayedLevelField, propertiesX + halfW + getScaledGap(), propertiesY);
        if (displayedLevelField != null) {
            displayedLevelField.method_25358(halfW);
        }

        propertiesY += getButtonHeight() + getScaledGap();
        moveButton(clearPropertiesButton, propertiesX, propertiesY);
        if (clearPropertiesButton != null) {
            clearPropertiesButton.method_25358(getWorkspaceInnerWidth());
        }

        getActionButtonWidth();
        moveButton(transformButton, getActionButtonX(0), sectionTransformY);
        moveButton(useCurrentButton, getActionButtonX(1), sectionTransformY);
        moveButton(clearTransformButton, getActionButtonX(2), sectionTransformY);

    }

    private void moveButton(class_339 button, int x, int y) {
        if (button != null) {
            button.method_46421(x);
            button.method_46419(y);
        }
    }

    private void moveTextField(class_342 field, int x, int y) {
        if (field != null) {
            field.method_46421(x);
            field.method_46419(y);
        }
    }

    private void clampScrollOffset() {
        int maxScroll = getMaxScrollOffset();

        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private int getViewportHeight() {
        return Math.max(80, this.field_22790 - VIEWPORT_MARGIN_BOTTOM);
    }

    private int getMaxScrollOffset() {
        return Math.max(0, contentBottomY - getViewportHeight());
    }

    private int getScrollbarX() {
        return left + getPanelWidth() + scaled(6);
    }

    private int getScrollbarTrackTop() {
        return 28;
    }

    private int getScrollbarTrackBottom() {
        return Math.max(getScrollbarTrackTop() + 32, this.field_22790 - 10);
    }

    private int getScrollbarTrackHeight() {
        return Math.max(32, getScrollbarTrackBottom() - getScrollbarTrackTop());
    }

    private int getScrollbarThumbHeight() {
        int viewport = getViewportHeight();
        int content = Math.max(1, contentBottomY);
        return Math.max(18, getScrollbarTrackHeight() * viewport / content);
    }

    private int getScrollbarThumbTop() {
        int maxScroll = getMaxScrollOffset();

        if (maxScroll <= 0) {
            return getScrollbarTrackTop();
        }

        int track = getScrollbarTrackHeight();
        int thumb = getScrollbarThumbHeight();
        int available = Math.max(1, track - thumb);
        return getScrollbarTrackTop() + available * scrollOffset / maxScroll;
    }

    private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
        if (getMaxScrollOffset() <= 0) {
            return false;
        }

        int x = getScrollbarX();
        return mouseX >= x - 6
                && mouseX <= x + 9
                && mouseY >= getScrollbarTrackTop()
                && mouseY <= getScrollbarTrackBottom();
    }

    private void scrollToMouseY(double mouseY) {
        int maxScroll = getMaxScrollOffset();

        if (maxScroll <= 0) {
            scrollOffset = 0;
            return;
        }

        int thumb = getScrollbarThumbHeight();
        int available = Math.max(1, getScrollbarTrackHeight() - thumb);
        double centeredY = mouseY - getScrollbarTrackTop() - thumb / 2.0;
        int next = (int) Math.round(centeredY * maxScroll / available);

        scrollOffset = next;
        clampScrollOffset();
        updateScrollableWidgetPositions();
    }

    private void drawScrollIndicator(class_332 context) {
        if (getMaxScrollOffset() <= 0) {
            return;
        }

        int x = getScrollbarX();
        int trackTop = getScrollbarTrackTop();
        int trackBottom = getScrollbarTrackBottom();
        int thumbTop = getScrollbarThumbTop();
        int thumbBottom = thumbTop + getScrollbarThumbHeight();

        context.method_25294(x, trackTop, x + 3, trackBottom, 0x70303030);
        context.method_25294(x, thumbTop, x + 3, thumbBottom, draggingScrollbar ? 0xE0B8B8B8 : 0xC0A0A0A0);
    }

    // The screen paints its own background in method_25394.
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        long renderTotalStartNanos = PerfDebugProfiler.begin();
        try {
            refreshScrollableWidgetPositionsIfNeeded();
            flushPendingLivePreviewIconRefreshIfReady();
            refreshGuiStateIfNeeded();
            processAuthoritativeSpeciesFilterAggregation();
            processSpeciesFilterWarmup();
            markSelectorSpriteScrollActivityIfNeeded();
            PocketMorphSelectorSpriteRenderer.beginFrame();

            long backgroundStartNanos = PerfDebugProfiler.begin();
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_BACKGROUND, backgroundStartNanos);

            long shellStartNanos = PerfDebugProfiler.begin();
            drawAccurateDeviceShell(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_SHELL, shellStartNanos);

            long basePanelStartNanos = PerfDebugProfiler.begin();
            drawBasePokemonPanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_BASE_PANEL, basePanelStartNanos);

            long previewPanelStartNanos = PerfDebugProfiler.begin();
            drawPreviewAndDetailsPanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_PREVIEW_PANEL, previewPanelStartNanos);

            long workspaceStartNanos = PerfDebugProfiler.begin();
            drawWorkspacePanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_WORKSPACE_PANEL, workspaceStartNanos);

            long speciesCardsStartNanos = PerfDebugProfiler.begin();
            drawVirtualSpeciesCards(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_SPECIES_CARDS, speciesCardsStartNanos);

            if (activeTab == GuiTab.FORMS) {
                long formCardsStartNanos = PerfDebugProfiler.begin();
                drawVirtualFormCards(context);
                PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARDS, formCardsStartNanos);
            }

            long advancedStartNanos = PerfDebugProfiler.begin();
            drawAdvancedTargetPanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_ADVANCED_PANEL, advancedStartNanos);

            long actionButtonsStartNanos = PerfDebugProfiler.begin();
            drawCustomActionButtons(context, mouseX, mouseY);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_ACTION_BUTTONS, actionButtonsStartNanos);

            long footerStartNanos = PerfDebugProfiler.begin();
            drawStatusFooter(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_STATUS_FOOTER, footerStartNanos);

            long widgetsStartNanos = PerfDebugProfiler.begin();
            super.method_25394(context, mouseX, mouseY, delta);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_RENDER_WIDGETS, widgetsStartNanos);

            long postWidgetsStartNanos = PerfDebugProfiler.begin();
            drawPropertyFieldPlaceholders(context);
            drawTabSelectionPolish(context);
            drawSpeciesLocalScrollbar(context);

            if (activeTab == GuiTab.FORMS) {
                drawFormLocalScrollbar(context);
            } else if (activeTab == GuiTab.FAVORITES) {
                drawFavoritesLocalScrollbar(context);
            }
            PocketMorphSelectorSpriteRenderer.processVisibleQueue(1);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_POST_WIDGETS, postWidgetsStartNanos);

            long tooltipStartNanos = PerfDebugProfiler.begin();
            drawLivePreviewHoverTooltip(context, mouseX, mouseY);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_TOOLTIP, tooltipStartNanos);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_RENDER_TOTAL, renderTotalStartNanos);
        }
    }

    private void markSelectorSpriteScrollActivityIfNeeded() {
        boolean speciesScrolled = speciesResultStart != lastSelectorSpriteSpeciesStart;
        boolean formScrolled = formResultStart != lastSelectorSpriteFormStart;
        boolean favoriteScrolled = favoriteResultStart != lastSelectorSpriteFavoriteStart;
        if (speciesScrolled || formScrolled || favoriteScrolled || localScrollDragMode == LocalScrollDragMode.SPECIES
                || localScrollDragMode == LocalScrollDragMode.FORMS
                || localScrollDragMode == LocalScrollDragMode.FAVORITES) {
            PocketMorphSelectorSpriteRenderer.markFastScrollActivity();
        }
        lastSelectorSpriteSpeciesStart = speciesResultStart;
        lastSelectorSpriteFormStart = formResultStart;
        lastSelectorSpriteFavoriteStart = favoriteResultStart;
    }

    private void refreshGuiStateIfNeeded() {
        // Compares the text fields and active tab with the last observed values and only refreshes what changed.
        String target = targetField == null ? "" : targetField.method_1882();
        String speciesSearch = speciesSearchField == null ? "" : speciesSearchField.method_1882();
        String formSearch = formSearchField == null ? "" : formSearchField.method_1882();
        String nickname = nicknameField == null ? "" : nicknameField.method_1882();

        boolean targetChanged = !target.equals(lastObservedTargetText);
        boolean speciesSearchChanged = !speciesSearch.equals(lastObservedSpeciesSearchText);
        boolean formSearchChanged = !formSearch.equals(lastObservedFormSearchText);
        boolean nicknameChanged = !nickname.equals(lastObservedNicknameText);
        boolean tabChanged = activeTab != lastObservedActiveTab;

        if (!targetChanged && !speciesSearchChanged && !formSearchChanged && !nicknameChanged && !tabChanged) {
            refreshFavoriteLivePreviewStateIfNeeded();
            return;
        }

        lastObservedTargetText = target;
        lastObservedSpeciesSearchText = speciesSearch;
        lastObservedFormSearchText = formSearch;
        lastObservedNicknameText = nickname;
        lastObservedActiveTab = activeTab;

        long startNanos = PerfDebugProfiler.begin();

        if (targetChanged) {
            updateButtonStates();
            updateCachedPreviewLines();
        } else {
            if (speciesSearchChanged) {
                updateSpeciesResults(false);
                setActive(clearSpeciesSearchButton, speciesSearchField != null && !speciesSearchField.method_1882().trim().isEmpty());
            }

            if (formSearchChanged) {
                updateFormResults(false);
                updateAvailabilityHint(true);
                boolean playerReady = hasActivePlayer();
                boolean typedTarget = targetField != null && !targetField.method_1882().trim().isEmpty();
                boolean targetBlockedByRules = currentAvailabilityHint != null && currentAvailabilityHint.blocksTransform();
                setActive(transformButton, playerReady && typedTarget && !targetBlockedByRules);
            }

            if (nicknameChanged) {
                refreshFavoriteLivePreviewStateIfNeeded();
            }

            if (tabChanged) {
                updateWidgetVisibilityForActiveTab();
                updateButtonStates();
            }
        }

        refreshFavoriteLivePreviewStateIfNeeded();
        PerfDebugProfiler.record(PerfDebugProfiler.GUI_REFRESH_STATE, startNanos);
    }

    private void updateCachedPreviewLines() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            cachedPreviewTitle = "NO POKÉMON SELECTED";
            cachedPreviewFormLine = "Form: Default";
            cachedPreviewPropertiesLine = "Properties: default";
            cachedPreviewTraitsLine = "PocketMorph traits: unchecked";
            cachedPreviewPropertiesLines = java.util.List.of(cachedPreviewPropertiesLine);
            cachedPreviewTraitLines = java.util.List.of(cachedPreviewTraitsLine);
            cachedPreviewAvailabilityLines = java.util.List.of("Availability: enter a target");
            cachedPreviewAvailabilityLine = "Availability: enter a target";
            cachedPreviewAvailabilityColor = 11057368;
            cachedPreviewBadges = java.util.List.of();
            cachedPreviewTypeNames = java.util.List.of();
            cachedPreviewMainLine = "Choose a base Pokémon";

            cachedPreviewSpecies = "";
            cachedPreviewProperties = "";
            cachedPreviewShinySelected = false;
            cachedPreviewShinyToggleActive = false;
            cachedPreviewGenderToggleActive = false;
            cachedPreviewGender = "";
            cachedPreviewGenderIcon = "♂";
            cachedSelectedSpeciesKey = "";
            cachedSelectedFormKey = "";
            resetLivePreviewViewForTarget("");
            return;
        }

        String species = parsed.get().species();
        String properties = parsed.get().properties();
        resetLivePreviewViewForTarget(livePreviewInteractionKey(species, properties));
        String form = describeSelectedFormForHeader(properties);
        cachedPreviewSpecies = species == null ? "" : species;
        cachedPreviewProperties = properties == null ? "" : properties;
        cachedPreviewTitle = species == null || species.isBlank() ? "NO POKÉMON SELECTED" : species.toUpperCase(Locale.ROOT);
        cachedPreviewFormLine = "Form: " + form;
        String previewProperties = summarizePreviewProperties(properties);
        cachedPreviewPropertiesLine = "Properties: " + previewProperties;
        cachedPreviewTraitsLine = describePocketMorphTraitSummary(species, properties);

        cachedPreviewPropertiesLines = wrapToWidth(cachedPreviewPropertiesLine, getPreviewDetailWrapWidth(), 2);
        cachedPreviewTraitLines = wrapToWidth(cachedPreviewTraitsLine, getPreviewDetailWrapWidth(), 2);
        cachedSelectedSpeciesKey = normalizeSearch(species);
        cachedSelectedFormKey = normalizeSearch(extractFormFilter(properties));

        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        cachedPreviewAvailabilityLines = wrapToWidth(hint.message(), getPreviewDetailWrapWidth(), 3);
        cachedPreviewAvailabilityLine = hint.message();
        cachedPreviewAvailabilityColor = hint.color();
        cachedPreviewTypeNames = resolveTypeNamesForBadges(species, properties);
        cachedPreviewBadges = buildLivePreviewBadges(species, properties, hint);
        cachedPreviewMainLine = species + " / " + form;

        java.util.Optional<CobblemonSpeciesResolver.ParsedDisguise> currentParsed = java.util.Optional.of(parsed.get());
        cachedPreviewShinySelected = hasStandaloneProperty(properties, "shiny");
        cachedPreviewShinyToggleActive = hasActivePlayer() && canToggleShinyForCurrentTarget(currentParsed);
        cachedPreviewGender = detectGenderProperty(properties);
        cachedPreviewGenderToggleActive = hasActivePlayer() && canCycleGenderForCurrentTarget(currentParsed);
        cachedPreviewGenderIcon = genderIconFor(species, properties, cachedPreviewGender);
    }

    private void drawAccurateDeviceShell(class_332 context) {
        int top = getPanelTop();
        int frameX = left;
        int panelW = getPanelWidth();
        int panelH = getPanelHeight();
        context.method_25290(MAIN_SHELL_TEXTURE, frameX, top, 0.0F, 0.0F, panelW, panelH, 512, 512);

        int dividerX = left + getLeftPanelWidth() + scaled(18);
        context.method_25294(dividerX, getPreviewY(), dividerX + scaled(2), getAdvancedPanelY() - scaled(8), 0x804080D8);
    }

    private void drawBasePokemonPanel(class_332 context) {

        getPanelTop();
        int x = getLeftPanelX();
        int panelY = getPreviewY();
        int panelW = getLeftPanelWidth();
        int panelH = getAdvancedPanelY() - panelY - scaled(10);

        drawPanelBox(context, x, panelY, panelW, panelH, 0xC00D1422, 0x804080D8);
        context.method_27535(field_22793, class_2561.method_43470("BASE POKÉMON"), x + scaled(12), panelY + scaled(5), 0xDCEBFF);

        context.method_27535(field_22793, class_2561.method_43470(speciesBrowserDetail()), x + scaled(12), panelY + panelH - scaled(22), 0x9AACD0);
    }

    private void drawPreviewAndDetailsPanel(class_332 context) {
        int px = getPreviewX();
        int py = getPreviewY();
        int pw = getPreviewW();
        int ph = Math.max(getPreviewH(), sectionFormsY - scaled(10) - py);

        drawPanelBox(context, px, py, pw, ph, 0xC00B1220, 0x704080D8);

        int previewBoxX = px + scaled(12);
        int previewBoxY = py + scaled(12);
        int previewBoxW = Math.max(160, pw - scaled(24));
        int previewBoxH = Math.max(110, ph - scaled(24));
        context.method_25294(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH, 0xA00A1B30);
        drawOutline(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH, 0x5058B8FF);

        context.method_25294(previewBoxX + scaled(8), previewBoxY + previewBoxH - scaled(31), previewBoxX + previewBoxW - scaled(8), previewBoxY + previewBoxH - scaled(29), 0x8063C8FF);
        context.method_25294(previewBoxX + scaled(40), previewBoxY + previewBoxH - scaled(46), previewBoxX + previewBoxW - scaled(40), previewBoxY + previewBoxH - scaled(44), 0x5063C8FF);

        flushDrawContextForLivePreview(context);
        boolean livePreviewDrawn = PocketMorphLivePreviewRenderer.draw(context, cachedPreviewSpecies, cachedPreviewProperties, previewBoxX, previewBoxY, previewBoxW, previewBoxH, livePreviewYawDegrees, livePreviewPitchDegrees, livePreviewZoom, livePreviewPanX, livePreviewPanY);
        clearLivePreviewDepthBufferAfterModel();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        if (!livePreviewDrawn) {
            drawTextClippedToWidth(context, cachedPreviewMainLine, previewBoxX + scaled(18), previewBoxY + (previewBoxH / 2) - scaled(6), Math.max(90, previewBoxW - scaled(36)), 0xFFFFFF);
            drawTextClippedToWidth(context, "Visual preview target", previewBoxX + scaled(18), previewBoxY + (previewBoxH / 2) + scaled(10), Math.max(90, previewBoxW - scaled(36)), 0x8098C0);
        }

        // Overlays are pushed forward so they render above the model.
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 420.0F);
        try {
            long overlayStart = PerfDebugProfiler.begin();
            RenderSystem.disableDepthTest();

            drawLivePreviewOverlayHeader(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            drawLivePreviewTypeIcons(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            drawLivePreviewPropertyIcons(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);


            drawLivePreviewAbilityStatsPanel(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            drawLivePreviewFormOverlay(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_PREVIEW_OVERLAYS, overlayStart);
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.disableDepthTest();
            context.method_51448().method_22909();
        }
    }

    // Flushes pending draw calls via a reflectively looked-up "draw" method, if the context has one.
    private static void flushDrawContextForLivePreview(class_332 context) {
        if (context == null) {
            return;
        }

        if (!drawContextDrawLookupDone) {
            drawContextDrawLookupDone = true;
            try {
                java.lang.reflect.Method found = null;
                try {
                    found = class_332.class.getMethod("draw");
                    found.setAccessible(true);
                } catch (Throwable ignored) {
                    found = class_332.class.getDeclaredMethod("draw");
                    found.setAccessible(true);
                }
                drawContextDrawMethod = found;
            } catch (Throwable ignored) {
                drawContextDrawMethod = null;
            }
        }

        java.lang.reflect.Method method = drawContextDrawMethod;
        if (method == null) {
            return;
        }
        try {
            method.invoke(context);
        } catch (Throwable ignored) {
        }
    }

    // Clears the depth buffer so the model does not occlude the overlays drawn after it.
    private static void clearLivePreviewDepthBufferAfterModel() {
        try {
            RenderSystem.depthMask(true);
            RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, false);
        } catch (Throwable ignored) {
        } finally {

            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
        }
    }

    private void drawWorkspacePanel(class_332 context) {

        int x = getRightPanelX();
        int y = sectionFormsY - scaled(10);
        int w = getPreviewW();
        int h = getAdvancedPanelY() - scaled(10) - y;
        drawPanelBox(context, x, y, w, h, 0xB00D1422, 0x604080D8);
        drawTabBackground(context, formsTabButton, activeTab == GuiTab.FORMS);
        drawTabBackground(context, propertiesTabButton, activeTab == GuiTab.PROPERTIES);
        drawTabBackground(context, favoritesTabButton, activeTab == GuiTab.FAVORITES);
        drawTabBackground(context, randomTabButton, activeTab == GuiTab.RANDOM);
        int titleY = getWorkspaceTitleY();
        if (activeTab == GuiTab.FORMS) {
            context.method_27535(field_22793, class_2561.method_43470("Search Forms"), x + scaled(16), titleY, 0xDCEBFF);

        } else if (activeTab != GuiTab.PROPERTIES) {
            if (activeTab == GuiTab.FAVORITES) {
                drawFavoritesTabContent(context);
            } else {
                drawRandomTabContent(context);
            }
        }

    }

    private void drawCompactPropertiesStatus(class_332 context, int x, int y, int width) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        if (parsed.isPresent()) {
            String species = parsed.get().species();
            String form = describeFormLikeProperty(parsed.get().properties());
            drawTextClippedToWidth(context, "Target: " + species + " / " + form, x, y, width, 0xB8D8FF);
        } else {
            drawTextClippedToWidth(context, "Target: none selected", x, y, width, 0xB8B8B8);
        }
        drawTextClippedToWidth(context, hint.message(), x, y + 13, width, hint.color());
    }

    private void drawTargetDetailsInBox(class_332 context, int x, int y, int width) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        if (parsed.isEmpty()) {
            String raw = targetField == null ? "" : targetField.method_1882().trim();
            String message = raw.isBlank()
                    ? "Species: none selected"
                    : "Species: unresolved - server validates on Transform";
            drawTextClippedToWidth(context, message, x, y, width, 0xB8B8B8);
            drawTextClippedToWidth(context, "Properties: n/a", x, y + 13, width, 0x808080);
            drawTextClippedToWidth(context, hint.message(), x, y + 26, width, hint.color());
            return;
        }
        String species = parsed.get().species();
        String properties = parsed.get().properties();
        String form = describeFormLikeProperty(properties);
        drawTextClippedToWidth(context, "Species: " + species + " | Form: " + form, x, y, width, 0xB8D8FF);
        drawTextClippedToWidth(context, "Properties: " + summarizeProperties(properties), x, y + 13, width, 0xA0A8C8);
        drawTextClippedToWidth(context, describePocketMorphTraitSummary(species, properties), x, y + 26, width, 0x9090C8);
        drawTextClippedToWidth(context, hint.message(), x, y + 39, width, hint.color());
    }

    private void drawAdvancedTargetPanel(class_332 context) {
        int y = getAdvancedPanelY();
        drawPanelBox(context, getAdvancedPanelX(), y, getAdvancedPanelW(), scaled(128), 0xB00A101C, 0x604080D8);
        context.method_27535(field_22793, class_2561.method_43470("ADVANCED TARGET PREVIEW"), getAdvancedPanelX() + scaled(12), y + scaled(8), 0xB8D8FF);
    }

    private void drawCustomActionButtons(class_332 context, int mouseX, int mouseY) {
        drawCustomActionButton(context, mouseX, mouseY, 0, "Transform", transformButton == null || transformButton.field_22763);
        drawCustomActionButton(context, mouseX, mouseY, 1, "Use Current Target", useCurrentButton == null || useCurrentButton.field_22763);
        drawCustomActionButton(context, mouseX, mouseY, 2, "Clear Transform", clearTransformButton == null || clearTransformButton.field_22763);
    }

    private void drawCustomActionButton(class_332 context, int mouseX, int mouseY, int index, String label, boolean active) {
        int x = getActionButtonX(index);
        int y = getActionButtonY();
        int w = getActionButtonWidth();
        int h = getButtonHeight();
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = !active ? 0x90505058 : hovered ? 0xD06A55A8 : 0xC0314268;
        int edge = !active ? 0x80708090 : hovered ? 0xFFD18BFF : 0xC063C8FF;
        context.method_25294(x, y, x + w, y + h, bg);
        drawOutline(context, x, y, w, h, edge);
        context.method_25294(x + 2, y + h - 3, x + w - 2, y + h - 1, active ? 0xCC8E4DFF : 0x70708090);
        context.method_27534(field_22793, class_2561.method_43470(label), x + (w / 2), y + Math.max(5, (h - 8) / 2), active ? 0xFFFFFF : 0xB8B8B8);
    }

    private boolean handleCustomActionClick(double mouseX, double mouseY) {
        int y = getActionButtonY();
        int h = getButtonHeight();
        if (mouseY < y || mouseY > y + h) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            int x = getActionButtonX(i);
            int w = getActionButtonWidth();
            if (mouseX >= x && mouseX <= x + w) {
                if (i == 0 && (transformButton == null || transformButton.field_22763)) {
                    applyTransform();
                } else if (i == 1 && (useCurrentButton == null || useCurrentButton.field_22763)) {
                    useCurrentTarget();
                } else if (i == 2 && (clearTransformButton == null || clearTransformButton.field_22763)) {
                    clearTransform();
                }
                return true;
            }
        }
        return false;
    }

    private void drawPropertyFieldPlaceholders(class_332 context) {
        drawTextFieldPlaceholder(context, nicknameField, "Nickname");
        drawTextFieldPlaceholder(context, displayedLevelField, "Displayed Level");
    }

    private void drawTextFieldPlaceholder(class_332 context, class_342 field, String label) {
        if (activeTab != GuiTab.PROPERTIES || field == null || !field.field_22764) {
            return;
        }
        String text = field.method_1882();
        if (text == null || text.isBlank()) {
            context.method_27535(field_22793, class_2561.method_43470(label == null ? "" : label), field.method_46426() + scaled(5), field.method_46427() + Math.max(5, (field.method_25364() - 8) / 2), 0x7088B0);
        }
    }

    private int getLivePreviewBadgeRailWidth() {
        return Math.max(94, Math.min(scaled(152), (getPreviewW() / 5) + scaled(8)));
    }

    private void drawLivePreviewBadges(class_332 context, int x, int y, int width, int height) {
        int labelY = y + scaled(7);
        drawTextClippedToWidth(context, "Badges", x + scaled(7), labelY, Math.max(60, width - scaled(14)), 0xDCEBFF);

        int badgeY = y + scaled(23);
        int badgeH = Math.max(15, scaled(17));
        int gap = Math.max(2, scaled(3));
        int maxBottom = y + height - scaled(7);
        java.util.List<PreviewBadge> badges = cachedPreviewBadges == null ? java.util.List.of() : cachedPreviewBadges;
        if (badges.isEmpty()) {
            drawPreviewBadge(context, new PreviewBadge("No data", 0x70304050, 0x805B6478, 0xFF9AA8C0), x + scaled(6), badgeY, width - scaled(12), badgeH);
            return;
        }

        int drawn = 0;
        for (PreviewBadge badge : badges) {
            if (badge == null) {
                continue;
            }
            if (badgeY + badgeH <= maxBottom) {
                drawPreviewBadge(context, badge, x + scaled(6), badgeY, width - scaled(12), badgeH);
                badgeY += badgeH + gap;
                drawn++;
            } else {
                // Out of room: show how many badges were left out.
                int remaining = badges.size() - drawn;
                if (remaining > 0) {
                    drawPreviewBadge(context, new PreviewBadge("+" + remaining, 0x70404870, 0xA07A8DFF, 0xFFC8D4FF), x + scaled(6), badgeY, width - scaled(12), badgeH);
                }
                break;
            }
        }
    }

    private void drawPreviewBadge(class_332 context, PreviewBadge badge, int x, int y, int width, int height) {
        context.method_25294(x, y, x + width, y + height, badge.fillColor());
        drawOutline(context, x, y, width, height, badge.borderColor());
        drawTextClippedToWidth(context, badge.label(), x + scaled(5), y + Math.max(3, (height - 8) / 2), Math.max(24, width - scaled(10)), badge.textColor());
    }

    private List<PreviewBadge> buildLivePreviewBadges(String species, String properties, AvailabilityHint hint) {
        if (species == null || species.isBlank()) return List.of();

        List<PreviewBadge> out = new ArrayList<>();
        ResolvedDisguiseProperties resolved = ResolvedDisguiseProperties.from(properties);

        if (resolved.level() != null) {
            out.add(new PreviewBadge("Lv " + resolved.level(), -1608109744, -1333090049, -2234113));
        }
        if (resolved.scale() != null) {
            out.add(new PreviewBadge("Scale " + trimFloat(resolved.scale()), -1608109744, -1333090049, -2234113));
        }

        addCapabilityBadges(out, species, properties);

        if (hint != null) {
            if (hint.blocksTransform()) {
                out.add(new PreviewBadge("Locked", -1874845640, -520122200, -16184));
            } else if (hint.color() == 9494672) {
                out.add(new PreviewBadge("Allowed", -2144317376, -795811696, -3604528));
            } else if (hint.color() == 14729328) {
                out.add(new PreviewBadge("Check", -2143274972, -790577040, -8032));
            }
        }

        if (out.isEmpty()) {
            out.add(new PreviewBadge("Validated", 1882211424, -1869961000, -2562817));
        }
        return out.size() > 9 ? new ArrayList<>(out.subList(0, 9)) : out;
    }

    private void addCapabilityBadges(List<PreviewBadge> out, String species, String properties) {
        if (out == null || species == null || species.isBlank()) return;
        try {
            Object world = field_22787 == null ? null : field_22787.field_1687;
            CobblemonCapabilityResolver.CapabilityResult result = resolvePreviewCapabilityResult(species, properties, world);
            if (result == null || !result.resolved()) return;

            if (result.canFly()) out.add(new PreviewBadge("Fly", -2144318352, -1334851329, -2690305));
            if (result.canBreatheUnderwater()) out.add(new PreviewBadge("Water", -2144320400, -1335838465, -2560257));
            if (result.canResistFire()) out.add(new PreviewBadge("Fire", -2142623696, -1325428624, -11584));
            if (result.canUseGroundTypeMiningHaste()) out.add(new PreviewBadge("Mine", -2143277020, -1327976328, -6456));
            if (serverAllowsGroundedSpeedBoost(result)) {
                PocketMorphConfig.GroundMovementSpeedMode speedMode = PocketMorphConfig.getEffectiveGroundMovementSpeedMode();
                if (speedMode == PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT) {
                    double multiplier = GroundMovementScaling.resolveMultiplier(
                            result.baseSpeed(),
                            PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed(),
                            PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                            PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier());
                    String multiplierText = String.format(Locale.ROOT, "%.2fx", multiplier);
                    if (multiplier > 1.0001D) {
                        out.add(new PreviewBadge("Speed", -2144317360, -1333729056, -2555910,
                                "speed_up", "Ability: Ground Speed Increased\nMovement speed: " + multiplierText));
                    } else if (multiplier < 0.9999D) {
                        out.add(new PreviewBadge("Speed", -2142750678, -1326407584, -7998,
                                "speed_down", "Ability: Ground Speed Reduced\nMovement speed: " + multiplierText));
                    }
                } else {
                    out.add(new PreviewBadge("Speed", -2144317360, -1333729056, -2555910,
                            "speed_up", "Ability: Speed Boost"));
                }
            }
            if (result.baseSpeed() != null) out.add(new PreviewBadge("Spd " + result.baseSpeed(), 3166288, 8448224, -2555910));
            if (result.baseAttack() != null) out.add(new PreviewBadge("Atk " + result.baseAttack(), 4206664, 15765736, -9985));
        } catch (Throwable ignored) {
        }
    }

    private CobblemonCapabilityResolver.CapabilityResult resolvePreviewCapabilityResult(String species, String properties, Object world) {
        CobblemonCapabilityResolver.CapabilityResult localResolved = CobblemonCapabilityResolver.resolve(species, properties, world);
        if (field_22787 != null && field_22787.field_1724 != null) {
            SyncedDisguiseData authoritative = ClientDisguiseSyncManager.getRemoteState(field_22787.field_1724.method_5667());
            if (authoritative != null && previewMatchesAuthoritativeState(species, properties, authoritative)) {
                return CobblemonCapabilityResolver.CapabilityResult.resolved(
                        authoritative.canFly(),
                        authoritative.canBreatheUnderwater(),
                        authoritative.canResistFire(),
                        authoritative.canUseGroundedLandSpeedBoost(),
                        authoritative.canUseGroundTypeMiningHaste(),
                        authoritative.baseSpeedStat(),
                        authoritative.baseAttackStat(),
                        "active server-authoritative capability state");
            }
        }
        return PreviewCapabilityClientCache.resolveOrRequest(species, properties, localResolved);
    }

    public void requestSelectorCapabilitySnapshotRefresh() {
        PreviewCapabilityClientCache.requestSelectorSnapshot(allSpeciesNames);
    }

    public void refreshSelectorCapabilitiesFromServer(List<String> species, boolean complete, int processed, int total) {
        queueAuthoritativeSpeciesFilterAggregation(species, complete);
        if (complete) {
            PocketMorph.LOGGER.debug("[{}] selector authoritative aggregate queued: processed={}/{} cache={}",
                    "PocketMorph",
                    processed,
                    total,
                    PreviewCapabilityClientCache.selectorSnapshotResolvedCount());
        }
    }

    public void refreshPreviewCapabilitiesFromServer(String species, String properties) {
        String speciesKey = normalizeSearch(species);
        if (!speciesKey.isBlank()) {
            speciesFilterTraitCache.remove(speciesKey);
            SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
            if (filter != SpeciesCapabilityFilter.ALL && filter != SpeciesCapabilityFilter.FAVORITES) {
                updateSpeciesResults(true);
                updateButtonStates();
            }
        }
        if (!PreviewCapabilityClientCache.matches(cachedPreviewSpecies, cachedPreviewProperties, species, properties)) {
            return;
        }
        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        cachedPreviewBadges = buildLivePreviewBadges(cachedPreviewSpecies, cachedPreviewProperties, hint);
    }

    private static boolean previewMatchesAuthoritativeState(String species, String properties, SyncedDisguiseData data) {
        if (data == null) return false;
        Optional<String> previewSpecies = CobblemonSpeciesResolver.normalizeSpecies(species);
        Optional<String> activeSpecies = CobblemonSpeciesResolver.normalizeSpecies(data.species());
        if (previewSpecies.isEmpty() || activeSpecies.isEmpty()) return false;
        if (!previewSpecies.get().equalsIgnoreCase(activeSpecies.get())) return false;

        CobblemonPropertiesResolver.ValidationResult previewProps = CobblemonPropertiesResolver.validate(previewSpecies.get(), properties);
        CobblemonPropertiesResolver.ValidationResult activeProps = CobblemonPropertiesResolver.validate(activeSpecies.get(), data.properties());
        if (previewProps.valid() && activeProps.valid()) {
            return Objects.equals(previewProps.normalizedProperties(), activeProps.normalizedProperties());
        }
        return Objects.equals(properties == null ? "" : properties.trim(), data.properties() == null ? "" : data.properties().trim());
    }

    private static boolean serverAllowsGroundedSpeedBoost(CobblemonCapabilityResolver.CapabilityResult result) {
        if (result == null || !result.resolved()) return false;
        try {
            PocketMorphConfig.GroundMovementSpeedMode speedMode = PocketMorphConfig.getEffectiveGroundMovementSpeedMode();
            if (speedMode == PocketMorphConfig.GroundMovementSpeedMode.OFF) return false;
            if (speedMode == PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT) {
                return GroundMovementScaling.meaningfullyChangesMovement(
                        result.baseSpeed(),
                        PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed(),
                        PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                        PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier());
            }
            return GroundedLandSpeedEligibility.qualifies(
                    true,
                    PocketMorphConfig.isEffectiveGroundedLandSpeedForAllEligibleEnabled(),
                    result.canUseGroundedLandSpeedBoost(),
                    result.canFly(),
                    result.canBreatheUnderwater(),
                    result.baseSpeed());
        } catch (Throwable ignored) {
            return result.canUseGroundedLandSpeedBoost();
        }
    }

    private List<String> resolveTypeNamesForBadges(String species, String properties) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
            if (speciesHandle == null) return List.of();

            Object typeSource = resolveFormHandleForBadges(speciesHandle, species, properties);
            addTypeNamesFromSource(out, typeSource);
            if (out.isEmpty() && typeSource != speciesHandle) {
                addTypeNamesFromSource(out, speciesHandle);
            }
        } catch (Throwable ignored) {
        }
        return new ArrayList<>(out);
    }

    private Object resolveFormHandleForBadges(Object speciesHandle, String species, String properties) {
        if (speciesHandle == null) return null;
        String requestedForm = ResolvedDisguiseProperties.from(properties).form();
        if (requestedForm != null && !requestedForm.isBlank()) {
            Object exact = CobblemonFormResolver.resolveFormMatch(species, requestedForm)
                    .map(CobblemonFormResolver.FormMatch::formHandle)
                    .orElse(null);
            if (exact != null) return exact;
        }
        Object standard = invokeZeroArgForBadges(speciesHandle, "getStandardForm");
        return standard == null ? speciesHandle : standard;
    }

    private void addTypeNamesFromSource(LinkedHashSet<String> out, Object source) {
        if (out == null || source == null) return;

        Object types = invokeZeroArgForBadges(source, "getTypes");
        if (types instanceof Iterable<?> iterable) {
            for (Object type : iterable) addTypeName(out, type);
        } else if (types != null && types.getClass().isArray()) {
            int len = Array.getLength(types);
            for (int i = 0; i < len; i++) addTypeName(out, Array.get(types, i));
        } else {
            addTypeName(out, types);
        }

        addTypeName(out, invokeZeroArgForBadges(source, "getPrimaryType"));
        addTypeName(out, invokeZeroArgForBadges(source, "getSecondaryType"));
    }

    private void addTypeName(LinkedHashSet<String> out, Object typeObject) {
        if (out == null || typeObject == null) return;

        for (String method : List.of("getName", "getShowdownId", "showdownId")) {
            Object result = invokeZeroArgForBadges(typeObject, method);
            String cleaned = cleanBadgeToken(result);
            if (cleaned != null) {
                out.add(capitalizeBadgeLabel(cleaned));
                return;
            }
        }

        String cleaned = cleanBadgeToken(typeObject);
        if (cleaned != null && !cleaned.contains("@")) {
            out.add(capitalizeBadgeLabel(cleaned));
        }
    }

    private Object invokeZeroArgForBadges(Object target, String methodName) {
        if (target == null || methodName == null) return null;
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private PreviewBadge typeBadge(String typeName) {
        String name = capitalizeBadgeLabel(typeName);
        int fill = -2144319392;
        int border = -1332037377;
        int text = -1379585;
        String key = name.toLowerCase(Locale.ROOT);
        if (key.equals("fire")) { fill = -2142623696; border = -1056997288; }
        else if (key.equals("water")) { fill = -2144847776; border = -1067407105; }
        else if (key.equals("grass")) { fill = -2144581584; border = -1065297808; }
        else if (key.equals("electric")) { fill = -2142221788; border = -1056972688; }
        else if (key.equals("psychic")) { fill = -2142230440; border = -1056997144; }
        else if (key.equals("dragon")) { fill = -2144327568; border = -1063745281; }
        else if (key.equals("fairy")) { fill = -2142228384; border = -1056982808; }
        else if (key.equals("dark")) { fill = -2144851912; border = -1063743320; }
        else if (key.equals("ghost")) { fill = -2144327600; border = -1062700801; }
        else if (key.equals("ground")) { fill = -2143275996; border = -1059542936; }
        else if (key.equals("rock")) { fill = -2143273944; border = -1060589456; }
        else if (key.equals("ice")) { fill = -2144843688; border = -1064244993; }
        else if (key.equals("flying")) { fill = -2144320400; border = -1063728897; }
        else if (key.equals("poison")) { fill = -2143279008; border = -1061127937; }
        else if (key.equals("steel")) { fill = -2143797168; border = -1060581144; }
        else if (key.equals("fighting")) { fill = -2142754768; border = -1058506656; }
        else if (key.equals("bug")) { fill = -2143530968; border = -1061627808; }
        else if (key.equals("normal")) { fill = -2143536056; border = -1061109552; }
        return new PreviewBadge(name, fill, border, text);
    }

    private static String trimFloat(Float value) {
        if (value == null) return "";
        float f = value;
        if (Math.abs(f - Math.round(f)) < 0.0001f) return String.valueOf(Math.round(f));
        return String.format(Locale.ROOT, "%.2f", f).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String cleanBadgeToken(Object value) {
        if (value == null) return null;
        String raw;
        try {
            raw = String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
        if (raw == null) return null;
        String cleaned = raw.trim();
        if (cleaned.isBlank()) return null;
        int colon = cleaned.lastIndexOf(':');
        if (colon >= 0 && colon < cleaned.length() - 1) cleaned = cleaned.substring(colon + 1);
        int dot = cleaned.lastIndexOf('.');
        if (dot >= 0 && dot < cleaned.length() - 1 && cleaned.substring(dot + 1).length() <= 16) cleaned = cleaned.substring(dot + 1);
        return cleaned.replace('_', ' ').replace('-', ' ').trim();
    }

    private static String capitalizeBadgeLabel(String value) {
        if (value == null || value.isBlank()) return "";
        StringBuilder out = new StringBuilder();
        for (String part : value.trim().split("\\s+")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            String lower = part.toLowerCase(Locale.ROOT);
            out.append(Character.toUpperCase(lower.charAt(0)));
            if (lower.length() > 1) out.append(lower.substring(1));
        }
        return out.toString();
    }

    private int cachedGuiTextWidth(String text) {
        String safe = text == null ? "" : text;
        Integer cached = guiTextWidthCache.get(safe);
        if (cached != null) {
            return cached;
        }
        int width = field_22793.method_1727(safe);
        if (guiTextWidthCache.size() > 512) {
            guiTextWidthCache.clear();
        }
        guiTextWidthCache.put(safe, width);
        return width;
    }

    private void drawLivePreviewOverlayHeader(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        if (cachedPreviewSpecies == null || cachedPreviewSpecies.isBlank()) return;

        String title = cachedPreviewTitle == null ? "" : cachedPreviewTitle;
        int textW = cachedGuiTextWidth(title);
        int maxW = Math.max(scaled(118), Math.min(scaled(230), previewBoxW / 3));
        int stripW = Math.max(scaled(108), Math.min(maxW, textW + scaled(28)));
        int stripX1 = previewBoxX + scaled(7);
        int stripY1 = previewBoxY + scaled(5);
        int stripH = scaled(24);
        context.method_25294(stripX1, stripY1, stripX1 + stripW, stripY1 + stripH, -804909024);
        drawOutline(context, stripX1, stripY1, stripW, stripH, 1886374143);

        int titleX = stripX1 + scaled(8);
        int titleMaxW = Math.max(50, stripW - scaled(16));
        drawTextClippedCentered(context, title, titleX, stripY1, titleMaxW, stripH, 16777215);
    }

    private void drawLivePreviewFormOverlay(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        if (cachedPreviewSpecies == null || cachedPreviewSpecies.isBlank()) return;
        String formLine = cachedPreviewFormLine == null ? "Form: Default" : cachedPreviewFormLine;
        int availableWidth = getLivePreviewRightPanelWidth(previewBoxW);
        int rightReserve = availableWidth + scaled(28);
        int maxW = Math.max(scaled(160), previewBoxW - rightReserve);
        int desiredW = cachedGuiTextWidth(formLine) + scaled(30);
        int stripW = Math.max(scaled(148), Math.min(maxW, desiredW));
        int stripX1 = previewBoxX + scaled(7);
        int stripY1 = previewBoxY + previewBoxH - scaled(26);
        int stripH = scaled(24);
        context.method_25294(stripX1, stripY1, stripX1 + stripW, stripY1 + stripH, -402255840);
        drawOutline(context, stripX1, stripY1, stripW, stripH, -1603286785);
        int textY = stripY1 + Math.max(scaled(4), (stripH - 9) / 2);
        drawPreviewDetailMarquee(context, formLine, stripX1 + scaled(9), textY, Math.max(94, stripW - scaled(18)), 14216447);
    }

    private void drawLivePreviewTypeIcons(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        List<String> types = cachedPreviewTypeNames == null ? List.of() : cachedPreviewTypeNames;
        if (types.isEmpty()) return;

        int iconSize = 18;
        int gap = scaled(3);
        int x = previewBoxX + scaled(8);
        int y = previewBoxY + scaled(26);
        int maxRight = previewBoxX + previewBoxW - scaled(118);
        for (String type : types) {
            int index = cobblemonTypeIconIndex(type);
            if (index < 0) continue;
            if (x + iconSize > maxRight) break;
            context.method_25294(x - 1, y - 1, x + iconSize + 1, y + iconSize + 1, -1341779936);
            drawOutline(context, x - 1, y - 1, iconSize + 2, iconSize + 2, -2141669121);
            // The type icon sheet is a single 324x18 row of 18x18 icons
            context.method_25290(COBBLEMON_TYPE_ICONS_TEXTURE, x, y, index * 18, 0.0F, 18, 18, 324, 18);
            x += iconSize + gap;
        }
    }

    private int cobblemonTypeIconIndex(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT).replace("_", "-").replace(" ", "-");
        return switch (clean) {
            case "normal" -> 0;
            case "fire" -> 1;
            case "water" -> 2;
            case "grass" -> 3;
            case "electric" -> 4;
            case "ice" -> 5;
            case "fighting" -> 6;
            case "poison" -> 7;
            case "ground" -> 8;
            case "flying" -> 9;
            case "psychic" -> 10;
            case "bug" -> 11;
            case "rock" -> 12;
            case "ghost" -> 13;
            case "dragon" -> 14;
            case "dark" -> 15;
            case "steel" -> 16;
            case "fairy" -> 17;
            default -> -1;
        };
    }

    private void drawLivePreviewAbilityStatsPanel(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        List<PreviewBadge> badges = this.cachedPreviewBadges == null ? List.of() : this.cachedPreviewBadges;
        if (badges.isEmpty()) {
            return;
        }
        int panelW = this.getLivePreviewRightPanelWidth(previewBoxW);
        int panelX = this.getLivePreviewRightPanelX(previewBoxX, previewBoxW, panelW);
        int panelY = this.getLivePreviewRightPanelTop(previewBoxY);
        int maxBottom = previewBoxY + previewBoxH - this.scaled(26);
        List<PreviewBadge> abilities = this.previewAbilityBadges(badges);
        String atk = this.previewStatValue(badges, "atk");
        String spd = this.previewStatValue(badges, "spd");
        boolean hasStats = atk != null || spd != null;
        if (abilities.isEmpty() && !hasStats) {
            return;
        }
        int iconSize = this.getAbilityIconSize();
        int gap = this.scaled(4);
        int headerH = this.getPreviewPanelHeaderHeight();
        int statsY = panelY;
        if (!abilities.isEmpty()) {
            int iconY = this.drawPreviewPanelHeader(context, "ABILITIES", panelX, panelY, panelW);
            int rowW = iconSize * 2 + gap;
            int baseX = panelX + Math.max(0, (panelW - rowW) / 2);
            int drawn = 0;
            int drawnLimit = Math.min(4, abilities.size());
            for (PreviewBadge badge : abilities) {
                if (drawn >= drawnLimit) {
                    break;
                }
                int row = drawn / 2;
                int col = drawn % 2;
                int x = baseX + col * (iconSize + gap);
                int y = iconY + row * (iconSize + gap);
                if (y + iconSize <= maxBottom) {
                    this.drawPreviewAbilityIconBadge(context, badge, x, y, iconSize);
                }
                ++drawn;
            }
            int rows = Math.max(1, (drawnLimit + 1) / 2);
            statsY = iconY + rows * iconSize + Math.max(0, rows - 1) * gap + this.scaled(9);
        }
        if (!hasStats || statsY + headerH + this.getPreviewStatBlockHeight(atk, spd, panelW) > maxBottom + this.scaled(4)) {
            return;
        }
        int y = this.drawPreviewPanelHeader(context, "STATS", panelX, statsY, panelW);
        this.drawPreviewStatRow(context, panelX, y, panelW, atk, spd);
    }

    private int getLivePreviewRightPanelWidth(int previewBoxW) {
        return Math.max(this.scaled(86), Math.min(this.scaled(104), previewBoxW / 6));
    }

    private int getLivePreviewRightPanelX(int previewBoxX, int previewBoxW, int panelW) {
        int iconButtonSize = this.getPreviewIconSize();
        int gap = this.scaled(6);
        int iconClusterRight = previewBoxX + previewBoxW - this.scaled(8);
        int iconClusterW = iconButtonSize * 2 + gap;
        int iconClusterCenter = iconClusterRight - iconClusterW / 2;
        int x = iconClusterCenter - panelW / 2;
        int minX = previewBoxX + this.scaled(8);
        int maxX = previewBoxX + previewBoxW - panelW - this.scaled(8);
        return Math.max(minX, Math.min(maxX, x));
    }

    private int getLivePreviewRightPanelTop(int previewBoxY) {
        return previewBoxY + this.scaled(8) + this.getPreviewIconSize() + this.scaled(7);
    }

    private int getAbilityIconSize() {
        return 20;
    }

    private int getPreviewPanelHeaderHeight() {
        return this.scaled(18);
    }

    private int drawPreviewPanelHeader(class_332 context, String label, int x, int y, int width) {
        int h = this.getPreviewPanelHeaderHeight();
        int textW = this.cachedGuiTextWidth(label);
        int textX = x + Math.max(2, (width - textW) / 2);
        context.method_27535(this.field_22793, class_2561.method_43470(label), textX, y + this.scaled(1), 12446719);
        int underlineY = y + this.scaled(15);
        context.method_25294(x + this.scaled(8), underlineY, x + width - this.scaled(8), underlineY + this.scaled(1), -2141669121);
        return y + h;
    }

    private int getPreviewStatBlockHeight(String atk, String spd, int width) {
        int h = this.scaled(17);
        int gap = this.scaled(2);
        if (atk != null && spd != null) {
            String combined = "ATK: " + atk + " | SPE: " + spd;
            if (this.cachedGuiTextWidth(combined) <= width - this.scaled(12)) {
                return h;
            }
            return h * 2 + gap;
        }
        return h;
    }

    private void drawPreviewStatRow(class_332 context, int x, int y, int width, String atk, String spd) {
        int h = this.scaled(17);
        if (atk != null && spd != null) {
            String combined = "ATK: " + atk + " | SPE: " + spd;
            if (this.cachedGuiTextWidth(combined) <= width - this.scaled(12)) {
                this.drawPreviewStatPill(context, x, y, width, h, combined);
            } else {
                this.drawPreviewStatPill(context, x, y, width, h, "ATK: " + atk);
                this.drawPreviewStatPill(context, x, y + h + this.scaled(2), width, h, "SPE: " + spd);
            }
        } else if (atk != null) {
            this.drawPreviewStatPill(context, x, y, width, h, "ATK: " + atk);
        } else if (spd != null) {
            this.drawPreviewStatPill(context, x, y, width, h, "SPE: " + spd);
        }
    }

    private void drawPreviewStatPill(class_332 context, int x, int y, int width, int height, String text) {
        context.method_25294(x, y, x + width, y + height, -804909024);
        this.drawOutline(context, x, y, width, height, -1871722241);
        this.drawTextClippedCentered(context, text, x + this.scaled(4), y, Math.max(28, width - this.scaled(8)), height, 14216447);
    }

    private List<PreviewBadge> previewAbilityBadges(List<PreviewBadge> badges) {
        if (badges == null || badges.isEmpty()) {
            return List.of();
        }
        ArrayList<PreviewBadge> out = new ArrayList<PreviewBadge>();
        for (PreviewBadge badge : badges) {
            String lower = badge == null || badge.label() == null ? "" : badge.label().trim().toLowerCase(Locale.ROOT);
            String iconKey = badge == null || badge.iconKey() == null ? "" : badge.iconKey().trim().toLowerCase(Locale.ROOT);
            if (!lower.equals("fly") && !lower.equals("water") && !lower.equals("fire") && !lower.equals("lava") && !lower.equals("mine") && !lower.equals("speed") && !iconKey.equals("speed_up") && !iconKey.equals("speed_down")) continue;
            out.add(badge);
        }
        return out;
    }

    private String previewStatValue(List<PreviewBadge> badges, String stat) {
        if (badges == null || stat == null) {
            return null;
        }
        String prefix = stat.trim().toLowerCase(Locale.ROOT);
        for (PreviewBadge badge : badges) {
            String label = badge == null || badge.label() == null ? "" : badge.label().trim();
            String lower = label.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(prefix + " ")) continue;
            return label.substring(label.indexOf(32) + 1).trim();
        }
        return null;
    }

    private void drawPreviewAbilityIconBadge(class_332 context, PreviewBadge badge, int x, int y, int size) {
        int index = this.abilityIconIndex(badge);
        if (index >= 0) {
            context.method_25290(POCKETMORPH_ABILITY_ICONS_TEXTURE, x, y, index * 20, 0.0f, size, size, 120, 20);
        } else {
            this.drawPreviewIconBase(context, x, y, size, -1339013024, -1063601921);
            context.method_27534(this.field_22793, class_2561.method_43470("?"), x + size / 2, y + Math.max(5, (size - 8) / 2), -1379585);
        }
    }

    // Column of the badge's icon in the ability icon sheet, or -1 if it has none.
    private int abilityIconIndex(PreviewBadge badge) {
        String key = badge == null ? "" : (badge.iconKey() == null || badge.iconKey().isBlank() ? badge.label() : badge.iconKey());
        String lower = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "fly" -> 0;
            case "water" -> 1;
            case "fire", "lava" -> 2;
            case "mine" -> 3;
            case "speed", "speed_up" -> 4;
            case "speed_down" -> 5;
            default -> -1;
        };
    }

    private String abilityTooltip(PreviewBadge badge) {
        if (badge != null && badge.tooltipText() != null && !badge.tooltipText().isBlank()) {
            return badge.tooltipText();
        }
        String lower = badge == null || badge.label() == null ? "" : badge.label().trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "fly" -> "Ability: Flight";
            case "water" -> "Ability: Water Travel";
            case "fire", "lava" -> "Ability: Fire/Lava";
            case "mine" -> "Ability: Mining";
            case "speed" -> PocketMorphConfig.getEffectiveGroundMovementSpeedMode() == PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT ? "Ability: Ground Speed Scaling" : "Ability: Speed Boost";
            default -> "";
        };
    }

    private void drawPreviewIconBase(class_332 context, int x, int y, int size, int fill, int border) {
        context.method_25294(x, y, x + size, y + size, fill);
        this.drawOutline(context, x, y, size, size, border);
        context.method_25294(x + 2, y + 2, x + size - 2, y + Math.max(4, size / 3), 587202559);
        context.method_25294(x + 2, y + size - 3, x + size - 2, y + size - 2, 1426063360);
    }

    private void drawLivePreviewPropertyIcons(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return;
        }
        boolean shiny = this.cachedPreviewShinySelected;
        boolean shinyActive = this.hasActivePlayer() && this.cachedPreviewShinyToggleActive;
        boolean genderActive = this.hasActivePlayer() && this.cachedPreviewGenderToggleActive;
        String gender = this.cachedPreviewGender == null ? "" : this.cachedPreviewGender;
        String genderIcon = this.cachedPreviewGenderIcon == null || this.cachedPreviewGenderIcon.isBlank() ? "♂" : this.cachedPreviewGenderIcon;
        int size = this.getPreviewIconSize();
        int gap = this.scaled(6);
        int shinyX = previewBoxX + previewBoxW - size - this.scaled(8);
        int genderX = shinyX - size - gap;
        int y = previewBoxY + this.scaled(8);
        this.drawLivePreviewIconButton(context, shinyX, y, size, "✦", shiny, shinyActive, shiny ? -10133 : -3557128);
        this.drawLivePreviewIconButton(context, genderX, y, size, genderIcon, !gender.isBlank(), genderActive, PocketMorphGuiScreen.genderColor(gender));
        this.drawFavoriteLivePreviewButton(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
    }

    private void drawLivePreviewIconButton(class_332 context, int x, int y, int size, String icon, boolean selected, boolean active, int accentColor) {
        int bg = active ? (selected ? -802741680 : -1072686544) : -2143270824;
        int border = active ? (selected ? accentColor : -1064654632) : -2141494152;
        context.method_25294(x, y, x + size, y + size, bg);
        this.drawOutline(context, x, y, size, size, border);
        if (selected && active) {
            context.method_25294(x + 2, y + size - 3, x + size - 2, y + size - 1, accentColor);
        }
        int textColor = active ? accentColor : -7695704;
        String safeIcon = icon == null || icon.isBlank() ? "—" : icon;
        context.method_27534(this.field_22793, class_2561.method_43470(safeIcon), x + size / 2, y + Math.max(5, (size - 8) / 2), textColor);
    }

    private int getPreviewIconSize() {
        return Math.max(18, this.scaled(24));
    }

    private boolean isMouseOverLivePreviewIcon(double mouseX, double mouseY, boolean genderIcon) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return false;
        }
        int px = this.getPreviewX();
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int previewBoxX = px + this.scaled(12);
        int previewBoxY = py + this.scaled(12);
        int previewBoxW = Math.max(160, pw - this.scaled(24));
        int size = this.getPreviewIconSize();
        int gap = this.scaled(6);
        int shinyX = previewBoxX + previewBoxW - size - this.scaled(8);
        int x = genderIcon ? shinyX - size - gap : shinyX;
        int y = previewBoxY + this.scaled(8);
        return mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;
    }

    private boolean isMouseOverLivePreviewBox(double mouseX, double mouseY) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return false;
        }
        int px = this.getPreviewX();
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int ph = Math.max(this.getPreviewH(), this.sectionFormsY - this.scaled(10) - py);
        int previewBoxX = px + this.scaled(12);
        int previewBoxY = py + this.scaled(12);
        int previewBoxW = Math.max(160, pw - this.scaled(24));
        int previewBoxH = Math.max(110, ph - this.scaled(24));
        return mouseX >= previewBoxX && mouseX <= previewBoxX + previewBoxW && mouseY >= previewBoxY && mouseY <= previewBoxY + previewBoxH;
    }

    private String livePreviewInteractionKey(String species, String properties) {
        String speciesKey = PocketMorphGuiScreen.normalizeSearch(species == null ? "" : species);
        if (speciesKey.isBlank()) {
            return "";
        }
        String formKey = PocketMorphGuiScreen.normalizeSearch(this.describeSelectedFormForHeader(properties == null ? "" : properties));
        return speciesKey + "|" + formKey;
    }

    private void resetLivePreviewViewForTarget(String targetKey) {
        String key = targetKey == null ? "" : targetKey;
        if (key.equals(this.livePreviewInteractionTargetKey)) {
            return;
        }
        this.livePreviewInteractionTargetKey = key;
        this.resetLivePreviewView();
    }

    private void resetLivePreviewView() {
        this.livePreviewYawDegrees = 0.0f;
        this.livePreviewPitchDegrees = 0.0f;
        this.livePreviewZoom = 1.0f;
        this.livePreviewPanX = 0.0f;
        this.livePreviewPanY = 0.0f;
        this.livePreviewDragging = false;
        this.livePreviewPanning = false;
        this.livePreviewLastDragX = 0.0;
        this.livePreviewLastDragY = 0.0;
    }

    private void beginLivePreviewDrag(double mouseX, double mouseY) {
        this.livePreviewDragging = true;
        this.livePreviewPanning = false;
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private void beginLivePreviewPan(double mouseX, double mouseY) {
        this.livePreviewPanning = true;
        this.livePreviewDragging = false;
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private void dragLivePreview(double mouseX, double mouseY, double deltaX, double deltaY) {
        double dx = Double.isFinite(deltaX) ? deltaX : mouseX - this.livePreviewLastDragX;
        double dy = Double.isFinite(deltaY) ? deltaY : mouseY - this.livePreviewLastDragY;
        this.livePreviewYawDegrees = PocketMorphGuiScreen.wrapDegrees(this.livePreviewYawDegrees + (float)(dx * 0.65));
        this.livePreviewPitchDegrees = PocketMorphGuiScreen.clampFloat(this.livePreviewPitchDegrees - (float)(dy * 0.35), -18.0f, 18.0f);
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private void panLivePreview(double mouseX, double mouseY, double deltaX, double deltaY) {
        double dx = Double.isFinite(deltaX) ? deltaX : mouseX - this.livePreviewLastDragX;
        double dy = Double.isFinite(deltaY) ? deltaY : mouseY - this.livePreviewLastDragY;
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int ph = Math.max(this.getPreviewH(), this.sectionFormsY - this.scaled(10) - py);
        float maxPanX = Math.max(28.0f, Math.max(160, pw - this.scaled(24)) * 0.46f);
        float maxPanUp = Math.max(42.0f, Math.max(110, ph - this.scaled(24)) * 0.74f);
        float maxPanDown = Math.max(28.0f, Math.max(110, ph - this.scaled(24)) * 0.48f);
        this.livePreviewPanX = PocketMorphGuiScreen.clampFloat(this.livePreviewPanX + (float)dx, -maxPanX, maxPanX);
        this.livePreviewPanY = PocketMorphGuiScreen.clampFloat(this.livePreviewPanY + (float)dy, -maxPanUp, maxPanDown);
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private boolean zoomLivePreview(double amount) {
        if (amount == 0.0 || !Double.isFinite(amount)) {
            return false;
        }
        float old = this.livePreviewZoom;
        this.livePreviewZoom = PocketMorphGuiScreen.clampFloat(this.livePreviewZoom + (float)(amount * 0.08), 0.7f, 2.2f);
        return Math.abs(old - this.livePreviewZoom) > 1.0E-4f;
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped > 180.0f) {
            wrapped -= 360.0f;
        } else if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    private void drawLivePreviewHoverTooltip(class_332 context, int mouseX, int mouseY) {
        String tooltip = this.livePreviewTooltipAt(mouseX, mouseY);
        if (tooltip == null || tooltip.isBlank()) {
            return;
        }
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 960.0f);
        try {
            this.drawMiniTooltip(context, tooltip, mouseX + this.scaled(10), mouseY + this.scaled(10));
        } finally {
            context.method_51448().method_22909();
        }
    }

    private String livePreviewTooltipAt(double mouseX, double mouseY) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return "";
        }
        int px = this.getPreviewX();
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int ph = Math.max(this.getPreviewH(), this.sectionFormsY - this.scaled(10) - py);
        int previewBoxX = px + this.scaled(12);
        int previewBoxY = py + this.scaled(12);
        int previewBoxW = Math.max(160, pw - this.scaled(24));
        int previewBoxH = Math.max(110, ph - this.scaled(24));
        if (mouseX < previewBoxX || mouseX > previewBoxX + previewBoxW || mouseY < previewBoxY || mouseY > previewBoxY + previewBoxH) {
            return "";
        }
        if (this.isMouseOverFavoriteLivePreviewButton(mouseX, mouseY)) {
            this.refreshFavoriteLivePreviewStateIfNeeded();
            if (!this.cachedCanFavoriteCurrentTarget) {
                return "Press Transform first";
            }
            return this.cachedCurrentTargetFavorited ? "Remove favorite" : "Save favorite";
        }
        if (this.isMouseOverLivePreviewIcon(mouseX, mouseY, false)) {
            return "Toggle Shiny";
        }
        if (this.isMouseOverLivePreviewIcon(mouseX, mouseY, true)) {
            return "Change Gender";
        }
        List<PreviewBadge> badges = this.cachedPreviewBadges == null ? List.of() : this.cachedPreviewBadges;
        return this.livePreviewAbilityTooltipAt(mouseX, mouseY, previewBoxX, previewBoxY, previewBoxW, previewBoxH, badges);
    }

    private static final int SPECIES_MAX_VISIBLE = 8, FORMS_PER_ROW = 3;

    private String livePreviewAbilityTooltipAt(double mouseX, double mouseY, int previewBoxX, int previewBoxY,
            int previewBoxW, int previewBoxH, List<PreviewBadge> badges) {
        List<PreviewBadge> abilities = previewAbilityBadges(badges);
        if (abilities.isEmpty())
            return "";
        int panelW = getLivePreviewRightPanelWidth(previewBoxW);
        int panelX = getLivePreviewRightPanelX(previewBoxX, previewBoxW, panelW);
        int iconY = getLivePreviewRightPanelTop(previewBoxY) + getPreviewPanelHeaderHeight();
        int iconSize = getAbilityIconSize();
        int gap = scaled(4);
        int rowW = iconSize * 2 + gap;
        int baseX = panelX + Math.max(0, (panelW - rowW) / 2);
        int drawn = 0;
        // Ability icons are laid out in a 2x2 grid
        for (PreviewBadge badge : abilities) {
            if (drawn >= 4)
                break;
            int row = drawn / 2;
            int col = drawn % 2;
            int x = baseX + col * (iconSize + gap);
            int y = iconY + row * (iconSize + gap);
            if (mouseX >= x && mouseX <= x + iconSize && mouseY >= y && mouseY <= y + iconSize) {
                return abilityTooltip(badge);
            }
            drawn++;
        }
        return "";
    }

    private void drawMiniTooltip(class_332 context, String text, int x, int y) {
        if (text == null || text.isBlank())
            return;
        List<String> lines = Arrays.stream(text.split("\n", -1)).map(String::stripTrailing).filter(line -> !line.isBlank()).toList();
        if (lines.isEmpty())
            return;
        int padX = scaled(6), padY = scaled(4), lineHeight = 9;
        int contentW = 0;
        for (String line : lines) contentW = Math.max(contentW, cachedGuiTextWidth(line));
        int w = contentW + padX * 2;
        int h = Math.max(scaled(20), lines.size() * lineHeight + padY * 2 + Math.max(0, lines.size() - 1) * scaled(2));
        int tx = Math.min(Math.max(2, x), Math.max(2, field_22789 - w - 2));
        int ty = Math.min(Math.max(2, y), Math.max(2, field_22790 - h - 2));
        context.method_25294(tx, ty, tx + w, ty + h, 0xF0061020);
        drawOutline(context, tx, ty, w, h, 0xD06FC8FF);
        int textY = ty + padY;
        for (String line : lines) {
            context.method_27535(field_22793, class_2561.method_43470(line), tx + padX, textY, 0x00EAF6FF);
            textY += lineHeight + scaled(2);
        }
    }

    // Defers the expensive preview refresh so rapid icon clicks are batched
    private void scheduleLivePreviewIconRefresh(String canonicalTarget) {
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_ICON_DEFERRED);
        pendingLivePreviewIconRefresh = true;
        pendingLivePreviewIconTarget = canonicalTarget == null ? "" : canonicalTarget;
        nextLivePreviewIconRefreshMillis = System.currentTimeMillis() + LIVE_PREVIEW_ICON_SETTLE_MILLIS;
    }

    private void cancelPendingLivePreviewIconRefresh() {
        pendingLivePreviewIconRefresh = false;
        pendingLivePreviewIconTarget = "";
        nextLivePreviewIconRefreshMillis = 0L;
    }

    private void flushPendingLivePreviewIconRefreshIfReady() {
        if (!pendingLivePreviewIconRefresh)
            return;
        long now = System.currentTimeMillis();
        if (now < nextLivePreviewIconRefreshMillis)
            return;
        pendingLivePreviewIconRefresh = false;
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_ICON_FLUSH);
        String target = targetField == null ? "" : targetField.method_1882();
        pendingLivePreviewIconTarget = target;
        updateAvailabilityHint(true);
        updateCachedPreviewLines();
        updateButtonStates();
        lastObservedTargetText = target;
    }

    private void updateLivePreviewIconCachedState(String canonicalTarget) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(
                canonicalTarget == null ? "" : canonicalTarget);
        if (parsed.isEmpty())
            return;
        String species = parsed.get().species();
        String properties = parsed.get().properties();
        cachedPreviewShinySelected = hasStandaloneProperty(properties, "shiny");
        cachedPreviewGender = detectGenderProperty(properties);
        cachedPreviewGenderIcon = genderIconFor(species, properties, cachedPreviewGender);
        cachedPreviewShinyToggleActive = hasActivePlayer() && canToggleShinyForCurrentTarget(parsed);
        cachedPreviewGenderToggleActive = hasActivePlayer() && canCycleGenderForCurrentTarget(parsed);
    }

    private void setTargetTextFromLivePreviewIcon(String nextTarget, String status, String action) {
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_ICON_CLICK);
        pendingScaleSliderRefresh = false;
        pendingScaleSliderTarget = "";
        if (targetField == null) {
            setStatus("Target field is unavailable", action);
            return;
        }
        String canonicalTarget = setCanonicalTargetText(nextTarget);
        lastObservedTargetText = canonicalTarget;
        updateLivePreviewIconCachedState(canonicalTarget);
        scheduleLivePreviewIconRefresh(canonicalTarget);
        setStatus(status, action);
    }

    private static int genderColor(String gender) {
        String clean = gender == null ? "" : gender.trim().toLowerCase(Locale.ROOT);
        if (clean.equals("male"))
            return 0xFF63C8FF;
        if (clean.equals("female"))
            return 0xFFFF8BD1;
        if (clean.equals("genderless"))
            return 0xFFD0D0D0;
        return 0xFFD8E6FF;
    }

    private static String genderIconFor(String species, String properties, String gender) {
        String clean = gender == null ? "" : gender.trim().toLowerCase(Locale.ROOT);
        if (clean.equals("male"))
            return "♂";
        if (clean.equals("female"))
            return "♀";
        if (clean.equals("genderless"))
            return "—";
        List<String> allowed = CobblemonPropertiesResolver.allowedGenderTokens(species, properties);
        if (allowed.size() == 1 && allowed.contains("genderless"))
            return "—";
        return "♂";
    }

    private void drawStatusFooter(class_332 context) {
    }

    private void drawPanelBox(class_332 context, int x, int y, int w, int h, int bg, int border) {
        context.method_25294(x, y, x + w, y + h, bg);
        context.method_25294(x, y, x + w, y + 1, border);
        context.method_25294(x, y + h - 1, x + w, y + h, border);
        context.method_25294(x, y, x + 1, y + h, border);
        context.method_25294(x + w - 1, y, x + w, y + h, border);
    }

    private void drawTabBackground(class_332 context, class_339 widget, boolean active) {
        if (widget == null)
            return;
        int x = widget.method_46426();
        int y = widget.method_46427();
        int w = widget.method_25368();
        int bg = active ? 0xC05E31B8 : 0x90172034;
        int line = active ? 0xE09D65FF : 0x705C74A0;
        context.method_25294(x, y, x + w, y + getButtonHeight(), bg);
        context.method_25294(x, y + getButtonHeight() - 2, x + w, y + getButtonHeight(), line);
    }

    private void drawTabSelectionPolish(class_332 context) {
        drawTabSelectionPolish(context, formsTabButton, activeTab == GuiTab.FORMS, "Forms");
        drawTabSelectionPolish(context, propertiesTabButton, activeTab == GuiTab.PROPERTIES, "Properties");
        drawTabSelectionPolish(context, favoritesTabButton, activeTab == GuiTab.FAVORITES, "Favorites");
        drawTabSelectionPolish(context, randomTabButton, activeTab == GuiTab.RANDOM, "Random");
    }

    private void drawTabSelectionPolish(class_332 context, class_339 widget, boolean active, String label) {
        if (widget == null || !widget.field_22764)
            return;
        int x = widget.method_46426();
        int y = widget.method_46427();
        int w = widget.method_25368();
        int h = widget.method_25364();
        if (active) {
            context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xB05F2BE0);
            drawOutline(context, x - 1, y - 1, w + 2, h + 2, 0xFFD18BFF);
            context.method_25294(x + 2, y + h - 3, x + w - 2, y + h - 1, 0xFF63C8FF);
        } else {
            context.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x80556B95);
        }
        String clipped = abbreviateToWidth(label, Math.max(8, w - 8));
        context.method_27534(field_22793, class_2561.method_43470(clipped), x + w / 2,
                y + Math.max(5, (h - 8) / 2), active ? 0x00FFFFFF : 0x00D8D8E8);
    }

    private void drawCenteredPanelHint(class_332 context, int x, int y, int w, String text) {
        String clipped = abbreviateToWidth(text, w - 24);
        context.method_27534(field_22793, class_2561.method_43470(clipped), x + w / 2, y + scaled(52), 0x00A8B8D8);
    }

    private void drawWrappedPanelHint(class_332 context, int x, int y, int w, String text, int maxLines) {
        List<String> lines = wrapToWidth(text, Math.max(40, w), maxLines);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineW = cachedGuiTextWidth(line);
            int lineX = x + Math.max(0, (w - lineW) / 2);
            context.method_27535(field_22793, class_2561.method_43470(line), lineX, y + i * 13, 0x00A8B8D8);
        }
    }

    private int getSpeciesCardX(int index) {
        int col = index % 2;
        return getLeftPanelX() + scaled(12) + col * (getSpeciesCardWidth() + getScaledGap());
    }

    private int getSpeciesCardY(int index) {
        int row = index / 2;
        return sectionBrowserY + row * (getSpeciesCardHeight() + getScaledGap());
    }

    private int getFormCardX(int index) {
        return getRightPanelX() + scaled(16) + index * (getFormCardWidth() + getScaledGap());
    }

    private int getFormCardY(int index) {
        return getWorkspaceCardsY();
    }

    private int getFavoriteCardX(int index) {
        int col = Math.max(0, index) % FORMS_PER_ROW;
        return getFormCardX(col);
    }

    private int getFavoriteCardY(int index) {
        int row = Math.max(0, index) / FORMS_PER_ROW;
        return getWorkspaceCardsY() + row * (getFormCardHeight() + getScaledGap());
    }

    private int getFavoriteGridWidth() {
        return getFormCardWidth() * FORMS_PER_ROW + getScaledGap() * Math.max(0, FORMS_PER_ROW - 1);
    }

    // The favorites grid shows a single row
    private int getFavoriteCardsBottomY() {
        return getWorkspaceCardsY() + getFormCardHeight();
    }

    private int getFavoriteScrollbarX() {
        return Math.min(getRightPanelX() + getPreviewW() - scaled(18),
                getFormCardX(0) + getFavoriteGridWidth() + scaled(8));
    }

    private int getFavoriteScrollbarY() {
        return getWorkspaceCardsY();
    }

    private int getFavoriteScrollbarHeight() {
        return Math.max(1, getFavoriteCardsBottomY() - getWorkspaceCardsY());
    }

    private void drawVirtualSpeciesCards(class_332 context) {
        if (currentSpeciesResults == null || currentSpeciesResults.isEmpty()) {
            String message = allSpeciesNames.isEmpty() ? "Species list unavailable" : "No available matches";
            drawTextClippedToWidth(context, message, getLeftPanelX() + scaled(16), sectionBrowserY + scaled(16),
                    getLeftPanelWidth() - scaled(40), 0x00B8B8B8);
            return;
        }
        String selectedSpecies = cachedSelectedSpeciesKey == null ? "" : cachedSelectedSpeciesKey;
        int clipX1 = getLeftPanelX() + scaled(10);
        int clipY1 = sectionBrowserY - scaled(4);
        int clipX2 = getLeftPanelX() + getLeftPanelWidth() - scaled(20);
        int clipY2 = getSpeciesScrollbarY() + getSpeciesScrollbarHeight() + scaled(6);
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        try {
            for (int i = 0; i < currentSpeciesResults.size() && i < SPECIES_MAX_VISIBLE; i++) {
                SpeciesSearchResult result = currentSpeciesResults.get(i);
                boolean selected = result != null
                        && normalizeSearch(result.species()).equals(selectedSpecies);
                int x = getSpeciesCardX(i);
                int y = getSpeciesCardY(i);
                int w = getSpeciesCardWidth();
                int h = getSpeciesCardHeight();
                drawVirtualCard(context, x, y, w, h, selected, false);
                drawSpeciesSelectorSpriteCard(context, result, x, y, w, h, selected);
            }
        } finally {
            context.method_44380();
        }
    }

    private void drawVirtualFormCards(class_332 context) {
        if (targetField == null || targetField.method_1882().trim().isEmpty()) {
            drawTextClippedToWidth(context, "Select a species first", getRightPanelX() + scaled(16),
                    getWorkspaceCardsY() + scaled(16), getRightPanelWidth() - scaled(48), 0x00B8B8B8);
            return;
        }
        if (currentFormResults == null || currentFormResults.isEmpty()) {
            drawTextClippedToWidth(context, "No forms listed", getRightPanelX() + scaled(16),
                    getWorkspaceCardsY() + scaled(16), getRightPanelWidth() - scaled(48), 0x00B8B8B8);
            return;
        }
        long setupStart = PerfDebugProfiler.begin();
        String formSpriteSpecies;
        String formSpriteBaseProperties;
        String selectedForm;
        List<String> spritePropertiesForCards;
        int clipX1;
        int clipY1;
        int clipX2;
        int clipY2;
        try {
            Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget = parseCurrentTarget();
            if (parsedTarget.isEmpty()) {
                drawTextClippedToWidth(context, "Select a species first", getRightPanelX() + scaled(16),
                        getWorkspaceCardsY() + scaled(16), getRightPanelWidth() - scaled(48), 0x00B8B8B8);
                return;
            }
            formSpriteSpecies = parsedTarget.get().species();
            formSpriteBaseProperties = parsedTarget.get().properties();
            selectedForm = cachedSelectedFormKey == null ? "" : cachedSelectedFormKey;
            spritePropertiesForCards = getCachedFormSpritePropertiesForCards(formSpriteSpecies, formSpriteBaseProperties);
            clipX1 = getFormCardX(0) - scaled(4);
            clipY1 = getWorkspaceCardsY() - scaled(6);
            clipX2 = Math.min(getRightPanelX() + getPreviewW() - scaled(18),
                    getFormCardX(0) + getFormScrollbarWidth() + scaled(4));
            clipY2 = getFormScrollbarY() + scaled(10);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_SETUP, setupStart);
        }
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        int i = 0;
        try {
            for (; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                FormSearchResult result = currentFormResults.get(i);
                boolean selected = result.defaultForm()
                        ? selectedForm.isBlank()
                        : normalizeSearch(result.form()).equals(normalizeSearch(selectedForm));
                int x = getFormCardX(i);
                int y = getFormCardY(i);
                int w = getFormCardWidth();
                int h = getFormCardHeight();
                long cardStart = PerfDebugProfiler.begin();
                drawVirtualCard(context, x, y, w, h, selected, result.locallyLocked());
                PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARD_UI, cardStart);
                String properties = i < spritePropertiesForCards.size() ? spritePropertiesForCards.get(i) : formSpriteBaseProperties;
                drawFormSelectorSpriteCard(context, result, formSpriteSpecies, properties, x, y, w, h, selected);
            }
        } finally {
            context.method_44380();
        }
    }

    // Recomputes sprite properties only when the species, base properties or visible forms change
    private List<String> getCachedFormSpritePropertiesForCards(String species, String baseProperties) {
        StringBuilder signature = new StringBuilder();
        signature.append(species == null ? "" : species).append('|').append(baseProperties == null ? "" : baseProperties)
                .append('|').append(formResultStart).append('|');
        if (currentFormResults != null) {
            for (int i = 0; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                FormSearchResult result = currentFormResults.get(i);
                if (result != null) {
                    signature.append(result.form()).append(':').append(result.defaultForm()).append(':')
                            .append(result.locallyLocked()).append(';');
                }
            }
        }
        String key = signature.toString();
        if (key.equals(cachedFormSpritePropertiesSignature) && cachedFormSpritePropertiesForCards != null) {
            return cachedFormSpritePropertiesForCards;
        }
        long propsStart = PerfDebugProfiler.begin();
        try {
            List<String> computed = new ArrayList<>();
            if (currentFormResults != null) {
                for (int i = 0; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                    computed.add(buildFormSelectorSpriteProperties(baseProperties, currentFormResults.get(i)));
                }
            }
            cachedFormSpritePropertiesSignature = key;
            cachedFormSpritePropertiesForCards = Collections.unmodifiableList(computed);
            return cachedFormSpritePropertiesForCards;
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_PROPS, propsStart);
        }
    }

    private void drawVirtualCard(class_332 context, int x, int y, int w, int h, boolean selected, boolean locked) {
        int bg = locked ? 0x70323236 : (selected ? 0x665A536F : 0x463C3E48);
        int edge = selected ? 0xFFE0E0E0 : 0x997A8EB8;
        context.method_25294(x, y, x + w, y + h, bg);
        context.method_25294(x, y, x + w, y + 1, edge);
        context.method_25294(x, y + h - 1, x + w, y + h, 0x88263240);
        context.method_25294(x, y, x + 1, y + h, edge);
        context.method_25294(x + w - 1, y, x + w, y + h, 0x88263240);
        if (selected) {
            drawOutline(context, x - 2, y - 2, w + 4, h + 4, 0xFF9D65FF);
            drawOutline(context, x - 4, y - 4, w + 8, h + 8, 0xAA4EC8FF);
        } else if (locked) {
            drawOutline(context, x - 1, y - 1, w + 2, h + 2, 0x88707070);
        }
    }

    private void drawCenteredCardText(class_332 context, String label, int x, int y, int w, int h, int color) {
        String safe = label == null ? "" : label.trim();
        int pad = scaled(10), available = Math.max(12, w - pad * 2), textWidth = cachedGuiTextWidth(safe);
        int textY = y + Math.max(4, (h - 8) / 2);
        int clipX1 = x + pad, clipX2 = x + w - pad, clipY1 = y + scaled(3), clipY2 = y + h - scaled(3);
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        try {
            if (textWidth <= available) {
                int textX = x + Math.max(4, (w - textWidth) / 2);
                context.method_27535(field_22793, class_2561.method_43470(safe), textX, textY, color);
                return;
            }
            // Text too wide: scroll it as a marquee, pausing at both ends
            int travel = Math.max(1, textWidth - available + scaled(24));
            int pause = 34;
            int frame = (int) ((System.currentTimeMillis() / 40L) % (travel + pause * 2L));
            int offset;
            if (frame < pause)
                offset = 0;
            else if (frame < pause + travel)
                offset = frame - pause;
            else
                offset = travel;
            context.method_27535(field_22793, class_2561.method_43470(safe), clipX1 - offset, textY, color);
        } finally {
            context.method_44380();
        }
    }

    private void drawSpeciesSelectorSpriteCard(
            class_332 context,
            SpeciesSearchResult result,
            int x,
            int y,
            int w,
            int h,
            boolean selected
    ) {
        if (result == null) {
            return;
        }

        int pad = scaled(4);
        int labelH = scaled(14);
        int spriteX = x + pad;
        int spriteY = y;
        int spriteW = Math.max(32, w - pad * 2);
        int spriteH = Math.max(34, h - labelH + scaled(5));

        boolean drawn = PocketMorphSelectorSpriteRenderer.drawOrQueue(
                context,
                result.species(),
                "",
                spriteX,
                spriteY,
                spriteW,
                spriteH,
                false
        );

        if (!drawn) {
            drawSelectorSpritePlaceholder(context, spriteX, spriteY, spriteW, spriteH, selected ? "…" : "");
        }

        String label = result.displayLabel() + (result.hasMatchedForm() ? "  ›" : "");
        drawBottomCardText(context, label, x + scaled(3), y + h - labelH, w - scaled(6), labelH, selected ? 0xFFFFFF : 0xF0F0F0);

        if (hasFavoriteForSpecies(result.species())) {
            drawFavoriteCornerBadge(context, x, y, w);
        }
    }

    private void drawFormSelectorSpriteCard(
            class_332 context,
            FormSearchResult result,
            String species,
            String properties,
            int x,
            int y,
            int w,
            int h,
            boolean selected
    ) {
        if (result == null || species == null || species.isBlank()) {
            return;
        }

        int pad = scaled(4);
        int labelH = scaled(14);
        int spriteX = x + pad;
        int spriteY = y;
        int spriteW = Math.max(36, w - pad * 2);
        int spriteH = Math.max(36, h - labelH + scaled(5));

        long spriteStart = PerfDebugProfiler.begin();
        boolean drawn = !result.locallyLocked() && PocketMorphSelectorSpriteRenderer.drawOrQueue(
                context,
                species,
                properties,
                spriteX,
                spriteY,
                spriteW,
                spriteH,
                true
        );

        if (!drawn) {
            drawSelectorSpritePlaceholder(context, spriteX, spriteY, spriteW, spriteH, result.locallyLocked() ? "×" : "…");
        }
        PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARD_SPRITE, spriteStart);

        String label = result.displayLabel();
        long labelStart = PerfDebugProfiler.begin();
        drawBottomCardText(context, label, x + scaled(3), y + h - labelH, w - scaled(6), labelH, result.locallyLocked() ? 0xA8A8A8 : selected ? 0xFFFFFF : 0xF0F0F0);
        PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARD_LABEL, labelStart);

        if (!result.locallyLocked() && hasFavoriteForForm(species, result)) {
            drawFavoriteCornerBadge(context, x, y, w);
        }
    }

    private String buildFormSelectorSpriteProperties(String currentProperties, FormSearchResult result) {
        if (result == null) {
            return currentProperties == null ? "" : currentProperties;
        }

        String properties = currentProperties == null ? "" : currentProperties;
        return result.defaultForm() ? removeFormLikeProperties(properties) : replaceOrAddFormProperty(properties, result.form());
    }

    private void drawSelectorSpritePlaceholder(class_332 context, int x, int y, int w, int h, String mark) {
        PerfDebugProfiler.count(PerfDebugProfiler.SELECTOR_SPRITE_PLACEHOLDER);
        int edge = 0x707A8EB8;
        context.method_25294(x, y, x + w, y + h, 0x44203044);
        context.method_25294(x, y, x + w, y + 1, edge);
        context.method_25294(x, y + h - 1, x + w, y + h, 0x55303050);
        context.method_25294(x, y, x + 1, y + h, edge);
        context.method_25294(x + w - 1, y, x + w, y + h, 0x55303050);
        if (mark != null && !mark.isBlank()) {
            int tw = cachedGuiTextWidth(mark);
            context.method_27535(this.field_22793, class_2561.method_43470(mark), x + Math.max(2, (w - tw) / 2), y + Math.max(2, (h - 8) / 2), 0xA8B8D8);
        }
    }

    private void drawBottomCardText(class_332 context, String label, int x, int y, int w, int h, int color) {
        String safe = label == null ? "" : label.trim();
        if (safe.isBlank()) {
            return;
        }

        float textScale = 0.74F;

        // Label strip background and top edge.
        context.method_25294(x, y, x + w, y + h, 0x98202230);
        context.method_25294(x, y, x + w, y + 1, 0x7068C8FF);

        clearSelectorNameDepthForText();
        int available = Math.max(12, w - scaled(6));
        int availableRaw = Math.max(8, (int) Math.floor(available / textScale));
        int textWidth = cachedGuiTextWidth(safe);
        int renderedTextHeight = Math.max(1, Math.round(8.0F * textScale));
        int textY = y + Math.max(1, (h - renderedTextHeight) / 2);
        int clipX1 = x + scaled(3);
        int clipX2 = x + w - scaled(3);

        context.method_44379(clipX1, y, clipX2, y + h);
        try {
            if (textWidth <= availableRaw) {
                int textX = x + Math.max(scaled(3), Math.round((w - textWidth * textScale) / 2.0F));
                drawScaledTextWithShadow(context, safe, textX, textY, textScale, color);
            } else {
                // Too wide: scroll the label, pausing at both ends.
                int travel = Math.max(1, textWidth - availableRaw + scaled(18));
                int pause = 34;
                int frame = (int) ((System.currentTimeMillis() / 40L) % (travel + pause * 2L));
                int offsetRaw = frame < pause ? 0 : Math.min(travel, frame - pause);
                drawScaledTextWithShadow(context, safe, clipX1 - Math.round(offsetRaw * textScale), textY, textScale, color);
            }
        } finally {
            context.method_44380();
        }
    }

    private void drawScaledTextWithShadow(class_332 context, String text, int screenX, int screenY, float scale, int color) {
        if (context == null || text == null || text.isBlank() || scale <= 0.0F) {
            return;
        }

        context.method_51448().method_22903();
        try {
            // Lift the label above the card contents, then scale it.
            context.method_51448().method_46416(0.0F, 0.0F, 240.0F);
            context.method_51448().method_22905(scale, scale, 1.0F);
            context.method_27535(
                    this.field_22793,
                    class_2561.method_43470(text),
                    Math.round(screenX / scale),
                    Math.round(screenY / scale),
                    color
            );
        } finally {
            context.method_51448().method_22909();
        }
    }

    private static void clearSelectorNameDepthForText() {
        /*
         * Clear the depth buffer and turn depth testing and writing off so the
         * following label text is drawn over the selector sprites.
         */
        try {
            RenderSystem.depthMask(true);

            RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, false);

            RenderSystem.disableDepthTest();

            RenderSystem.depthMask(false);
        } catch (Throwable ignored) {
        }
    }

    private void drawSideCardText(class_332 context, String label, int textX1, int cardY1, int textX2, int cardY2, int color) {
        String safe = label == null ? "" : label.trim();
        if (safe.isBlank()) {
            return;
        }

        int available = Math.max(12, textX2 - textX1);
        int textWidth = cachedGuiTextWidth(safe);
        int textY = cardY1 + Math.max(4, ((cardY2 - cardY1) - 8) / 2);

        context.method_44379(textX1, cardY1 + scaled(3), textX2, cardY2 - scaled(3));
        try {
            if (textWidth <= available) {
                context.method_27535(this.field_22793, class_2561.method_43470(safe), textX1, textY, color);
            } else {
                int travel = Math.max(1, textWidth - available + scaled(18));
                int pause = 34;
                int frame = (int) ((System.currentTimeMillis() / 40L) % (travel + pause * 2L));
                int offset = frame < pause ? 0 : Math.min(travel, frame - pause);
                context.method_27535(this.field_22793, class_2561.method_43470(safe), textX1 - offset, textY, color);
            }
        } finally {
            context.method_44380();
        }
    }

    private void drawSelectedCardOutlines(class_332 context) {
        // Intentionally blank.
    }

    private void drawOutline(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private void drawSpeciesLocalScrollbar(class_332 context) {
        drawLocalResultScrollbar(context, getSpeciesScrollbarX(), getSpeciesScrollbarY(), getSpeciesScrollbarHeight(), SPECIES_RESULT_COUNT, speciesResultStart, matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size());
    }

    private void drawFormLocalScrollbar(class_332 context) {
        drawHorizontalLocalResultScrollbar(context, getFormScrollbarX(), getFormScrollbarY(), getFormScrollbarWidth(), FORM_RESULT_COUNT, formResultStart, matchingFormResults == null ? 0 : matchingFormResults.size());
    }

    private void drawFavoritesLocalScrollbar(class_332 context) {
        drawLocalResultScrollbar(context, getFavoriteScrollbarX(), getFavoriteScrollbarY(), getFavoriteScrollbarHeight(), FAVORITE_VISIBLE_COUNT, favoriteResultStart, getCachedFavoriteTransforms().size());
    }

    private void drawLocalResultScrollbar(class_332 context, int x, int y, int height, int visibleCount, int start, int total) {
        if (total <= visibleCount || visibleCount <= 0) {
            return;
        }

        context.method_25294(x, y, x + 4, y + height, 0x80405068);

        int thumbH = Math.max(16, height * visibleCount / Math.max(1, total));
        int maxStart = Math.max(1, total - visibleCount);
        int usable = Math.max(1, height - thumbH);
        int thumbY = y + (usable * Math.max(0, Math.min(start, maxStart)) / maxStart);
        context.method_25294(x, thumbY, x + 4, thumbY + thumbH, 0xD08B58FF);
    }

    private void drawHorizontalLocalResultScrollbar(class_332 context, int x, int y, int width, int visibleCount, int start, int total) {
        if (total <= visibleCount || visibleCount <= 0) {
            return;
        }

        context.method_25294(x, y, x + width, y + scaled(4), 0x80405068);

        int thumbW = Math.max(16, width * visibleCount / Math.max(1, total));
        int maxStart = Math.max(1, total - visibleCount);
        int usable = Math.max(1, width - thumbW);
        int thumbX = x + (usable * Math.max(0, Math.min(start, maxStart)) / maxStart);
        context.method_25294(thumbX, y, thumbX + thumbW, y + scaled(4), 0xD08B58FF);
    }

    private void setActiveTab(GuiTab tab) {
        if (tab == null) {
            return;
        }

        this.activeTab = tab;
        this.widgetLayoutDirty = true;
        updateWidgetVisibilityForActiveTab();
        updateButtonStates();
        setStatus("Ready", "PocketMorph GUI");
    }

    private void updateWidgetVisibilityForActiveTab() {
        boolean forms = this.activeTab == GuiTab.FORMS;
        boolean properties = this.activeTab == GuiTab.PROPERTIES;

        setWidgetVisible(formSearchField, forms);

        if (!forms) {
            for (class_4185 button : formResultButtons) {
                setWidgetVisible(button, false);
            }
        } else {
            // Force a refresh of the form results when the Forms tab is shown.
            this.updateFormResults(true);
        }

        // Shiny and gender have no dedicated controls; their buttons stay hidden.
        setWidgetVisible(toggleShinyButton, false);
        setWidgetVisible(genderCycleButton, false);

        setWidgetVisible(scaleDownButton, properties);
        setWidgetVisible(scaleUpButton, properties);
        setWidgetVisible(scaleSlider, properties);
        setWidgetVisible(scaleValueField, properties);
        setWidgetVisible(scaleDefaultButton, properties);
        setWidgetVisible(nicknameField, properties);
        setWidgetVisible(displayedLevelField, properties);
        setWidgetVisible(clearPropertiesButton, properties);

        // Tab switching never shows the transformation buttons.
        setWidgetVisible(transformButton, false);
        setWidgetVisible(useCurrentButton, false);
        setWidgetVisible(clearTransformButton, false);
    }

    private void setWidgetVisible(class_339 widget, boolean visible) {
        if (widget != null) {
            widget.field_22764 = visible;
        }
    }

    private String speciesBrowserDetail() {
        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        if (allSpeciesNames.isEmpty()) {
            return "Species list unavailable.";
        }
        if (total <= 0) {
            return hiddenBaseSpeciesCount > 0
                    ? "No visible matches; " + hiddenBaseSpeciesCount + " hidden by rules."
                    : "No visible matches.";
        }

        int from = Math.min(total, speciesResultStart + 1);
        int to = Math.min(total, speciesResultStart + SPECIES_RESULT_COUNT);
        String hidden = hiddenBaseSpeciesCount > 0 ? "; hidden " + hiddenBaseSpeciesCount : "";
        return "Showing " + from + "-" + to + " of " + total + hidden;
    }

    private String formsBrowserDetail() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            return "Select a base Pokémon first.";
        }

        int total = matchingFormResults == null ? 0 : matchingFormResults.size();
        if (total <= 0) {
            return "No form matches listed.";
        }

        int from = Math.min(total, formResultStart + 1);
        int to = Math.min(total, formResultStart + FORM_RESULT_COUNT);
        String locked = lockedFormResultCount > 0 ? "; locked " + lockedFormResultCount : "";
        String current = describeSelectedFormForHeader(parsed.get().properties());
        String filter = getFormSearchText();
        String filterNote = filter.isBlank() ? "" : "; filter: " + abbreviate(filter, 14);
        return parsed.get().species() + ": " + from + "-" + to + " of " + total + "; current " + current + locked + filterNote;
    }

    private String describeSelectedFormForHeader(String properties) {
        String selected = extractFormFilter(properties);
        return selected == null || selected.isBlank() ? "Default" : selected;
    }

    private void drawSectionHeader(class_332 context, int y, String title, String detail) {
        String safeTitle = title == null ? "" : title;
        String safeDetail = detail == null ? "" : detail;

        context.method_27535(this.field_22793, class_2561.method_43470(safeTitle), left, y, 0xF0F0F0);

        if (!safeDetail.isBlank()) {
            // The detail is right-aligned and clipped to the space right of the title.
            int titleRight = left + cachedGuiTextWidth(safeTitle) + 12;
            int panelRight = left + getPanelWidth() - 4;
            int available = Math.max(0, panelRight - titleRight);
            String clippedDetail = abbreviateToWidth(safeDetail, available);

            if (!clippedDetail.isBlank()) {
                int detailX = Math.max(titleRight, panelRight - cachedGuiTextWidth(clippedDetail));
                context.method_27535(this.field_22793, class_2561.method_43470(clippedDetail), detailX, y, 0x909090);
            }
        }
    }

    private void updateButtonStates() {
        updateSpeciesResults(false);
        updateFormResults(false);
        updateWidgetVisibilityForActiveTab();

        boolean playerReady = hasActivePlayer();
        boolean hasTarget = targetField != null && !targetField.method_1882().trim().isEmpty();
        boolean hasDisguise = PocketMorph.DISGUISE_STATE.hasDisguise();

        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget = parseCurrentTarget();
        String targetProperties = parsedTarget.map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(null);
        boolean hasParsedTarget = parsedTarget.isPresent();
        boolean hasProperties = targetProperties != null && !targetProperties.isBlank();

        if (formSearchField != null) {
            formSearchField.field_22763 = this.activeTab == GuiTab.FORMS && playerReady && hasParsedTarget;
        }
        updateAvailabilityHint(false);
        boolean targetHardBlocked = currentAvailabilityHint != null && currentAvailabilityHint.blocksTransform();
        updatePropertyControlLabels(parsedTarget);

        boolean propertiesTabActive = this.activeTab == GuiTab.PROPERTIES;
        setActive(toggleShinyButton, false);
        setActive(genderCycleButton, false);

        setActive(scaleDownButton, propertiesTabActive && playerReady && hasParsedTarget);
        setActive(scaleUpButton, propertiesTabActive && playerReady && hasParsedTarget);
        setActive(scaleSlider, propertiesTabActive && playerReady && hasParsedTarget);
        setActive(scaleDefaultButton, propertiesTabActive && playerReady && hasParsedTarget);
        if (scaleValueField != null) {
            scaleValueField.field_22763 = propertiesTabActive && playerReady && hasParsedTarget;
        }
        if (nicknameField != null) {
            nicknameField.field_22763 = propertiesTabActive && playerReady && hasParsedTarget;
        }
        if (displayedLevelField != null) {
            displayedLevelField.field_22763 = propertiesTabActive && playerReady && hasParsedTarget;
        }
        setActive(clearPropertiesButton, propertiesTabActive && playerReady && hasParsedTarget && hasProperties);

        setActive(transformButton, playerReady && hasTarget && !targetHardBlocked);
        setActive(clearTransformButton, playerReady && hasDisguise);
        setActive(clearSpeciesSearchButton, speciesSearchField != null && !speciesSearchField.method_1882().trim().isEmpty());
        setActive(speciesCapabilityFilterButton, !allSpeciesNames.isEmpty());
        setButtonLabel(speciesCapabilityFilterButton, "Filter: " + (activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL.label() : activeSpeciesCapabilityFilter.label()));
        setActive(clearPreviewDraftButton, targetField != null && !targetField.method_1882().trim().isEmpty());
        setActive(rebuildPreviewButton, playerReady && hasDisguise);
        setActive(useCurrentButton, hasDisguise);

        setButtonLabel(formsTabButton, "Forms");
        setButtonLabel(propertiesTabButton, "Properties");
        setButtonLabel(favoritesTabButton, "Favorites");
        setButtonLabel(randomTabButton, "Random");
    }

    private boolean canToggleShinyForCurrentTarget(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget) {
        if (parsedTarget == null || parsedTarget.isEmpty()) {
            return false;
        }

        String properties = parsedTarget.get().properties();
        if (hasStandaloneProperty(properties, "shiny")) {
            return true;
        }

        // Without an active Pokédex shiny restriction the toggle is always allowed.
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        if (effective == null
                || !effective.enforcePokedexShinyRestrictions
                || effective.dexRequirement == null
                || effective.dexRequirement == PocketMorphConfig.TransformationDexRequirement.OFF) {
            return true;
        }

        boolean creativeBypass = field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.method_7337();
        String shinyProperties = appendStandaloneProperty(properties, "shiny");
        CobblemonPokedexResolver.GateResult gate =
                CobblemonPokedexResolver.canUseSpecies(
                        parsedTarget.get().species(),
                        shinyProperties,
                        effective,
                        creativeBypass
                );
        if (gate.allowed()) {
            return true;
        }

        String detail = gate.detail() == null ? "" : gate.detail().toLowerCase(Locale.ROOT);
        return detail.contains("unavailable");
    }

    private boolean canCycleGenderForCurrentTarget(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget) {
        if (parsedTarget == null || parsedTarget.isEmpty()) {
            return false;
        }

        List<String> allowed = CobblemonPropertiesResolver.allowedGenderTokens(
                parsedTarget.get().species(),
                parsedTarget.get().properties()
        );
        return allowed.contains("male") && allowed.contains("female");
    }

    private String genderGateIssue(String species, String properties) {
        CobblemonPropertiesResolver.ValidationResult validation = CobblemonPropertiesResolver.validate(species, properties);
        if (validation != null && !validation.valid()) {
            return validation.detail() == null || validation.detail().isBlank() ? "Gender is not valid for this target" : validation.detail();
        }
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        boolean creativeBypass = this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1724.method_7337();
        CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, properties, effective, creativeBypass);
        if (gate != null && !gate.allowed()) {
            return gate.detail() == null || gate.detail().isBlank() ? "Gender is locked for this target" : gate.detail();
        }
        return null;
    }

    private void updateSpeciesResults(boolean force) {
        String filter = normalizeSearch(searchFilterFromSpeciesSearchText());
        String capabilityFilterKey = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL.name() : activeSpeciesCapabilityFilter.name();
        boolean filterChanged = !filter.equals(lastSpeciesFilter);
        boolean capabilityFilterChanged = !capabilityFilterKey.equals(lastSpeciesCapabilityFilterKey);
        if (!force && !filterChanged && !capabilityFilterChanged) {
            updateSpeciesPagerButtons();
            return;
        }
        lastSpeciesFilter = filter;
        lastSpeciesCapabilityFilterKey = capabilityFilterKey;
        if (filterChanged || capabilityFilterChanged) speciesResultStart = 0;
        matchingSpeciesResults = computeSpeciesMatches(filter);
        clampSpeciesResultStart();
        currentSpeciesResults = pageSpeciesMatches(matchingSpeciesResults, speciesResultStart, SPECIES_RESULT_COUNT);
        updateSpeciesPagerButtons();
    }

    private String visualSpeciesCardLabel(SpeciesSearchResult result, int displayIndex) {
        if (result == null) return "";
        boolean current = isCurrentTargetSpecies(result.species());
        if (current) return result.displayLabel();
        String prefix = displayIndex + ". ";
        String suffix = result.hasMatchedForm() ? "  ›" : "";
        return prefix + result.displayLabel() + suffix;
    }

    private String visualFormCardLabel(FormSearchResult result, int displayIndex, boolean selected) {
        if (result == null) return "";
        if (selected) return result.displayLabel();
        String prefix = result.locallyLocked() ? "■ " : (displayIndex + ". ");
        String suffix = result.locallyLocked() ? "  locked" : "";
        return prefix + result.displayLabel() + suffix;
    }

    private boolean isCurrentTargetSpecies(String species) {
        if (species == null || species.isBlank()) return false;
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        return parsed.isPresent() && normalizeSearch(parsed.get().species()).equals(normalizeSearch(species));
    }

    private List<SpeciesSearchResult> computeSpeciesMatches(String normalizedFilter) {
        if (allSpeciesNames.isEmpty()) { hiddenBaseSpeciesCount = 0; return List.of(); }
        List<SpeciesSearchResult> starts = new ArrayList<>();
        List<SpeciesSearchResult> contains = new ArrayList<>();
        int hidden = 0;
        boolean empty = normalizedFilter == null || normalizedFilter.isBlank();
        for (String species : allSpeciesNames) {
            if (species == null || species.isBlank()) continue;
            String normalizedSpecies = normalizeSearch(species);
            boolean speciesMatches = empty || normalizedSpecies.startsWith(normalizedFilter) || normalizedSpecies.contains(normalizedFilter);
            if (!speciesMatches) continue;
            if (!shouldDisplayBaseSpeciesInFinalSelector(species)) { hidden++; continue; }
            if (!matchesActiveSpeciesCapabilityFilter(species)) continue;
            SpeciesSearchResult result = new SpeciesSearchResult(species, null);
            if (empty || normalizedSpecies.startsWith(normalizedFilter)) starts.add(result);
            else contains.add(result);
        }
        hiddenBaseSpeciesCount = hidden;
        List<SpeciesSearchResult> out = new ArrayList<>(starts.size() + contains.size());
        out.addAll(starts); out.addAll(contains);
        return out;
    }

    private List<SpeciesSearchResult> pageSpeciesMatches(List<SpeciesSearchResult> matches, int start, int count) {
        if (matches == null || matches.isEmpty() || count <= 0) return List.of();
        int from = Math.max(0, Math.min(start, matches.size()));
        int to = Math.max(from, Math.min(matches.size(), from + count));
        return List.copyOf(matches.subList(from, to));
    }

    private void clampSpeciesResultStart() {
        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        if (total <= SPECIES_RESULT_COUNT) speciesResultStart = 0;
        else {
            int maxStart = Math.max(0, total - SPECIES_RESULT_COUNT);
            if (speciesResultStart < 0) speciesResultStart = 0;
            else if (speciesResultStart > maxStart) speciesResultStart = maxStart;
        }
    }

    private void pageSpeciesResults(int delta) { updateSpeciesResults(false); speciesResultStart += delta; clampSpeciesResultStart(); updateSpeciesResults(true); }

    private void updateSpeciesPagerButtons() {
        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        setActive(speciesPreviousButton, false);
        setActive(speciesNextButton, false);
        if (speciesPreviousButton != null) speciesPreviousButton.method_25355(class_2561.method_43470("◀ Previous Species"));
        if (speciesNextButton != null) speciesNextButton.method_25355(class_2561.method_43470("More Species ▶"));
    }


    private void cycleSpeciesCapabilityFilter() {
        SpeciesCapabilityFilter current = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        SpeciesCapabilityFilter next = current.next();
        if (next == SpeciesCapabilityFilter.ALL || next == SpeciesCapabilityFilter.FAVORITES
            || !PreviewCapabilityClientCache.isSelectorSnapshotUsable()
            || !isAuthoritativeSpeciesFilterAggregationPending()
            || speciesFilterTraitCache.size() >= allSpeciesNames.size()) {
            deferredSpeciesCapabilityFilter = null;
            activeSpeciesCapabilityFilter = next;
            speciesResultStart = 0;
            updateSpeciesResults(true);
            updateButtonStates();
            setStatus("Filter: " + activeSpeciesCapabilityFilter.label(), "Selector filter");
            return;
        }
        // Trait aggregation still running: apply the filter once it is promoted
        deferredSpeciesCapabilityFilter = next;
        setStatus("Preparing filter: " + next.label(), "Selector filter");
    }

    private boolean traitsMatchFilter(CachedSpeciesFilterTraits traits, SpeciesCapabilityFilter filter) {
        if (traits == null || filter == null) return false;
        return switch (filter) {
            case ALL -> true;
            case FAVORITES -> false;
            case CAN_FLY -> traits.canFly();
            case CAN_SWIM -> traits.canSwim();
            case LAVA_SAFE -> traits.lavaSafe();
            case FAST_LAND -> traits.fastLand();
            case SLOW_LAND -> traits.slowLand();
            case GROUND_MINING -> traits.groundMining();
        };
    }

    private boolean matchesActiveSpeciesCapabilityFilter(String species) {
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        if (filter == SpeciesCapabilityFilter.ALL) return true;
        if (filter == SpeciesCapabilityFilter.FAVORITES) return hasFavoriteForSpecies(species);
        CachedSpeciesFilterTraits traits = peekCachedSpeciesFilterTraits(species);
        if (traits == null && PreviewCapabilityClientCache.isSelectorSnapshotUsable() && !isAuthoritativeSpeciesFilterAggregationPending()) {
            traits = getCachedSpeciesFilterTraits(species);
        }
        if (traits == null) { speciesFilterWarmupChanged = true; return false; }
        return traits.resolved() && traitsMatchFilter(traits, filter);
    }

    private CachedSpeciesFilterTraits peekCachedSpeciesFilterTraits(String species) {
        String key = normalizeSearch(species);
        return key.isBlank() ? new CachedSpeciesFilterTraits(false, false, false, false, false, false, false) : speciesFilterTraitCache.get(key);
    }

    private CachedSpeciesFilterTraits getCachedSpeciesFilterTraits(String species) {
        String key = normalizeSearch(species);
        if (key.isBlank()) return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        CachedSpeciesFilterTraits cached = speciesFilterTraitCache.get(key);
        if (cached != null) return cached;
        CachedSpeciesFilterTraits computed = computeSpeciesFilterTraits(species);
        speciesFilterTraitCache.put(key, computed);
        speciesFilterWarmupChanged = true;
        return computed;
    }


    private void seedAuthoritativeSpeciesFilterCache() {
        String identity = PreviewCapabilityClientCache.selectorSnapshotIdentity();
        if (!identity.isBlank() && identity.equals(GLOBAL_AUTHORITATIVE_SPECIES_FILTER_IDENTITY)
            && !GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS.isEmpty()) {
            speciesFilterTraitCache = new HashMap<>(GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS);
        }
    }

    private void queueAuthoritativeSpeciesFilterAggregation(List<String> species, boolean complete) {
        String identity = PreviewCapabilityClientCache.selectorSnapshotIdentity();
        if (identity.isBlank()) return;
        if (!identity.equals(authoritativeSpeciesFilterIdentity)) {
            authoritativeSpeciesFilterIdentity = identity;
            pendingAuthoritativeSpeciesFilterTraits.clear();
            authoritativeSpeciesFilterQueue.clear();
            authoritativeSpeciesFilterQueuedKeys.clear();
            authoritativeSpeciesFilterCatalogComplete = false;
        }
        if (species != null) {
            for (String value : species) enqueueAuthoritativeSpeciesFilter(value);
        }
        if (complete) {
            authoritativeSpeciesFilterCatalogComplete = true;
            for (String value : allSpeciesNames) enqueueAuthoritativeSpeciesFilter(value);
        }
    }

    private void enqueueAuthoritativeSpeciesFilter(String species) {
        String key = normalizeSearch(species);
        if (key.isBlank() || !authoritativeSpeciesFilterQueuedKeys.add(key)) return;
        authoritativeSpeciesFilterQueue.addLast(species.trim());
    }

    private void processAuthoritativeSpeciesFilterAggregation() {
        if (authoritativeSpeciesFilterQueue.isEmpty()) {
            promoteAuthoritativeSpeciesFilterAggregationIfReady();
            return;
        }
        long startNanos = System.nanoTime();
        int processed = 0;
        while (processed < AUTHORITATIVE_FILTER_AGGREGATE_PER_FRAME && !authoritativeSpeciesFilterQueue.isEmpty() && System.nanoTime() - startNanos < AUTHORITATIVE_FILTER_AGGREGATE_NANOS_PER_FRAME) {
            String species = authoritativeSpeciesFilterQueue.removeFirst();
            String key = normalizeSearch(species);
            authoritativeSpeciesFilterQueuedKeys.remove(key);
            if (key.isBlank()) continue;
            pendingAuthoritativeSpeciesFilterTraits.put(key, computeAuthoritativeSpeciesFilterTraits(species));
            processed++;
        }
        promoteAuthoritativeSpeciesFilterAggregationIfReady();
    }

    private boolean isAuthoritativeSpeciesFilterAggregationPending() {
        return !authoritativeSpeciesFilterIdentity.isBlank()
            && (authoritativeSpeciesFilterCatalogComplete || !authoritativeSpeciesFilterQueue.isEmpty());
    }

    private void promoteAuthoritativeSpeciesFilterAggregationIfReady() {
        if (!authoritativeSpeciesFilterCatalogComplete || !authoritativeSpeciesFilterQueue.isEmpty() || authoritativeSpeciesFilterIdentity.isBlank()) return;
        HashMap<String, CachedSpeciesFilterTraits> completed = new HashMap<>(pendingAuthoritativeSpeciesFilterTraits);
        speciesFilterTraitCache = completed;
        GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS = Map.copyOf(completed);
        GLOBAL_AUTHORITATIVE_SPECIES_FILTER_IDENTITY = authoritativeSpeciesFilterIdentity;
        authoritativeSpeciesFilterCatalogComplete = false;
        speciesFilterWarmupIndex = 0;
        speciesFilterWarmupChanged = false;
        if (deferredSpeciesCapabilityFilter != null) {
            activeSpeciesCapabilityFilter = deferredSpeciesCapabilityFilter;
            deferredSpeciesCapabilityFilter = null;
            speciesResultStart = 0;
            setStatus("Filter: " + activeSpeciesCapabilityFilter.label(), "Selector filter");
        }
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        if (filter != SpeciesCapabilityFilter.ALL && filter != SpeciesCapabilityFilter.FAVORITES) {
            updateSpeciesResults(true);
            updateButtonStates();
        }
        PocketMorph.LOGGER.debug("[{}] selector authoritative aggregate promoted: species={} identity={}",
            "PocketMorph", completed.size(), Integer.toHexString(authoritativeSpeciesFilterIdentity.hashCode()));
    }

    private CachedSpeciesFilterTraits computeAuthoritativeSpeciesFilterTraits(String species) {
        try {
            boolean resolved = false;
            boolean canFly = false; boolean canSwim = false; boolean lavaSafe = false;
            boolean fastLand = false; boolean slowLand = false; boolean groundMining = false;
            PreviewCapabilityClientCache.SelectorSnapshotResult base = PreviewCapabilityClientCache.peekSelectorSnapshot(species, "");
            if (base != null && base.resolved()) {
                resolved = true;
                canFly |= base.canFly(); canSwim |= base.canSwim(); lavaSafe |= base.lavaSafe();
                fastLand |= base.fastLand(); slowLand |= base.slowLand(); groundMining |= base.groundMining();
            }
            for (String formName : getCachedFormNamesForSpecies(species)) {
                if (formName == null || formName.isBlank() || !isSpeciesFilterFormVisible(species, formName)) continue;
                PreviewCapabilityClientCache.SelectorSnapshotResult form = PreviewCapabilityClientCache.peekSelectorSnapshot(species, "form=" + formName.trim());
                if (form == null || !form.resolved()) continue;
                resolved = true;
                canFly |= form.canFly(); canSwim |= form.canSwim(); lavaSafe |= form.lavaSafe();
                fastLand |= form.fastLand(); slowLand |= form.slowLand(); groundMining |= form.groundMining();
            }
            return new CachedSpeciesFilterTraits(resolved, canFly, canSwim, lavaSafe, fastLand, slowLand, groundMining);
        } catch (Throwable ignored) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }
    }

    private void processSpeciesFilterWarmup() {
        if (allSpeciesNames == null || allSpeciesNames.isEmpty()) return;
        long startNanos = System.nanoTime();
        int processed = 0;
        int attempts = 0;
        int total = allSpeciesNames.size();
        while (processed < SPECIES_FILTER_WARMUP_PER_FRAME && attempts < total && System.nanoTime() - startNanos < SPECIES_FILTER_WARMUP_NANOS_PER_FRAME) {
            int index = Math.floorMod(speciesFilterWarmupIndex++, total);
            attempts++;
            String species = allSpeciesNames.get(index);
            if (species == null || species.isBlank()) continue;
            String key = normalizeSearch(species);
            if (key.isBlank() || speciesFilterTraitCache.containsKey(key)) continue;
            getCachedSpeciesFilterTraits(species);
            processed++;
        }
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        if (speciesFilterWarmupChanged && filter != SpeciesCapabilityFilter.ALL && filter != SpeciesCapabilityFilter.FAVORITES) {
            speciesFilterWarmupChanged = false;
            updateSpeciesResults(true);
            updateButtonStates();
        } else if (processed > 0) {
            speciesFilterWarmupChanged = false;
        }
    }

    private record FormLockState(
            boolean locked,
            String detail
    ) {
    }

    private CachedSpeciesFilterTraits computeSpeciesFilterTraits(String speciesName) {
        try {
            int neutralBaseSpeed = PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed();

            boolean anyResolved = false;
            boolean canFly = false;
            boolean canSwim = false;
            boolean lavaSafe = false;
            boolean fastLand = false;
            boolean slowLand = false;
            boolean groundMining = false;

            // Property variants: the base species plus every visible form in a few spellings.
            LinkedHashSet<String> filterProperties = new LinkedHashSet<>();
            filterProperties.add("");

            for (String formName : CobblemonFormResolver.getCanonicalFormNames(speciesName)) {
                if (formName == null || formName.isBlank() || !isSpeciesFilterFormVisible(speciesName, formName)) {
                    continue;
                }

                String cleaned = formName.trim();
                filterProperties.add("form=" + cleaned);
                filterProperties.add("form=" + cleaned.replace(" ", "-"));
                filterProperties.add("form=" + cleaned.replace(" ", "_"));
                filterProperties.add("form=" + cleaned.replace(" ", ""));
            }

            // Server selector snapshots take precedence when they are usable.
            boolean selectorResolved = false;
            boolean selectorCanFly = false;
            boolean selectorCanSwim = false;
            boolean selectorLavaSafe = false;
            boolean selectorFastLand = false;
            boolean selectorSlowLand = false;
            boolean selectorGroundMining = false;

            for (String selectorProperties : filterProperties) {
                PreviewCapabilityClientCache.SelectorSnapshotResult selectorSnapshot =
                        PreviewCapabilityClientCache.peekSelectorSnapshot(speciesName, selectorProperties);
                if (selectorSnapshot != null && selectorSnapshot.resolved()) {
                    selectorResolved = true;
                    selectorCanFly |= selectorSnapshot.canFly();
                    selectorCanSwim |= selectorSnapshot.canSwim();
                    selectorLavaSafe |= selectorSnapshot.lavaSafe();
                    selectorFastLand |= selectorSnapshot.fastLand();
                    selectorSlowLand |= selectorSnapshot.slowLand();
                    selectorGroundMining |= selectorSnapshot.groundMining();
                }
            }

            if (selectorResolved && PreviewCapabilityClientCache.isSelectorSnapshotUsable()) {
                return new CachedSpeciesFilterTraits(
                        true,
                        selectorCanFly,
                        selectorCanSwim,
                        selectorLavaSafe,
                        selectorFastLand,
                        selectorSlowLand,
                        selectorGroundMining
                );
            }

            for (String properties : filterProperties) {
                CobblemonCapabilityResolver.CapabilityResult registryResult =
                        CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(speciesName, properties);

                if (registryResult != null && registryResult.resolved()) {
                    anyResolved = true;
                    canFly |= registryResult.canFly();
                    canSwim |= registryResult.canBreatheUnderwater();
                    lavaSafe |= registryResult.canResistFire();
                    groundMining |= registryResult.canUseGroundTypeMiningHaste();

                    Integer baseSpeed = registryResult.baseSpeed();
                    if (baseSpeed != null) {
                        double multiplier = GroundMovementScaling.resolveMultiplier(
                                baseSpeed,
                                neutralBaseSpeed,
                                PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                                PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
                        );
                        fastLand |= multiplier > 1.0001D;
                        slowLand |= multiplier < 0.9999D;
                    }
                }

                // Server-verified sync cache for the same variant.
                CobblemonCapabilityResolver.CapabilityResult serverResult =
                        PreviewCapabilityClientCache.peek(speciesName, properties);
                if (serverResult != null && serverResult.resolved()) {
                    anyResolved = true;
                    canFly |= serverResult.canFly();
                    canSwim |= serverResult.canBreatheUnderwater();
                    lavaSafe |= serverResult.canResistFire();
                    groundMining |= serverResult.canUseGroundTypeMiningHaste();

                    Integer baseSpeed = serverResult.baseSpeed();
                    if (baseSpeed != null) {
                        double multiplier = GroundMovementScaling.resolveMultiplier(
                                baseSpeed,
                                neutralBaseSpeed,
                                PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                                PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
                        );
                        fastLand |= multiplier > 1.0001D;
                        slowLand |= multiplier < 0.9999D;
                    }
                }
            }

            // Any server-verified entry resolved for this species.
            CobblemonCapabilityResolver.CapabilityResult anyServerResult =
                    PreviewCapabilityClientCache.peekAnyResolvedForSpecies(speciesName);
            if (anyServerResult != null && anyServerResult.resolved()) {
                anyResolved = true;
                canFly |= anyServerResult.canFly();
                canSwim |= anyServerResult.canBreatheUnderwater();
                lavaSafe |= anyServerResult.canResistFire();
                groundMining |= anyServerResult.canUseGroundTypeMiningHaste();

                Integer baseSpeed = anyServerResult.baseSpeed();
                if (baseSpeed != null) {
                    double multiplier = GroundMovementScaling.resolveMultiplier(
                            baseSpeed,
                            neutralBaseSpeed,
                            PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                            PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
                    );
                    fastLand |= multiplier > 1.0001D;
                    slowLand |= multiplier < 0.9999D;
                }
            }

            // JSON fallback: root-level flight is ignored, only visible forms contribute flight.
            CachedSpeciesFilterTraits jsonFallback = getJsonSpeciesFilterTraits(speciesName, neutralBaseSpeed);
            if (jsonFallback != null && jsonFallback.resolved()) {
                anyResolved = true;
                canSwim |= jsonFallback.canSwim();
                lavaSafe |= jsonFallback.lavaSafe();
                fastLand |= jsonFallback.fastLand();
                slowLand |= jsonFallback.slowLand();
                groundMining |= jsonFallback.groundMining();
            }

            for (CachedJsonSpeciesFilterFormTraits jsonFormTraits : getVisibleJsonSpeciesFormFilterTraits(speciesName, neutralBaseSpeed)) {
                CachedSpeciesFilterTraits traits = jsonFormTraits == null ? null : jsonFormTraits.traits();
                if (traits == null || !traits.resolved()) {
                    continue;
                }

                anyResolved = true;
                canFly |= traits.canFly();
                canSwim |= traits.canSwim();
                lavaSafe |= traits.lavaSafe();
                fastLand |= traits.fastLand();
                slowLand |= traits.slowLand();
                groundMining |= traits.groundMining();
            }

            return new CachedSpeciesFilterTraits(anyResolved, canFly, canSwim, lavaSafe, fastLand, slowLand, groundMining);
        } catch (Throwable ignored) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }
    }




    private boolean isSpeciesFilterFormVisible(String speciesName, String formName) {
        if (speciesName == null || speciesName.isBlank() || formName == null || formName.isBlank()) {
            return false;
        }

        try {
            FormLockState lockState = resolveFormLockState(speciesName, formName, false);
            return lockState == null || !lockState.locked();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private CachedSpeciesFilterTraits getJsonSpeciesFilterTraits(String speciesName, int neutralBaseSpeed) {
        String key = normalizeSearch(speciesName);
        if (key.isBlank()) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }

        ensureSpeciesJsonFilterTraitCache(neutralBaseSpeed);

        Map<String, CachedSpeciesFilterTraits> cache = speciesJsonFilterTraitCache;
        if (cache == null || cache.isEmpty()) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }

        CachedSpeciesFilterTraits traits = cache.get(key);
        return traits == null ? new CachedSpeciesFilterTraits(false, false, false, false, false, false, false) : traits;
    }

    private List<CachedJsonSpeciesFilterFormTraits> getVisibleJsonSpeciesFormFilterTraits(String speciesName, int neutralBaseSpeed) {
        String key = normalizeSearch(speciesName);
        if (key.isBlank()) {
            return List.of();
        }

        ensureSpeciesJsonFilterTraitCache(neutralBaseSpeed);

        Map<String, List<CachedJsonSpeciesFilterFormTraits>> cache = speciesJsonFormFilterTraitCache;
        if (cache == null || cache.isEmpty()) {
            return List.of();
        }

        List<CachedJsonSpeciesFilterFormTraits> entries = cache.get(key);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        List<CachedJsonSpeciesFilterFormTraits> visible = new ArrayList<>();
        for (CachedJsonSpeciesFilterFormTraits entry : entries) {
            if (entry == null || entry.formName() == null || entry.formName().isBlank()) {
                continue;
            }

            CachedSpeciesFilterTraits traits = entry.traits();
            if (traits == null || !traits.resolved()) {
                continue;
            }

            if (!isSpeciesFilterFormVisible(speciesName, entry.formName())) {
                continue;
            }

            visible.add(entry);
        }

        return visible.isEmpty() ? List.of() : visible;
    }

    private boolean hasRegisteredResolvedVariantForDebug(String speciesName) {
        try {
            if (CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(speciesName, "").resolved()) {
                return true;
            }

            for (String formName : CobblemonFormResolver.getCanonicalFormNames(speciesName)) {
                if (formName == null || formName.isBlank() || !isSpeciesFilterFormVisible(speciesName, formName)) {
                    continue;
                }

                if (CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(speciesName, "form=" + formName).resolved()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    private boolean hasPreviewCachedResolvedVariantForDebug(String speciesName) {
        try {
            return PreviewCapabilityClientCache.hasAnyResolvedForSpecies(speciesName);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private JsonFlightDebugInfo jsonFlightDebugInfo(String speciesName, int neutralBaseSpeed) {
        String key = normalizeSearch(speciesName);
        if (key.isBlank()) {
            return new JsonFlightDebugInfo(false, false, false, false);
        }

        ensureSpeciesJsonFilterTraitCache(neutralBaseSpeed);

        boolean rootFlightIgnored = false;
        boolean visibleFormFlight = false;
        boolean hiddenFormFlight = false;
        boolean anyFormResolved = false;

        MutableJsonSpeciesFilterTraits rawRoot = speciesJsonRootRawDebugCache == null
                ? null
                : speciesJsonRootRawDebugCache.get(key);
        if (rawRoot != null && rawRoot.canFly) {
            rootFlightIgnored = true;
        }

        List<NamedMutableJsonSpeciesFilterTraits> rawForms = speciesJsonFormRawDebugCache == null
                ? null
                : speciesJsonFormRawDebugCache.get(key);
        if (rawForms != null) {
            for (NamedMutableJsonSpeciesFilterTraits form : rawForms) {
                if (form == null || form.formName() == null || form.traits() == null) {
                    continue;
                }

                if (form.traits().resolved) {
                    anyFormResolved = true;
                }

                if (form.traits().canFly) {
                    if (isSpeciesFilterFormVisible(speciesName, form.formName())) {
                        visibleFormFlight = true;
                    } else {
                        hiddenFormFlight = true;
                    }
                }
            }
        }

        return new JsonFlightDebugInfo(rootFlightIgnored, visibleFormFlight, hiddenFormFlight, anyFormResolved);
    }

    private void ensureSpeciesJsonFilterTraitCache(int neutralBaseSpeed) {
        if (speciesJsonFilterTraitCacheBuilt) {
            return;
        }

        speciesJsonFilterTraitCacheBuilt = true;

        Map<String, MutableJsonSpeciesFilterTraits> raw = new HashMap<>();
        Map<String, List<NamedMutableJsonSpeciesFilterTraits>> rawForms = new HashMap<>();

        scanFabricModSpeciesJson(raw, rawForms);
        scanResourcePackSpeciesJson(raw, rawForms);

        Map<String, CachedSpeciesFilterTraits> finalized = new HashMap<>();
        Map<String, List<CachedJsonSpeciesFilterFormTraits>> finalizedForms = new HashMap<>();
        float minMultiplier = PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier();
        float maxMultiplier = PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier();

        for (Map.Entry<String, MutableJsonSpeciesFilterTraits> entry : raw.entrySet()) {
            CachedSpeciesFilterTraits traits = finalizeJsonTraits(
                    entry.getValue(),
                    neutralBaseSpeed,
                    minMultiplier,
                    maxMultiplier
            );

            if (traits != null && traits.resolved()) {
                finalized.put(entry.getKey(), traits);
            }
        }

        for (Map.Entry<String, List<NamedMutableJsonSpeciesFilterTraits>> entry : rawForms.entrySet()) {
            List<CachedJsonSpeciesFilterFormTraits> list = new ArrayList<>();

            for (NamedMutableJsonSpeciesFilterTraits named : entry.getValue()) {
                if (named == null || named.formName() == null || named.formName().isBlank()) {
                    continue;
                }

                CachedSpeciesFilterTraits traits = finalizeJsonTraits(
                        named.traits(),
                        neutralBaseSpeed,
                        minMultiplier,
                        maxMultiplier
                );

                if (traits != null && traits.resolved()) {
                    list.add(new CachedJsonSpeciesFilterFormTraits(named.formName(), traits));
                }
            }

            if (!list.isEmpty()) {
                finalizedForms.put(entry.getKey(), List.copyOf(list));
            }
        }

        speciesJsonFilterTraitCache = finalized;
        speciesJsonFormFilterTraitCache = finalizedForms;
        speciesJsonRootRawDebugCache = raw;
        speciesJsonFormRawDebugCache = rawForms;
    }

    private CachedSpeciesFilterTraits finalizeJsonTraits(
            MutableJsonSpeciesFilterTraits value,
            int neutralBaseSpeed,
            float minMultiplier,
            float maxMultiplier
    ) {
        if (value == null || !value.resolved) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }

        boolean fastLand = false;
        boolean slowLand = false;

        for (Integer baseSpeed : value.baseSpeeds) {
            if (baseSpeed == null) {
                continue;
            }

            double multiplier = GroundMovementScaling.resolveMultiplier(
                    baseSpeed,
                    neutralBaseSpeed,
                    minMultiplier,
                    maxMultiplier
            );

            fastLand |= multiplier > 1.0001D;
            slowLand |= multiplier < 0.9999D;
        }

        return new CachedSpeciesFilterTraits(
                true,
                value.canFly,
                value.canSwim,
                value.lavaSafe,
                fastLand,
                slowLand,
                value.groundMining
        );
    }

    private void scanFabricModSpeciesJson(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut
    ) {
        try {
            List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
            // Cobblemon first, then the other mods by id.
            mods.sort(Comparator.comparing(mod -> {
                try {
                    String id = mod.getMetadata().getId();
                    return "cobblemon".equalsIgnoreCase(id) ? "0000_" + id : "1000_" + id;
                } catch (Throwable ignored) {
                    return "9999";
                }
            }, String.CASE_INSENSITIVE_ORDER));

            for (ModContainer mod : mods) {
                for (Path root : mod.getRootPaths()) {
                    Path dataRoot = root.resolve("data");
                    if (!Files.exists(dataRoot)) {
                        continue;
                    }
                    try (Stream<Path> paths = Files.walk(dataRoot)) {
                        paths.filter(p -> Files.isRegularFile(p))
                                .filter(p -> p.getFileName() != null && p.getFileName().toString().endsWith(".json"))
                                .filter(p -> p.toString().replace('\\', '/').contains("/species/"))
                                .forEach(path -> readSpeciesJsonPath(out, formOut, path));
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void scanResourcePackSpeciesJson(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut
    ) {
        try {
            Path packs = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
            if (!Files.isDirectory(packs)) {
                return;
            }

            try (Stream<Path> paths = Files.list(packs)) {
                paths.filter(p -> Files.isRegularFile(p))
                        .filter(p -> {
                            String name = p.getFileName() == null ? "" : p.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.endsWith(".zip") || name.endsWith(".jar");
                        })
                        .forEach(path -> readSpeciesJsonZip(out, formOut, path));
            }
        } catch (Throwable ignored) {
        }
    }

    private void readSpeciesJsonPath(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut,
            Path path
    ) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return;
            }

            mergeSpeciesJsonTraits(out, formOut, path.getFileName() == null ? null : path.getFileName().toString(), element.getAsJsonObject());
        } catch (Throwable ignored) {
        }
    }

    private void readSpeciesJsonZip(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut,
            Path path
    ) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null || entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();
                if (name == null || !name.endsWith(".json") || !name.contains("/species/")) {
                    continue;
                }

                try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    JsonElement element = JsonParser.parseReader(reader);
                    if (element != null && element.isJsonObject()) {
                        mergeSpeciesJsonTraits(out, formOut, name, element.getAsJsonObject());
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void mergeSpeciesJsonTraits(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut,
            String sourceName,
            JsonObject root
    ) {
        if (out == null || root == null) {
            return;
        }

        Set<String> keys = speciesJsonKeys(sourceName, root);
        if (keys.isEmpty()) {
            return;
        }

        MutableJsonSpeciesFilterTraits parsed = parseSpeciesJsonTraits(root);
        if (parsed != null && parsed.resolved) {
            for (String key : keys) {
                if (key == null || key.isBlank()) {
                    continue;
                }

                MutableJsonSpeciesFilterTraits target = out.computeIfAbsent(key, ignored -> new MutableJsonSpeciesFilterTraits());
                target.resolved = true;
                target.canFly |= parsed.canFly;
                target.canSwim |= parsed.canSwim;
                target.lavaSafe |= parsed.lavaSafe;
                target.groundMining |= parsed.groundMining;
                target.baseSpeeds.addAll(parsed.baseSpeeds);
            }
        }

        List<NamedMutableJsonSpeciesFilterTraits> forms = parseSpeciesJsonFormTraits(root);
        if (forms == null || forms.isEmpty() || formOut == null) {
            return;
        }

        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }

            List<NamedMutableJsonSpeciesFilterTraits> target = formOut.computeIfAbsent(key, ignored -> new ArrayList<>());
            for (NamedMutableJsonSpeciesFilterTraits incoming : forms) {
                if (incoming == null || incoming.formName() == null || incoming.formName().isBlank()) {
                    continue;
                }

                // A later definition of the same form replaces the earlier one.
                String incomingKey = normalizeSearch(incoming.formName());
                target.removeIf(existing -> existing != null && normalizeSearch(existing.formName()).equals(incomingKey));
                target.add(incoming);
            }
        }
    }

    private Set<String> speciesJsonKeys(String sourceName, JsonObject root) {
        HashSet<String> keys = new HashSet<>();
        addSpeciesJsonKey(keys, jsonString(root, "name"));
        addSpeciesJsonKey(keys, jsonString(root, "speciesId"));
        if (sourceName != null) {
            String cleaned = sourceName.replace('\\', '/');
            int slash = cleaned.lastIndexOf('/');
            String file = slash >= 0 ? cleaned.substring(slash + 1) : cleaned;
            if (file.endsWith(".json")) file = file.substring(0, file.length() - ".json".length());
            addSpeciesJsonKey(keys, file);
        }
        return keys;
    }

    private void addSpeciesJsonKey(Set<String> keys, String raw) {
        String key = normalizeSearch(raw);
        if (!key.isBlank()) keys.add(key);
    }

    private MutableJsonSpeciesFilterTraits parseSpeciesJsonTraits(JsonObject root) {
        MutableJsonSpeciesFilterTraits out = new MutableJsonSpeciesFilterTraits();
        mergeSingleSpeciesJsonForm(out, root, false);
        return out.resolved ? out : null;
    }

    private List<NamedMutableJsonSpeciesFilterTraits> parseSpeciesJsonFormTraits(JsonObject root) {
        if (root == null) return List.of();
        JsonElement forms = root.get("forms");
        if (forms == null || !forms.isJsonArray()) return List.of();

        List<NamedMutableJsonSpeciesFilterTraits> out = new ArrayList<>();
        for (JsonElement entry : forms.getAsJsonArray()) {
            if (entry == null || !entry.isJsonObject()) continue;
            JsonObject form = entry.getAsJsonObject();
            String formName = jsonString(form, "name");
            if (formName == null || formName.isBlank()) continue;
            MutableJsonSpeciesFilterTraits traits = new MutableJsonSpeciesFilterTraits();
            mergeSingleSpeciesJsonForm(traits, form, true);
            out.add(new NamedMutableJsonSpeciesFilterTraits(formName, traits));
        }
        return out.isEmpty() ? List.of() : out;
    }

    private void mergeSingleSpeciesJsonForm(MutableJsonSpeciesFilterTraits out, JsonObject object, boolean includeFlight) {
        if (out == null || object == null) return;
        boolean hasAny = false;

        if (includeFlight) {
            if (jsonBoolean(object, "behaviour", "moving", "fly", "canFly")) {
                out.canFly = true;
                hasAny = true;
            }
        }

        Boolean explicitSwim = jsonNullableBoolean(object, "behaviour", "moving", "swim", "canBreatheUnderwater");
        Boolean canSwimInWater = jsonNullableBoolean(object, "behaviour", "moving", "swim", "canSwimInWater");
        Boolean avoidsWater = jsonNullableBoolean(object, "behaviour", "moving", "swim", "avoidsWater");
        if (Boolean.TRUE.equals(avoidsWater) && Boolean.FALSE.equals(canSwimInWater) && Boolean.TRUE.equals(explicitSwim)) {
            // canBreatheUnderwater=true + canSwimInWater=false + avoidsWater=true is not counted as swimming.
        } else if (Boolean.TRUE.equals(explicitSwim)) {
            out.canSwim = true;
            hasAny = true;
        } else if (Boolean.TRUE.equals(canSwimInWater) && !Boolean.TRUE.equals(avoidsWater)) {
            out.canSwim = true;
            hasAny = true;
        } else if (jsonHasType(object, "water")) {
            out.canSwim = true;
            hasAny = true;
        }

        if (jsonHasType(object, "fire")) {
            out.lavaSafe = true;
            hasAny = true;
        }
        if (jsonHasType(object, "ground")) {
            out.groundMining = true;
            hasAny = true;
        }

        Integer speed = jsonBaseSpeed(object);
        if (speed != null) {
            out.baseSpeeds.add(speed);
            hasAny = true;
        }

        out.resolved |= hasAny;
    }

    private boolean jsonHasType(JsonObject object, String target) {
        if (object == null || target == null) return false;
        if (jsonTypeEquals(object.get("primaryType"), target) || jsonTypeEquals(object.get("secondaryType"), target)) return true;
        JsonElement types = object.get("types");
        if (types != null && types.isJsonArray()) {
            for (JsonElement entry : types.getAsJsonArray()) {
                if (jsonTypeEquals(entry, target)) return true;
            }
        }
        return false;
    }

    private boolean jsonTypeEquals(JsonElement element, String target) {
        if (element == null || element.isJsonNull() || target == null) return false;
        String text = element.isJsonPrimitive() ? element.getAsString() : String.valueOf(element);
        String normalized = normalizeSearch(text);
        return normalized.equals(normalizeSearch(target)) || normalized.endsWith(normalizeSearch(target));
    }

    private Integer jsonBaseSpeed(JsonObject object) {
        JsonElement stats = object == null ? null : object.get("baseStats");
        if (stats == null || !stats.isJsonObject()) return null;
        JsonElement speed = stats.getAsJsonObject().get("speed");
        if (speed == null || !speed.isJsonPrimitive()) return null;
        try {
            return speed.getAsInt();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String jsonString(JsonObject object, String key) {
        if (object == null || key == null) return null;
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) return null;
        try {
            return value.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean jsonBoolean(JsonObject object, String... path) {
        return Boolean.TRUE.equals(jsonNullableBoolean(object, path));
    }

    private Boolean jsonNullableBoolean(JsonObject object, String... path) {
        JsonElement current = object;
        if (path == null) return null;
        for (String segment : path) {
            if (current == null || !current.isJsonObject()) return null;
            current = current.getAsJsonObject().get(segment);
        }
        if (current == null || !current.isJsonPrimitive()) return null;
        try {
            return current.getAsBoolean();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean shouldDisplayBaseSpeciesInFinalSelector(String species) {
        if (species == null || species.isBlank()) return false;
        try {
            boolean creativeBypass = field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.method_7337();
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();

            CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, "", effective, creativeBypass);
            if (gate.allowed()) return true;

            String detail = gate.detail() == null ? "" : gate.detail().toLowerCase(Locale.ROOT);

            return detail.contains("unavailable");
        } catch (Throwable ignored) {
            // Fail open.
            return true;
        }
    }

    private List<String> getCachedFormNamesForSpecies(String species) {
        if (species == null || species.isBlank()) return List.of();
        List<String> local = formNamesBySpeciesCache.get(species);
        if (local != null) return local;
        List<String> global = GLOBAL_FORM_NAMES_BY_SPECIES_CACHE.get(species);
        if (global != null) {
            formNamesBySpeciesCache.put(species, global);
            return global;
        }
        try {
            List<String> forms = new ArrayList<>(CobblemonFormResolver.getCanonicalFormNames(species));
            forms.removeIf(entry -> entry == null || entry.isBlank());
            forms.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));
            List<String> immutable = Collections.unmodifiableList(forms);
            GLOBAL_FORM_NAMES_BY_SPECIES_CACHE.put(species, immutable);
            formNamesBySpeciesCache.put(species, immutable);
            return immutable;
        } catch (Throwable t) {
            GLOBAL_FORM_NAMES_BY_SPECIES_CACHE.put(species, List.of());
            formNamesBySpeciesCache.put(species, List.of());
            return List.of();
        }
    }

    private void updateFormResults(boolean force) {
        if (targetField == null) return;
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(targetField.method_1882());
        String species = parsed.map(CobblemonSpeciesResolver.ParsedDisguise::species).orElse("");
        String formFilter = normalizeSearch(formSearchFilterForCurrentTarget(parsed.map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(null)));
        boolean filterChanged = !species.equals(lastFormSpecies) || !formFilter.equals(lastFormFilter);
        if (!force && !filterChanged) {
            updateFormPagerButtons();
            return;
        }

        lastFormSpecies = species;
        lastFormFilter = formFilter;
        if (filterChanged) formResultStart = 0;
        matchingFormResults = computeFormMatches(species, formFilter);
        clampFormResultStart();
        currentFormResults = pageFormMatches(matchingFormResults, formResultStart, FORM_RESULT_COUNT);
        updateFormPagerButtons();
    }

    private List<FormSearchResult> computeFormMatches(String species, String normalizedFormFilter) {
        lockedFormResultCount = 0;
        if (species == null || species.isBlank()) return List.of();
        List<String> forms = getCachedFormNamesForSpecies(species);
        List<FormSearchResult> starts = new ArrayList<>();
        List<FormSearchResult> contains = new ArrayList<>();
        boolean empty = normalizedFormFilter == null || normalizedFormFilter.isBlank();

        FormSearchResult defaultResult = formResultForSelector(species, "Default", true);
        starts.add(defaultResult);

        for (String form : forms) {
            String normalized = normalizeSearch(form);
            if (isDefaultFormSelection(form)) continue;
            if (empty || normalized.startsWith(normalizedFormFilter)) {
                starts.add(formResultForSelector(species, form, false));
            } else if (normalized.contains(normalizedFormFilter)) {
                contains.add(formResultForSelector(species, form, false));
            }
        }

        List<FormSearchResult> out = new ArrayList<>(starts.size() + contains.size());
        out.addAll(starts);
        out.addAll(contains);
        return out;
    }

    private FormSearchResult formResultForSelector(String species, String form, boolean defaultForm) {
        FormLockState lock = resolveFormLockState(species, form, defaultForm);
        if (lock.locked()) lockedFormResultCount++;
        return new FormSearchResult(form, defaultForm, lock.locked(), lock.detail());
    }

    private FormLockState resolveFormLockState(String species, String form, boolean defaultForm) {
        try {
            boolean creativeBypass = field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.method_7337();
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
            String properties = defaultForm ? "" : "form=" + form;
            CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, properties, effective, creativeBypass);
            if (gate.allowed()) return new FormLockState(false, "allowed");

            String detail = gate.detail() == null ? "" : gate.detail();
            String lower = detail.toLowerCase(Locale.ROOT);
            if (lower.contains("unavailable")) return new FormLockState(false, detail);

            return new FormLockState(true, detail);
        } catch (Throwable ignored) {
            return new FormLockState(false, "unresolved locally");
        }
    }

    private List<FormSearchResult> pageFormMatches(List<FormSearchResult> matches, int start, int count) {
        if (matches == null || matches.isEmpty() || count <= 0) return List.of();
        int from = Math.max(0, Math.min(start, matches.size()));
        int to = Math.max(from, Math.min(matches.size(), from + count));
        return List.copyOf(matches.subList(from, to));
    }

    private void clampFormResultStart() {
        int total = matchingFormResults == null ? 0 : matchingFormResults.size();
        if (total <= FORM_RESULT_COUNT) {
            formResultStart = 0;
            return;
        }
        int maxStart = Math.max(0, total - FORM_RESULT_COUNT);
        if (formResultStart < 0) formResultStart = 0;
        else if (formResultStart > maxStart) formResultStart = maxStart;
    }

    private void pageFormResults(int delta) {
        updateFormResults(false);
        formResultStart += delta;
        clampFormResultStart();
        updateFormResults(true);
    }

    private void updateFormPagerButtons() {
        int total = matchingFormResults == null ? 0 : matchingFormResults.size();
        setActive(formPreviousButton, false);
        setActive(formNextButton, false);
        if (formPreviousButton != null) formPreviousButton.method_25355(class_2561.method_43470("◀ Previous Forms"));
        if (formNextButton != null) formNextButton.method_25355(class_2561.method_43470("More Forms ▶"));
    }

    private static boolean isDefaultFormSelection(String form) {
        if (form == null || form.isBlank()) return false;
        String normalized = normalizeSearch(form);
        return normalized.equals("default")
                || normalized.equals("base")
                || normalized.equals("regular")
                || normalized.equals("normal")
                || normalized.equals("none");
    }

    private static String extractFormFilter(String properties) {
        if (properties == null || properties.isBlank()) return "";
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq <= 0 || eq >= token.length() - 1) continue;
            String key = token.substring(0, eq).trim();
            if (key.equalsIgnoreCase("form")) return token.substring(eq + 1).trim();
        }
        return "";
    }

    private static String extractFormFilterForCurrentTarget(String properties) {
        String keyed = extractFormFilter(properties);
        if (!keyed.isBlank()) return keyed;

        // Fall back to loose, unkeyed text left in the properties.
        return extractInlineFormDraftFilter(properties);
    }

    private String formSearchFilterForCurrentTarget(String properties) {
        String dedicated = getFormSearchText();
        if (!dedicated.isBlank()) return dedicated;
        return extractInlineFormDraftFilter(properties);
    }

    private String getFormSearchText() {
        if (formSearchField == null) return "";
        String text = formSearchField.method_1882();
        return text == null ? "" : text.trim();
    }

    private boolean hasUnappliedFormSearchDraft(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed) {
        if (parsed == null || parsed.isEmpty()) return false;
        String dedicated = getFormSearchText();
        if (dedicated.isBlank()) return false;

        String normalizedDedicated = normalizeSearch(dedicated);
        if (normalizedDedicated.isBlank()) return false;

        String selectedForm = extractFormFilter(parsed.get().properties());
        if (selectedForm.isBlank() && isDefaultFormSelection(dedicated)) return false;

        if (!selectedForm.isBlank()) {
            String normalizedSelected = normalizeSearch(selectedForm);
            if (normalizedSelected.equals(normalizedDedicated)
                    || normalizedSelected.contains(normalizedDedicated)
                    || normalizedDedicated.contains(normalizedSelected)) {
                return false;
            }
        }
        return true;
    }

    private static String extractInlineFormDraftFilter(String properties) {
        if (properties == null || properties.isBlank()) return "";
        StringBuilder draft = new StringBuilder();
        for (String token : properties.trim().split("\\s+")) {
            if (token == null || token.isBlank()) continue;
            if (looksLikePropertyToken(token)) continue;
            if (safeSpeciesSelectionProperty(token) != null) continue;
            if (!draft.isEmpty()) draft.append(' ');
            draft.append(token.trim());
        }
        return draft.toString();
    }

    private void selectSpeciesResult(int index) {
        if (index < 0 || index >= currentSpeciesResults.size() || targetField == null) {
            setStatus("No species result available for that slot", "Species Search");
            return;
        }
        SpeciesSearchResult result = currentSpeciesResults.get(index);
        String species = result.species();

        // With the favorites filter active, a click loads the first favorite saved for the species.
        if (isActiveBaseFavoritesFilter()) {
            FavoriteTransform favorite = firstFavoriteForSpecies(species);
            if (favorite != null) {
                loadFavoriteTarget(favorite);
                return;
            }
        }

        String properties = preserveCurrentPropertiesForSelectedSpecies();
        if (result.hasMatchedForm()) {
            properties = replaceOrAddFormProperty(properties, result.matchedForm());
        }
        String nextTarget = properties == null || properties.isBlank() ? species : species + " " + properties;

        int previousStart = speciesResultStart;
        String previousFilter = normalizeSearch(searchFilterFromSpeciesSearchText());
        if (speciesSearchField != null) speciesSearchField.method_1852("");
        if (formSearchField != null) formSearchField.method_1852("");
        setCanonicalTargetText(nextTarget);
        setStatus(result.hasMatchedForm() ? "Selected species and form." : "Selected species.", "Species Search");
        updateSpeciesResults(true);
        restoreSpeciesBrowserPositionAfterSelection(species, previousFilter, previousStart);
        updateFormResults(true);
        updateAvailabilityHint(true);
    }

    private void restoreSpeciesBrowserPositionAfterSelection(String selectedSpecies, String previousFilter, int previousStart) {
        if (selectedSpecies == null || selectedSpecies.isBlank()) return;
        String activeFilter = normalizeSearch(searchFilterFromSpeciesSearchText());
        if (!activeFilter.isBlank()) return;

        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        if (total <= SPECIES_RESULT_COUNT) return;

        int selectedIndex = findSpeciesResultIndex(selectedSpecies);
        if (selectedIndex < 0) return;

        int maxStart = Math.max(0, total - SPECIES_RESULT_COUNT);
        int nextStart;
        if (previousFilter == null || previousFilter.isBlank()) {
            nextStart = Math.max(0, Math.min(previousStart, maxStart));
        } else {
            nextStart = Math.max(0, Math.min(selectedIndex, maxStart));
            int rowAligned = nextStart - (nextStart % Math.max(1, 2));
            if (selectedIndex >= rowAligned && selectedIndex < rowAligned + SPECIES_RESULT_COUNT) {
                nextStart = rowAligned;
            }
        }
        speciesResultStart = nextStart;
        clampSpeciesResultStart();
        currentSpeciesResults = pageSpeciesMatches(matchingSpeciesResults, speciesResultStart, SPECIES_RESULT_COUNT);
        updateSpeciesPagerButtons();
    }

    private int findSpeciesResultIndex(String species) {
        if (species == null || matchingSpeciesResults == null || matchingSpeciesResults.isEmpty()) return -1;
        String needle = normalizeSearch(species);
        for (int i = 0; i < matchingSpeciesResults.size(); i++) {
            SpeciesSearchResult result = matchingSpeciesResults.get(i);
            if (result != null && normalizeSearch(result.species()).equals(needle)) return i;
        }
        return -1;
    }

    private void selectFormResult(int index) {
        if (index < 0 || index >= this.currentFormResults.size() || this.targetField == null) {
            setStatus("No form result available for that slot", "Form Search");
            return;
        }

        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(this.targetField.method_1882());
        if (parsed.isEmpty()) {
            setStatus("Select a valid species before choosing a form", "Form Search");
            return;
        }

        String species = parsed.get().species();
        FormSearchResult selectedResult = this.currentFormResults.get(index);
        if (selectedResult.locallyLocked()) {
            setStatus("Form locked locally: " + safeDetail(selectedResult.lockDetail()), "Form Search");
            return;
        }

        String selectedForm = selectedResult.form();
        boolean defaultForm = selectedResult.defaultForm();
        String properties = defaultForm ? removeFormLikeProperties(parsed.get().properties()) : replaceOrAddFormProperty(parsed.get().properties(), selectedForm);
        String nextTarget = properties == null || properties.isBlank() ? species : species + " " + properties;

        if (this.formSearchField != null) {
            this.formSearchField.method_1852("");
        }
        setCanonicalTargetText(nextTarget);
        setStatus(defaultForm ? "Selected default/base form" : "Selected form: " + selectedForm, "Form Search");
        updateSpeciesResults(true);
        updateFormResults(true);
        updateAvailabilityHint(true);
    }

    private void drawTargetDetails(class_332 context, int y) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        AvailabilityHint hint = this.currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : this.currentAvailabilityHint;

        if (parsed.isEmpty()) {
            String raw = this.targetField == null ? "" : this.targetField.method_1882().trim();
            String message = raw.isBlank() ? "Species: none selected" : "Species: unresolved - server will validate on Transform";
            drawTextClippedToWidth(context, message, this.left, y, getDetailsTextMaxWidth(), 0xB8B8B8);
            drawTextClippedToWidth(context, "Properties: n/a", this.left, y + 13, getDetailsTextMaxWidth(), 0x808080);
            drawAvailabilityText(context, hint, y + 26);
            return;
        }

        String species = parsed.get().species();
        String properties = parsed.get().properties();
        String form = describeFormLikeProperty(properties);
        String propertySummary = summarizeProperties(properties);

        drawTextClippedToWidth(context, "Species: " + species + " | Form: " + form, this.left, y, getDetailsTextMaxWidth(), 0xB8B8B8);
        drawTextClippedToWidth(context, "Properties: " + propertySummary, this.left, y + 13, getDetailsTextMaxWidth(), 0xA0A0A0);
        drawTextClippedToWidth(context, describePocketMorphTraitSummary(species, properties), this.left, y + 26, getDetailsTextMaxWidth(), 0x9090A8);
        drawAvailabilityText(context, hint, y + 39);
    }

    private String describePocketMorphTraitSummary(String species, String properties) {
        String safeSpecies = species == null ? "" : species.trim();
        String safeProperties = properties == null ? "" : properties.trim();
        String key = safeSpecies + "|" + safeProperties;
        if (key.equals(this.lastCapabilitySummaryTarget)) {
            return this.lastCapabilitySummary;
        }

        this.lastCapabilitySummaryTarget = key;
        this.lastCapabilitySummary = buildPocketMorphTraitSummary(safeSpecies, safeProperties);
        return this.lastCapabilitySummary;
    }

    private String buildPocketMorphTraitSummary(String species, String properties) {
        if (species == null || species.isBlank()) {
            return "PocketMorph traits: select a species";
        }

        try {
            Object world = this.field_22787 == null ? null : this.field_22787.field_1687;
            CobblemonCapabilityResolver.CapabilityResult result = CobblemonCapabilityResolver.resolve(species, properties, world);
            if (result == null || !result.resolved()) {
                return "PocketMorph traits: unavailable until resolved";
            }

            List<String> traits = new java.util.ArrayList<>();
            if (result.canFly()) {
                traits.add("fly");
            }
            if (result.canBreatheUnderwater()) {
                traits.add("underwater");
            }
            if (result.canResistFire()) {
                traits.add("lava/fire");
            }
            if (result.canUseGroundTypeMiningHaste()) {
                traits.add("ground mining");
            }
            if (serverAllowsGroundedSpeedBoost(result)) {
                traits.add(result.baseSpeed() == null ? "land speed" : "speed " + result.baseSpeed());
            } else if (result.baseSpeed() != null) {
                traits.add("speed " + result.baseSpeed());
            }
            if (result.baseAttack() != null) {
                traits.add("attack " + result.baseAttack());
            }

            if (traits.isEmpty()) {
                traits.add("none detected");
            }

            return "PocketMorph traits: " + String.join(", ", traits);
        } catch (Throwable ignored) {
            return "PocketMorph traits: unavailable until resolved";
        }
    }

    private void drawAvailabilityText(class_332 context, AvailabilityHint hint, int y) {
        if (hint == null) {
            hint = AvailabilityHint.neutral("Availability: unchecked");
        }

        List<String> lines = wrapToWidth(hint.message(), getDetailsTextMaxWidth(), 2);
        if (lines.isEmpty()) {
            return;
        }

        context.method_27535(this.field_22793, class_2561.method_43470(lines.get(0)), this.left, y, hint.color());
        if (lines.size() > 1) {
            context.method_27535(this.field_22793, class_2561.method_43470(lines.get(1)), this.left, y + 13, hint.color());
        }
    }

    private void drawTextClippedToWidth(class_332 context, String text, int x, int y, int maxWidth, int color) {
        context.method_27535(this.field_22793, class_2561.method_43470(abbreviateToWidth(text, maxWidth)), x, y, color);
    }

    private void drawWrappedText(class_332 context, String text, int x, int y, int maxWidth, int maxLines, int color) {
        List<String> lines = wrapToWidth(text, maxWidth, maxLines);
        for (int i = 0; i < lines.size(); i++) {
            context.method_27535(this.field_22793, class_2561.method_43470(lines.get(i)), x, y + i * 13, color);
        }
    }

    private void drawTextClippedCentered(class_332 context, String text, int x, int y, int maxWidth, int height, int color) {
        String clipped = abbreviateToWidth(text, maxWidth);
        int textW = cachedGuiTextWidth(clipped);
        int textX = x + Math.max(0, (maxWidth - textW) / 2);
        int textY = y + Math.max(scaled(3), (height - 9) / 2);
        context.method_27535(this.field_22793, class_2561.method_43470(clipped), textX, textY, color);
    }

    private void drawPreviewDetailMarquee(class_332 context, String text, int x, int y, int maxWidth, int color) {
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return;
        }

        int width = cachedGuiTextWidth(text);
        if (width <= maxWidth) {
            context.method_27535(this.field_22793, class_2561.method_43470(text), x, y, color);
            return;
        }

        // Text too wide: scroll it inside a scissor box, drawing a second copy one cycle behind.
        int gap = scaled(36);
        int cycle = Math.max(1, width + gap);
        int offset = (int)((System.currentTimeMillis() / 45L) % cycle);
        context.method_44379(x, y - 2, x + maxWidth, y + 13 + 2);
        try {
            context.method_27535(this.field_22793, class_2561.method_43470(text), x - offset, y, color);
            context.method_27535(this.field_22793, class_2561.method_43470(text), x - offset + cycle, y, color);
        } finally {
            context.method_44380();
        }
    }

    private List<String> wrapToWidth(String input, int maxWidth, int maxLines) {
        if (input == null || input.isBlank() || maxWidth <= 0 || maxLines <= 0) {
            return List.of();
        }

        String remaining = input.trim();
        List<String> lines = new java.util.ArrayList<>();
        while (!remaining.isBlank() && lines.size() < maxLines) {
            if (cachedGuiTextWidth(remaining) <= maxWidth) {
                lines.add(remaining);
                break;
            }

            int cut = findWrapCut(remaining, maxWidth);
            if (cut <= 0 || cut >= remaining.length()) {
                lines.add(abbreviateToWidth(remaining, maxWidth));
                break;
            }

            if (lines.size() == maxLines - 1) {
                lines.add(abbreviateToWidth(remaining, maxWidth));
                break;
            }

            lines.add(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
        return lines;
    }

    private int findWrapCut(String input, int maxWidth) {
        int bestSpace = -1;
        for (int i = 1; i <= input.length(); i++) {
            char c = input.charAt(i - 1);
            if (Character.isWhitespace(c) || c == '-' || c == '_' || c == '=' || c == '/' || c == ';' || c == ',' || c == ')') {
                bestSpace = i;
            }

            if (cachedGuiTextWidth(input.substring(0, i)) > maxWidth) {
                if (bestSpace > 0) {
                    return bestSpace;
                }
                return Math.max(1, i - 1);
            }
        }

        return input.length();
    }

    private Optional<CobblemonSpeciesResolver.ParsedDisguise> parseCurrentTarget() {
        if (this.targetField == null) {
            this.cachedParsedTargetText = null;
            this.cachedParsedTarget = Optional.empty();
            return Optional.empty();
        }

        String text = this.targetField.method_1882();
        if (text != null && text.equals(this.cachedParsedTargetText)) {
            return this.cachedParsedTarget;
        }

        this.cachedParsedTargetText = text;
        this.cachedParsedTarget = CobblemonSpeciesResolver.parseSpeciesAndProperties(text == null ? "" : text);
        return this.cachedParsedTarget;
    }

    private void updateAvailabilityHint(boolean force) {
        String target = this.targetField == null ? "" : this.targetField.method_1882().trim();
        String cacheKey = target + "|formSearch=" + getFormSearchText();
        if (!force && cacheKey.equals(this.lastAvailabilityTarget)) {
            return;
        }

        this.lastAvailabilityTarget = cacheKey;
        this.currentAvailabilityHint = computeAvailabilityHint(target);
    }

    private AvailabilityHint computeAvailabilityHint(String target) {
        if (target == null || target.isBlank()) {
            return AvailabilityHint.neutral("Availability: enter a target");
        }

        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(target);
        if (parsed.isEmpty()) {
            return AvailabilityHint.blocked("Availability: unknown species/target");
        }

        if (!CobblemonSpeciesResolver.isCobblemonLoaded()) {
            return AvailabilityHint.warning("Availability: Cobblemon unavailable; server validates");
        }

        Optional<String> resolved = CobblemonSpeciesResolver.normalizeSpecies(parsed.get().species());
        if (resolved.isEmpty()) {
            return AvailabilityHint.blocked("Availability: unknown species " + parsed.get().species());
        }

        if (hasUnappliedFormSearchDraft(parsed)) {
            return AvailabilityHint.blocked("Availability: choose a form result or clear Form Search before transforming");
        }

        String inlineFormDraft = extractInlineFormDraftFilter(parsed.get().properties());
        if (!inlineFormDraft.isBlank()) {
            List<FormSearchResult> formMatches = computeFormMatches(resolved.get(), normalizeSearch(inlineFormDraft));
            if (!formMatches.isEmpty()) {
                return AvailabilityHint.blocked("Availability: choose a form result to write form= before transforming");
            }
        }

        CobblemonPropertiesResolver.ValidationResult propertyCheck = CobblemonPropertiesResolver.validate(resolved.get(), parsed.get().properties());
        if (!propertyCheck.valid()) {
            return AvailabilityHint.blocked("Availability: invalid properties - " + safeDetail(propertyCheck.detail()));
        }

        ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(propertyCheck.normalizedProperties());
        String scaleIssue = PocketMorphConfig.validateRequestedScale(resolvedProperties.scale(), PocketMorphConfig.getEffectiveServerTransformations());
        if (scaleIssue != null) {
            return AvailabilityHint.blocked("Availability: invalid scale - " + scaleIssue);
        }

        boolean allowCreativeDexBypass = this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1724.method_7337();
        CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(resolved.get(), propertyCheck.normalizedProperties(), PocketMorphConfig.getEffectiveServerTransformations(), allowCreativeDexBypass);
        if (!gate.allowed()) {
            String detail = safeDetail(gate.detail());
            if (detail.toLowerCase(Locale.ROOT).contains("unavailable")) {
                return AvailabilityHint.warning("Availability: " + detail + " (server validates)");
            }

            return AvailabilityHint.blocked("Availability: " + detail);
        }

        PocketMorphConfig.TransformationDexRequirement requirement = PocketMorphConfig.getEffectiveServerTransformations().dexRequirement;
        String mode = requirement == null ? "OFF" : requirement.name();
        return AvailabilityHint.allowed("Availability: allowed locally (dex=" + mode + ")");
    }

    private static String safeDetail(String detail) {
        return detail == null || detail.isBlank() ? "unknown reason" : detail.trim();
    }

    private String preserveCurrentPropertiesForSelectedSpecies() {
        if (this.targetField == null) {
            return "";
        }

        String current = this.targetField.method_1882();
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(current);
        String rawProperties = parsed.map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(null);
        if (rawProperties == null || rawProperties.isBlank()) {
            String trimmed = current == null ? "" : current.trim();
            if (trimmed.isBlank()) {
                return "";
            }
            String[] tokens = trimmed.split("\\s+");
            StringBuilder rebuilt = new StringBuilder();
            for (int i = 1; i < tokens.length; i++) {
                String kept = safeSpeciesSelectionProperty(tokens[i]);
                if (kept != null) {
                    if (!rebuilt.isEmpty()) {
                        rebuilt.append(' ');
                    }
                    rebuilt.append(kept);
                }
            }
            return rebuilt.toString();
        }

        StringBuilder rebuilt = new StringBuilder();
        for (String token : rawProperties.trim().split("\\s+")) {
            String kept = safeSpeciesSelectionProperty(token);
            if (kept != null) {
                if (!rebuilt.isEmpty()) {
                    rebuilt.append(' ');
                }
                rebuilt.append(kept);
            }
        }
        return rebuilt.toString();
    }

    private static String safeSpeciesSelectionProperty(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }

        String lower = token.toLowerCase(Locale.ROOT);
        return lower.equals("shiny")
                || lower.equals("male")
                || lower.equals("female")
                || lower.equals("genderless")
                || lower.startsWith("gender=")
                || lower.startsWith("scale=")
                ? token
                : null;
    }

    private static String replaceOrAddFormProperty(String properties, String selectedForm) {
        if (selectedForm == null || selectedForm.isBlank()) {
            return properties == null ? "" : properties.trim();
        }

        String formToken = "form=" + selectedForm.trim();
        String normalizedSelectedForm = normalizeSearch(selectedForm);
        if (properties == null || properties.isBlank()) {
            return formToken;
        }

        List<String> rebuilt = new java.util.ArrayList<>();
        boolean replaced = false;
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq > 0 && isFormLikePropertyKey(token.substring(0, eq))) {
                if (!replaced) {
                    rebuilt.add(formToken);
                    replaced = true;
                }
                continue;
            }

            if (isInlineFormDraftTokenForSelection(token, normalizedSelectedForm)) {
                continue;
            }

            rebuilt.add(token);
        }
        if (!replaced) {
            rebuilt.add(formToken);
        }
        return String.join(" ", rebuilt);
    }

    private static boolean isInlineFormDraftTokenForSelection(String token, String normalizedSelectedForm) {
        if (token == null || token.isBlank() || normalizedSelectedForm == null || normalizedSelectedForm.isBlank()) {
            return false;
        }

        if (looksLikePropertyToken(token) || safeSpeciesSelectionProperty(token) != null) {
            return false;
        }

        String normalizedToken = normalizeSearch(token);
        return !normalizedToken.isBlank()
                && (normalizedSelectedForm.startsWith(normalizedToken) || normalizedSelectedForm.contains(normalizedToken));
    }

    private String searchFilterFromSpeciesSearchText() {
        if (this.speciesSearchField != null) {
            String typed = this.speciesSearchField.method_1882();
            if (typed != null && !typed.trim().isEmpty()) {
                return typed.trim();
            }
        }

        return "";
    }

    private void updatePropertyControlLabels(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget) {
        String properties = parsedTarget != null && !parsedTarget.isEmpty() ? parsedTarget.get().properties() : "";

        boolean shiny = hasStandaloneProperty(properties, "shiny");
        setButtonLabel(this.toggleShinyButton, shiny ? "Shiny: On" : "Shiny: Off");

        setButtonLabel(this.genderCycleButton, "Gender: " + describeGenderProperty(properties));

        String scaleLabel = describeScaleProperty(properties);
        if (this.scaleValueField != null && !this.scaleValueField.method_25370()) {
            this.scaleValueField.method_1852(scaleLabel);
        }
        if (this.displayedLevelField != null && !this.displayedLevelField.method_25370()) {
            this.displayedLevelField.method_1852(describeLevelProperty(properties));
        }
        syncScaleSliderToProperties(properties);
        setButtonLabel(this.scaleDefaultButton, scaleLabel.equals("1.0") ? "Scale: 1.0" : "Scale " + scaleLabel + " → 1.0");
    }

    private void setButtonLabel(class_4185 button, String label) {
        if (button != null) {
            button.method_25355(class_2561.method_43470(label == null ? "" : label));
        }
    }

    private void toggleShinyProperty() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            setStatus("Select a valid species before changing shiny", "Target Details");
            return;
        }

        if (!canToggleShinyForCurrentTarget(parsed)) {
            setStatus("Shiny is locked for this target", "Live Preview");
            return;
        }

        String properties = parsed.get().properties();
        boolean hadShiny = hasStandaloneProperty(properties, "shiny");
        String nextProperties = hadShiny ? removeStandaloneProperty(properties, "shiny") : appendStandaloneProperty(properties, "shiny");
        setTargetTextFromLivePreviewIcon(joinSpeciesAndProperties(parsed.get().species(), nextProperties), hadShiny ? "Removed shiny property" : "Added shiny property", "Live Preview");
    }

    private void cycleGenderProperty() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            setStatus("Select a valid species before changing gender", "Live Preview");
            return;
        }

        if (!canCycleGenderForCurrentTarget(parsed)) {
            setStatus("Gender toggle is unavailable for this target", "Live Preview");
            return;
        }

        String properties = parsed.get().properties();
        String current = detectGenderProperty(properties);
        String next = current.equals("male") ? "female" : "male";
        String stripped = removeGenderAppearanceProperties(properties);
        String nextProperties = canonicalizeGenderAppearanceProperties(appendStandaloneProperty(stripped, next));
        String issue = genderGateIssue(parsed.get().species(), nextProperties);
        if (issue != null) {
            setStatus(issue, "Gender locked");
            return;
        }
        setTargetTextFromLivePreviewIcon(joinSpeciesAndProperties(parsed.get().species(), nextProperties), "Set gender: " + next, "Live Preview");
    }

    private void adjustScaleProperty(float delta) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            this.setStatus("Select a valid species before changing scale", "Target Details");
            return;
        }
        float current = PocketMorphGuiScreen.extractScaleValue(parsed.get().properties()).orElse(Float.valueOf(1.0f)).floatValue();
        float next = Math.max(0.1f, PocketMorphGuiScreen.roundToTenthStep(current + delta));
        String scaleIssue = PocketMorphConfig.validateRequestedScale(Float.valueOf(next), PocketMorphConfig.getEffectiveServerTransformations());
        if (scaleIssue != null) {
            this.setStatus("Scale blocked: " + scaleIssue, "Target Details");
            return;
        }
        String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "scale", PocketMorphGuiScreen.formatScaleValue(next));
        this.setTargetTextAndRefresh(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties), "Set scale=" + PocketMorphGuiScreen.formatScaleValue(next), "Target Details");
    }

    private void applyScaleSliderValue(double sliderValue) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            return;
        }
        float next = this.scaleFromSliderValue(sliderValue);
        String formatted = PocketMorphGuiScreen.formatScaleValue(next);
        String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "scale", formatted);
        String nextTarget = PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties);
        String currentTarget = this.targetField == null ? "" : this.targetField.method_1882();
        if (nextTarget.equals(currentTarget)) {
            return;
        }
        if (this.targetField != null) {
            this.targetField.method_1852(nextTarget);
        }
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852(formatted);
        }
        this.pendingScaleSliderRefresh = true;
        this.pendingScaleSliderTarget = nextTarget;
        this.lastObservedTargetText = nextTarget;
        // Rebuild the preview lines at most once every 350 ms while the slider moves.
        long now = System.currentTimeMillis();
        if (now >= this.nextScaleSliderPreviewRefreshMillis) {
            this.nextScaleSliderPreviewRefreshMillis = now + 350L;
            this.updateCachedPreviewLines();
        }
    }

    private void flushPendingScaleSliderRefresh() {
        if (!this.pendingScaleSliderRefresh) {
            return;
        }
        this.pendingScaleSliderRefresh = false;
        String target = this.targetField == null ? "" : this.targetField.method_1882();
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isPresent()) {
            float current = PocketMorphGuiScreen.extractScaleValue(parsed.get().properties()).orElse(Float.valueOf(1.0f)).floatValue();
            String scaleIssue = PocketMorphConfig.validateRequestedScale(Float.valueOf(current), PocketMorphConfig.getEffectiveServerTransformations());
            if (scaleIssue != null) {
                this.setStatus("Scale blocked: " + scaleIssue, "Scale");
                this.syncScaleSliderToProperties(parsed.get().properties());
                return;
            }
        }
        this.updateAvailabilityHint(true);
        this.updateCachedPreviewLines();
        this.updateButtonStates();
        this.lastObservedTargetText = target;
        this.pendingScaleSliderTarget = target;
        this.setStatus("Set scale=" + (this.scaleValueField == null ? "" : this.scaleValueField.method_1882()), "Scale");
    }

    private void syncScaleSliderToProperties(String properties) {
        if (this.scaleSlider != null) {
            this.scaleSlider.syncFromProperties(properties == null ? "" : properties);
        }
    }

    private float getScaleSliderMin() {
        return 0.1f;
    }

    private float getScaleSliderMax() {
        try {
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
            if (effective != null && Float.isFinite(effective.maxEntityScale)) {
                return Math.max(this.getScaleSliderMin(), effective.maxEntityScale);
            }
        } catch (Throwable throwable) {
        }
        return Math.max(this.getScaleSliderMin(), 4.0f);
    }

    private double sliderValueForScale(float scale) {
        float min = this.getScaleSliderMin();
        float max = this.getScaleSliderMax();
        if (max <= min) {
            return 0.0;
        }
        float clamped = Math.max(min, Math.min(max, scale));
        return Math.max(0.0, Math.min(1.0, (clamped - min) / (max - min)));
    }

    private float scaleFromSliderValue(double sliderValue) {
        float min = this.getScaleSliderMin();
        float max = this.getScaleSliderMax();
        double clamped = Math.max(0.0, Math.min(1.0, sliderValue));
        return Math.max(min, Math.min(max, PocketMorphGuiScreen.roundToTenthStep((float)(min + (max - min) * clamped))));
    }

    private void setScaleDefaultProperty() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            this.setStatus("Select a valid species before setting scale", "Target Details");
            return;
        }
        String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "scale", "1.0");
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852("1.0");
        }
        this.setTargetTextAndRefresh(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties), "Set scale=1.0", "Target Details");
    }

    private void clearSpeciesSearchDraft() {
        if (this.speciesSearchField != null) {
            this.speciesSearchField.method_1852("");
        }
        this.speciesResultStart = 0;
        this.updateSpeciesResults(true);
        this.setStatus("Cleared base Pok\u00e9mon search", "Species Search");
    }

    private void clearPreviewDraft() {
        if (this.targetField != null) {
            this.targetField.method_1852("");
        }
        if (this.speciesSearchField != null) {
            this.speciesSearchField.method_1852("");
        }
        if (this.formSearchField != null) {
            this.formSearchField.method_1852("");
        }
        this.speciesResultStart = 0;
        this.formResultStart = 0;
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852("1.0");
        }
        if (this.displayedLevelField != null) {
            this.displayedLevelField.method_1852("");
        }
        this.syncScaleSliderToProperties("");
        this.updateSpeciesResults(true);
        this.updateFormResults(true);
        this.updateAvailabilityHint(true);
        this.setStatus("Cleared preview draft", "Target Preview");
    }

    private void clearTargetProperties() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            this.setStatus("Select a valid species before clearing properties", "Target Details");
            return;
        }
        if (this.formSearchField != null) {
            this.formSearchField.method_1852("");
        }
        if (this.displayedLevelField != null) {
            this.displayedLevelField.method_1852("");
        }
        this.setTargetTextAndRefresh(parsed.get().species(), "Cleared target properties", "Target Details");
    }

    private void setTargetTextAndRefresh(String nextTarget, String status, String action) {
        this.pendingScaleSliderRefresh = false;
        this.pendingScaleSliderTarget = "";
        this.cancelPendingLivePreviewIconRefresh();
        if (this.targetField == null) {
            this.setStatus("Target field is unavailable", action);
            return;
        }
        String previousTarget = this.targetField.method_1882() == null ? "" : this.targetField.method_1882();
        String canonicalTarget = this.setCanonicalTargetText(nextTarget);
        boolean targetChanged = !canonicalTarget.equals(previousTarget);
        this.updateSpeciesResults(targetChanged);
        this.updateFormResults(targetChanged);
        this.updateAvailabilityHint(targetChanged);
        String refreshedProperties = this.parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse("");
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852(PocketMorphGuiScreen.describeScaleProperty(refreshedProperties));
        }
        if (this.displayedLevelField != null && !this.displayedLevelField.method_25370()) {
            this.displayedLevelField.method_1852(PocketMorphGuiScreen.describeLevelProperty(refreshedProperties));
        }
        this.syncScaleSliderToProperties(refreshedProperties);
        this.setStatus(status, action);
    }

    private static String joinSpeciesAndProperties(String species, String properties) {
        String safeSpecies = species == null ? "" : species.trim();
        String safeProperties = properties == null ? "" : properties.trim();
        if (safeProperties.isBlank()) {
            return safeSpecies;
        }
        return safeSpecies + " " + safeProperties;
    }

    private static String describeLevelProperty(String properties) {
        Optional<String> level = PocketMorphGuiScreen.extractPropertyValue(properties, "level");
        return level.orElse("");
    }

    private boolean applyDisplayedLevelFieldToTargetIfValid() {
        if (this.displayedLevelField == null || this.targetField == null) {
            return true;
        }
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            return true;
        }
        String raw = this.displayedLevelField.method_1882() == null ? "" : this.displayedLevelField.method_1882().trim();
        if (raw.isBlank()) {
            String nextProperties = PocketMorphGuiScreen.removeKeyedProperties(parsed.get().properties(), "level");
            this.setCanonicalTargetText(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties));
            return true;
        }
        try {
            int requested = Integer.parseInt(raw);
            if (requested < 1 || requested > 999) {
                this.setStatus("Displayed Level must be 1-999", "Displayed Level");
                return false;
            }
            String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "level", String.valueOf(requested));
            this.setCanonicalTargetText(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties));
            this.displayedLevelField.method_1852(String.valueOf(requested));
            return true;
        } catch (NumberFormatException ignored) {
            this.setStatus("Displayed Level must be numeric", "Displayed Level");
            return false;
        }
    }

    private static String summarizeProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return "none";
        }
        return properties.trim();
    }

    private static String summarizePreviewProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return "default";
        }
        String cleaned = PocketMorphGuiScreen.removeFormLikeProperties(properties);
        return cleaned == null || cleaned.isBlank() ? "default" : cleaned.trim();
    }

    private static boolean hasFormLikeProperty(String properties) {
        if (properties == null || properties.isBlank()) {
            return false;
        }
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq <= 0 || !PocketMorphGuiScreen.isFormLikePropertyKey(token.substring(0, eq))) continue;
            return true;
        }
        return false;
    }

    private static String removeFormLikeProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq > 0 && PocketMorphGuiScreen.isFormLikePropertyKey(token.substring(0, eq))) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static boolean isFormLikePropertyKey(String key) {
        if (key == null) {
            return false;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("form") || normalized.equals("aspect") || normalized.equals("aspects");
    }

    private static String describeFormLikeProperty(String properties) {
        Optional<String> form = PocketMorphGuiScreen.extractPropertyValue(properties, "form");
        if (form.isPresent()) {
            return form.get();
        }
        Optional<String> aspects = PocketMorphGuiScreen.extractPropertyValue(properties, "aspects");
        if (aspects.isPresent()) {
            return "aspects=" + aspects.get();
        }
        Optional<String> aspect = PocketMorphGuiScreen.extractPropertyValue(properties, "aspect");
        if (aspect.isPresent()) {
            return "aspect=" + aspect.get();
        }
        return "default";
    }

    private static boolean hasPropertyKey(String properties, String key) {
        return PocketMorphGuiScreen.extractPropertyValue(properties, key).isPresent();
    }

    private static Optional<String> extractPropertyValue(String properties, String key) {
        if (properties == null || properties.isBlank() || key == null || key.isBlank()) {
            return Optional.empty();
        }
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq <= 0 || eq >= token.length() - 1) continue;
            String tokenKey = token.substring(0, eq).trim();
            if (!tokenKey.equalsIgnoreCase(key)) continue;
            return Optional.of(token.substring(eq + 1).trim());
        }
        return Optional.empty();
    }

    private static String describeGenderProperty(String properties) {
        String gender = PocketMorphGuiScreen.detectGenderProperty(properties);
        if (gender.isBlank()) {
            return "Any";
        }
        return Character.toUpperCase(gender.charAt(0)) + gender.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String detectGenderProperty(String properties) {
        if (properties == null || properties.isBlank()) {
            return "";
        }
        // An explicit gender token or gender= key wins over a gender found inside aspects.
        String explicitGender = "";
        String aspectGender = "";
        for (String token : properties.trim().split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            String direct = PocketMorphGuiScreen.cleanGenderToken(lower);
            if (!direct.isBlank()) {
                explicitGender = direct;
                continue;
            }
            int eq = lower.indexOf(61);
            if (eq > 0 && lower.substring(0, eq).trim().equals("gender")) {
                String value = PocketMorphGuiScreen.cleanGenderToken(lower.substring(eq + 1).trim());
                if (value.isBlank()) continue;
                explicitGender = value;
                continue;
            }
            String fromAspect = PocketMorphGuiScreen.detectGenderFromAspectToken(token);
            if (fromAspect.isBlank()) continue;
            aspectGender = fromAspect;
        }
        return !explicitGender.isBlank() ? explicitGender : aspectGender;
    }

    private static String normalizeTargetGenderAppearance(String target) {
        if (target == null || target.isBlank()) {
            return "";
        }
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(target);
        if (parsed.isEmpty()) {
            return target.trim();
        }
        String normalizedProperties = PocketMorphGuiScreen.canonicalizeGenderAppearanceProperties(parsed.get().properties());
        return PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), normalizedProperties);
    }

    private String setCanonicalTargetText(String nextTarget) {
        String canonicalTarget = PocketMorphGuiScreen.normalizeTargetGenderAppearance(nextTarget);
        if (this.targetField != null) {
            this.targetField.method_1852(canonicalTarget);
        }
        return canonicalTarget;
    }

    private static String canonicalizeGenderAppearanceProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return "";
        }
        String gender = PocketMorphGuiScreen.detectGenderProperty(properties);
        String stripped = PocketMorphGuiScreen.removeGenderAppearanceProperties(properties);
        if (gender.isBlank()) {
            return stripped == null ? "" : stripped.trim();
        }
        return PocketMorphGuiScreen.appendStandaloneProperty(stripped, gender);
    }

    private static String detectGenderFromAspectToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }
        int eq = token.indexOf(61);
        if (eq <= 0 || eq >= token.length() - 1) {
            return "";
        }
        String key = token.substring(0, eq).trim();
        if (!key.equalsIgnoreCase("aspect") && !key.equalsIgnoreCase("aspects")) {
            return "";
        }
        String found = "";
        for (String part : token.substring(eq + 1).split(",")) {
            String gender = PocketMorphGuiScreen.cleanGenderToken(part);
            if (gender.isBlank()) continue;
            found = gender;
        }
        return found;
    }

    private static String removeGenderProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.equals("male") || lower.equals("female") || lower.equals("genderless")) continue;
            int eq = lower.indexOf(61);
            if (eq > 0 && lower.substring(0, eq).trim().equals("gender")) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static String removeGenderAppearanceProperties(String properties) {
        String stripped = PocketMorphGuiScreen.removeGenderProperties(properties);
        if (stripped == null || stripped.isBlank()) {
            return stripped == null ? "" : stripped.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : stripped.trim().split("\\s+")) {
            String cleaned = PocketMorphGuiScreen.stripGenderValuesFromAspectToken(token);
            if (cleaned == null || cleaned.isBlank()) continue;
            rebuilt.add(cleaned);
        }
        return String.join(" ", rebuilt);
    }

    private static String stripGenderValuesFromAspectToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }
        int eq = token.indexOf(61);
        if (eq <= 0 || eq >= token.length() - 1) {
            return token.trim();
        }
        String key = token.substring(0, eq).trim();
        if (!key.equalsIgnoreCase("aspect") && !key.equalsIgnoreCase("aspects")) {
            return token.trim();
        }
        String value = token.substring(eq + 1).trim();
        if (value.isBlank()) {
            return "";
        }
        ArrayList<String> kept = new ArrayList<String>();
        for (String part : value.split(",")) {
            String aspect = part == null ? "" : part.trim();
            if (aspect.isBlank() || PocketMorphGuiScreen.isGenderAspectToken(aspect)) continue;
            kept.add(aspect);
        }
        if (kept.isEmpty()) {
            return "";
        }
        return key + "=" + String.join(",", kept);
    }

    private static boolean isGenderAspectToken(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        if (!PocketMorphGuiScreen.cleanGenderToken(normalized).isBlank()) {
            return true;
        }
        normalized = normalized.replace('_', '-');
        return normalized.equals("gender-male") || normalized.equals("gender-female") || normalized.equals("gender-genderless");
    }

    private static String cleanGenderToken(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("gender=")) {
            normalized = normalized.substring("gender=".length()).trim();
        }
        // Strip surrounding quotes, brackets and a trailing semicolon.
        while (!normalized.isEmpty() && (normalized.charAt(0) == '\'' || normalized.charAt(0) == '\"' || normalized.charAt(0) == '[' || normalized.charAt(0) == '(')) {
            normalized = normalized.substring(1).trim();
        }
        while (!normalized.isEmpty()) {
            char last = normalized.charAt(normalized.length() - 1);
            if (last != '\'' && last != '\"' && last != ']' && last != ')' && last != ';') break;
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        if (normalized.equals("m")) {
            return "male";
        }
        if (normalized.equals("f")) {
            return "female";
        }
        if (normalized.equals("none") || normalized.equals("neutral") || normalized.equals("unknown")) {
            return "genderless";
        }
        if (normalized.equals("male") || normalized.equals("female") || normalized.equals("genderless")) {
            return normalized;
        }
        return "";
    }

    private static String describeScaleProperty(String properties) {
        return PocketMorphGuiScreen.extractScaleValue(properties).map(PocketMorphGuiScreen::formatScaleValue).orElse("1.0");
    }

    private static Optional<Float> extractScaleValue(String properties) {
        Optional<String> raw = PocketMorphGuiScreen.extractPropertyValue(properties, "scale");
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        try {
            float parsed = Float.parseFloat(raw.get());
            return Float.isFinite(parsed) ? Optional.of(Float.valueOf(parsed)) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static float roundToTenthStep(float value) {
        return Math.round(value * 10.0f) / 10.0f;
    }

    private static String formatScaleValue(float value) {
        float rounded = Math.round(value * 100.0f) / 100.0f;
        if (Math.abs(rounded - Math.round(rounded)) < 1.0E-4f) {
            return String.format(Locale.ROOT, "%.1f", Float.valueOf(rounded));
        }
        if (Math.abs(rounded * 2.0f - Math.round(rounded * 2.0f)) < 1.0E-4f) {
            return String.format(Locale.ROOT, "%.1f", Float.valueOf(rounded));
        }
        return String.format(Locale.ROOT, "%.2f", Float.valueOf(rounded)).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static boolean hasStandaloneProperty(String properties, String property) {
        if (properties == null || properties.isBlank() || property == null || property.isBlank()) {
            return false;
        }
        for (String token : properties.trim().split("\\s+")) {
            if (!token.equalsIgnoreCase(property)) continue;
            return true;
        }
        return false;
    }

    private static String appendStandaloneProperty(String properties, String property) {
        if (property == null || property.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        String safeProperties = properties == null ? "" : properties.trim();
        if (PocketMorphGuiScreen.hasStandaloneProperty(safeProperties, property)) {
            return safeProperties;
        }
        return safeProperties.isBlank() ? property : safeProperties + " " + property;
    }

    private static String removeStandaloneProperty(String properties, String property) {
        if (properties == null || properties.isBlank() || property == null || property.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            if (token.equalsIgnoreCase(property)) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static String removeKeyedProperties(String properties, String key) {
        if (properties == null || properties.isBlank() || key == null || key.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq > 0 && token.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static String replaceOrAddKeyedProperty(String properties, String key, String value) {
        if (key == null || key.isBlank() || value == null || value.isBlank()) return properties == null ? "" : properties.trim();
        String normalizedKey = key.trim();
        String newToken = normalizedKey.toLowerCase(Locale.ROOT) + "=" + value.trim();
        if (properties == null || properties.isBlank()) return newToken;

        List<String> parts = new ArrayList<>();
        boolean replaced = false;
        for (String part : properties.trim().split("\\s+")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                String existingKey = part.substring(0, equals).trim();
                if (existingKey.equalsIgnoreCase(key)) {
                    if (!replaced) {
                        parts.add(newToken);
                        replaced = true;
                    }
                    continue;
                }
            }
            parts.add(part);
        }
        if (!replaced) parts.add(newToken);
        return String.join(" ", parts);
    }

    private static boolean looksLikePropertyToken(String value) {
        if (value == null || value.isBlank()) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("=")
            || lower.equals("shiny")
            || lower.equals("male")
            || lower.equals("female")
            || lower.equals("genderless")
            || lower.startsWith("scale")
            || lower.startsWith("cosmetic")
            || lower.startsWith("aspect");
    }

    private List<String> loadSpeciesNamesForBrowser() {
        List<String> cached = cachedSpeciesNamesForBrowser;
        if (cached != null) return cached;

        try {
            List<String> names = new ArrayList<>(CobblemonSpeciesResolver.listKnownSpeciesNamesForGui());
            names.removeIf(value -> value == null || value.isBlank());
            names.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));
            List<String> immutable = Collections.unmodifiableList(names);
            cachedSpeciesNamesForBrowser = immutable;
            return immutable;
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] GUI species browser cache unavailable: {}", "PocketMorph", t.toString());
            return List.of();
        }
    }

    private static String normalizeSearch(String input) {
        if (input == null) return "";
        String cleaned = input.trim().toLowerCase(Locale.ROOT);
        int namespace = cleaned.indexOf(':');
        if (namespace >= 0 && namespace + 1 < cleaned.length()) {
            cleaned = cleaned.substring(namespace + 1);
        }
        return cleaned.replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("'", "")
            .replace("’", "")
            .replace(".", "");
    }

    private void setActive(class_339 widget, boolean active) {
        if (widget != null) widget.field_22763 = active;
    }

    private void refreshFavoriteLivePreviewStateIfNeeded() {
        String targetText = targetField == null ? "" : targetField.method_1882();
        String nicknameText = readNicknameFieldForTransform();
        String finalizedKey = lastFinalizedFavoriteKey == null ? "" : lastFinalizedFavoriteKey;
        int revision = favoriteCacheRevision;

        if (revision == lastObservedFavoriteLivePreviewRevision
            && Objects.equals(targetText, lastObservedFavoriteLivePreviewTarget)
            && Objects.equals(nicknameText, lastObservedFavoriteLivePreviewNickname)
            && Objects.equals(finalizedKey, lastObservedFavoriteLivePreviewFinalizedKey)) {
            return;
        }

        lastObservedFavoriteLivePreviewRevision = revision;
        lastObservedFavoriteLivePreviewTarget = targetText;
        lastObservedFavoriteLivePreviewNickname = nicknameText;
        lastObservedFavoriteLivePreviewFinalizedKey = finalizedKey;

        if (finalizedKey.isBlank() || targetField == null) {
            cachedCanFavoriteCurrentTarget = false;
            cachedCurrentTargetFavorited = false;
            return;
        }

        String canonicalCurrentTarget = canonicalizeCurrentTargetText(targetText);
        String currentKey = favoriteKeyFromCanonical(canonicalCurrentTarget, nicknameText);
        cachedCanFavoriteCurrentTarget = !currentKey.isBlank() && currentKey.equals(finalizedKey);
        cachedCurrentTargetFavorited = cachedCanFavoriteCurrentTarget && favoriteTargetKeySet != null && favoriteTargetKeySet.contains(finalizedKey);
    }

    private String canonicalizeCurrentTargetText(String targetText) {
        if (targetText == null || targetText.isBlank()) return "";
        if (targetField != null && targetText.equals(targetField.method_1882())) {
            Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
            if (parsed.isPresent()) {
                return joinSpeciesAndProperties(
                    parsed.get().species(),
                    canonicalizeGenderAppearanceProperties(parsed.get().properties())
                );
            }
        }
        return normalizeTargetGenderAppearance(targetText);
    }

    private static String favoriteKeyFromCanonical(String canonicalTarget, String nickname) {
        String cleanTarget = canonicalTarget == null ? "" : canonicalTarget.trim();
        if (cleanTarget.isBlank()) return "";
        return cleanTarget.toLowerCase(Locale.ROOT) + "|" + (nickname == null ? "" : nickname.trim().toLowerCase(Locale.ROOT));
    }

    private void drawFavoriteLivePreviewButton(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        int size = getPreviewIconSize();
        int x = getFavoriteLivePreviewButtonX(previewBoxX, previewBoxY, previewBoxW, previewBoxH);
        int y = getFavoriteLivePreviewButtonY(previewBoxX, previewBoxY, previewBoxW, previewBoxH);
        refreshFavoriteLivePreviewStateIfNeeded();
        boolean enabled = cachedCanFavoriteCurrentTarget;
        boolean favored = enabled && cachedCurrentTargetFavorited;
        drawLivePreviewIconButton(context, x, y, size, favored ? "★" : "☆", favored, enabled, favored ? 0xFFFFD86B : 0xFFC9B8F8);
    }

    private int getFavoriteLivePreviewButtonX(int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        int size = getPreviewIconSize();
        int gap = scaled(6);
        int shinyX = previewBoxX + previewBoxW - size - scaled(8);
        int genderX = shinyX - size - gap;
        int scaleX = genderX - size - gap;
        return Math.max(previewBoxX + scaled(8), scaleX);
    }

    private int getFavoriteLivePreviewButtonY(int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        return previewBoxY + scaled(8);
    }

    private boolean isMouseOverFavoriteLivePreviewButton(double mouseX, double mouseY) {
        int px = getPreviewX() + scaled(12);
        int py = getPreviewY() + scaled(12);
        int pw = Math.max(160, getPreviewW() - scaled(24));
        int ph = Math.max(110, Math.max(getPreviewH(), sectionFormsY - scaled(10) - getPreviewY()) - scaled(24));
        int size = getPreviewIconSize();
        int x = getFavoriteLivePreviewButtonX(px, py, pw, ph);
        int y = getFavoriteLivePreviewButtonY(px, py, pw, ph);
        return mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;
    }

    private boolean canFavoriteCurrentFinalizedTarget() {
        refreshFavoriteLivePreviewStateIfNeeded();
        return cachedCanFavoriteCurrentTarget;
    }

    private void toggleFavoriteForFinalizedTarget() {
        if (!canFavoriteCurrentFinalizedTarget()) {
            setStatus("Press Transform first.", "Favorites");
            return;
        }
        FavoriteTransform entry = new FavoriteTransform(lastFinalizedFavoriteTarget.trim(), lastFinalizedFavoriteNickname == null ? "" : lastFinalizedFavoriteNickname.trim());
        if (isFavoriteTarget(entry.target(), entry.nickname())) {
            removeFavoriteTarget(entry.target(), entry.nickname());
            setStatus("Favorite removed.", "Favorites");
        } else {
            addFavoriteTarget(entry);
            setStatus("Favorite saved.", "Favorites");
        }
        saveFavoriteTransforms(favoriteTransforms);
        updateButtonStates();
    }

    private void drawFavoriteCornerBadge(class_332 context, int x, int y, int w) {
        final long badgeStart = PerfDebugProfiler.begin();
        int s = scaled(30);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 800.0F);
        try {
            // Triangular corner badge: each row one pixel shorter than the one above.
            for (int i = 0; i < s; i++) {
                context.method_25294(x, y + i, x + Math.max(1, s - i), y + i + 1, 0xF0A45CFF);
            }
            context.method_27535(field_22793, class_2561.method_43470("★"), x + scaled(3), y + scaled(2), 0xFFFFF0A0);
        } finally {
            context.method_51448().method_22909();
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FAVORITE_BADGES, badgeStart);
        }
    }

    private void drawFavoritesTabContent(class_332 context) {
        final long favoritesTabStart = PerfDebugProfiler.begin();
        try {
            int x = getRightPanelX() + scaled(16);
        int y = getWorkspaceCardsY();
        int w = getFormCardWidth();
        int h = getFormCardHeight();
        List<CachedFavoriteTransform> entries = getCachedFavoriteTransforms();
        if (entries.isEmpty()) {
            drawWrappedPanelHint(context, getRightPanelX() + scaled(22), getWorkspaceCardsY() + scaled(14),
                getWorkspaceInnerWidth() - scaled(44),
                "Transform first, then use the ★ button in Live Preview to save favorites.", 3);
            return;
        }
        int total = entries.size();
        clampFavoriteResultStart();
        int visible = Math.min(FAVORITE_VISIBLE_COUNT, Math.max(0, total - favoriteResultStart));
        int clipX1 = getFormCardX(0) - scaled(4);
        int clipY1 = y - scaled(6);
        int clipX2 = Math.min(getRightPanelX() + getPreviewW() - scaled(22), getFormCardX(0) + getFavoriteGridWidth() + scaled(4));
        int clipY2 = getFavoriteCardsBottomY() + scaled(6);
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        try {
            for (int i = 0; i < visible; i++) {
                int index = favoriteResultStart + i;
                if (index >= total) break;

                CachedFavoriteTransform fav = entries.get(index);
                int cx = getFavoriteCardX(i);
                int cy = getFavoriteCardY(i);
                drawVirtualCard(context, cx, cy, w, h, false, false);
                drawFavoriteCardContent(context, fav, cx, cy, w, h);
            }
        } finally {
            context.method_44380();
        }
        int from = Math.min(total, favoriteResultStart + 1);
        int to = Math.min(total, favoriteResultStart + FAVORITE_VISIBLE_COUNT);
        drawTextClippedToWidth(context, "Favorites: " + from + "-" + to + " of " + total, x, getFavoriteCardsBottomY() + scaled(10), getWorkspaceInnerWidth(), 0xA8B8D8);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FAVORITES_TAB, favoritesTabStart);
        }
    }

    private void drawFavoriteCardContent(class_332 context, CachedFavoriteTransform cached, int x, int y, int w, int h) {
        final long favoriteCardStart = PerfDebugProfiler.begin();
        try {
            if (cached == null) return;
        String species = cached.species() == null ? "" : cached.species();
        String properties = cached.properties() == null ? "" : cached.properties();
        int labelH = scaled(14);
        boolean drawn = !species.isBlank() && PocketMorphSelectorSpriteRenderer.drawOrQueue(context, species, properties,
            x + scaled(4), y, Math.max(36, w - scaled(8)), Math.max(36, h - labelH + scaled(5)), true);
        if (!drawn) drawSelectorSpritePlaceholder(context, x + scaled(4), y, Math.max(36, w - scaled(8)), Math.max(36, h - labelH + scaled(5)), "★");
        drawBottomCardText(context, cached.displayName(), x + scaled(3), y + h - labelH, w - scaled(24), labelH, 0xFFFFFF);
        drawFavoriteCornerBadge(context, x, y, w);
        drawSmallRemoveButton(context, getFavoriteRemoveButtonX(x, w), getFavoriteRemoveButtonY(y), getFavoriteRemoveButtonSize());
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FAVORITE_CARDS, favoriteCardStart);
        }
    }

    private void drawSmallRemoveButton(class_332 context, int x, int y, int s) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 810.0F);
        try {
            context.method_25294(x, y, x + s, y + s, 0xF0A01828);
            drawOutline(context, x, y, s, s, 0xFFFFD0D8);
            int textY = y + Math.max(1, (s - field_22793.field_2000) / 2);
            context.method_27534(field_22793, class_2561.method_43470("×"), x + s / 2, textY, 0xFFFFFFFF);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private int getFavoriteRemoveButtonSize() {
        return scaled(16);
    }

    private int getFavoriteRemoveButtonX(int cardX, int cardW) {
        int s = getFavoriteRemoveButtonSize();
        return cardX + cardW - s - scaled(3);
    }

    private int getFavoriteRemoveButtonY(int cardY) {
        return cardY + scaled(3);
    }

    private String favoriteDisplayName(FavoriteTransform fav) {
        if (fav == null || fav.target() == null || fav.target().isBlank()) return "Favorite";
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(fav.target());
        if (parsed.isEmpty()) return fav.target();
        String form = describeFormLikeProperty(parsed.get().properties());
        String label = parsed.get().species();
        if (!form.equalsIgnoreCase("Default") && !form.isBlank()) label += " / " + form;
        return label;
    }

    private void drawRandomTabContent(class_332 context) {
        final long randomTabStart = PerfDebugProfiler.begin();
        try {
            int x = getRightPanelX() + scaled(18);
        int y = getWorkspaceCardsY() - scaled(12);
        int lineH = scaled(22);
        int boxW = getWorkspaceInnerWidth();

        int buttonW = scaled(116);
        int buttonX = x;
        int buttonY = y;
        int toggleX = x;
        int firstToggleY = buttonY + getButtonHeight() + scaled(12);

        drawVirtualActionButton(context, buttonX, buttonY, buttonW, getButtonHeight(), "Randomize", true);
        drawRandomToggle(context, toggleX, firstToggleY, "Forms", randomIncludeForm);
        drawRandomToggle(context, toggleX, firstToggleY + lineH, "Shiny", randomIncludeShiny);
        drawRandomToggle(context, toggleX, firstToggleY + lineH * 2, "Gender", randomIncludeGender);
        drawRandomToggle(context, toggleX, firstToggleY + lineH * 3, "Scale", randomIncludeScale);

        int infoX = x + scaled(164);
        int infoY = buttonY + scaled(1);
        int infoW = Math.max(scaled(220), x + boxW - infoX - scaled(16));
        int infoH = Math.max(scaled(72), getFormCardHeight() - scaled(12));
        context.method_25294(infoX - scaled(6), infoY - scaled(4), infoX + infoW + scaled(6), infoY + infoH, 0x50061020);
        drawOutline(context, infoX - scaled(6), infoY - scaled(4), infoW + scaled(12), infoH + scaled(4), 0x506FC8FF);
        drawWrappedText(context, "Uses visible/allowed species and existing server-side validation rules.", infoX, infoY, infoW, 4, 0x9AACD0);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_RANDOM_TAB, randomTabStart);
        }
    }

    private void drawRandomToggle(class_332 context, int x, int y, String label, boolean checked) {
        int box = scaled(14);
        context.method_25294(x, y, x + box, y + box, checked ? 0xC05E31B8 : 0x90203044);
        drawOutline(context, x, y, box, box, checked ? 0xFFD18BFF : 0x907A8EB8);
        if (checked) {
            context.method_27535(field_22793, class_2561.method_43470("✓"), x + scaled(3), y - scaled(1), 0xFFFFFF);
        }
        context.method_27535(field_22793, class_2561.method_43470(label), x + box + scaled(8), y + scaled(2), 0xDCEBFF);
    }

    private void drawVirtualActionButton(class_332 context, int x, int y, int w, int h, String label, boolean active) {
        context.method_25294(x, y, x + w, y + h, active ? 0xB0354D76 : 0x80505050);
        drawOutline(context, x, y, w, h, active ? 0xC063C8FF : 0x80807F80);
        context.method_27534(field_22793, class_2561.method_43470(label), x + w / 2, y + Math.max(5, (h - 8) / 2), active ? 0xFFFFFF : 0xA0A0A0);
    }

    private boolean handleFavoriteRandomTabClick(double mouseX, double mouseY) {
        if (activeTab == GuiTab.FAVORITES) return handleFavoritesTabClick(mouseX, mouseY);
        if (activeTab == GuiTab.RANDOM) return handleRandomTabClick(mouseX, mouseY);
        return false;
    }

    private boolean handleFavoritesTabClick(double mouseX, double mouseY) {
        List<CachedFavoriteTransform> entries = getCachedFavoriteTransforms();
        if (entries.isEmpty()) return false;
        clampFavoriteResultStart();
        int w = getFormCardWidth();
        int h = getFormCardHeight();
        int visible = Math.min(FAVORITE_VISIBLE_COUNT, Math.max(0, entries.size() - favoriteResultStart));
        for (int i = 0; i < visible; i++) {
            int index = favoriteResultStart + i;
            if (index >= entries.size()) break;

            int x = getFavoriteCardX(i);
            int y = getFavoriteCardY(i);

            int removeSize = getFavoriteRemoveButtonSize();
            int removeX = getFavoriteRemoveButtonX(x, w);
            int removeY = getFavoriteRemoveButtonY(y);
            if (mouseX >= removeX && mouseX <= removeX + removeSize && mouseY >= removeY && mouseY <= removeY + removeSize) {
                FavoriteTransform removed = entries.get(index).favorite();
                removeFavoriteTarget(removed.target(), removed.nickname());
                saveFavoriteTransforms(favoriteTransforms);
                setStatus("Favorite removed.", "Favorites");
                return true;
            }
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                loadFavoriteTarget(entries.get(index).favorite());
                return true;
            }
        }
        return false;
    }

    private void loadFavoriteTarget(FavoriteTransform fav) {
        if (fav == null || fav.target() == null || fav.target().isBlank() || targetField == null) return;
        setCanonicalTargetText(fav.target());
        if (nicknameField != null) nicknameField.method_1852(fav.nickname() == null ? "" : fav.nickname());
        if (formSearchField != null) formSearchField.method_1852("");
        updateSpeciesResults(true);
        updateFormResults(true);
        updateAvailabilityHint(true);
        updateCachedPreviewLines();
        updateButtonStates();
        setStatus("Favorite loaded.", "Favorites");
    }

    private boolean handleRandomTabClick(double mouseX, double mouseY) {
        int x = getRightPanelX() + scaled(18);
        int y = getWorkspaceCardsY() - scaled(12);
        int lineH = scaled(22);
        int buttonW = scaled(116);
        int buttonX = x;
        int buttonY = y;
        int firstToggleY = buttonY + getButtonHeight() + scaled(12);

        for (int i = 0; i < 4; i++) {
            int ty = firstToggleY + lineH * i;
            if (mouseX >= x && mouseX <= x + scaled(140) && mouseY >= ty - scaled(2) && mouseY <= ty + lineH) {
                if (i == 0) randomIncludeForm = !randomIncludeForm;
                if (i == 1) randomIncludeShiny = !randomIncludeShiny;
                if (i == 2) randomIncludeGender = !randomIncludeGender;
                if (i == 3) randomIncludeScale = !randomIncludeScale;
                setStatus("Updated random options", "Random");
                return true;
            }
        }
        if (mouseX >= buttonX && mouseX <= buttonX + buttonW && mouseY >= buttonY && mouseY <= buttonY + getButtonHeight()) {
            rollRandomTarget();
            return true;
        }
        return false;
    }

    private void rollRandomTarget() {
        List<SpeciesSearchResult> pool = computeSpeciesMatches("");
        if (pool == null || pool.isEmpty()) {
            setStatus("No available species to randomize", "Random");
            return;
        }

        SpeciesSearchResult chosen = pool.get(GUI_RANDOM.nextInt(pool.size()));
        String species = chosen.species();
        String properties = "";

        if (randomIncludeForm) {
            List<String> forms = getRandomAllowedForms(species);
            if (!forms.isEmpty()) {
                String form = forms.get(GUI_RANDOM.nextInt(forms.size()));
                if (!isDefaultFormSelection(form)) {
                    properties = replaceOrAddFormProperty(properties, form);
                }
            }
        }

        if (randomIncludeShiny && GUI_RANDOM.nextBoolean()) {
            String shinyProps = appendStandaloneProperty(properties, "shiny");
            if (canUseSpeciesPropertiesLocally(species, shinyProps)) {
                properties = shinyProps;
            }
        }

        if (randomIncludeGender && GUI_RANDOM.nextBoolean()) {
            List<String> allowed = CobblemonPropertiesResolver.allowedGenderTokens(species, properties);
            List<String> usable = new ArrayList<>();
            for (String token : allowed) {
                String clean = cleanGenderToken(token);
                if (!clean.isBlank()) {
                    usable.add(clean);
                }
            }
            if (!usable.isEmpty()) {
                properties = appendStandaloneProperty(removeGenderAppearanceProperties(properties), usable.get(GUI_RANDOM.nextInt(usable.size())));
            }
        }

        if (randomIncludeScale && GUI_RANDOM.nextBoolean()) {
            String scale = randomValidScaleValue();
            if (!scale.isBlank()) {
                properties = replaceOrAddKeyedProperty(properties, "scale", scale);
            }
        }

        String target = joinSpeciesAndProperties(species, properties);
        setCanonicalTargetText(target);

        if (speciesSearchField != null) {
            speciesSearchField.method_1852("");
        }
        if (formSearchField != null) {
            formSearchField.method_1852("");
        }

        updateSpeciesResults(true);
        updateFormResults(true);
        updateAvailabilityHint(true);
        updateCachedPreviewLines();
        updateButtonStates();
        setStatus("Random target selected.", "Random");
    }

    private List<String> getRandomAllowedForms(String species) {
        List<String> out = new ArrayList<>();
        out.add("Default");
        for (String form : getCachedFormNamesForSpecies(species)) {
            if (form == null || form.isBlank() || isDefaultFormSelection(form)) {
                continue;
            }
            FormLockState lock = resolveFormLockState(species, form, false);
            if (!lock.locked()) {
                out.add(form);
            }
        }
        return out;
    }


    private boolean canUseSpeciesPropertiesLocally(String species, String properties) {
        try {
            boolean creativeBypass = this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1724.method_7337();
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
            CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, properties == null ? "" : properties, effective, creativeBypass);
            if (gate.allowed()) return true;
            // A species that is merely unavailable locally is still accepted; the server decides.
            String detail = gate.detail() == null ? "" : gate.detail().toLowerCase(java.util.Locale.ROOT);
            return detail.contains("unavailable");
        } catch (Throwable ignored) {
            return true;
        }
    }

    private String randomValidScaleValue() {
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        float min = getScaleSliderMin();
        float max = getScaleSliderMax();
        // Scale candidates are tried in steps of 0.1 between the slider bounds.
        int minStep = Math.max(1, (int) Math.ceil((min * 10.0f) - 0.0001f));
        int maxStep = Math.max(minStep, (int) Math.floor((max * 10.0f) + 0.0001f));
        List<String> valid = new ArrayList<>();
        for (int step = minStep; step <= maxStep; step++) {
            float candidate = step / 10.0f;
            String issue = PocketMorphConfig.validateRequestedScale(candidate, effective);
            if (issue == null) valid.add(formatScaleValue(candidate));
        }
        if (valid.isEmpty()) return "";
        return valid.get(GUI_RANDOM.nextInt(valid.size()));
    }


    private boolean isActiveBaseFavoritesFilter() {
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        return filter == SpeciesCapabilityFilter.FAVORITES;
    }

    private FavoriteTransform firstFavoriteForSpecies(String species) {
        String speciesKey = normalizeSearch(species);
        if (speciesKey.isBlank()) return null;
        for (CachedFavoriteTransform cached : getCachedFavoriteTransforms()) {
            if (cached != null && normalizeSearch(cached.species()).equals(speciesKey)) {
                return cached.favorite();
            }
        }
        return null;
    }


    private boolean hasFavoriteForSpecies(String species) {
        String speciesKey = normalizeSearch(species);
        return !speciesKey.isBlank() && favoriteSpeciesKeySet != null && favoriteSpeciesKeySet.contains(speciesKey);
    }

    private boolean hasFavoriteForForm(String species, FormSearchResult result) {
        if (species == null || result == null) return false;
        String speciesKey = normalizeSearch(species);
        String formKey = result.defaultForm() ? "" : normalizeSearch(result.form());
        return favoriteSpeciesFormKeySet != null && favoriteSpeciesFormKeySet.contains(favoriteSpeciesFormKey(speciesKey, formKey));
    }

    private boolean isFavoriteTarget(String target, String nickname) {
        String key = favoriteKey(target, nickname);
        return !key.isBlank() && favoriteTargetKeySet != null && favoriteTargetKeySet.contains(key);
    }

    private void addFavoriteTarget(FavoriteTransform entry) {
        if (entry == null || entry.target() == null || entry.target().isBlank()) return;
        List<FavoriteTransform> list = new ArrayList<>(this.favoriteTransforms == null ? List.of() : this.favoriteTransforms);
        String key = favoriteKey(entry.target(), entry.nickname());
        list.removeIf(fav -> favoriteKey(fav.target(), fav.nickname()).equals(key));
        list.add(0, entry);
        while (list.size() > FAVORITE_MAX_COUNT) {
            list.remove(list.size() - 1);
        }
        this.favoriteTransforms = java.util.Collections.unmodifiableList(list);
        rebuildFavoriteIndexes();
    }

    private void removeFavoriteTarget(String target, String nickname) {
        String key = favoriteKey(target, nickname);
        List<FavoriteTransform> list = new ArrayList<>(this.favoriteTransforms == null ? List.of() : this.favoriteTransforms);
        list.removeIf(fav -> favoriteKey(fav.target(), fav.nickname()).equals(key));
        this.favoriteTransforms = java.util.Collections.unmodifiableList(list);
        rebuildFavoriteIndexes();
    }

    private List<CachedFavoriteTransform> getCachedFavoriteTransforms() {
        if (this.cachedFavoriteTransforms == null) {
            rebuildFavoriteIndexes();
        }
        return this.cachedFavoriteTransforms == null ? List.of() : this.cachedFavoriteTransforms;
    }

    private void rebuildFavoriteIndexes() {
        List<FavoriteTransform> source = this.favoriteTransforms == null ? List.of() : this.favoriteTransforms;
        java.util.Set<String> targetKeys = new java.util.HashSet<>();
        java.util.Set<String> speciesKeys = new java.util.HashSet<>();
        java.util.Set<String> speciesFormKeys = new java.util.HashSet<>();
        List<CachedFavoriteTransform> cached = new ArrayList<>();
        for (FavoriteTransform fav : source) {
            if (fav == null || fav.target() == null || fav.target().isBlank()) continue;
            String targetKey = favoriteKey(fav.target(), fav.nickname());
            if (!targetKey.isBlank()) targetKeys.add(targetKey);

            String species = "";
            String properties = "";
            String displayName = fav.target();
            java.util.Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(fav.target());
            if (parsed.isPresent()) {
                species = parsed.get().species();
                properties = parsed.get().properties();
                String speciesKey = normalizeSearch(species);
                String formKey = normalizeSearch(extractFormFilter(properties));
                if (!speciesKey.isBlank()) {
                    speciesKeys.add(speciesKey);
                    speciesFormKeys.add(favoriteSpeciesFormKey(speciesKey, formKey));
                }
                String form = describeFormLikeProperty(properties);
                displayName = species;
                if (!form.equalsIgnoreCase("Default") && !form.isBlank()) displayName += " / " + form;
            }
            cached.add(new CachedFavoriteTransform(fav, species, properties, displayName));
        }
        this.favoriteTargetKeySet = java.util.Collections.unmodifiableSet(targetKeys);
        this.favoriteSpeciesKeySet = java.util.Collections.unmodifiableSet(speciesKeys);
        this.favoriteSpeciesFormKeySet = java.util.Collections.unmodifiableSet(speciesFormKeys);
        this.cachedFavoriteTransforms = java.util.Collections.unmodifiableList(cached);
        this.favoriteCacheRevision++;
        clampFavoriteResultStart();
    }

    private static String favoriteSpeciesFormKey(String speciesKey, String formKey) {
        return (speciesKey == null ? "" : speciesKey) + "|" + (formKey == null ? "" : formKey);
    }

    private static String favoriteKey(String target, String nickname) {
        String cleanTarget = normalizeTargetGenderAppearance(target == null ? "" : target.trim());
        if (cleanTarget.isBlank()) return "";
        return cleanTarget.toLowerCase(java.util.Locale.ROOT) + "|" + (nickname == null ? "" : nickname.trim().toLowerCase(java.util.Locale.ROOT));
    }

    private static Path favoritesFilePath() {
        try {
            return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("pocketmorph_favorites.txt");
        } catch (Throwable ignored) {
            return java.nio.file.Path.of("pocketmorph_favorites.txt");
        }
    }

    // Each line holds the Base64 target and, after a tab, the Base64 nickname.
    private static List<FavoriteTransform> loadFavoriteTransforms() {
        Path path = favoritesFilePath();
        if (!java.nio.file.Files.exists(path)) return List.of();
        try {
            List<FavoriteTransform> out = new ArrayList<>();
            for (String line : java.nio.file.Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank()) continue;
                String[] parts = line.split("\\t", 2);
                String target = decodeFavoritePart(parts[0]);
                String nickname = parts.length > 1 ? decodeFavoritePart(parts[1]) : "";
                if (!target.isBlank()) out.add(new FavoriteTransform(target, nickname));
            }
            return java.util.Collections.unmodifiableList(out);
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] Could not load GUI favorites: {}", "PocketMorph", t.toString());
            return List.of();
        }
    }

    private static void saveFavoriteTransforms(List<FavoriteTransform> favorites) {
        try {
            Path path = favoritesFilePath();
            if (path.getParent() != null) java.nio.file.Files.createDirectories(path.getParent());
            List<String> lines = new ArrayList<>();
            if (favorites != null) {
                for (FavoriteTransform fav : favorites) {
                    if (fav == null || fav.target() == null || fav.target().isBlank()) continue;
                    lines.add(encodeFavoritePart(fav.target()) + "\t" + encodeFavoritePart(fav.nickname() == null ? "" : fav.nickname()));
                }
            }
            java.nio.file.Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] Could not save GUI favorites: {}", "PocketMorph", t.toString());
        }
    }

    private static String encodeFavoritePart(String value) {
        return Base64.getEncoder().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeFavoritePart(String value) {
        try {
            return new String(Base64.getDecoder().decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private boolean isMouseOverSpeciesCards(double mouseX, double mouseY) {
        int x1 = getLeftPanelX() + scaled(12);
        int x2 = getLeftPanelX() + getLeftPanelWidth() - scaled(18);
        int y1 = this.sectionBrowserY;
        int y2 = y1 + (Math.max(1, 4) * (getSpeciesCardHeight() + getScaledGap()));
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }


    private boolean isMouseOverFormCards(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FORMS) {
            return false;
        }
        int x1 = getRightPanelX() + scaled(12);
        int x2 = getRightPanelX() + getRightPanelWidth() - scaled(32);
        int y1 = getWorkspaceCardsY();
        int y2 = y1 + getFormCardHeight();
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }

    private boolean isMouseOverFavoriteCards(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FAVORITES) {
            return false;
        }
        int x1 = getFormCardX(0) - scaled(4);
        int x2 = getFormCardX(0) + getFavoriteGridWidth() + scaled(4);
        int y1 = getWorkspaceCardsY() - scaled(4);
        int y2 = getFavoriteCardsBottomY() + scaled(4);
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }

    private boolean scrollSpeciesCards(double verticalAmount) {
        int total = this.matchingSpeciesResults == null ? 0 : this.matchingSpeciesResults.size();
        if (total <= SPECIES_RESULT_COUNT) {
            return false;
        }
        int delta = verticalAmount < 0.0D ? SPECIES_ROW_SCROLL_STEP : -SPECIES_ROW_SCROLL_STEP;
        pageSpeciesResults(delta);
        return true;
    }

    private boolean scrollFormCards(double verticalAmount) {
        int total = this.matchingFormResults == null ? 0 : this.matchingFormResults.size();
        if (total <= FORM_RESULT_COUNT) {
            return false;
        }
        int delta = verticalAmount < 0.0D ? LOCAL_CARD_SCROLL_STEP : -LOCAL_CARD_SCROLL_STEP;
        pageFormResults(delta);
        return true;
    }

    private boolean scrollFavoriteCards(double verticalAmount) {
        int total = getCachedFavoriteTransforms().size();
        if (total <= FAVORITE_VISIBLE_COUNT) {
            return false;
        }
        pageFavoriteResults(verticalAmount < 0.0D ? 1 : -1);
        return true;
    }

    private void pageFavoriteResults(int rowDelta) {
        this.favoriteResultStart += rowDelta * getFavoriteScrollStep();
        clampFavoriteResultStart();
    }

    private int getFavoriteScrollStep() {
        return Math.max(1, FAVORITE_COLUMNS);
    }

    private int getMaxFavoriteRowStart() {
        int total = getCachedFavoriteTransforms().size();
        if (total <= FAVORITE_VISIBLE_COUNT) {
            return 0;
        }
        return (Math.max(0, total - 1) / getFavoriteScrollStep()) * getFavoriteScrollStep();
    }

    private int getSpeciesScrollbarX() {
        return getLeftPanelX() + getLeftPanelWidth() - scaled(14);
    }

    private int getSpeciesScrollbarY() {
        return this.sectionBrowserY;
    }

    private int getSpeciesScrollbarHeight() {
        return Math.max(1, 4) * (getSpeciesCardHeight() + getScaledGap()) - getScaledGap();
    }

    private int getFormScrollbarX() {
        return getFormCardX(0);
    }

    private int getFormScrollbarY() {
        return getWorkspaceCardsY() + getFormCardHeight() + scaled(8);
    }

    private int getFormScrollbarWidth() {
        int visibleWidth = (getFormCardWidth() * FORM_RESULT_COUNT) + (getScaledGap() * Math.max(0, FORM_RESULT_COUNT - 1));
        return Math.min(visibleWidth, getPreviewW() - scaled(44));
    }

    private int getFormScrollbarHeight() {
        return scaled(4);
    }

    private boolean isMouseOverSpeciesScrollbar(double mouseX, double mouseY) {
        int x = getSpeciesScrollbarX();
        int y = getSpeciesScrollbarY();
        int h = getSpeciesScrollbarHeight();
        return mouseX >= x - 3 && mouseX <= x + 7 && mouseY >= y && mouseY <= y + h;
    }

    private boolean isMouseOverFormScrollbar(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FORMS) {
            return false;
        }
        int x = getFormScrollbarX();
        int y = getFormScrollbarY();
        int w = getFormScrollbarWidth();
        return mouseX >= x && mouseX <= x + w && mouseY >= y - scaled(4) && mouseY <= y + scaled(10);
    }

    private boolean isMouseOverFavoriteScrollbar(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FAVORITES) {
            return false;
        }
        int x = getFavoriteScrollbarX();
        int y = getFavoriteScrollbarY();
        int h = getFavoriteScrollbarHeight();
        return mouseX >= x - scaled(3) && mouseX <= x + scaled(7) && mouseY >= y && mouseY <= y + h;
    }

    private void scrollSpeciesToMouseY(double mouseY) {
        int total = this.matchingSpeciesResults == null ? 0 : this.matchingSpeciesResults.size();
        if (total <= SPECIES_RESULT_COUNT) {
            return;
        }
        int height = getSpeciesScrollbarHeight();
        int visibleCount = SPECIES_RESULT_COUNT;
        int thumbH = Math.max(16, height * visibleCount / Math.max(1, total));
        int usable = Math.max(1, height - thumbH);
        int maxStart = Math.max(1, total - visibleCount);
        double centered = mouseY - getSpeciesScrollbarY() - (thumbH / 2.0D);
        this.speciesResultStart = (int) Math.round(Math.max(0.0D, Math.min(usable, centered)) * maxStart / usable);
        clampSpeciesResultStart();
        updateSpeciesResults(true);
    }

    private void scrollFormToMouseX(double mouseX) {
        int total = this.matchingFormResults == null ? 0 : this.matchingFormResults.size();
        if (total <= FORM_RESULT_COUNT) {
            return;
        }
        int width = getFormScrollbarWidth();
        int visibleCount = FORM_RESULT_COUNT;
        int thumbW = Math.max(16, width * visibleCount / Math.max(1, total));
        int usable = Math.max(1, width - thumbW);
        int maxStart = Math.max(1, total - visibleCount);
        double centered = mouseX - getFormScrollbarX() - (thumbW / 2.0D);
        this.formResultStart = (int) Math.round(Math.max(0.0D, Math.min(usable, centered)) * maxStart / usable);
        clampFormResultStart();
        updateFormResults(true);
    }

    private void scrollFavoriteToMouseY(double mouseY) {
        int total = getCachedFavoriteTransforms().size();
        if (total <= FAVORITE_VISIBLE_COUNT) {
            return;
        }
        int height = getFavoriteScrollbarHeight();
        int visibleCount = FAVORITE_VISIBLE_COUNT;
        int thumbH = Math.max(16, height * visibleCount / Math.max(1, total));
        int usable = Math.max(1, height - thumbH);
        int maxStart = Math.max(1, getMaxFavoriteRowStart());
        double centered = mouseY - getFavoriteScrollbarY() - (thumbH / 2.0D);
        this.favoriteResultStart = (int) Math.round(Math.max(0.0D, Math.min(usable, centered)) * maxStart / usable);
        clampFavoriteResultStart();
    }

    private void clampFavoriteResultStart() {
        int maxStart = getMaxFavoriteRowStart();
        if (this.favoriteResultStart < 0) {
            this.favoriteResultStart = 0;
        } else if (this.favoriteResultStart > maxStart) {
            this.favoriteResultStart = maxStart;
        }
        // Snap the start to a whole row of the favorites grid.
        int step = getFavoriteScrollStep();
        if (step > 1) {
            this.favoriteResultStart = Math.round((float) this.favoriteResultStart / (float) step) * step;
            if (this.favoriteResultStart > maxStart) {
                this.favoriteResultStart = maxStart;
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            applyTransform();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            if (activeTab == GuiTab.FAVORITES && getCachedFavoriteTransforms().size() > FAVORITE_VISIBLE_COUNT) {
                pageFavoriteResults(1);
            } else if (activeTab == GuiTab.FORMS && matchingFormResults != null && matchingFormResults.size() > FORM_RESULT_COUNT) {
                pageFormResults(LOCAL_CARD_SCROLL_STEP);
            } else if (matchingSpeciesResults != null && matchingSpeciesResults.size() > SPECIES_RESULT_COUNT) {
                pageSpeciesResults(SPECIES_ROW_SCROLL_STEP);
            } else {
                scrollBy(72);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            if (activeTab == GuiTab.FAVORITES && getCachedFavoriteTransforms().size() > FAVORITE_VISIBLE_COUNT) {
                pageFavoriteResults(-1);
            } else if (activeTab == GuiTab.FORMS && matchingFormResults != null && matchingFormResults.size() > FORM_RESULT_COUNT) {
                pageFormResults(-LOCAL_CARD_SCROLL_STEP);
            } else if (matchingSpeciesResults != null && matchingSpeciesResults.size() > SPECIES_RESULT_COUNT) {
                pageSpeciesResults(-SPECIES_ROW_SCROLL_STEP);
            } else {
                scrollBy(-72);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_HOME && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            scrollOffset = 0;
            updateScrollableWidgetPositions();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_END && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            scrollOffset = getMaxScrollOffset();
            updateScrollableWidgetPositions();
            return true;
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverSpeciesScrollbar(mouseX, mouseY)) {
            localScrollDragMode = LocalScrollDragMode.SPECIES;
            scrollSpeciesToMouseY(mouseY);
            return true;
        }
        if (button == 0 && isMouseOverFormScrollbar(mouseX, mouseY)) {
            localScrollDragMode = LocalScrollDragMode.FORMS;
            scrollFormToMouseX(mouseX);
            return true;
        }
        if (button == 0 && isMouseOverFavoriteScrollbar(mouseX, mouseY)) {
            localScrollDragMode = LocalScrollDragMode.FAVORITES;
            scrollFavoriteToMouseY(mouseY);
            return true;
        }
        if (button == 0 && isMouseOverLivePreviewIcon(mouseX, mouseY, false)) {
            toggleShinyProperty();
            return true;
        }
        if (button == 0 && isMouseOverLivePreviewIcon(mouseX, mouseY, true)) {
            cycleGenderProperty();
            return true;
        }
        if (button == 0 && isMouseOverFavoriteLivePreviewButton(mouseX, mouseY)) {
            toggleFavoriteForFinalizedTarget();
            return true;
        }
        if (button == 2 && isMouseOverLivePreviewBox(mouseX, mouseY)) {
            resetLivePreviewView();
            setStatus("Preview view reset", "Live Preview");
            return true;
        }
        if (button == 1 && isMouseOverLivePreviewBox(mouseX, mouseY)) {
            beginLivePreviewPan(mouseX, mouseY);
            return true;
        }
        if (button == 0 && isMouseOverLivePreviewBox(mouseX, mouseY)) {
            beginLivePreviewDrag(mouseX, mouseY);
            return true;
        }
        if (button == 0 && handleCustomActionClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleFavoriteRandomTabClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleVirtualCardClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            scrollToMouseY(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private boolean handleVirtualCardClick(double mouseX, double mouseY) {
        for (int i = 0; i < currentSpeciesResults.size() && i < SPECIES_MAX_VISIBLE; i++) {
            int x = getSpeciesCardX(i), y = getSpeciesCardY(i);
            if (mouseX >= x && mouseX <= x + getSpeciesCardWidth() && mouseY >= y && mouseY <= y + getSpeciesCardHeight()) {
                selectSpeciesResult(i);
                return true;
            }
        }
        if (activeTab == GuiTab.FORMS) {
            for (int i = 0; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                int x = getFormCardX(i), y = getFormCardY(i);
                if (mouseX >= x && mouseX <= x + getFormCardWidth() && mouseY >= y && mouseY <= y + getFormCardHeight()) {
                    selectFormResult(i);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (localScrollDragMode == LocalScrollDragMode.SPECIES && button == 0) {
            scrollSpeciesToMouseY(mouseY);
            return true;
        }
        if (localScrollDragMode == LocalScrollDragMode.FORMS && button == 0) {
            scrollFormToMouseX(mouseX);
            return true;
        }
        if (localScrollDragMode == LocalScrollDragMode.FAVORITES && button == 0) {
            scrollFavoriteToMouseY(mouseY);
            return true;
        }
        if (draggingScrollbar && button == 0) {
            scrollToMouseY(mouseY);
            return true;
        }
        if (livePreviewDragging && button == 0) {
            dragLivePreview(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        if (livePreviewPanning && button == 1) {
            panLivePreview(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (localScrollDragMode != LocalScrollDragMode.NONE && button == 0) {
            localScrollDragMode = LocalScrollDragMode.NONE;
            flushPendingScaleSliderRefresh();
            return true;
        }
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            flushPendingScaleSliderRefresh();
            return true;
        }
        if (livePreviewDragging && button == 0) {
            livePreviewDragging = false;
            return true;
        }
        if (livePreviewPanning && button == 1) {
            livePreviewPanning = false;
            return true;
        }
        boolean handled = super.method_25406(mouseX, mouseY, button);
        if (button == 0) {
            flushPendingScaleSliderRefresh();
        }
        return handled;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0.0D && isMouseOverLivePreviewBox(mouseX, mouseY) && zoomLivePreview(verticalAmount)) {
            return true;
        }
        if (verticalAmount != 0.0D) {
            if (isMouseOverSpeciesCards(mouseX, mouseY) && scrollSpeciesCards(verticalAmount)) return true;
            if (isMouseOverFormCards(mouseX, mouseY) && scrollFormCards(verticalAmount)) return true;
            if (isMouseOverFavoriteCards(mouseX, mouseY) && scrollFavoriteCards(verticalAmount)) return true;
        }

        int max = getMaxScrollOffset();
        if (max > 0) {
            scrollBy((int) Math.round(-verticalAmount * SCROLL_STEP));
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void scrollBy(int amount) {
        scrollOffset += amount;
        clampScrollOffset();
        updateScrollableWidgetPositions();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        flushPendingScaleSliderRefresh();
        class_310 client = field_22787;
        if (client != null) {
            client.method_1507(parent);
        }
    }

    private boolean applyScaleFieldToTargetIfValid() {
        if (scaleValueField == null || targetField == null) return true;
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) return true;
        String raw = scaleValueField.method_1882() == null ? "" : scaleValueField.method_1882().trim();
        if (raw.isBlank()) return true;
        try {
            float requested = roundToTenthStep(Float.parseFloat(raw));
            String scaleIssue = PocketMorphConfig.validateRequestedScale(
                    requested,
                    PocketMorphConfig.getEffectiveServerTransformations()
            );
            if (scaleIssue != null) {
                setStatus("Scale blocked: " + scaleIssue, "Scale");
                return false;
            }
            String nextProperties = replaceOrAddKeyedProperty(parsed.get().properties(), "scale", formatScaleValue(requested));
            setCanonicalTargetText(joinSpeciesAndProperties(parsed.get().species(), nextProperties));
            scaleValueField.method_1852(formatScaleValue(requested));
            return true;
        } catch (NumberFormatException ignored) {
            setStatus("Scale field must be numeric", "Scale");
            return false;
        }
    }

    private String readNicknameFieldForTransform() {
        if (nicknameField == null) {
            return "";
        }
        return nicknameField.method_1882() == null ? "" : nicknameField.method_1882().trim();
    }

    private void applyTransform() {
        class_310 client = field_22787;
        if (client == null) {
            setStatus("No player found.", "Transform blocked");
            return;
        }

        if (targetField == null || targetField.method_1882().trim().isEmpty()) {
            setStatus("Enter a Pokémon first.", "Transform blocked");
            return;
        }

        if (!applyScaleFieldToTargetIfValid()) {
            return;
        }
        if (!applyDisplayedLevelFieldToTargetIfValid()) {
            return;
        }

        updateAvailabilityHint(true);
        if (currentAvailabilityHint != null && currentAvailabilityHint.blocksTransform()) {
            setStatus(currentAvailabilityHint.message(), "Transform blocked");
            return;
        }

        String finalTarget = targetField.method_1882().trim();
        String finalNickname = readNicknameFieldForTransform();
        lastFinalizedFavoriteTarget = finalTarget;
        lastFinalizedFavoriteNickname = finalNickname;
        lastFinalizedFavoriteKey = favoriteKey(finalTarget, finalNickname);
        refreshFavoriteLivePreviewStateIfNeeded();

        setStatus("Transforming…", "Transform");
        PocketMorphClient.applyDisguiseTarget(client, client.field_1724, this::feedback, finalTarget, "GUI", finalNickname);
    }

    private void clearTransform() {
        setStatus("Clearing transformation…", "Clear Transform");
        PocketMorphClient.clearDisguiseFromGui(field_22787, this::feedback);
    }

    private void rebuildPreview() {
        setStatus("Rebuilding preview…", "Rebuild Preview");
        PocketMorphClient.rebuildPreviewFromGui(field_22787, this::feedback);
    }

    private void useCurrentTarget() {
        String current = buildInitialTargetText();

        if (current == null || current.isBlank()) {
            setStatus("No current target to load.", "Use Current Target");
            return;
        }

        if (targetField == null) {
            setStatus("Target field is unavailable", "Use Current Target");
            return;
        }

        String previous = targetField.method_1882() == null ? "" : targetField.method_1882().trim();
        setCanonicalTargetText(current);

        if (nicknameField != null) {
            nicknameField.method_1852(PocketMorph.DISGUISE_STATE.getCustomDisplayName() == null ? "" : PocketMorph.DISGUISE_STATE.getCustomDisplayName());
        }

        if (displayedLevelField != null) {
            displayedLevelField.method_1852(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).map(PocketMorphGuiScreen::describeLevelProperty).orElse(""));
        }

        if (speciesSearchField != null) {
            speciesSearchField.method_1852("");
        }

        if (formSearchField != null) {
            formSearchField.method_1852("");
        }

        speciesResultStart = 0;
        formResultStart = 0;
        updateSpeciesResults(true);
        updateFormResults(true);

        if (current.equals(previous)) {
            setStatus("Current target already loaded.", "Use Current Target");
        } else {
            setStatus("Loaded current target.", "Use Current Target");
        }
    }


    private void feedback(class_2561 text) {
        if (text == null) return;
        setStatus(text.getString(), lastActionLine);
        updateButtonStates();
    }

    private void setStatus(String status, String lastAction) {
        statusLine = status == null || status.isBlank() ? "Ready" : status;
        if (lastAction != null && !lastAction.isBlank()) {
            lastActionLine = lastAction;
        }
    }

    private boolean hasActivePlayer() {
        return field_22787 != null && field_22787.field_1724 != null;
    }


    private void renderCobblemonPartyOverlayIfSafe(class_332 context) {
        class_310 client = field_22787;
        if (client == null || client.field_1724 == null || context == null) {
            return;
        }

        // The party overlay is not drawn while a Cobblemon battle is active.
        if (isCobblemonBattleActiveForOverlay()) {
            return;
        }

        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
            Object overlay = cobblemonClientClass.getMethod("getOverlay").invoke(instance);
            if (overlay == null) {
                return;
            }

            Object tickCounter = client.method_60646();
            Method renderMethod = findOverlayRenderMethod(overlay.getClass(), context, tickCounter);
            if (renderMethod != null) {
                renderMethod.setAccessible(true);
                renderMethod.invoke(overlay, context, tickCounter);
            }
        } catch (Throwable t) {
            String key = t.getClass().getName() + ":" + t.getMessage();
            if (!key.equals(lastPartyOverlayFailure)) {
                lastPartyOverlayFailure = key;
                PocketMorph.LOGGER.debug("[{}] Cobblemon party overlay draw skipped inside PocketMorph GUI: {}", "PocketMorph", key);
            }
        }
    }

    private static Method findOverlayRenderMethod(Class<?> overlayClass, Object context, Object tickCounter) {
        if (overlayClass == null || context == null || tickCounter == null) {
            return null;
        }

        for (Method method : overlayClass.getMethods()) {
            if (!method.getName().equals("render") && !method.getName().equals("method_1753")) {
                continue;
            }

            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2) {
                continue;
            }

            if (params[0].isInstance(context) && params[1].isInstance(tickCounter)) {
                return method;
            }
        }

        return null;
    }

    /**
     * Reads CobblemonClient.INSTANCE's current battle through reflection; false when
     * there is none or the lookup fails.
     */
    public static boolean isCobblemonBattleActiveForOverlay() {
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
            Object battle = cobblemonClientClass.getMethod("getBattle").invoke(instance);
            return battle != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String buildInitialSpeciesSearchText() {
        return "";
    }


    private static String buildInitialFormSearchText() {
        return "";
    }

    private static String buildInitialTargetText() {
        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        String properties = initialGuiProperties(species, PocketMorph.DISGUISE_STATE.getProperties());
        if (species == null || species.isBlank()) return "";
        if (properties == null || properties.isBlank()) return species;
        return species + " " + properties;
    }

    /**
     * Build the GUI's editable target properties, preferring the local render
     * properties or the preview-enriched properties when they are richer than
     * the current-state properties, which remain the fallback.
     */
    private static String initialGuiProperties(String species, String rawProperties) {
        String properties = rawProperties == null ? "" : rawProperties.trim();

        try {
            String renderProperties = ClientDisguiseSyncManager.effectiveLocalRenderProperties(species, properties);
            if (renderProperties != null && !renderProperties.trim().isBlank() && richerInitialProperties(renderProperties, properties)) {
                return renderProperties.trim();
            }
        } catch (Throwable ignored) {
        }

        try {
            Object preview = PocketMorph.VISUAL_PREVIEW_STATE.getPreviewEntity();
            String enriched = CobblemonVisualResolver.enrichSyncedPropertiesForViewer(species, properties, preview);
            if (enriched != null && !enriched.trim().isBlank() && richerInitialProperties(enriched, properties)) {
                return enriched.trim();
            }
        } catch (Throwable ignored) {
        }

        return properties;
    }

    private static boolean richerInitialProperties(String candidate, String current) {
        String trimmedCandidate = candidate == null ? "" : candidate.trim();
        String base = current == null ? "" : current.trim();
        if (trimmedCandidate.equals(base)) return false;
        if (base.isBlank()) return true;

        String lowerCandidate = trimmedCandidate.toLowerCase(Locale.ROOT);
        String lowerBase = base.toLowerCase(Locale.ROOT);

        /*
         * Prefer the candidate when it exposes form/aspect details the current
         * string omitted, or is simply longer.
         */
        return (!lowerBase.contains("form=") && lowerCandidate.contains("form="))
                || (!lowerBase.contains("aspect=") && lowerCandidate.contains("aspect="))
                || (!lowerBase.contains("aspects=") && lowerCandidate.contains("aspects="))
                || trimmedCandidate.length() > base.length();
    }

    private String abbreviateToWidth(String input, int maxWidth) {
        if (input == null || input.isBlank() || maxWidth <= 0) return "";
        if (cachedGuiTextWidth(input) <= maxWidth) return input;

        String ellipsis = "...";
        int ellipsisWidth = cachedGuiTextWidth(ellipsis);
        if (ellipsisWidth > maxWidth) return "";

        for (int end = input.length(); end > 0; end--) {
            String candidate = input.substring(0, end).trim() + ellipsis;
            if (cachedGuiTextWidth(candidate) <= maxWidth) {
                return candidate;
            }
        }

        return "";
    }


    private static String abbreviate(String input, int maxChars) {
        if (input == null) return "";
        if (maxChars < 4 || input.length() <= maxChars) {
            return input;
        }

        return input.substring(0, maxChars - 3) + "...";
    }

    private final class ScaleSliderWidget extends class_357 {
        private ScaleSliderWidget(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43470("Scale slider"), PocketMorphGuiScreen.this.sliderValueForScale(1.0F));
            method_25346();
        }

        private void syncFromProperties(String properties) {
            float current = extractScaleValue(properties).orElse(1.0F);
            this.field_22753 = PocketMorphGuiScreen.this.sliderValueForScale(current);
            method_25346();
        }

        @Override
        protected void method_25346() {
            float current = PocketMorphGuiScreen.this.scaleFromSliderValue(this.field_22753);
            this.method_25355(class_2561.method_43470(
                    "Scale slider: "
                            + formatScaleValue(current)
                            + " ("
                            + formatScaleValue(PocketMorphGuiScreen.this.getScaleSliderMin())
                            + "-"
                            + formatScaleValue(PocketMorphGuiScreen.this.getScaleSliderMax())
                            + ")"
            ));
        }

        @Override
        protected void method_25344() {
            PocketMorphGuiScreen.this.applyScaleSliderValue(this.field_22753);
        }
    }

}
