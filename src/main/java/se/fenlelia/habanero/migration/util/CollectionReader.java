/*
 * Feeds a sequence of strings to a Reader as text, ending each string with '\n' so a
 * BufferedReader returns one line per element. setIterator preloads the first string, read copies
 * characters from the current string and index and advances the iterator at each line end, and
 * close drops the source so later reads report end of stream.
 */
package se.fenlelia.habanero.migration.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * For debug purpose, use Collections as input to makes a BufferedReader
 */

public class CollectionReader extends Reader {

    private static Logger log = Logger.getLogger(CollectionReader.class.getName());

    private final StringBuilder itsLineBuf;
    private Iterator<String> itsIter = null;
    private String itsLine = null;
    private int itsIndex;

    private CollectionReader() {
        itsLineBuf = new StringBuilder();
    }

    public CollectionReader(String[] c) {
        this();
        log.fine("create CollectionReader");
        // The array is copied into a list first, so later changes to the array's slots do not
        // reach the reader.
        final List<String> coll = new ArrayList<String>();
        for (String s : c) {
            coll.add(s);
        }
        setIterator(coll.iterator());
    }

    public CollectionReader(Iterator<String> c) {
        this();
        setIterator(c);
    }

    private void setIterator(Iterator<String> c) {
        itsIter = c;
        // An empty source leaves itsLine null, so the first read already returns -1.
        if (itsIter.hasNext()) {
            itsLine = itsIter.next();
            itsIndex = 0;
        }
    }

    @Override
    public boolean ready() {
        return true;
    }

    @Override
    public void close() throws IOException {
        itsIter = null;
        itsLine = null;
    }

    @Override
    public int read(char cbuf[], int offset, int len) throws IOException {
        // The buffer is shared across calls and cleared here, so only this call's characters are
        // copied out.
        itsLineBuf.setLength(0);

        while (itsLine != null && itsLineBuf.length() < len) {
            int m = itsLine.length() - itsIndex;
            // Reaching the end of a line emits '\n' before moving on, so the last string also ends
            // with one and an empty string yields just '\n'.
            if (m <= 0) {
                itsLineBuf.append('\n');
                if (itsIter.hasNext()) {
                    itsLine = itsIter.next();
                    itsIndex = 0;
                } else {
                    itsLine = null;
                }
            } else {
                // Takes at most the room left in this call; for example, lines "ab" and "c" with
                // len 3 give "ab\n", then "c\n", then -1.
                int n = len - itsLineBuf.length();
                if (n < m) {
                    m = n;
                }
                itsLineBuf.append(itsLine.substring(itsIndex, itsIndex + m));
                itsIndex += m;
            }
        }

        int r = 0;
        if (itsLineBuf.length() > 0) {
            System.arraycopy(itsLineBuf.toString().toCharArray(), 0, cbuf, offset, itsLineBuf.length());
            r = itsLineBuf.toString().length();
        } else if (itsLine == null) {
            // -1 comes only once the source is used up; len 0 with data left returns 0.
            r = -1;
        }
        return r;
    }

    public static void main(String argv[]) throws IOException {
        final List<String> c = new ArrayList<String>();
        c.add("Hejsan");
        c.add("Tom rad:");
        c.add("");
        c.add("Sista raden");
        c.add("");

        // One slot per source element is enough, because each element, even an empty one, comes
        // back as exactly one line.
        final String[] arr = new String[c.size()];

        BufferedReader r = null;
        try {
            r = new BufferedReader(new CollectionReader(c.iterator()));
            String s = r.readLine();
            int i = 0;
            while (s != null) {
                System.out.println(s);
                arr[i] = s;
                s = r.readLine();
                i++;
            }
        } finally {
            IOUtils.closeQuietly(r);
        }
        try {
            r = new BufferedReader(new CollectionReader(arr));
            String s = r.readLine();
            while (s != null) {
                System.out.println(s);
                s = r.readLine();
            }
            System.out.println("Klar");
        } finally {
            IOUtils.closeQuietly(r);
        }
    }
}
