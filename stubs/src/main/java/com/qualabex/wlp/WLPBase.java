/*
 * Stand-in for the engine's WLP wire library (see README.md): makes RowSets.
 */
package com.qualabex.wlp;

public class WLPBase
{
	private WLPBase()
	{
	}

	/** A RowSet of that many rows. */
	public static RowSet newFixedRowSet(int rows, Class<?>[] columnTypes)
	{
		return new RowSet(rows, columnTypes, false);
	}

	/** A RowSet that starts with 0 rows and grows as rows are set. */
	public static RowSet newExpandingRowSet(Class<?>[] columnTypes)
	{
		return new RowSet(0, columnTypes, true);
	}

	public static RowSet newExpandingRowSet(int initialCapacity, Class<?>[] columnTypes)
	{
		return new RowSet(initialCapacity, columnTypes, true);
	}
}
