package com.qualabex.architect;

public interface Timings {
	/** Name of the parameter that enables emitting timing information for method calls. */
	public static final String TIMINGS_PARAMETER = "Emit Timings";
	public void enableTimings();
	/**
	 * The adapters pass the method name as key and the elapsed milliseconds as time.
	 */
	public void updateTimings(String key, long time);
	public void writeTimings();
}
