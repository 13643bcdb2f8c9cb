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

}
