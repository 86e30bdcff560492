/*
 * Checks against a local PostgreSQL database that App.main adds colour and fill rows to
 * ECFIELD_PRES_GFX for each field. The rows are chosen by the field's GFX_TYPE value and its
 * TRANSPARENT and INVERT flags. The expected rows show that each new row copies the last three
 * columns from that field's GFX_TYPE row.
 */
package se.tortevio.esl.gfx.field.upgrade;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AppTest {
	
	/**
	 * Colours are stored as signed ARGB ints: opaque black 0xFF000000 is -16777216 and opaque
	 * white 0xFFFFFFFF is -1.
	 */
	private static final String BLACK = "-16777216";
	private static final String WHITE = "-1";
	
	@Test
	public void addsColourAndFillRowsPerGfxType() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
				Statement st = conn.createStatement()) {
			st.execute(new String(Files.readAllBytes(Paths.get("../R3Server/schema.sql")), "UTF-8"));
			// GFX_TYPE rows carry ZORDER and rule values of their own, which the new rows must copy
			st.execute("INSERT INTO ECFIELD_PRES_GFX VALUES"
					+ " (10, 'GFX_TYPE', '0', 1, 2, 3), (10, 'TRANSPARENT', 'true', 0, 0, 0),"
					+ " (11, 'GFX_TYPE', '1', 4, 5, 6), (11, 'INVERT', 'true', 0, 0, 0),"
					+ " (12, 'GFX_TYPE', '2', 7, 8, 9), (12, 'TRANSPARENT', 'TRUE', 0, 0, 0), (12, 'INVERT', 'true', 0, 0, 0),"
					+ " (13, 'GFX_TYPE', '3', 10, 11, 12), (13, 'INVERT', 'true', 0, 0, 0), (13, 'TRANSPARENT', 'no', 0, 0, 0),"
					+ " (14, 'GFX_TYPE', '4', 13, 14, 15), (14, 'TRANSPARENT', 'true', 0, 0, 0),"
					+ " (15, 'GFX_TYPE', '7', 16, 17, 18), (15, 'INVERT', 'true', 0, 0, 0)");
			
			App.main(new String[0]);
			
			List<String> inserted = new ArrayList<>();
			// Leaves out the input keys so that only the rows App added are listed, sorted into a
			// fixed order.
			ResultSet rs = st.executeQuery("SELECT * FROM ECFIELD_PRES_GFX WHERE NKEY NOT IN ('GFX_TYPE', 'TRANSPARENT', 'INVERT')"
					+ " ORDER BY ECFIELD_ID, NKEY");
			while (rs.next()) {
				inserted.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " " + rs.getInt(5) + " " + rs.getInt(6));
			}
			// Type 0 with TRANSPARENT 'true' gives a white background, a black foreground and no
			// fill. Type 2 with 'TRUE' and INVERT gives white on white and no fill, so 'TRUE'
			// counts as true. Type 3 with INVERT and 'no' gives white on black with fill. Type 1
			// gets only COLOR, type 4 gets FILL and FILLCOLOR, and type 7 gets nothing.
			assertEquals(Arrays.asList(
					"10 BGCOLOR " + WHITE + " 1 2 3", "10 FGCOLOR " + BLACK + " 1 2 3", "10 FILL false 1 2 3",
					"11 COLOR " + WHITE + " 4 5 6",
					"12 BGCOLOR " + WHITE + " 7 8 9", "12 FGCOLOR " + WHITE + " 7 8 9", "12 FILL false 7 8 9",
					"13 BGCOLOR " + BLACK + " 10 11 12", "13 FGCOLOR " + WHITE + " 10 11 12", "13 FILL true 10 11 12",
					"14 FILL false 13 14 15", "14 FILLCOLOR " + WHITE + " 13 14 15"), inserted);
		}
	}
}
