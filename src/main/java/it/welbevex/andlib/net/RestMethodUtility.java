package it.welbevex.andlib.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;

/**
 * Metodi di utilità per aggiungere header e parametri alle richieste HTTP verso i servizi REST.
 */
public class RestMethodUtility {

  private static final String LOG_TAG = "RestMethodUtility";

  // Questa classe contiene solo metodi statici...
  private RestMethodUtility() {
    // Se il programmatore tenta di istanziare questa classe mando un errore...
    throw new AssertionError("Non instanziare classi con soli metodi statici!");
  }

  /**
   * A null map or a null message leaves everything unchanged apart from a warning. addHeader
   * appends, so a name already on the message gets a second value instead of being replaced.
   */
  public static void addHeaderToRequest(AbstractHttpMessage httpMessage,
                                        Map<String, String> headers) {
    // Se i parametri sono null non faccio niente...
    if (headers == null) {
      Log.w(LOG_TAG, "Nessun header da aggiungere");
      return;
    }
    if (httpMessage == null) {
      Log.w(LOG_TAG, "Nessun httpMessage da gestire");
      return;
    }
    // Prendiamo ora tutte le chiavi all'interno dei parametri
    for (final String headerName : headers.keySet()) {
      String headerValue = headers.get(headerName);
      httpMessage.addHeader(headerName, headerValue);
      // Il valore non viene scritto nel log perché potrebbe contenere credenziali
      Log.w(LOG_TAG, String.format("Assegnato l'header di nome %s", headerName));
    }
  }

  /**
   * Builds an application/x-www-form-urlencoded body in UTF-8 and replaces any entity already set.
   * Pair order follows the map's iteration order.
   */
  public static void addParameterToRequest(HttpEntityEnclosingRequestBase dataRequest,
                                           Map<String, String> params) {
    // Se i parametri sono null non faccio niente...
    if (params == null) {
      Log.w(LOG_TAG, "Nessun parametro da aggiungere");
      return;
    }
    if (dataRequest == null) {
      Log.w(LOG_TAG, "Nessun httpMessage da gestire");
      return;
    }
    // Prendiamo ora tutte le chiavi all'interno dei parametri
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.size());
    for (final String key : params.keySet()) {
      nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
    }
    try {
      UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
      dataRequest.setEntity(formEntity);
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      Log.w(LOG_TAG, ex.getMessage());
    }
  }
}
