package com.qualabex.architect;

/**
 * Defines the object that provides access to the property values associated
 * with an input or output definition.
 * 
 */
public interface StepOutputItem {

	/**
	 * Gets the name of the input or output item.
	 * 
	 * @return The name of the item or empty if unnamed.
	 */
	public String getName();

	/**
	 * Sets the name, if any, for the input or output item.
	 * 
	 * @param name the name of the item or empty if unnamed.
	 */
	public void setName(String name);

	/**
	 * Gets the type of the input or output item.
	 * 
	 * @return The data type of the item.
	 */
	public DataType getType();

	/**
	 * Sets the type of the input or output item.
	 * 
	 * @param type the type of the item.
	 */
	public void setType(DataType type);

	/**
	 * Gets the maximum CHARACTER length of the input or output item.
	 * 
	 * @return The length of the item or 0 if assumed.
	 */
	public int getMaxCharLength();

	/**
	 * Sets the maximum CHARACTER length of the input or output item.
	 * 
	 * @param maxCharLength The length of the item, -1 if unknown, or 0 if unlimited.
	 */
	public void setMaxCharLength(int maxCharLength);

	/**
	 * Gets the maximum BYTE length of the input or output item.
	 * 
	 * @return The length of the item or 0 if assumed.
	 */
	public int getMaxByteLength();

	/**
	 * Sets the maximum BYTE length of the input or output item.
	 * 
	 * @param maxByteLength The length of the item, -1 if unknown, or 0 if unlimited.
	 */
	public void setMaxByteLength(int maxByteLength);

	/**
	 * Gets the (current candidate) value associated with the item.
	 * 
	 * @return The (candidate) value of the item or 0 if level is needed.
	 */
	public Object getValue();

	/**
	 * Sets the (current candidate) value for the item.
	 * 
	 * @param value Sets the (current candidate) value of the item or 0 if level is needed.
	 */
	public void setValue(Object value);
}
