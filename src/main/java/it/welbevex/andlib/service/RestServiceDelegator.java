package it.welbevex.andlib.service;

import android.net.Uri;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import it.welbevex.andlib.utility.LogUtil;

/**
 * La classe che gestisce il meccanismo di registrazione e notifica per i
 * riceventi il messaggio di termine di operazioni
 */
public class RestServiceDelegator {

	/**
	 * Mantiene la lista delle callback che si sono registrate per
	 * ricevere le notifiche dello stato di avanzamento delle operazioni
	 */
	private final RemoteCallbackList<RestCallback> callbacks = new RemoteCallbackList<RestCallback>();

	/** Aggiunge un listener */
	public synchronized void registerCallback(RestCallback callback) {
		callbacks.register(callback);
		LogUtil.d(this, "Added - Callback  ");
	}

	/** Rimuove un listener */
	public synchronized void unRegisterCallback(RestCallback callback) {
		callbacks.unregister(callback);
		LogUtil.d(this, "Removed - Callback  ");
	}

	/** Notifica la terminazione dell'operazione */
	public void notifyOperationComplete(int requestId, Uri result) {
		// beginBroadcast must be paired with finishBroadcast. A RemoteException from one callback
		// is caught, so the remaining callbacks are still notified and the broadcast is closed.
		int numbers = callbacks.beginBroadcast();
		LogUtil.d(this, "Listener to notify for complete operation #"+ numbers);
		for (int i = 0; i < numbers; i++) {
			try {
				callbacks.getBroadcastItem(i).operationCompleted(requestId, result);
			} catch (RemoteException e) {
				e.printStackTrace();
				LogUtil.e(this, "Error notifying completed  " + e.getMessage());
			}
		}
		callbacks.finishBroadcast();
	}

	/** Notifica l'errore dell'operazione */
	public void notifyOperationError(int requestId, String error) {
		// Same pairing as above. An error is broadcast to all callbacks, including those that
		// never asked for this request id.
		int numbers = callbacks.beginBroadcast();
		LogUtil.d(this, "Listener to notify for error #"+ numbers);
		for (int i = 0; i < numbers; i++) {
			try {
				callbacks.getBroadcastItem(i).operationError(requestId, error);
			} catch (RemoteException e) {
				e.printStackTrace();
				LogUtil.e(this, "Error notifying completed  " + e.getMessage());
			}
		}
		callbacks.finishBroadcast();
	}

	/** Elimina la lista dei listener */
	public synchronized void clear() {
		// kill unregisters every callback, and the list refuses any later registration.
		callbacks.kill();
	}
}
