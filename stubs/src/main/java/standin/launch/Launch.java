// Stand-in for Fabric Loader's launcher: starts the stand-in host with the mods' mixins applied by the real Mixin
// library. Usage: java -cp <classpath> standin.launch.Launch <gameDir> (the player's input on standard input).
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

public final class Launch {
    public static void main(String[] args) throws Throwable {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        KnotClassLoader knot = new KnotClassLoader(urls.toArray(URL[]::new), Launch.class.getClassLoader());
        StandInMixinService.loader = knot;
        Thread.currentThread().setContextClassLoader(knot);
        System.setProperty("mixin.bootstrapService", StandInMixinBootstrap.class.getName());
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        // The side is fixed to CLIENT, whereas Fabric Loader takes it from the environment it was
        // launched in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Set<String> seen = new TreeSet<>();
        List<String> configs = new ArrayList<>();
        // Every fabric.mod.json on the class path is taken as a mod, without Fabric Loader's
        // dependency resolution.
        for (URL url : Collections.list(knot.getResources("fabric.mod.json"))) {
            if (!seen.add(url.toString())) {
                continue;
            }
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        // Only the config name of an object entry is used, and its environment key
                        // is ignored, while Fabric Loader skips configs meant for the other side.
                        configs.add(config.isJsonObject()
                                ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                        Mixins.addConfiguration(configs.getLast());
                    }
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Class<?> host = Class.forName("standin.Host", false, knot);
        reportMixins(knot, configs);
        host.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /**
     * This report is not part of Fabric Loader. It counts the distinct mixin names found in
     * MixinMerged annotations on target methods loaded through Knot, against the declared entries
     * of every side.
     */
    private static void reportMixins(KnotClassLoader knot, List<String> configs) throws Exception {
        Set<String> applied = new TreeSet<>();
        Set<String> absent = new TreeSet<>();
        int declared = 0;
        for (String configName : configs) {
            JsonObject config;
            try (InputStreamReader reader = new InputStreamReader(knot.getResourceAsStream(configName), StandardCharsets.UTF_8)) {
                config = JsonParser.parseReader(reader).getAsJsonObject();
            }
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) {
                    continue;
                }
                for (JsonElement mixin : config.getAsJsonArray(side)) {
                    declared++;
                    String mixinName = config.get("package").getAsString() + "." + mixin.getAsString();
                    for (String target : targetsOf(mixinName)) {
                        try {
                            Class<?> type = Class.forName(target, false, knot);
                            for (Method method : type.getDeclaredMethods()) {
                                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                                if (merged != null) {
                                    applied.add(merged.mixin());
                                }
                            }
                        } catch (ClassNotFoundException e) {
                            absent.add(mixinName.substring(mixinName.lastIndexOf('.') + 1) + " -> " + target);
                        }
                    }
                }
            }
        }
        System.out.println("[host] mixins applied: " + applied.size() + " of " + declared);
        for (String line : absent) {
            System.out.println("[host] mixin target absent here: " + line);
        }
    }

    private static List<String> targetsOf(String mixinName) throws Exception {
        List<String> targets = new ArrayList<>();
        ClassNode node = new StandInMixinService().getClassNode(mixinName);
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                continue;
            }
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i + 1) instanceof List<?> values) {
                    for (Object value : values) {
                        targets.add(value instanceof Type type ? type.getClassName() : value.toString().replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }
}
