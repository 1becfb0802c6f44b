/*
 * Merges several line-sorted readers into one stream by always returning the smallest pending
 * line. Each MergeFile wraps one reader and its comparator with one line of lookahead, and read
 * keeps the files sorted by that lookahead so the first file always holds the next line. Adding a
 * file drops the sort; the next read re-sorts and skips lines that sort before the last line
 * returned.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

public class ReadAndMerge {
  private static Logger log = Logger.getLogger(ReadAndMerge.class.getName());
  private final List<MergeFile> itsFiles;
  private MergeFile[] itsSortedFiles;
  /**
   * The last line returned, used after a re-sort to skip lines the merged stream has already
   * passed.
   */
  private String itsLatestRead;

  public ReadAndMerge() {
    itsFiles = new ArrayList<MergeFile>();
    log.fine("create");
  }

  public void addFile(BufferedReader rdr, Comparator<String> cmp) throws IOException {
    if (rdr != null) {
      itsFiles.add(new MergeFile(rdr, cmp));
      itsSortedFiles = null;
    }
  }

  /**
   * Returns null when no file was added or all are exhausted; for files holding "a","c" and "b" it
   * returns a, b, c, then null.
   */
  public String read() throws IOException {
    if (itsFiles.size() == 0)
      return null;
    if (itsSortedFiles == null) {
      itsSortedFiles = itsFiles.toArray(new MergeFile[0]);
      Arrays.sort(itsSortedFiles);
      // skip lines already passed before the file set changed
      while ((itsLatestRead != null) && (itsSortedFiles[0].itsNextLine != null)
          && (itsSortedFiles[0].itsCompare.compare(itsSortedFiles[0].itsNextLine, itsLatestRead) < 0)) {
        itsSortedFiles[0].read();
        Arrays.sort(itsSortedFiles);
      }
    }
    itsLatestRead = itsSortedFiles[0].read();
    Arrays.sort(itsSortedFiles);
    return itsLatestRead;
  }

  private static class MergeFile implements Comparable<MergeFile> {

    private BufferedReader itsReader     = null;
    private String itsNextLine;
    private final Comparator<String> itsCompare;

    public MergeFile(BufferedReader rdr, Comparator<String> comparator) throws IOException {
      itsCompare = comparator;
      itsReader = rdr;
      // The first line is read at construction, so an empty reader starts with a null lookahead.
      itsNextLine = itsReader.readLine();
    }

    public String read() throws IOException {
      String line = itsNextLine;
      itsNextLine = itsReader.readLine();
      return (line);
    }

    /**
     * A null lookahead sorts after any line so exhausted files sink to the end; between two live
     * files the comparator of the left-hand file decides.
     */
    public int compareTo(MergeFile arg) {
      if (itsNextLine == null)
        return 1;
      if (arg.itsNextLine == null)
        return -1;
      return itsCompare.compare(itsNextLine, arg.itsNextLine);
    }
  }
}
