package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * The result of a web service call made with a {@link CustomAsyncTask}: onSuccess with the
 * response, or onError with what went wrong.
 */
public interface AsyncCallback extends XmlWritable<Object> {

    void onError(MyChartError error);

    void onSuccess(Object result);

    @Override
    default void onWebServiceComplete(Object output) {
        onSuccess(output);
    }

    @Override
    default void onWebServiceError(MyChartError error) {
        onError(error);
    }
}
