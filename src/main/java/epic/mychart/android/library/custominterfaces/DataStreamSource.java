package epic.mychart.android.library.custominterfaces;

import java.io.IOException;
import java.io.OutputStream;

/** A source that writes the body of a POST request to the request's stream. */
public interface DataStreamSource {
    void writeData(OutputStream outputStream) throws IOException;
}
