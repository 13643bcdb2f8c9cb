// Stand-in for Fabric Loader's Knot class loader: loads the game's, the stand-ins' and the mods' classes itself so that
// the Mixin library can transform them as they load; libraries and this launch package come from the parent.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotClassLoader extends URLClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.api.", "net.fabricmc.loader.", "net.fabricmc.fabric.",
            "com.mojang.", "com.cobblemon.", "com.renbevio.", "standin.", "me.lucko.", "org.spongepowered.asm.synthetic."};

    static {
        registerAsParallelCapable();
    }

    IMixinTransformer transformer;

    public KnotClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    static boolean isOwn(String name) {
        if (name.startsWith("standin.launch.")) {
            return false;
        }
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    byte[] readClassBytes(String name) throws IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = readClassBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (transformer != null) { // from no bytes it makes Mixin's synthetic classes (the Args of @ModifyArgs)
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                // Classes are defined with no code source location here, unlike Fabric's Knot,
                // which defines each class with the code source of its jar.
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
