package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.Uri;
import com.fenlerel.msdict.registration.MSDictSerialNumber;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.TDictException;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * Dictionary engine. Each dictionary is a file ID.xml in the cache folder:
 * a dictionary element (name, product, site, optional toc) holding entry elements (phrase), whose
 * markup (b, i, sub, sup, br) is the article. exec runs a URL, ID or ID?QUERY, and makes all of
 * its callbacks before it returns.
 */
public class MSDictEngine
{
	// node types of the documents built here
	static final int NODE_ELEMENT = 0;
	static final int NODE_TEXT = 1;
	static final int NODE_INDEX_ENTRY = 7;
	static final int NODE_LINE_BREAK = 11;

	static final int OP_ARTICLE = 1;
	static final int OP_KEYWORD_SEARCH = 3;

	/**
	 * A dictionary file's header and, unless only the header was read, its entries.
	 */
	static class Dictionary
	{
		String id;
		String name;
		short productId;
		short siteId;
		boolean toc;
		Vector<String> phrases = new Vector<String>();
		Vector<MSVDocumentNode> articles = new Vector<MSVDocumentNode>();
	}

	private Context _context;
	private MSDEngineCallback _callback;
	private String _cacheFolder = null;
	private Dictionary _dictionary = null;

	public MSDictEngine(Context context, MSDEngineCallback callback)
	{
		_context = context;
		_callback = callback;
	}

	public void closeDictionary()
	{
		_dictionary = null;
	}

	public void exec(String url)
	{
		Uri uri = Uri.parse(url);
		String id = uri.getPath();

		if (_dictionary == null || !_dictionary.id.equals(id))
		{
			try
			{
				_dictionary = read(id, false);
			}
			catch (TDictException e)
			{
				MSDictApp.handleError(e);
				_callback.operationCompleted();
				return;
			}

			// the trial of the dictionary's product starts when it is first opened
			new MSDictSerialNumber(_context).AddProductInfo(_dictionary.productId, _dictionary.siteId, MSDictApp.VIEWER_VERSION);
			_callback.dictionaryChanged();
			_callback.listUpdated();
		}

		if (uri.getQuery() != null)
		{
			HashMap<String, String> query = parseQuery(uri.getQuery());
			int op = query.containsKey("op") ? Integer.parseInt(query.get("op")) : OP_ARTICLE;

			if (op == OP_ARTICLE)
			{
				String idx = query.get("idx");
				int index = idx != null ? Integer.parseInt(idx) : -1;

				if (index >= 0 && index < phraseCount())
					_callback.loadDocument(url, _dictionary.articles.elementAt(index), url);
				else
					_callback.documentNotFound(url);
			}
			else if (op == OP_KEYWORD_SEARCH)
			{
				String text = query.get("text");

				_callback.setSearchText(text);
				_callback.loadDocument(url, keywordSearch(text), text);
			}
		}

		_callback.operationCompleted();
	}

	public String getCacheFolder()
	{
		return _cacheFolder;
	}

	/**
	 * The dictionaries in the cache folder, ordered by id, or null where it can't be listed.
	 */
	public DictDescriptor[] getDictionaries()
	{
		String[] files = _cacheFolder != null ? new File(_cacheFolder).list() : null;

		if (files == null)
			return null;

		Vector<String> ids = new Vector<String>();
		for (String file : files)
		{
			if (file.endsWith(".xml"))
				ids.add(file.substring(0, file.length() - 4));
		}

		Collections.sort(ids);

		Vector<DictDescriptor> dictionaries = new Vector<DictDescriptor>();
		for (String id : ids)
		{
			try
			{
				dictionaries.add(new DictDescriptor(id, read(id, true).name));
			}
			catch (TDictException e)
			{
				// not a dictionary that can be read
			}
		}

		return dictionaries.toArray(new DictDescriptor[dictionaries.size()]);
	}

	public short getDictProductId()
	{
		return _dictionary.productId;
	}

	public short getDictSiteId()
	{
		return _dictionary.siteId;
	}

	public String getDictionaryId()
	{
		return _dictionary != null ? _dictionary.id : null;
	}

	public String getName()
	{
		return _dictionary.name;
	}

	public String getPhraseText(int pos)
	{
		return pos >= 0 && pos < phraseCount() ? _dictionary.phrases.elementAt(pos) : null;
	}

	public boolean hasOpenDictionary()
	{
		return _dictionary != null;
	}

	// -- nothing is downloaded, so nothing is ever being cached
	public boolean isCaching()
	{
		return false;
	}

	public int phraseCount()
	{
		return _dictionary != null ? _dictionary.phrases.size() : 0;
	}

	public void setCacheFolder(String path)
	{
		_cacheFolder = path;
	}

	/**
	 * 0 a ".Mobile Systems" folder on external storage, 1 the app's internal files folder.
	 */
	public void setCacheFolder(int location)
	{
		File folder = location == 0 ? new File(Environment.getExternalStorageDirectory(), ".Mobile Systems") : _context.getFilesDir();

		setCacheFolder(folder.getPath());
	}

	public boolean supportsTOC()
	{
		return _dictionary.toc;
	}

	/**
	 * A document with one row for each phrase that contains text, ignoring case. The row holds an
	 * index entry linking to the phrase's article, and the entry holds the phrase.
	 */
	private MSVDocumentNode keywordSearch(String text)
	{
		MSVDocumentNode root = new MSVDocumentNode(NODE_ELEMENT, null, null);
		String keyword = text.toLowerCase();

		for (int i = 0; i < phraseCount(); i++)
		{
			String phrase = getPhraseText(i);

			if (phrase.toLowerCase().contains(keyword))
			{
				MSVDocumentNode row = root.AppendChild(new MSVDocumentNode(NODE_ELEMENT, null, null));
				MSVDocumentNode entry = row.AppendChild(new MSVDocumentNode(NODE_INDEX_ENTRY, null, null));

				entry.SetAttribute(1, "?idx=" + i);
				entry.AppendChild(new MSVDocumentNode(NODE_TEXT, phrase, null));
			}
		}

		return root;
	}

	private static HashMap<String, String> parseQuery(String query)
	{
		HashMap<String, String> values = new HashMap<String, String>();

		for (String pair : query.split("&"))
		{
			int pos = pair.indexOf('=');

			if (pos >= 0)
			{
				try
				{
					values.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					throw new RuntimeException(e);
				}
			}
		}

		return values;
	}

	/**
	 * Reads the dictionary file of id, all of it or only its header.
	 * @throws TDictException (2) for an unknown id or a file that can't be read
	 */
	private Dictionary read(String id, boolean headerOnly) throws TDictException
	{
		Dictionary dictionary = new Dictionary();
		FileInputStream in = null;

		try
		{
			in = new FileInputStream(new File(_cacheFolder, id + ".xml"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "dictionary");

			dictionary.id = id;
			dictionary.name = parser.getAttributeValue(null, "name");
			dictionary.productId = Short.parseShort(parser.getAttributeValue(null, "product"));
			dictionary.siteId = Short.parseShort(parser.getAttributeValue(null, "site"));
			dictionary.toc = "true".equals(parser.getAttributeValue(null, "toc"));

			if (headerOnly)
				return dictionary;

			// the node that the markup goes into, null outside an entry
			MSVDocumentNode node = null;

			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG && parser.getName().equals("entry"))
				{
					dictionary.phrases.add(parser.getAttributeValue(null, "phrase"));
					node = new MSVDocumentNode(NODE_ELEMENT, null, null);
					dictionary.articles.add(node);
				}
				else if (event == XmlPullParser.START_TAG && node != null)
				{
					String tag = parser.getName();
					node = node.AppendChild(new MSVDocumentNode(tag.equals("br") ? NODE_LINE_BREAK : NODE_ELEMENT, null, getStyle(tag)));
				}
				else if (event == XmlPullParser.END_TAG && node != null)
				{
					// an entry's root has no parent, so its end leaves node null
					node = node.Parent();
				}
				else if (event == XmlPullParser.TEXT && node != null)
				{
					node.AppendChild(new MSVDocumentNode(NODE_TEXT, parser.getText(), null));
				}
			}
		}
		catch (Exception e)
		{
			throw new TDictException(2);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
				// ignore
			}
		}

		return dictionary;
	}

	/**
	 * The style of a markup tag: b and i set the font style, sub and sup the vertical alignment.
	 */
	private static MSVStyle getStyle(String tag)
	{
		MSVStyle style = new MSVStyle();

		if (tag.equals("b") || tag.equals("i"))
		{
			style.mask = 0x40;
			style.fontStyle = tag.equals("b") ? 2 : 4;
		}
		else if (tag.equals("sub") || tag.equals("sup"))
		{
			style.mask = 0x20;
			style.verticalAlign = tag.equals("sub") ? 1 : 2;
		}

		return style;
	}
}
