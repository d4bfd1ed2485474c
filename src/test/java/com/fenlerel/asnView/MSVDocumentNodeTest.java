/*
 * Builds small node trees by hand and checks how styles merge up the parent chain and how document
 * order and content length come out.
 */
package com.fenlerel.asnView;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The document rules that the widget's preview and the suggestions rest on.
 */
public class MSVDocumentNodeTest
{
	/**
	 * Fills only the three properties these tests use, so fontTypeface stays 0.
	 */
	static MSVStyle style(int mask, int verticalAlign, int fontStyle)
	{
		MSVStyle style = new MSVStyle();
		style.mask = mask;
		style.verticalAlign = verticalAlign;
		style.fontStyle = fontStyle;
		return style;
	}

	@Test
	public void mergedStyleTakesEachPropertyFromTheNearestNodeThatHasIt()
	{
		MSVDocumentNode italicSuper = new MSVDocumentNode(0, null, style(0x60, 2, 4));
		MSVDocumentNode bold = italicSuper.AppendChild(new MSVDocumentNode(0, null, style(0x40, 0, 2)));
		MSVDocumentNode text = bold.AppendChild(new MSVDocumentNode(1, "x", null));

		MSVStyle merged = new MSVStyle();
		// The text node has no style, so the walk reaches bold, which gives fontStyle 2 and sets
		// 0x40. It then reaches italicSuper, where only 0x20 is still missing, so it gives
		// verticalAlign 2 and its italic is skipped.
		text.GetMergedStyle(merged, 0x60);
		assertEquals(0x60, merged.mask);
		assertEquals(2, merged.fontStyle);
		assertEquals(2, merged.verticalAlign);

		// properties outside the mask, or already held, are left alone
		merged.Empty();
		merged.mask = 0x40;
		merged.fontStyle = 4;
		// The mask already holds 0x40, so fontStyle 4 survives, and no node sets 0x80, so nothing
		// is added.
		text.GetMergedStyle(merged, 0x40 | 0x80);
		assertEquals(4, merged.fontStyle);
		assertEquals(0, merged.verticalAlign);
	}

	@Test
	public void flowVisitsChildrenBeforeSiblingsAndCountsContent()
	{
		MSVDocumentNode root = new MSVDocumentNode(0, null, null);
		MSVDocumentNode row = root.AppendChild(new MSVDocumentNode(0, null, null));
		MSVDocumentNode text = row.AppendChild(new MSVDocumentNode(1, "ab", null));
		MSVDocumentNode lineBreak = row.AppendChild(new MSVDocumentNode(11, null, null));
		MSVDocumentNode last = root.AppendChild(new MSVDocumentNode(1, "c", null));

		assertSame(row, root.NextInFlow());
		assertSame(text, row.NextInFlow());
		assertSame(lineBreak, text.NextInFlow());
		assertSame(last, lineBreak.NextInFlow());
		assertNull(last.NextInFlow());

		assertEquals(0, row.ContentLength());
		assertEquals(2, text.ContentLength());
		assertEquals(1, lineBreak.ContentLength());
	}
}
