package epic.mychart.android.library.customobjects;

/** An error built by a screen itself (rather than by a request), shown like any MyChartError. */
public class ErrorInfo extends MyChartError {
    public ErrorInfo() {
    }

    public ErrorInfo(Throwable exception) {
        super(exception);
    }
}
