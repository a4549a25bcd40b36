package com.qualabex.architect.example;

import com.qualabex.architect.ISupportTimings;
import com.qualabex.architect.PrepState;
import com.qualabex.architect.StepAdapter;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.StepReadState;
import com.qualabex.architect.Timings;

import java.util.HashMap;

/**
 * This is the server-side implementation of the sample step.
 * This step simply copies its inputs to its output fields. 
 */
public class DebugStep extends StepAdapter implements ISupportTimings {
	// Variables used for step output timings
	private Timings mSavedTimings = null;
	private final String mTimingsPrefix;

	/**
	 * Constructor for step, called when the step is first instantiated, before any gets/sets.
	 */
	public DebugStep() {
		// prep looks up "Emit Timings" in this map by name, so the key must match the name in
		// mParameterNames.
		this.mParameterValues	= new HashMap<String,String>();
		this.mParameterNames = new String[1];
		this.mParameterNames[0] = "Emit Timings";

		this.mTimingsPrefix = this.getClass().getSimpleName();
	}

	// The next function is called by the Data Architect framework
	// to read the next row of data from the step.
	public StepReadState next() {
		StepReadState readState = StepReadState.ERROR;
		StepOutputItems outputItems, parentItems;
		int								i, count;
		long							startTime = 0;
		Object						value;

		// Any Throwable becomes an ERROR state with the message set on the step, so the framework
		// never sees the exception and the timing is still recorded.
		try {
			// Save the current time if we have timings.
			if (null != mTimings) {startTime = System.currentTimeMillis();}
	
			// Get the next row.
			readState = this.step.parentNext();
			// Only a SUCCESS row is copied and counted; other states are returned as they are.
			if (StepReadState.SUCCESS == readState) {
				parentItems = this.step.parentOutputItems(true);
				count = parentItems.getCount();
				// Output item i receives parent item i; this relies on prep building the outputs
				// with the parent's count and order.
				outputItems = this.step.getExistingOutputItems();

				for (i = 0; i < count; ++i) {
					// This code simply copies the value objects
					// from the parent into the output value objects.
					value = parentItems.getItem(i).getValue();
					outputItems.getItem(i).setValue(value);
				}
				++this.mNumRowsRead;
			}
		} catch (Throwable t) {readState = StepReadState.ERROR; step.setError("Error: " + t.getLocalizedMessage());}

		// Save execution timings if we have any
		if (null != mTimings) {mTimings.updateTimings(
			mTimingsPrefix + ".next", System.currentTimeMillis() - startTime);}

		return(readState);
	}

	// preExec is called by the Data Architect framework
	// to prepare a step for execution.
	// It is meant to complete work that can be completed once
	// before rows of data are processed.
	public boolean preExec() {
		// Let our base class prepare first
		super.preExec();

		// The base preExec result is ignored; only the parent check decides the result.
		boolean result = true;
		long startTime = 0;

		// Save the current time if we have timings.
		if (null != mTimings) {startTime = System.currentTimeMillis();}

		// Validate our step - we must have a parent step to read rows.
		if (0 == this.step.getStep().getNumParents()) {
			this.step.setError(this.getClass().getSimpleName() + " requires a parent step.");
			result = false;
		}

		// Save execution timings if we have any
		if (null != mTimings) {mTimings.updateTimings(this.mTimingsPrefix + ".preExec",
			System.currentTimeMillis() - startTime);}

		return(result);
	}

	// prep is called by the Data Architect framework to prepare
	// the output items for the front-end.
	public PrepState prep(int flags) {
		long							startTime = 0;
		// Re-read on every prep; a missing value gives false.
		Boolean						emitTimings = Boolean.valueOf(this.mParameterValues.get("Emit Timings"));
		int								i, count;
		StepOutputItems outputItems, parentItems;
		StepOutputItem	parentItem, outputItem;

		// Timings are switched on in prep, so preExec and next are timed only after a prep with
		// "Emit Timings" set to true.
		if (emitTimings) {
			// The step does not currently have Timings - switch to saved Timings
			this.mTimings = this.mSavedTimings;
			mTimings.enableTimings();
			startTime = System.currentTimeMillis();
		}

		// Retrieve the names of all input fields from the parent
		this.step.clearInputNames();
		// Only a full prep asks for the parent's full items; every other flag passes false.
		parentItems = this.step.parentOutputItems(flags == PREP_FLAG_FULL);
		// With no parent items, no input names or output items are built, and a full prep still
		// returns ALL_SUCCESS.
		if (null != parentItems) {
			count = parentItems.getCount();
			for (i = 0; i < count; ++i) {
				parentItem = parentItems.getItem(i);
				this.step.addInputName(parentItem.getName());
			}
		}

		// The client only needs the step's input field names.
		if (flags == PREP_FLAG_QUICK) {
			// A quick prep returns after the input names and leaves the output items as they were.
			if (null != mTimings) {mTimings.updateTimings(
				mTimingsPrefix + ".prep", System.currentTimeMillis() - startTime);}
			return(PrepState.INPUTNAMES);
		}

		// Initialize our output items
		if (null != parentItems) {
			count = parentItems.getCount();
			// The outputs mirror the parent one-to-one; next() copies by index on that basis.
			outputItems = this.step.buildOutputItems(count);

			for (i = 0; i < count; ++i) {
				// Match the parent's output characteristics
				parentItem = parentItems.getItem(i);
				outputItem = outputItems.getItem(i);
				outputItem.setMaxByteLength(parentItem.getMaxByteLength());
				outputItem.setMaxCharLength(parentItem.getMaxCharLength());
				outputItem.setType(parentItem.getType());
				outputItem.setName(parentItem.getName());
			}
		}

		if (null != mTimings) {mTimings.updateTimings(
			mTimingsPrefix + ".prep", System.currentTimeMillis() - startTime);}
		return(PrepState.ALL_SUCCESS);
	}

	/** This function is called to set a custom Timings object for
	 * the step to emit its custom step performance characteristics, if any. */
	public void setTimings(Timings timings) {
		this.mSavedTimings = timings;
	}
}
