/*
 * Stand-in for the engine's WLP wire library (see README.md): a table of values, one class per column.
 */
package com.qualabex.wlp;

import java.util.ArrayList;
import java.util.List;

public class RowSet
{
	private final Class<?>[] mColumnTypes;
	private final List<Object[]> mRows;
	private final boolean mExpanding;

	RowSet(int rows, Class<?>[] columnTypes, boolean expanding)
	{
		mColumnTypes = columnTypes.clone();
		mRows = new ArrayList<>(rows);
		mExpanding = expanding;
		if (!expanding)
		{
			for (int i = 0; i < rows; i++)
			{
				mRows.add(new Object[columnTypes.length]);
			}
		}
	}

	public int getRowCount()
	{
		return mRows.size();
	}

	public int getColumnCount()
	{
		return mColumnTypes.length;
	}

	public Object getObject(int row, int column)
	{
		return mRows.get(row)[column];
	}

	/** Sets a value; in an expanding RowSet, setting one in the row after the last adds that row. */
	public void setObject(int row, int column, Object value)
	{
		if (mExpanding && row == mRows.size())
		{
			mRows.add(new Object[mColumnTypes.length]);
		}
		mRows.get(row)[column] = value;
	}
}
