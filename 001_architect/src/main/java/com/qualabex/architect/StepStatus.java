package com.qualabex.architect;

/**
 * The progress of a step: the percent done and a status text.
 */
public class StepStatus {

    /**
     * The percent of the work done.
     */
    private int mPercent = 0;

    /**
     * The status text shown to the user.
     */
    private String mStatus = null;

    public StepStatus() {
    }

    public StepStatus(int percent, String status) {
        mPercent = percent;
        mStatus = status;
    }

    public int getPercent() {
        return mPercent;
    }

    public void setPercent(int percent) {
        mPercent = percent;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
