package com.fenlerel.debug;

/**
 * Debug assertions. They are checked only after Init(true).
 */
public class DebugUtils
{
	private static boolean _enabled = false;

	public static void Init(boolean enabled)
	{
		_enabled = enabled;
	}

	public static void Assert(boolean condition)
	{
		if (_enabled && !condition)
			throw new AssertionError();
	}
}
