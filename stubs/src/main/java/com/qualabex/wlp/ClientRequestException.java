/*
 * Stand-in for the engine's WLP wire library (see README.md): a request that cannot be delivered.
 */
package com.qualabex.wlp;

public class ClientRequestException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public ClientRequestException(int errorCode, String message)
	{
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
