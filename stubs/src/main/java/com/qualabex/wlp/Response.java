/*
 * Stand-in for the engine's WLP wire library (see README.md): the answer to a Request.
 */
package com.qualabex.wlp;

import java.util.ArrayList;
import java.util.List;

public class Response
{
	private final List<Object> mParameters = new ArrayList<>();
	private int mErrorCode;
	private String mErrorMessage;
	private boolean mError;

	public static Response error(int code, String message)
	{
		Response response = new Response();
		response.mError = true;
		response.mErrorCode = code;
		response.mErrorMessage = message;
		return response;
	}

	public void addParameter(Object value)
	{
		mParameters.add(value);
	}

	public Object getParameter(int index)
	{
		return mParameters.get(index);
	}

	public boolean isError()
	{
		return mError;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}
}
