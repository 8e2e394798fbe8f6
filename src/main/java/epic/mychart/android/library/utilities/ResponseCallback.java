package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * A {@link XmlWritable} for callers of {@link CustomAsyncTask} that take the raw response object:
 * the response body goes to {@link #onResponse(Object)}, the error to {@link #onError(MyChartError)}.
 */
public interface ResponseCallback<T> extends XmlWritable<T> {

    void onError(MyChartError error);

    void onResponse(T response);

    @Override
    default void onWebServiceComplete(T output) {
        onResponse(output);
    }

    @Override
    default void onWebServiceError(MyChartError error) {
        onError(error);
    }
}
