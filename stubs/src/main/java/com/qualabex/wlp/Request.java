/*
 * Stand-in for the engine's WLP wire library (see README.md): a call by class and method name,
 * its parameters in order, and the answer it gets.
 */
package com.qualabex.wlp;

import java.util.ArrayList;
import java.util.List;

public class Request
{
	private final String mClassName;
	private final String mMethod;
	private final List<Object> mParameters = new ArrayList<>();
	private Response mResponse;

	public Request(String className, String method)
	{
		mClassName = className;
		mMethod = method;
	}

	public String getClassName()
	{
		return mClassName;
	}

	public String getMethod()
	{
		return mMethod;
	}

	public int getParameterCount()
	{
		return mParameters.size();
	}

	public Object getParameter(int index)
	{
		return mParameters.get(index);
	}

	public void addParameter(Object value)
	{
		mParameters.add(value);
	}

	public Response createResponse()
	{
		return new Response();
	}

	public void respond(Response response)
	{
		mResponse = response;
	}

	public void respond(Object[] parameters)
	{
		Response response = createResponse();
		for (Object parameter : parameters)
		{
			response.addParameter(parameter);
		}
		respond(response);
	}

	public void respondWithError(int code, String message)
	{
		respond(Response.error(code, message));
	}

	/** The answer given, or null while there is none. */
	public Response getResponse()
	{
		return mResponse;
	}
}
