package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * The outcome of one web-service request (the request's "logger"): whether it succeeded, the HTTP
 * response code, header and body (the data the request's writable reads), the response text, and the exception
 * if one was thrown. Screens use it to pick which error to show.
 */
public class MyChartError {
    private static final String TAG = "MyChartError";

    private Throwable exception;
    private int responseCode;
    private String header;
    private Object body;
    private String responseString;
    private boolean success;
    private boolean suppressed;

    public MyChartError() {
    }

    public MyChartError(Throwable exception) {
        this.exception = exception;
    }

    /** Resets the state so the next request starts clean. */
    public void clear() {
        exception = null;
        responseCode = 0;
        header = null;
        body = null;
        responseString = null;
        success = false;
        suppressed = false;
    }

    /** Handles the error before it is shown: records it in the log. */
    public void handle(Context context) {
        Log.e(TAG, context.getClass().getSimpleName() + ": response " + responseCode, exception);
    }

    public boolean hasException() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /** A rejected login or ticket (401) or a failed secure connection. */
    public boolean isSecurityError() {
        return responseCode == 401 || exception instanceof SSLException || exception instanceof SecurityException;
    }

    /** A network failure or a server error may succeed when sent again. */
    public boolean isRetryable() {
        return exception instanceof IOException || responseCode >= 500;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getStatusCode() {
        return responseCode;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public Object getData() {
        return body;
    }

    /** Replaces the body with the data the request's writable reads (e.g. a CommunityLinkResult around it). */
    public void setData(Object data) {
        this.body = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
