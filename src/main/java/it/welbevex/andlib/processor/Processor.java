package it.welbevex.andlib.processor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import it.welbevex.andlib.content.AsyncQueryHandlerSource;
import it.welbevex.andlib.content.ResourceRappresentationBinder;
import it.welbevex.andlib.net.RestMethodExecutor;
import it.welbevex.andlib.net.RestUriMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Si tratta di un oggetto che consente la gestione contemporanea del POJO, del ContentProvider di
 * riferimento e del servizio remoto.
 */
public class Processor implements AsyncQueryHandlerSource.AsyncQueryHandlerListener {

  /** Costante rappresentativa dell'aggiornamento locale dopo una PUT remota riuscita */
  public static final String COMMIT_PUT = "COMMIT_PUT";

  /** Costante rappresentativa del fallimento di una DELETE*/
  public static final String DELETE_FAIL = "DELETE_FAIL";

  /** Mappa che ci consente di conoscere il tipo di operazione quando riceviamo la callback */
  private Hashtable<Integer, String> operationMap = new Hashtable<Integer, String>();

  /** Mappa che ci consente di conoscere i listener da invocare al ritorno delle notifiche*/
  private Hashtable<Integer, ProcessorListener> listenerMap = new Hashtable<Integer, ProcessorListener>();

  /** Oggetto utilizzato per la connessione con il ContentProvider */
  private ContentResolver contentResolver;

  /**
   * L'oggetto che si occupa della conversione da ContentValues a Rappresentazione e
   * viceversa
   */
  private ResourceRappresentationBinder resourceBinder;

  /**
   * Oggetto che si occupa della gestione delle Query sun un altro Thread
   */
  private AsyncQueryHandlerSource asyncQueryHandlerSource;

  /**
   * Oggetto che ci consente di effettuare le chiamate di tipo REST
   */
  private RestMethodExecutor restMethodExecutor;

  /**
   * Oggetto utilizzato per la conversione tra l'URI utilizzato per la comunicazione con il
   * ContentProvider e l'URI utilizzato per la comunicazione con il Servizio
   */
  private RestUriMapper uriMapper;

  /** Inizializza un oggetto di tipo Processor */
  public Processor(ContentResolver contentResolver,
                   ResourceRappresentationBinder resourceBinder,
                   RestUriMapper uriMapper) {
    // Both maps are Hashtables because callbacks arrive from REST waiting threads, sync threads
    // and the query handler. Hashtable rejects null values, so passing a null listener to any
    // public operation throws NullPointerException.
    this.contentResolver = contentResolver;
    this.resourceBinder = resourceBinder;
    // Passing this makes the asynchronous insert, update and delete results come back to the
    // on*Complete methods below, which drive each operation's next step.
    this.asyncQueryHandlerSource = new AsyncQueryHandlerSource(contentResolver, this);
    this.restMethodExecutor = new RestMethodExecutor();
    this.uriMapper = uriMapper;
  }

  /**
   * Consente di inserire un oggetto sia sul ContentProvider sia sul servizio REST
   */
  public int insert(
      final int requestId,
      final Object resource,
      final Uri uri,
      ProcessorListener listener) {
    // requestId is the key for both maps and the token for every async step. Reusing an id that is
    // still in flight overwrites the earlier listener and operation.
    this.listenerMap.put(requestId, listener);
    this.operationMap.put(requestId, "POST");
    // Eseguiamo prima l'inserimento sul ContentProvider
    ContentValues contentValues = resourceBinder.getContentValues(resource);
    // Imposto il flag di inserimento
    contentValues.put("status", "INSERT");
    // Imposto il requestId
    contentValues.put("REQUEST_ID", requestId);
    Cookie cookie = new Cookie();
    cookie.resource = resource;
    cookie.uri = uri;
    // Flow: local insert, then POST, then an update with the server id. If the POST fails, the
    // local row is deleted and the error is reported.
    this.asyncQueryHandlerSource.startInsert(requestId, cookie, uri, contentValues);
    return requestId;
  }

  public int update(
      final int requestId,
      final Object resource,
      final Uri uri,
      ProcessorListener listener) {
    this.listenerMap.put(requestId, listener);
    this.operationMap.put(requestId, "PUT");
    // Eseguiamo prima l'update sul ContentProvider
    ContentValues contentValues = resourceBinder.getContentValues(resource);
    // Imposto il flag di aggiornamento
    contentValues.put("status", "UPDATE");
    // Imposto il requestId
    contentValues.put("REQUEST_ID", requestId);
    Cookie cookie = new Cookie();
    cookie.uri = uri;
    cookie.resource = resource;
    // The selection is null, so the uri itself must identify the row. Every row the uri matches is
    // updated.
    this.asyncQueryHandlerSource.startUpdate(requestId, cookie, uri, contentValues, null, null);
    return requestId;
  }

  public int delete(final int requestId, final Uri uri, ProcessorListener listener) {
    this.listenerMap.put(requestId, listener);
    this.operationMap.put(requestId, "DELETE");
    // Eseguiamo prima l'update sul ContentProvider
    ContentValues contentValues = new ContentValues();
    // Imposto il flag di cancellazione
    contentValues.put("status", "DELETE");
    // Imposto il requestId
    contentValues.put("REQUEST_ID", requestId);
    Cookie cookie = new Cookie();
    cookie.uri = uri;
    // The row is only marked DELETE here. It is removed after the remote DELETE succeeds and
    // unmarked if that DELETE fails.
    this.asyncQueryHandlerSource.startUpdate(requestId, cookie, uri, contentValues, null, null);
    return requestId;
  }

  /**
   * Consente di ottenere la lista degli oggetti identificati nella Uri restituita dal servizio
   * e di sincronizzare il ContentProvider con tali dati.
   */
  public int list(final int requestId, final Uri uri,
                  final ProcessorListener listener) {
    // list and get register no operation, because their result comes straight from the REST
    // callback rather than through the query handler.
    this.listenerMap.put(requestId, listener);
    // Prendiamo l'URI per il servizio
    URI resourceURI = uriMapper.fromUri(uri, this.contentResolver);
    this.restMethodExecutor.doGet(requestId, resourceURI, new RestMethodExecutor.RestMethodListener() {
      @Override
      public void onError(int requestId, Exception error) {
        notifyError(requestId, error);
      }

      @Override
      public void onResult(int requestId, Object result) {
        try {
          final List resourceList = resourceBinder.fromRappresentationList(result);

          Thread synchThread = new Thread() {
            @Override
            public void run() {
              // Iniziamo la sincronizzazione con il ContentProvider
              ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
              for (final Object resource : resourceList) {
                // Inizio effettuando l'inserimento/update
                ContentValues newValues = resourceBinder.getContentValues(resource);
                newValues.put("REQUEST_ID", requestId);
                // Prendiamo l'id dalla risorsa
                Integer resourceId = resourceBinder.getIdFromResource(resource);
                Cursor cursor = contentResolver.query(uri, null, getResourceIdColumnName() + "=?",
                    new String[]{"" + newValues.get(getResourceIdColumnName())}, null);
                ContentProviderOperation insertOrUpdateOp;
                if (cursor.moveToNext()) {
                  // Sappiamo che questa risorsa è già memorizzata nel DB e dobbiamo fare un update
                  insertOrUpdateOp = ContentProviderOperation.newUpdate(uri)
                      .withValues(newValues)
                      .withSelection(getResourceIdColumnName() + "=?", new String[]{"" + resourceId})
                      .withYieldAllowed(true)
                      .build();
                } else {
                  // Non abbiamo la nostra risorsa e quindi dobbiamo eseguire un inserimento
                  insertOrUpdateOp = ContentProviderOperation.newInsert(uri)
                      .withValues(newValues)
                      .withYieldAllowed(true)
                      .build();
                }
                ops.add(insertOrUpdateOp);
                cursor.close();
              }
              try {
                // Applichiamo tutte le operazioni come Batch
                contentResolver.applyBatch(uri.getAuthority(), ops);
                notifyResult(requestId, uri);
              } catch (RemoteException e) {
                e.printStackTrace();
                notifyError(requestId, e);
              } catch (OperationApplicationException e) {
                e.printStackTrace();
                notifyError(requestId, e);
              }
            }
          };
          synchThread.start();
        } catch (Exception e) {
          e.printStackTrace();
          notifyError(requestId, e);
        }
      }
    });
    return requestId;
  }

  /**
   * Consente di sincronizzare una risorsa presente sul servizio REST con il ContentProvider
   */
  public int get(final int requestId, final Uri uri, final ProcessorListener listener) {
    this.listenerMap.put(requestId, listener);
    // Prendiamo l'URI per il servizio
    URI resourceURI = uriMapper.fromUri(uri, this.contentResolver);
    this.restMethodExecutor.doGet(requestId, resourceURI, new RestMethodExecutor.RestMethodListener() {
      @Override
      public void onError(int requestId, Exception error) {
        notifyError(requestId, error);
      }

      @Override
      public void onResult(int requestId, Object result) {
        try {
          final Object resource = resourceBinder.fromRappresentation(result);

          Thread synchThread = new Thread() {
            @Override
            public void run() {
              // Iniziamo la sincronizzazione con il ContentProvider
              ContentValues values = resourceBinder.getContentValues(resource);
              values.put("REQUEST_ID", requestId);
              // Cerchiamo la risorsa per decidere se inserire o aggiornare
              Cursor cursor = contentResolver.query(uri, null, getResourceIdColumnName() + "=?",
                  new String[]{"" + values.get(getResourceIdColumnName())}, null);
              // Se la risorsa è già presente la aggiorniamo, altrimenti la inseriamo
              if (cursor.moveToNext()) {
                // Facciamo un update perchè la risorsa è già presente
                Processor.this.contentResolver.update(
                    uri,
                    values,
                    getResourceIdColumnName() + "=?",
                    new String[]{"" + values.get(getResourceIdColumnName())});
              } else {
                // Facciamo l'insert perchè la risorsa non è ancora presente
                Processor.this.contentResolver.insert(uri, values);
              }
              cursor.close();
              notifyResult(requestId, uri);
            }
          };
          synchThread.start();
        } catch (Exception e) {
          e.printStackTrace();
          notifyError(requestId, e);
        }
      }
    });
    return requestId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDeleteComplete(final int token, Object cookie, int result) {
    String method = operationMap.get(token);
    final Cookie cookieObj = (Cookie) cookie;
    if ("POST".equals(method)) {
      // Non è stato possibile eseguire la post quindi notifichiamo l'errore
      notifyError(token, cookieObj.ex);
    } else if ("DELETE".equals(method)) {
      // La risorsa è stata cancellata sia sul servizio remoto sia sul ContentProvider
      notifyResult(token, cookieObj.uri);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    // Non avviamo query asincrone e quindi non c'è nulla da gestire
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onInsertComplete(int token, Object cookie, Uri uri) {
    String method = operationMap.get(token);
    final Cookie cookieObj = (Cookie) cookie;
    // From here on the cookie targets the newly inserted row instead of the collection uri, so the
    // later update or delete touches only that row.
    cookieObj.uri = uri;
    if ("POST".equals(method)) {
      // Prendiamo l'URI per il servizio
      URI resourceURI = uriMapper.getPostURI();
      Map<String, String> params = resourceBinder.asParams(cookieObj.resource);
      // L'inserimento locale è concluso: eseguiamo la POST sul servizio remoto
      this.restMethodExecutor.doPost(token, resourceURI, params, new RestMethodExecutor.RestMethodListener() {
        @Override
        public void onError(int requestId, Exception error) {
          // se si è verificato un errore durante l'inserimento cancello la riga dal DB
          cookieObj.ex = error;
          // The delete completes in onDeleteComplete, which still sees POST and reports
          // cookieObj.ex.
          asyncQueryHandlerSource.startDelete(requestId, cookieObj, uri, null, null);
        }

        @Override
        public void onResult(int requestId, Object result) {
          Integer resurceId = 0;
          try {
            // If the id cannot be read, the error is reported and the local row keeps status
            // INSERT.
            resurceId = resourceBinder.getIdFromRappresentation(result);
          } catch (Exception e) {
            e.printStackTrace();
            notifyError(requestId, e);
            return;
          }
          // In questo caso l'inserimento è andato a buon fine e quindi dobbiamo effettuare
          // l'aggiornamento dello stato e del valore dell'id
          ContentValues contentValues = new ContentValues();
          contentValues.put(getResourceIdColumnName(), resurceId);
          // An empty status marks the row as in sync with the service.
          contentValues.put("status", "");
          contentValues.put("REQUEST_ID", requestId);
          asyncQueryHandlerSource.startUpdate(requestId, cookieObj, uri, contentValues, null, null);
        }
      });
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUpdateComplete(int token, Object cookie, int result) {
    String method = operationMap.get(token);
    final Cookie cookieObj = (Cookie) cookie;
    if ("POST".equals(method)) {
      // Il POST si è concluso con successo
      notifyResult(token, cookieObj.uri);
    } else if ("PUT".equals(method)) {
      // Prendiamo l'URI per il servizio
      URI resourceURI = uriMapper.fromUri(cookieObj.uri, this.contentResolver);
      Map<String, String> params = resourceBinder.asParams(cookieObj.resource);
      this.restMethodExecutor.doPut(token, resourceURI, params, new RestMethodExecutor.RestMethodListener() {
        @Override
        public void onError(int requestId, Exception error) {
          // The local row keeps status UPDATE when the remote PUT fails.
          notifyError(requestId, error);
        }

        @Override
        public void onResult(int requestId, Object result) {
          // Se la put remota è andata a buon fine proseguiamo aggiornando il DB
          operationMap.put(requestId, COMMIT_PUT);
          ContentValues contentValues = new ContentValues();
          contentValues.put("status", "");
          contentValues.put("REQUEST_ID", requestId);
          asyncQueryHandlerSource.startUpdate(requestId, cookieObj, cookieObj.uri, contentValues, null, null);
        }
      });
    } else if (COMMIT_PUT.equals(method)) {
      // Il Commit dopo la put remota è andato a buon fine
      notifyResult(token, cookieObj.uri);
    } else if ("DELETE".equals(method)) {
      // Prendiamo l'URI per il servizio
      URI resourceURI = uriMapper.fromUri(cookieObj.uri, this.contentResolver);
      // Eseguiamo la chiamata al servizio remoto per la DELETE
      this.restMethodExecutor.doDelete(token, resourceURI, new RestMethodExecutor.RestMethodListener() {
        @Override
        public void onError(int requestId, Exception error) {
          // la cancellazione remota è fallita: ripristiniamo lo stato della riga nel DB
          cookieObj.ex = error;
          // Same reason as COMMIT_PUT: the restoring update must complete as a failure, not start
          // another remote DELETE.
          operationMap.put(requestId, DELETE_FAIL);
          ContentValues contentValues = new ContentValues();
          contentValues.put("status", "");
          contentValues.put("REQUEST_ID", requestId);
          asyncQueryHandlerSource.startUpdate(requestId, cookieObj, cookieObj.uri, contentValues, null, null);
        }

        @Override
        public void onResult(int requestId, Object result) {
          asyncQueryHandlerSource.startDelete(requestId, cookieObj, cookieObj.uri, null, null);
        }
      });
    } else if (DELETE_FAIL.equals(method)) {
      // La delete è fallita
      notifyError(token, cookieObj.ex);
    }
  }

  /**
   * Restituisce il nome della colonna che rappresenta l'id della risorsa sul servizio. Può
   * essere sovrascritto sui singoli tipi di risorse
   */
  protected String getResourceIdColumnName() {
    // Must match the column the binder writes into ContentValues, because the lookups in list and
    // get read the id value from it.
    return "id";
  }


  private void notifyResult(int requestId, Object result) {
    // Entries are removed only after the listener returns. If the listener throws, both entries
    // stay behind.
    ProcessorListener listener = this.listenerMap.get(requestId);
    listener.onResult(requestId, result);
    this.listenerMap.remove(requestId);
    this.operationMap.remove(requestId);
  }

  private void notifyError(int requestId, Exception error) {
    ProcessorListener listener = this.listenerMap.get(requestId);
    listener.onError(requestId, error);
    this.listenerMap.remove(requestId);
    this.operationMap.remove(requestId);
  }

  /**
   * Carries state between the async steps of one operation, because the query handler passes only
   * a token and this object back.
   */
  private class Cookie {
    /** La risorsa rappresenta lo POJO temporaneamente memorizzato */
    public Object resource;

    /** La uri is base sulla quale facciamo tutte le operazioni */
    public Uri uri;

    /** eventuale Exception in caso di errore */
    public Exception ex;
  }

  /**
   * Rappresenta il listener per la callback di conclusione.
   */
  public static interface ProcessorListener {
    public void onResult(int requestId, Object result);

    public void onError(int requestId, Exception ex);
  }
}
