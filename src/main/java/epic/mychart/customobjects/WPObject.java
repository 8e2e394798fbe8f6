package epic.mychart.customobjects;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementations read child tags from the parser's current position until refName closes, or
 * until the current node closes when refName is null.
 */
public interface WPObject
{
	/**
	 * Parse an object, reading through one element.
	 * <ul>
	 * <li>Note: This should only be used internally, while parsing a tag from {@link WPXML}.
	 * 	 The functions here will iterate through subtags and parse them too.
	 *</ul>
	 * @param xpp the {@link XmlPullParser} to use to parse into this object.
	 * @param refName optional - if null is passed in, the object is parsed until the current xml node is closed
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void parse(XmlPullParser xpp, final String refName) throws XmlPullParserException, IOException;
}
