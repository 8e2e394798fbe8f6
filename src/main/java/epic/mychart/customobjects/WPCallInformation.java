package epic.mychart.customobjects;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Build;

import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.DeviceTimer;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPNetwork;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPTicketEncryption;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.util.ByteArrayBuffer;

/** For use when we want to read from a read-buffer and then use that stream 
 * 	to set variables that aren't just the response. */
public class WPCallInformation
{
	private String url = "";
	private String method = "";
	private byte[] bytes = null;
	private String xml = "";
	private int statusCode = -1;
	private String statusString = "";
	private Throwable e = null;
	private boolean isResponseSet = false;
	
	private Object result;
	
	/**
	 * Both stay null until prepareReport or clear runs. sendReport writes "NULL" for null.
	 */
	private String connectivity;			// NetworkInfo.DetailedState
	private String dataType;				// Network.DataType
	
	/** Sets the status code, status description, bytes, xml and ResponseIsSet from the response.<br><br>
	 * 
	 * 	<b>REMINDER TO ALSO SET IN THIS FUNCTION WHEN ADDING NEW VARIABLE:</b><br>
	 * 
	 *  - clear()<br>
	 * @param response The response returned from the API call.
	 */
	public void setAllFromResponse(HttpURLConnection response, boolean updateHeader)
	{
		// The status must be read first, because isResponseOk depends on statusCode and
		// isResponseSet.
		setStatusFromResponse(response);
		isResponseSet = true;
		if (isResponseOk())
		{
			// The ticket is refreshed only on OK responses, and only when the caller asks for it.
			if(updateHeader)
				updateTicket(response);
			setBytesFromResponse(response);
			try
			{
				// If reading the body failed, bytes stays null, so this throws. The exception is
				// recorded rather than propagated.
				xml = new String(bytes, "UTF-8");
				result = xml;
			}
			catch (Throwable t)
			{
				setException(t);
			}
		}
	}

	public void setAllFromResult(String resultxml, boolean _isResponseSet)
	{
		xml = resultxml;
		// The call is marked successful with status 200 only when the flag is set and the XML is
		// not blank. Otherwise only xml changes.
		if(_isResponseSet && !WPString.isNullOrWhiteSpace(resultxml))
		{
			isResponseSet =true;
			statusCode = 200;
		}
	}

	/** Resets or 'clears' the CallInformation class. Run this before any
	 * 	API call so that information it doesn't know is clean. */
	public void clear()
	{
		// method is not reset here, so it carries over to the next call.
		url = "";
		bytes = null;
		xml = "";
		statusCode = -1;
		statusString = "";
		e = null;
		isResponseSet = false;
		result = null;
		connectivity = "";
		dataType = "";
	}

	/**
	 * Checks the HttpUrlConnection for an updated ticket from the server and updates it for use on
	 * future calls.
	 * @param response - HttpUrlConnection received from the API call
	 */
	private void updateTicket(HttpURLConnection response)
	{
		String sticket = response.getHeaderField("X-Epic-Authenticator");
		// A blank header leaves the stored ticket and its timestamp untouched.
		if (!WPString.isNullOrWhiteSpace(sticket))
		{
			//re-encrypt the ticket if needed
			if(Session.get("keep_selectedMethod")!=null)
			{
				WPTicketEncryption.TicketEncryptionMethod tickEM = WPTicketEncryption.TicketEncryptionMethod.
						parse(Integer.valueOf((String) Session.get("keep_selectedMethod")));
				 sticket = WPTicketEncryption.Encrypt(sticket, tickEM);
			}
			Session.add("keep_sTicket", sticket);
			DeviceTimer.setTicketTimestamp();
		}
	}

	/** Reads the response stream into the byte array. */
	private void setBytesFromResponse(HttpURLConnection response)
	{
		if (response != null)
		{
			InputStream is = null;
			try
			{
				is = response.getInputStream();
				// Reads byte by byte into a buffer that grows from capacity 1, until read returns
				// -1. If read throws, the stream is still closed in the finally block.
				ByteArrayBuffer baf = new ByteArrayBuffer(1);
				int current = 0;
				while ((current = is.read()) >= 0)
				{
					baf.append(current);
				}
				is.close();
				bytes = baf.toByteArray();
			}
			catch (IOException e1)
			{
				this.setException(e1);
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
	}
	
	/** Takes a HttpURLConnection response and finds the code and status string for the response.
	 * 	Use getStatusString to actually return the status string. 
	 * @param response Response returned from an API call.
	 */
	private void setStatusFromResponse(HttpURLConnection response)
	{
		if (response != null)
		{
			try
			{
				// On failure, statusCode keeps its previous value, -1 after clear.
				statusCode = response.getResponseCode();
				statusString = response.getResponseMessage();
			}
			catch(Exception e)
			{
				this.setException(e);
			}
		}
	}
		
	/*** Checks to see if the response is set without an exception and the server response code is between 200 and 299. */
	public boolean isResponseOk()
	{
		// Needs both a response set and no recorded exception, as well as the code range check.
		return( isResponseSet && this.e == null && statusCode >= 200 && statusCode < 300);
	}
	
	/** Convenience function that checks whether an exception has been set. */
	public boolean isException()
	{
		return this.e != null;
	}
	
	public boolean isSecurityException()
	{
		return isSecurityException(e);
	}
	/** Go through the exception causes to figure out if we're dealing with a 
	 * 	certificate error. */
	private boolean isSecurityException(Throwable ex)
	{
		if (ex == null)
			return false;
		else if (ex instanceof GeneralSecurityException || ex instanceof SSLException)
		{
			// Embedded exception is a security exception.
			return true;
		}
		else
		{
			// Walks the cause chain until a security exception or a null cause.
			return this.isSecurityException(ex.getCause());
		}
	}
	
	/** Returns the server response in the form of a byte array. */
	public byte[] getBytes()
	{
		return this.bytes;
	}
	
	/** Returns the exception associated with these values. */
	public Throwable getException()
	{
		return this.e;
	}

	public void setException(Throwable e)
	{
		this.e = e;
	}

	/** Returns the method type the server call wishes to use.
	 * @return One of the HTTPCall method types, defined as a string.
	 */
	public String getMethod()
	{
		return method;
	}
	
	/**
	 * Sets the method type used by this server call.
	 * @param method - One of the HTTPCall method types, defined as a string.
	 */
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/** Gets the xml from the response. */
	public String getXML()
	{
		return this.xml;
	}
	
	/** Returns the status of this call as a string. */
	public String getStatusString()
	{
		return this.statusString;
	}
	
	/** Returns the status code of returned from the server as an int. Full
	 * 	list of status codes can be found on the web. */
	public int getStatusCode()
	{
		return this.statusCode;
	}
	
	/** Gets the Stored API Call URL. */
	public String getUrl()
	{
		return this.url;
	}
	
	/** Sets the url string identifying our API call. Used for error reporting. */
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	/** Return the result object that we may have set previously. */
	public Object getResult()
	{
		return this.result;
	}
	
	/** Sets the result object.
	 * @param result The result object to store. */
	public void setResult(Object result)
	{
		this.result = result;
	}
	
	/**
	 * Establishes necessary connection information
	 * @param c Context used to get device's connection information
	 */
	public void prepareReport(Activity c)
	{
		NetworkInfo aNetInf = WPNetwork.getNetworkInfo(c);
		if (aNetInf != null)
		{
			this.connectivity = aNetInf.getDetailedState().name();
			this.dataType = aNetInf.getTypeName();
		}
	}

	
	/**
	 * Creates the XML report for sending through the Report API Call
	 * @return main xml file string
	 */
	public String sendReport()
	{
		String sID = CustomStrings.getOrgID();
		StackTraceElement[] ste = null;
		String sMessage = "";
		String sToStr = "";
		String sCode = Integer.toString(this.getStatusCode());
		if (isException())
		{
			Throwable ex = this.getException();
			ste = ex.getStackTrace();
			sToStr = ex.toString();
			// A blank message is written as null rather than as an empty string.
			if(!WPString.isNullOrWhiteSpace(ex.getMessage()))
				sMessage = ex.getMessage();
			else sMessage = null;
		}
		
		StringBuilder sbReport = new StringBuilder();
		sbReport.append(WPXML.writeHeader());
		sbReport.append(WPXML.writeRoot("Report",""));
		// Before login there is no org ID, so a fixed placeholder is written instead.
		if(sID==null)
			sID = "***PRELOGIN***";
		sbReport.append(WPXML.writeTag("OrgID",sID))
				.append(WPXML.writeTag("Method",this.getMethod())).append(WPXML.writeTag("URL",this.getUrl())).append(WPXML.writeParent("ExceptionInfo"))
				.append(WPXML.writeTag("ToString",sToStr)).append(WPXML.writeTag("Message",sMessage)).append(WPXML.writeParent("StackTrace"));
		// With no exception, the StackTrace element is written empty.
		if (ste != null) for (StackTraceElement s : ste)
		{
			sbReport.append(WPXML.writeTag("StackTraceElement",s.toString()));
		}
		sbReport.append(WPXML.closeParent("StackTrace"))
				.append(WPXML.closeParent("ExceptionInfo"))
				.append(WPXML.writeTag("HttpStatusCode",sCode))
				.append(WPXML.writeTag("HttpStatus",this.getStatusString()))
				.append(WPXML.writeTag("ConnectionStatus",(this.connectivity==null?"NULL":this.connectivity)))
				.append(WPXML.writeTag("ConnectionType",(this.dataType==null?"NULL":this.dataType)))
				.append(WPXML.writeTag("TimeStamp",WPDate.DateToString(null, new Date(), WPDate.DateFormatType.SERVER)))
				.append(WPXML.writeTag("OSVersion",Build.VERSION.RELEASE))
				.append(WPXML.writeTag("DeviceModel",Build.MODEL))
				.append(WPXML.writeTag("AppVersion",WPApplication.appVersion))
				.append(WPXML.closeParent("Report"));

		return sbReport.toString();
	}
}
