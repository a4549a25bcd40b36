package com.qualabex.architect;

/**
 * This is a read-only view of a step in the job. StepAdapter reads only parent 0, because steps at
 * other indexes may run concurrently. getNumRows can return -1, so callers must check for a
 * positive count before dividing by it.
 */
public interface StepStep {

    /**
     * Fetches the number of parents for this step in the job.
     * 
     * @return 0 if no parents, or 1 (ordered) or more if unordered.
     */
    int getNumParents();

    /**
     * Fetches the parent step by index. If there is no parent at the specified index this
     * will throw an IndexOutOfBoundsException.
     * 
     * @param index the zero based index of the parent to fetch, note that typically this should be only index 0 because the steps may be concurrent
     * @exception IndexOutOfBoundsException when using an invalid index.
     */
    StepStep getParent(int index) throws IndexOutOfBoundsException;

    /**
     * Gets the number of rows produced by the step, or -1 if indeterminent.
     * 
     * @return -1 if the rows can't be determined or the explicity number of rows.
     */
    long getNumRows();

    /**
     * This method is called to get the complete status of the step. This is queried at specific
     * intervals and is therefore not guaranteed to be queried regularly. This is only
     * going to be queried during optimized mode.
     * 
     * @return a valid step status object.
     */
    StepStatus getStatus();

}
