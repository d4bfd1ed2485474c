package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.widget.RemoteViews;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

/**
 * Home screen widget that shows a preview of a random article. The work is done in UpdateService
 * because the engine answers asynchronously through callbacks.
 */
public class FeaturedWordsWidget extends AppWidgetProvider {
	/**
	 * Preview cap in characters. Both passes in loadDocument stop only after exceeding it, so the
	 * text can run past 200 by up to the last node's length.
	 */
	static final int MAX_PREVIEW_LENGTH = 200;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // perform the update in a service
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * While it runs, this service is the app's current callback. It opens a random dictionary,
     * loads a random article from it, and then hands control back to the callback it displaced.
     */
    public static class UpdateService extends Service implements MSDictApp.Callback {
        static final int VA_BASELINE = 0;
        static final int VA_SUBSCRIPT = 2;
        static final int VA_SUPERSCRIPT = 1;

        Handler _handler = new Handler();
        MSDictApp.Callback _oldCallback = null;
        /**
         * True from opening a dictionary until that open's operationCompleted. It tells
         * operationCompleted to load a word next instead of finishing.
         */
        boolean _selectingDictionary = false; 
    	String _lastOpenDictionaryId = null;

        /*
         * (non-Javadoc)
         * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#handleError(java.lang.Throwable)
         */
        public void handleError(Throwable t) {
        	// show simple error message on widget
        	String msgError = MSDictApp.getApp().getString(R.string.msg_widget_error);
        	SpannableString s = new SpannableString(msgError);
        	
        	updateContent(s, null);
        }

        /*
         * (non-Javadoc)
         * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#canResubmitOperation()
         */
        public void canResubmitOperation() {
            // retry the operation
            selectDictionary();
        }

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#dictionaryChanged()
		 */
		public void dictionaryChanged() {
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#documentNotFound(java.lang.String)
		 */
		public void documentNotFound(String docId) {
		}

		/*
		 * (non-Javadoc)
		 * @see com.fenlerel.asnView.MSVDocCallback#imageLoaded(java.lang.String, java.io.InputStream)
		 */
		public void imageLoaded(String href, InputStream imageData) {
		}

		/*
		 * (non-Javadoc)
		 * @see com.fenlerel.asnView.MSVDocCallback#listUpdated()
		 */
		public void listUpdated() {
		}

		// returns the vertical alignment of the node, inherited from its parents
		static int getVAlign(MSVDocumentNode node) {
			// Walks from the node up to the root, and the first ancestor whose style has the bit
			// set decides. verticalAlign 1 gives VA_SUBSCRIPT and 2 gives VA_SUPERSCRIPT; any
			// other value lets the walk continue.
			while (node != null) {
				MSVStyle style = node.GetStyle();
				
				if (style != null && (style.mask & 0x20) != 0) {
					if (style.verticalAlign == 1)
						return VA_SUBSCRIPT;
					else if (style.verticalAlign == 2)
						return VA_SUPERSCRIPT;
				}
				
				node = node.Parent();
			}
			
			return VA_BASELINE;
		}

		/*
		 * (non-Javadoc)
		 * @see com.fenlerel.asnView.MSVDocCallback#loadDocument(java.lang.String, com.fenlerel.asnView.MSVDocumentNode, java.lang.String)
		 */
		public void loadDocument(String docId, MSVDocumentNode node, String landingPage) {
			// extract the text for the FeaturedWord, so we can fill the widget
			StringBuffer txt = new StringBuffer();
			MSVStyle style = new MSVStyle();
			
			// append up to MAX_PREVIEW_LENGTH characters to txt
			for (MSVDocumentNode n = node; n != null; n = n.NextInFlow()) {
                // First pass builds the plain text. Type 1 nodes contribute their text, and any
                // other node with content contributes one newline.
                if (n.Type() == 1) {
                	style.Empty();
                	n.GetMergedStyle(style, 128);

                	txt.append(n.Text());
                } else {
                	if (n.ContentLength() > 0)
                		txt.append('\n');               	
                }
                
                if (txt.length() > MAX_PREVIEW_LENGTH)
                	break;
			}
			
			// now create the SpannableString and 
			SpannableString s = new SpannableString(txt.toString());
			// add additional formatting to the text content
			int pos = 0;
			// This pass must count characters exactly like the first (ContentLength per type 1
			// node, one per other non-empty node, same stop rule), or pos won't index into s.
			// Example: nodes of 150 and 80 give a 230-character string with spans 0-150 and
			// 150-230.
			for (MSVDocumentNode n = node; n != null; n = n.NextInFlow()) {
                if (n.Type() == 1) {
                	style.Empty();
                	n.GetMergedStyle(style, 4160);
                	
                	if ((style.fontStyle & 2) != 0)
                		s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), pos, pos + n.ContentLength(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                	if ((style.fontStyle & 4) != 0)
                		s.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), pos, pos + n.ContentLength(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                	switch (getVAlign(n)) {
                	case VA_SUPERSCRIPT:
                		s.setSpan(new SuperscriptSpan(), pos, pos + n.ContentLength(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                		break;
                	
                	case VA_SUBSCRIPT:
                		s.setSpan(new SubscriptSpan(), pos, pos + n.ContentLength(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                		break;
                	}

                	pos += n.ContentLength();
                } else {
                	if (n.ContentLength() > 0)
                		++pos;
                }
                
                if (pos > MAX_PREVIEW_LENGTH)
                	break;
			}
			
			String word;
			
			// the licensemanager is only used to determine if the app is registered or not
			LicenseManager mgr = new LicenseManager(MSDictApp.getApp());
			
			mgr.load();
			
			short productId = MSDictApp.getEngine().getDictProductId();
									
			short siteId = MSDictApp.getEngine().getDictSiteId();
			
			// if the app is not registered and there are no more days of trial left,
			// don't build an Intent to follow the landing page.
			if (mgr.isRegistered(productId, siteId) || mgr.getValidityPeriod(productId, siteId) > 0) {
				word = landingPage;
			} else {
				word = null;
			}
			
        	updateContent(s, word);
		}

        public void loadRandomWord(String dictionaryId, int phraseCount) {
            // load a random word
            int index = (int)Math.floor(Math.random() * phraseCount);
            QueryBuilder qb = new QueryBuilder();

            qb.setIndex(index);
            qb.setArticleType((byte) 0);
            qb.setOperation((byte) 1);

            // set this service as the current callback and remember
            // the previous callback
            MSDictApp.Callback oldCallback = MSDictApp.setCurrentCallback(this);

            // Never remember ourselves as the old callback. Otherwise operationCompleted would
            // call our own canResubmitOperation and start a new selection endlessly.
            if (!this.equals(oldCallback))
                this._oldCallback = oldCallback;

            // Cleared so the operationCompleted for this word load finishes the service instead of
            // loading another word.
            _selectingDictionary = false;
            // asynchronously load the word
            MSDictApp.getEngine().exec(dictionaryId + "?" + qb.toString());
        }
    	
		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#networkOperationFinnished()
		 */
		public void networkOperationFinnished() {
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#networkOperationStarted()
		 */
		public void networkOperationStarted() {
			String msgLoading = MSDictApp.getApp().getString(R.string.msg_loading);
			SpannableString s = new SpannableString(msgLoading);
			
			updateContent(s, null);
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#operationCompleted()
		 */
		public void operationCompleted() {
            // Reached twice when a dictionary has to be opened: first after the open (flag set),
            // then after the word load.
            if (_selectingDictionary) {
                _selectingDictionary = false;
                
                MSDictEngine engine = MSDictApp.getEngine();
                
                if (engine.hasOpenDictionary()) {
                	// show a random word
                    class LoadRandomWord implements Runnable {
                    	String _id;
                    	int _count;
                    	
                    	LoadRandomWord(String id, int count) {
                    		_id = id;
                    		_count = count;
                    	}
                    	
                        public void run() {
                        	loadRandomWord(_id, _count);
                        }
                    }

                    // after dictionary loading is complete, call loadRandomWord in a
                    // separate task
                    _handler.post(new LoadRandomWord(engine.getDictionaryId(), engine.phraseCount()));
                    // Returns without clearing the current callback, so the word load still
                    // reports back to this service.
                    return;
                }
            }

            // we're done
            MSDictApp.setCurrentCallback(null);

            // Let the displaced callback retry its work. It is cleared so it is notified only
            // once.
            if (_oldCallback != null) {
                _oldCallback.canResubmitOperation();
                _oldCallback = null;
            }

            // shut down the service
            Runnable stopSelf = new Runnable() {
                public void run() {
                	stopSelf();
                }
            };

            // Posted so the service stops after this callback has returned.
            _handler.post(stopSelf);
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#scrollList(int)
		 */
		public void scrollList(int where) {
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.engine.MSDEngineCallback#setSearchText(java.lang.String)
		 */
		public void setSearchText(String text) {
		}

		public void audioStateLoaded(String word, MSTalkingDictionaryManager.EWordState state) {
		}

		@Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            selectDictionary();
        }
        
        @Override
        public void onDestroy() {
        }
        
        /**
         * Start the random selection logic.
         */
        void selectDictionary() {
        	MSDictEngine engine = MSDictApp.getEngine();
            
            // Make sure a cache folder is set before any dictionary is opened.
            if (engine.getCacheFolder() == null)
            	MSDictApp.setCacheFolder();

        	// with no dictionary, show the error message and stop
        	DictDescriptor[] dictionaries = engine.getDictionaries();
        	if (dictionaries == null || dictionaries.length == 0) {
        		handleError(null);
        		stopSelf();
        		return;
        	}

        	// select a dictionary
        	int index = (int)Math.floor(Math.random() * dictionaries.length);
        	String id = dictionaries[index].getId();
        	
        	// if the dictionary is already open, load a word from it directly,
        	// otherwise open the dictionary with that name first
        	if (engine.getDictionaryId() != null && id.compareTo(engine.getDictionaryId()) == 0) {
        		// The chosen dictionary is already open, so skip opening it and load a word
        		// directly.
        		loadRandomWord(engine.getDictionaryId(), engine.phraseCount());
        	} else {
        		// set this service as the current callback and remember
        		// the previous callback
        		MSDictApp.Callback oldCallback = MSDictApp.setCurrentCallback(this);
        		if (!this.equals(oldCallback))
        			this._oldCallback = oldCallback;
        		
        		// Marks the next operationCompleted as the end of the dictionary open.
        		_selectingDictionary = true;
        		// asynchronously open the dictionary
        		engine.exec(id);
        	}
        }
        
        /**
         * Rebuilds the whole widget on every call. A null wordId makes a tap open ListActivity
         * plainly; otherwise wordId is parsed as a URI and viewed.
         */
        void updateContent(Spannable text, String wordId) {
        	// Build the widget update
        	RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.featured_words_widget);
        	updateViews.setTextViewText(R.id.featured_word, text);

        	// Create an intent to update the widget manually if 
        	// the user clicks update button
        	Intent intentUpdate = new Intent(this, UpdateService.class);
        	// The update button restarts this service, which picks a new random word.
        	PendingIntent pendingIntentUpdate = PendingIntent.getService(this, 0, intentUpdate, 0);
        	updateViews.setOnClickPendingIntent(R.id.button_update, pendingIntentUpdate);

        	// Create an intent to launch MSDict or view the referenced word if 
        	// the user clicks the word art
        	Intent intentWord = 
        		wordId != null ? 
        		new Intent(Intent.ACTION_VIEW, Uri.parse(wordId), getApplicationContext(), ListActivity.class) : 
        		new Intent(getApplicationContext(), ListActivity.class);
            PendingIntent pendingIntentWord = PendingIntent.getActivity(this, 0, intentWord, 0);
            updateViews.setOnClickPendingIntent(R.id.featured_word, pendingIntentWord);

            // Push update for this widget to the home screen
        	ComponentName thisWidget = new ComponentName(this, FeaturedWordsWidget.class);
        	AppWidgetManager manager = AppWidgetManager.getInstance(this);
        	// Updates every instance of this widget, not only the ids passed to onUpdate.
        	manager.updateAppWidget(thisWidget, updateViews);
        }
    }
}
