package com.qualabex.architect;

/**
 * This is the engine handle passed to IStep.initialize. StepAdapter keeps it and uses getStep for
 * parent row counts and appendStats for the postExec summary. For buildOutputItems, updateSource
 * is 0 for no loading, 1 to update the source step, and 2 for structure only.
 * getExistingOutputItems may return null and must not be written to. clearInputNames belongs only
 * where the number of inputs changes. Names passed to addInputName must not contain a period.
 * updateStatus also returns true when no plugin instance is in memory, so true alone does not
 * prove the status changed.
 */
public interface PlugStep {

    /**
     * Gets the version of the parameters used by the step.
     * 
     * @return the version of the parameters
     */
    int getVersion();

    /**
     * Set an error message if the step was unable to complete for any reason.
     * 
     * @param message the error message
     */
    void setError(String message);

    /**
     * Publish additional run time information.
     * 
     * @param msg information to share about the row, such as the count produced, errors, exceptions or the like.
     * @param replace if true the previous information is replaced with the new message, otherwise the message is post pended.
     */
    void appendStats(String msg, boolean replace);

    /**
     * Fast access of the parent data.
     * 
     * @return the current state of the parent.
     */
    StepReadState parentNext();

    /**
     * Access the parent output fields.
     * 
     * @param forceDesignLoad If the step is not designed, force a design load.
     * @return This only changes its return if the step is not designed yet.
     */
    StepOutputItems parentOutputItems(boolean forceDesignLoad);

    /**
     * Access the output fields of the step, requesting if necessary.
     * 
     * @param updateSource 1 to update the source step, 2 for structure only, 0 for no updating or loading the step.
     * @return This only changes its return if the step is not designed yet.
     */
    StepOutputItems buildOutputItems(int updateSource);

    /**
     * Access the output fields of the step without requesting them to be loaded if necessary. Instead this returns
     * the current output values if loaded and otherwise return null. DO NOT SET THE VALUES.
     */
    StepOutputItems getExistingOutputItems();

    /**
     * Clear all names. This should only be called when the number of inputs is changing. Otherwise see names for more
     * information.
     */
    void clearInputNames();

    /**
     * Save the name of the input being created.
     * 
     * @param name the name to save for the input. Make sure the input does not have any period characters (.)
     * @return the index of the input.
     */
    int addInputName(String name);

    /**
     * Gets the execution type being done for this step call.
     */
    StepExecType getExecutionType();

    /**
     * During design status can be changed. If it is changed, true is returned, otherwise false. However, if there is no
     * plugin it will still return true. This is to make the call to status from both the plugin and the engine predictable.
     * The idea is the plugin performs a status update which calls the method in the engine which processes the status.
     * 
     * @return it will return true if the status has changed or there is no plugin instance in memory, otherwise false
     */
    boolean updateStatus();

    /**
     * This retrieves the number of direct descendants of the step. It is used for branching analysis at design time.
     * 
     * @return the number of direct descendants of the step.
     */
    int getNumChildren();

    /**
     * This stores the version in the parameters used by the Engine.
     * 
     * @param version the version of the persistence used for the plugin
     */
    void setVersion(int version);

    /**
     * Access the actual step object with the engine. This is created so that methods like getNumRows and getStatus can actually be called.
     * 
     * @return the actual step
     */
    StepStep getStep();

    /**
     * Returns the engine interface, which allows communication with the Job Engine. This includes setting/getting server side key value pairs, logging, etc.
     */
    PlugEngine getEngine();

}
