package epic.mychart.android.library.customobjects;

/** The error of a failed service call, with the server's request id and message when it sent them. */
public class ServiceError extends MyChartError {
    private String requestId;
    private String message;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
