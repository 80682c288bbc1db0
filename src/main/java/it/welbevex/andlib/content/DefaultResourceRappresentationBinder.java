package it.welbevex.andlib.content;

import android.content.ContentValues;

import java.util.Map;

/**
 * @name DefaultResourceRappresentationBinder
 * @description Base binder with helpers to add non null properties
 */

public abstract class DefaultResourceRappresentationBinder implements ResourceRappresentationBinder {

    /**
     * Adds the property to the params only if its value is not null
     */
    protected void add(Map<String, String> params, String propertyName, Object propertyValue) {
        // Null values are skipped, so the key is left out instead of being sent as the text
        // "null".
        if (propertyValue != null) {
            params.put(propertyName, propertyValue.toString());
        }
    }

    /**
     * Adds the property to the values only if its value is not null
     */
    protected void add(ContentValues values, String propertyName, Object propertyValue) {
        if (propertyValue != null) {
            // Every value is stored as its toString() text, so an Integer 5 lands in the column as
            // "5".
            values.put(propertyName, propertyValue.toString());
        }
    }

}
