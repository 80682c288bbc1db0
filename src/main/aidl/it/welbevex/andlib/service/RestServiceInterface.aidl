package it.welbevex.andlib.service;

import it.welbevex.andlib.service.RestCallback;

/** L'interfaccia remota del RestService */
interface RestServiceInterface {

	void registerCallback(RestCallback callback);

	void unRegisterCallback(RestCallback callback);

	void operationCompleted(int requestId, in Uri result);

	void operationError(int requestId, String message);

	void clearListener();
}
