/*
 * Exposes a step's output items as an indexed list backed by two row sets: a metadata set with one
 * row per item (name, type, lengths) and a values set whose current row holds each item's value in
 * the column matching the item's index. One item object per metadata row is built up front and
 * reused. getItem stamps that object with the current values row, and setRowSetAndRow points the
 * whole set at another values set and row. In read-only mode every setter throws
 * IllegalStateException.
 */
package com.qualabex.architect.impl;

import com.qualabex.architect.DataType;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.Timings;
import com.qualabex.wlp.Octet;
import com.qualabex.wlp.RowSet;

public class StepOutputItemsImpl implements StepOutputItems
{
	/*
	 * Each row of mRowSet describes one output item; its columns are
	 * 0 = name, 1 = data type, 2 = max char length, 3 = max byte length.
	 */
	private class StepOutputItemImpl implements StepOutputItem
	{
		/**
		 * Index of this item's row in mRowSet and of its column in mValues.
		 */
		private int mField = -1;
		/**
		 * Row in mValues that getValue and setValue address; it stays -1 until getItem sets it.
		 */
		private int mRow = -1;
		
		public StepOutputItemImpl(int field)
		{
			mField = field;
		}
		
		@Override
		public int getMaxByteLength()
		{
			int size = 0;
			Object value = mRowSet.getObject(mField, 3);
			
			// An unset length reads as 0 instead of failing the Integer cast.
			if (null!=value)
			{
				size = ((Integer)value).intValue();
			}
			
			return size;
		}
		
		@Override
		public int getMaxCharLength()
		{
			int size = 0;
			Object value = mRowSet.getObject(mField, 2);
			
			if (null!=value)
			{
				size = ((Integer)value).intValue();
			}
			return size;
		}
		
		@Override
		public String getName()
		{
			return (String)mRowSet.getObject(mField, 0);
		}
		
		@Override
		public DataType getType()
		{
			// The type column holds the type code wrapped in an Octet, as setType writes it, and
			// is mapped back to a DataType here.
			return DataType.valueOf(((Octet)mRowSet.getObject(mField, 1)).intValue());
		}

		@Override
		public Object getValue()
		{
			// Values are addressed as (row, column) with the item's index as the column, the
			// reverse of how metadata is addressed above.
			return mValues.getObject(mRow, mField);
		}

		public void setItemLocation(int row)
		{
			mRow = row;
		}
		
		@Override
		public void setName(String name)
		{
			if (mReadOnly)
			{
				throw new IllegalStateException("Attempting to set a name in a read only set of Output Items.");
			}
			mRowSet.setObject(mField, 0, name);
		}
		
		@Override
		public void setMaxByteLength(int byteLength)
		{
			if (mReadOnly)
			{
				throw new IllegalStateException("Attempting to set byte length in a read only set of Output Items.");
			}
			mRowSet.setObject(mField, 3, byteLength);
		}
		
		@Override
		public void setMaxCharLength(int charLength)
		{
			if (mReadOnly)
			{
				throw new IllegalStateException("Attempting to set character length in a read only set of Output Items.");
			}
			mRowSet.setObject(mField, 2, charLength);
		}
		
		@Override
		public void setType(DataType type)
		{
			if (mReadOnly)
			{
				throw new IllegalStateException("Attempting to set a type in a read only set of Output Items.");
			}
			mRowSet.setObject(mField, 1, Octet.valueOf(type.getTypeCode()));
		}
		
		@Override
		public void setValue(Object value)
		{
			if (mReadOnly)
			{
				throw new  IllegalStateException("Attempting to set a value in a read only set of Output Items.");
			}
			mValues.setObject(mRow, mField, value);
		}
	}

	private int mColumns = 0;
	private StepOutputItemImpl[] mItems = null;
	protected RowSet mValues;
	protected int mValuesRow;
	protected boolean mReadOnly;
	
	protected RowSet mRowSet = null;
	protected String mTimingPrefix = null;
	protected Timings mTimings = null;
	
	StepOutputItemsImpl(	RowSet rowSet,
						RowSet values,
						int row,
						boolean readOnly,
						Timings timings,
						String timingPrefix)
	{
		mRowSet = rowSet;
		mValues = values;
		mValuesRow = row;
		mReadOnly = readOnly;

		mTimings = timings;
		mTimingPrefix = timingPrefix;
		// When timings are supplied, construction records a zero-valued entry named by the prefix
		// plus ".StepOutputItems".
		if (null != mTimings)
		{
			mTimings.updateTimings(mTimingPrefix+".StepOutputItems", 0);
		}
		
		// The item count is the metadata row count, so a metadata set with 3 rows yields items 0
		// to 2.
		mColumns = rowSet.getRowCount();
		mItems = new StepOutputItemImpl[mColumns];
		for (int i = 0; i < mColumns; ++i)
		{
			mItems[i] = new StepOutputItemImpl(i);
		}
	}

	@Override
	public int getCount()
	{
		if (null !=  mTimings)
		{
			mTimings.updateTimings(mTimingPrefix+".getCount", 0);
		}
		return mColumns;
	}

	@Override
	public StepOutputItem getItem(int index) throws IndexOutOfBoundsException
	{
		if (null == mRowSet	||
			0 > index			||
			index >= mColumns)
		{
			throw new IndexOutOfBoundsException("StepOutputItem.getItem(" + index +
																			")");
		}
		
		StepOutputItemImpl item = mItems[index];
		// Because items are shared, each call restamps the row; an item kept from before a
		// setRowSetAndRow call still uses its old row until it is fetched again.
		item.setItemLocation(mValuesRow);
	
		return item;
	}

	/**
	 * Retargets the values for every later getItem; metadata and the read-only flag are unchanged.
	 */
	public void setRowSetAndRow(RowSet rowSet, int row)
	{
		mValues = rowSet;
		mValuesRow = row;
	}
}
