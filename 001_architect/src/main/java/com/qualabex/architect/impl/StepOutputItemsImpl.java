/*
 * Exposes a step's output items by index, each item a small view that reads and writes straight
 * through to two shared row sets: metadata cells in the metadata set, and the value in the values
 * set at one fixed row. A read-only flag fixed at construction makes every setter throw
 * IllegalStateException, while the getters keep working.
 */
package com.qualabex.architect.impl;

import com.qualabex.architect.DataType;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.wlp.Octet;
import com.qualabex.wlp.RowSet;

/** The output items of a step.
 * 
 * Item metadata (name, type, character and byte lengths) is held one
 * row per item in a metadata row set; the item values are held in a
 * separate row set at a given row.
 */
public class StepOutputItemsImpl
implements StepOutputItems
{
	/**
	 * Holds only two ints and never copies any data, so several views of the same index see each
	 * other's writes.
	 */
	private class StepOutputItemImpl
	implements StepOutputItem
	{
		/**
		 * Item index: selects the item's row in the metadata set and the item's column in the
		 * values set.
		 */
		private int mField = -1;
		/**
		 * The values row, passed down from mValuesRow when getItem creates the view.
		 */
		private int mRow = -1;
		
		StepOutputItemImpl(	int row,
							int field )
		{
			this.mRow = row;
			this.mField = field;
		}
		public String getName()
		{
			// Column 0 of the item's metadata row holds the name.
			return (String) StepOutputItemsImpl.this.mRowSet.getObject( this.mField, 0);
		}
		@Override
		public void setName(String name)
		{
	        if ( StepOutputItemsImpl.this.mReadOnly )
	        {
	            throw new IllegalStateException( "Attempting to set a name in a read only set of Output Items." );
	        }
			StepOutputItemsImpl.this.mRowSet.setObject( this.mField, 0, name );
		}
		public DataType getType()
		{
			// Column 1 stores the type code as an Octet, which is converted back to a DataType
			// here; setType writes it in the same form.
			return DataType.valueOf(((Octet)StepOutputItemsImpl.this.mRowSet.getObject( this.mField, 1)).intValue());
		}
		@Override
		public void setType(DataType type)
		{
	        if ( StepOutputItemsImpl.this.mReadOnly )
	        {
	            throw new IllegalStateException( "Attempting to set a type in a read only set of Output Items." );
	        }
			StepOutputItemsImpl.this.mRowSet.setObject( this.mField, 1, Octet.valueOf(type.getTypeCode()) );
		}
		public int getMaxCharLength()
		{
			// Column 2 holds the character length; an unset cell yields 0 rather than failing on
			// the cast.
			int charSize = 0;
			Object object = StepOutputItemsImpl.this.mRowSet.getObject( this.mField, 2);
			if ( null != object )
			{
			    charSize = ((Integer)object).intValue();
			}
			return charSize;
		}
		@Override
		public void setMaxCharLength(int length)
		{
	        if ( StepOutputItemsImpl.this.mReadOnly )
	        {
	            throw new IllegalStateException( "Attempting to set character length in a read only set of Output Items." );
	        }
			StepOutputItemsImpl.this.mRowSet.setObject( this.mField, 2, length );
		}
		public int getMaxByteLength()
		{
			// Column 3 holds the byte length, and an unset cell yields 0 in the same way.
			int charSize = 0;
			Object object = StepOutputItemsImpl.this.mRowSet.getObject( this.mField, 3);
			if ( null != object )
			{
			    charSize = ((Integer)object).intValue();
			}
			return charSize;
		}
		@Override
		public void setMaxByteLength(int length)
		{
	        if ( StepOutputItemsImpl.this.mReadOnly )
	        {
	            throw new IllegalStateException( "Attempting to set byte length in a read only set of Output Items." );
	        }
			StepOutputItemsImpl.this.mRowSet.setObject( this.mField, 3, length );
		}
		public Object getValue()
		{
			// Unlike the metadata calls, the value is addressed by the values row first and the
			// item index second.
			return StepOutputItemsImpl.this.mValues.getObject(this.mRow, this.mField );
		}
		@Override
		public void setValue( Object value )
		{
	        if ( StepOutputItemsImpl.this.mReadOnly )
	        {
	            throw new IllegalStateException( "Attempting to set a value in a read only set of Output Items." );
	        }
			StepOutputItemsImpl.this.mValues.setObject(this.mRow, this.mField, value );
		}
	}
	
    /**
     * Metadata set, one row per item; its row count is the item count.
     */
    protected RowSet    mRowSet = null;
    protected RowSet mValues = null;
    protected int mValuesRow = -1;
    /**
     * When true, every setter on every item view throws.
     */
    protected boolean mReadOnly;
    
	StepOutputItemsImpl(RowSet metadata,
						RowSet values,
						int row,
						boolean readonly)
	{
		this.mRowSet = metadata;
		this.mValues = values;
		this.mValuesRow = row;
		this.mReadOnly = readonly;
	}
	public int getCount()
	{
		// A missing metadata set counts as zero items.
		if (null != this.mRowSet)
		{
			return this.mRowSet.getRowCount();
		}
	    return 0;
	}
	public StepOutputItem getItem(int index)
	throws IndexOutOfBoundsException
	{
		if (null != this.mRowSet)
		{
			if (0 <= index && index < this.mRowSet.getRowCount())
			{
				// A new view is built on each call; for example, with 3 metadata rows, indices 0
				// to 2 succeed while 3 or -1 throw.
				return new StepOutputItemImpl(this.mValuesRow, index);
			}
		}
		// Reached both for an index out of range and when no metadata set was given.
		throw new IndexOutOfBoundsException();
	}
}
