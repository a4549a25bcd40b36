package com.qualabex.architect.example;

import com.qualabex.architect.SimpleStepAdapter;
import com.qualabex.architect.StepException;

/**
 * Step that passes every row through unchanged, using the default row
 * handling of {@link SimpleStepAdapter}.
 */

public class DebugStep
extends SimpleStepAdapter {

    /**
     * Without this call the adapter's default row handling would not run.
     */
    public void processRow()
    throws StepException {
        super.processRow();
    }
}
