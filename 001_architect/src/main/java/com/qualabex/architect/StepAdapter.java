package com.qualabex.architect;

import java.util.Map;

/**
 * A class that implements the basics of the step class and provides a superset of the interface. To make things easier,
 * only implement the methods you need.
 */
public abstract class StepAdapter implements IStep {
    /**
     * used to derive the percent done.
     */
    protected long mNumRowsRead = 0;

    /**
     * This is set by initialize and cleared by release. getNumRows, getStatus and postExec all
     * dereference it, so they need initialize to have been called first.
     */
    protected PlugStep step = null;

    /**
     * For steps with parameters, sets the parameter names. For example, the textual name of the ith parameter is
     * mParameterNames[i].
     */
    protected String[] mParameterNames = null;

    /**
     * The parameter values, keyed by parameter name.
     */
    protected Map<String, String> mParameterValues = null;


    /**
     * Used to communicate the cumulative status to the rest of the system.
     */
    protected StepStatus mStatus = null;

    /**
     * The default implementation tests the parent before defaulting to unknown.
     */
    public long getNumRows() {
        // Only parent 0 is consulted. With no parent, the result is -1, meaning indeterminate.
        StepStep currentStep = step.getStep();
        if (0 < currentStep.getNumParents()) {
            return currentStep.getParent(0).getNumRows();
        }
        return -1;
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

    /**
     * Find our percent complete and update the status structure.
     */
    public StepStatus getStatus() {
        // Make sure we have a status mStatus structure.
        if (null == mStatus) {
            mStatus = new StepStatus();
        }

        // See if we are processing rows from a parent if have one.
        StepStep currentStep = step.getStep();
        if (0 < currentStep.getNumParents()) {
            // Get the number of rows we should be processing from parent.
            StepStep parent = currentStep.getParent(0);
            // Nothing in this class increments mNumRowsRead, so a subclass's next must do so or
            // the percent stays at 0.
            long numParentRows = parent.getNumRows();
            // A parent count of 0 or -1 cannot be divided by, so the parent's own percent is used
            // instead.
            if (0 < numParentRows) {
                // We have a valid number of rows, so use as basis for our percent complete.
                mStatus.setPercent((int)(mNumRowsRead * 100 / numParentRows));
            } else {
                // It was not determinent, so get value from where our status from parent
                mStatus.setPercent(parent.getStatus().getPercent());
            }
        } else {
            // We don't have a parent, so we are starters.
            mStatus.setPercent(0);
        }

        // We are processing, set the status appropriately as well.
        mStatus.setStatus("Processing rows");

        // Return what we got
        return mStatus;
    }

    public void initialize(PlugStep step) throws StepException {
        this.step = step;

        // Here you should load the parameter values and set the inputs based on the
        // parent outputs. You should also store any state needed to process rows.
    }

    public abstract StepReadState next();

    public void postExec() {
        // Passing false appends this line to any earlier stats rather than replacing them.
        step.appendStats(mNumRowsRead + " row(s) processed.", false);
    }

    public boolean preExec() {
        // The count is reset here so a repeated execution starts its percent at zero.
        mNumRowsRead = 0;
        return true;
    }

    public PrepState prep(int flags) {
        // Here you can set output field names and options. You can also set the
        // names and data types of fields that are made.
        return PrepState.ALL_SUCCESS;
    }

    public void release() {
        mParameterValues = null;
        step = null;
    }

    public void setParameterValue(int index, String value) throws IndexOutOfBoundsException {
        // Nothing in this class creates mParameterValues. A subclass must set both mParameterNames
        // and mParameterValues before parameters can be set.
        if (null == mParameterValues) {
            throw new IndexOutOfBoundsException("Attempting to set a value for a non-existent parameter.");
        }
        mParameterValues.put(mParameterNames[index], value);
    }

}
