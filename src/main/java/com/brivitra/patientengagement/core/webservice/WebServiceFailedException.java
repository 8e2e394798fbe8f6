package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.model.ReportableIssue;

import java.net.HttpURLConnection;

/**
 * Represents an error thrown from a failed web service call. This exception can be thrown if the web server returns a
 * non success status code, if there is a network connection problem, or if a response is unable to be parsed.
 */
public class WebServiceFailedException extends Throwable
{
    /**
     * Read only in the constructor; while true, new instances are not reported, but earlier ones
     * already were. The class extends Throwable directly, so catch (Exception) does not catch it.
     */
    public static boolean reportingSuppressed;

    private final WebServiceExceptionType type;
    private final Throwable causeError;
    private final String detail;
    private final HttpURLConnection connection;

    public WebServiceFailedException(WebServiceExceptionType type)
    {
        this(type, null, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType type, String detail)
    {
        this(type, null, detail, null);
    }

    public WebServiceFailedException(WebServiceExceptionType type, Throwable causeError)
    {
        this(type, causeError, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType type, HttpURLConnection connection)
    {
        this(type, null, null, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType type, Throwable causeError, String detail)
    {
        this(type, causeError, detail, null);
    }

    public WebServiceFailedException(WebServiceExceptionType type, String detail, HttpURLConnection connection)
    {
        this(type, null, detail, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType type, Throwable causeError, HttpURLConnection connection)
    {
        this(type, causeError, null, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType type, Throwable causeError, String detail, HttpURLConnection connection)
    {
        // All four fields are assigned before ReportableIssue receives this, so it can read them;
        // keep that order.
        super();
        // Set the values of the exception
        this.type = type;
        this.causeError = causeError;
        this.detail = detail;
        this.connection = connection;

        // Report the issue unless the connection says otherwise or reporting is suppressed
        if (!ReportableIssue.isReportConnection(connection) && !reportingSuppressed)
        {
            // Create and send the reportableIssue
            ReportableIssue reportableIssue = new ReportableIssue(this);
            // Reporting happens during construction, so creating an instance sends a report even
            // if it is never thrown.
            reportableIssue.send();
        }

    }

    public HttpURLConnection getConnection()
    {
        return connection;
    }

    public String getDetail()
    {
        return detail;
    }

    public Throwable getCauseError()
    {
        return causeError;
    }

    public WebServiceExceptionType getType()
    {
        return type;
    }

    @Override
    public String getMessage()
    {
        // Gives the type name alone, or "Type: detail" when detail is set; the cause is not
        // included.
        String message = type.name();
        if (detail != null)
        {
            message += ": " + detail;
        }
        return message;
    }
}
