package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * Receives the outcome of a web service call made through {@link CustomAsyncTask}: the response body on
 * success, or the error.
 *
 * @param <T> the type of the response body
 */
public interface XmlWritable<T> {

    void onWebServiceComplete(T output) throws Exception;

    void onWebServiceError(MyChartError error);
}
