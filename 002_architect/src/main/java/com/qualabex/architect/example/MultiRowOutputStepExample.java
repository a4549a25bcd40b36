package com.qualabex.architect.example;

import com.qualabex.architect.DataType;
import com.qualabex.architect.IStep;
import com.qualabex.architect.PlugStep;
import com.qualabex.architect.PrepState;
import com.qualabex.architect.StepException;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.StepReadState;
import com.qualabex.architect.StepStatus;
import com.qualabex.architect.StepStep;

import java.util.ArrayList;

/**
 * This is an example of generating multiple output rows from a single input row.
 * This example generates three new output rows for every input row copying the value
 * of a field in the parent and appending a string.
 */
public class MultiRowOutputStepExample implements IStep {
	// The data step associated with this step.
	PlugStep step;

	// Variables used for computing and returning the status of the step
	long numRowsRead;
	StepStatus status = new StepStatus();

	// Internal references to values
	boolean logCreated = false;
	String fieldToProcess;
	int indexToProcess;
	String outputFieldName;
	StepOutputItem itemToProcess;
	ArrayList<String> outputValues;

	// Return the number of rows this step will output (three per parent row), or -1 if unknown.
	public long getNumRows() {
		StepStep stepStep = this.step.getStep();
		// Only the first parent counts; e.g. 10 parent rows give 30, and an unknown count or no
		// parent gives -1.
		long parentRows = (stepStep.getNumParents() > 0) ? stepStep.getParent(0).getNumRows() : -1;
		return((parentRows >= 0) ? parentRows * 3 : -1);
	}

	// getParameterName is called by the Data Architect framework
	// to get the name of the parameter at the given index.
	public String getParameterName(int i) {
		if (0 == i) {return("Input field to process");}
		if (1 == i) {return("Output field name");}
		throw(new IndexOutOfBoundsException());
	}

	// getParameterCount is called by the Data Architect framework
	// to get the number of parameter values used.
	public int getParameterCount() {return(2);}

	// The getStatus method allows a step to update the progress monitor with its status.
	// It is called during the run phase to return the current status of a step's progress.
	public StepStatus getStatus() {
		StepStep stepStep = this.step.getStep();

		// Set the step's status based on the status of the parent step.
		// Determine the step completion percent by looking at the percent
		// complete of the parent step, if it exists.
		if (stepStep.getNumParents() > 0) {
			StepStep parent = stepStep.getParent(0);
			long nr = parent.getNumRows();
			// Based on parent rows consumed; e.g. 50 of 200 gives 25. The product is computed in
			// long before the cast.
			if (nr > 0) {this.status.setPercent(
				(int)((this.numRowsRead * 100) / nr));
			}	else {this.status.setPercent(parent.getStatus().getPercent());
			}
		} else {this.status.setPercent(0);}
		this.status.setStatus("Processing rows");

		return(this.status);
	}

	// initialize is called by the Data Architect framework
	// to be given a reference to the step wrapper which manages
	// the interface between the step and the Data Architect framework.
	public void initialize(PlugStep step) throws StepException {
		this.step = step;
	}

	// prep is called by the Data Architect framework to prepare
	// the output items for the front-end.
	public PrepState prep(int flags) {
		StepOutputItems outputItems, parentItems;
		StepOutputItem	parentItem, outputItem;
		int								i, count;

		// Retrieve all input fields and locate the field to process
		parentItems = this.step.parentOutputItems(flags == PREP_FLAG_FULL);
		this.step.clearInputNames();
		// Reset on every prep so a previous index is never reused; with no parent items it stays
		// -1 and no error is raised here.
		this.indexToProcess = -1;
		if (null != parentItems) {
			count = parentItems.getCount();
			for (i = 0; i < count; ++i) {
				parentItem = parentItems.getItem(i);
				// With duplicate names the last match wins; a null fieldToProcess never matches
				// and fails the prep.
				if (parentItem.getName().equals(this.fieldToProcess)) {
					this.indexToProcess = i;
				}
				this.step.addInputName(parentItem.getName());
			}
			// This check runs only when parent items exist.
			if (this.indexToProcess < 0) {
				this.step.setError("Could not find parent field named '" + this.fieldToProcess + "'");
				return(PrepState.FAILED);
			}
		}

		// The client only needs the step's input field names.
		if (flags == PREP_FLAG_QUICK) {
			return(PrepState.INPUTNAMES);
		}

		// Initialize our output items
		outputItems = this.step.buildOutputItems(1);
		outputItem = outputItems.getItem(0);
		// Allows up to 4 bytes per char: 25 chars give 100 bytes.
		outputItem.setMaxCharLength(25);
		outputItem.setMaxByteLength(outputItem.getMaxCharLength() * 4);
		outputItem.setType(DataType.STRING);
		outputItem.setName(this.outputFieldName);

		// next() uses this cache, so a full prep must run before rows are read.
		this.outputValues = new ArrayList<String>();

		return(PrepState.ALL_SUCCESS);
	}

	// preExec is called by the Data Architect framework
	// to prepare a step for execution.
	// It is meant to complete work that can be done once
	// before rows of data are processed.
	// preExec should return a boolean indicating whether or not the step may continue. 
	public boolean preExec() {
		this.numRowsRead = 0;
		return(true);
	}

	// next is called by the Data Architect framework
	// to read the next row of data from the step.
	// A new parent row is read only once all values
	// generated from the previous parent row have been output.
	public StepReadState next() {
		StepOutputItems myItems;
		StepOutputItems parentItems;
		String outputValue;
		StepReadState readState;
		Object value;

		// A parent row is read only once the cache is empty, giving exactly three outputs per
		// parent row.
		if (this.outputValues.isEmpty()) {
			// Get the next row.
			readState = this.step.parentNext();
			if (readState != StepReadState.SUCCESS) {return(readState);}

			 // Counts parent rows, not output rows; getStatus and postExec both rely on this.
			 ++this.numRowsRead;

			 // Get the value of the field to process
			 parentItems = this.step.parentOutputItems(true);
			 // The index comes from prep; a failed lookup ends the read with ERROR.
			 try {this.itemToProcess = parentItems.getItem(this.indexToProcess);
			 } catch (IndexOutOfBoundsException e) {
				this.step.setError("Could not find parent field named '" + this.fieldToProcess + "'");
				return(StepReadState.ERROR);
			 }
			 value = this.itemToProcess.getValue();

			// Here we append the appropriate string to our output value and push the three modified values.
			this.outputValues.add(value + " [ONE]");
			this.outputValues.add(value + " [TWO]");
			this.outputValues.add(value + " [THREE]");
		}

		// We're guaranteed to have at least one item in the cache here
		myItems = this.step.getExistingOutputItems();
		// Values leave in insertion order: ONE, TWO, THREE.
		outputValue = this.outputValues.remove(0);
		myItems.getItem(0).setValue(outputValue);

		return(StepReadState.SUCCESS);
	}

	// postExec is called by the Data Architect framework
	// once all record processing has been completed.
	public void postExec() {
		this.step.appendStats(this.numRowsRead + " row(s) processed.", false);
	}

	// release is called by the Data Architect framework
	// to inform the step that it is no longer needed.
	// The step should release references to support garbage collection. 
	public void release() {
		// Once released, every method that uses step would fail.
		this.step = null;
	}

	// The setParameterValue method is called by the Data Architect framework
	// for a step to provide the value of a parameter to the step.
	// It is the responsibility of the step to interpret and store the value's meaning.
	public void setParameterValue(int i, String value) {
		if (0 == i) {this.fieldToProcess = value;
		} else if (1 == i) {this.outputFieldName = value;
		} else {throw(new IndexOutOfBoundsException());}
	}
}
