/*
 * Draws the Battler side panel for the local player's disguise, either as a collapsed tab with an
 * arrow or as an open card showing the current Pokemon's portrait, level, HP and status above a
 * column of action buttons. Every draw builds a fresh Layout, stores it as the last outside or
 * battle layout, and registers button hit boxes while drawing, so mouseClicked tests each click
 * against whatever the previous frame drew. The card's data comes from activePokemonInfo, which
 * reuses its result for 250 ms and otherwise tries, in order: a marked party Pokemon, server-sent
 * panel info, a preview built from the disguise, a party species match, and finally a plain
 * label-and-level card. Button actions send networking payloads and schedule a delayed server
 * refresh. Within this class Cobblemon types are reached through reflection, with failures falling
 * back to drawn placeholders, and all state sits in static fields shared by the HUD callback, the
 * panel screen and the input handlers.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;

/**
 * Lightweight Battler HUD.
 *
 * The collapsed tab and the outside-battle panel are drawn from a Fabric client
 * HUD callback and from the Battler panel screen. The tab is also drawn over
 * Cobblemon battle screens and can be clicked there.
 */
public final class PocketMorphBattlerPanelOverlay {
    /**
     * Panel and tab sizes in the same units as the height read from method_22683().method_4502().
     * The outside panel is 320 tall so that its seven buttons and the status line fit; the battle
     * panel is 242 tall for four buttons.
     */
    private static final int PANEL_WIDTH = 162;
    private static final int BATTLE_PANEL_WIDTH = 160;
    private static final int PANEL_HEIGHT = 320;
    private static final int BATTLE_PANEL_HEIGHT = 242;
    private static final int ARROW_WIDTH = 24;
    private static final int OUTSIDE_COLLAPSED_ARROW_WIDTH = 12;
    private static final int ARROW_HEIGHT = 48;
    private static final int TAB_WIDTH = 18;
    private static final int TAB_HEIGHT = 176;
    /**
     * Fixed x used as the party's right edge: the outside tab starts PARTY_GAP to its right, at 56
     * + 2 = 58.
     */
    private static final int PARTY_APPROX_RIGHT = 56;
    private static final int PARTY_GAP = 2;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 5;
    /**
     * Intervals in milliseconds. Party visibility and the active-card info are re-probed at most
     * every 250 ms, status text stays for 1.6 s, and the hotkey is ignored for 250 ms after the
     * panel opens or a button is clicked.
     */
    private static final long PARTY_VISIBILITY_PROBE_INTERVAL_MS = 250L;
    private static final long STATUS_VISIBLE_MS = 1600L;
    private static final long HOTKEY_SUPPRESS_MS = 250L;
    private static final long ACTIVE_INFO_REFRESH_MS = 250L;
    // When Battle Extras' side party UI is present, the collapsed in-battle tab
    // shows only the arrow.
    private static final boolean BATTLE_EXTRAS_SIDE_PARTY_UI_PRESENT = detectBattleExtrasSidePartyUi();
    /**
     * For an unchanged disguise the server info request is repeated at most every 8 s; after a
     * button action a forced request becomes due 450 ms later.
     */
    private static final long PANEL_INFO_REQUEST_INTERVAL_MS = 8000L;
    private static final long PANEL_INFO_ACTION_REFRESH_DELAY_MS = 450L;
    /**
     * Upper bound on cached portrait states; see PORTRAIT_STATES.
     */
    private static final int MAX_PORTRAIT_STATES = 24;

    /**
     * Open flags for the two modes. They persist across frames and are read by the layout
     * builders, so flipping one changes which Layout the next frame creates.
     */
    private static boolean outsideOpen = false;
    private static boolean battleOpen = false;
    /**
     * Layouts from the most recent draw in each mode. mouseClicked hit-tests against these, so a
     * null value (nothing drawn, or a non-battle screen) lets clicks fall through.
     */
    @Nullable private static Layout lastOutsideLayout = null;
    @Nullable private static Layout lastBattleLayout = null;
    /**
     * Status text and the wall-clock time up to which drawOpenPanel shows it.
     */
    private static String statusLine = "";
    private static long statusUntilMs = 0L;
    private static long suppressOutsidePanelHotkeyUntilMs = 0L;
    /**
     * Long.MIN_VALUE means never probed: now - Long.MIN_VALUE overflows to a negative number,
     * which fails the >= 0 guard in the cache checks and forces a fresh probe.
     */
    private static long lastPartyVisibilityProbeMs = Long.MIN_VALUE;
    private static boolean cachedPartyVisible = false;
    private static long lastActiveInfoProbeMs = Long.MIN_VALUE;
    private static PanelPokemonInfo cachedActiveInfo = PanelPokemonInfo.empty();
    /**
     * Server panel info state: when the last request went out and for which key, when a forced
     * request becomes due, and the last payload received together with the key it was computed
     * for.
     */
    private static long lastPanelInfoRequestMs = Long.MIN_VALUE;
    private static long forcedPanelInfoRefreshAfterMs = Long.MIN_VALUE;
    private static String lastPanelInfoRequestKey = "";
    private static String cachedServerPanelInfoKey = "";
    @Nullable private static ModPayloads.SelfBattlerPanelInfoPayload cachedServerPanelInfo = null;
    /**
     * Preview Pokemon built for the species and properties held in cachedPreviewStateKey; it is
     * rebuilt only when that key changes.
     */
    private static String cachedPreviewStateKey = "";
    @Nullable private static Object cachedPreviewPokemon = null;
    /**
     * Access-ordered LinkedHashMap, so get and put move an entry to the end, and removeEldestEntry
     * drops the least recently used entry as soon as a 25th uuid is added. Values are reflectively
     * created portrait state objects, keyed by the card's uuid so that the same Pokemon keeps its
     * state from frame to frame.
     */
    private static final Map<UUID, Object> PORTRAIT_STATES = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Object> eldest) {
            return size() > MAX_PORTRAIT_STATES;
        }
    };
    /**
     * Reflective methods kept after their first successful lookup; volatile, so a value written by
     * one thread is visible to others. A failed lookup leaves the field null and is retried on the
     * next call.
     */
    private static volatile Method DRAW_POSABLE_PORTRAIT_DEFAULT_METHOD = null;
    private static volatile Method FLOATING_SET_ASPECTS_METHOD = null;

    private PocketMorphBattlerPanelOverlay() {
    }

    /**
     * Registers renderHud on the HUD render callback; the tick counter argument is not passed on.
     */
    public static void register() {
        HudRenderCallback.EVENT.register((context, tickCounter) -> renderHud(context));
    }

    /**
     * Stores server-provided panel info for the active disguise and forces the
     * card to refresh on the next render.
     */
    public static void applyServerPanelInfo(ModPayloads.SelfBattlerPanelInfoPayload payload) {
        // A null payload is ignored and the previously cached one stays.
        if (payload == null) {
            return;
        }
        cachedServerPanelInfo = payload;
        // The key is built from the payload's own species and properties, so
        // currentServerPanelInfo hands this payload out only while the local disguise still
        // matches it.
        cachedServerPanelInfoKey = panelInfoKey(payload.species(), payload.properties());
        // Clearing the pending forced refresh and the probe time makes the next activePokemonInfo
        // call rebuild the card from this payload instead of reusing the cached card for up to 250
        // ms.
        forcedPanelInfoRefreshAfterMs = Long.MIN_VALUE;
        lastActiveInfoProbeMs = Long.MIN_VALUE;
    }

    public static void toggleOutsidePanelScreen(class_310 client) {
        // Within the suppression window the hotkey does nothing, so the same press that opened the
        // panel cannot close it again right away.
        if (shouldSuppressOutsidePanelHotkey()) {
            return;
        }

        // Without a player every cache is reset, so nothing from an earlier disguise is shown once
        // a player is present again.
        if (client == null || client.field_1724 == null) {
            clearTransientCaches();
            return;
        }

        // Pressing the hotkey while the panel screen is current marks the panel closed and passes
        // null to method_1507.
        if (client.field_1755 instanceof PocketMorphBattlerPanelScreen) {
            outsideOpen = false;
            client.method_1507(null);
            return;
        }

        if (!canUseOutsidePanel(client)) {
            return;
        }

        // Scheduling with zero delay makes the next server info request due at once, bypassing the
        // 8 s throttle for an unchanged disguise.
        outsideOpen = true;
        schedulePanelInfoRefresh(0L);
        suppressOutsidePanelHotkeyBriefly();
        client.method_1507(new PocketMorphBattlerPanelScreen());
    }

    /** Toggles the outside-battle HUD visibility setting. */
    public static void toggleOutsideHudVisibility(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        // setShowBattlerHudOutsideBattle returns the value that took effect, and that returned
        // value, not the requested one, decides both the cleanup and the message text.
        boolean current = PocketMorphConfig.getClient().visuals.showBattlerHudOutsideBattle;
        boolean visible = PocketMorphConfig.setShowBattlerHudOutsideBattle(!current);

        // Hiding the HUD also drops the outside layout and the open flag, so a stale layout cannot
        // catch clicks.
        if (!visible) {
            outsideOpen = false;
            lastOutsideLayout = null;
            if (client.field_1755 instanceof PocketMorphBattlerPanelScreen) {
                client.method_1507(null);
            }
        }

        client.field_1724.method_7353(class_2561.method_43470(visible ? "Battler HUD shown" : "Battler HUD hidden"), true);
    }

    public static void closeOutsidePanelScreen() {
        // Only resets the panel state; the screen itself handles closing.
        outsideOpen = false;
    }

    /**
     * Briefly ignores the panel hotkey so a single key press cannot close and
     * reopen the panel.
     */
    public static void suppressOutsidePanelHotkeyBriefly() {
        suppressOutsidePanelHotkeyUntilMs = System.currentTimeMillis() + HOTKEY_SUPPRESS_MS;
    }

    private static boolean shouldSuppressOutsidePanelHotkey() {
        return System.currentTimeMillis() <= suppressOutsidePanelHotkeyUntilMs;
    }

    /**
     * Puts every disguise-derived cache back to its starting value, portrait states included.
     * Called whenever the player is missing or the panel cannot be shown, so the next display
     * starts from fresh probes.
     */
    private static void clearTransientCaches() {
        lastActiveInfoProbeMs = Long.MIN_VALUE;
        cachedActiveInfo = PanelPokemonInfo.empty();
        lastPanelInfoRequestMs = Long.MIN_VALUE;
        forcedPanelInfoRefreshAfterMs = Long.MIN_VALUE;
        lastPanelInfoRequestKey = "";
        cachedServerPanelInfoKey = "";
        cachedServerPanelInfo = null;
        cachedPreviewStateKey = "";
        cachedPreviewPokemon = null;
        PORTRAIT_STATES.clear();
    }

    /**
     * Called by the panel screen each frame. If the panel can no longer be used, the open state,
     * layout and caches are dropped and the panel screen is replaced with null; otherwise the
     * outside layout is rebuilt with the live mouse position so buttons can show hover.
     */
    public static void renderOutsideScreen(class_332 context, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        if (client == null || context == null || !canUseOutsidePanel(client)) {
            outsideOpen = false;
            lastOutsideLayout = null;
            clearTransientCaches();
            if (client != null && client.field_1755 instanceof PocketMorphBattlerPanelScreen) {
                client.method_1507(null);
            }
            return;
        }
        // The open flag is forced on each frame, so while the panel screen is up the outside
        // layout is always the open panel.
        outsideOpen = true;
        Layout layout = createOutsideLayout(client, context, mouseX, mouseY);
        lastOutsideLayout = layout;
        renderLayout(client, context, layout, PanelMode.OUTSIDE, mouseX, mouseY);
    }

    /**
     * Draws the outside-battle HUD.
     */
    public static void renderHud(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            clearTransientCaches();
            return;
        }
        // Skip drawing while any screen is open.
        if (client.field_1755 != null) {
            return;
        }
        // When the config hides the HUD or the panel cannot be used, layout and caches are dropped
        // so clicks and later frames start clean.
        if (!shouldShowOutsideHud(client)) {
            lastOutsideLayout = null;
            outsideOpen = false;
            clearTransientCaches();
            return;
        }

        // The mouse position is given as -1, -1, so no button shows hover here; the buttons still
        // register hit boxes for mouseClicked.
        Layout layout = createOutsideLayout(client, context, -1, -1);
        lastOutsideLayout = layout;
        renderLayout(client, context, layout, PanelMode.OUTSIDE, -1, -1);
    }

    /**
     * Only screens that isBattleScreen accepts get the battle-mode panel; any other screen clears
     * the stored battle layout so clicks over it are not hit-tested.
     */
    public static void renderOverScreen(class_437 screen, class_332 context, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        if (client == null || screen == null || context == null) {
            return;
        }
        if (!isBattleScreen(screen)) {
            lastBattleLayout = null;
            return;
        }
        Layout layout = createBattleLayout(client, context, mouseX, mouseY);
        lastBattleLayout = layout;
        renderLayout(client, context, layout, PanelMode.BATTLE, mouseX, mouseY);
    }

    /**
     * Handles a left click (button 0 only) in the mode the given screen implies. Returns true when
     * the click hit the arrow, the tab or the open panel, so the caller can consume it; clicks
     * inside the panel that miss every enabled button are consumed as well.
     */
    public static boolean mouseClicked(class_310 client, double mouseX, double mouseY, int button, @Nullable class_437 screen) {
        if (client == null || button != 0) {
            return false;
        }
        // A null or non-battle screen means outside mode; the panel screen and the HUD both share
        // lastOutsideLayout.
        PanelMode mode = screen != null && isBattleScreen(screen)
                ? PanelMode.BATTLE
                : PanelMode.OUTSIDE;
        if (mode == PanelMode.OUTSIDE && !canUseOutsidePanel(client)) {
            return false;
        }
        Layout layout = mode == PanelMode.BATTLE ? lastBattleLayout : lastOutsideLayout;
        if (layout == null) {
            return false;
        }
        // The hit tests work on ints, so the doubles are rounded first: 57.5 becomes 58.
        int x = (int) Math.round(mouseX);
        int y = (int) Math.round(mouseY);
        // The arrow and the tab toggle the panel in both states. Open layouts still carry the tab
        // rectangle although drawOpenPanel does not draw it, so clicks there also collapse the
        // panel. The flipped flag takes effect when the next frame builds its layout.
        if (layout.containsArrow(x, y) || layout.containsTab(x, y)) {
            if (mode == PanelMode.BATTLE) {
                battleOpen = !battleOpen;
            } else {
                outsideOpen = !outsideOpen;
                // Collapsing while the panel screen is current also passes null to method_1507.
                if (!outsideOpen && screen instanceof PocketMorphBattlerPanelScreen) {
                    client.method_1507(null);
                }
            }
            return true;
        }
        // A collapsed layout has a 0x0 panel at 0,0, which containsPanel would match at the point
        // 0,0 because of its inclusive edges; the open check keeps such clicks from counting as
        // panel clicks.
        if (!layout.open || !layout.containsPanel(x, y)) {
            return false;
        }
        // The hit boxes were registered by drawButton during the last draw. Disabled buttons are
        // skipped, so a click on one gives null and is consumed without an action.
        String action = layout.buttonActionAt(x, y);
        if (action == null || action.isBlank()) {
            return true;
        }
        runAction(client, mode, action);

        if (mode == PanelMode.OUTSIDE && screen instanceof PocketMorphBattlerPanelScreen) {
            // Keep the panel screen open after a button click.
            outsideOpen = true;
            suppressOutsidePanelHotkeyBriefly();
        }
        return true;
    }

    /**
     * Collapsed layouts draw only the tab and the arrow; open layouts draw the full card and
     * register the buttons.
     */
    private static void renderLayout(class_310 client, class_332 context, Layout layout, PanelMode mode, int mouseX, int mouseY) {
        if (layout == null) {
            return;
        }
        if (!layout.open) {
            drawCollapsed(context, layout, mode);
            return;
        }
        drawOpenPanel(client, context, layout, mode, mouseX, mouseY);
    }

    private static void drawCollapsed(class_332 context, Layout layout, PanelMode mode) {
        // A zero-sized tab (battle mode with Battle Extras' side party UI present) skips the box
        // and the label and leaves only the arrow.
        if (layout.tabWidth > 0 && layout.tabHeight > 0) {
            drawPanelBox(context, layout.tabX, layout.tabY, layout.tabWidth, layout.tabHeight, 0xD0202020, 0xFF858585, 0xFF3E3E3E);
            // Offsets place the vertical label inside the 18-wide tab, below the tab's top edge.
            int labelX = layout.tabX + 6;
            int labelY = layout.tabY + 8;
            drawVerticalPocketMorphLabel(context, labelX, labelY);
        }

        // The collapsed arrow shows '>' and the open one '<'.
        drawArrowTab(context, layout.arrowX, layout.arrowY, layout.arrowWidth, layout.arrowHeight, true);
    }

    /**
     * Draws the open card from top to bottom: title, rule, the active Pokemon box, the buttons for
     * the mode, then the timed status line. Taking panelY as 0, the rule sits at 26, the box spans
     * 36 to 106 and the buttons start at 115 and step by 27, so the outside panel's seventh button
     * ends at 299 and its status text sits at 305 within the 320 height.
     */
    private static void drawOpenPanel(class_310 client, class_332 context, Layout layout, PanelMode mode, int mouseX, int mouseY) {
        final long panelStart = PerfDebugProfiler.begin();
        drawPanelBox(context, layout.panelX, layout.panelY, layout.panelWidth, layout.panelHeight, 0xDD242424, 0xFF9A9A9A, 0xFF393939);
        drawArrowTab(context, layout.arrowX, layout.arrowY, layout.arrowWidth, layout.arrowHeight, false);

        int titleY = layout.panelY + 8;
        int centerX = layout.panelX + layout.panelWidth / 2;
        drawCenteredPocketMorphBattlerTitle(context, centerX, titleY);

        int lineY = titleY + 18;
        drawLine(context, layout.panelX + 12, lineY, layout.panelX + layout.panelWidth - 12, lineY, 0xFF777777);

        int activeY = lineY + 10;
        int activeHeight = 70;
        drawPanelBox(context, layout.panelX + 10, activeY, layout.panelWidth - 20, activeHeight, 0xA8323232, 0xFF777777, 0xFF202020);

        // The result is reused for 250 ms, so on most frames this call returns the cached card.
        PanelPokemonInfo active = activePokemonInfo(client);
        String speciesName = active.displayName();
        int iconX = layout.panelX + 17;
        int iconY = activeY + 10;
        int iconSize = 34;

        // Falls back to a colored box with two initials when the card has no Pokemon object or the
        // reflective portrait draw fails.
        boolean portraitDrawn = active.hasPokemon() && drawCobblemonPortrait(context, active, iconX, iconY, iconSize);
        if (!portraitDrawn) {
            drawIconBox(context, iconX, iconY, iconSize, iconSize, active.portraitColor(), initialsFor(speciesName), 0xFFEFEFFF);
        }

        // The text column starts to the right of the 34-wide icon, and panelWidth - 74 keeps each
        // line inside the box, cut by trimToWidth.
        int textX = layout.panelX + 58;
        String activeLabel = active.active() ? "Active:" : "Inactive:";
        context.method_27535(client.field_1772, class_2561.method_43470(activeLabel), textX, activeY + 7, 0xFFE8E8E8);
        context.method_27535(client.field_1772, class_2561.method_43470(trimToWidth(client, speciesName, layout.panelWidth - 74)), textX, activeY + 18, 0xFFFFFFFF);
        context.method_27535(client.field_1772, class_2561.method_43470(trimToWidth(client, active.levelLine(), layout.panelWidth - 74)), textX, activeY + 29, 0xFFD8D8D8);
        // The HP line appears only when both current and max HP are known; the bar below is drawn
        // regardless and shows full when they are not.
        if (active.hasHp()) {
            context.method_27535(client.field_1772, class_2561.method_43470(trimToWidth(client, active.hpLine(), layout.panelWidth - 74)), textX, activeY + 40, 0xFFD8D8D8);
        }
        drawMiniHealthBar(context, textX, activeY + 53, layout.panelWidth - 80, 6, active.hpRatio(), active.fainted());

        // An inactive card with no status gives an empty line, so this text is skipped.
        String state = active.statusLine();
        if (!state.isBlank()) {
            context.method_27535(client.field_1772, class_2561.method_43470(trimToWidth(client, state, layout.panelWidth - 74)), textX, activeY + 61, active.statusColor());
        }

        int buttonY = activeY + activeHeight + 9;
        // In battle only Battle Cam is enabled and the other three buttons are drawn disabled.
        // Outside battle, Add/Sync, Held Item, Cosmetic and Use Item are enabled only while
        // DISGUISE_STATE has a disguise, while Remove, Battle Cam and Rescue stay enabled.
        if (mode == PanelMode.BATTLE) {
            drawButton(context, layout, buttonY, "Battle Cam", "camera", true, mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Add/Sync", "sync", false, mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Remove", "remove", false, mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Items", "items", false, mouseX, mouseY);
        } else {
            drawButton(context, layout, buttonY, "Add/Sync", "sync", PocketMorph.DISGUISE_STATE.hasDisguise(), mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Remove", "remove", true, mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Held Item", "held", PocketMorph.DISGUISE_STATE.hasDisguise(), mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Cosmetic", "cosmetic", PocketMorph.DISGUISE_STATE.hasDisguise(), mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Use Item", "useitem", PocketMorph.DISGUISE_STATE.hasDisguise(), mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            // Outside battle this button toggles the default battle camera setting.
            drawButton(context, layout, buttonY, "Battle Cam", "camera-default", true, mouseX, mouseY); buttonY += BUTTON_HEIGHT + BUTTON_GAP;
            drawButton(context, layout, buttonY, "Rescue", "rescue", true, mouseX, mouseY);
        }

        // setStatus puts statusUntilMs 1.6 s ahead; once the clock passes it this check fails and
        // the line disappears.
        if (!statusLine.isBlank() && System.currentTimeMillis() <= statusUntilMs) {
            context.method_27535(client.field_1772, class_2561.method_43470(trimToWidth(client, statusLine, layout.panelWidth - 20)), layout.panelX + 10, layout.panelY + layout.panelHeight - 15, 0xFFB8B8B8);
        }
        // The profiler span covers the whole open-panel draw, the portrait included.
        PerfDebugProfiler.record(PerfDebugProfiler.BATTLER_PANEL_RENDER, panelStart);
    }

    /**
     * Registers the button's hit box before drawing it, so the Layout's button list matches what
     * is on screen when the next click arrives.
     */
    private static void drawButton(class_332 context, Layout layout, int y, String label, String action, boolean enabled, int mouseX, int mouseY) {
        layout.addButton(action, layout.panelX + 12, y, layout.panelWidth - 24, BUTTON_HEIGHT, enabled);
        // Hover uses the same inclusive bounds as ButtonArea, and a disabled button never shows
        // hover.
        boolean hovered = enabled && mouseX >= layout.panelX + 12 && mouseX <= layout.panelX + layout.panelWidth - 12 && mouseY >= y && mouseY <= y + BUTTON_HEIGHT;
        int fill = enabled ? (hovered ? 0xFFE0E0E0 : 0xFF6E6E6E) : 0xFF454545;
        int border = enabled ? 0xFFB0B0B0 : 0xFF6A6A6A;
        int textColor = enabled ? (hovered ? 0xFF202020 : 0xFFFFFFFF) : 0xFF9A9A9A;
        drawPanelBox(context, layout.panelX + 12, y, layout.panelWidth - 24, BUTTON_HEIGHT, fill, border, 0xFF2A2A2A);

        int iconSize = 18;
        int iconX = layout.panelX + 18;
        int iconY = y + 2;
        if (!PocketMorphBattlerPanelIcons.draw(context, action, iconX, iconY, iconSize, enabled)) {
            // Fall back to drawn icons when no texture icon was drawn.
            drawActionIcon(context, action, iconX, y + 3, 17, enabled);
        }

        class_310 client = class_310.method_1551();
        if (client != null) {
            context.method_27535(client.field_1772, class_2561.method_43470(label), layout.panelX + 42, y + 8, textColor);
            if ("camera-default".equals(action) || "camera".equals(action)) {
                // Shows the current camera setting for this button.
                boolean cameraOn = "camera-default".equals(action)
                        ? SelfBattlerBattleCameraController.isDefaultEnabled()
                        : SelfBattlerBattleCameraController.isEnabled();
                // The badge is a 30 by 12 box placed 50 from the panel's right edge, green for ON
                // and grey for OFF.
                String on = cameraOn ? "ON" : "OFF";
                int bx = layout.panelX + layout.panelWidth - 50;
                context.method_25294(bx, y + 7, bx + 30, y + 19, on.equals("ON") ? 0xFF2A9F45 : 0xFF555555);
                context.method_27535(client.field_1772, class_2561.method_43470(on), bx + 7, y + 9, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Dispatches a button action. Disguise actions are refused in battle mode with a status
     * message; each sent action schedules a server info refresh 450 ms later so that the card
     * picks up the result. Camera actions go to SelfBattlerBattleCameraController and work in both
     * modes.
     */
    private static void runAction(class_310 client, PanelMode mode, String action) {
        if (client == null || client.field_1724 == null) {
            setStatus("No player");
            return;
        }
        switch (action) {
            case "sync" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                // Without a disguise the same button sends 'add' instead of 'sync'.
                sendSelfBattlerDebug(client, PocketMorph.DISGUISE_STATE.hasDisguise() ? "sync" : "add");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Add/Sync");
            }
            case "remove" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                sendSelfBattlerDebug(client, "remove");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Remove");
            }
            case "held" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                sendSelfBattlerItem(client, "held");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Held item");
            }
            case "cosmetic" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                sendSelfBattlerItem(client, "cosmetic");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Cosmetic");
            }
            case "useitem" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                sendSelfBattlerItem(client, "use");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Use Item");
            }
            case "rescue" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                sendSelfBattlerDebug(client, "rescue");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Rescue");
            }
            case "status" -> {
                if (mode == PanelMode.BATTLE) {
                    setStatus("Unavailable in battle");
                    return;
                }
                sendSelfBattlerDebug(client, "status");
                schedulePanelInfoRefresh(PANEL_INFO_ACTION_REFRESH_DELAY_MS);
                setStatus("Status");
            }
            case "camera" -> {
                SelfBattlerBattleCameraController.handleToggleHotkey(client);
                setStatus("Battle Cam");
            }
            case "camera-default" -> {
                // toggleDefaultFromGui returns the new default value, which the status text
                // reports.
                boolean enabled = SelfBattlerBattleCameraController.toggleDefaultFromGui(client);
                setStatus("Battle Cam: " + (enabled ? "ON" : "OFF"));
            }
            // Unknown action keys only set a status message.
            default -> setStatus("Unavailable");
        }
    }

    /**
     * Sends the action together with the current disguise species and properties; any throw turns
     * into a 'Send failed' status and a debug log entry.
     */
    private static void sendSelfBattlerDebug(class_310 client, String action) {
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerDebugRequestPayload(
                    action,
                    PocketMorph.DISGUISE_STATE.getSpecies(),
                    PocketMorph.DISGUISE_STATE.getProperties()
            ));
        } catch (Throwable t) {
            setStatus("Send failed");
            PocketMorph.LOGGER.debug("[{}] battler panel debug action failed: action={}", "PocketMorph", action, t);
        }
    }

    /**
     * Item actions use their own payload type but carry the same fields and share the failure
     * handling of sendSelfBattlerDebug.
     */
    private static void sendSelfBattlerItem(class_310 client, String action) {
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerItemRequestPayload(
                    action,
                    PocketMorph.DISGUISE_STATE.getSpecies(),
                    PocketMorph.DISGUISE_STATE.getProperties()
            ));
        } catch (Throwable t) {
            setStatus("Send failed");
            PocketMorph.LOGGER.debug("[{}] battler panel item action failed: action={}", "PocketMorph", action, t);
        }
    }

    /**
     * A null value is stored as empty text, which drawOpenPanel skips as blank.
     */
    private static void setStatus(String value) {
        statusLine = value == null ? "" : value;
        statusUntilMs = System.currentTimeMillis() + STATUS_VISIBLE_MS;
    }

    /**
     * Marks the server-backed metadata for a refresh once the given delay has
     * passed. The request itself is sent by
     * {@link #requestServerPanelInfoIfNeeded(class_310)}.
     */
    private static void schedulePanelInfoRefresh(long delayMs) {
        // A negative delay clamps to zero, meaning due now. Clearing the probe time makes the next
        // render run activePokemonInfo, and that is where the request goes out, but only when no
        // marked party Pokemon is found. Example: an action at t = 1000 with a 450 ms delay makes
        // the request due at 1450; probes at 1000 and 1250 find it not yet due, and the next probe
        // at or after 1450 sends it despite the 8 s throttle.
        long now = System.currentTimeMillis();
        forcedPanelInfoRefreshAfterMs = now + Math.max(0L, delayMs);
        lastActiveInfoProbeMs = Long.MIN_VALUE;
    }

    /**
     * Builds the outside layout around the vertical middle of the screen at a fixed x. Example
     * with height 480: anchorY is 240, the tab sits at 58,152 via clamp(152, 8, 296), the open
     * panel at 106,80 and the arrow at 78,216. The collapsed arrow is also at 78,216 but 12 wide,
     * so the arrow stays in place when toggling. The context and mouse arguments are not read.
     */
    private static Layout createOutsideLayout(class_310 client, class_332 context, int mouseX, int mouseY) {
        int h = client.method_22683().method_4502();
        int partyRight = PARTY_APPROX_RIGHT;
        int anchorY = h / 2;

        if (outsideOpen) {
            int panelX = partyRight + PARTY_GAP + TAB_WIDTH + ARROW_WIDTH + 6;
            // clamp lets min win when max < min: with height 300 the upper bound 300 - 328 is -28,
            // so panelY becomes 8 and the panel runs past the bottom.
            int panelY = clamp(anchorY - 160, 8, h - PANEL_HEIGHT - 8);
            int arrowX = panelX - ARROW_WIDTH - 4;
            int arrowY = clamp(anchorY - 24, 8, h - ARROW_HEIGHT - 8);
            return new Layout(true, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, arrowX, arrowY, ARROW_WIDTH, ARROW_HEIGHT, partyRight + PARTY_GAP, clamp(anchorY - 88, 8, h - TAB_HEIGHT - 8), TAB_WIDTH, TAB_HEIGHT);
        }

        int tabX = partyRight + PARTY_GAP;
        int tabY = clamp(anchorY - 88, 8, h - TAB_HEIGHT - 8);
        int arrowX = tabX + TAB_WIDTH + 2;
        int arrowY = clamp(anchorY - 24, 8, h - ARROW_HEIGHT - 8);
        return new Layout(false, 0, 0, 0, 0, arrowX, arrowY, OUTSIDE_COLLAPSED_ARROW_WIDTH, ARROW_HEIGHT, tabX, tabY, TAB_WIDTH, TAB_HEIGHT);
    }

    /**
     * Bounds value to the range min to max; if max < min the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds the battle layout at the left edge, centered 18 above the screen's middle. With
     * height 480 the open panel sits at 8,101, the arrow at 170,198 and the tab rectangle at
     * 0,134; collapsed, the tab is at 4,134 and the arrow at 25,198, so the arrow keeps its y when
     * toggling.
     */
    private static Layout createBattleLayout(class_310 client, class_332 context, int mouseX, int mouseY) {
        int h = client.method_22683().method_4502();

        if (battleOpen) {
            int panelX = 8;
            int panelY = Math.max(8, Math.min(h - BATTLE_PANEL_HEIGHT - 8, h / 2 - BATTLE_PANEL_HEIGHT / 2 - 18));
            int arrowX = panelX + BATTLE_PANEL_WIDTH + 2;
            int arrowY = panelY + BATTLE_PANEL_HEIGHT / 2 - ARROW_HEIGHT / 2;
            return new Layout(true, panelX, panelY, BATTLE_PANEL_WIDTH, BATTLE_PANEL_HEIGHT, arrowX, arrowY, ARROW_WIDTH, ARROW_HEIGHT, 0, panelY + BATTLE_PANEL_HEIGHT / 2 - TAB_HEIGHT / 2, TAB_WIDTH, TAB_HEIGHT);
        }

        int tabX = 4;
        int tabY = Math.max(8, Math.min(h - TAB_HEIGHT - 8, h / 2 - TAB_HEIGHT / 2 - 18));
        int arrowX = tabX + TAB_WIDTH + 3;
        int arrowY = tabY + TAB_HEIGHT / 2 - ARROW_HEIGHT / 2;
        // With Battle Extras' side party UI a 0x0 tab is used, which drawCollapsed and containsTab
        // both treat as no tab.
        int collapsedTabWidth = BATTLE_EXTRAS_SIDE_PARTY_UI_PRESENT ? 0 : TAB_WIDTH;
        int collapsedTabHeight = BATTLE_EXTRAS_SIDE_PARTY_UI_PRESENT ? 0 : TAB_HEIGHT;
        return new Layout(false, 0, 0, 0, 0, arrowX, arrowY, ARROW_WIDTH, ARROW_HEIGHT, tabX, tabY, collapsedTabWidth, collapsedTabHeight);
    }

    /**
     * Runs once, during class initialization, to set BATTLE_EXTRAS_SIDE_PARTY_UI_PRESENT. It
     * requires both the mod id to be loaded and the renderer class to be present; any throw,
     * ClassNotFoundException included, gives false.
     */
    private static boolean detectBattleExtrasSidePartyUi() {
        try {
            if (!FabricLoader.getInstance().isModLoaded("cobblemon-battle-extras")) {
                return false;
            }
            // Only checks that the class exists; it is not initialized.
            Class.forName("name.modid.client.PartyInfoSideRenderer", false,
                    PocketMorphBattlerPanelOverlay.class.getClassLoader());
            PocketMorph.LOGGER.info("[{}] Battle Extras side-party UI detected; using arrow-only collapsed in-battle Battler HUD tab", "PocketMorph");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The config flag is checked first, so with the HUD turned off the reflective party probes are
     * skipped.
     */
    private static boolean shouldShowOutsideHud(class_310 client) {
        return PocketMorphConfig.getClient().visuals.showBattlerHudOutsideBattle && canUseOutsidePanel(client);
    }

    /**
     * The panel is an auxiliary tab to Cobblemon's party UI, so it is only valid
     * for a real player whose HUD is not hidden, who is not in a Cobblemon battle,
     * and for whom Cobblemon itself reports that its party UI can render.
     */
    private static boolean canUseOutsidePanel(class_310 client) {
        // The checks run from the cheapest to the reflective party probe, which comes last.
        if (client == null || client.field_1724 == null || client.field_1690 == null || client.field_1690.field_1842) {
            return false;
        }
        // A throw from the method_53526 check is swallowed, so the remaining checks still decide
        // the result.
        try {
            if (client.method_53526() != null && client.method_53526().method_53536()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        // During a Cobblemon battle the outside panel is unavailable; the battle panel is drawn
        // through renderOverScreen instead.
        if (PocketMorphGuiScreen.isCobblemonBattleActiveForOverlay()) {
            return false;
        }
        return hasRenderableCobblemonParty();
    }

    /**
     * Returns whether Cobblemon's party UI can render and the client-visible
     * party has Pokemon. The result is cached briefly.
     */
    private static boolean hasRenderableCobblemonParty() {
        // Reuses a result from the last 250 ms. An unset timestamp, or one in the future after the
        // clock moved back, gives a negative difference and forces a fresh probe.
        long now = System.currentTimeMillis();
        if (now - lastPartyVisibilityProbeMs >= 0L && now - lastPartyVisibilityProbeMs < PARTY_VISIBILITY_PROBE_INTERVAL_MS) {
            return cachedPartyVisible;
        }

        lastPartyVisibilityProbeMs = now;
        // The party is counted only when canRender reports true.
        cachedPartyVisible = canCobblemonPartyRender() && countCobblemonPartyPokemon() > 0;
        return cachedPartyVisible;
    }

    /**
     * Matches by the lowercased fully qualified class name: any screen whose class name contains
     * both 'cobblemon' and 'battle' counts as a battle screen.
     */
    public static boolean isBattleScreen(@Nullable class_437 screen) {
        if (screen == null) {
            return false;
        }
        String name = screen.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("cobblemon") && name.contains("battle");
    }

    /**
     * Calls canRender on the PartyOverlay Kotlin companion instance through reflection; a
     * non-Boolean result or any failure reads as false.
     */
    private static boolean canCobblemonPartyRender() {
        try {
            Class<?> companionClass = Class.forName("com.cobblemon.mod.common.client.gui.PartyOverlay$Companion");
            Class<?> overlayClass = Class.forName("com.cobblemon.mod.common.client.gui.PartyOverlay");
            Object companion = overlayClass.getField("Companion").get(null);
            java.lang.reflect.Method canRender = companionClass.getMethod("canRender");
            Object value = canRender.invoke(companion);
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks CobblemonClient.INSTANCE.getStorage().getParty().getSlots() by reflection and counts
     * the non-null entries; a non-List result or any failure gives 0, which hides the outside
     * panel.
     */
    private static int countCobblemonPartyPokemon() {
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
            Object storage = cobblemonClientClass.getMethod("getStorage").invoke(instance);
            Object party = storage.getClass().getMethod("getParty").invoke(storage);
            Object slotsObj = party.getClass().getMethod("getSlots").invoke(party);
            if (!(slotsObj instanceof java.util.List<?> slots)) {
                return 0;
            }
            int count = 0;
            for (Object slot : slots) {
                if (slot != null) {
                    // Counts non-empty slots without calling into the Pokemon objects.
                    count++;
                }
            }
            return count;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Formats the disguise species for display: drops a namespace before the first colon, turns
     * '_' and '-' into spaces and title-cases each word, so 'cobblemon:mr_mime' becomes 'Mr Mime'.
     * A trailing colon, as in 'abc:', is kept because nothing follows it, and a species that
     * leaves no word characters gives 'Active'.
     */
    private static String activeSpeciesLabel(class_310 client) {
        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        if (species == null || species.isBlank()) {
            // Avoid showing guessed names such as the first party Pokemon.
            return "None";
        }
        String cleaned = species.trim();
        int colon = cleaned.indexOf(':');
        if (colon >= 0 && colon < cleaned.length() - 1) cleaned = cleaned.substring(colon + 1);
        cleaned = cleaned.replace('_', ' ').replace('-', ' ');
        String[] parts = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.length() == 0 ? "Active" : out.toString();
    }

    /**
     * Uses the card's level when it is positive, otherwise the synced disguise's resolved shown
     * level, floored at 1; 1 is also the result of any failure.
     */
    private static int activeLevel(class_310 client) {
        PanelPokemonInfo info = activePokemonInfo(client);
        if (info.level() > 0) {
            return info.level();
        }
        try {
            if (client == null || client.field_1724 == null) return 1;
            SyncedDisguiseData data = ClientDisguiseSyncManager.getRemoteState(client.field_1724.method_5667());
            if (data == null) return 1;
            return Math.max(1, data.resolvedShownLevel());
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Builds the card data at most once per 250 ms; every other call gets cachedActiveInfo. Each
     * priority below returns as soon as it yields a result, and any throw drops to the
     * label-and-level card at the end.
     */
    private static PanelPokemonInfo activePokemonInfo(class_310 client) {
        long now = System.currentTimeMillis();
        if (now - lastActiveInfoProbeMs >= 0L
                && now - lastActiveInfoProbeMs < ACTIVE_INFO_REFRESH_MS) {
            return cachedActiveInfo;
        }
        lastActiveInfoProbeMs = now;

        try {
            // Priority 1: a real client-visible Pokemon carrying PocketMorph's
            // self-battler NBT marker is the state card source.
            Object pokemon = findClientSelfBattlerPokemon();
            if (pokemon != null) {
                cachedActiveInfo = buildPanelPokemonInfo(pokemon, true);
                return cachedActiveInfo;
            }

            // Priority 2: ask the server for metadata about the active disguise.
            // The request is throttled by species/properties so panel rendering
            // does not spam packets.
            requestServerPanelInfoIfNeeded(client);
            ModPayloads.SelfBattlerPanelInfoPayload serverInfo = currentServerPanelInfo();
            // A payload with hasRecord false counts as no server info, and the lookup falls
            // through to the local preview.
            if (serverInfo != null && serverInfo.hasRecord()) {
                // The server payload supplies the numbers; the preview Pokemon supplies only the
                // portrait, the shiny flag and the type color.
                Object previewPokemon = previewPokemonForCurrentDisguise();
                if (previewPokemon == null) {
                    previewPokemon = findClientPokemonMatchingActiveDisguise();
                }
                cachedActiveInfo = buildPanelPokemonInfo(serverInfo, previewPokemon, client);
                return cachedActiveInfo;
            }

            // Priority 3: preview the Pokemon represented by the already-applied
            // disguise state.
            PanelPokemonInfo previewInfo = inactivePreviewPokemonInfo(client);
            if (previewInfo != null) {
                cachedActiveInfo = previewInfo;
                return cachedActiveInfo;
            }

            // Priority 4: as a last preview resort, match the active species to
            // an existing Cobblemon party entry without calling add/sync.
            pokemon = findClientPokemonMatchingActiveDisguise();
            if (pokemon != null) {
                cachedActiveInfo = buildInactivePreviewInfo(pokemon, client);
                return cachedActiveInfo;
            }
        } catch (Throwable ignored) {
            // Keep the panel stable even if Cobblemon changes client APIs.
        }
        // Last-resort card: the formatted species label, or 'None' without a disguise, plus the
        // synced shown level of at least 1. It carries no Pokemon object, so drawOpenPanel shows
        // initials.
        String activeName = activeSpeciesLabel(client);
        int level = 1;
        try {
            if (client != null && client.field_1724 != null) {
                SyncedDisguiseData data = ClientDisguiseSyncManager.getRemoteState(client.field_1724.method_5667());
                if (data != null) level = Math.max(1, data.resolvedShownLevel());
            }
        } catch (Throwable ignored) {
            // Keep the HUD stable if the synced state lookup fails.
        }
        cachedActiveInfo = PanelPokemonInfo.fallback(activeName, level);
        return cachedActiveInfo;
    }

    /**
     * Sends a throttled panel-info request for the active disguise. A due forced
     * refresh or a changed disguise key bypasses the throttle. Without a
     * disguise the cached server info is cleared instead.
     */
    private static void requestServerPanelInfoIfNeeded(class_310 client) {
        if (client == null || client.field_1724 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            cachedServerPanelInfo = null;
            cachedServerPanelInfoKey = "";
            return;
        }
        String species = clean(PocketMorph.DISGUISE_STATE.getSpecies(), "");
        String properties = clean(PocketMorph.DISGUISE_STATE.getProperties(), "");
        String key = panelInfoKey(species, properties);
        long now = System.currentTimeMillis();
        // forced turns true once the scheduled time has passed; Long.MIN_VALUE means none is
        // pending. Example with the same key, last sent at t = 0 and nothing forced: calls before
        // t = 8000 return early, and the one at 8000 sends.
        boolean forced = forcedPanelInfoRefreshAfterMs != Long.MIN_VALUE && now >= forcedPanelInfoRefreshAfterMs;
        boolean sameKey = key.equals(lastPanelInfoRequestKey);
        if (sameKey && !forced && now - lastPanelInfoRequestMs >= 0L && now - lastPanelInfoRequestMs < PANEL_INFO_REQUEST_INTERVAL_MS) {
            return;
        }
        // The key, time and pending force are updated before sending, so a failed send is retried
        // only when the throttle next allows it.
        lastPanelInfoRequestKey = key;
        lastPanelInfoRequestMs = now;
        forcedPanelInfoRefreshAfterMs = Long.MIN_VALUE;
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerPanelInfoRequestPayload(species, properties));
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] battler panel info request failed", "PocketMorph", t);
        }
    }

    /**
     * Returns the cached payload only while it was computed for the current disguise. Keys are
     * compared trimmed and lowercased, so 'Abc' and 'abc ' match.
     */
    @Nullable
    private static ModPayloads.SelfBattlerPanelInfoPayload currentServerPanelInfo() {
        if (cachedServerPanelInfo == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return null;
        }
        String currentKey = panelInfoKey(PocketMorph.DISGUISE_STATE.getSpecies(), PocketMorph.DISGUISE_STATE.getProperties());
        return currentKey.equals(cachedServerPanelInfoKey) ? cachedServerPanelInfo : null;
    }

    /**
     * The newline keeps species and properties apart: species 'a' with properties 'b c' and
     * species 'a b' with properties 'c' give different keys.
     */
    private static String panelInfoKey(String species, String properties) {
        return clean(species, "").trim().toLowerCase(Locale.ROOT) + "\n" + clean(properties, "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a card from a server payload. A blank display name falls back to the formatted
     * species label and the level is floored at 1; HP, fainted, status and active come straight
     * from the payload.
     */
    private static PanelPokemonInfo buildPanelPokemonInfo(ModPayloads.SelfBattlerPanelInfoPayload payload, @Nullable Object previewPokemon, class_310 client) {
        String display = clean(payload.displayName(), "");
        if (display.isBlank()) {
            display = activeSpeciesLabel(client);
        }
        String species = clean(payload.species(), "");
        boolean shiny = previewPokemon != null && invokeBoolean(previewPokemon, "getShiny", false);
        int color = previewPokemon == null ? 0xFF554280 : primaryTypeColor(previewPokemon, shiny);
        UUID uuid = payload.pokemonUuid();
        // Without a server uuid, a name-based UUID is derived from species, display name and
        // properties, so the same disguise maps to the same portrait state on every frame.
        if (uuid == null) {
            String key = species + "|" + display + "|" + clean(payload.properties(), "");
            uuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        }
        return new PanelPokemonInfo(
                previewPokemon,
                uuid,
                display,
                species,
                Math.max(1, payload.level()),
                payload.hp(),
                payload.maxHp(),
                payload.fainted(),
                shiny,
                clean(payload.status(), ""),
                color,
                payload.active()
        );
    }

    /**
     * Without a disguise the preview cache is reset as well, and null is returned.
     */
    @Nullable
    private static PanelPokemonInfo inactivePreviewPokemonInfo(class_310 client) {
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            cachedPreviewStateKey = "";
            cachedPreviewPokemon = null;
            return null;
        }
        Object pokemon = previewPokemonForCurrentDisguise();
        if (pokemon == null) {
            return null;
        }
        return buildInactivePreviewInfo(pokemon, client);
    }

    /**
     * Builds the preview through CobblemonVisualResolver once per species and properties pair;
     * unlike panelInfoKey, this key is case sensitive. A null result or a throw is cached too, so
     * a failing pair is not tried again until the disguise changes.
     */
    @Nullable
    private static Object previewPokemonForCurrentDisguise() {
        String species = clean(PocketMorph.DISGUISE_STATE.getSpecies(), "");
        if (species.isBlank()) {
            cachedPreviewStateKey = "";
            cachedPreviewPokemon = null;
            return null;
        }
        String properties = clean(PocketMorph.DISGUISE_STATE.getProperties(), "");
        String key = species + "\n" + properties;
        if (key.equals(cachedPreviewStateKey)) {
            return cachedPreviewPokemon;
        }
        cachedPreviewStateKey = key;
        cachedPreviewPokemon = null;
        try {
            cachedPreviewPokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(species, properties);
        } catch (Throwable ignored) {
            cachedPreviewPokemon = null;
        }
        return cachedPreviewPokemon;
    }

    /**
     * Returns the first party entry carrying the self-battler marker; party order decides when
     * several carry it.
     */
    @Nullable
    private static Object findClientSelfBattlerPokemon() {
        for (Object pokemon : clientPartyPokemon()) {
            if (pokemon != null && isClientSelfBattlerPokemon(pokemon)) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Returns the first party Pokemon whose normalized species equals the disguise's;
     * 'cobblemon:mr_mime' and 'Mr Mime' both normalize to 'mr_mime'.
     */
    @Nullable
    private static Object findClientPokemonMatchingActiveDisguise() {
        String activeSpecies = normalizeSpeciesKey(PocketMorph.DISGUISE_STATE.getSpecies());
        if (activeSpecies.isBlank()) {
            return null;
        }
        for (Object pokemon : clientPartyPokemon()) {
            if (pokemon == null) {
                continue;
            }
            String pokemonSpecies = normalizeSpeciesKey(inferPokemonSpeciesId(pokemon));
            if (!pokemonSpecies.isBlank() && pokemonSpecies.equals(activeSpecies)) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Copies the reflected slot list into a new ArrayList so callers iterate over their own list;
     * null slots are copied too and skipped by callers. Any failure gives an empty list.
     */
    private static List<Object> clientPartyPokemon() {
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
            Object storage = cobblemonClientClass.getMethod("getStorage").invoke(instance);
            Object party = storage.getClass().getMethod("getParty").invoke(storage);
            Object slotsObj = party.getClass().getMethod("getSlots").invoke(party);
            if (slotsObj instanceof java.util.List<?> slots) {
                ArrayList<Object> out = new ArrayList<>(slots.size());
                out.addAll(slots);
                return out;
            }
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * Reads the Pokemon's persistent data. A Pokemon counts as marked when method_10577 for
     * 'PocketMorphSelfBattler' returns true or method_10558 for 'PocketMorphSelfBattlerKey' gives
     * non-blank text; a result that is not a class_2487, or any throw, means not marked.
     */
    private static boolean isClientSelfBattlerPokemon(Object pokemon) {
        try {
            Object nbtObj = pokemon.getClass().getMethod("getPersistentData").invoke(pokemon);
            if (!(nbtObj instanceof class_2487 nbt)) {
                return false;
            }
            return nbt.method_10577("PocketMorphSelfBattler") || !clean(nbt.method_10558("PocketMorphSelfBattlerKey"), "").isBlank();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds a card from a live client Pokemon. A missing HP getter yields -1, clamped to 0, so hp
     * and maxHp both become 0 and hasHp is false. The isFainted fallback, hp == 0 with a known
     * max, is used only when that getter is missing or returns no Boolean.
     */
    private static PanelPokemonInfo buildPanelPokemonInfo(Object pokemon, boolean active) {
        String display = pokemonDisplayName(pokemon);
        String species = inferPokemonSpeciesId(pokemon);
        int level = invokeInt(pokemon, "getLevel", 1);
        int hp = Math.max(0, invokeInt(pokemon, "getCurrentHealth", -1));
        int maxHp = Math.max(0, invokeInt(pokemon, "getMaxHealth", -1));
        boolean fainted = invokeBoolean(pokemon, "isFainted", hp == 0 && maxHp > 0);
        boolean shiny = invokeBoolean(pokemon, "getShiny", false);
        String status = pokemonStatusLabel(pokemon, fainted);
        UUID uuid = stablePokemonUuid(pokemon, species, display);
        int color = primaryTypeColor(pokemon, shiny);
        return new PanelPokemonInfo(pokemon, uuid, display, species, level, hp, maxHp, fainted, shiny, status, color, active);
    }

    /**
     * Builds a preview card: HP stays -1, so no HP line is shown and the bar draws full; status is
     * empty and active is false, so the status line stays blank. The level comes from the synced
     * shown level, not from the preview Pokemon.
     */
    private static PanelPokemonInfo buildInactivePreviewInfo(Object pokemon, class_310 client) {
        String display = pokemonDisplayName(pokemon);
        // 'Unknown' is what prettifySpecies returns for an empty species, so that name is replaced
        // by the disguise label as well.
        if (display == null || display.isBlank() || "Unknown".equalsIgnoreCase(display)) {
            display = activeSpeciesLabel(client);
        }
        String species = inferPokemonSpeciesId(pokemon);
        int level = currentShownLevel(client);
        boolean shiny = invokeBoolean(pokemon, "getShiny", false);
        UUID uuid = stablePokemonUuid(pokemon, species, display);
        int color = primaryTypeColor(pokemon, shiny);
        return new PanelPokemonInfo(pokemon, uuid, display, species, Math.max(1, level), -1, -1, false, shiny, "", color, false);
    }

    /**
     * Synced shown level of the local player, floored at 1; any failure also gives 1.
     */
    private static int currentShownLevel(class_310 client) {
        try {
            if (client == null || client.field_1724 == null) return 1;
            SyncedDisguiseData data = ClientDisguiseSyncManager.getRemoteState(client.field_1724.method_5667());
            if (data == null) return 1;
            return Math.max(1, data.resolvedShownLevel());
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Prefers the Pokemon's own getUuid; otherwise derives a name-based UUID from species, display
     * name and the current disguise properties.
     */
    private static UUID stablePokemonUuid(Object pokemon, String species, String display) {
        UUID uuid = invokeUuid(pokemon, "getUuid");
        if (uuid != null) return uuid;
        String key = clean(species, "") + "|" + clean(display, "") + "|" + clean(PocketMorph.DISGUISE_STATE.getProperties(), "");
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Calls getDisplayName(false) through reflection; a class_2561 result is read with getString
     * and any other non-null result with toString. Blank or failing results fall back to the
     * prettified species id.
     */
    private static String pokemonDisplayName(Object pokemon) {
        try {
            Object name = pokemon.getClass().getMethod("getDisplayName", boolean.class).invoke(pokemon, false);
            if (name instanceof class_2561 text) {
                String value = text.getString();
                if (!value.isBlank()) return value;
            } else if (name != null) {
                String value = name.toString();
                if (!value.isBlank()) return value;
            }
        } catch (Throwable ignored) {
        }
        return prettifySpecies(inferPokemonSpeciesId(pokemon));
    }

    /**
     * The species id is getSpecies().getResourceIdentifier() as text, else getSpecies().getName(),
     * else an empty string.
     */
    private static String inferPokemonSpeciesId(Object pokemon) {
        try {
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            if (species == null) return "";
            try {
                Object id = species.getClass().getMethod("getResourceIdentifier").invoke(species);
                if (id != null) {
                    String value = id.toString();
                    if (!value.isBlank()) return value;
                }
            } catch (Throwable ignored) {
            }
            try {
                Object name = species.getClass().getMethod("getName").invoke(species);
                return name == null ? "" : name.toString();
            } catch (Throwable ignored) {
                return "";
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Fainted takes precedence over any status. Otherwise reads getStatus().getStatus(),
     * preferring an uppercased showdown name and falling back to a prettified name; no status, or
     * any failure, gives 'OK'.
     */
    private static String pokemonStatusLabel(Object pokemon, boolean fainted) {
        if (fainted) return "Fainted";
        try {
            Object container = pokemon.getClass().getMethod("getStatus").invoke(pokemon);
            if (container == null) return "OK";
            Object status = container.getClass().getMethod("getStatus").invoke(container);
            if (status == null) return "OK";
            try {
                Object showdown = status.getClass().getMethod("getShowdownName").invoke(status);
                if (showdown != null && !showdown.toString().isBlank()) return showdown.toString().toUpperCase(Locale.ROOT);
            } catch (Throwable ignored) {
            }
            try {
                Object name = status.getClass().getMethod("getName").invoke(status);
                if (name == null || name.toString().isBlank()) return "OK";
                return prettifySpecies(name.toString());
            } catch (Throwable ignored) {
                return "OK";
            }
        } catch (Throwable ignored) {
            return "OK";
        }
    }

    /**
     * Uses the primary type's hue as an RGB color with alpha forced opaque, so a hue of 0x3399FF
     * gives 0xFF3399FF. A hue with all RGB bits zero, or a failure, falls back to gold for shiny
     * Pokemon and purple otherwise.
     */
    private static int primaryTypeColor(Object pokemon, boolean shiny) {
        try {
            Object type = pokemon.getClass().getMethod("getPrimaryType").invoke(pokemon);
            if (type != null) {
                Object hue = type.getClass().getMethod("getHue").invoke(type);
                if (hue instanceof Number number) {
                    int rgb = number.intValue();
                    if ((rgb & 0x00FFFFFF) != 0) return 0xFF000000 | (rgb & 0x00FFFFFF);
                }
            }
        } catch (Throwable ignored) {
        }
        return shiny ? 0xFFB89142 : 0xFF554280;
    }

    /**
     * Draws the Pokemon portrait through Cobblemon's drawPosablePortrait helper.
     * The method is called through reflection so there is no hard compile-time
     * dependency on Cobblemon API classes.
     */
    private static boolean drawCobblemonPortrait(class_332 context, PanelPokemonInfo info, int x, int y, int size) {
        // The profiler span is recorded on every exit path, including the early returns and the
        // failures.
        final long portraitStart = PerfDebugProfiler.begin();
        // A portrait needs both a Pokemon and a uuid; the uuid selects the cached state in
        // PORTRAIT_STATES.
        if (context == null || info == null || info.pokemon() == null || info.uuid() == null) {
            PerfDebugProfiler.record(PerfDebugProfiler.BATTLER_PANEL_PORTRAIT, portraitStart);
            return false;
        }
        try {
            Object pokemon = info.pokemon();
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            Object identifier = species.getClass().getMethod("getResourceIdentifier").invoke(species);
            Object form = pokemon.getClass().getMethod("getForm").invoke(pokemon);
            float baseScale = 1.0F;
            try {
                Object scale = form.getClass().getMethod("getBaseScale").invoke(form);
                if (scale instanceof Number number) {
                    // The base scale is floored at 0.2 and stays 1.0 when the form provides none.
                    baseScale = Math.max(0.2F, number.floatValue());
                }
            } catch (Throwable ignored) {
            }

            // Aspects are written into the state on each frame before drawing; a missing setter or
            // a failure leaves the state unchanged.
            Object state = portraitState(info.uuid());
            try {
                Object aspects = pokemon.getClass().getMethod("getAspects").invoke(pokemon);
                java.lang.reflect.Method setter = floatingSetAspectsMethod(state);
                if (setter != null) setter.invoke(state, aspects);
            } catch (Throwable ignored) {
            }

            java.lang.reflect.Method draw = drawPosablePortraitDefaultMethod();
            // When the draw method, the state or the identifier is missing, returns false so that
            // the caller draws the initials box instead.
            if (draw == null || state == null || identifier == null) {
                PerfDebugProfiler.record(PerfDebugProfiler.BATTLER_PANEL_PORTRAIT, portraitStart);
                return false;
            }

            // Keep the matrix push/pop and scissor balanced even if the draw throws.
            class_4587 matrices = context.method_51448();
            // The flags record what must be undone. They are cleared right after the normal pop
            // and scissor end, so the finally block only undoes steps that an exception
            // interrupted and never repeats them.
            boolean pushed = false;
            boolean scissor = false;
            try {
                context.method_44379(x, y, x + size, y + size);
                scissor = true;
                matrices.method_22903();
                pushed = true;
                matrices.method_46416(x + size / 2.0F - 1F, y - 12F, 100F);
                // The arguments must line up with the 19-parameter signature matched in
                // drawPosablePortraitDefaultMethod; the identifier, matrices, base scale and state
                // are the values gathered from the Pokemon above.
                draw.invoke(null, identifier, matrices, 0F, baseScale, false, state,
                        0F, 0F, 0F, 0F, 0F,
                        0F, false, 0F, 0F, 0F, 0F, 0x1EF94, null);
                matrices.method_22909();
                pushed = false;
                context.method_44380();
                scissor = false;
                PerfDebugProfiler.record(PerfDebugProfiler.BATTLER_PANEL_PORTRAIT, portraitStart);
                return true;
            } finally {
                if (pushed) {
                    try {
                        matrices.method_22909();
                    } catch (Throwable ignored) {
                    }
                }
                if (scissor) {
                    try {
                        context.method_44380();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any reflective failure, a null species or form included, ends here with false.
            PerfDebugProfiler.record(PerfDebugProfiler.BATTLER_PANEL_PORTRAIT, portraitStart);
            return false;
        }
    }

    /**
     * Returns the cached state for a uuid, creating a FloatingState through its no-argument
     * constructor on first use; get also refreshes the entry's place in the LRU order. A failed
     * creation returns null and caches nothing, so it is tried again on the next frame.
     */
    private static Object portraitState(UUID uuid) {
        Object existing = PORTRAIT_STATES.get(uuid);
        if (existing != null) return existing;
        try {
            Object created = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.FloatingState")
                    .getConstructor()
                    .newInstance();
            PORTRAIT_STATES.put(uuid, created);
            return created;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the first public one-argument setCurrentAspects on the state's class and caches it;
     * the cached method is reused for later states without checking their class again.
     */
    private static java.lang.reflect.Method floatingSetAspectsMethod(Object state) {
        if (state == null) {
            return null;
        }
        java.lang.reflect.Method cached = FLOATING_SET_ASPECTS_METHOD;
        if (cached != null) {
            return cached;
        }
        try {
            for (java.lang.reflect.Method method : state.getClass().getMethods()) {
                if (method.getName().equals("setCurrentAspects") && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    FLOATING_SET_ASPECTS_METHOD = method;
                    return method;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Finds the public method named 'drawPosablePortrait$default' with 19 parameters on
     * GuiUtilsKt, the Kotlin-generated bridge for default arguments, and caches it.
     */
    private static java.lang.reflect.Method drawPosablePortraitDefaultMethod() {
        java.lang.reflect.Method cached = DRAW_POSABLE_PORTRAIT_DEFAULT_METHOD;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> guiUtils = Class.forName("com.cobblemon.mod.common.api.gui.GuiUtilsKt");
            for (java.lang.reflect.Method method : guiUtils.getMethods()) {
                if (method.getName().equals("drawPosablePortrait$default")
                        && method.getParameterCount() == 19) {
                    method.setAccessible(true);
                    DRAW_POSABLE_PORTRAIT_DEFAULT_METHOD = method;
                    return method;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Invokes a public no-argument method by name; a non-Number result or any failure returns the
     * fallback.
     */
    private static int invokeInt(Object target, String method, int fallback) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            if (!(value instanceof Number number)) return fallback;
            return number.intValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same lookup as invokeInt; a non-Boolean result, such as null, or any failure returns the
     * fallback.
     */
    private static boolean invokeBoolean(Object target, String method, boolean fallback) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            if (!(value instanceof Boolean bool)) return fallback;
            return bool;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same lookup as invokeInt; returns null when the value is not a UUID or the call fails.
     */
    private static UUID invokeUuid(Object target, String method) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            if (!(value instanceof UUID uuid)) return null;
            return uuid;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds the key used for species matching: trimmed, lowercased, namespace dropped, and '-'
     * and spaces turned into '_'. Example: 'Cobblemon:Mr-Mime' becomes 'mr_mime'.
     */
    private static String normalizeSpeciesKey(String species) {
        String value = clean(species, "").trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }
        return value.replace("-", "_").replace(" ", "_");
    }

    /**
     * Applies the same formatting as activeSpeciesLabel to any id but returns 'Unknown' when
     * nothing is left; 'cobblemon:big_red' gives 'Big Red'.
     */
    private static String prettifySpecies(String species) {
        String cleaned = clean(species, "").trim();
        int colon = cleaned.indexOf(':');
        if (colon >= 0 && colon < cleaned.length() - 1) cleaned = cleaned.substring(colon + 1);
        cleaned = cleaned.replace('_', ' ').replace('-', ' ');
        if (cleaned.isBlank()) return "Unknown";
        String[] parts = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    private static void drawPanelBox(class_332 context, int x, int y, int width, int height, int fill, int light, int dark) {
        context.method_25294(x, y, x + width, y + height, fill);
        context.method_25294(x, y, x + width, y + 2, light);
        context.method_25294(x, y, x + 2, y + height, light);
        context.method_25294(x, y + height - 2, x + width, y + height, dark);
        context.method_25294(x + width - 2, y, x + width, y + height, dark);
        context.method_25294(x + 3, y + 3, x + width - 3, y + 4, 0x55FFFFFF);
    }

    /**
     * Boxed arrow glyph centered in the box; its y is shifted up by 4 to center the text line
     * vertically.
     */
    private static void drawArrowTab(class_332 context, int x, int y, int width, int height, boolean pointsRight) {
        drawPanelBox(context, x, y, width, height, 0xD03A3A3A, 0xFF8C8C8C, 0xFF252525);
        class_310 client = class_310.method_1551();
        if (client == null) return;
        String arrow = pointsRight ? ">" : "<";
        drawCenteredString(context, arrow, x + width / 2, y + height / 2 - 4, 0xFFFFFFFF);
    }

    /**
     * Draws horizontal lines only: a rectangle 1 tall from x1 to x2 at y.
     */
    private static void drawLine(class_332 context, int x1, int y, int x2, int y2, int color) {
        context.method_25294(x1, y, x2, y + 1, color);
    }

    /**
     * Draws a 1-wide dark border around a colored fill, with the label cut to its first two
     * characters and centered horizontally by its measured width.
     */
    private static void drawIconBox(class_332 context, int x, int y, int width, int height, int color, String label, int labelColor) {
        context.method_25294(x, y, x + width, y + height, 0xFF202020);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, color);
        class_310 client = class_310.method_1551();
        if (client == null || label == null || label.isBlank()) return;
        String clipped = label.length() > 2 ? label.substring(0, 2) : label;
        int tx = x + width / 2 - client.field_1772.method_1727(clipped) / 2;
        int ty = y + height / 2 - 4;
        context.method_27535(client.field_1772, class_2561.method_43470(clipped), tx, ty, labelColor);
    }

    /**
     * Pixel-art icons for the known actions, built from rectangles at fixed offsets; outline and
     * colors are dimmed when disabled. Unknown actions get a colored box with a letter from
     * iconForAction.
     */
    private static void drawActionIcon(class_332 context, String action, int x, int y, int size, boolean enabled) {
        String key = action == null ? "" : action;
        int outline = enabled ? 0xFF202020 : 0xFF242424;

        switch (key) {
            case "sync" -> drawSyncIcon(context, x, y, size, enabled, outline);
            case "remove" -> drawRemoveIcon(context, x, y, size, enabled, outline);
            case "held" -> drawBagIcon(context, x, y, size, enabled, outline);
            case "cosmetic" -> drawShirtIcon(context, x, y, size, enabled, outline);
            case "useitem" -> drawUseItemIcon(context, x, y, size, enabled, outline);
            case "camera", "camera-default" -> drawCameraIcon(context, x, y, size, enabled, outline);
            case "status" -> drawClipboardIcon(context, x, y, size, enabled, outline);
            default -> {
                drawIconBox(context, x, y, size, size, enabled ? colorForAction(key) : 0xFF666666,
                        iconForAction(key), enabled ? 0xFFFFFFFF : 0xFFA0A0A0);
            }
        }
    }

    private static int iconColor(boolean enabled, int normal, int disabled) {
        return enabled ? normal : disabled;
    }

    /**
     * Two arrows drawn as stacked rectangles: a light green upper arrow with its head on the right
     * and a darker lower arrow with its head on the left.
     */
    private static void drawSyncIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int green = iconColor(enabled, 0xFF76D84A, 0xFF777777);
        int dark = iconColor(enabled, 0xFF2F7F28, 0xFF505050);

        // Top arc with arrowhead.
        context.method_25294(x + 3, y + 2, x + 11, y + 5, outline);
        context.method_25294(x + 4, y + 3, x + 11, y + 4, green);
        context.method_25294(x + 10, y + 1, x + 15, y + 6, outline);
        context.method_25294(x + 10, y + 2, x + 13, y + 5, green);
        context.method_25294(x + 13, y + 3, x + 15, y + 6, green);
        context.method_25294(x + 11, y + 5, x + 14, y + 8, outline);
        context.method_25294(x + 12, y + 5, x + 13, y + 7, green);

        // Bottom arc with arrowhead.
        context.method_25294(x + 5, y + 12, x + 13, y + 15, outline);
        context.method_25294(x + 5, y + 13, x + 12, y + 14, dark);
        context.method_25294(x + 1, y + 10, x + 7, y + 16, outline);
        context.method_25294(x + 3, y + 11, x + 7, y + 15, dark);
        context.method_25294(x + 1, y + 10, x + 4, y + 13, dark);
        context.method_25294(x + 4, y + 8, x + 7, y + 12, outline);
        context.method_25294(x + 5, y + 9, x + 6, y + 12, dark);
    }

    /**
     * A rounded red gem built from outline bands, a highlight, the body and a darker base, with a
     * white bar across its middle.
     */
    private static void drawRemoveIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int red = iconColor(enabled, 0xFFE04A3D, 0xFF777777);
        int dark = iconColor(enabled, 0xFFB52D28, 0xFF555555);
        int highlight = iconColor(enabled, 0xFFFF7064, 0xFF8A8A8A);

        context.method_25294(x + 5, y + 1, x + 12, y + 2, outline);
        context.method_25294(x + 3, y + 2, x + 14, y + 4, outline);
        context.method_25294(x + 2, y + 4, x + 15, y + 13, outline);
        context.method_25294(x + 3, y + 13, x + 14, y + 15, outline);
        context.method_25294(x + 5, y + 15, x + 12, y + 16, outline);

        context.method_25294(x + 4, y + 3, x + 13, y + 5, highlight);
        context.method_25294(x + 3, y + 5, x + 14, y + 13, red);
        context.method_25294(x + 5, y + 13, x + 12, y + 15, dark);

        // Minus symbol inside the gem.
        context.method_25294(x + 5, y + 7, x + 12, y + 10, 0xFFFFFFFF);
    }

    /**
     * A bag shape from outline, light, body and dark bands, with a buckle drawn last so it sits on
     * top.
     */
    private static void drawBagIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int bag = iconColor(enabled, 0xFFC6924F, 0xFF777777);
        int light = iconColor(enabled, 0xFFE1B36C, 0xFF909090);
        int dark = iconColor(enabled, 0xFF8E6130, 0xFF555555);

        context.method_25294(x + 5, y + 1, x + 12, y + 3, outline);
        context.method_25294(x + 4, y + 3, x + 13, y + 6, outline);
        context.method_25294(x + 2, y + 6, x + 15, y + 15, outline);
        context.method_25294(x + 4, y + 3, x + 13, y + 5, light);
        context.method_25294(x + 3, y + 6, x + 14, y + 14, bag);
        context.method_25294(x + 4, y + 7, x + 13, y + 9, light);
        context.method_25294(x + 4, y + 12, x + 13, y + 15, dark);

        // Lock/buckle.
        context.method_25294(x + 7, y + 8, x + 10, y + 12, 0xFF3A3A3A);
        context.method_25294(x + 8, y + 9, x + 9, y + 11, 0xFFBFC6CA);
    }

    /**
     * A shirt with sleeves drawn as separate blocks beside the body, and a dark collar drawn last.
     */
    private static void drawShirtIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int shirt = iconColor(enabled, 0xFF9F79E5, 0xFF777777);
        int light = iconColor(enabled, 0xFFB792FF, 0xFF909090);
        int dark = iconColor(enabled, 0xFF6D4DB0, 0xFF555555);

        context.method_25294(x + 5, y + 2, x + 12, y + 4, outline);
        context.method_25294(x + 2, y + 4, x + 15, y + 8, outline);
        context.method_25294(x + 4, y + 7, x + 13, y + 15, outline);

        context.method_25294(x + 6, y + 3, x + 11, y + 5, light);
        context.method_25294(x + 3, y + 5, x + 7, y + 8, shirt);
        context.method_25294(x + 10, y + 5, x + 14, y + 8, shirt);
        context.method_25294(x + 5, y + 5, x + 12, y + 14, shirt);
        context.method_25294(x + 5, y + 12, x + 12, y + 15, dark);
        context.method_25294(x + 7, y + 4, x + 10, y + 6, 0xFF403060);
    }

    /**
     * A disc on the left, an arrow in the middle and a target on the lower right; each part lays
     * its outline down first and its colors on top.
     */
    private static void drawUseItemIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int disc = iconColor(enabled, 0xFF9A64FF, 0xFF777777);
        int discLight = iconColor(enabled, 0xFFD6C4FF, 0xFF909090);
        int discDark = iconColor(enabled, 0xFF5E38A8, 0xFF555555);
        int arrow = iconColor(enabled, 0xFF5EE8FF, 0xFF8A8A8A);
        int target = iconColor(enabled, 0xFFFFE070, 0xFF8A8A8A);

        // Left disc.
        context.method_25294(x + 2, y + 2, x + 8, y + 3, outline);
        context.method_25294(x + 1, y + 3, x + 10, y + 8, outline);
        context.method_25294(x + 3, y + 8, x + 9, y + 10, outline);
        context.method_25294(x + 3, y + 3, x + 8, y + 4, discLight);
        context.method_25294(x + 2, y + 4, x + 9, y + 8, disc);
        context.method_25294(x + 4, y + 8, x + 8, y + 9, discDark);
        context.method_25294(x + 5, y + 5, x + 7, y + 7, 0xFFFFFFFF);

        // Small arrow pointing toward the target.
        context.method_25294(x + 9, y + 7, x + 14, y + 9, outline);
        context.method_25294(x + 10, y + 8, x + 14, y + 9, arrow);
        context.method_25294(x + 13, y + 5, x + 16, y + 11, outline);
        context.method_25294(x + 13, y + 6, x + 15, y + 10, arrow);

        // Target reticle/orb.
        context.method_25294(x + 9, y + 11, x + 16, y + 16, outline);
        context.method_25294(x + 10, y + 10, x + 12, y + 12, outline);
        context.method_25294(x + 13, y + 10, x + 15, y + 12, outline);
        context.method_25294(x + 10, y + 12, x + 15, y + 15, target);
        context.method_25294(x + 11, y + 11, x + 12, y + 12, target);
        context.method_25294(x + 13, y + 11, x + 14, y + 12, target);
        context.method_25294(x + 11, y + 13, x + 12, y + 14, 0xFF303030);
        context.method_25294(x + 13, y + 13, x + 14, y + 14, 0xFF303030);
    }

    /**
     * Camera body with a top bump, a lens in the middle and a small orange dot drawn last in the
     * upper-left corner.
     */
    private static void drawCameraIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int body = iconColor(enabled, 0xFF6F7478, 0xFF777777);
        int light = iconColor(enabled, 0xFFBFC5C8, 0xFF909090);
        int dark = iconColor(enabled, 0xFF3F4549, 0xFF555555);
        int lens = iconColor(enabled, 0xFF58BEEA, 0xFF6D6D6D);

        context.method_25294(x + 4, y + 3, x + 11, y + 5, outline);
        context.method_25294(x + 2, y + 5, x + 15, y + 14, outline);
        context.method_25294(x + 4, y + 4, x + 11, y + 6, light);
        context.method_25294(x + 3, y + 6, x + 14, y + 13, body);
        context.method_25294(x + 3, y + 11, x + 14, y + 14, dark);

        // Lens.
        context.method_25294(x + 6, y + 7, x + 12, y + 13, outline);
        context.method_25294(x + 7, y + 8, x + 11, y + 12, lens);
        context.method_25294(x + 8, y + 8, x + 10, y + 10, 0xFFFFFFFF);

        // Small status/record dot.
        context.method_25294(x + 3, y + 6, x + 5, y + 8, iconColor(enabled, 0xFFFF8A3D, 0xFF8A8A8A));
    }

    /**
     * A clipboard with a clip on top and three colored bullets, each followed by a grey line.
     */
    private static void drawClipboardIcon(class_332 context, int x, int y, int size, boolean enabled, int outline) {
        int paper = iconColor(enabled, 0xFFEFEFEF, 0xFF909090);
        int clip = iconColor(enabled, 0xFFB98A54, 0xFF777777);
        int line = iconColor(enabled, 0xFFC8C8C8, 0xFF6A6A6A);

        context.method_25294(x + 4, y + 1, x + 13, y + 4, outline);
        context.method_25294(x + 3, y + 3, x + 14, y + 16, outline);
        context.method_25294(x + 5, y + 2, x + 12, y + 5, clip);
        context.method_25294(x + 4, y + 5, x + 13, y + 15, paper);
        context.method_25294(x + 5, y + 7, x + 7, y + 9, iconColor(enabled, 0xFFE4493F, 0xFF777777));
        context.method_25294(x + 8, y + 7, x + 12, y + 8, line);
        context.method_25294(x + 5, y + 10, x + 7, y + 12, iconColor(enabled, 0xFF4B8FE8, 0xFF777777));
        context.method_25294(x + 8, y + 10, x + 12, y + 11, line);
        context.method_25294(x + 5, y + 13, x + 7, y + 15, iconColor(enabled, 0xFF7BC8E8, 0xFF777777));
        context.method_25294(x + 8, y + 13, x + 12, y + 14, line);
    }

    /**
     * Centers the text by subtracting half of its method_1727 width from centerX.
     */
    private static void drawCenteredString(class_332 context, String value, int centerX, int y, int color) {
        class_310 client = class_310.method_1551();
        if (client == null || value == null) return;
        context.method_27535(client.field_1772, class_2561.method_43470(value), centerX - client.field_1772.method_1727(value) / 2, y, color);
    }

    private static void drawVerticalPocketMorphLabel(class_332 context, int x, int startY) {
        // Colors each letter by its position in the label.
        String text = "PocketMorph Battler";
        // Each non-space letter is drawn 9 below the previous one, and a space adds 5. The 18
        // letters and one space put the last letter's top at 17 * 9 + 5 = 158, which with the +8
        // start fits inside the 176-tall tab.
        String pocket = "Pocket";
        String morph = "Morph";
        int y = startY;
        int compactIndex = 0;
        class_310 client = class_310.method_1551();
        if (client == null) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                y += 5;
                continue;
            }
            int color;
            // Letters are counted without spaces: the first 6 get the Pocket color, the next 5 the
            // Morph color, and the rest white.
            if (compactIndex < pocket.length()) {
                color = 0xFF46AFFF;
            } else if (compactIndex < pocket.length() + morph.length()) {
                color = 0xFF9A74FF;
            } else {
                color = 0xFFFFFFFF;
            }
            context.method_27535(client.field_1772, class_2561.method_43470(String.valueOf(c)), x, y, color);
            y += 9;
            compactIndex++;
        }
    }

    /**
     * Two-color title centered on the combined width of its parts.
     */
    private static void drawCenteredPocketMorphTitle(class_332 context, int centerX, int y) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        String pocket = "Pocket";
        String morph = "Morph";
        int total = client.field_1772.method_1727(pocket) + client.field_1772.method_1727(morph);
        int x = centerX - total / 2;
        context.method_27535(client.field_1772, class_2561.method_43470(pocket), x, y, 0xFF46AFFF);
        context.method_27535(client.field_1772, class_2561.method_43470(morph), x + client.field_1772.method_1727(pocket), y, 0xFF9A74FF);
    }

    /**
     * Measures each part so the three pieces sit flush against each other and the whole title is
     * centered on centerX.
     */
    private static void drawCenteredPocketMorphBattlerTitle(class_332 context, int centerX, int y) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        String pocket = "Pocket";
        String morph = "Morph";
        String battler = " Battler";
        int pocketWidth = client.field_1772.method_1727(pocket);
        int morphWidth = client.field_1772.method_1727(morph);
        int total = pocketWidth
                + morphWidth
                + client.field_1772.method_1727(battler);
        int x = centerX - total / 2;
        context.method_27535(client.field_1772, class_2561.method_43470(pocket), x, y, 0xFF46AFFF);
        context.method_27535(client.field_1772, class_2561.method_43470(morph), x + pocketWidth, y, 0xFF9A74FF);
        context.method_27535(client.field_1772, class_2561.method_43470(battler), x + pocketWidth + morphWidth, y, 0xFFFFFFFF);
    }

    /**
     * The width is floored at 18 and the fill covers the interior, inset by 1, in proportion to
     * the clamped ratio. Example: width 82 and ratio 0.5 fill 40 of 80 in yellow, since green
     * needs a ratio above 0.5 and red applies at or below 0.2. A fainted card uses grey.
     */
    private static void drawMiniHealthBar(class_332 context, int x, int y, int width, int height, float ratio, boolean fainted) {
        int w = Math.max(18, width);
        float clamped = Math.max(0.0F, Math.min(1.0F, ratio));
        int filled = Math.max(0, Math.min(w - 2, Math.round((w - 2) * clamped)));
        int fill = fainted ? 0xFF8A8A8A : (clamped > 0.5F ? 0xFF24A846 : (clamped > 0.2F ? 0xFFE0B238 : 0xFFC94337));
        context.method_25294(x, y, x + w, y + height, 0xFF202020);
        context.method_25294(x + 1, y + 1, x + w - 1, y + height - 1, 0xFF4A4A4A);
        if (filled > 0) context.method_25294(x + 1, y + 1, x + 1 + filled, y + height - 1, fill);
    }

    /**
     * Two-letter badge: the first letters of the first two words, or the first two characters of a
     * single word. 'Mr Mime' gives 'MM' and 'Abc' gives 'Ab'; blank text or 'None' gives 'PM'.
     */
    private static String initialsFor(String label) {
        if (label == null || label.isBlank() || "None".equalsIgnoreCase(label)) return "PM";
        String cleaned = label.trim();
        String[] parts = cleaned.split("\\s+");
        if (parts.length >= 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
            return "" + Character.toUpperCase(parts[0].charAt(0)) + Character.toUpperCase(parts[1].charAt(0));
        }
        return cleaned.length() <= 2 ? cleaned : cleaned.substring(0, 2);
    }

    /**
     * Letter for the fallback icon box; unknown actions get empty text, which drawIconBox skips.
     */
    private static String iconForAction(String action) {
        return switch (action) {
            case "sync" -> "+";
            case "remove" -> "-";
            case "held" -> "H";
            case "cosmetic" -> "C";
            case "camera", "camera-default" -> "B";
            case "status" -> "i";
            default -> "";
        };
    }

    /**
     * Fill colors for the fallback icon box, with grey for unknown actions.
     */
    private static int colorForAction(String action) {
        return switch (action) {
            case "sync" -> 0xFF4FAE3C;
            case "remove" -> 0xFFC53C33;
            case "held" -> 0xFFB78645;
            case "cosmetic" -> 0xFF9A76D2;
            case "camera", "camera-default" -> 0xFF7A8EA0;
            case "status" -> 0xFFD8D8D8;
            default -> 0xFF7A7A7A;
        };
    }

    /**
     * Removes one character at a time from the end until the text fits maxWidth; no ellipsis is
     * added, and a width that nothing fits, such as a negative one, ends with an empty string.
     */
    private static String trimToWidth(class_310 client, String text, int maxWidth) {
        if (client == null || text == null) return "";
        String value = text;
        while (!value.isEmpty() && client.field_1772.method_1727(value) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Null becomes the fallback as given; any other value is trimmed.
     */
    private static String clean(String value, String fallback) {
        return value == null ? fallback : value.trim();
    }

    private enum PanelMode { OUTSIDE, BATTLE }

    /**
     * Card data. hp and maxHp use -1 for unknown, portraitColor fills the initials box when no
     * portrait is drawn, and active picks the 'Active:' or 'Inactive:' label and the default 'OK'
     * status.
     */
    private record PanelPokemonInfo(@Nullable Object pokemon, @Nullable UUID uuid, String displayName, String species, int level, int hp, int maxHp, boolean fainted, boolean shiny, String status, int portraitColor, boolean active) {
        static PanelPokemonInfo empty() {
            return new PanelPokemonInfo(null, null, "None", "", 1, -1, -1, false, false, "", 0xFF554280, false);
        }

        static PanelPokemonInfo fallback(String displayName, int level) {
            // A null or blank name is shown as 'None'.
            String safeName = clean(displayName, "None");
            return new PanelPokemonInfo(null, null, safeName.isBlank() ? "None" : safeName, "", Math.max(1, level), -1, -1, false, false, "", 0xFF554280, false);
        }

        boolean hasPokemon() { return pokemon != null; }
        float hpRatio() {
            // Unknown HP reads as a full bar; otherwise the ratio is hp over maxHp clamped to
            // 0..1, so 30 of 120 gives 0.25.
            if (hp < 0 || maxHp <= 0) return 1.0F;
            return Math.max(0.0F, Math.min(1.0F, hp / (float) maxHp));
        }
        boolean hasHp() { return hp >= 0 && maxHp > 0; }
        String levelLine() { return "Lv. " + Math.max(1, level); }
        String hpLine() { return hasHp() ? ("HP " + hp + "/" + maxHp) : ""; }
        /**
         * A blank status shows 'OK' only on active cards and empty text otherwise.
         */
        String statusLine() { return status == null || status.isBlank() ? (active ? "OK" : "") : status; }
        /**
         * Grey when fainted, green for 'ok' or blank, yellow for anything else.
         */
        int statusColor() {
            if (fainted) return 0xFFB8B8B8;
            String value = PocketMorphBattlerPanelOverlay.clean(status, "").toLowerCase(Locale.ROOT);
            if (value.equals("ok") || value.isBlank()) return 0xFF80D080;
            return 0xFFE0B238;
        }
    }

    /**
     * Geometry of one drawn frame plus the button hit boxes that drawButton adds while drawing;
     * each frame creates a new instance, so boxes from earlier frames do not pile up.
     */
    private static final class Layout {
        final boolean open;
        final int panelX, panelY, panelWidth, panelHeight;
        final int arrowX, arrowY, arrowWidth, arrowHeight;
        final int tabX, tabY, tabWidth, tabHeight;
        final ArrayList<ButtonArea> buttons = new ArrayList<>();

        Layout(boolean open, int panelX, int panelY, int panelWidth, int panelHeight, int arrowX, int arrowY, int arrowWidth, int arrowHeight, int tabX, int tabY, int tabWidth, int tabHeight) {
            this.open = open;
            this.panelX = panelX;
            this.panelY = panelY;
            this.panelWidth = panelWidth;
            this.panelHeight = panelHeight;
            this.arrowX = arrowX;
            this.arrowY = arrowY;
            this.arrowWidth = arrowWidth;
            this.arrowHeight = arrowHeight;
            this.tabX = tabX;
            this.tabY = tabY;
            this.tabWidth = tabWidth;
            this.tabHeight = tabHeight;
        }

        /**
         * Every contains check includes both edges: a 24-wide arrow at x 78 accepts x from 78 to
         * 102.
         */
        boolean containsPanel(int x, int y) {
            return x >= panelX && x <= panelX + panelWidth && y >= panelY && y <= panelY + panelHeight;
        }

        boolean containsArrow(int x, int y) {
            return x >= arrowX && x <= arrowX + arrowWidth && y >= arrowY && y <= arrowY + arrowHeight;
        }

        /**
         * A zero-sized tab matches nothing, so with the arrow-only battle tab only the arrow is
         * clickable.
         */
        boolean containsTab(int x, int y) {
            return tabWidth > 0 && tabHeight > 0
                    && x >= tabX && x <= tabX + tabWidth && y >= tabY && y <= tabY + tabHeight;
        }

        void addButton(String action, int x, int y, int w, int h, boolean enabled) {
            buttons.add(new ButtonArea(action, x, y, w, h, enabled));
        }

        /**
         * The first enabled box containing the point wins; disabled boxes are passed over, so a
         * click on one gives null.
         */
        @Nullable
        String buttonActionAt(int x, int y) {
            for (ButtonArea button : buttons) {
                if (!button.enabled) continue;
                if (x >= button.x && x <= button.x + button.w && y >= button.y && y <= button.y + button.h) {
                    return button.action;
                }
            }
            return null;
        }
    }

    /**
     * Hit box registered by drawButton; enabled is stored so buttonActionAt can pass over disabled
     * buttons.
     */
    private record ButtonArea(String action, int x, int y, int w, int h, boolean enabled) {
    }
}
