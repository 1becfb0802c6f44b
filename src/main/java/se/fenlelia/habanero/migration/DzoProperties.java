/*
 * Maps each tool setting to a JVM system property key, a default and a help text. getValue reads
 * the system property on every call, so a value changed at runtime is seen by the next call; when
 * the property is unset the default is returned, which is null for every setting except the two
 * include paths. getProperty and getDescription expose the key and text, for example to list the
 * settings.
 */
package se.fenlelia.habanero.migration;

public enum DzoProperties
{
    /**
     * No default, so getValue returns null unless -Ddzo.SAXParser is set.
     */
    XML_PARSER(
            DzoProperties.XML_PARSER_PROP,
            null,
            DzoProperties.XML_PARSER_DESC) {
    },
    /**
     * Defaults to "." so the include path has a directory to search even when the property is
     * unset.
     */
    INCLUDE_PATH(
            DzoProperties.INCLUDE_PATH_PROP,
            ".",
            DzoProperties.INCLUDE_PATH_DESC) {
    },
    JPA_INCLUDE_PATH(
            DzoProperties.JPA_INCLUDE_PATH_PROP,
            ".",
            DzoProperties.JPA_INCLUDE_PATH_DESC) {
    },
    USE_LOG4J(
            DzoProperties.USE_LOG4J_PROP,
            null,
            DzoProperties.USE_LOG4J_DESC) {
    },
    FULL_STACKTRACE(
            DzoProperties.FULL_STACKTRACE_PROP,
            null,
            DzoProperties.FULL_STACKTRACE_DESC) {
    },
    NOT_PROFESSIONAL(
            DzoProperties.NOT_PROFESSIONAL_PROP,
            null,
            DzoProperties.NOT_PROFESSIONAL_DESC) {
    },
    DZO_CENTRAL_CONFIG_FILE(
            DzoProperties.DZO_CENTRAL_CONFIG_FILE_PROP,
            null,
            DzoProperties.DZO_CENTRAL_CONFIG_FILE_DESC) {
    },;

    /**
     * These keys and texts must stay compile-time constants. The enum constants above are built
     * before the class's other static fields are assigned, and only constant values are already
     * available to their arguments at that point.
     */
    private static final String XML_PARSER_PROP                  = "dzo.SAXParser";
    private static final String XML_PARSER_DESC                  = "Classname for sax-parser to use when parsing xml";
    private static final String INCLUDE_PATH_PROP                = "dzo.include.path";
    private static final String INCLUDE_PATH_DESC                = "Path to search when file is #included";
    private static final String JPA_INCLUDE_PATH_PROP            = "dzo.jpainclude.path";
    private static final String JPA_INCLUDE_PATH_DESC            = "Classpath to search when class(es) is #jpaincluded";
    private static final String USE_LOG4J_PROP                   = "dzo.log4j";
    private static final String USE_LOG4J_DESC                   = "Use log4j logging utility";
    private static final String FULL_STACKTRACE_PROP             = "dzo.fullStacktrace";
    private static final String FULL_STACKTRACE_DESC             = "Show full stacktrace and abort when not handled exception occurs";
    private static final String NOT_PROFESSIONAL_PROP            = "dzo.notProfessional";
    private static final String NOT_PROFESSIONAL_DESC            = "Make dzo professional behave like the free version";
    private static final String DZO_CENTRAL_CONFIG_FILE_PROP     = "dzo.config.files";
    private static final String DZO_CENTRAL_CONFIG_FILE_DESC     = "Files to search for dzo.xml";
    private final String        itsProp;
    private final String        itsDefaultValue;
    private final String        itsDescription;

    private DzoProperties(String prop, String defaultValue,
            String description)
    {
        itsProp = prop;
        itsDefaultValue = defaultValue;
        itsDescription = description;
    }

    public String getValue()
    {
        // An empty property value is returned as is; only an absent property falls back to the
        // default.
        String v = System.getProperty(itsProp);
        if (v == null) return itsDefaultValue;
        return v;
    }

    public String getDescription()
    {
        return itsDescription;
    }

    public String getProperty()
    {
        return itsProp;
    }
}
