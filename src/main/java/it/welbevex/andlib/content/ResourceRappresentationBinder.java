package it.welbevex.andlib.content;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;

/**
 * @name ResourceRappresentationBinder
 * @description Defines a Strategy to convert Resources from a representation and viceversa
 */

//------------------------------------- INTERFACE DEFINITION --------------------------------------

public interface ResourceRappresentationBinder {

    /**
     * @param resourceRappresentation The referent Object containnig the representation
     * @return The referent Object
     * @throws Exception
     */
    Object fromRappresentation(Object resourceRappresentation) throws Exception;

    /**
     * @param resourceRappresentation
     * @return The referent objects
     * @throws Exception
     */
    List fromRappresentationList(Object resourceRappresentation) throws Exception;

    /**
     * @param resourceRappresentation
     * @return The id Object
     * @throws Exception
     */
    Integer getIdFromRappresentation(Object resourceRappresentation) throws Exception;

    /**
     * @param resource
     * @return Id from referent Object
     */
    Integer getIdFromResource(Object resource);

    /**
     * @param resource Object representing the Resource to pass on REST Call
     * @return The parameters of the resource
     */
    Map<String, String> asParams(Object resource);

    /**
     * @param resource
     * @return The ContentValues of the resource
     */
    ContentValues getContentValues(Object resource);

}
