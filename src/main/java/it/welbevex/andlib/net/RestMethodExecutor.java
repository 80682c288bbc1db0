package it.welbevex.andlib.net;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Questa classe rappresenta l'API asincrona per la comunicazione con servizi REST. Questa classe
 * permette di eseguire la nostra chiamata, con qualunque metodo, in un thread a
 * parte. Questo ci permette di effettuare l'invocazione ad un servizio senza bloccare il thread
 * chiamante.
 */
public class RestMethodExecutor {

  /**
   * Default pool size for the no-argument constructor. At most this many calls run at once;
   * further submissions wait in the pool's queue.
   */
  private static final int MAX_ACTIVE_THREAD = 30;

  /**
   * Executor adibito alla gestione del pool di thread. Al momento il pool è formato
   * da un numero fisso di thread con numero pari a MAX_ACTIVE_THREAD.
   */
  private ExecutorService executor;

  private RestMethod restMethod;

  public RestMethodExecutor() {
    this(MAX_ACTIVE_THREAD);
  }

  /**
   * maxThread must be at least 1, or newFixedThreadPool throws IllegalArgumentException. All calls
   * made through this instance share the pool and the single RestMethod.
   */
  public RestMethodExecutor(final int maxThread) {
    this.executor = Executors.newFixedThreadPool(maxThread);
    this.restMethod = new RestMethod();
  }

  /**
   * Returns at once. Each call takes one pool thread for the request and starts one new thread
   * that waits for it. The listener therefore runs on that waiting thread, never on the caller's.
   * requestId is handed back unchanged and is not checked for uniqueness.
   */
  public void doGet(final int requestId,
                    final URI targetUri,
                    final RestMethodExecutor.RestMethodListener listener) {
    // Eseguiamo gli step di Submit, Future/Execute, in Waiting
    // Submit: eseguiamo la chiamata al servizio. La submit non è bloccante
    final Future<RestMethodExecutor.AsyncResult> result = this.executor.submit(new Callable<AsyncResult>() {
      @Override
      public AsyncResult call() {
        // RestMethodException is caught inside the task and stored here, so the future completes
        // normally. Only other exceptions reach get() as ExecutionException.
        AsyncResult asyncResult = new AsyncResult();
        // Effettuiamo la chiamata vera e propria
        try {
          asyncResult.result = restMethod.doGet(targetUri);
        } catch (RestMethodException e) {
          e.printStackTrace();
          asyncResult.error = e;
        }
        return asyncResult;
      }
    });
    // Waiting: il thread resta in attesa del risultato
    Thread waitingResultThread = new Thread() {
      @Override
      public void run() {
        // get() blocks until the task ends. Waiting here rather than in the caller is what keeps
        // the caller's thread free.
        try {
          // Se siamo qui, la chiamata si è conclusa e abbiamo un risultato
          AsyncResult response = result.get();
          // Controllo se si è verificato un errore
          if (response.error == null) {
            // Success depends only on error being null. A call that returns null still goes to
            // onResult with null data.
            notifyData(requestId, listener, response.result);
          } else {
            notifyError(requestId, listener, response.error);
          }
        } catch (InterruptedException e) {
          // An interrupted wait is reported as an error even though the request may still be
          // running in the pool.
          e.printStackTrace();
          notifyError(requestId, listener, e);
        } catch (ExecutionException e) {
          // Wraps anything thrown by the task other than RestMethodException.
          e.printStackTrace();
          notifyError(requestId, listener, e);
        }
      }
    };
    waitingResultThread.start();
  }

  public void doPost(final int requestId,
                     final URI targetUri,
                     final Map<String, String> params,
                     final RestMethodExecutor.RestMethodListener listener) {
    final Future<AsyncResult> result = this.executor.submit(new Callable<AsyncResult>() {
      @Override
      public AsyncResult call() throws Exception {
        // The method declares throws Exception, but only RestMethodException is turned into an
        // error result. Anything else arrives in the waiting thread as ExecutionException.
        AsyncResult asyncResult = new AsyncResult();
        try {
          asyncResult.result = restMethod.doPost(targetUri, params);
        } catch (RestMethodException e) {
          e.printStackTrace();
          asyncResult.error = e;
        }
        return asyncResult;
      }
    });

    // Waiting: il thread resta in attesa del risultato
    Thread waitingResultThread = new Thread() {
      @Override
      public void run() {
        try {
          // Se siamo qui, la chiamata si è conclusa e abbiamo un risultato
          AsyncResult response = result.get();
          // Controllo se si è verificato un errore
          if (response.error == null) {
            notifyData(requestId, listener, response.result);
          } else {
            notifyError(requestId, listener, response.error);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          notifyError(requestId, listener, e);
        } catch (ExecutionException e) {
          e.printStackTrace();
          notifyError(requestId, listener, e);
        }
      }
    };
    waitingResultThread.start();
  }

  public void doPut(final int requestId,
                    final URI targetUri,
                    final Map<String, String> params,
                    final RestMethodExecutor.RestMethodListener listener) {
    final Future<AsyncResult> result = this.executor.submit(new Callable<AsyncResult>() {
      @Override
      public AsyncResult call() throws Exception {
        AsyncResult asyncResult = new AsyncResult();
        try {
          asyncResult.result = restMethod.doPut(targetUri, params);
        } catch (RestMethodException e) {
          e.printStackTrace();
          asyncResult.error = e;
        }
        return asyncResult;
      }
    });

    // Waiting: il thread resta in attesa del risultato
    Thread waitingResultThread = new Thread() {
      @Override
      public void run() {
        try {
          // Se siamo qui, la chiamata si è conclusa e abbiamo un risultato
          AsyncResult response = result.get();
          // Controllo se si è verificato un errore
          if (response.error == null) {
            notifyData(requestId, listener, response.result);
          } else {
            notifyError(requestId, listener, response.error);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          notifyError(requestId, listener, e);
        } catch (ExecutionException e) {
          e.printStackTrace();
          notifyError(requestId, listener, e);
        }
      }
    };
    waitingResultThread.start();
  }

  /**
   * Consente la cancellazione di un elemento sull'URL target.
   *
   * @param requestId  L'id della richiesta
   * @param targetUri  L'URI della risorsa da cancellare
   * @param listener   Il listener da notificare al termine della chiamata
   */
  public void doDelete(final int requestId,
                       final URI targetUri,
                       final RestMethodExecutor.RestMethodListener listener) {
    final Future<AsyncResult> result = this.executor.submit(new Callable<AsyncResult>() {
      @Override
      public AsyncResult call() throws Exception {
        AsyncResult asyncResult = new AsyncResult();
        try {
          asyncResult.result = restMethod.doDelete(targetUri);
        } catch (RestMethodException e) {
          e.printStackTrace();
          asyncResult.error = e;
        }
        return asyncResult;
      }
    });

    // Waiting: il thread resta in attesa del risultato
    Thread waitingResultThread = new Thread() {
      @Override
      public void run() {
        try {
          // Se siamo qui, la chiamata si è conclusa e abbiamo un risultato
          AsyncResult response = result.get();
          // Controllo se si è verificato un errore
          if (response.error == null) {
            notifyData(requestId, listener, response.result);
          } else {
            notifyError(requestId, listener, response.error);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          notifyError(requestId, listener, e);
        } catch (ExecutionException e) {
          e.printStackTrace();
          notifyError(requestId, listener, e);
        }
      }
    };
    waitingResultThread.start();
  }

  /**
   * Esegue la notifica al listener dell'avvenuta conclusione del metodo con il risultato di tale
   * chiamata
   */
  private void notifyData(int requestId,
                          RestMethodExecutor.RestMethodListener listener,
                          Object data) {
    // A null listener is allowed. The request still runs and its outcome is dropped.
    if (listener != null) {
      listener.onResult(requestId, data);
    }
  }

  /**
   * Esegue la notifica della cattura di un errore nella chiamata al servizio REST
   */
  private void notifyError(int requestId,
                           RestMethodExecutor.RestMethodListener listener,
                           Exception ex) {
    if (listener != null) {
      listener.onError(requestId, ex);
    }
  }

  /**
   * Carries the outcome from the pool thread to the waiting thread. A non-null error means
   * failure, and result may be null in either case.
   */
  private class AsyncResult {
    public Object result;
    public Exception error;
  }

  /**
   * Questa interfaccia rappresenta la callback attraverso il quale la nostra applicazione riceve
   * l'informazione sulla conclusione della chiamata al servizio. Se la chiamata si conclude con
   * successo, viene invocato il metodo onResult. Se la chiamata si conclude in maniera anomala,
   * viene invocato il metodo onError.
   */
  public static interface RestMethodListener {

    /**
     * For each request, exactly one of these two methods is called, on a background thread, with
     * the requestId passed to the do* method.
     */
    public abstract void onResult(int requestId, Object data);

    public abstract void onError(int requestId, Exception ex);
  }
}
