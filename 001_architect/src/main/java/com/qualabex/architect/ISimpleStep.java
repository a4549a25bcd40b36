package com.qualabex.architect;

/**
 * A limited-capability form of IStep intended to make easier step plugins.
 * 
 */
@StepInfo(stepName = "Simple Step Java\u2122 Plugin", stepDescription = "Limited feature Java\u2122 Plugin.")
public interface ISimpleStep extends StepParameters {
	/**
	 * Specified the number of input fields that will be provided to the step.
	 * 
	 * @param count the number of fields to set up.
	 */
	public abstract void setInputFieldCount(int count);

	/**
	 * Sets the information for the specified input fields. If the plugin does not support the data types, names or size
	 * of the input fields set the error and return.
	 * 
	 * @param index the field to set
	 * @param name the name of the field
	 * @param type the data type
	 * @param size the max size (for string/bytes) or precision before decimal point (for real)
	 */
	public abstract void setInputFieldInformation(int index, String name, DataType type, int size);

	/**
	 * This method is called after all inputs and parameters are set.
	 * 
	 * @throws StepException if the inputs do not meet the parameter or input criteria.
	 */
	public abstract void validateInputs() throws StepException;

	/**
	 * Gets the number of output fields.
	 * 
	 * @return the number of output fields.
	 */
	public abstract int getOutputFieldCount();

	/**
	 * Gets information about the output field
	 * 
	 * @param index the field index to get.
	 * @return The output field definition.
	 * @exception IndexOutOfBoundsException when using an invalid index.
	 */
	public abstract FieldInformation getOutputFieldInformation(int index) throws IndexOutOfBoundsException;

	/**
	 * This method is called before processRow is called for the first time.
	 * 
	 * @param previewFlag a flag which indicates if the step is running a preview to determine the field layout.
	 * @throws StepException Throw when any preexec fails.
	 */
	public abstract void preExec(boolean previewFlag) throws StepException;

	/**
	 * Set the input field value, represented as a Java object.
	 * 
	 * @param index the field index
	 * @param value the value to assign
	 */
	public abstract void setInputFieldValue(int index, Object value);

	/**
	 * This method is called to have the plugin process an individual row. The plugin may or may not have any inputs
	 * loaded with information at the time. You can use the getInputField* methods to get the data fields. You have the
	 * following options: 1. If you don't have a row to process yet continue down the path. Some techniques save off data
	 * then create a file at the end of all the data. 2. If you have data to process do the data being careful not to
	 * try to set values on output data fields. The data will be set incorrectly on the flow. 3. Call setError to end
	 * immediately.
	 * 
	 * @throws StepException if there is an error
	 */
	public abstract void processRow() throws StepException;

	/**
	 * Get the value of the specified output field, represented by a Java object.
	 * 
	 * @param index the field index
	 * @return The object that represents the field.
	 * @exception IndexOutOfBoundsException when using an invalid index.
	 */
	public abstract Object getOutputFieldValue(int index) throws IndexOutOfBoundsException;

	/**
	 * This method is called after processRow is called after the last row is processed and no error occurs. The plugin
	 * can do any necessary cleanup at this time, like releasing resources and closing files.
	 */
	public abstract void postExec();

	/**
	 * Called for the purpose of cleaning up resources. This may be called multiple times and work. Only the first access
	 * to a member variable will carry across executions, don't assume it won't be nulled.
	 */
	public abstract void release();

}
