/*
 * Holds a dictionary's id and display name, both set at construction and only read afterwards.
 */
package com.fenlerel.msdict.viewer;

/**
 * A dictionary's id and name.
 */
public class DictDescriptor
{
	private String _id;
	private String _name;

	public DictDescriptor(String id, String name)
	{
		_id = id;
		_name = name;
	}

	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}
}
