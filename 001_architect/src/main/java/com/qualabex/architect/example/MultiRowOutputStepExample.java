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
 * This example shows how to take text (one string) as input and send many rows
 * as output, so long as the same number of rows are created for each input 
 * value. Each input value produces three output rows.
 * @see com.qualabex.architect.example.StepExample
 * @see com.qualabex.architect.example.SimpleStepExample
 * @see #prep(int)
 * @see #preExec()
 * @see #next()
 */
public class MultiRowOutputStepExample implements IStep {
    
    /**
     * Set in initialize and cleared in release.
     */
    PlugStep step;
    // Number of parent rows read so far
    long numRowsRead;
    StepStatus status;

    boolean logCreated;
    String fieldToProcess;
    int indexToProcess;
    String outputFieldName;
    StepOutputItem itemToProcess;
    ArrayList<String> outputValues;

    public MultiRowOutputStepExample() {
        status = new StepStatus();
        logCreated = false;
    }

    /**
     * Because we're going to take an input and send three output rows out, we
     * need to provide an estimate of the rows this step will create, given the 
     * number of rows input.  We do this by taking the row count of the parent,
     * then multiplying it by three.
     */
    public long getNumRows() {
        StepStep stepStep = step.getStep(); 
        if (stepStep.getNumParents() > 0) {
            long parentRows = stepStep.getParent(0).getNumRows();
            // A negative parent count means unknown and stays -1. Example: 10 parent rows give 30.
            return parentRows >= 0 ? parentRows * 3 : -1;
        }
        return -1;
    }

    public String getParameterName(int index) {
        if (index == 0) {
            return "Input field to process";
        }
        if (index == 1) {
            return "Output field name";
        }
        throw new IndexOutOfBoundsException();
    }

    public int getParameterCount() {
        return 2;
    }

    public StepStatus getStatus() {
        StepStep stepStep = step.getStep();
        if (stepStep.getNumParents() > 0) {
            StepStep parent = stepStep.getParent(0);
            // If the status of the parent is updated, it will track the percentage.
            // If we have the total number of rows for the set, we can compute a more
            // accurate percentage.
            long nr = parent.getNumRows();
            if (nr > 0) {
                // We count the incoming rows and use that against the parent's
                // row count, so our step status percentage goes up each time
                // we start on a new record.
                status.setPercent((int)(numRowsRead * 100 / nr));
            } else {
                status.setPercent(parent.getStatus().getPercent());
            }
        } else {
            status.setPercent(0);
        }
        status.setStatus("Processing rows");
        return status;
    }

    public void initialize(PlugStep step) throws StepException {
        this.step = step;
    }

    public PrepState prep(int flags) {
        // Get the parent step's output items, which are our input fields.
        StepOutputItems parentItems = step.parentOutputItems(flags == PREP_FLAG_FULL);
        // Rebuild the list of input names from the parent's fields.
        step.clearInputNames();
        indexToProcess = -1;
        if (parentItems != null) {
            int count = parentItems.getCount();
            for (int i = 0; i < count; i++) { 
                StepOutputItem item = parentItems.getItem(i);
                if (item.getName().equals(fieldToProcess)) {
                    // If several parent fields share the name, the last one wins.
                    indexToProcess = i;
                }
                step.addInputName(item.getName());
            }
            // When the parent has no items the check is skipped and the index stays -1, so next
            // reports the error instead.
            if (indexToProcess < 0) {
                // Catch a wrongly-named input field here, and warn the user.
                step.setError("Could not find parent field named '" + fieldToProcess + "'");
                return PrepState.FAILED;
            }
        }
        // A quick prep returns before outputValues is created, so next depends on a full prep
        // having run.
        if (flags == PREP_FLAG_QUICK) {
            return PrepState.INPUTNAMES;
        }
        // Since we're only outputting one field, we ask the step reference to
        // build a single output item, then we'll configure the field.
        StepOutputItems myItems = step.buildOutputItems(1);
        StepOutputItem item = myItems.getItem(0);
        item.setMaxCharLength(25);
        // Four bytes per character covers any character in UTF-8.
        item.setMaxByteLength(item.getMaxCharLength() * 4);
        item.setType(DataType.STRING);
        item.setName(outputFieldName);
        outputValues = new ArrayList<String>();
        return PrepState.ALL_SUCCESS;
    }

    public boolean preExec() {
        // Initialize our row count.
        numRowsRead = 0;
        return true;
    }

    public StepReadState next() {
        // The queue holds the pending outputs of one parent row. Each call emits one, and the
        // parent is read again only after all three are sent.
        if (outputValues.isEmpty()) {
            StepReadState state = step.parentNext();
            if (state != StepReadState.SUCCESS) {
                return state;
            }
            numRowsRead++;
            // Read the parent's items for the current row.
            StepOutputItems parentItems = step.parentOutputItems(true);
            try {
                itemToProcess = parentItems.getItem(indexToProcess);
            } catch (IndexOutOfBoundsException e) {
                // Report the missing field instead of passing on the exception.
                step.setError("Could not find parent field named '" + fieldToProcess + "'");
                return StepReadState.ERROR;
            }
            Object value = itemToProcess.getValue();
            // String concatenation turns a null value into "null [ONE]".
            outputValues.add(value + " [ONE]");
            outputValues.add(value + " [TWO]");
            outputValues.add(value + " [THREE]");
        }
        StepOutputItems myItems = step.getExistingOutputItems();
        // Removing from the front keeps the order ONE, TWO, THREE.
        String outputValue = outputValues.remove(0);
        myItems.getItem(0).setValue(outputValue);
        return StepReadState.SUCCESS;
    }

    public void postExec() {
        // Add the number of processed rows to the step's statistics.
        step.appendStats(numRowsRead + " row(s) processed.", false);
    }

    public void release() {
        step = null;
    }

    public void setParameterValue(int index, String value) {
        if (index == 0) {
            fieldToProcess = value;
        } else if (index == 1) {
            outputFieldName = value;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }
}
