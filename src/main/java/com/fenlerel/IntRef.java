package com.fenlerel;

/**
 * A mutable int, for methods that hand back more than one value.
 */
public class IntRef
{
	public int value;
}
