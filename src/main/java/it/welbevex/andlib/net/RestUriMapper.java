package it.welbevex.andlib.net;

import android.content.ContentResolver;
import android.net.Uri;

import java.net.URI;

/**
 * Si tratta di un helper che consente la conversione tra l'Uri utilizzato per la comunicazione
 * con il ContentProvider e l'URI utilizzato per la comunicazione con il Servizio REST
 */
public interface RestUriMapper {

  /**
   * Esegue la mapping da un oggetto di tipo URI ad un oggetto di tipo Uri utilizzando un oggetto
   * di tipo ContentResolver utilizzato per la comunicazione con il ContentProvider
   */
  public abstract Uri fromURI(URI uri, ContentResolver contentResolver);

  /** Esegue il processo opposto della fromURI, ossia da un oggetto Uri ad un oggetto URI */
  public abstract URI fromUri(Uri uri, ContentResolver contentResolver);

  /** Restituisce l'URI sul quale fare le post di nuovi dati */
  public abstract URI getPostURI();

  /** Restituisce il nome della colonna che rappresenta l'id della risorsa*/
  public abstract String getColumnIdName();
}
