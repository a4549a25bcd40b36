/*
 * Stand-in for the engine's WLP wire library (see README.md): a byte-sized number.
 */
package com.qualabex.wlp;

public final class Octet
{
	private final byte mValue;

	private Octet(int value)
	{
		mValue = (byte) value;
	}

	public static Octet valueOf(int value)
	{
		return new Octet(value);
	}

	public int intValue()
	{
		return mValue & 0xFF;
	}
}
