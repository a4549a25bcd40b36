package com.qualabex.architect;

/**
 * A plugin that uses parameters must implement this interface.
 * 
 */
public interface StepParameters {

	/**
	 * Returns the number of parameters that can be set for the step.
	 * 
	 * @return The number of parameters.
	 */
	public abstract int getParameterCount();

	/**
	 * Gets the name of the specified parameter, which represents a value prompt.
	 * 
	 * @param index the parameter zero-based index
	 * @return a string that specifies the parameter name
	 * @exception IndexOutOfBoundsException when using an invalid index.
	 */
	public abstract String getParameterName(int index) throws IndexOutOfBoundsException;

	/**
	 * Sets the value of the specified parameter on the step.
	 * 
	 * @param index the parameter zero-based index
	 * @param value the string to set
	 * @exception IndexOutOfBoundsException when using an invalid index.
	 */
	public abstract void setParameterValue(int index, String value) throws IndexOutOfBoundsException;

}
