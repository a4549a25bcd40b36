package com.qualabex.architect;

import java.util.HashMap;
import java.util.Map;

/**
 * Limited feature adapter for Steps. The SimpleStep keeps you from having to worry about some of the
 * simpler things in a step like empty parents and the like.  All required methods are defined
 * and have reasonable implementations. If you override a method make sure to set the mRowCount
 * attribute appropriately.
 * 
 */
public abstract class SimpleStepAdapter implements ISimpleStep {

	protected String[] mParameterNames = null;

	protected Map<String, String> mParameterValues = null;

	protected long mRowCount = 0;

	protected FieldInformation[] mInputFields = null;

	protected FieldInformation[] mOutputFields = null;

	protected Map<String, Object> mValues = null;

	/**
	 * mOutputFields is null until validateInputs has run, so call that first.
	 */
	public int getOutputFieldCount() {
		return mOutputFields.length;
	}

	public FieldInformation getOutputFieldInformation(int index) throws IndexOutOfBoundsException {
		return mOutputFields[index];
	}

	public Object getOutputFieldValue(int index) throws IndexOutOfBoundsException {
		// Output values are read by field name from the same map that inputs are written to. With
		// the default validateInputs, each output therefore returns the value of its own input.
		// Input fields with duplicate names share one map entry.
		return mValues.get(mOutputFields[index].getName());
	}

	public int getParameterCount() {
		if (null != mParameterNames) {
			return mParameterNames.length;
		}
		return 0;
	}

	public String getParameterName(int index) throws IndexOutOfBoundsException {
		if (null != mParameterNames) {
			return mParameterNames[index];
		}
		return null;
	}

	public void postExec() {
	}

	public void preExec(boolean previewFlag) throws StepException {
		mRowCount = 0;
		// The value map is created here, so setInputFieldValue needs preExec to have run and
		// release not yet to have run.
		mValues = new HashMap<String, Object>();
	}

	public void processRow() throws StepException {
		// This is the only place the count moves. A subclass that overrides processRow must update
		// mRowCount itself.
		mRowCount++;
	}

	public void release() {
		mInputFields = null;
		mOutputFields = null;
		mParameterValues = null;
		mValues = null;
	}

	public void setInputFieldCount(int count) {
		mInputFields = new FieldInformation[count];
	}

	public void setInputFieldInformation(int index, String name, DataType type, int size) {
		mInputFields[index] = new FieldInformation(name, type, size);
	}

	public void setInputFieldValue(int index, Object value) {
		mValues.put(mInputFields[index].getName(), value);
	}

	public void setParameterValue(int index, String value) throws IndexOutOfBoundsException {
		// Nothing in this class creates mParameterValues. A subclass must set both mParameterNames
		// and mParameterValues, or every call to this method throws.
		if (null == mParameterValues) {
			throw new IndexOutOfBoundsException("Attempting to set a value for a non-existent parameter.");
		}

		mParameterValues.put(mParameterNames[index], value);
	}

	public void validateInputs() throws StepException {
		// The default passes inputs straight through. The outputs are the same array object as the
		// inputs, not a copy.
		mOutputFields = mInputFields;
	}

}
