/*
 * Runs CxyImporter end to end: it writes a small PNG and a CXY definition file into a temporary
 * folder, runs the importer and queries the resulting segmentImageDriver XML with XPath. One test
 * checks how segment coordinates are matched to areas and how each area's colour is sampled from
 * the image. The other checks that a missing definition file is logged with an E65023 message,
 * raises IOException and leaves the target empty.
 */
package se.tortevio.esl.esltype.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class CxyImporterTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private XPath xpath = XPathFactory.newInstance().newXPath();
	
	@Test
	public void matchesSegmentsToAreasAndSamplesTheirColour() throws Exception {
		// Left half red, right half transparent green, one blue pixel in the left half
		BufferedImage img = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 50; y++) {
				// The right half has zero alpha, so the expected #00FF00 shows that the sampled
				// colour keeps only its RGB part.
				img.setRGB(x, y, x < 50 ? 0xFFFF0000 : 0x0000FF00);
			}
		}
		// This pixel lies in area 3 but belongs to segment 6, which is matched after segment 1, so
		// it must not become area 3's colour.
		img.setRGB(30, 30, 0xFF0000FF);
		File image = folder.newFile("esl.png");
		ImageIO.write(img, "png", image);
		File source = folder.newFile("esl.cxy");
		Files.write(source.toPath(), ("# comment\n"
				+ "define BACKGND 1 1\n"
				+ "define AREA 3 0 50 0 50 5 5\n"
				+ "define AREA 4 50 100 0 50 60 5\n"
				+ "define COORD 1 0 10 10\n"
				+ "define COORD 2 0 50 10\n" // on area 3's end edge, so in area 4
				+ "define COORD 1 0 12 10\n"
				+ "define COORD 5 0 120 10\n"
				+ "define COORD 6 0 30 30\n").getBytes("UTF-8"));
		// Only a path is given here, not a created file, so the importer has to make it.
		File target = new File(folder.getRoot(), "esl.xml");
		
		new CxyImporter(source, target, image).run();
		
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(target);
		assertEquals("3", value(doc, "/segmentImageDriver/segment[number=1]/targetColor"));
		// The two COORD lines for segment 1 merge into one segment with two points.
		assertEquals("2", value(doc, "count(/segmentImageDriver/segment[number=1]/point)"));
		assertEquals("4", value(doc, "/segmentImageDriver/segment[number=2]/targetColor"));
		// At x=120 the point is past both areas, so the segment falls back to target colour 0.
		assertEquals("0", value(doc, "/segmentImageDriver/segment[number=5]/targetColor"));
		assertEquals("3", value(doc, "/segmentImageDriver/segment[number=6]/targetColor"));
		// Background entries are numbered 0, 1 and 2 in order, apart from the area numbers 3 and 4
		// that the segments refer to.
		assertEquals("0 1 2", value(doc, "/segmentImageDriver/background[1]/number") + " "
				+ value(doc, "/segmentImageDriver/background[2]/number") + " " + value(doc, "/segmentImageDriver/background[3]/number"));
		// Each area takes the pixel at the first segment matched to it
		assertEquals("#FF0000", value(doc, "/segmentImageDriver/background[2]/onColor"));
		assertEquals("#00FF00", value(doc, "/segmentImageDriver/background[3]/onColor"));
		// Area 4's x range starts at 50, and that start is kept as areaStart.
		assertEquals("50", value(doc, "/segmentImageDriver/background[3]/areaStart/x"));
	}
	
	@Test
	public void missingDefinitionFileIsLoggedAndFailsWithoutWritingTheTarget() throws Exception {
		List<String> logged = new ArrayList<String>();
		Logger logger = (Logger) LogManager.getLogger(CxyImporter.class);
		// Collects each formatted message sent to the importer's logger so the error code can be
		// checked.
		AbstractAppender appender = new AbstractAppender("test", null, null, true, null) {
			public void append(LogEvent event) {
				logged.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		logger.addAppender(appender);
		File target = folder.newFile("esl.xml");
		try {
			// The image is null here; the test expects the failure to come from the missing
			// definition file.
			new CxyImporter(new File(folder.getRoot(), "missing.cxy"), target, null).run();
			fail("no IOException");
		} catch (IOException expected) {
		} finally {
			// Removed in finally so the appender does not stay on the shared logger for other
			// tests.
			logger.removeAppender(appender);
		}
		assertTrue(logged.get(0).startsWith("E65023"));
		// newFile created the target empty, so a zero length shows that nothing was written.
		assertEquals(0, target.length());
	}
	
	private String value(Document doc, String expression) throws Exception {
		return xpath.evaluate(expression, doc);
	}
}
