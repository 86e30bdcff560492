/*
 * Checks against a local PostgreSQL database that App.main turns each command entry's property
 * update rows into a JSON array in COMMAND_PROPERTIES and prints how many entries it updated. The
 * test needs a server on localhost:5432 and the schema script at ../R3Server/schema.sql, relative
 * to the working directory.
 */
package se.tortevio.esl.backoffice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class AppTest {

    @Test
    public void writesEachEntrysRowsAsJson() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
                Statement st = conn.createStatement()) {
            // Builds the tables from the shared schema script in a single execute call.
            st.execute(new String(Files.readAllBytes(Paths.get("../R3Server/schema.sql")), "UTF-8"));
            st.execute("INSERT INTO backoffice_command_entry (ID) VALUES (1), (2), (3)");
            // Entry 1 gets one NAME row, entry 2 a NUMBER row and an OTHER row, and entry 3 gets
            // none. The expected JSON below shows that NAME keeps the third column as name, NUMBER
            // keeps the fourth as number, and OTHER keeps only the value.
            st.execute("INSERT INTO backoffice_property_update VALUES (2, 'NUMBER', NULL, 7, 'b'), (1, 'NAME', 'price', 0, '9.90'),"
                    + " (2, 'OTHER', 'ignored', 5, 'c')");

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Output is captured with autoflush, and the finally block puts the real stream back
            // even if main throws.
            System.setOut(new PrintStream(printed, true));
            try {
                App.main(new String[0]);
            } finally {
                System.setOut(out);
            }
            // Only entries 1 and 2 have rows, so two updates are expected.
            assertTrue(printed.toString().contains("2 number of rows updated"));

            ResultSet rs = st.executeQuery("SELECT ID, COMMAND_PROPERTIES FROM backoffice_command_entry ORDER BY ID");
            ObjectMapper mapper = new ObjectMapper();
            rs.next();
            // Compared as parsed lists, so key order and whitespace in the stored JSON do not
            // matter.
            assertEquals(mapper.readValue("[{\"name\":\"price\",\"value\":\"9.90\"}]", List.class),
                    mapper.readValue(rs.getString(2), List.class));
            rs.next();
            // Rows of one entry come in no set order
            List<?> second = mapper.readValue(rs.getString(2), List.class);
            assertEquals(2, second.size());
            assertTrue(second.containsAll(mapper.readValue("[{\"number\":7,\"value\":\"b\"},{\"value\":\"c\"}]", List.class)));
            rs.next();
            // An entry with no property rows keeps a null column.
            assertEquals(null, rs.getString(2));
        }
    }
}
