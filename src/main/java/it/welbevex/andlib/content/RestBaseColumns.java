package it.welbevex.andlib.content;

import android.provider.BaseColumns;

/**
 * @name RestBaseColumns
 * @description Common Interface to add Columns for REST Classes
 */

public interface RestBaseColumns extends BaseColumns {

    /**
     * Operation status
     */

    // Used to store REST Method Status
    public static final String STATUS = "status";

    // Used to store Original Request ID
    public static final String REQUEST_ID = "REQUEST_ID";

    // Operation OK Status
    public final static String OK_STATUS = "OK";

    // Updating statusText
    public final static String UPDATING_STATUS = "UPDATE";

    // Inserting statusText
    public final static String INSERTING_STATUS = "INSERT";

    // Deleting statusText
    public final static String DELETING_STATUS = "DELETE";

}
