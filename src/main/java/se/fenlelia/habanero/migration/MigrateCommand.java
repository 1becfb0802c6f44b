/*
 * Compares a live database with a schema file on the classpath and collects the generated alter
 * output, applying it to the database when asked. execute builds two MigrationTargets through
 * MigrationTargetFactory, one from the DataSource and one from the resource file set to ALTER
 * generation. It runs them as one diff in a Process at stage GEN_UNSTRIP and wraps the destination
 * target's result lines in a DzoResult. With changeDb set, the same destination target is run
 * again from GEN to CHANGED_DB and its lines are logged. The connection pool is closed on every
 * exit path.
 */
package se.fenlelia.habanero.migration;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fenlelia.habanero.migration.gen.Generator;
import se.fenlelia.habanero.migration.process.MigrationTarget;
import se.fenlelia.habanero.migration.process.Process;
import se.fenlelia.habanero.migration.process.ProcessDiff;
import se.fenlelia.habanero.migration.process.ProcessStage;
import se.fenlelia.habanero.migration.util.ConnectionPool;

public class MigrateCommand {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Holds the result lines of one diff run; the constructor prints the filtered text to standard
	 * output as soon as it is built.
	 */
	public class DzoResult {
		private final List<String> result;

		public DzoResult(final List<String> result) {
			this.result = result;
			System.out.println(this);
		}

		/**
		 * Removes any header using DiffFile's Header.None mode before the line is filtered.
		 */
		String stripHeader(final String line) {
			return DiffFile.stripHeader(line, DiffFile.Header.None);
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			for (final String line : result) {
				final String strip = stripHeader(line);
				// Stripped lines starting with "--" or "runTheSql" are dropped; every kept line
				// gets a trailing newline, so the text is empty only when the list is empty or
				// every line is dropped.
				if (!(strip.startsWith("--") || strip.startsWith("runTheSql"))) {
					builder.append(strip);
					builder.append("\n");
				}
			}
			return builder.toString();
		}

		/**
		 * The filtered text is rebuilt on each call, so the database counts as outdated once at
		 * least one line survives the filter in toString.
		 */
		public boolean isDbOutdated() {
			return !this.toString().isEmpty();
		}
	}

	/**
	 * Sends whatever is written to it to the error log; the single-byte write logs the byte's
	 * numeric value as text, and the array writes decode bytes with the platform default charset.
	 */
	private class ErrorLogOutputStream extends OutputStream {

		@Override
		public void write(final int b) {
			logger.error(String.valueOf(b));
		}

		@Override
		public void write(final byte[] b) {
			logger.error(new String(b));
		}

		@Override
		public void write(final byte[] b, final int off, final int len) {
			logger.error(new String(b, off, len));
		}

	}

	/**
	 * Every exception, checked or not, is rethrown wrapped in a RuntimeException; a resource that
	 * getResource cannot find gives a null URL and fails here the same way.
	 */
	public DzoResult execute(final String dbType, final String resource, final DataSource dataSource, final boolean changeDb) {
		try {
			final PrintWriter errorWriter = new PrintWriter(new ErrorLogOutputStream());
			// The URL's path is used as a file path, so the resource has to resolve to a file on
			// disk.
			final File fileSource = new File(getClass().getResource(resource).getFile());
			final MigrationTarget srcTarget = MigrationTargetFactory.create(errorWriter, dbType, dataSource);
			final MigrationTarget destTarget = MigrationTargetFactory.create(errorWriter, dbType, fileSource);
			destTarget.setGenType(Generator.ALTER);
			final ProcessDiff processDiff = new ProcessDiff(srcTarget, destTarget);
			// Only one diff is added, so schema 0 below is that diff and its dest is the file-side
			// target holding the generated lines.
			final Process process = new Process(ProcessStage.GEN_UNSTRIP, null, 0, null);
			process.addDiff(processDiff);
			process.process();
			final MigrationTarget processFile = process.getSchema(0).getDest();
			// The result is built before the optional change step runs.
			final DzoResult result = new DzoResult(processFile.getResult());
			if (changeDb) {
				// Resets the target's final result and its stage range to GEN through CHANGED_DB
				// before call() runs it again; each line of that run is logged at info level.
				processFile.setFinalResult(null);
				processFile.setStage(ProcessStage.GEN);
				processFile.setEndStage(ProcessStage.CHANGED_DB);
				processFile.call();
				for (final String line : processFile.getResult()) {
					logger.info(line);
				}
			}
			// Pushes text still buffered in the PrintWriter through to the error log.
			errorWriter.flush();
			return result;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and on failure alike.
			ConnectionPool.closeAll();
		}
	}
}
