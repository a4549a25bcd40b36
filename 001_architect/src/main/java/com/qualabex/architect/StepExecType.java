package com.qualabex.architect;

/**
 * This is used to indicate the latest execution of the Step.
 */
public enum StepExecType {
    /**
     * A value of UNKNOWN represents a non-valid value for the type.
     */
    UNKNOWN(-1),

    /**
     * When NONE is active, it indicates that the step is being executed to support meta data. In other words, the step should not be processing rows.
     */
    NONE(0),

    /**
     * With FULL active, it indicates that we are executing the step to do full execution.
     */
    FULL(1),

    /**
     * In some cases the step will be inspected within the job to preview what the step will output.
     */
    PREVIEW(2);

    private int mTypeValue;

    private StepExecType(int typeValue) {
        mTypeValue = typeValue;
    }

    /**
     * This accessor is private, so outside code cannot read the numeric value. Only valueOf(int)
     * uses it.
     */
    private int getValue() {
        return mTypeValue;
    }

    /***
     * Used to allow conversion between integer values and an instance of the StepExecType enum.
     * 
     * @param value the value to convert into the enum
     * @return a valid instance of the enum
     * @exception IllegalArgumentException when an invalid value is supplied.
     */
    public static StepExecType valueOf(int value) {
        // Values from -1 to 2 are accepted, and anything else throws IllegalArgumentException. The
        // match is on the stored value, not the ordinal.
        StepExecType[] types = StepExecType.values();
        for (StepExecType type : types) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("The StepExecType '" + value + "' is not supported.");
    }
}
