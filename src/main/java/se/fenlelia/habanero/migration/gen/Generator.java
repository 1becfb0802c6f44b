/*
 * Lists the five output types, each with its command keyword and a schema count of 1 or 2; findGen
 * maps a keyword back to its constant.
 */
package se.fenlelia.habanero.migration.gen;

public enum Generator {

    SOURCE("src", 1) {

    },
    ALTER("alter", 2) {

    },
    XML("xml", 1) {

    },
    JAVA("java", 1) {

    },
    DIFF("diff", 2) {

    };
    private final String itsType;
    private final int itsSchemaCount;

    private Generator(final String type, final int schemaCount) {
        itsType = type;
        itsSchemaCount = schemaCount;
    }

    public int getSchemaCount() {
        return itsSchemaCount;
    }

    public String getType() {
        return itsType;
    }

    /**
     * Case-sensitive match on the keyword; unknown keywords give null.
     */
    public static Generator findGen(final String genx) {
        for (Generator gen : Generator.values()) {
            if (genx.equals(gen.itsType)) {
                return gen;
            }
        }
        return null;
    }
}
