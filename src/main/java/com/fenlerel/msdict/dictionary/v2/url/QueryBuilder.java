/*
 * Collects up to four optional query values and prints them in toString as name=value pairs; a
 * negative number or a null text leaves its pair out.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the query of a dictionary URL: idx=N, type=T, op=O and text=T (URL-encoded), each
 * only when set, joined by '&'.
 */
public class QueryBuilder
{
	private int _index = -1;
	private int _articleType = -1;
	private int _operation = -1;
	private String _text = null;

	public void setIndex(int index)
	{
		_index = index;
	}

	public void setArticleType(byte type)
	{
		_articleType = type;
	}

	public void setOperation(byte operation)
	{
		_operation = operation;
	}

	public void setText(String text)
	{
		_text = text;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		if (_index >= 0)
			buffer.append("&idx=").append(_index);

		if (_articleType >= 0)
			buffer.append("&type=").append(_articleType);

		if (_operation >= 0)
			buffer.append("&op=").append(_operation);

		if (_text != null)
		{
			try
			{
				buffer.append("&text=").append(URLEncoder.encode(_text, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
		}

		// Each pair was written with a leading '&', so the first character is cut off: index 0,
		// type 0, op 1 gives idx=0&type=0&op=1, and nothing set gives an empty string.
		return buffer.length() > 0 ? buffer.substring(1) : "";
	}
}
