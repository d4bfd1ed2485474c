/*
 * Checks how Uri.parse splits a string into scheme, path, query and fragment and prints it back,
 * and how a reference resolves against a base.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import static org.junit.Assert.*;

import org.junit.Test;

public class UriTest
{
	@Test
	public void parsesAndPrintsEachPart()
	{
		Uri uri = Uri.parse("msdict:/general?idx=1#top");
		assertEquals("msdict", uri.getScheme());
		assertEquals("/general", uri.getPath());
		assertEquals("idx=1", uri.getQuery());
		assertEquals("top", uri.getFragment());
		assertEquals("msdict:/general?idx=1#top", uri.toString());

		// a dictionary URL has no scheme
		uri = Uri.parse("general?idx=1");
		assertNull(uri.getScheme());
		assertEquals("general", uri.getPath());
		assertEquals("idx=1", uri.getQuery());
	}

	@Test
	public void opaqueAndRelativeReferences()
	{
		Uri opaque = Uri.parse("mailto:x?y");
		// After mailto: the '?' starts no query, and the rest is all path.
		assertEquals("x?y", opaque.getPath());
		assertNull(opaque.getQuery());

		assertEquals("a/b:c", Uri.parse("a/b:c").getPath());

		Uri base = Uri.parse("a:/x?q");
		assertEquals("a:/x?q#top", Uri.parse(base, "#top").toString());
		// A relative path replaces the base's path and drops its query, giving a:y.
		assertEquals("a:y", Uri.parse(base, "y").toString());
	}
}
