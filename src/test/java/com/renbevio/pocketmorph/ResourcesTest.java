/*
 * Checks the mod metadata. fabric.mod.json must name one main and one client initializer that
 * implement the right interfaces. The mixin configs it lists must name exactly the @Mixin classes
 * compiled into the mixin package. Class files are read with ASM, not loaded.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

class ResourcesTest {
    private static final String MIXIN_PACKAGE = "com.renbevio.pocketmorph.mixin";

    @Test
    void modJsonNamesTheInitializersAndAMixinConfigListingEveryMixinOnce() throws Exception {
        JsonObject mod = read("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // The array's JSON text must equal a one-element array, so a second entrypoint fails the
        // test.
        assertEquals("[\"" + PocketMorph.class.getName() + "\"]", entrypoints.get("main").toString());
        assertEquals("[\"" + PocketMorphClient.class.getName() + "\"]", entrypoints.get("client").toString());
        assertTrue(ModInitializer.class.isAssignableFrom(PocketMorph.class));
        assertTrue(ClientModInitializer.class.isAssignableFrom(PocketMorphClient.class));

        List<String> listed = new ArrayList<>();
        for (JsonElement configName : mod.getAsJsonArray("mixins")) {
            JsonObject config = read(configName.getAsString());
            // Names from the common, client and server lists of each config are prefixed with that
            // config's package value.
            for (String side : List.of("mixins", "client", "server")) {
                if (config.has(side)) {
                    config.getAsJsonArray(side).forEach(name -> listed.add(config.get("package").getAsString() + "." + name.getAsString()));
                }
            }
        }
        for (String name : listed) {
            assertTrue(isMixin(name), name + " is listed but is no @Mixin class");
        }
        // Files.list returns only the direct entries of the package directory. Cutting the six
        // characters of ".class" gives each class name, and isMixin drops the classes that are not
        // mixins.
        try (Stream<Path> files = Files.list(Path.of(ResourcesTest.class.getResource("/" + MIXIN_PACKAGE.replace('.', '/')).toURI()))) {
            List<String> mixins = files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".class"))
                    .map(file -> MIXIN_PACKAGE + "." + file.substring(0, file.length() - 6)).filter(ResourcesTest::isMixin).sorted().toList();
            // Comparing sorted lists fails on a missing or extra mixin, and also on a duplicated
            // listing, because a duplicate lengthens only the listed side.
            assertEquals(mixins, listed.stream().sorted().toList());
        }
    }

    private static JsonObject read(String resource) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(ResourcesTest.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static boolean isMixin(String className) {
        // A name with no class file returns false instead of throwing, so the listed-name check
        // reports it by name.
        try (InputStream in = ResourcesTest.class.getResourceAsStream("/" + className.replace('.', '/') + ".class")) {
            if (in == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            // SKIP_CODE reads the class header and annotations but no method bodies. ASM puts
            // class-file-retention annotations in invisibleAnnotations, which is the only list
            // checked here.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node.invisibleAnnotations != null
                    && node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
