package com.qualabex.architect;

import java.util.Map;

/**
 * StepAdapter is the base class for all Step implementations. This class contains some
 * common code and member variables that may be useful in all types of steps,
 * such as an internal status variable, a row counter, getParameterCount() and
 * getParameterName() methods, and so on.
 * 
 */
public abstract class StepAdapter implements IStep {
	/** The number of rows read by the step. */
	protected long mNumRowsRead = 0L;
	/**
	 * A string array containing the names for the unique parameter set for this
	 * step.
	 */
	protected String[] mParameterNames = null;
	/**
	 * A map containing parameter name as key, parameter value as value.
	 */
	protected Map<String, String> mParameterValues = null;
	/** Containing step for this call. */
	protected PlugStep step;
	/** Internal cache of the status for this step. */
	protected StepStatus mStatus = null;
	/**
	 * While null, every method skips clock reads and records nothing.
	 */
	protected Timings mTimings = null;
	
	@Override
	public long getNumRows() {
		// -1 means no parent. Otherwise the count comes from the first parent only.
		long v = -1;
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Throws NullPointerException before initialize or after release, because step is null
		// then.
		StepStep myStep = step.getStep();
		if (0 < myStep.getNumParents()) {
			v = myStep.getParent(0).getNumRows();
		}
		if (null != mTimings) {
			mTimings.updateTimings("getNumRows", System.currentTimeMillis() - t);
		}
		return v;
	}
	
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
	
	/**
	 * Returns the same StepStatus instance each call and overwrites its fields, so a caller
	 * holding an earlier result sees them change.
	 */
	@Override
	public StepStatus getStatus() {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Reuse cached object
		if (null == mStatus) {
			mStatus = new StepStatus();
		}
		StepStep myStep = step.getStep();
		if (0 < myStep.getNumParents()) {
			StepStep parent = myStep.getParent(0);
			long parentRows = parent.getNumRows();
			if (0 < parentRows) {
				// For example, 250 rows read with 1000 parent rows gives 25.
				int percent = (int) ((mNumRowsRead * 100) / parentRows);
				mStatus.setPercent(percent);
			} else {
				// With zero or negative parent rows, such as the -1 of an unknown count, the
				// parent's own percent is used instead.
				mStatus.setPercent(parent.getStatus().getPercent());
			}
		} else {
			// With no parent there is nothing to measure progress against, so the percent is 0.
			mStatus.setPercent(0);
		}
		mStatus.setStatus("Read " + mNumRowsRead + " rows");
		if (null != mTimings) {
			mTimings.updateTimings("getStatus", System.currentTimeMillis() - t);
		}
		return mStatus;
	}
	
	/**
	 * <b>Overriding: </b>The value of <tt>step</tt> is simply set to the input
	 * value. <em>Overriding this method risks breaking nearly all functionality
	 * of the step.</em>
	 */
	@Override
	public void initialize(PlugStep step) throws StepException {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// The timing is recorded before step is assigned. An override that skips this method
		// leaves step null, and getNumRows, getStatus and postExec then throw.
		if (null != mTimings) {
			mTimings.updateTimings("initialize", System.currentTimeMillis() - t);
		}
		this.step = step;
	}
	
	@Override
	public abstract StepReadState next();
	
	/**
	 * <b>Overriding: </b>This method may be overridden. The superclass will
	 * append a statistics entry that indicates the number of rows processed by
	 * this step.<br>
	 * <b>NOTE</b>: <i>If this method is overridden, you will want to be sure to
	 * call this one last.</i>
	 */
	@Override
	public void postExec() {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Uses step, so this must run before release clears it; overrides call this last.
		step.appendStats(mNumRowsRead + " row(s) processed.", false);
		if (null != mTimings) {
			mTimings.updateTimings("postExec", System.currentTimeMillis() - t);
		}
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. No substantive
	 * processing is performed by the superclass; just
	 * <tt>mNumRowsRead</tt> is set to 0. <br>
	 * <b>NOTE</b>: <i>If this method is overridden, you will want to be sure to
	 * call this one first to ensure the class is initialized properly.</i>
	 * 
	 * @return always true.
	 */
	@Override
	public boolean preExec() {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		// Resetting here keeps a re-run from adding to the previous run's count and percent.
		mNumRowsRead = 0L;
		if (null != mTimings) {
			mTimings.updateTimings("preExec", System.currentTimeMillis() - t);
		}
		return true;
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. No processing is
	 * performed by the superclass; the value ALL_SUCCESS is returned.
	 * 
	 * @return ALL_SUCCESS.
	 */
	@Override
	public PrepState prep(int mode) {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		PrepState state = PrepState.ALL_SUCCESS;
		if (null != mTimings) {
			mTimings.updateTimings("prep", System.currentTimeMillis() - t);
		}
		return state;
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. <em>If overriding this
	 * method, you should make sure to call super.release() to properly clean up
	 * any internal data in this class.</em>
	 * The superclass implementation of this method will set the following
	 * member variables to null: <tt>mParameterValues</tt> and <tt>step</tt>.<br>
	 * <b>NOTE</b>: <i>If this method is overridden, then you will generally
	 * want to close any external connections, resources, etc.</i>
	 */
	@Override
	public void release() {
		long t = 0;
		if (null != mTimings) {
			t = System.currentTimeMillis();
		}
		mParameterValues = null;
		// mParameterNames and mStatus are kept; only the values and the step are dropped.
		step = null;
		if (null != mTimings) {
			mTimings.updateTimings("release", System.currentTimeMillis() - t);
			// Written after the final update so the release call itself is included.
			mTimings.writeTimings();
		}
	}
	
	/**
	 * <b>Overriding: </b>This method may be overridden. This will set the value
	 * in the <tt>mParameterValues</tt> internal variable for the name. If the
	 * variable is null (for example after release() was called), an
	 * <tt>IndexOutOfBoundsException</tt> will be thrown.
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
			IndexOutOfBoundsException e = new IndexOutOfBoundsException(
					"Attempting to set a value for a non-existent parameter.");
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
}
