/*
 * Stand-in for the engine's Java proxy VM (see README.md): the JPC's way back to the engine.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;

import org.slf4j.Logger;

public class JavaProxyClientCallbacks
{
	private final JavaProxyVM mVM;

	JavaProxyClientCallbacks(JavaProxyVM vm)
	{
		mVM = vm;
	}

	public Request createRequest(String className, String method)
	{
		return new Request(className, method);
	}

	/** Hands the request to the engine and returns its answer. */
	public Response sendRequest(Request request) throws ClientRequestException
	{
		return mVM.answer(request);
	}

	/** Logs the exception and, where there is a request, answers it with an error. */
	public void sendException(Request request, Logger logger, String where, Throwable ex)
	{
		logger.error("{}: {}", where, ex.toString());
		logger.debug(where, ex);
		if (null != request)
		{
			request.respondWithError(JavaProxyClass.ERROR_EXCEPTION, where + ": " + ex.getMessage());
		}
	}
}
