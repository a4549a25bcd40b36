package com.qualabex.architect;

/**
 * Defines the interface to input or output items.
 * 
 */
public interface StepOutputItems {

	/**
	 * Gets the number of items in the collection of inputs or outputs.
	 */
	int getCount();

	/**
	 * Gets an input or output item by index.
	 * 
	 * @param index the index of the item to retrieve.
	 * @return The item at the specified index.
	 * @exception IndexOutOfBoundsException when specifying an invalid index.
	 */
	StepOutputItem getItem(int index) throws IndexOutOfBoundsException;

}
