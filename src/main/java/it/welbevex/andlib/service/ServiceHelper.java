package it.welbevex.andlib.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import it.welbevex.andlib.net.RestIntent;
import it.welbevex.andlib.utility.LogUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * La classe che serve da helper per Service di tipo Rest
 */
public class ServiceHelper {

	/** Solo una istanza */
	private static ServiceHelper instance;

	/** Il servizio remoto */
	private RestServiceInterface restService;

	/** Fornisce il prossimo request id */
	private AtomicInteger nextRequestId = new AtomicInteger(0);

	/** Il numero di client che sottoscrivono il service */
	private AtomicInteger retainCount = new AtomicInteger(0);

	/** Il registro delle operazioni */
	private ServiceHelperRegistry operationRegistry = new ServiceHelperRegistry();

	/** Il context dell'applicazione */
	private Context context;

	/** La connessione al service */
	private ServiceConnection serviceConnection;

	/**
	 * Il costruttore
	 */
	public ServiceHelper(Context context) {
		super();
		this.context = context;
	}

	/** L'istanza */
	public static final ServiceHelper getInstance(Activity activity) {
		// Only the application context is kept, so the helper holds no reference to the activity
		// that first requested it.
		if (instance == null) {
			instance = new ServiceHelper(activity.getApplicationContext());
		}
		return instance;
	}

	/** Viene chiamato per la prima volta e avvia la sottoscrizione al service */
	public void retain() {
		// Only the first retain binds. Later calls just count up, and every retain must be matched
		// by exactly one release.
		if (retainCount.addAndGet(1) == 1) {
			Intent intent = new Intent("it.welbevex.andlib.net.action.REST_ACTION");
			// The caller's own package serves the action: a current platform binds no service
			// intent that names neither a package nor a component.
			intent.setPackage(context.getPackageName());
			serviceConnection = new MyServiceConnection();
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/** Rilascia la sottoscrizione e all'ultimo rilascio si scollega dal service */
	public void release() {
		// The last release unregisters the callback while the service is still connected, then
		// unbinds. Pending operations are dropped with the registry: their results can no longer
		// reach this helper, so later requests on their Uris must not join them.
		if (retainCount.addAndGet(-1) == 0) {
			synchronized (this) {
				operationRegistry = new ServiceHelperRegistry();
			}
			try {
				if (restService!=null) {
					restService.unRegisterCallback(callback);
					LogUtil.d(this, "Callback unregistered ");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Eseguiamo l'unbind
			context.unbindService(serviceConnection);

		}
	}

	/** L'operazione di inserimento di una risorsa */
	public synchronized int insert(Parcelable resource, Uri uri, ServiceHelperListener listener) {
		int requestId;
		// Pending operations are matched by Uri only. An insert on a Uri with any pending request
		// joins that request and sends no new intent.
		Integer reId = operationRegistry.isOperationRunning(uri);
		if (reId!=null) {
			requestId = reId;
			operationRegistry.addListenerToOperation(requestId, listener);
		} else {
			// Ids start at 1 because the counter starts at 0 and is incremented first, so they
			// always pass the service's requestId >= 0 check.
			requestId = nextRequestId.addAndGet(1);
			// The listener and Uri are registered before startService, so a result arriving
			// through the callback can find them.
			operationRegistry.addListenerToOperation(requestId, listener);
			operationRegistry.addUriToOperation(requestId, uri);
			// Costruiamo l'intent
			Intent insertIntent = RestIntent.Builder.createInsertIntent(requestId, uri, resource);
			insertIntent.setPackage(context.getPackageName());
			context.startService(insertIntent);
		}
		return requestId;
	}

	/** Aggiorna la risorsa */
	public synchronized int update(Parcelable resource, Uri uri, ServiceHelperListener listener) {
		int requestId;
		Integer reId = operationRegistry.isOperationRunning(uri);
		if (reId!=null) {
			requestId = reId;
			operationRegistry.addListenerToOperation(requestId, listener);
		} else {
			requestId = nextRequestId.addAndGet(1);
			operationRegistry.addListenerToOperation(requestId, listener);
			operationRegistry.addUriToOperation(requestId, uri);
			// Costruiamo l'intent
			Intent updateIntent = RestIntent.Builder.createUpdateIntent(requestId, uri, resource);
			updateIntent.setPackage(context.getPackageName());
			context.startService(updateIntent);
		}
		return requestId;
	}

	/** Restituisce una lista di risorsa */
	public synchronized int list(Uri uri, ServiceHelperListener listener) {
		int requestId;
		Integer reId = operationRegistry.isOperationRunning(uri);
		if (reId!=null) {
			requestId = reId;
			operationRegistry.addListenerToOperation(requestId, listener);
		} else {
			requestId = nextRequestId.addAndGet(1);
			operationRegistry.addListenerToOperation(requestId, listener);
			operationRegistry.addUriToOperation(requestId, uri);
			// Costruiamo l'intent
			Intent listIntent = RestIntent.Builder.createListIntent(requestId, uri);
			listIntent.setPackage(context.getPackageName());
			context.startService(listIntent);
		}
		return requestId;
	}

	/** Restituisce la risorsa */
	public synchronized int get(Uri uri, ServiceHelperListener listener) {
		int requestId;
		Integer reId = operationRegistry.isOperationRunning(uri);
		if (reId!=null) {
			requestId = reId;
			operationRegistry.addListenerToOperation(requestId, listener);
		} else {
			requestId = nextRequestId.addAndGet(1);
			operationRegistry.addListenerToOperation(requestId, listener);
			operationRegistry.addUriToOperation(requestId, uri);
			// Costruiamo l'intent
			Intent getIntent = RestIntent.Builder.createGetIntent(requestId, uri);
			getIntent.setPackage(context.getPackageName());
			context.startService(getIntent);
		}
		return requestId;
	}

	/** Elimina la risorsa */
	public synchronized int delete(Uri uri, ServiceHelperListener listener) {
		int requestId;
		Integer reId = operationRegistry.isOperationRunning(uri);
		if (reId!=null) {
			requestId = reId;
			operationRegistry.addListenerToOperation(requestId, listener);
		} else {
			requestId = nextRequestId.addAndGet(1);
			operationRegistry.addListenerToOperation(requestId, listener);
			operationRegistry.addUriToOperation(requestId, uri);
			// Costruiamo l'intent
			Intent deleteIntent = RestIntent.Builder.createDeleteIntent(requestId, uri);
			deleteIntent.setPackage(context.getPackageName());
			context.startService(deleteIntent);
		}
		return requestId;
	}

	/**
	 * Il metodo che permette di aggiunger un listener a una operazione gia in
	 * esecuzione
	 */
	public boolean registerForRequestId(int requestId, ServiceHelperListener listener) {
		// Returns false when no pending operation has this id. Otherwise the listener is appended
		// to the registry's own list.
		synchronized (operationRegistry) {
            boolean isRegistered = false;
            if (operationRegistry.isOperationRunning(requestId)) {
                List<ServiceHelperListener> listeners = operationRegistry
                        .getListeners(requestId);
                listeners.add(listener);
                isRegistered = true;
            }
            return isRegistered;
        }
	}

	/** Il listener ceh gestisce il service */
	RestCallback.Stub callback = new RestCallback.Stub() {

		@Override
		public void operationCompleted(int requestId, Uri result)
				throws RemoteException {
			// Results for ids this helper does not know are ignored. That includes results from
			// other clients, because the service broadcasts to every callback.
			List<ServiceHelperListener> listeners = operationRegistry
					.getListeners(requestId);
			if (listeners != null) {
				// The entry is removed before the listeners run, so a listener that starts a
				// request on the same Uri gets a new operation. The list fetched above is still
				// iterated. It runs under the helper's lock, so a request joining the entry on the
				// main thread is either in the list or starts a new operation.
				synchronized (ServiceHelper.this) {
					operationRegistry.clear(requestId);
				}
				for (ServiceHelperListener listener : listeners) {
					listener.onResult(requestId, result);
				}
			}
		}

		@Override
		public void operationError(int requestId, String message)
				throws RemoteException {
			List<ServiceHelperListener> listeners = operationRegistry
					.getListeners(requestId);
			if (listeners != null) {
				// Same as for results: the entry is cleared before notifying, and unknown ids are
				// dropped.
				synchronized (ServiceHelper.this) {
					operationRegistry.clear(requestId);
				}
				for (ServiceHelperListener listener : listeners) {
					listener.onError(requestId, message);
				}
			}
		}
	};

	/** L'interfaccia che un listener deve implementare */
	public interface ServiceHelperListener {

		/** Quando l'opeazione ha avuto successo */
		public void onResult(int requestId, Uri result);

		/** Quando l'opeazione ha avuto un errore */
		public void onError(int requestId, String message);
	}


	/**
	 * La classe che gestisce la connessione al service
	 */
	private class MyServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder service) {
			LogUtil.d(this, "RestService successfull connected " + service);
			// The callback is registered as soon as the connection exists. Results broadcast
			// before this point do not reach this helper.
			restService = RestServiceInterface.Stub.asInterface(service);
			try {
				restService.registerCallback(callback);
				LogUtil.d(this, "Callback registered ");
			} catch (RemoteException e) {
				LogUtil.d(this, "Error registering callback");
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// With restService null, release skips unregistering the callback but still unbinds.
			restService = null;
			LogUtil.d(this, "RestService successfull disconnected ");
		}
	}
}
