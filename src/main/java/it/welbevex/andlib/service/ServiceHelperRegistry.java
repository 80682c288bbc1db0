package it.welbevex.andlib.service;

import android.net.Uri;

import it.welbevex.andlib.service.ServiceHelper.ServiceHelperListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * La classe che mantiene il registro delle operazioni in esecuzione con il
 * request id, l'uri della richiesta e i listener da notificare. The helper's calls and the
 * results arriving on binder threads use it at once, so every method holds its lock.
 */
class ServiceHelperRegistry {

	/** Mappa degli Uri con il relativo request id */
	private Map<Uri, Integer> uriRequestMap = new HashMap<Uri, Integer>();

	/** Mappa dei request id con il relativo Uri */
	private Map<Integer, Uri> requestUriMap = new HashMap<Integer, Uri>();

	/** Mappa dei listener per ogni request id */
	private Map<Integer, List<ServiceHelperListener>> requestListenerMap = new HashMap<Integer, List<ServiceHelperListener>>();

	/** Registra l'Uri di un'operazione */
	public synchronized void addUriToOperation(int requestId, Uri uri) {
		// The two Uri maps are kept as mirrors. A second id for the same Uri replaces the first in
		// uriRequestMap, while requestUriMap keeps both.
		uriRequestMap.put(uri, requestId);
		requestUriMap.put(requestId, uri);
	}

	/** Aggiunge un listener all'operazione */
	public synchronized void addListenerToOperation(int requestId,
			ServiceHelperListener listener) {
		// The listener list is created on the first listener for an id. It is keyed by request id.
		List<ServiceHelperListener> listeners = requestListenerMap.get(requestId);
		if (listeners == null) {
			listeners = new LinkedList<ServiceHelperListener>();
			requestListenerMap.put(requestId, listeners);
		}
		listeners.add(listener);
	}

	/** Identifica se un Uri e relative richiesta sono in corso */
	public synchronized Integer isOperationRunning(Uri uri) {
		// Returns the pending id for the Uri, or null when none is pending.
		return uriRequestMap.get(uri);
	}

	/** Identifica se un Uri e relative richiesta sono in corso */
	public synchronized boolean isOperationRunning(int requestId) {
		// True while the id still has a registered Uri, meaning clear has not run for it.
		return requestUriMap.get(requestId) != null;
	}

	/** Restituisce i listener per una operazione */
	public synchronized List<ServiceHelperListener> getListeners(int requestId) {
		return requestListenerMap.get(requestId);
	}

	/**
	 * Rimuove l'operazione dal registro
	 */
	public synchronized void clear(int requestId) {
		// An unknown id removes nothing from any map. HashMap accepts the null key passed to
		// uriRequestMap.
		Uri uri = requestUriMap.remove(requestId);
		uriRequestMap.remove(uri);
		requestListenerMap.remove(requestId);
	}

}
