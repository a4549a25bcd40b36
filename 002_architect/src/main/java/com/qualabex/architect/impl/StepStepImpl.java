/*
 * Stands in for a step instance, answering each query by sending a JavaPluginCB request with the
 * instance id through the JPC callback. Parent count, row count and parent steps are fetched
 * lazily and cached, with -1 or null meaning not yet known. A failed call is logged and leaves the
 * cache unset, so the next call asks again. Status is fetched fresh on every call. setInGetNumRows
 * lets the caller supply the row count and blocks the row-count request while the flag is set.
 */
package com.qualabex.architect.impl;

import com.qualabex.architect.StepStatus;
import com.qualabex.architect.StepStep;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;

public class StepStepImpl implements StepStep
{
	/** The JavaPluginJPC to make JPC callbacks. */
	private JavaPluginJPC mJPC = null;
	/** Step instance to get callbacks about. */
	private long mInstanceId = -1;
	/** The number of parents this step has. */
	private int mNumParents = -1;
	/** Tells we are getting the number of rows and let it through. */
	private boolean mInGetNumRows = false;
	/** The number of rows the step produces. */
	private long mNumRows = -1;
	/** Parent StepSteps of this step. */
	private StepStep[] mParentSteps = null;
	
	public StepStepImpl(	JavaPluginJPC jpc,
						long instanceId)
	{
		mJPC = jpc;
		mInstanceId = instanceId;
	}
	
	@Override
	public int getNumParents()
	{
		// -1 means unknown; after a failure it stays -1, and that is what callers receive.
		if (-1 == mNumParents)
		{
			try
			{
				Request request = mJPC.getCallback().createRequest("JavaPluginCB","StepGetNumParents");
				request.addParameter(mInstanceId);
					
				Response response = mJPC.getCallback().sendRequest(request);
				if (response.isError())
				{
					mJPC.getLogger().error("StepGetNumParents call failed with code {} ({}).",
												response.getErrorCode(),
												response.getErrorMessage());							
				}
				else
				{
					mNumParents =((Integer)response.getParameter(0)).intValue();
				}
			}
			catch (ClientRequestException cre)
			{
				mJPC.getLogger().error("StepGetNumParents call received ClientRequestException {} ({}).",
											cre.getErrorCode(),
											cre.getMessage());
			}
		}
		
		return mNumParents;
	}

	@Override
	public long getNumRows()
	{
		// While mInGetNumRows is set, no request is sent and the value passed to setInGetNumRows
		// is returned, even if it is -1.
		if (-1 == mNumRows &&
			!mInGetNumRows)
		{
			try
			{
				Request request = mJPC.getCallback().createRequest("JavaPluginCB","StepGetNumRows");
				request.addParameter(mInstanceId);
					
				Response response = mJPC.getCallback().sendRequest(request);
				if (response.isError())
				{
					mJPC.getLogger().error("StepGetNumRows call failed with code {} ({}).",
												response.getErrorCode(),
												response.getErrorMessage());							
				}
				else
				{
					// The first parameter says whether a count is available, and only then is the
					// second read; otherwise mNumRows stays -1 and the next call asks again.
					if (((Boolean)response.getParameter(0)).booleanValue())
					{
						mNumRows = ((Long)response.getParameter(1)).longValue();
					}
				}
			}
			catch (ClientRequestException cre)
			{
				mJPC.getLogger().error("StepGetNumRows call received ClientRequestException {} ({}).",
											cre.getErrorCode(),
											cre.getMessage());
			}
		}
		
		return mNumRows;
	}

	@Override
	public StepStep getParent(int parentIndex) throws IndexOutOfBoundsException
	{
		try
		{
			// If the parent count could not be fetched it is -1, so any index of 0 or more throws
			// here.
			if (parentIndex >= getNumParents())
			{
				throw new IndexOutOfBoundsException("Specified parent index "+ parentIndex + " is too large.");
			}		
			
			if (null == mParentSteps)
			{
				// The array is sized once from the parent count, and its slots are filled on
				// demand.
				mParentSteps = new StepStepImpl[getNumParents()];
			}
			
			if (null == mParentSteps[parentIndex])
			{
				Request request = mJPC.getCallback().createRequest("JavaPluginCB","StepGetParent");
				request.addParameter(mInstanceId);
				request.addParameter(parentIndex);
					
				Response response = mJPC.getCallback().sendRequest(request);				
				if (response.isError())
				{
					mJPC.getLogger().error("StepGetParent call failed with code {} ({}).",
												response.getErrorCode(),
												response.getErrorMessage());							
				}
				else
				{
					// Each parent is its own proxy on the same JPC, built from the instance id
					// that the callback returns, and is cached for later calls.
					mParentSteps[parentIndex] = new StepStepImpl(mJPC,((Long)response.getParameter(0)).longValue());
				}		
			}
			
			return mParentSteps[parentIndex];
		}
		catch (ClientRequestException cre)
		{
			mJPC.getLogger().error("StepGetParent call received ClientRequestException {} ({}).",
										cre.getErrorCode(),
										cre.getMessage());	
		}
		
		// Reached only after a ClientRequestException; an error response returns the still-null
		// slot above instead.
		return null;
	}

	@Override
	public StepStatus getStatus()
	{
		try
		{
			Request request = mJPC.getCallback().createRequest("JavaPluginCB","StepGetStatus");
			request.addParameter(mInstanceId);
				
			Response response = mJPC.getCallback().sendRequest(request);
			if (response.isError())
			{
				mJPC.getLogger().error("StepGetStatus call failed with code {} ({}).",
											response.getErrorCode(),
											response.getErrorMessage());	
			}
			else
			{
				// The status code and message come from the first two response parameters.
				return new StepStatus(((Integer)response.getParameter(0)).intValue(),
										(String)response.getParameter(1));
			}
		}
		catch (ClientRequestException cre)
		{
			mJPC.getLogger().error("StepGetStatus call received ClientRequestException {} ({}).",
										cre.getErrorCode(),
										cre.getMessage());
		}
		
		return null;
	}

	/**
	 * Clearing the flag keeps the row count that was set, so later getNumRows calls return it
	 * without a request unless that count was -1.
	 */
	public void setInGetNumRows(boolean toVal, long numRows)
	{
		if (toVal)
		{
			mInGetNumRows = true;
			mNumRows = numRows;
		}
		else
		{
			mInGetNumRows = false;
		}
	}
}
