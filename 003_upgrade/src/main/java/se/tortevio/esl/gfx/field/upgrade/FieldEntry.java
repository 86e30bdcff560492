/*
 * Holds one row of the graphics-field table: the owning field id, key, value, z-order and two rule
 * aggregation numbers, set by the full constructor and read through getters.
 */
package se.tortevio.esl.gfx.field.upgrade;

class FieldEntry {
	private int id;
	private String name;
	private String value;
	private int zOrder;
	private int ruleAgg1;
	private int ruleAgg2;
	/**
	 * Leaves the numbers at 0 and the strings null, and no setter exists to fill them later.
	 */
	public FieldEntry() {
	}
	public FieldEntry(int id, String name, String value, int zOrder, int ruleAgg1, int ruleAgg2) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.zOrder = zOrder;
		this.ruleAgg1 = ruleAgg1;
		this.ruleAgg2 = ruleAgg2;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	
	public int getRuleAgg1() {
		return ruleAgg1;
	}
	
	public int getRuleAgg2() {
		return ruleAgg2;
	}
	
	public int getzOrder() {
		return zOrder;
	}
	
	/**
	 * Shows only id, name and value, leaving out the z-order and aggregation numbers.
	 */
	public String toString() {
		return String.format("[id=%d, name='%s', value='%s']", id, name, value);
	}
}
