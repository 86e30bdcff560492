package se.tortevio.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One segment: its number, its points and the number of the target colour it is drawn in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Segment {
	private int number;
	/**
	 * With field access each list item is written as a point element, so renaming the field
	 * changes the XML.
	 */
	private List<SegmentPoint> point = new ArrayList<SegmentPoint>();
	private int targetColor;
	
	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	/**
	 * Returns the live list; callers add points to it directly.
	 */
	public List<SegmentPoint> getPoint() {
		return point;
	}
	
	public void setTargetColor(int targetColor) {
		this.targetColor = targetColor;
	}
}
