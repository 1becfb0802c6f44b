/*
 * Returns build identification strings. Tag and revision come from the system properties dzo.tag
 * and dzo.revision when these are set, and otherwise from fixed placeholder text, as the other
 * three getters always do.
 */
package se.fenlelia.habanero.migration;

public class Revision {

    public static String getTag() {
        return System.getProperty("dzo.tag") == null ? "${svn.tag}" : System.getProperty("dzo.tag");
    }

    public static String getRevision() {
        return System.getProperty("dzo.revision") == null ? "${svn.revision}" : System.getProperty("dzo.revision");
    }

    public static String getBuildtime() {
        return "${svn.builddate}";
    }

    public static String getDate() {
        return "${svn.date}";
    }

    public static String getAuthor() {
        return "${svn.author}";
    }
}
