package uf;

import java.nio.file.Files;
import java.nio.file.Path;

import uf.core.database.Database;
import uf.core.util.Options;

/**
 * Connects the program to a new SQLite file the way it starts: options file loaded, then
 * Database.databaseConnectRoutine. Each test class runs in a JVM of its own (the entities cache
 * their rows in statics).
 */
public class TestDatabase {

	public static Path connect(Path dir) throws Exception {
		new Activator();
		Path db = dir.resolve("test.db");
		Path options = Files.writeString(dir.resolve("options.xml"),
				"<settings><dbtype>jdbc:sqlite:</dbtype><dbpath>" + db + "</dbpath><cluster>localhost</cluster></settings>");
		Options.loadXML(options.toString());
		Database.databaseConnectRoutine();
		return db;
	}
}
