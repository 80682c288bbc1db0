package it.welbevex.andlib.net;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

/**
 * @name RestIntent
 * @description Contain the definition of the Action and the Extra key used to call the
 * REST methods by the Android system.
 */

public interface RestIntent {

    // The Action used to ask for a REST METHOD
    public final static String REST_ACTION = "it.welbevex.andlib.net.action.REST_ACTION";

    // The key identifying the REST method requested by the Intent
    public final static String OPERATION_EXTRA_KEY = "it.welbevex.andlib.net.RestIntent.OPERATION_EXTRA_KEY";

    // The key identifying the REQUEST id
    public final static String REQUEST_ID_EXTRA_KEY = "it.welbevex.andlib.net.RestIntent.REQUEST_ID_EXTRA_KEY";

    // The key identifying the Resource
    public final static String RESOURCE_EXTRA_KEY = "it.welbevex.andlib.net.RestIntent.RESOURCE_EXTRA_KEY";

    // The method Extra is used to store the callback to use for the
    // result management
    public final static String CALLBACK_EXTRA_KEY = "it.welbevex.andlib.net.RestIntent.CALLBACK_EXTRA_KEY";

    // The Action used to ask for a REST GET Method
    public final static String GET_OPERATION = "it.welbevex.andlib.net.action.GET_OPERATION";

    // The Action used to ask for a REST LIST Method
    public final static String LIST_OPERATION = "it.welbevex.andlib.net.action.LIST_OPERATION";

    // The Action used to ask for a REST POST Method
    public final static String POST_OPERATION = "it.welbevex.andlib.net.action.POST_OPERATION";

    // The Action used to ask for a REST PUT Method
    public final static String PUT_OPERATION = "it.welbevex.andlib.net.action.PUT_OPERATION";

    // The Action used to ask for a REST DELETE Method
    public final static String DELETE_OPERATION = "it.welbevex.andlib.net.action.DELETE_OPERATION";

    /**
     * @name Builder
     * @description This class allows to build correct RestIntent objects to ask for a standard REST method
     */
    public class Builder {
        /**
         * @param requestId
         * @param resourceUri
         * @return The Intent for GET Method
         */
        public static Intent createGetIntent(int requestId, Uri resourceUri) {
            // All requests share REST_ACTION. The specific method travels in OPERATION_EXTRA_KEY,
            // so one receiving component can dispatch on it.
            Intent getIntent = new Intent(REST_ACTION);
            getIntent.putExtra(OPERATION_EXTRA_KEY, GET_OPERATION);
            // The request id is stored as an int extra, so the receiver has to read it back as an
            // int.
            getIntent.putExtra(REQUEST_ID_EXTRA_KEY, requestId);
            // The resource address travels as the Intent data, not as an extra.
            getIntent.setData(resourceUri);
            return getIntent;
        }

        /**
         * @param requestId
         * @param resourceUri
         * @return The Intent for LIST Method
         */
        public static Intent createListIntent(int requestId, Uri resourceUri) {
            Intent listIntent = new Intent(REST_ACTION);
            // LIST differs from GET only by the operation value. Neither one carries a resource.
            listIntent.putExtra(OPERATION_EXTRA_KEY, LIST_OPERATION);
            listIntent.putExtra(REQUEST_ID_EXTRA_KEY, requestId);
            listIntent.setData(resourceUri);
            return listIntent;
        }

        /**
         * @param requestId
         * @param elementsUri
         * @param resource
         * @return The Intent used for a POST operation
         */
        public static Intent createInsertIntent(int requestId, Uri elementsUri, Parcelable resource) {
            Intent insertIntent = new Intent(REST_ACTION);
            insertIntent.putExtra(OPERATION_EXTRA_KEY, POST_OPERATION);
            insertIntent.putExtra(REQUEST_ID_EXTRA_KEY, requestId);
            // The resource must be Parcelable to travel in the Intent. It is read back under
            // RESOURCE_EXTRA_KEY.
            insertIntent.putExtra(RESOURCE_EXTRA_KEY, resource);
            // For an insert, the data URI addresses the elements the new resource is posted to,
            // not a single element.
            insertIntent.setData(elementsUri);
            return insertIntent;
        }

        /**
         * @param requestId
         * @param elementUri
         * @param resource
         * @return The Intent used for a UPDATE operation
         */
        public static Intent createUpdateIntent(int requestId, Uri elementUri, Parcelable resource) {
            Intent updateIntent = new Intent(REST_ACTION);
            // Update maps to PUT and insert to POST. The operation value, not the method name,
            // decides the HTTP verb.
            updateIntent.putExtra(OPERATION_EXTRA_KEY, PUT_OPERATION);
            updateIntent.putExtra(REQUEST_ID_EXTRA_KEY, requestId);
            updateIntent.putExtra(RESOURCE_EXTRA_KEY, resource);
            updateIntent.setData(elementUri);
            return updateIntent;
        }

        /**
         * @param requestId
         * @param elementUri
         * @return The Intent used for a DELETE operation
         */
        public static Intent createDeleteIntent(int requestId, Uri elementUri) {
            Intent deleteIntent = new Intent(REST_ACTION);
            deleteIntent.putExtra(OPERATION_EXTRA_KEY, DELETE_OPERATION);
            deleteIntent.putExtra(REQUEST_ID_EXTRA_KEY, requestId);
            // Delete carries only the element address and the request id, with no resource.
            deleteIntent.setData(elementUri);
            return deleteIntent;
        }
    }
}
