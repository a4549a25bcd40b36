package com.qualabex.architect.example;

import com.qualabex.architect.ISupportTimings;
import com.qualabex.architect.SimpleStepAdapter;
import com.qualabex.architect.StepException;
import com.qualabex.architect.Timings;

/**
 * This is the server-side implementation of the sample step.
 * This step simply copies its inputs to its output fields. 
 */
public class DebugSimpleStep extends SimpleStepAdapter implements ISupportTimings {
	// Variables used for step output timings
	private Timings mSavedTimings = null;
	/**
	 * Runtime simple class name, so a subclass reports timings under its own name, e.g.
	 * "DebugSimpleStep.processRow".
	 */
	private final String mTimingsPrefix = this.getClass().getSimpleName();

	// Just build ourselves with a single parameter whether or not to emit timings.
	public int getParameterCount() { return(1); }
	public String getParameterName(int i) throws IndexOutOfBoundsException {
		if (0 == i) {return("Emit Timings");}
		else {throw(new IndexOutOfBoundsException());}
	}

	// The main work of the step is to process rows that are read from the parent.
	// We'll just copy the inputs to the outputs we have.
	public void processRow() throws StepException {
		// Stays 0 when timings are off; it is only read when mTimings is set.
		long startTime = 0;

		// Save the current time if we have timings.
		if (null != mTimings) {startTime = System.currentTimeMillis();}

		// Call our base class processRow function
		// to process rows and handle all of the details.
		super.processRow();

		// Save execution timings if we have any
		if (null != mTimings) {mTimings.updateTimings(
			mTimingsPrefix + ".processRow", System.currentTimeMillis() - startTime);}
	}

	// This function is called by Data Architect to set parameter values
	// which are specified on the step dialog once the step is configured.
	public void setParameterValue(int i, String value) throws IndexOutOfBoundsException {
		if (0 == i) {
			// Only "true", in any case, yields true; null or any other text leaves the current
			// timings unchanged.
			Boolean emitTimings = Boolean.valueOf(value);
			if (emitTimings) {
				// Timings become active only here, so setTimings must already have supplied the
				// object.
				mTimings = mSavedTimings;
				mTimings.enableTimings();
			}
		} else {throw(new IndexOutOfBoundsException());}
	}

	// This function is called to set a custom Timings object
	// for the step to emit its custom step performance characteristics, if any.
	public void setTimings(Timings timings) {
		// Only stored here; nothing is timed until "Emit Timings" is set to true.
		mSavedTimings = timings;
	}
}
