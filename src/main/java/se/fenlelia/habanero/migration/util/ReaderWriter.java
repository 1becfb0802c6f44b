package se.fenlelia.habanero.migration.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of Reader, Writer, current temporary Reader and result.
 */
public class ReaderWriter {
  /**
   * Keep the result here.
   */
  private List<String> itsReadBuffer;

  /**
   * List of input as {@link BufferedReader}.
   */
  private List<BufferedReader> itsReaders = new ArrayList<BufferedReader>();

  /**
   * Filename-list for itsReaders.
   */
  private List<File> itsFilenames = new ArrayList<File>();

  /**
   * The result goes to the writer.
   */
  private List<String> itsWriteBuffer;

  /**
   * Needed {@link PrintWriter} for the printout and the {@link CollectionWriter}.
   */
  private PrintWriter itsWriter;

  /**
   * Final output stream.
   */
  private PrintWriter itsFinalWriter;

  /**
   * Creates a {@link ReaderWriter} with no read buffer.
   */
  public ReaderWriter() {
    itsReadBuffer = null;
  }

  /**
   * Set the final {@link PrintWriter}.
   *
   * @param theFinalWriter
   */
  public void setFinalResult(final PrintWriter theFinalWriter) {
    itsFinalWriter = theFinalWriter;
  }

  /**
   * Returns final {@link PrintWriter}.
   *
   * @return {@link PrintWriter}
   */
  public PrintWriter getFinalResult() {
    return itsFinalWriter;
  }

  /**
   * move to tmp to input.
   */
  public void moveOutputToInput() {
    clearReaders();
    itsWriter.flush();
    // Last pass's output becomes the next pass's input, and the old input list is reused, cleared,
    // as the new output buffer.
    final List<String> tmp = itsWriteBuffer;
    itsWriteBuffer = itsReadBuffer;
    itsReadBuffer = tmp;
    if (itsWriteBuffer != null) {
      itsWriteBuffer.clear();
    }
    // Needed to reset the new outputStream
    itsWriter = null;
    // Set the first input-reader
    itsReaders.add(new BufferedReader(new CollectionReader(itsReadBuffer.iterator())));
  }

  /**
   * Clear all readers.
   */
  public void clearReaders() {
    itsReaders.clear();
  }

  /**
   * Add new input reader.
   *
   * @param theReader
   *          {@link BufferedReader}
   */
  public void addReader(final BufferedReader theReader) {
    addReader(theReader, null);
  }

  /**
   * Add new input reader.
   *
   * @param theReader
   *          {@link BufferedReader}
   * @param theFilename
   *          {@link File}
   */
  public void addReader(final BufferedReader theReader, final File theFilename) {
    itsReaders.add(theReader);
    itsFilenames.add(theFilename);
  }

  /**
   * Add new input reader {@link BufferedReader}
   *
   * @param theReadBuffer
   *          holds the read lines
   */
  public void addReader(final List<String> theReadBuffer) {
    itsReadBuffer = theReadBuffer;
  }

  /**
   * Return a list of Filename.
   *
   * @return List of {@link File}
   */
  public List<File> getFilenames() {
    return itsFilenames;
  }

  /**
   * Returns a List of {@link BufferedReader} from the {@link ReaderWriter}.
   *
   * @return List of {@link BufferedReader}
   */
  public List<BufferedReader> getReaders() {
    return itsReaders;
  }

  /**
   * Returns a {@link BufferedReader} from the {@link ReaderWriter}.
   *
   * @return {@link BufferedReader}
   */
  public BufferedReader getReader(final int theIndex) {
    return itsReaders.get(theIndex);
  }

  /**
   * Returns selected {@link PrintWriter}.
   *
   * @param theShouldBeFinal
   *          if true, return the final-print-stream instead
   * @return {@link PrintWriter} final selected output stream
   */
  public PrintWriter getWriter(final boolean theShouldBeFinal) {
    if (theShouldBeFinal) {
      // When no final writer is set, itsWriter is nulled so a buffer writer is built below
      // instead.
      if (itsFinalWriter != null) {
        return itsFinalWriter;
      }
      itsWriter = itsFinalWriter;
    }
    if (itsWriteBuffer == null) {
      // Will be temporary output stream
      itsWriteBuffer = new ArrayList<String>();
    }
    if (itsWriter == null) {
      itsWriter = new PrintWriter(new CollectionWriter(itsWriteBuffer));
    }
    return itsWriter;
  }

  /**
   * Returns the final result from the {@link ReaderWriter}.
   *
   * @return {@link List} of {@link String}
   */
  public List<String> getResult() {
    assert itsFinalWriter != null;
    // After moveOutputToInput the last output is in the read buffer, so that is the result.
    return itsReadBuffer;
  }
}
