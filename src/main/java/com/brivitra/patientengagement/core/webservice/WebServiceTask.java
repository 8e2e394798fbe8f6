package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Asynchronously executes web service request and calls back to the provided callback interface with the results.
 */
class WebServiceTask<T> extends AsyncTask<IWebServiceTaskDescriptor<T>, Void, WebServiceTask.WebServiceResponse<T>>
{
    /**
     * Milliseconds, used for both connect and read timeouts on calls not matched by URL in
     * doInBackground.
     */
    private int defaultTimeout = 15000; //Default timeout for the majority of WebService calls
    /**
     * Holds either a result or an exception: each constructor sets one and leaves the other null.
     * onPostExecute treats a null result as failure.
     */
    static class WebServiceResponse<T>
    {

        private Object result;
        private WebServiceFailedException exception;
        private final IWebServiceTaskDescriptor descriptor;

        WebServiceResponse(IWebServiceTaskDescriptor descriptor, WebServiceFailedException exception)
        {
            this.descriptor = descriptor;
            this.exception = exception;
        }

        WebServiceResponse(IWebServiceTaskDescriptor descriptor, Object result)
        {
            this.descriptor = descriptor;
            this.result = result;
        }

        public WebServiceFailedException getException()
        {
            return exception;
        }

        Object getResult()
        {
            return result;
        }

        IWebServiceTaskDescriptor getDescriptor()
        {
            return descriptor;
        }
    }

    /**
     * Reads a response from the server
     *
     * @param connection the connection to start reading from once the request is sent.
     * @param descriptor the request descriptor that should be used to read the response.
     * @return the response read by the connection
     * @throws IOException If there is an error reading the response from the server.
     */
    private WebServiceResponse readResponse(HttpURLConnection connection, IWebServiceTaskDescriptor descriptor) throws IOException, WebServiceFailedException
    {
        // Reached only for 200, 201 and 202, so the stream holds a success body.
        InputStream responseStream = connection.getInputStream();
        Map<String,
                List<String>> headers = connection.getHeaderFields();
        T result = (T) descriptor.parseResponse(responseStream, headers);
        // A parser returning null becomes a ResponseParsingError, which is reported when it is
        // constructed.
        if (result == null)
        {
            return new WebServiceResponse(descriptor,
                    new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, connection));
        } else
        {
            return new WebServiceResponse(descriptor, result);
        }
    }

    /**
     * Executes a request and returns the results.
     *
     * @param descriptor the webservice descriptor to read from.
     * @return The response to the request.
     */
    private WebServiceResponse executeRequest(IWebServiceTaskDescriptor descriptor, int connectTimeout, int readTimeout)
    {
        return executeRequestUrl(descriptor, null, connectTimeout, readTimeout);
    }

    /**
     * Executes a request against the specified URL and returns the results.
     *
     * @param descriptor the web-service descriptor to read from.
     * @return The response to the request.
     */
    private WebServiceResponse executeRequestUrl(IWebServiceTaskDescriptor descriptor, String redirectLocation, int connectTimeout, int readTimeout)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url;
            if (redirectLocation != null)
            {
                url = new URL(redirectLocation);
            }
            else
            {
                url = new URL(buildUrl(descriptor.getUrl(), descriptor));
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            // Headers must be set before writeRequestBody, because opening the output stream
            // connects, and changing headers after that throws IllegalStateException.
            addRequestHeaders(connection, descriptor);

            writeRequestBody(connection, descriptor);

            connection.connect(); //Starts the request... May take a while...


            int responseCode = connection.getResponseCode();
            // 301, 302, 303, 307 and 308 are all treated as redirects.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307
                    || responseCode == 308) //307 and 308 have no constants in HttpURLConnection
            {
                if (connection instanceof HttpsURLConnection)
                { //redirects are only followed from plain http connections
                    return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, "Bad redirect", connection));
                }
                // Location is resolved against the current URL, so relative redirects work.
                String redirect = connection.getHeaderField("Location");
                URL redirectUrl = new URL(url, redirect);

                // The target is used as given, keeping its own query. Each hop gets the full
                // timeouts again, and the finally block
                // disconnects this connection only after the redirected call returns.
                return executeRequestUrl(descriptor, redirectUrl.toExternalForm(), connectTimeout, readTimeout); //read the redirected version
            } else if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED)
            {
                return readResponse(connection, descriptor);
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {
                return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientBadRequestError, connection));
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientUnauthorizedError, connection));
            } else if (responseCode == 429)
            {
                return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.TooManyRequestsError, connection));
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR)
            {
                return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, connection));
            } else if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && responseCode < 600)
            {
                return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebServerError, connection));
            } else
            {
                return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, connection));
            }
        } catch (WebServiceFailedException e)
        {
            return new WebServiceResponse(descriptor, e);
        } catch (SSLException e)
        {
            return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebSecurityError, e, connection));
        } catch (MalformedURLException | RuntimeException | VirtualMachineError e)
        {
            return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientError, e, connection));
        } catch (UnknownHostException e)
        {
            return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.NoNetworkConnectionError, e, connection));
        } catch (IOException e)
        {
            return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, e, connection));
        } finally
        {
            // Runs on every path, including success, so parseResponse must finish reading before
            // readResponse returns.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the url
     *
     * @param descriptor - the current task descriptor
     * @return the built URL
     */
    private String buildUrl(String url, IWebServiceTaskDescriptor descriptor)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(url);
        builder.encodedQuery(descriptor.getEncodedQuery());

        return builder.build().toString();
    }

    /**
     * Writes the request body to the server for post and put requests.
     *
     * @param connection the connection pointing at the server
     * @param descriptor the request information
     * @throws IOException An exception writing to or reading from the web service.
     */
    private void writeRequestBody(HttpURLConnection connection,
                                  IWebServiceTaskDescriptor descriptor) throws IOException
    {
        if (descriptor.hasBody())
        {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(descriptor.getContentLength());
            descriptor.writeBody(connection.getOutputStream());
        }
    }

    /**
     * Adds the request headers.
     *
     * @param connection the connection pointing at the server
     * @param descriptor the request information
     */
    private void addRequestHeaders(HttpURLConnection connection, IWebServiceTaskDescriptor descriptor)
    {
        //Add the mobile framework headers
        connection.addRequestProperty("X-Requested-With", "Android");
        connection.addRequestProperty("X-Epic-Copyright",
                "The contents of this message are copyrighted and confidential. Any use or reproduction of" +
                        " this message other than with Acme's HealthPortal is strictly prohibited");
        //Get the access version from the user, if there is one
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,
                IApplicationComponentAPI.class);
        IPEUser user = null;
        // The access version header is sent only when the application API, its user context, the
        // user and the version are all present.
        if (appAPI != null && appAPI.getUserContext() != null)
        {
            user = appAPI.getUserContext().getUser();
        }
        String accessVersion = user == null ? null : user.getAccessVersion();
        if (accessVersion != null)
        {
            connection.addRequestProperty("X-Epic-AccessVersion", accessVersion);
        }

        //Add the descriptor's request headers
        HashMap<String,
                String> headers = descriptor.getRequestHeaders();
        if (headers != null)
        {
            Set<String> keys = headers.keySet();
            for (String key : keys)
            {
                String value = headers.get(key);
                connection.addRequestProperty(key, value);
            }
        }
    }

    /**
     * This is what is executed on a background thread when the task is created.
     *
     * @param params 1 max size array that exactly contains the descriptor for this request
     * @return The response to the request
     */
    @SafeVarargs
    @Override
    protected final WebServiceTask.WebServiceResponse doInBackground(IWebServiceTaskDescriptor<T>... params)
    {
        // Exactly one descriptor is expected per execution.
        if (params.length != 1)
        {
            Log.e("WebServiceTask", "Invalid number of parameters passed, must be 1.");
            return null;
        }
        IWebServiceTaskDescriptor<T> descriptor = params[0];
        String url = descriptor.getUrl();
        if (StringUtils.isNullOrEmpty(url))
        {
            Log.e("WebServiceTask", "URL was not set on the request");
            return new WebServiceResponse(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientError,
                    new MalformedURLException("URL was not set on the request"), (HttpURLConnection) null));
        }
        // Timeouts are chosen from the descriptor URL only. A redirect keeps the timeouts picked
        // here.
        if (url.endsWith("Document/getDocument") || url.endsWith("TestResults/getBlobScan") || url.endsWith("Billing/getBillingDocument"))
        {
            //Document downloads may take long, so they get a ten minute timeout
            return executeRequest(descriptor, 600000, 600000);

        } else if (url.contains("homepage/getmixeditemfeed") || url.contains("homepage/getmenus"))
        {
            // Five minutes, in milliseconds, for the home page feed and menus; contains() matches
            // anywhere in the URL and is case-sensitive.
            return executeRequest(descriptor, 300000, 300000);
        } else
        {
            return executeRequest(descriptor, defaultTimeout, defaultTimeout);
        }
    }

    @Override
    protected void onPostExecute(WebServiceResponse response)
    {
        // AsyncTask runs this on the main thread, so descriptor callbacks run there.
        IWebServiceTaskDescriptor descriptor = response.getDescriptor();
        Object result = response.getResult();

        // If result is null the request failed, so the descriptor is told of the failure instead.
        if (result != null)
        {
            descriptor.onSuccess(result);
        } else
        {
            descriptor.onFailure(response.getException());
        }
    }

    /**
     * Sets the default timeout used on WebCalls that do not specify a timeout
     *
     * @param timeout a value in ms (minimum value 1000)
     */
    public void setDefaultTimeout(int timeout)
    {
        // Values below 1000 ms are raised to 1000, so setDefaultTimeout(500) stores 1000. The two
        // longer timeout groups in doInBackground are unaffected.
        defaultTimeout = Integer.max(1000, timeout);
    }
}
