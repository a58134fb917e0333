package uf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import uf.core.database.Database;
import uf.core.util.Options;

/**
 * The twin of TestDatabase for MySQL: connects the program to a new, empty schema of the MariaDB
 * server that .ci/run starts on this machine (README: 127.0.0.1, port 3306, user uf, password
 * uf-test), options file loaded, then Database.databaseConnectRoutine.
 */
public class TestMySQL {

	public static final String SERVER = "//127.0.0.1";
	public static final String USER = "uf";
	public static final String PASSWORD = "uf-test";

	/**
	 * @param moreOptions => further option elements, e.g. the cluster's
	 */
	public static void connect(Path dir, String schema, String moreOptions) throws Exception {
		new Activator();
		try (Connection server = DriverManager.getConnection("jdbc:mysql:" + SERVER + "/?user=" + USER + "&password=" + PASSWORD)) {
			server.createStatement().execute("DROP SCHEMA IF EXISTS " + schema);
			server.createStatement().execute("CREATE SCHEMA " + schema);
		}
		Path options = Files.writeString(dir.resolve("options.xml"), "<settings><dbtype>jdbc:mysql:</dbtype><dbpath>" + SERVER + "/" + schema
				+ "</dbpath><databaseusername>" + Options.encrypt(USER) + "</databaseusername><databasepassword>" + Options.encrypt(PASSWORD)
				+ "</databasepassword>" + moreOptions + "</settings>");
		Options.loadXML(options.toString());
		Database.databaseConnectRoutine();
	}
}
