package com.fenlerel.asnView;

/**
 * Style properties of a document node. A property counts only when its bit is set in mask:
 * 0x20 verticalAlign (1 sub, 2 super), 0x40 fontStyle (2 bold, 4 italic), 0x80 fontTypeface.
 */
public class MSVStyle
{
	public int mask;
	public int verticalAlign;
	public int fontStyle;
	public int fontTypeface;

	public void Empty()
	{
		mask = 0;
		verticalAlign = 0;
		fontStyle = 0;
		fontTypeface = 0;
	}
}
