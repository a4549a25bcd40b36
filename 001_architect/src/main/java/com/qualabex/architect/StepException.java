package com.qualabex.architect;

/**
 * An exception used during validation of inputs and outputs of a Step.
 */
public class StepException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when this class is
     * recompiled.
     */
    private static final long serialVersionUID = -8240061837383838101L;

    public StepException() {
        super();
    }

    public StepException(String message) {
        super(message);
    }
}
