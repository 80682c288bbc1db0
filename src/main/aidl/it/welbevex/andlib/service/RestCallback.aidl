package it.welbevex.andlib.service;

/** La callback con cui il RestService notifica l'esito delle operazioni */
interface RestCallback {

	void operationCompleted(int requestId, in Uri result);

	void operationError(int requestId, String message);
}
