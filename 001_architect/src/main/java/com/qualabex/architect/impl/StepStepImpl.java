/*
 * Presents a step of the host as a StepStep by sending requests through the JPC callback, each
 * naming the JavaPluginCB class, a step entry point and this step's instance id. The parent count
 * and row count are fetched once and cached, parent wrappers are created on demand and kept per
 * index, and the status is fetched fresh on each call. Request failures, whether error responses
 * or ClientRequestException, are logged through the JPC logger instead of thrown, leaving the
 * caller a -1 or null result.
 */
package com.qualabex.architect.impl;

import com.qualabex.architect.StepStatus;
import com.qualabex.architect.StepStep;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;

public class StepStepImpl
implements StepStep
{
	private JavaPluginJPC mJPC = null;
	/**
	 * Identifies this step to the host and is the first parameter of every request.
	 */
	private long 	mInstanceId = -1;
	private int		mNumParents = -1;
	private long	mNumRows = -1;
	/**
	 * Per-index cache of parent steps, created on the first getParent call.
	 */
	private StepStep []	mParentSteps = null;
	
	public StepStepImpl(JavaPluginJPC jPC, long instanceId)
	{
		this.mJPC = jPC;
		this.mInstanceId = instanceId;
	}

	@Override
	public int getNumParents()
	{
		 // -1 marks the count as not fetched; a failed call leaves it at -1, so the next call asks
		 // the host again.
		 if (-1 == this.mNumParents)
		 {
			 Request request = null;
			 Response response = null;
			 try
			 {
				request =
					this.mJPC.getCallback().createRequest(
									JavaPluginConstants.JAVA_PLUGIN_CB_CLASS, 
									JavaPluginConstants.PLUGIN_METH_STEP_GETNUMPARENTS);
				request.addParameter(this.mInstanceId);
				
				response = this.mJPC.getCallback().sendRequest(request);
				if (response.isError())
				 {				
					this.mJPC.getLogger().error("StepGetNumParents call failed with code {} ({}).", 
								response.getErrorCode(),
								response.getErrorMessage());
				 }
				else
				 {
					// The count is the first response parameter, expected as an Integer.
					this.mNumParents = ((Integer) response.getParameter(0)).intValue();
				 }
			 }
			 catch (ClientRequestException ex)
			 {
				 this.mJPC.getLogger().error("StepGetNumParents call received ClientRequestException {} ({}).", 
						 	ex.getErrorCode(),
						 	ex.getMessage());
			 }
			 finally
			 {
				 request = null;
				 response = null;
			 }
		 }
		 return this.mNumParents;
	}

	@Override
	public StepStep getParent(int index) 
			throws IndexOutOfBoundsException
	{
		try
		{
			// When the parent count could not be fetched it is -1, so every index from -1 upward
			// fails this check; for example, index 0 throws.
			if (index >= getNumParents())
			{
				throw new IndexOutOfBoundsException("Specified parent index " + index + " is too large.");
			}
			if (null == this.mParentSteps)
			{
				// Sized once from the parent count; its slots fill lazily.
				this.mParentSteps = new StepStepImpl[this.getNumParents()];
			}
			// A slot left null by an earlier error response is requested again here.
			if (null == this.mParentSteps[index])
			{
				 Request request = null;
				 Response response = null;
				 
				request =
					this.mJPC.getCallback().createRequest(
									JavaPluginConstants.JAVA_PLUGIN_CB_CLASS, 
									JavaPluginConstants.PLUGIN_METH_STEP_GETPARENT);
				request.addParameter(this.mInstanceId);
				request.addParameter(index);
				
				response = this.mJPC.getCallback().sendRequest(request);
				if (response.isError())
				 {				
					this.mJPC.getLogger().error("StepGetParent call failed with code {} ({}).", 
							response.getErrorCode(),
							response.getErrorMessage());
				 }
				else
				 {
					// Wraps the parent's instance id, read as a Long, in a new step that shares
					// this JPC.
					this.mParentSteps[index] =  new StepStepImpl(this.mJPC, ((Long) response.getParameter(0)).longValue());
				 }
			}
			// Null when the host returned an error for this index.
			return this.mParentSteps[index];
		}
		catch (ClientRequestException ex)
		{
			this.mJPC.getLogger().error("StepGetParent call received ClientRequestException {} ({}).", 
				 	ex.getErrorCode(),
				 	ex.getMessage());
			// A ClientRequestException yields null rather than an exception.
			return null;
		}
	}

	@Override
	public long getNumRows()
	{
		 if (-1 == this.mNumRows)
		 {
			 Request request = null;
			 Response response = null;
			 try
			 {
				request =
					this.mJPC.getCallback().createRequest(
									JavaPluginConstants.JAVA_PLUGIN_CB_CLASS, 
									JavaPluginConstants.PLUGIN_METH_STEP_GETNUMROWS);
				request.addParameter(this.mInstanceId);
				
				response = this.mJPC.getCallback().sendRequest(request);
				if (response.isError())
				 {				
					this.mJPC.getLogger().error("StepGetNumRows call failed with code {} ({}).", 
								response.getErrorCode(),
								response.getErrorMessage());
				 }
				else
				 {
					// The row count is read from the second response parameter as a Long.
					this.mNumRows = ((Long) response.getParameter(1)).longValue();
				 }
			 }
			 catch (ClientRequestException ex)
			 {
				 this.mJPC.getLogger().error("StepGetNumRows call received ClientRequestException {} ({}).", 
						 	ex.getErrorCode(),
						 	ex.getMessage());
			 }
			 finally
			 {
				 request = null;
				 response = null;
			 }
		 }
		 return this.mNumRows;
	}

	@Override
	public StepStatus getStatus()
	{
		// Not cached: each call sends a fresh request, and null is returned on any failure.
		StepStatus stepStatus = null;
		try
		{
			Request request = null;
			Response response  = null;
			request = this.mJPC.getCallback().createRequest(
					JavaPluginConstants.JAVA_PLUGIN_CB_CLASS, 
					JavaPluginConstants.PLUGIN_METH_STEP_GETSTATUS);
			request.addParameter(this.mInstanceId);
			
			response = this.mJPC.getCallback().sendRequest(request);
			if (response.isError())
			 {				
				this.mJPC.getLogger().error("StepGetStatus call failed with code {} ({}).", 
							response.getErrorCode(),
							response.getErrorMessage());
			 }
			else
			 {
				// Built from an Integer code and a String, the first two response parameters.
				stepStatus = new StepStatus(
					((Integer) response.getParameter(0)).intValue(),
					((String) response.getParameter(1)));
			 }
		}
		  catch (ClientRequestException ex)
		  {
				this.mJPC.getLogger().error("StepGetStatus call received ClientRequestException {} ({}).", 
					 	ex.getErrorCode(),
					 	ex.getMessage());
		  }
		return stepStatus;
	}
}
