package com.qualabex.architect;

/**
 * These values are shared with the engine and must not change. Because they jump from 2 to 6,
 * ordinal() cannot stand in for getValue(). UNKNOWN (-1) blocks execution. For a step without
 * optimized prep, only ALL_SUCCESS (7) makes the engine go on to its children.
 */
public enum PrepState {
    /*
     * ALL STATES MUST EXIST ON THE ENGINE AS WELL. DO NOT CHANGE THE STATE VALUE
     */
    /**
     * This specifies the step analysis is in an unknown state. This is likely the case when no analysis has been done, the
     * step is manually analyzed, or there is an unhandled exception. The step will not allow step execution when the step
     * is in an unknown state.
     */
    UNKNOWN(-1),

    /**
     * The step has failured determining the name of the inputs.
     */
    FAILED(0),

    /**
     * The parent steps have been analyzed and are able to produce outputs, so the next level of children may need to be
     * analyzed. If optimized prep is supported, this will also specify that we can do the second step in the process, that
     * is updating the names of the output items.
     */
    INPUTNAMES(1),

    /**
     * The names of the output items are known.
     */
    OUTPUTNAMES(2),

    /**
     * This represents the state for optimized prep where names and all possible attributes are now known for this step.
     * Therefore the step will not need to complete output analysis at runtime.
     */
    OUTPUTCOMPLETE(6),

    /**
     * The plugin was after able to complete full analysis of the step, analyze all children and produce the full descendant
     * chain. For step not supporting optimized prep, this is the only state the step can return from prep when it wishes the
     * engine to seek out the children.
     */
    ALL_SUCCESS(7);

    private int mStateValue;

    PrepState(int stateValue) {
        mStateValue = stateValue;
    }

    public int getValue() {
        return mStateValue;
    }

    /***
     * Used to allow conversion between integer values and an instance of the PrepState enum.
     * 
     * @param type the value to convert into the enum
     * @return a valid instance of the enum
     * @exception IllegalArgumentException when an invalid value is supplied.
     */
    public static PrepState valueOf(int type) {
        // The match is on the engine value, not the ordinal. Values outside -1, 0, 1, 2, 6 and 7
        // throw. For example, valueOf(3) throws IllegalArgumentException.
        PrepState[] states = PrepState.values();
        for (PrepState state : states) {
            if (state.getValue() == type) {
                return state;
            }
        }
        throw new IllegalArgumentException("The PrepState value'" + type + "' is not supported.");
    }
}
