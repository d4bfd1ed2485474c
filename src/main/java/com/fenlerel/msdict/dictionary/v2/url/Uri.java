package com.fenlerel.msdict.dictionary.v2.url;

/**
 * Resource Indicators, aka Uris, aka Urls.
 * 
 */
public class Uri
{
	protected String _scheme;
	protected String _path;
	protected String _query;
	protected String _fragment;
	
	protected Uri()
	{
	}
	
	public Uri(Uri reference)
	{
		_scheme = reference._scheme;
		_path = reference._path;
		_query = reference._query;
		_fragment = reference._fragment;
	}
	
	/**
	 * Starts from a copy of base, so any part missing from reference keeps the base value. The
	 * fragment is always replaced, and becomes null when reference has no '#'.
	 */
	public static Uri parse(Uri base, String reference)
	{
		Uri uri;
		
		// create object
		if (base == null)
			uri = new Uri();
		else
			uri = new Uri(base);
		
		// parse the fragment
		int pos = reference.indexOf('#');
		if (pos >= 0)
		{
			uri._fragment = reference.substring(pos + 1);
			reference = reference.substring(0, pos);
		}
		else
		{
			uri._fragment = null;
		}
		
		// Example: "#top" against base "a:/x?q" gives "a:/x?q#top".
		if (reference.length() == 0)
			return uri;
		
		// parse the scheme
		char scheme = reference.charAt(0);
		boolean schemeFound = false;
		// A scheme starts with an ASCII letter, then uses letters, digits, '+', '-' or '.' until
		// ':'. Any other character means there is no scheme, so "a/b:c" is read as a path.
		if (Character.isLetter(scheme) && scheme < 128)
		{
			for (pos = 1; pos < reference.length(); pos++)
			{
				char symbol = reference.charAt(pos);
				if (symbol == ':')
				{
					uri._scheme = reference.substring(0, pos);
					schemeFound = true;
					uri._path = null;
					uri._query = null;
					break;
				}
				else if ((symbol >= 128 || 
						!Character.isLetterOrDigit(symbol)) && 
						symbol != '+' && symbol != '-' && symbol != '.')
				{
					break;
				}
			}
		}

		// parse the path
		String path = reference;
		if (schemeFound)
		{
			// Skips the ':'.
			pos++;
			path = reference.substring(pos);
			if (path.length() == 0)
			{
				// -- path and query were set to "null" when scheme found
				return uri;
			}
		}
		
		// Example: "mailto:x?y" keeps "x?y" as the whole path, and the query stays null.
		if (schemeFound && path.charAt(0) != '/')
		{
			// It's an opaque path.
			uri._path = path;
		}
		else
		{
			// it's either a relative path, or a path with a leading slash. 

			// parse the query
			pos = path.indexOf('?');
			if (pos >= 0)
			{
				uri._query = path.substring(pos + 1);
				path = path.substring(0, pos);
			}
			else
			{
				uri._query = null;
			}
			
			// -- handle the path; an empty path keeps the one cloned from base
			if (path.length() > 0)
			{
				uri._path = path;
			}
		}
		
		return uri;
	}
	
	public static Uri parse(String reference)
	{
		return parse(null, reference);
	}

	public String getFragment()
	{
		return _fragment;
	}

	public String getPath()
	{
		return _path;
	}

	public String getQuery()
	{
		return _query;
	}

	public String getScheme()
	{
		return _scheme;
	}
	
	/**
	 * Empty or null parts are left out. No "//" is ever inserted after the scheme.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		if (_scheme != null && _scheme.length() > 0)
		{
			buffer.append(_scheme);
			buffer.append(":");
		}
		
		if (_path != null && _path.length() > 0)
			buffer.append(_path);
		
		if (_query != null && _query.length() > 0)
		{
			buffer.append('?');
			buffer.append(_query);
		}
		
		if (_fragment != null && _fragment.length() > 0)
		{
			buffer.append('#');
			buffer.append(_fragment);
		}
		
		return buffer.toString();
	}
}
