package com.fenlerel.asnView;

import java.util.HashMap;

/**
 * A node of a document tree. Types: 1 text, 7 index entry, 10 whitespace, 11 line break,
 * 13 image; a node that only holds others has a type of its own.
 */
public class MSVDocumentNode
{
	private int _type;
	private String _text;
	private MSVStyle _style;
	private MSVDocumentNode _parent;
	private MSVDocumentNode _firstChild;
	private MSVDocumentNode _lastChild;
	private MSVDocumentNode _nextSibling;
	private HashMap<Integer, String> _attributes = new HashMap<Integer, String>();

	public MSVDocumentNode(int type, String text, MSVStyle style)
	{
		_type = type;
		_text = text;
		_style = style;
	}

	/**
	 * Adds child as the last child of this node and returns it.
	 */
	public MSVDocumentNode AppendChild(MSVDocumentNode child)
	{
		child._parent = this;

		if (_lastChild == null)
			_firstChild = child;
		else
			_lastChild._nextSibling = child;

		_lastChild = child;
		return child;
	}

	public String Attribute(int id)
	{
		return _attributes.get(id);
	}

	public void SetAttribute(int id, String value)
	{
		_attributes.put(id, value);
	}

	/**
	 * Text gives its length, a line break 1, a node that only holds others 0.
	 */
	public int ContentLength()
	{
		if (_text != null)
			return _text.length();

		return _type == 11 ? 1 : 0;
	}

	/**
	 * Adds to style the properties in mask that it lacks, taking each from this node or the
	 * nearest ancestor that has it.
	 */
	public void GetMergedStyle(MSVStyle style, int mask)
	{
		for (MSVDocumentNode n = this; n != null; n = n._parent)
		{
			MSVStyle s = n._style;
			if (s == null)
				continue;

			int take = mask & s.mask & ~style.mask;

			if ((take & 0x20) != 0)
				style.verticalAlign = s.verticalAlign;

			if ((take & 0x40) != 0)
				style.fontStyle = s.fontStyle;

			if ((take & 0x80) != 0)
				style.fontTypeface = s.fontTypeface;

			style.mask |= take;
		}
	}

	public MSVStyle GetStyle()
	{
		return _style;
	}

	public MSVDocumentNode NextSibling()
	{
		return _nextSibling;
	}

	/**
	 * The next node in document order: the first child, else the next sibling of this node or
	 * of its nearest ancestor that has one.
	 */
	public MSVDocumentNode NextInFlow()
	{
		if (_firstChild != null)
			return _firstChild;

		for (MSVDocumentNode n = this; n != null; n = n._parent)
		{
			if (n._nextSibling != null)
				return n._nextSibling;
		}

		return null;
	}

	public MSVDocumentNode Parent()
	{
		return _parent;
	}

	public String Text()
	{
		return _text;
	}

	public int Type()
	{
		return _type;
	}

	public String toString()
	{
		return _text;
	}
}
