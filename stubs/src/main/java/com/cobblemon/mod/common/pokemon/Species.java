// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): one species as its JSON file describes it;
// the file's root is the standard form, its "forms" the others.
package com.cobblemon.mod.common.pokemon;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.class_2960;

public class Species {
    private static final Gson GSON = new Gson();

    private final class_2960 resourceIdentifier;
    private final String name;
    private final float maleRatio;
    private final FormData standardForm;
    private final List<FormData> forms = new ArrayList<>();

    public Species(String id, JsonObject json) {
        resourceIdentifier = class_2960.method_60655("cobblemon", id);
        name = json.get("name").getAsString();
        maleRatio = json.get("maleRatio").getAsFloat();
        JsonObject root = json.deepCopy();
        root.remove("forms");
        root.addProperty("name", "Normal");
        standardForm = GSON.fromJson(root, FormData.class);
        if (json.has("forms")) {
            for (JsonElement form : json.getAsJsonArray("forms")) {
                FormData data = GSON.fromJson(form, FormData.class);
                data.parent = standardForm;
                forms.add(data);
            }
        }
    }

    public String getName() {
        return name;
    }

    public class_2960 getResourceIdentifier() {
        return resourceIdentifier;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    public String getPrimaryType() {
        return standardForm.getPrimaryType();
    }

    public String getSecondaryType() {
        return standardForm.getSecondaryType();
    }

    public List<FormData> getForms() {
        return forms;
    }

    public Set<Gender> getPossibleGenders() {
        if (maleRatio < 0) {
            return EnumSet.of(Gender.GENDERLESS);
        }
        Set<Gender> genders = EnumSet.noneOf(Gender.class);
        if (maleRatio > 0) {
            genders.add(Gender.MALE);
        }
        if (maleRatio < 1) {
            genders.add(Gender.FEMALE);
        }
        return genders;
    }
}
