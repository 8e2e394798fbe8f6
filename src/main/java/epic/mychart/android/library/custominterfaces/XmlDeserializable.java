package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object that reads itself from XML: the parser stands on its start tag and the object reads
 * up to the end tag of the given name.
 */
public interface XmlDeserializable {

    void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException;
}
