package epic.mychart.custominterfaces;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/** An interface allowing for low-level handling of streamed data. */
public interface ServiceStreamWriter
{
	/** Writes the data to be sent to the server into the provided stream.<br><br>
	 * 
	 * 	<b>Throws</b><br>
	 *  <u>FileNotFoundException:</u> Since the function expects a file to be sent, it is possible that the file could not be found.<br>
	 *  <u>IOException:</u> If writing to the output stream fails.<br>
	 *  <u>OOM:</u> If there is not enough memory to write the data for this file.<br>
	 * 
	 * 	@param os The stream into which the file (byte array) will be written.
	 */
	void writeToOuputStream(OutputStream os) throws UnsupportedEncodingException, FileNotFoundException, IOException, OutOfMemoryError;
}
