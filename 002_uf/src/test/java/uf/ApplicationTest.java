package uf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.core.database.Database;
import uf.core.util.Options;

/**
 * The start-up sequence of the application: options file loaded, database connected with its
 * general tables, options saved at shutdown and read again on the next start.
 */
class ApplicationTest {

	@TempDir
	Path dir;

	@Test
	void startUpConnectsTheDatabaseOfTheOptionsFileAndTheSavedOptionsAreReadAgain() throws Exception {
		new Activator();
		Path db = dir.resolve("uf.db");
		Path options = Files.writeString(dir.resolve("settings.xml"),
				"<settings><dbtype>jdbc:sqlite:</dbtype><dbpath>" + db + "</dbpath><cluster>localhost</cluster></settings>");

		assertTrue(Application.startUp(options.toString()));
		assertEquals("localhost", Options.getOption("cluster"));
		List<String> tables = new ArrayList<String>();
		ResultSet rs = Database.getConnection().getMetaData().getTables(null, null, "%", null);
		while (rs.next()) {
			tables.add(rs.getString("TABLE_NAME"));
		}
		assertTrue(tables.containsAll(List.of("process", "wf_to_process", "workflow")), tables.toString());

		// what SetupState keeps there, saved as at shutdown
		Options.setOption("lastselectedworkflow", "1", true);
		Options.saveXml("settings");
		Options.reset();
		Options.loadXML(options.toString());
		assertEquals("1", Options.getOption("lastselectedworkflow"));
		assertEquals(db.toString(), Options.getOption("dbpath"));
	}
}
