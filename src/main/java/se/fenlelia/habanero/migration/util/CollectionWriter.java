package se.fenlelia.habanero.migration.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * For debug purpose, use Collections to store output. Makes Stringbuilder to List<String>
 */

public class CollectionWriter extends Writer {

    private static Logger log = Logger.getLogger(CollectionWriter.class.getName());
    /**
     * Lines are split on the platform separator, so text written with a different one stays in the
     * buffer.
     */
    private static String lineDel = System.getProperty("line.separator");

    private List<String> itsColl = null;
    private StringBuilder itsLine = new StringBuilder();

    public CollectionWriter() {
        log.fine("create");
        final List<String> coll = new ArrayList<String>();
        setCollection(coll);
    }

    /**
     * Starts from a new list that holds c's elements; c itself is not the list that gets filled.
     */
    public CollectionWriter(String[] c) {
        this();
        for (String s : c) {
            itsColl.add(s);
        }
    }

    /**
     * Writes into c itself, and getCollection returns that same list.
     */
    public CollectionWriter(List<String> c) {
        this();
        setCollection(c);
    }

    private void setCollection(List<String> c) {
        itsColl = c;
    }

    public List<String> getCollection() {
        return itsColl;
    }

    /**
     * Flushes the stream; the collection stays usable.
     */
    @Override
    public void close() {
        flush();
    }

    /**
     * Moves every complete line of the buffer into the collection. Text after the last line separator stays in the buffer.
     */
    @Override
    public void flush() {
        if (itsLine.length() <= 0)
            return;
        int i;
        int j = 0;
        // Text "a\nb\nc" with separator "\n" adds "a" and "b" and leaves "c" in the buffer.
        for (i = itsLine.indexOf(lineDel); i >= 0; i = itsLine.indexOf(lineDel, j)) {
            itsColl.add(itsLine.substring(j, i));
            j = i + lineDel.length();
        }
        itsLine.delete(0, j);
    }

    /**
     * Appends a portion of an array of characters to the buffer.
     * 
     * @param cbuf
     *            Array of characters
     * @param offset
     *            Offset from which to start reading characters
     * @param len
     *            Number of characters to write
     */
    @Override
    public void write(char cbuf[], int offset, int len) {
        itsLine.append(cbuf, offset, len);
    }

    public static void main(String argv[]) {
        try {
            CollectionWriter cw = new CollectionWriter();
            PrintWriter w = new PrintWriter(cw);
            w.println("Hejsan");
            w.println("Hejsan");
            w.println("svejsan");
            w.flush();
            w.close();
            List<String> c = cw.getCollection();
            for (int i = 0; i < c.size(); i++) {
                System.err.println("Läst:" + c.get(i));
            }
            System.out.println("Klar");
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }
}
