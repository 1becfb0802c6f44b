package se.fenlelia.habanero.migration.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a class from its own URL first and asks the parent only for what the URL lacks.
 */
public class ChildFirstClassLoader extends URLClassLoader {

    public ChildFirstClassLoader(URL url, ClassLoader parent) {
        super(new URL[] { url }, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> cl = findLoadedClass(name);
            // Classes in java. packages always come from the parent, because only the bootstrap
            // loader may define them.
            if (cl == null && !name.startsWith("java.")) {
                try {
                    cl = findClass(name);
                } catch (ClassNotFoundException e) {
                    // not in the url, the parent has it
                }
            }
            // Reached both for java. classes and for names the url lacks.
            if (cl == null)
                cl = getParent().loadClass(name);
            if (resolve)
                resolveClass(cl);
            return cl;
        }
    }
}
