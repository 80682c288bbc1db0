/*
 * Bridges the platform's AsyncQueryHandler to a listener. The handler runs query, insert, update
 * and delete calls on a worker thread, and each completion override passes token, cookie and
 * result unchanged to the listener. The listener is therefore called on the thread that created
 * the handler.
 */
package it.welbevex.andlib.content;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Esegue le operazioni sul ContentProvider in background e ne notifica l'esito al listener
 */
public class AsyncQueryHandlerSource extends AsyncQueryHandler {

	/** Chi riceve l'esito delle operazioni */
	private AsyncQueryHandlerListener listener;

	public AsyncQueryHandlerSource(ContentResolver contentResolver, AsyncQueryHandlerListener listener) {
		super(contentResolver);
		// The listener is required: a null one fails with a NullPointerException when the first
		// result arrives.
		this.listener = listener;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The cursor is passed on without being closed here, so closing it falls to the listener.
		listener.onQueryComplete(token, cookie, cursor);
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		listener.onInsertComplete(token, cookie, uri);
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		listener.onUpdateComplete(token, cookie, result);
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		listener.onDeleteComplete(token, cookie, result);
	}

	/** Il listener per l'esito delle operazioni */
	public interface AsyncQueryHandlerListener {

		void onQueryComplete(int token, Object cookie, Cursor cursor);

		void onInsertComplete(int token, Object cookie, Uri uri);

		void onUpdateComplete(int token, Object cookie, int result);

		void onDeleteComplete(int token, Object cookie, int result);
	}
}
