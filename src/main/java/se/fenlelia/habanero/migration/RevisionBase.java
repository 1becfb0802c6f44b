/*
 * Finds every copy of the Revision class file that the current thread's context class loader can
 * see. getUrls supplies these copies to both public methods and turns an IOException into an empty
 * enumeration, so callers then see zero copies. toManyDzoJars only looks far enough to find a
 * second copy. findDzoRevisionsInClasspath loads each jar-hosted copy in its own child-first
 * loader and calls its getTag reflectively. That way each jar reports its own tag rather than the
 * one the parent loader already holds.
 */
package se.fenlelia.habanero.migration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import se.fenlelia.habanero.migration.util.ChildFirstClassLoader;

public class RevisionBase {

    private static final String REVISION_CLASS = "se.fenlelia.habanero.migration.Revision";

    /**
     * Resource path of that class file, e.g. "se/fenlelia/habanero/migration/Revision.class", as required by
     * ClassLoader.getResources.
     */
    private static final String REVISION_PATH;

    static {
        // The regex "\\." matches literal dots, so the class name becomes a slash-separated
        // resource path.
        StringBuilder sb = new StringBuilder(REVISION_CLASS.replaceAll("\\.", "/"));
        sb.append(".class");
        REVISION_PATH = sb.toString();
    }


    /**
     * Kolla huruvida fler än en Revision-jar finns i classloadern.
     */
    public static boolean toManyDzoJars() {
        // Returns true as soon as a second URL exists, without walking the rest.
        Enumeration<URL> urls = getUrls();
        if (urls.hasMoreElements()) {
            urls.nextElement();
            if (urls.hasMoreElements()) {
                return true;
            }
        }
        return false;
    }

    private static Enumeration<URL> getUrls() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> urls;
        try {
            urls = classLoader.getResources(REVISION_PATH);
        } catch (IOException e) {
            Enumeration<URL> emptyUrls =
                    Collections.enumeration(Collections.<URL>emptyList());
            urls = emptyUrls;
        }
        return urls;
    }

    public static String[] findDzoRevisionsInClasspath() {
        List<String> res = new ArrayList<String>();
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = getUrls();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String surl = url.toString();
                if (surl.startsWith("jar:")) {
                    // For a URL like jar:file:/lib/a.jar!/se/... the text between "jar:" and the
                    // last '!' is file:/lib/a.jar, the jar's own URL.
                    int i = surl.lastIndexOf('!');
                    ChildFirstClassLoader childLoader = new ChildFirstClassLoader(new URL(surl.substring(4, i)), classLoader);
                    Class<?> rev = childLoader.loadClass(REVISION_CLASS);
                    Method getRev = rev.getMethod("getTag", (Class<?>[]) null);
                    String revision = (String) getRev.invoke(null, (Object[]) null);
                    res.add(surl.substring(4, i) + " -> " + revision);
                } else {
                    // Directory and other non-jar locations are listed by URL alone, without a
                    // tag.
                    res.add(surl);
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        // Any checked failure ends the loop early, and the entries collected before it are still
        // returned.
        return res.toArray(new String[0]);
    }
}
