/*
 * Forwards each binder call to one RestServiceDelegator: clients register or unregister callbacks,
 * and RestService's processor listener reports each completion or error, which the delegator
 * broadcasts to every registered callback.
 */
package it.welbevex.andlib.service;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

/**
 * L'implementazione della RestInterface
 */
public class RestServiceImpl extends RestServiceInterface.Stub {

	/** La classe che gestisce l'interazione con i listener */
	private RestServiceDelegator serviceDelegator = new RestServiceDelegator();

	public RestServiceImpl(Context context) {
	}

	@Override
	public void registerCallback(RestCallback callback) throws RemoteException {
		serviceDelegator.registerCallback(callback);
	}

	@Override
	public void unRegisterCallback(RestCallback callback)
			throws RemoteException {
		serviceDelegator.unRegisterCallback(callback);
	}

	@Override
	public void operationCompleted(int requestId, Uri result)
			throws RemoteException {
		// Every registered client receives every result, so each one matches the request id
		// against its own pending operations.
		serviceDelegator.notifyOperationComplete(requestId, result);
	}

	@Override
	public void operationError(int requestId, String message)
			throws RemoteException {
		serviceDelegator.notifyOperationError(requestId, message);
	}

	@Override
	public void clearListener() throws RemoteException {
		// After kill, the callback list unregisters all callbacks and rejects later registrations.
		serviceDelegator.clear();
	}

}
