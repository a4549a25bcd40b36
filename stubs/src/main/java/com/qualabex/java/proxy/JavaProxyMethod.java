/*
 * Stand-in for the engine's Java proxy VM (see README.md): a method that the host calls by name.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;

public abstract class JavaProxyMethod
{
	/** The classes of the parameters that the method reads, in order. */
	protected Class<?>[] mSig = new Class<?>[0];

	public abstract void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks);
}
