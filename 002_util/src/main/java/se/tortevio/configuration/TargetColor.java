package se.tortevio.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A background or area colour: its number, the point it is sampled at, the area it covers (start
 * and end) and its onColor as "#RRGGBB".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetColor {
	/**
	 * Field names are the XML element names, such as number and areaStart.
	 */
	private int number;
	private SegmentPoint point;
	private SegmentPoint areaStart;
	private SegmentPoint areaEnd;
	/**
	 * Holds only red, green and blue, so a fully transparent pixel 0x0000FF00 becomes "#00FF00".
	 */
	private String onColor;
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	public void setPoint(SegmentPoint point) {
		this.point = point;
	}
	
	public void setAreaStart(SegmentPoint areaStart) {
		this.areaStart = areaStart;
	}
	
	public void setAreaEnd(SegmentPoint areaEnd) {
		this.areaEnd = areaEnd;
	}
	
	public String getOnColor() {
		return onColor;
	}
	
	public void setOnColor(String onColor) {
		this.onColor = onColor;
	}
}
