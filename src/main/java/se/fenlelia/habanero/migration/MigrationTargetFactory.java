/*
 * Builds MigrationTargets that all report to the given error writer, either from a database (a
 * DataSource, or a JDBC URL with credentials in the deprecated form) or from a schema file read at
 * stage SOURCE. The private constructor keeps the class static-only.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.xml.sax.SAXException;

import se.fenlelia.habanero.migration.process.MigrationTarget;
import se.fenlelia.habanero.migration.process.ProcessStage;
import se.fenlelia.habanero.migration.util.ArgumentException;

public class MigrationTargetFactory {

	private MigrationTargetFactory() {

	}

	@Deprecated
	public static MigrationTarget create(final PrintWriter error, final String fromJdbcUrl, final String fromUser, final String fromPassword) throws SQLException,
			IOException, SAXException, ArgumentException {
		final MigrationTarget processFile = new MigrationTarget(error);
		// User and password are joined into one "user/password" argument; for example "u" and "p"
		// become "u/p".
		processFile.setDb(null, null, fromJdbcUrl, fromUser + "/" + fromPassword, null);
		return processFile;
	}

	public static MigrationTarget create(final PrintWriter error, final String dbType, final DataSource dataSource) {
		final MigrationTarget processFile = new MigrationTarget(error);
		processFile.setDb(dataSource, dbType);
		return processFile;
	}

	public static MigrationTarget create(final PrintWriter error, final String dbType, final File toSource) throws FileNotFoundException {
		final MigrationTarget processFile = new MigrationTarget(error);
		// The file is opened here and the reader handed to the target, so a missing file fails at
		// this point with FileNotFoundException.
		final BufferedReader rdr = new BufferedReader(new FileReader(toSource));
		processFile.setFile(ProcessStage.SOURCE, dbType, rdr, toSource);
		return processFile;
	}

}
