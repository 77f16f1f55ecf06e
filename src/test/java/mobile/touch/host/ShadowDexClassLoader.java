package mobile.touch.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

/**
 * The host's part: a JVM cannot load dex code, so the classes a dex loader is asked for are defined from the class
 * files the app generated beside its dex archive (CosmicClassBuilder writes NAME.class next to it before loading).
 */
@Implements(className = "dalvik.system.BaseDexClassLoader")
public class ShadowDexClassLoader {
    private File _folder;
    private GeneratedClasses _classes;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        _folder = new File(dexPath).getParentFile();
        _classes = new GeneratedClasses(parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        File file = new File(_folder, name.substring(name.lastIndexOf('.') + 1) + ".class");
        try {
            return _classes.define(name, Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException error) {
            throw new ClassNotFoundException(name, error);
        }
    }

    private static class GeneratedClasses extends ClassLoader {
        GeneratedClasses(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] bytes) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : defineClass(name, bytes, 0, bytes.length);
        }
    }
}
