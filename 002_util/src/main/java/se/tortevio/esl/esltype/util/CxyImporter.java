/*
 * Builds a segment layout from a whitespace-separated text definition file and writes it as
 * formatted XML. Only lines starting with "define" are read: COORD lines add points to numbered
 * segments, BACKGND lines add plain background colors, and AREA lines add background colors tied
 * to a rectangle. Once every line is parsed, each segment's first point is tested against the AREA
 * rectangles to choose its target color. If that area has no color yet, the color is sampled from
 * the image file.
 */
package se.tortevio.esl.esltype.util;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.configuration.Segment;
import se.tortevio.configuration.SegmentImageDriver;
import se.tortevio.configuration.SegmentPoint;
import se.tortevio.configuration.TargetColor;

public class CxyImporter {
	
	private final static Logger log = LogManager.getLogger(CxyImporter.class);
	
	private File source = null;
	private File target = null;
	private File image = null;
	private SegmentImageDriver esltype = new SegmentImageDriver();

	/**
	 * Filled by AREA lines in file order, so when areas overlap the earliest one wins in
	 * setBackground.
	 */
	List<AdditionalBackground> backgrounds = new ArrayList<AdditionalBackground>();

	public CxyImporter(File source, File target, File image) {
		this.source = source;
		this.target = target;
		this.image = image;
	}

	public void run() throws IOException {

		
		String[] parts = null;
		try {
			for (String line : FileUtils.readLines(source)) {

				if (line.startsWith("define")) {
					parts = StringUtils.split(line);
					
					// A line with too few fields makes the index lookups below throw. For COORD,
					// parts[3] is never read.
					if (parts[1].equals("COORD")) {
						int field = Integer.parseInt(parts[2]);
						Segment segment = getSegment(field);
						if (segment == null) {
							segment = new Segment();
							segment.setNumber(field);
							esltype.getSegment().add(segment);
						}
						SegmentPoint point = new SegmentPoint();
						point.setX(Integer.parseInt(parts[4]));
						point.setY(Integer.parseInt(parts[5]));
						segment.getPoint().add(point);
					} else if (parts[1].equals("BACKGND")) {
						int x = Integer.parseInt(parts[2]);
						int y = Integer.parseInt(parts[3]);
						SegmentPoint p = new SegmentPoint();
						p.setX(x);
						p.setY(y);
						TargetColor tc = new TargetColor();
						tc.setPoint(p);
						// The list size before adding becomes the number, so BACKGND and AREA
						// entries share one running sequence: 0, 1, 2 in file order.
						tc.setNumber(esltype.getBackground().size());
						esltype.getBackground().add(tc);
						
					} else if (parts[1].equals("AREA")) {
						int num = Integer.parseInt(parts[2]);
						int ax = Integer.parseInt(parts[3]);
						int ax2 = Integer.parseInt(parts[4]);
						// The field order is num, x1, x2, y1, y2. For example, "define AREA 3 10
						// 50 20 40" gives a rectangle at (10,20) with width 40 and height 20.
						int ay = Integer.parseInt(parts[5]);						
						int ay2 = Integer.parseInt(parts[6]);						
						int width = ax2 - ax;
						int height = ay2 - ay;
						int px = Integer.parseInt(parts[7]);
						int py = Integer.parseInt(parts[8]);
						SegmentPoint p = new SegmentPoint();
						p.setX(px);
						p.setY(py);
						SegmentPoint start = new SegmentPoint();
						start.setX(ax);
						start.setY(ay);
						SegmentPoint end = new SegmentPoint();
						end.setX(ax2);
						end.setY(ay2);
						TargetColor tc = new TargetColor();
						tc.setPoint(p);
						tc.setAreaStart(start);
						tc.setAreaEnd(end);
						tc.setNumber(esltype.getBackground().size());
						// The file's own num, not the running number set above, is what matching
						// segments receive as their target color.
						backgrounds.add(new AdditionalBackground(tc, 
								new Rectangle(ax, ay, width, height), num));
						esltype.getBackground().add(tc);
					}					
				}
			}

		} catch (IOException ex) {
			log.error("E65023 : parseFile failed", ex);
			throw ex;
		}

		// Now process the background
		for (Segment segment : esltype.getSegment()) {
			setBackground(segment);			
		}
		
		try {
	        JAXBContext jxb = JAXBContext.newInstance("se.tortevio.configuration");
	        Marshaller marshaller = jxb.createMarshaller();
	        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	        marshaller.marshal(esltype, target);
	        
	    } catch (JAXBException e) {
	    	System.err.println("E37039 : Problem to persist response to stream " + e.getMessage());
	    	// Wrapped so callers only need to handle IOException.
	    	throw new IOException("E37039 : Problem to persist response to stream", e);
	    }
	}
	
	private Segment getSegment(int number) {
		for (Segment s : esltype.getSegment()) {
			if (number == s.getNumber()) {
				return s;
			}
		}
		return null;
	}
	
	private void setBackground(Segment segment) throws IOException {
		// Every segment has at least one point, since a segment is only created when a COORD point
		// is added to it.
		SegmentPoint point = segment.getPoint().get(0);
		for (AdditionalBackground aBackgr : backgrounds) {
			if (EslDriverUtil.contains(point, aBackgr.area)) {
				segment.setTargetColor(aBackgr.num);
				// The color is sampled only once per area, at the first segment point found inside
				// it. Later segments in that area reuse it.
				if (aBackgr.tc.getOnColor() == null || aBackgr.tc.getOnColor().isEmpty()) {
					BufferedImage img = getEslOrigImage(image);
					aBackgr.tc.setOnColor("#" + 
							Integer.toHexString(img.getRGB(point.getX(), point.getY()) | 0xFF000000).substring(2).toUpperCase());
				}
				return;
			}
		}
		// Segments outside every area fall back to target color 0.
		segment.setTargetColor(0);		
	}
	
	private static BufferedImage getEslOrigImage(File file) throws IOException {
		return ImageIO.read(file);
	}

	class AdditionalBackground {
		private TargetColor tc;
		private Rectangle area;
		private int num;
		public AdditionalBackground(TargetColor tc, Rectangle area, int num) {
			this.tc = tc;
			this.area = area;
			this.num = num;
		}
	}
}
