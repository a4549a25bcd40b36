/*
 * Lets a component be handed a Timings object for recording call timings.
 */
package com.qualabex.architect;

public interface ISupportTimings {
	public void setTimings(Timings timings);
}
