/*
 * Prompt shown when a self-battler's evolution collides with an existing save: it shows the old
 * and new species and offers Overwrite or Keep. After choosing, it returns to the screen it
 * replaced. The responded flag joins the two ways out: a button sends its own choice, while
 * closing any other way sends "keep", and only the first of these sends anything.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class PocketMorphEvolutionConflictScreen extends class_437 {
    /**
     * Two 205-wide buttons plus the 6 gap come to 416, which fits inside the 430 panel.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int BUTTON_WIDTH = 205;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    private final class_437 parent;
    private final ModPayloads.SelfBattlerEvolutionConflictPromptPayload payload;
    private boolean responded;

    private PocketMorphEvolutionConflictScreen(class_437 parent, ModPayloads.SelfBattlerEvolutionConflictPromptPayload payload) {
        super(class_2561.method_43470("PocketMorph Evolution Conflict"));
        this.parent = parent;
        this.payload = payload;
    }

    public static void open(class_310 client, ModPayloads.SelfBattlerEvolutionConflictPromptPayload payload) {
        if (client == null || payload == null) {
            return;
        }
        class_437 current = client.field_1755;
        // A replacing prompt inherits the old prompt's parent, so stacked prompts still return to
        // the original screen and not to an earlier prompt.
        class_437 parent = current instanceof PocketMorphEvolutionConflictScreen conflictScreen ? conflictScreen.parent : current;
        client.method_1507(new PocketMorphEvolutionConflictScreen(parent, payload));
    }

    @Override
    protected void method_25426() {
        // The left edge is never under 12; a width of 480 gives (480-430)/2 = 25. The buttons sit
        // at 166 on tall screens and at height-34 on short ones, so a height of 180 puts them at
        // 146.
        int left = Math.max(12, (this.field_22789 - PANEL_WIDTH) / 2);
        int bottomY = Math.min(this.field_22790 - 34, 166);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Overwrite existing " + pretty(this.payload.newSpecies())), button -> respond("overwrite"))
                .method_46434(left, bottomY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Keep existing save"), button -> respond("keep"))
                .method_46434(left + BUTTON_WIDTH + GAP, bottomY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Layers are drawn in order: the full-screen dim, the panel fill and its outline, then the
        // buttons via super, and finally the text on top. The panel bottom is capped at 194, just
        // below the 186 where the buttons end.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0101010);
        int left = Math.max(12, (this.field_22789 - PANEL_WIDTH) / 2);
        int top = 18;
        int bottom = Math.min(this.field_22790 - 8, 194);
        context.method_25294(left - 10, top - 8, left + PANEL_WIDTH + 10, bottom, 0xC0202020);
        context.method_49601(left - 10, top - 8, PANEL_WIDTH + 20, bottom - top + 8, 0x80FFFFFF);

        super.method_25394(context, mouseX, mouseY, delta);
        drawPromptText(context, left, top);
    }

    private void drawPromptText(class_332 context, int left, int y) {
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, y, 0xFFFFFF);
        y += 24;

        String oldSpecies = pretty(this.payload.oldSpecies());
        String newSpecies = pretty(this.payload.newSpecies());
        String[] body = new String[]{
                oldSpecies + " evolved into " + newSpecies + ", but a saved " + newSpecies + " already exists.",
                "Overwrite: replace the saved " + newSpecies + " with this evolved battler.",
                "Keep: preserve the old save. This battler will not be saved as " + newSpecies + ".",
                "Closing this prompt chooses Keep."
        };

        for (int i = 0; i < body.length; i++) {
            // The last line, the note about closing, is drawn dimmer than the rest.
            int color = i == body.length - 1 ? 0xA8A8A8 : 0xD8D8D8;
            // Each line wraps to the panel width minus 8, advances 11 per wrapped line, and leaves
            // 5 extra between entries.
            List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(body[i]), PANEL_WIDTH - 8);
            for (class_5481 line : wrapped) {
                context.method_35720(this.field_22793, line, left + 4, y, color);
                y += 11;
            }
            y += 5;
        }
    }

    @Override
    public void method_25419() {
        // Closing before any button counts as Keep, and that is sent once.
        if (!this.responded) {
            sendChoice("keep");
            this.responded = true;
        }
        class_310 client = this.field_22787;
        if (client != null) {
            client.method_1507(this.parent);
        }
    }

    /**
     * The guard stops repeated clicks from sending a second choice.
     */
    private void respond(String choice) {
        if (this.responded) {
            return;
        }
        this.responded = true;
        sendChoice(choice);
        class_310 client = this.field_22787;
        if (client != null) {
            client.method_1507(this.parent);
        }
    }

    /**
     * A send failure is logged, not thrown. The screen still closes and responded stays true, so
     * no retry happens.
     */
    private static void sendChoice(String choice) {
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerEvolutionConflictChoicePayload(choice));
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn("[{}] failed to send evolution conflict choice '{}': {}", PocketMorph.MOD_NAME, choice, t.toString());
        }
    }

    /**
     * Underscores and hyphens become spaces and only each word's first letter is uppercased:
     * "mr_mime" gives "Mr Mime", and "PORYGON-Z" gives "PORYGON Z". A null or blank input gives
     * "Pokémon".
     */
    private static String pretty(String species) {
        String cleaned = species == null || species.isBlank() ? "Pokémon" : species.trim().replace('_', ' ').replace('-', ' ');
        String[] parts = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? "Pokémon" : out.toString();
    }
}
