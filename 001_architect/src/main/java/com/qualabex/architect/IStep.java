package com.qualabex.architect;

@StepInfo(stepName = "Step Java\u2122 Plugin", stepDescription = "Full feature Java\u2122 Plugin.")
public interface IStep extends StepParameters {

    /**
     * The analysis must do a quick analysis. This will flush out field validation errors only.
     */
    public static final int PREP_FLAG_QUICK = 1;

    /**
     * The analysis must do a full analysis, which is the same as getOutput, except that any writes
     * will not actually be made. This is also used to update the output description at runtime.
     */
    public static final int PREP_FLAG_FULL = 2;

    /**
     * This method is called each time the step is executed. This includes execution in design time when the step UI is open.
     * Use initial to detect the first call. Only the first access to a member variable will be perserved across executions
     * of the step, don't assume it won't be nulled or changed. This also doesn't imply that the plugin will be executed
     * in the order suggested by the design UI. For things like caches or loaded schemas, either load them immediately
     * or check with initial to make sure they are only loaded on the first call.
     * 
     * You should call setError when the parent values are invalid. If there is a way to deal with it, for example during
     * step preparation, set the error and do the work.
     * 
     * @param step the interface to access internal data of the step
     * @throws StepException when plugin internal state is invalid.
     */
    public abstract void initialize(PlugStep step) throws StepException;

    /**
     * Called for the purpose of cleaning up resources. This may be called multiple times and work. Only the first access
     * to a member variable will carry across executions, don't assume it won't be nulled.
     */
    public abstract void release();

    /**
     * This method returnes information about the state of the step during design or not. You should make a
     * determination based on the parent steps of whether their state is workable.
     * During this analysis, you should change the step to reflect any design time changes that are necessary. Some possible
     * reasons for changing the step design include:
     * <br>
     * <ul>
     *      <li>Reading data from an input and creating an output</li>
     *      <li>Changing the data types of existing inputs/outputs</li>
     *      <li>Changing the names of existing data outputs</li>
     *      <li>Adding or removing inputs</li>
     *      <li>Adding or removing outputs</li>
     *      <li>Changing child outputs types</li>
     *      <li>Changing field outputs</li>
     *      <li>Changing inputs on children</li>
     *      <li>Changing children links according to the field outputs</li>
     * </ul>
     * @param flags the flags determining the scope. Can be PREP_FLAG_QUICK or PREP_FLAG_FULL
     * @return the prep state that indicates the next step and possible errors that had to be addressed.
     */
    public abstract PrepState prep(int flags);

    /**
     * This method is called before processRow is called for the first time. Because this is called to check
     * browsing, you shouldn't setup write files and the like that must be manually cleaned up. If there are
     * any problems with the step parameters set error, otherwise return true please.
     * If you have basic information that can be used to process the data, get it out
     * of the parent step and load it into memory. If you need to load and store the data yourself, feel free
     * to do that as well.
     * 
     * @return true - the step can process data, false - an error occurred.
     */
    public boolean preExec();

    /**
     * This method is called to update the row state. If there is a row to process the read state can be set to SUCCESS.
     * There are reasons to defer the processing until postExec, the more common would be for loading data into memory for
     * sorts, aggregates, joins and such. If loading the data into memory, the output fields must be set up before hand. That
     * said, regardless when the data is actually output, the row information is available in the input fields.
     * 
     * This method must be implemented, although it can just return EOF. Note that you don't have separate methods to implement
     * in order to enhance performance by reducing stack frames.
     * 
     * Changes to the actual row as in removing additions or deletions of rows must be handled by the engine using the preview
     * data. The step can navigate the parent data but should not actually change what is produced by the step.
     * This method will only be called during preview scenarios.
     * The number of rows changed statistic should be set to the number of rows in the preview, not the result rows.
     * 
     * @return the StepReadState which can be SUCCESS, EOF or ERROR.
     */
    public abstract StepReadState next();

    /**
     * This method is called after the rows are processed having being processed with no error occurring. This will typically
     * be used to output data brought up through processRow, but can be ignored if the plugin wishes.
     * 
     * Be sure to update the postRows value in the output flow with the information for the sources.
     * 
     * This method must be implemented, although it can just do nothing. Note that you don't have separate methods to implement
     * in order to enhance performance by reducing stack frames.
     */
    public abstract void postExec();

    /**
     * This method is called to give the engine a refreshed StepStatus object. This will be queried at a short interval to keep
     * the user informed of the current progress.
     * 
     * @return a valid StepStatus object.
     */
    public abstract StepStatus getStatus();

    /**
     * Gets the number of rows produced by the step, or -1 if indeterminent.
     * 
     * @return -1 if the rows can't be determined, or the number of rows.
     */
    public abstract long getNumRows();
}
