package it.welbevex.andlib.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import it.welbevex.andlib.processor.Processor;
import it.welbevex.andlib.utility.LogUtil;

/**
 * La classe astratta che implementa il concetto di astrazione per la gestione di
 * richieste al webservice. Questo servizio riceve come parametro un Uri che può
 * poi essere utilizzato per costruire la rchiesta al server.
 */
public abstract class RestService extends Service {

	/** Serve per notificare in rispetto gli esiti delle operazioni */
	private RestServiceInterface.Stub restService;

	@Override
	public void onCreate() {
		super.onCreate();
		// The stub exists from the start, so a request started before any bind can report and
		// onDestroy can clear it.
		restService = new RestServiceImpl(this);
		LogUtil.d(this, "RestService Created!");
	}

	@Override
	public void onDestroy() {
		try {
			restService.clearListener();
			LogUtil.d(this, "Listener cleaned!");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		LogUtil.d(this, "RestService Destroyed!");
	}

	public boolean onUnbind(Intent intent) {
		LogUtil.d(this, "RestService Undbinded!");
		return super.onUnbind(intent);
	}

	/**
	 * The stub created in onCreate is reused by every bind, so every client and the processor
	 * listener below report through the same instance.
	 */
	public IBinder onBind(Intent intent) {
		LogUtil.d(this, "RestService Binded!");
		return restService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(this, "RestService started");
		// A null intent, which the system passes when it restarts this sticky service, is ignored.
		// A missing request id defaults to -1 and, like any negative id, is only logged.
		if (intent != null) {
			// Otteniamo il tipo di operazione
			String restOperation = intent
					.getStringExtra("it.welbevex.andlib.net.RestIntent.OPERATION_EXTRA_KEY");
			// Otteniamo l'id della richiesta
			int requestId = intent.getIntExtra("it.welbevex.andlib.net.RestIntent.REQUEST_ID_EXTRA_KEY",
					-1);
			// Ecco cosa faremo dopo l'esecuzione
			Processor.ProcessorListener listener = new Processor.ProcessorListener() {

				// Listener methods forward to the stub, which broadcasts to every registered
				// RestCallback. A RemoteException is only printed.
				@Override
				public void onError(int requestId, Exception error) {
					try {
						// Only the exception message is sent, so clients get null when the
						// exception has no message.
						restService.operationError(requestId, error
								.getMessage());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onResult(int requestId, Object result) {
					try {
						// The cast requires the Processor to pass a Uri or null as the result; any
						// other object throws ClassCastException here.
						restService.operationCompleted(requestId, (Uri) result);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			// Eseguiamo il comando
			if (requestId >= 0) {
				// GET
				if ("it.welbevex.andlib.net.action.GET_OPERATION".equals(restOperation)) {
					getProcessor().get(requestId, intent.getData(), listener);
				}
				// LIST
				else if ("it.welbevex.andlib.net.action.LIST_OPERATION".equals(restOperation)) {
					getProcessor().list(requestId, intent.getData(), listener);
				}
				// POST
				else if ("it.welbevex.andlib.net.action.POST_OPERATION"
						.equals(restOperation)) {
					Parcelable resource = intent
							.getParcelableExtra("it.welbevex.andlib.net.RestIntent.RESOURCE_EXTRA_KEY");
					// Without a resource the request is only logged and no listener method is
					// called, so nothing reports back for this request id.
					if (resource != null) {
						getProcessor().insert(requestId, resource,
								intent.getData(), listener);
					} else {
						LogUtil.w(this, "No resorce to insert");
					}
				}
				// PUT
				else if ("it.welbevex.andlib.net.action.PUT_OPERATION".equals(restOperation)) {
					Parcelable resource = intent
							.getParcelableExtra("it.welbevex.andlib.net.RestIntent.RESOURCE_EXTRA_KEY");
					if (resource != null) {
						getProcessor().update(requestId, resource,
								intent.getData(), listener);
					} else {
						LogUtil.w(this, "No resorce to insert");
					}
				}
				// DELETE
				else if ("it.welbevex.andlib.net.action.DELETE_OPERATION"
						.equals(restOperation)) {
					getProcessor().delete(requestId, intent.getData(), listener);
				}
				// Altrimenti
				else {
					LogUtil.e(this, "restAction non valida " + restOperation);
				}
			} else {
				LogUtil.w(this, "Request id non valido " + requestId);
			}
		}
		// START_STICKY has the system recreate the service after it is killed, and the intent it
		// then passes is null.
		return START_STICKY;
	}

	/** Il metodo da implementare per ottenere il Processor per il servizio */
	public abstract Processor getProcessor();

}
