/*
 * Naming rules for generated table and column names. Each constant rewrites a name in setName, and
 * getName applies that rule only when no distinct explicit name was given. The static helpers
 * resolve a constant from an argument string (one letter, an example spelling or a display name),
 * build a help text listing all constants, and validate an argument by throwing when nothing
 * matches.
 */
package se.fenlelia.habanero.migration;

public enum JpaNaming
{
    CLASS("class", 'S', "Class") {
        @Override
		public String setName(String name)
        {
            return name;
        }
    },
    UPPER("ONETWO", 'U', "Upper") {
        @Override
		public String setName(String name)
        {
            return name.toUpperCase();
        }
    },
    LOWER("onetwo", 'L', "Lower") {
        @Override
		public String setName(String name)
        {
            return name.toLowerCase();
        }
    },
    /**
     * Only the first character is upper-cased and the rest is kept, so "oneTwo" becomes "OneTwo"
     * and "ONE" stays "ONE". An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    CAMEL("OneTwo", 'C', "Camel") {
        @Override
		public String setName(String name)
        {
            return Character.toUpperCase(name.charAt(0))
                    + name.substring(1);
        }
    },
    DROMEDAR("oneTwo", 'D', "Dromedar") {
        @Override
		public String setName(String name)
        {
            return Character.toLowerCase(name.charAt(0))
                    + name.substring(1);
        }
    },;

    private final String itsArgName;
    private final char   itsArgCharName;
    private final String itsAltName;

    JpaNaming(String argName, char ch, String altName)
    {
        itsArgName = argName;
        itsArgCharName = ch;
        itsAltName = altName;
    }

    /**
     * Convert the given name according to this naming.
     * 
     * @param name
     *        original name
     * @return the new name
     */
    public abstract String setName(String name);

    /**
     * Get the name to use. If original name is set and not equal then use
     * original name.
     * 
     * @param name
     *        original name
     * @param originName
     *        original name given in annotation
     * @return the new name
     */
    public final String getName(String name, String originName)
    {
        // Example: with UPPER, name "Person" and originName "person" match ignoring case, so the
        // rule applies and gives "PERSON"; originName "people" is returned unchanged.
        if (originName == null || originName.length() == 0
                || originName.equalsIgnoreCase(name))
            return setName(name);
        return originName;
    }

    // ===========================================================================
    // Doc & static section
    // ===========================================================================
    public static final String doc()
    {
        // Builds text such as "One of Class (or S or class) or Upper (or U or ONETWO) or ...",
        // with one entry per constant in declaration order.
        StringBuilder sb = new StringBuilder();
        for (JpaNaming jn : values())
        {
            if (sb.length() > 0) sb.append(" or ");
            sb.append(jn.itsAltName);
            sb.append(" (or ");
            sb.append(jn.itsArgCharName);
            sb.append(" or ");
            sb.append(jn.itsArgName);
            sb.append(")");
        }
        sb.insert(0, "One of ");
        return sb.toString();
    }

    public static JpaNaming getJpaNaming(String argName)
    {
        if (argName == null) return null;
        for (JpaNaming jn : values())
        {
            // A one-character argument is upper-cased before comparing, so "u" selects UPPER.
            // Longer arguments must equal the example spelling exactly or the display name
            // ignoring case, so "camel" selects CAMEL but "onetwo" selects LOWER.
            if (argName.length() == 1
                    && Character.toUpperCase(argName.charAt(0)) == jn.itsArgCharName)
                return jn;
            if (jn.itsArgName.equals(argName)
                    || jn.itsAltName.equalsIgnoreCase(argName)) return jn;
        }
        return null;
    }

    public static void validate(String name)
    {
        // A null name also fails, because getJpaNaming returns null for it.
        if (getJpaNaming(name) != null) return;
        StringBuilder sb = new StringBuilder();
        for (JpaNaming jn : values())
        {
            if (sb.length() > 0) sb.append(", ");
            sb.append(jn.itsArgName);
        }
        sb.insert(0, "Legal values are ");
        throw new RuntimeException(sb.toString());
    }
}
