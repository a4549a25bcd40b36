package com.qualabex.architect;

import java.io.IOException;

import javax.crypto.IllegalBlockSizeException;

/**
 * Common functions for Steps and Sources, including dealing with Parameters.
 */
public interface StepParameters {
	/**
	 * The step or source object should return the number of parameters it
	 * supports.
	 * @return Count of the parameters that are supported for this step or
	 *         source.
	 * @see #getParameterName(int)
	 * @see #setParameterValue(int, String)
	 */
	int getParameterCount();
	
	/**
	 * Returns the name of the parameter at the given index. This name is used
	 * as the key for the parameter value.
	 * @param index Index of the parameter, in the range 0 to
	 *            <tt>(getParameterCount() - 1)</tt>.
	 * @return The parameter name.
	 * @exception IndexOutOfBoundsException Thrown if <tt>index</tt> is invalid.
	 */
	String getParameterName(int index) throws IndexOutOfBoundsException;
	
	/**
	 * Sets the value of the parameter at the given index.
	 * @param index Index of the parameter to be set. This must be in the range
	 *            0 to (getParameterCount() - 1).
	 * @param value New value for the parameter.
	 * @exception IndexOutOfBoundsException Thrown if the value of index is
	 *                invalid.
	 * @exception IllegalBlockSizeException May be thrown by implementations
	 *                while processing <tt>value</tt>.
	 * @exception IOException May be thrown by implementations while processing
	 *                <tt>value</tt>.
	 * @see #getParameterCount()
	 */
	void setParameterValue(int index, String value)
			throws IndexOutOfBoundsException, IllegalBlockSizeException, IOException;
}
