package com.qualabex.architect;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all ISimpleStep implementations that simplifies some common tasks.
 * <em>Classes extending SimpleStepAdapter should not override its methods without calling
 * the superclass method.</em>
 * 
 */
public abstract class SimpleStepAdapter implements ISimpleStep {
	/** Array of input fields coming into this step. */
	protected FieldInformation[] mInputFields = null;
	/** Array of output fields this step will return. */
	protected FieldInformation[] mOutputFields = null;
	/** Array of parameter names this step will accept. */
	protected String[] mParameterNames = null;
	/** Map of parameter name to parameter value. */
	protected Map<String, String> mParameterValues = null;
	/** The number of rows this step has processed. */
	protected long mRowCount;
	/** Map of current input field values, keyed by input field name. */
	protected Map<String, Object> mValues = null;
	/**
	 * While null, every method skips clock reads and records nothing.
	 */
	protected Timings mTimings = null;
	
	/**
	 * Returns the number of output fields.
	 * @see ISimpleStep#getOutputFieldCount()
	 */
	@Override
	public int getOutputFieldCount() {
		// t is read only when timings are on; otherwise it stays 0 and is never used.
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Throws NullPointerException until validateInputs has set mOutputFields.
		int v = mOutputFields.length;
		if (null != mTimings) {
			mTimings.updateTimings("getOutputFieldCount", System.currentTimeMillis() - t);
		}
		return v;
	}
	
	/**
	 * Returns the output field information at the given position.
	 * @see ISimpleStep#getOutputFieldInformation(int)
	 */
	@Override
	public FieldInformation getOutputFieldInformation(int position) throws IndexOutOfBoundsException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		FieldInformation v = mOutputFields[position];
		if (null != mTimings) {
			mTimings.updateTimings("getOutputFieldInformation", System.currentTimeMillis() - t);
		}
		return v;
	}
	
	/**
	 * Returns the current value stored for the output field at the given position.
	 */
	@Override
	public Object getOutputFieldValue(int position) throws IndexOutOfBoundsException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// The key is the output field's name. With the default validateInputs the output and input
		// arrays are the same object, so this returns the value stored by setInputFieldValue at
		// that position.
		Object v = mValues.get(mOutputFields[position].getName());
		if (null != mTimings) {
			mTimings.updateTimings("getOutputFieldValue", System.currentTimeMillis() - t);
		}
		return v;
	}
	
	/**
	 * The length of <tt>mParameterNames</tt> is returned as the value
	 * unless it is null, in which case the value "0" is returned.
	 * @see ISimpleStep#getParameterCount()
	 */
	@Override
	public int getParameterCount() {
		int v = 0;
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// A step with no parameters may leave mParameterNames null and still report 0.
		if (null != mParameterNames) {
			v = mParameterNames.length;
		}
		if (null != mTimings) {
			mTimings.updateTimings("getParameterCount", System.currentTimeMillis() - t);
		}
		return v;
	}
	
	/**
	 * Returns the value of <tt>mParameterNames[position]</tt> unless <tt>mParameterNames</tt> is null,
	 * in which case a null value is returned.
	 * @see ISimpleStep#getParameterName(int)
	 */
	@Override
	public String getParameterName(int position) throws IndexOutOfBoundsException {
		String v;
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		if (null != mParameterNames) {
			v = mParameterNames[position];
		} else {
			v = null;
		}
		if (null != mTimings) {
			mTimings.updateTimings("getParameterName", System.currentTimeMillis() - t);
		}
		return v;
	}
	
	@Override
	public void postExec() {
		if (null != mTimings) {
			// The clock is read twice in a row, so the recorded time covers no work.
			long t = System.currentTimeMillis();
			mTimings.updateTimings("postExec", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. The superclass resets the row
	 * count and creates a new value map.<br>
	 * <b>NOTE</b>: <i>If this method is overridden, you will want to be sure to call this one first to ensure
	 * the class is initialized properly.</i>
	 * @see ISimpleStep#preExec(boolean)
	 */
	@Override
	public void preExec(boolean isPreview) throws StepException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Initialize the class...
		mRowCount = 0;
		// A fresh map drops every value from an earlier run. setInputFieldValue and
		// getOutputFieldValue throw NullPointerException until this has run.
		mValues = new HashMap<String, Object>();
		if (null != mTimings) {
			mTimings.updateTimings("preExec", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. The only
	 * processing performed by the superclass is that mRowCount is incremented.<br>
	 * <b>NOTE</b>: <i>If this method is overridden, then you will generally want to be sure to call the superclass
	 * method <em>before</em> performing any of your own row processing.</i>
	 * @see ISimpleStep#processRow()
	 */
	@Override
	public void processRow() throws StepException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Counts only calls that reach the superclass, so overrides must call super for mRowCount
		// to be right.
		mRowCount++;
		if (null != mTimings) {
			mTimings.updateTimings("processRow", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. <em>If overriding
	 * this method, you should make sure to call super.release() to properly clean up
	 * any internal data in this class.</em><br>
	 * <b>NOTE</b>: <i>If this method is overridden, then you will generally want to close
	 * any external connections, resources, etc.</i>
	 * @see ISimpleStep#release()
	 */
	@Override
	public void release() {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// mParameterNames is kept, so parameter names stay readable after release, but
		// setParameterValue then throws.
		mInputFields = null;
		mOutputFields = null;
		mParameterValues = null;
		mValues = null;
		if (null != mTimings) {
			mTimings.updateTimings("release", System.currentTimeMillis() - t);
			// Written after the final update so the release call itself is included.
			mTimings.writeTimings();
		}
	}
	
	/**
	 * An array of input fields is instantiated
	 * to the size of <tt>num</tt>; each element of the array should be filled in by calling
	 * setInputFieldInformation().
	 * @see ISimpleStep#setInputFieldCount(int)
	 */
	@Override
	public void setInputFieldCount(int num) {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Replaces any earlier array, so field information set before this call is lost.
		mInputFields = new FieldInformation[num];
		if (null != mTimings) {
			mTimings.updateTimings("setInputFieldCount", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * Stores the information for the input field at the given position.
	 * @see ISimpleStep#setInputFieldInformation(int, String, DataType, int)
	 */
	@Override
	public void setInputFieldInformation(int position, String name, DataType type, int length) {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Throws NullPointerException if setInputFieldCount has not run, and
		// IndexOutOfBoundsException if position is not below its count.
		mInputFields[position] = new FieldInformation(name, type, length);
		if (null != mTimings) {
			mTimings.updateTimings("setInputFieldInformation", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * Stores the value of the input field at the given position, keyed by the field name.
	 * @see ISimpleStep#setInputFieldValue(int, Object)
	 */
	@Override
	public void setInputFieldValue(int position, Object value) {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Values are keyed by name, so two input fields with the same name share one entry and the
		// later write wins.
		mValues.put(mInputFields[position].getName(), value);
		if (null != mTimings) {
			mTimings.updateTimings("setInputFieldValue", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. This will
	 * set the value in the <tt>mParameterValues</tt> internal variable for the name. If the
	 * variable is null (for example after <tt>release()</tt> was called), an 
	 * <tt>IndexOutOfBoundsException</tt> will be thrown.
	 * @see ISimpleStep#setParameterValue(int, java.lang.String)
	 */
	@Override
	public void setParameterValue(int position, String value) throws IndexOutOfBoundsException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// This class never creates mParameterValues; a subclass must create it, or every call ends
		// here.
		if (null == mParameterValues) {
			IndexOutOfBoundsException e = new IndexOutOfBoundsException("Attempting to set a value for a "
							+ "non-existent parameter.");
			// The failed call is still recorded before throwing.
			if (null != mTimings) {
				mTimings.updateTimings("setParameterValue", System.currentTimeMillis() - t);
			}
			throw e;
		}
		// An out-of-range position throws ArrayIndexOutOfBoundsException, which matches the
		// declared IndexOutOfBoundsException.
		mParameterValues.put(mParameterNames[position], value);
		if (null != mTimings) {
			mTimings.updateTimings("setParameterValue", System.currentTimeMillis() - t);
		}		
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. No substantive
	 * processing is performed by the superclass; the <tt>mInputFields</tt> variable is simply
	 * copied into the <tt>mOutputFields</tt> variable.<br>
	 * <b>NOTE</b>: <i>If this method is overridden, then you will generally want to set your
	 * output fields <em>after</em> calling this method.</i>
	 * @exception StepException
	 * @see ISimpleStep#validateInputs()
	 */
	@Override
	public void validateInputs() throws StepException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Assigns the same array, not a copy, so any later change to one is seen through the
		// other.
		mOutputFields = mInputFields;
		if (null != mTimings) {
			mTimings.updateTimings("validateInputs", System.currentTimeMillis() - t);
		}
	}
}
