package com.qualabex.architect.example;

import com.qualabex.architect.DataType;
import com.qualabex.architect.PrepState;
import com.qualabex.architect.StepAdapter;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.StepReadState;

import java.util.HashMap;

/**
 * This is a very simple example of a step that takes input, does some work,
 * and outputs the result.
 * <p>
 * For each row it writes "Hello to " followed by the value of the chosen
 * input field into a new output field.
 * @see SimpleStepExample
 * @see #next()
 * @see #prep(int)
 * @see #preExec()
 */
public class StepExample extends StepAdapter {

    /**
     * Index of the parent output field named by the FIELD_TO_PROCESS
     * parameter, or -1 if no such field was found.
     */
    int mIndexToProcess;
    
    static final String FIELD_TO_PROCESS = "Input field to process";
    static final String OUTPUT_FIELD = "Output field name";

    /**
     * Registers the names of the two parameters this step takes.
     */
    public StepExample() {
        super();
        mParameterValues = new HashMap<String, String>();
        // The array order fixes the parameter indices: 0 is the input field and 1 is the output
        // field name.
        mParameterNames = new String[2];
        mParameterNames[0] = FIELD_TO_PROCESS;
        mParameterNames[1] = OUTPUT_FIELD;
    }
    
    public StepReadState next() {
        StepReadState state = step.parentNext();
        if (StepReadState.SUCCESS != state) {
            return state;
        }
        // This counts rows read from the parent. Each one produces exactly one output row.
        mNumRowsRead++;
        // Read the parent's items for the current row.
        StepOutputItems parentItems = step.parentOutputItems(true);
        StepOutputItem itemToProcess = null;
        // Use the index found in prep().
        try {
            // An index of -1 from prep throws here and ends the read with ERROR.
            itemToProcess =
                    parentItems.getItem(mIndexToProcess);
        } catch (IndexOutOfBoundsException e) {
            // No point in trying too hard, so just error out.
            step.setError("Could not find parent field named '" +
                    mParameterValues.get(FIELD_TO_PROCESS) + "'.");
            return StepReadState.ERROR;
        }
        // The output item was set up in the prep method.
        StepOutputItems myItems = step.getExistingOutputItems(); 
        // A null input value comes out as "Hello to null".
        myItems.getItem(0).setValue(
                "Hello to " + itemToProcess.getValue());
        return StepReadState.SUCCESS;
    }
    
    /**
     * For the preExec method definition here, we are making sure the step
     * has a parent. Since we can't do our work without one we display an error.
     */
    public boolean preExec() {
        super.preExec();
        // This step only knows how to take in data from another step, so we
        // need to warn the user if there is no source of the data.
        if (0 == step.getStep().getNumParents()) {
            // Returning false tells the caller that execution cannot go ahead without a parent.
            step.setError(getClass().getSimpleName() +
                    " requires a parent step.");
            return false;
        }
        return true;
    }
    
    public PrepState prep(int flags) {
        // The name of the field to process is used to find mIndexToProcess
        // among the input fields.
        String fieldToProcess =
                mParameterValues.get(FIELD_TO_PROCESS);
        // Start with an invalid index, so we can tell if a valid one was found.
        mIndexToProcess = -1;
        // ...and we need to make sure our meta-data about the inputs is fresh.
        step.clearInputNames();
        // Get the parent step's output items, which are our input fields.
        StepOutputItems parentItems = step.parentOutputItems(
                flags == PREP_FLAG_FULL);
        // With no parent items the name check is skipped and the index stays -1, so the failure
        // shows up in next.
        if (null != parentItems) {
            int count = parentItems.getCount();
            for (int i = 0; i < count; i++) { 
                StepOutputItem item = parentItems.getItem(i);
                // If several parent fields share the name, the last one wins.
                if (item.getName().equals(fieldToProcess)) {
                    mIndexToProcess = i;
                }
                step.addInputName(item.getName());
            }
            if (mIndexToProcess < 0) {
                // Let the user know the parameter was wrong, or the step
                // before it is not producing the values and it needs to
                // be fixed.
                step.setError("Could not find parent field named '" +
                        fieldToProcess + "'");
                return PrepState.FAILED;
            }
        }
        // When only input names are requested, we are done.
        if (flags == PREP_FLAG_QUICK) {
            return PrepState.INPUTNAMES;
        }
        // Since we're only outputting one field, we ask the step reference to
        // build a single output item, then we'll configure the field.
        StepOutputItems myItems = step.buildOutputItems(1);
        StepOutputItem item = myItems.getItem(0);
        item.setMaxCharLength(25);
        // Four bytes per character covers any character in UTF-8, so 25 characters need up to 100
        // bytes.
        item.setMaxByteLength(item.getMaxCharLength() * 4);
        item.setType(DataType.STRING);
        // The output field takes its name from the "Output field name" parameter.
        item.setName(mParameterValues.get(OUTPUT_FIELD));
        return PrepState.ALL_SUCCESS;
    }
}
