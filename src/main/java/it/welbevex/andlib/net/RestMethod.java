package it.welbevex.andlib.net;

import it.welbevex.andlib.utility.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;

/**
 *
 * @name RestMethod
 * @description Represents a REST method Call
 */

public class RestMethod {

    /**
     * Contains the headers added to every request
     */
    private final Map<String, String> headersMap = new HashMap<String, String>();


    /**
     * Contains the list of supported methods
     */

    // The GET HTTP method
    public static final String GET = "GET";

    // The POST HTTP method
    public static final String POST = "POST";

    // The PUT HTTP method
    public static final String PUT = "PUT";

    // The DELETE HTTP Method
    public static final String DELETE = "DELETE";


    /**
     * @param targetUri
     * @return The returned string
     * @throws RestMethodException
     */
    public String doGet(URI targetUri) throws RestMethodException {
        // The Get to access
        HttpGet getRequest = new HttpGet();
        getRequest.setURI(targetUri);
        // Add the header to the get
        RestMethodUtility.addHeaderToRequest(getRequest, headersMap);
        // We make the request
        try {
            // Every call takes its client from the shared factory instead of building a new one.
            HttpClient httpClient = ThreadSafeHttpClientFactory.INSTANCE.getThreadSafeHttpClient();
            HttpResponse httpResponse = httpClient.execute(getRequest);
            // We should manage the correct response status code
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // It the case is not OK we should throw and RestMethodException
            if (statusCode != HttpStatus.SC_OK) {
                // Only 200 counts as success. Any other code, including 201, 204 and other 2xx
                // codes, raises RestMethodException.
                // The body is read to its end, so the pooled connection goes back to the pool.
                EntityUtils.consume(httpResponse.getEntity());
                RestMethodException rme = new RestMethodException("Http response had status code :" + statusCode);
                LogUtil.w(this, "Error accessing Url " + targetUri + " with code " + statusCode);
                throw rme;
            }
            // We resolve the response
            String data = handleResponse(httpResponse);
            LogUtil.d(this, "Data got with success!! " + data);
            return data;
        } catch (IOException ioe) {
            // Only the message of the IOException is kept. The original exception is not attached
            // as the cause.
            RestMethodException rme = new RestMethodException(ioe.getMessage());
            ioe.printStackTrace();
            LogUtil.e(this, ioe.getMessage());
            throw rme;
        }
    }

    /**
     * @param targetUri
     * @param params
     * @return The returned string
     * @throws RestMethodException
     */
    public String doPost(URI targetUri, Map<String, String> params) throws RestMethodException {
        HttpClient httpClient = ThreadSafeHttpClientFactory.INSTANCE.getThreadSafeHttpClient();
        // We make the request
        HttpPost postRequest = new HttpPost();
        postRequest.setURI(targetUri);
        // Set the header in the request
        RestMethodUtility.addHeaderToRequest(postRequest, headersMap);
        try {
            // We set the parameters in the request
            RestMethodUtility.addParameterToRequest(postRequest, params);
            // The params are added inside the try, so any IOException while adding them surfaces
            // as RestMethodException, the same as a network error.
            HttpResponse httpResponse = httpClient.execute(postRequest);
            // We should manage the correct response status code
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // It the case is not OK we should throw and RestMethodException
            if (statusCode != HttpStatus.SC_OK) {
                // The body is read to its end, so the pooled connection goes back to the pool.
                EntityUtils.consume(httpResponse.getEntity());
                RestMethodException rme = new RestMethodException("Http response had status code :" + statusCode);
                LogUtil.e(this, "Error accessing Url " + targetUri + " with code " + statusCode);
                throw rme;
            }
            // We resolve the response
            String data = handleResponse(httpResponse);
            LogUtil.d(this, "Data got with success!! " + data);
            return data;
        } catch (IOException ioe) {
            RestMethodException rme = new RestMethodException(ioe.getMessage());
            ioe.printStackTrace();
            LogUtil.e(this, ioe.getMessage());
            throw rme;
        }
    }

    /**
     * @param targetUri
     * @param params
     * @return The returned string
     * @throws RestMethodException
     */
    public String doPut(URI targetUri, Map<String, String> params) throws RestMethodException {
        HttpClient httpClient = ThreadSafeHttpClientFactory.INSTANCE.getThreadSafeHttpClient();
        HttpPut putRequest = new HttpPut();
        putRequest.setURI(targetUri);
        // Set the header in the request
        RestMethodUtility.addHeaderToRequest(putRequest, headersMap);
        try {
            RestMethodUtility.addParameterToRequest(putRequest, params);
            HttpResponse httpResponse = httpClient.execute(putRequest);
            // We should manage the correct response status code
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // It the case is not OK we should throw and RestMethodException
            if (statusCode != HttpStatus.SC_OK) {
                // The body is read to its end, so the pooled connection goes back to the pool.
                EntityUtils.consume(httpResponse.getEntity());
                RestMethodException rme = new RestMethodException("Http response had status code :" + statusCode);
                LogUtil.e(this, "Error accessing Url " + targetUri + " with code " + statusCode);
                throw rme;
            }
            // We resolve the response
            String data = handleResponse(httpResponse);
            LogUtil.d(this, "Data got with success!! " + data);
            return data;
        } catch (IOException ioe) {
            RestMethodException rme = new RestMethodException(ioe.getMessage());
            ioe.printStackTrace();
            LogUtil.e(this, ioe.getMessage());
            throw rme;
        }
    }

    /**
     * @param targetUri
     * @return The returned string
     * @throws RestMethodException
     */
    public String doDelete(URI targetUri) throws RestMethodException {
        HttpClient httpClient = ThreadSafeHttpClientFactory.INSTANCE.getThreadSafeHttpClient();
        HttpDelete deleteRequest = new HttpDelete();
        deleteRequest.setURI(targetUri);
        // Set the header in the request
        RestMethodUtility.addHeaderToRequest(deleteRequest, headersMap);
        try {
            // DELETE sends only the headers and no parameters.
            HttpResponse httpResponse = httpClient.execute(deleteRequest);
            // We should manage the correct response status code
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // It the case is not OK we should throw and RestMethodException
            if (statusCode != HttpStatus.SC_OK) {
                // The body is read to its end, so the pooled connection goes back to the pool.
                EntityUtils.consume(httpResponse.getEntity());
                RestMethodException rme = new RestMethodException("Http response had status code :" + statusCode);
                LogUtil.e(this, "Error accessing Url " + targetUri + " with code " + statusCode);
                throw rme;
            }
            // We resolve the response
            String data = handleResponse(httpResponse);
            LogUtil.d(this, "Data got with success!! " + data);
            return data;
        } catch (IOException ioe) {
            RestMethodException rme = new RestMethodException(ioe.getMessage());
            ioe.printStackTrace();
            LogUtil.e(this, ioe.getMessage());
            throw rme;
        }
    }

    /**
     * @param httpResponse
     * @return The string resolved from the response (if available)
     * @throws ClientProtocolException
     * @throws IOException
     */
    private String handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
        HttpEntity httpResponseEntity = httpResponse.getEntity();
        /**
         * Try to read the bytes available: Could be not data when we have a DELETE method
         */
        InputStream in = null;
        // Any failure to get the content returns an empty string instead of throwing. This
        // includes a missing entity, where the call on null throws and is caught.
        try {
            in = httpResponseEntity.getContent();
        } catch (Exception e) {
            // No data to read!!
            LogUtil.w(this, "Nothing to read");
            return "";
        }
        String output = null;
        // The body is read in 1024-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do {
            int numread = in.read(buffer);
            if (numread == -1) {
                break;
            }
            out.write(buffer, 0, numread);
        } while (true);
        in.close();
        output = null;
        // An empty body gives null, while a missing entity gives "", so callers have to handle
        // both.
        if (out.toByteArray().length > 0) {
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            output = new String(out.toByteArray());
        }
        return output;
    }

}
