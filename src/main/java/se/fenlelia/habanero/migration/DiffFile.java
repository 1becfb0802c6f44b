package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.logging.Logger;

public class DiffFile implements Comparator<DiffFile> {

	private final static Logger log = Logger.getLogger(se.fenlelia.habanero.migration.process.Process.class.getName());

	public enum Header { Full, Small, None };
	
	private final Comparator<String> itsCompare;
	private BufferedReader itsInFile;
	private String itsLine;
	private int itsStart;

	public DiffFile(final BufferedReader in, final Comparator<String> cmp) {
		itsCompare = cmp;
		itsInFile = in;
		// With no reader the line is empty rather than null, so compare treats this file as not
		// yet exhausted.
		if (itsInFile == null) {
			itsLine = "";
		}
	}

	/**
	 * Rewrites the number between the first two ';'. Integer.toString drops a leading digit, so
	 * seq + start + current must carry a spare leading digit: for example 1000 + 0 + 42 = 1042
	 * gives "042".
	 */
	public String changeDbNo(String line, int seq, boolean dbl) {
		int startPos = line.indexOf(';');
		int endPos = line.indexOf(';', startPos+1);
		if(startPos < 0 || endPos < 0) {
			throw new RuntimeException("Missing field:"+line);
		}
		
		int commentStart = -1;
		int commentEnd = endPos;
		final int currDbNo = Integer.valueOf(line.substring(startPos+1, endPos));
		
		final String newDbNo = Integer.toString(seq + itsStart + currDbNo).substring(1);
		// Lines starting with '0' also carry the number after the third ':' following that field;
		// it is rewritten with the same value.
		if (line.charAt(0) == '0') {
			for(int i = 0; i < 3; i++) {
				commentStart = commentEnd + 1;
				commentEnd = line.indexOf(':', commentStart);
			}
			
			line = line.substring(0, startPos + 1) + newDbNo + line.substring(endPos, commentStart) + newDbNo
					+ line.substring(commentEnd);
		} else {
			log.fine("Line:"+line);
			line = line.substring(0, startPos + 1) + newDbNo + line.substring(endPos);
		}
	
		return line;
	}

	public void setStart(int start) {
		itsStart = start;
	}
	
	public int getStart() {
		return itsStart;
	}
	
	public void read(final int seq) throws IOException {
		itsLine = itsInFile.readLine();
		if (itsLine == null) {
			return;
		}
		// Sequence 0 leaves the line unchanged.
		if (seq > 0) {
			itsLine = changeDbNo(itsLine, seq, false);
		}
	}

	public void setLine(final String newLine) {
		itsLine = newLine;
	}

	public String getLine() {
		return itsLine;
	}

	/**
	 * A null line, meaning end of input, sorts after every other line, so exhausted files go last.
	 */
	@Override
	public int compare(DiffFile o1, DiffFile o2) {
		if (o1.itsLine == null) {
			return 1;
		} else if (o2.itsLine == null) {
			return -1;
		} else {
			return itsCompare.compare(o1.itsLine, o2.itsLine);
		}
	}

	public static String stripHeader(String line, Header strip)
	{
		if (strip == Header.Full) {
			return line;
		}
		char semicolon = ';';
		// Full keeps the line as is. None drops everything up to and including the first ':';
		// Small keeps the text before the third ';' and from the first ':' on, colon included.
		int colon = line.indexOf(':')+1;
		int start = 0;
		if (strip == Header.Small) {
			start = line.indexOf(semicolon, start);
			start = line.indexOf(semicolon, start+1);
			start = line.indexOf(semicolon, start+1);
			colon--;
		}
		if(start < 0) {
			start = 0;
		}
		
		return line.substring(0, start)+line.substring(colon);
	}
}
