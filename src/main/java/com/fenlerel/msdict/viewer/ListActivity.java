package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import java.io.InputStream;

/**
 * The main screen: the phrases of the open dictionary and the article last viewed. Started with
 * a VIEW intent, it shows the article of the intent's dictionary URL.
 */
public class ListActivity extends DictionaryActivity implements MSDictApp.Callback
{
	private ArrayAdapter<String> _phrases;
	private TextView _article;
	// the URL last executed, run again when the callback comes back
	private String _lastUrl = null;

	void exec(String url)
	{
		_lastUrl = url;
		MSDictApp.getEngine().exec(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		_article = (TextView) findViewById(R.id.article);
		_phrases = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(_phrases);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				exec(MSDictApp.getEngine().getDictionaryId() + "?idx=" + position);
			}
		});

		MSDictApp.setCurrentCallback(this);

		MSDictEngine engine = MSDictApp.getEngine();
		Intent intent = getIntent();

		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
		{
			exec(intent.getDataString());
		}
		else if (!engine.hasOpenDictionary())
		{
			// open the first dictionary
			DictDescriptor[] dictionaries = engine.getDictionaries();

			if (dictionaries != null && dictionaries.length > 0)
				exec(dictionaries[0].getId());
		}

		listUpdated();
	}

	@Override
	protected void onPause()
	{
		MSDictApp.setCurrentCallback(null);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MSDictApp.setCurrentCallback(this);
	}

	public void handleError(Throwable e)
	{
		_article.setText(e instanceof TDictException ? MSDictApp.getTDictExceptionText((TDictException) e) : e.toString());
	}

	/**
	 * Takes the callback back from whoever borrowed it and runs the last URL again.
	 */
	public void canResubmitOperation()
	{
		MSDictApp.setCurrentCallback(this);

		if (_lastUrl != null)
			exec(_lastUrl);
	}

	public void dictionaryChanged()
	{
	}

	public void documentNotFound(String docId)
	{
		_article.setText(R.string.word_not_found);
	}

	public void imageLoaded(String href, InputStream imageData)
	{
	}

	public void listUpdated()
	{
		MSDictEngine engine = MSDictApp.getEngine();

		_phrases.clear();
		for (int i = 0; i < engine.phraseCount(); i++)
			_phrases.add(engine.getPhraseText(i));
	}

	public void loadDocument(String docId, MSVDocumentNode article, String landingPage)
	{
		_article.setText(SearchSugguestionsProvider.Sugguestions.extractText(article));

		// the article goes to the end of the history
		AndroidHistory history = MSDictApp.readHistory();
		history.remove(docId);
		history.add(docId);
		MSDictApp.writeHistory(history);
	}

	public void networkOperationFinnished()
	{
	}

	public void networkOperationStarted()
	{
	}

	public void operationCompleted()
	{
	}

	public void scrollList(int where)
	{
	}

	public void setSearchText(String text)
	{
	}
}
