package com.qualabex.architect;

/**
 * This is used to indicate the latest read of the Step.
 */
public enum StepReadState {
    /*
     * ALL STATES MUST EXIST ON THE ENGINE AS WELL. DO NOT CHANGE THE STATE VALUE
     */

    /**
     * This state is for non-read states like pre/post operations and prep.
     */
    UNKNOWN(-1),

    /**
     * SUCCESS indicates that a row was read from an input and is ready to be processed. This indicates a normal behavior
     * and an error for EOF should not be flagged. Note that processRow will still be called which allows some steps to
     * process the data in one fell swoop at the end.
     */
    SUCCESS(0),

    /**
     * EOF indicates that there are no more rows and processRow will not be called. This does not imply an error and should
     * not cause an error to be flagged.
     */
    EOF(1),

    /**
     * This indicates that an error of some sort occurred and the step should fail, returning the error to the launcher of
     * the step. Make sure to set an error message if using this state.
     */
    ERROR(2);

    private int mStateValue;

    /**
     * These values are shared with the engine and must not change. SUCCESS is 0, so a zero from
     * the engine means a row was read, not an unknown state.
     */
    private StepReadState(int stateValue) {
        mStateValue = stateValue;
    }

    public int getValue() {
        return mStateValue;
    }

    /***
     * Used to allow conversion between integer values and an instance of the StepReadState enum.
     * 
     * @param state the value to convert into the enum
     * @return a valid instance of the enum
     * @exception IllegalArgumentException when an invalid value is supplied.
     */
    public static StepReadState valueOf(int state) {
        // Values from -1 to 2 are accepted, and anything else throws IllegalArgumentException. For
        // example, valueOf(3) fails.
        StepReadState[] states = StepReadState.values();
        for (StepReadState value : states) {
            if (value.getValue() == state) {
                return value;
            }
        }
        throw new IllegalArgumentException("The StepReadState '" + state + "' is not supported.");
    }
}
