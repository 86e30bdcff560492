/*
 * Holds one x,y pixel position; JAXB reads and writes the two fields directly because FIELD access
 * is set.
 */
package se.tortevio.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A point of the display image.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SegmentPoint {
	private int x;
	private int y;
	
	public int getX() {
		return x;
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public int getY() {
		return y;
	}
	
	public void setY(int y) {
		this.y = y;
	}
}
