/*
 * Moves item property rows into a JSON column on their command entries. run opens a connection
 * built from an XML configuration file and reads every property row sorted by entry id.
 * Consecutive rows with the same id are grouped into a list of maps. Each group is serialized with
 * Jackson and written to the matching command entry. Auto-commit is off, so each entry is
 * committed right after its update, and the shared counter tallies those commits for the final
 * report.
 */
package se.tortevio.esl.backoffice.upgrade;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class App {

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Incremented once per saved entry, only after that entry's commit succeeds.
     */
    private int counter = 0;

    public static void main(String[] args) throws Exception {
        new App().run();
    }

    private void run() throws Exception {
        try (Connection conn = getConnection()) {
            upgradeProperties(conn);
        }
        // Runs after try-with-resources has closed the connection, so it reports only entries that
        // were committed.
        System.out.println(counter + " number of rows updated");
    }

    private void upgradeProperties(Connection conn) throws SQLException, IOException {
        try (PreparedStatement statement = conn.prepareStatement("SELECT * FROM backoffice_property_update ORDER BY BACKOFFICE_COMMAND_ENTRY_ID")) {
            ResultSet rs = statement.executeQuery();

            // Rows are ordered by entry id; collect each entry's properties and save them when the id changes
            long previousBackofficeId = -1;
            // Stays null until the first row, so an empty result set saves nothing.
            List<Map<String, Object>> propertyList = null;
            while (rs.next()) {
                long backOfficeId = rs.getLong("BACKOFFICE_COMMAND_ENTRY_ID");
                String type = rs.getString("TYPE");
                String name = rs.getString("ITEM_PROPERTY_NAME");
                int number = rs.getInt("ITEM_PROPERTY_NUMBER");
                String value = rs.getString("ITEM_PROPERTY_VALUE");

                // Example: with ids 7, 7, 9, entry 7 is saved with two maps when the first 9
                // arrives, and entry 9 is saved after the loop.
                if (backOfficeId != previousBackofficeId) {
                    if (propertyList != null) {
                        saveProperties(previousBackofficeId, propertyList, conn);
                    }
                    propertyList = new ArrayList<>();
                    previousBackofficeId = backOfficeId;
                }
                Map<String, Object> propertyMap = new HashMap<>();
                // TYPE must be non-null here; any value other than NAME or NUMBER yields a map
                // holding only value.
                switch (type) {
                    case "NAME":
                        propertyMap.put("name", name);
                        break;
                    case "NUMBER":
                        // getInt gives 0 for an SQL NULL.
                        propertyMap.put("number", number);
                        break;
                }
                propertyMap.put("value", value);
                propertyList.add(propertyMap);
            }
            // The last group never sees an id change, so it is flushed here.
            if (propertyList != null) {
                saveProperties(previousBackofficeId, propertyList, conn);
            }
        }
    }

    private void saveProperties(long backofficeId, List<Map<String, Object>> propertyList, Connection conn) throws IOException, SQLException {
        // Produces a JSON array such as [{"name":"a","value":"b"},{"number":2,"value":"c"}].
        String propertyJson = mapper.writeValueAsString(propertyList);
        try (PreparedStatement statement = conn.prepareStatement("UPDATE backoffice_command_entry SET COMMAND_PROPERTIES=? WHERE ID=?")) {
            statement.setString(1, propertyJson);
            statement.setLong(2, backofficeId);
            statement.executeUpdate();
        }
        // Committing per entry means a failure later leaves earlier entries already updated.
        conn.commit();
        counter++;
    }

    private Connection getConnection() throws SQLException, ParserConfigurationException, SAXException, IOException {
        String pricer_home = System.getenv("PRICER_HOME");
        // If the environment variable is unset, the parent is null and the path resolves relative
        // to the working directory.
        File configurationFile = new File(new File(new File(pricer_home, "R3Server"), "config"), "DatabaseConfiguration.xml");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the configuration file
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(configurationFile);

        // Takes the first element of each tag; every tag must be present, since item(0) is null
        // when one is absent.
        String databaseAddress = doc.getElementsByTagName("DatabaseAddress").item(0).getTextContent();
        String database = doc.getElementsByTagName("Database").item(0).getTextContent();
        String user = doc.getElementsByTagName("User").item(0).getTextContent();
        String passwd = doc.getElementsByTagName("Password").item(0).getTextContent();
        String urlPart = doc.getElementsByTagName("Url").item(0).getTextContent();
        String port = doc.getElementsByTagName("Port").item(0).getTextContent();

        String url = urlPart + databaseAddress + ":" + port + "/" + database;

        Connection connection = DriverManager.getConnection(url, user, passwd);
        // Auto-commit is disabled so that saveProperties controls each commit explicitly.
        connection.setAutoCommit(false);
        return connection;
    }
}
