package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in host part: a child-first loader over the mod jar and the stand-in game classes. Every
 * class it defines goes through the Mixin transformer; libraries, Mixin and the host come from the parent.
 */
final class HostClassLoader extends URLClassLoader {
    HostClassLoader(URL[] urls, ClassLoader parent) {
        super("game", urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL url = name.startsWith("host.") ? null : findResource(name.replace('.', '/') + ".class");
                if (url == null) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                bytes = HostMixinService.transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}
