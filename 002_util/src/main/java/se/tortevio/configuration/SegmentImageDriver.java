package se.tortevio.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A segment image driver: the segments of a display and the target colours they are drawn in.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SegmentImageDriver {
	/**
	 * Field names become the repeated background and segment elements read back as
	 * /segmentImageDriver/segment.
	 */
	private List<TargetColor> background = new ArrayList<TargetColor>();
	private List<Segment> segment = new ArrayList<Segment>();
	
	public List<TargetColor> getBackground() {
		return background;
	}
	
	public List<Segment> getSegment() {
		return segment;
	}
}
