/*
 * Reads database settings from an XML configuration file, loads the rows of the graphics-field
 * presentation table and inserts new style rows for each field. getFields groups the rows by field
 * id into key-to-entry maps. upgradeFields reads each map's GFX_TYPE value and passes the map to a
 * per-type method, which turns the old TRANSPARENT and INVERT flags into FILL and color rows. All
 * inserts share one connection with auto-commit off, so none is committed until the single commit
 * at the end of upgradeFields.
 */
package se.tortevio.esl.gfx.field.upgrade;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class App {
	public static void main(String[] args) throws Exception {
		new App().run();
	}
	
	private void run() throws Exception {
		// The connection must be opened before the reads and inserts, and try-with-resources
		// closes it even when a step throws.
		try (Connection conn = getConnection()) {
			Collection<Map<String, FieldEntry>> fields = getFields(conn);
			upgradeFields(fields, conn);
			// upgradeFields has already committed by this point, so this rollback undoes none of
			// its inserts.
			conn.rollback();
		}
	}
	
	/**
	 * Builds the path home/R3Server/config/DatabaseConfiguration.xml, where home is taken from an
	 * environment variable, and opens a JDBC connection from the settings in that file.
	 */
	private Connection getConnection() throws SQLException, ParserConfigurationException, SAXException, IOException {
		String pricerHome = System.getenv("PRICER_HOME");
		File configurationFile = new File(new File(new File(pricerHome, "R3Server"), "config"), "DatabaseConfiguration.xml");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the configuration file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(configurationFile);
		// Only the first element with each tag is read; if a tag is absent, item(0) returns null
		// and the call throws a NullPointerException.
		String databaseAddress = doc.getElementsByTagName("DatabaseAddress").item(0).getTextContent();
		String database = doc.getElementsByTagName("Database").item(0).getTextContent();
		String user = doc.getElementsByTagName("User").item(0).getTextContent();
		String passwd = doc.getElementsByTagName("Password").item(0).getTextContent();
		String urlPart = doc.getElementsByTagName("Url").item(0).getTextContent();
		String port = doc.getElementsByTagName("Port").item(0).getTextContent();
		String url = urlPart + databaseAddress + ":" + port + "/" + database;
		Connection connection = DriverManager.getConnection(url, user, passwd);
		// Turning auto-commit off keeps every insert pending until an explicit commit.
		connection.setAutoCommit(false);
		return connection;
	}
	
	private Collection<Map<String, FieldEntry>> getFields(Connection conn) throws SQLException {
		Map<Integer, Map<String, FieldEntry>> fields = new HashMap<>();
		try (PreparedStatement statement = conn.prepareStatement("SELECT * FROM ECFIELD_PRES_GFX")) {
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				// getInt returns 0 for a SQL NULL, so rows with a null id, z-order or aggregation
				// value are read as 0.
				Integer id = rs.getInt("ECFIELD_ID");
				if (!fields.containsKey(id)) {
					fields.put(id, new HashMap<>());
				}
				Map<String, FieldEntry> field = fields.get(id);
				String key = rs.getString("NKEY");
				String value = rs.getString("VALUE");
				int zOrder = rs.getInt("ZORDER");
				int ruleAgg1 = rs.getInt("RULE_AGGREGATION_ITEMDATA");
				int ruleAgg2 = rs.getInt("RULE_AGGREGATION_CONVRESULT");
				// If two rows share an id and NKEY, the later row replaces the earlier one in the
				// map.
				field.put(key, new FieldEntry(id, key, value, zOrder, ruleAgg1, ruleAgg2));
			}
			rs.close();
		}
		return fields.values();
	}
	
	private void upgradeFields(Collection<Map<String, FieldEntry>> fields, Connection conn) throws SQLException {
		for (Map<String, FieldEntry> field : fields) {
			// Throws a NullPointerException if a field has no GFX_TYPE row; type values other than
			// "0" to "4" match no case and get no inserts.
			switch (field.get("GFX_TYPE").getValue()) {
			case "0": //Barcode
				upgradeBarcodeField(field, conn);
				break;
			case "1": //Line
				upgradeLineField(field, conn);
				break;
			case "2": //Rectangle
				upgradeRectangleField(field, conn);
				break;
			case "3": //Text
				upgradeTextField(field, conn);
				break;
			case "4": //Image
				upgradeImageField(field, conn);
				break;
			}
		}
		conn.commit();
	}
	
	private PreparedStatement getInsertStatement(Connection conn) throws SQLException {
		return conn.prepareStatement("INSERT INTO ECFIELD_PRES_GFX (ECFIELD_ID, NKEY, VALUE, ZORDER, RULE_AGGREGATION_ITEMDATA, RULE_AGGREGATION_CONVRESULT) VALUES (?, ?, ?, ?, ?, ?)");
	}
	
	/**
	 * Each new row copies the field id, z-order and both aggregation numbers from the given entry,
	 * so it sits with the existing rows of the same field.
	 */
	private void executeInsert(PreparedStatement statement, FieldEntry f, String key, String value) throws SQLException {
		statement.clearParameters();
		statement.setInt(1, f.getId());
		statement.setString(2, key);
		statement.setString(3, value);
		statement.setInt(4, f.getzOrder());
		statement.setInt(5, f.getRuleAgg1());
		statement.setInt(6, f.getRuleAgg2());
		statement.executeUpdate();
	}
	
	private void upgradeBarcodeField(Map<String, FieldEntry> field, Connection conn) throws SQLException {
		// TRANSPARENT=false
		// INVERT=false
		boolean transparent = false;
		if (field.containsKey("TRANSPARENT")) {
			// parseBoolean is true only for "true" in any letter case; any other value, including
			// null, gives false.
			transparent = Boolean.parseBoolean(field.get("TRANSPARENT").getValue());
		}
		boolean invert = false;
		if (field.containsKey("INVERT")) {
			invert = Boolean.parseBoolean(field.get("INVERT").getValue());
		}
		// Inverting swaps the two colors. getRGB includes full alpha, so black is stored as
		// "-16777216" and white as "-1".
		Color fgColor = invert ? Color.WHITE : Color.BLACK;
		Color bgColor = invert ? Color.BLACK : Color.WHITE;
		
		try (PreparedStatement statement = getInsertStatement(conn)) {
			// The GFX_TYPE entry serves as the template for the id, z-order and aggregation values
			// of the new rows.
			FieldEntry f = field.get("GFX_TYPE");
			// FILL is the negation of TRANSPARENT, so a field with no TRANSPARENT row gets FILL
			// "true".
			executeInsert(statement, f, "FILL", Boolean.toString(!transparent));
			executeInsert(statement, f, "FGCOLOR", Integer.toString(fgColor.getRGB()));
			executeInsert(statement, f, "BGCOLOR", Integer.toString(bgColor.getRGB()));
		}
	}
	
	private void upgradeLineField(Map<String, FieldEntry> field, Connection conn) throws SQLException {
		// INVERT=false
		boolean invert = false;
		if (field.containsKey("INVERT")) {
			invert = Boolean.parseBoolean(field.get("INVERT").getValue());
		}
		// Lines get a single COLOR row: black, or white when INVERT is true.
		Color color = invert ? Color.WHITE : Color.BLACK;
		try (PreparedStatement statement = getInsertStatement(conn)) {
			FieldEntry f = field.get("GFX_TYPE");
			executeInsert(statement, f, "COLOR", Integer.toString(color.getRGB()));
		}
	}
	
	private void upgradeRectangleField(Map<String, FieldEntry> field, Connection conn) throws SQLException {
		// TRANSPARENT=false
		// INVERT=false
		boolean transparent = false;
		if (field.containsKey("TRANSPARENT")) {
			transparent = Boolean.parseBoolean(field.get("TRANSPARENT").getValue());
		}
		boolean invert = false;
		if (field.containsKey("INVERT")) {
			invert = Boolean.parseBoolean(field.get("INVERT").getValue());
		}
		// Unlike barcodes and text, rectangles write the same color to both FGCOLOR and BGCOLOR.
		Color color = invert ? Color.WHITE : Color.BLACK;
		try (PreparedStatement statement = getInsertStatement(conn)) {
			FieldEntry f = field.get("GFX_TYPE");
			executeInsert(statement, f, "FILL", Boolean.toString(!transparent));
			executeInsert(statement, f, "FGCOLOR", Integer.toString(color.getRGB()));
			executeInsert(statement, f, "BGCOLOR", Integer.toString(color.getRGB()));
		}
	}
	
	private void upgradeTextField(Map<String, FieldEntry> field, Connection conn) throws SQLException {
		// TRANSPARENT=false
		// INVERT=false
		boolean transparent = false;
		if (field.containsKey("TRANSPARENT")) {
			transparent = Boolean.parseBoolean(field.get("TRANSPARENT").getValue());
		}
		boolean invert = false;
		if (field.containsKey("INVERT")) {
			invert = Boolean.parseBoolean(field.get("INVERT").getValue());
		}
		Color fgColor = invert ? Color.WHITE : Color.BLACK;
		Color bgColor = invert ? Color.BLACK : Color.WHITE;
		try (PreparedStatement statement = getInsertStatement(conn)) {
			FieldEntry f = field.get("GFX_TYPE");
			executeInsert(statement, f, "FILL", Boolean.toString(!transparent));
			executeInsert(statement, f, "FGCOLOR", Integer.toString(fgColor.getRGB()));
			executeInsert(statement, f, "BGCOLOR", Integer.toString(bgColor.getRGB()));
		}
	}
	
	private void upgradeImageField(Map<String, FieldEntry> field, Connection conn) throws SQLException {
		try (PreparedStatement statement = getInsertStatement(conn)) {
			// Images ignore any TRANSPARENT or INVERT rows and always get FILL "false" with a
			// white FILLCOLOR.
			FieldEntry f = field.get("GFX_TYPE");
			executeInsert(statement, f, "FILL", Boolean.toString(false));
			executeInsert(statement, f, "FILLCOLOR", Integer.toString(Color.WHITE.getRGB()));
		}
	}
}
