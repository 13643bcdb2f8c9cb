// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): one Pokémon, a plain class holding what
// the mod reads of it; saved to and loaded from JSON whole. No battle engine: it has no status, and its health drops
// only when the host makes it faint.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.PokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private boolean shiny;
    private Gender gender;
    private int level = 1;
    private float scaleModifier = 1.0F;
    private float healthShare = 1.0F; // of the maximum health, so that it stays through a level or species change
    private PokemonState state = new InactivePokemonState();
    private boolean tradeable = true;
    private Set<String> forcedAspects = new LinkedHashSet<>();
    private class_1799 heldItem = class_1799.field_8037;
    private class_1799 cosmeticItem = class_1799.field_8037;
    private final class_2487 persistentData = new class_2487();

    public Pokemon() {
        this(PokemonSpecies.getSpecies().iterator().next());
    }

    public Pokemon(Species species) {
        setSpecies(species);
        this.gender = species.getPossibleGenders().iterator().next();
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    // A new species (evolution) takes that species' form of the same name, else its standard form.
    public void setSpecies(Species species) {
        setSpecies(species, form == null ? "" : form.getName());
    }

    private void setSpecies(Species species, String formName) {
        this.species = species;
        this.form = species.getStandardForm();
        for (FormData data : species.getForms()) {
            if (data.getName().equals(formName)) {
                this.form = data;
            }
        }
    }

    public FormData getForm() {
        return form;
    }

    public void setForm(FormData form) {
        this.form = form;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * This stub computes HP from the base stat and level only, unlike Cobblemon, which also adds
     * IVs and EVs. For example, base 45 at level 50 gives 2*45*50/100 + 50 + 10 = 105.
     */
    public int getMaxHealth() {
        return 2 * form.getBaseStats().get("hp") * level / 100 + level + 10;
    }

    public int getCurrentHealth() {
        return Math.round(healthShare * getMaxHealth());
    }

    public void setCurrentHealth(int health) {
        healthShare = Math.clamp((float) health / getMaxHealth(), 0.0F, 1.0F);
    }

    public boolean isFainted() {
        return getCurrentHealth() <= 0;
    }

    public PokemonState getState() {
        return state;
    }

    public void setState(PokemonState state) {
        this.state = state;
    }

    // The Pokémon comes out into the world at the position, as an entity of its own.
    public PokemonEntity sendOut(class_1937 world, class_243 position) {
        PokemonEntity entity = new PokemonEntity(world, this, CobblemonEntities.POKEMON);
        entity.method_33574(position);
        world.method_8649(entity);
        state = new SentOutState(entity);
        return entity;
    }

    // Back into storage: the entity it was sent out as is gone.
    public void recall() {
        if (state instanceof SentOutState sentOut) {
            sentOut.getEntity().method_31472();
        }
        state = new InactivePokemonState();
    }

    /**
     * This stub always returns the raw species name as literal text and has no nickname, unlike
     * Cobblemon, which shows the nickname when one is set and otherwise the translated species
     * name.
     */
    public class_2561 getDisplayName(boolean showTitle) {
        return class_2561.method_43470(species.getName());
    }

    public float getScaleModifier() {
        return scaleModifier;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    public void setTradeable(boolean tradeable) {
        this.tradeable = tradeable;
    }

    public class_2487 getPersistentData() {
        return persistentData;
    }

    public Set<String> getForcedAspects() {
        return forcedAspects;
    }

    public void setForcedAspects(Set<String> forcedAspects) {
        this.forcedAspects = new LinkedHashSet<>(forcedAspects);
    }

    public Set<String> getAspects() {
        Set<String> aspects = new LinkedHashSet<>(form.getAspects());
        aspects.addAll(forcedAspects);
        if (shiny) {
            aspects.add("shiny");
        }
        return aspects;
    }

    public class_1799 heldItem() {
        return heldItem.method_7972();
    }

    public class_1799 cosmeticItem() {
        return cosmeticItem.method_7972();
    }

    public void setCosmeticItem(class_1799 stack) {
        cosmeticItem = single(stack);
    }

    // The held stack becomes one of the given stack (shrunk when told to); the previous one comes back as a new stack.
    public class_1799 swapHeldItem(class_1799 stack, boolean decrement, boolean save) {
        class_1799 previous = heldItem();
        heldItem = single(stack);
        if (decrement) {
            stack.method_7934(1);
        }
        return previous;
    }

    public class_1799 swapCosmeticItem(class_1799 stack, boolean decrement) {
        class_1799 previous = cosmeticItem();
        setCosmeticItem(stack);
        if (decrement) {
            stack.method_7934(1);
        }
        return previous;
    }

    private static class_1799 single(class_1799 stack) {
        class_1799 one = stack.method_7972();
        one.method_7939(Math.min(1, one.method_7947()));
        return one;
    }

    public JsonObject saveToJSON(class_5455 registries, JsonObject json) {
        json.addProperty("UUID", uuid.toString());
        json.addProperty("Species", species.getResourceIdentifier().method_12832());
        json.addProperty("Form", form.getName());
        json.addProperty("Level", level);
        json.addProperty("Shiny", shiny);
        json.addProperty("Gender", gender.name());
        json.addProperty("ScaleModifier", scaleModifier);
        json.addProperty("Tradeable", tradeable);
        JsonArray aspects = new JsonArray();
        forcedAspects.forEach(aspects::add);
        json.add("ForcedAspects", aspects);
        json.addProperty("HeldItem", itemId(heldItem));
        json.addProperty("CosmeticItem", itemId(cosmeticItem));
        JsonObject data = new JsonObject();
        for (String key : persistentData.method_10541()) {
            if (persistentData.method_10540(key) == 8) {
                data.addProperty(key, persistentData.method_10558(key));
            } else {
                data.addProperty(key, persistentData.method_10577(key));
            }
        }
        json.add("PersistentData", data);
        return json;
    }

    public Pokemon loadFromJSON(class_5455 registries, JsonObject json) {
        uuid = UUID.fromString(json.get("UUID").getAsString());
        setSpecies(PokemonSpecies.getByName(json.get("Species").getAsString()), json.get("Form").getAsString());
        level = json.get("Level").getAsInt();
        shiny = json.get("Shiny").getAsBoolean();
        gender = Gender.valueOf(json.get("Gender").getAsString());
        scaleModifier = json.get("ScaleModifier").getAsFloat();
        tradeable = json.get("Tradeable").getAsBoolean();
        forcedAspects.clear();
        json.getAsJsonArray("ForcedAspects").forEach(aspect -> forcedAspects.add(aspect.getAsString()));
        heldItem = item(json.get("HeldItem").getAsString());
        cosmeticItem = item(json.get("CosmeticItem").getAsString());
        for (var entry : json.getAsJsonObject("PersistentData").entrySet()) {
            JsonElement value = entry.getValue();
            if (value.getAsJsonPrimitive().isBoolean()) {
                persistentData.method_10556(entry.getKey(), value.getAsBoolean());
            } else {
                persistentData.method_10582(entry.getKey(), value.getAsString());
            }
        }
        return this;
    }

    private static String itemId(class_1799 stack) {
        return stack.method_7960() ? "" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    private static class_1799 item(String id) {
        return id.isEmpty() ? class_1799.field_8037 : new class_1799(class_7923.field_41178.method_10223(class_2960.method_12829(id)), 1);
    }
}
