/*
 * Stand-in for the engine's Java proxy VM (see README.md): the base of a Java proxy class (JPC),
 * whose methods the host calls by name, and its timings.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JavaProxyClass
{
	/** Error code of an answer where a call failed with an exception. */
	public static final int ERROR_EXCEPTION = 100;
	/** Error code of an answer to a method name that the JPC does not have. */
	public static final int ERROR_NO_SUCH_METHOD = 101;
	/** Error code of an answer to a call whose parameter is missing or of the wrong class. */
	public static final int ERROR_BAD_PARAMETER = 102;

	protected String mClassName;
	protected Logger mLogger;

	private final Map<String, JavaProxyMethod> mMethods = new HashMap<>();
	/** Per key: the count of calls and their total milliseconds. */
	private final Map<String, long[]> mTimings = new TreeMap<>();

	public JavaProxyClass(JavaProxyVM javaProxyVM)
	{
		mLogger = LoggerFactory.getLogger(getClass());
	}

	public Logger getLogger()
	{
		return mLogger;
	}

	protected void insert(String name, JavaProxyMethod method)
	{
		mMethods.put(name, method);
	}

	/** Calls the method that the request names, as the host does, and returns the answer. */
	public Response call(Request request, JavaProxyClientCallbacks callbacks)
	{
		JavaProxyMethod method = mMethods.get(request.getMethod());
		if (null == method)
		{
			return Response.error(ERROR_NO_SUCH_METHOD, "No method '" + request.getMethod() + "' in class '" + mClassName + "'.");
		}
		for (int i = 0; i < method.mSig.length; i++)
		{
			if (i >= request.getParameterCount())
			{
				return Response.error(ERROR_BAD_PARAMETER, request.getMethod() + ": parameter " + i + " is missing.");
			}
			Object value = request.getParameter(i);
			if (null != value && !method.mSig[i].isInstance(value))
			{
				return Response.error(ERROR_BAD_PARAMETER, request.getMethod() + ": parameter " + i + " is not a " + method.mSig[i].getSimpleName() + ".");
			}
		}
		try
		{
			method.execute(this, request, callbacks);
		}
		catch (Throwable ex)
		{
			callbacks.sendException(request, mLogger, request.getMethod(), ex);
		}
		Response response = request.getResponse();
		return null != response ? response : Response.error(ERROR_EXCEPTION, request.getMethod() + " gave no answer.");
	}

	/** Adds a call of that many milliseconds to the key's count and total. */
	public void updateTimings(String key, long millis)
	{
		long[] timing = mTimings.computeIfAbsent(key, k -> new long[2]);
		timing[0]++;
		timing[1] += millis;
	}

	/** Writes a line per key, with its count and total milliseconds, to the logger (the JPC's where null). */
	public void writeTimings(Logger logger)
	{
		Logger log = null != logger ? logger : mLogger;
		log.info("Timings of {}:", mClassName);
		for (Map.Entry<String, long[]> entry : mTimings.entrySet())
		{
			log.info("{}: {} call(s), {} ms", entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
		}
	}
}
