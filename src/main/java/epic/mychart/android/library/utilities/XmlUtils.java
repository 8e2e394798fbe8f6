package epic.mychart.android.library.utilities;

import android.util.Log;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.customobjects.ParsedResultDetail;
import epic.mychart.android.library.customobjects.ParsedResultList;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * {@link XmlUtils} is a utility class for handling the parsing of XML.
 */
public final class XmlUtils
{
	/**
	 * No instances are created; every member is static.
	 */
	private XmlUtils() {}

	/**
	 * Namespaces
	 */
	public static String namespace2010 = "MyChartMobile.2010.Services";
	public static String namespace2011 = "MyChartMobile.2011.Services";
	public static String namespace2012 = "MyChartMobile.2012.Services";
	public static String namespace2013 = "MyChartMobile.2013.Services";
	public static String namespace2014 = "MyChartMobile.2014.Services";
	public static String namespace2015 = "MyChartMobile.2015.Services";
	public static String namespace2016 = "MyChartMobile.2016.Services";
	public static String namespace2017 = "MyChartMobile.2017.Services";
	public static String namespace2018 = "MyChartMobile.2018.Services";
	public static String namespace2019 = "MyChartMobile.2019.Services";
	public static String namespace2021 = "MyChartMobile.2021.Services";

	/**
	 * Returns the namespace uri portion of a given namespace.
	 * @param ns The given namespace.
	 * @return The namespace uri portion.
	 */
	public static String getNamespaceUri(CustomAsyncTask.Namespace ns)
	{
		String result;
		// A null ns throws NullPointerException from this switch. Any constant without its own
		// case falls back to namespace2010.
		switch (ns) {
			case MyChart_2011_Service:
				result = namespace2011;
				break;
			case MyChart_2012_Service:
				result = namespace2012;
				break;
            case MyChart_2013_Service:
                result = namespace2013;
                break;
			case MyChart_2014_Service:
				result = namespace2014;
				break;
			case MyChart_2015_Service:
				result = namespace2015;
				break;
			case MyChart_2016_Service:
				result = namespace2016;
				break;
			case MyChart_2017_Service:
				result = namespace2017;
				break;
			case MyChart_2018_Service:
				result = namespace2018;
				break;
			case MyChart_2019_Service:
				result = namespace2019;
				break;
			case MyChart_2021_Service:
				result = namespace2021;
				break;
			default:
				result = namespace2010;
				break;
		}
		// For example, MyChart_2014_Service gives "urn:Epic-com:MyChartMobile.2014.Services".
		return String.format("urn:Epic-com:%1$s", result);
	}

	/**
	 * Returns a formatted xmlns declaration for the given business service.
	 * @param ns The business service.
	 * @return A formatted xmlns declaration for the given business service.
	 */
	public static String xmlnsDeclaration(CustomAsyncTask.Namespace ns)
	{
		// For example, MyChart_2021_Service gives
		// xmlns="urn:Epic-com:MyChartMobile.2021.Services".
		return String.format("xmlns=\"%1$s\"", getNamespaceUri(ns));
	}

	/**
	 * Returns a closing tag like "</tag>".
	 * @param tag The name of the tag.
	 * @return A closing tag.
	 */
	public static String closingTag(String tag)
	{
		return String.format("</%s>", tag);
	}

	/**
	 * Returns an opening tag like <tag>.
	 * @param tag The name of the tag.
	 * @return An opening tag.
	 */
	public static String openTag(String tag)
	{
		return openTagWithAttributes(tag, "");
	}

	/**
	 * Returns an opening tag with the given attributes, or a plain opening tag if there are none.
	 * @param tag The name of the tag.
	 * @param attributes The attributes of the tag.
	 * @return A formatted tag opening.
	 */
	public static String openTagWithAttributes(String tag, String attributes)
	{
		// The attributes argument must not be null. An empty string gives "<tag>". Otherwise a
		// single space separates the tag from the attributes.
		if (attributes.isEmpty())
		{
			return String.format("<%s>", tag);
		}
		return String.format("<%s %s>", tag, attributes);
	}

	/**
	 * Returns an opening tag with the xmlns declaration of the given business service.
	 * @param tag The name of the tag.
	 * @param ns The business service.
	 * @return A formatted tag opening.
	 */
	public static String openingTag(String tag, CustomAsyncTask.Namespace ns)
	{
		// For example, tag "GetInfo" gives <GetInfo
		// xmlns="urn:Epic-com:MyChartMobile.20xx.Services">, with the year taken from ns.
		return String.format("<%1$s %2$s>", tag, xmlnsDeclaration(ns));
	}

	/**
	 * Returns the text of the first tag with the specific name in this xml text.
	 * @param xml The xml text to look for the given tag in.
	 * @param tag The tag to look for.
	 * @return The text in the given tag.  Returns an empty string if nothing is found.
	 */
	public static String getElementText(String xml, String tag)
	{
		//Basic null checks
		if (StringUtils.isNullOrEmpty(xml) || StringUtils.isNullOrEmpty(tag))
		{
			return "";
		}
		// Case is folded with Locale.US so the match does not depend on the device locale. Under a
		// Turkish locale, for example, "I" would lower-case to a dotless i.
		String tempTag = tag.toLowerCase(Locale.US);
		try
		{
			// The match uses local names and ignores case, so the first matching element at any
			// depth and with any prefix is used.
			XmlPullParser parser = createParser(xml);
			//Skip the junk
			int eventType = parser.next();
			//Skip ahead to the tag
			while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.START_TAG && getLocalName(parser).toLowerCase(Locale.US)
					.equals(tempTag)))
			{
				eventType = parser.next();
			}
			// At END_DOCUMENT the parser has no name, so this becomes "" and the check below
			// fails. The method then returns "".
			String testTag = getLocalName(parser).toLowerCase(Locale.US);
			//Return the text inside it
			if (eventType == XmlPullParser.START_TAG && testTag.equals(tempTag))
			{
				// nextText throws when the element contains child elements. The catch below turns
				// that into an empty result.
				return parser.nextText();
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			//return blank if there's an exception
		}
		return "";
	}

	/**
	 * Returns an xml element string containing the given text.
	 * @param tagName The tag name
	 * @param content The string to put between the tags
	 * @param attributes The attributes inside the opening tag
	 * @return A tagName tag, followed by the content, followed by a closing tagName tag
	 */
	public static String buildElement(String tagName, String content, String attributes)
	{
		// Null and empty attributes both produce the plain form. Tag name, attributes and content
		// are inserted as given, with no escaping.
		if (StringUtils.isNullOrEmpty(attributes))
		{
			return String.format("<%s>%s</%s>", tagName, content,
								 tagName);
		}
		else
		{
			return String.format("<%s %s>%s</%s>", tagName, attributes, content,
								 tagName);
		}
	}

	/**
	 * Returns an xml element string containing the given text.
	 * @param tagName The tag name
	 * @param content The string to put between the tags
	 * @return A tagName tag, followed by the content, followed by a closing tagName tag
	 */
	public static String buildSimpleElement(String tagName, String content)
	{
		return buildElement(tagName, content, "");
	}

	/**
	 * Converts some common XML characters into their XML escapes, or insert the characters for their escapes.
	 * @param str The string to convert to/from XML.
	 * @param FromXml Specifies whether we are converting from XML escapes into characters (true), or inserting XML escapes in place of the encoded characters (false).
	 * @return The original string with the appropriate replacements.
	 */
	public static String convertXmlEntities(String str, boolean FromXml)
	{
		if (StringUtils.isNullOrEmpty(str))
		{
			// Null and empty input are returned unchanged, so null stays null.
			return str;
		}
		if (FromXml)
		{
			//Join up all of the replacements.
			return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&apos;", "'").replace("&amp;", "&");
		}
		else
		{
			// "&" is escaped first so the escapes added afterwards are not escaped again
			return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
	}

	/**
	 * Returns the instance of <see>XmlPullParser</see> given input <code>xml</code>
	 *
	 * @param xml string representation of xml to be used as input for <see>XmlPullParser</see>
	 *
	 * @return Returns instance of <see>XmlPullParser</see>
	 *
	 * @throws XmlPullParserException
	 */
	public static XmlPullParser createParser(String xml) throws XmlPullParserException
	{
		if (xml == null)
		{
			// Null is read as an empty document, so setInput always receives a reader.
			xml = "";
		}
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns names without their prefix. It also lets
		// isNilElement find xsi:nil by namespace URI.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		return xpp;
	}

	/**
	 * Returns the local name portion of a name or tag.  Ignores any namespace prefix.
	 * @param parser The <code>XmlPullParser</code> that's parsing the current xml.
	 * @return The local name portion of the current tag.
	 */
	public static String getLocalName(XmlPullParser parser)
	{
		String name = parser.getName();
		if (name != null)
		{
			// For example, "s:Body" gives "Body" and "a:b:c" gives "c". This covers names that
			// still carry a prefix.
			String[] parts = name.split(":");
			if (parts.length > 1)
			{
				return parts[parts.length - 1];
			}
			else
			{
				return name;
			}
		}
		// Events without a name, such as TEXT or END_DOCUMENT, give "". Callers can therefore
		// compare or lower-case the result without a null check.
		return "";
	}

	/*#####################################
		Begin Parser and Reader Functions
	 #####################################*/

	/**
	 * Reads into the supplied <code>collection</code>, all Strings that are nested between the current element and <code>topLevelTag</code>.
	 *
	 * @param parser                The currently open {@link #createParser(String) XML Parser}.
	 * @param eventType             The current event of the supplied <code>parser</code>.
	 * @param collection            The collection to add any <b>String</b> elements to.
	 * @param topLevelTag           The tag which bounds the area of XML to read for strings.
	 * @return                      The current event of the supplied <code>parser</code>.
	 *
	 * @throws IOException                  if {@link XmlPullParser#next()} throws an <b>IOException</b>.
	 * @throws XmlPullParserException       if {@link XmlPullParser#next()} throws an <b>XmlPullParserException</b>.
	 */
	public static int readStrings(XmlPullParser parser, int eventType, Collection collection, String topLevelTag) throws IOException, XmlPullParserException
	{
		// Reading stops at the first closing tag named topLevelTag, in any case, even a nested one
		// of the same name, or at end of document. That event is returned without being consumed.
		// "string" elements are collected from any depth, ignoring case.
		while (isInsideElement(parser, eventType, topLevelTag))
		{
			if (eventType == XmlPullParser.START_TAG && getLocalName(parser).toLowerCase(Locale.US).equals("string"))
			{
				// nextText leaves the parser on </string>, so the next() below moves past it.
				collection.add(parser.nextText());
			}
			eventType = parser.next();
		}
		return eventType;
	}

	/**
	 * Function used to parse the supplied <code>parser</code>.<br/><br/>
	 *
	 * This function is useful when you want to parse the supplied <code>parser</code> without having to loop over it using <code>next()</code> and <code>getEventType()</code>
	 *
	 * @param parseInstance         The {@link ParsedResultList} to deserialize into.
	 * @param parser                The currently open {@link #createParser(String) XML Parser}.
	 * @param bodyTagName           The name of the tag that contains the data to be deserialized.
	 * @param topLevelTagName       The expected name of the top most XML tag.
	 * @param deserializer          The class to deserialize the XML into.
	 *
	 * @return The supplied <code>parseInstance</code> parsed with the given <code>parser</code>
	 */
	private static ParsedResultList readObjectInto(ParsedResultList parseInstance, XmlPullParser parser, String bodyTagName, String topLevelTagName, Class deserializer)
	{
		// parseInstance is filled in place and returned as the same object, which is why
		// readObjectWrapper can cast the result back to ParsedResultDetail. Any error ends the
		// read, but everything collected so far is kept.
		ParsedResultList currentInstance = parseInstance;
		List instanceList = currentInstance.getItems();
		Map keyValuePairs = currentInstance.getKeyValueMap();
		StringBuilder buf = new StringBuilder();
		boolean needsTopLevel = topLevelTagName != null && topLevelTagName.length() > 0;   // flag to see if we should worry about a top level tag
		try
		{
			int eventType = parser.next();   //  next() - skips the first start tag
			boolean done = false;
			boolean firstLoop = true;
			while (eventType != XmlPullParser.END_DOCUMENT && !done)
			{
				boolean parseNext = true;
				if (eventType == XmlPullParser.START_TAG)
				{
					String tagName = getLocalName(parser);
					if (tagName.equalsIgnoreCase(bodyTagName))   /// look for the <ObjectType> tag(s)
					{
						/// this is where we deserialize an individual object
						XmlDeserializable object = (XmlDeserializable)deserializer.newInstance();
						object.parse(parser, bodyTagName);
						instanceList.add(object);
						parseNext = true;
					}
					else
					{
						if (!firstLoop)   // if we are not at the top level of the xml in this function we parse all the tags encountered as key/value pairs otherwise we just add objects.
						{   /// parse other tags as key/value pairs
							/// example: <AverageSpeed>80.5</AverageSpeed>
							if (buf.length() > 0)
							{
								// The buffer is reused for each key/value tag, so it is cleared
								// before it gathers new text.
								buf.delete(0, buf.length());
							}
							parseNext = true;   // we assume that there will be no nested tags. eg: <AverageSpeed>80.5</AverageSpeed>
							boolean innerLoopDone = false;
							while (eventType != XmlPullParser.END_DOCUMENT && !innerLoopDone)
							{
								eventType = parser.next();
								if (eventType == XmlPullParser.START_TAG)   // if we have nested tags then stop looking for deeper tags
								{
									// The nested START_TAG stays current, so the next outer pass
									// treats it as a body object or as its own key/value tag. The
									// enclosing tag is never stored.
									parseNext = false;
									innerLoopDone = true;
								}
								else
								{
									if (eventType == XmlPullParser.END_TAG && getLocalName(parser).equalsIgnoreCase(tagName))  // encountered the closing tag </tag Name>
									{
										// Keys keep their casing from the XML. A repeated tag
										// overwrites the earlier value, and an element with no
										// text stores "".
										keyValuePairs.put(tagName, buf.toString());  // add the key value pair to map
										innerLoopDone = true;
									}
									else
									{
										buf.append(parser.getText());   // buffer the tag text
									}
								}
							}
						}
					}
				}
				else
				{
					// Without topLevelTagName, only END_DOCUMENT ends the loop.
					if (eventType == XmlPullParser.END_TAG && needsTopLevel && getLocalName(parser).equalsIgnoreCase(
							topLevelTagName))
					{
						done = true;
						// The parser is left on the closing top-level tag, unconsumed, so the
						// caller sees it.
						parseNext = false;
					}
				}
				if (parseNext)
				{
					eventType = parser.next();  // iterate
				}
				firstLoop = false;
			}
		}
		catch (XmlPullParserException e)
		{
			Log.d("XML", "XmlPullParserException " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d("XML", "IOException " + e.getMessage());
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return currentInstance;
	}

	/**
	 * Parses a supplied collection of xml into a ParsedResultList containing key/value pairs and object list from the collection tokens. Meant to be used on a collection of xml that contains multiple of the same tag,
	 * which in turn tend to contain multiple values that can be parsed using an tag. This function assumes that
	 * this takes any successive elements of the xml and puts them into key-value pairs, then combines those pairs into a map.
	 *
	 * @param xml               A string containing xml to be parsed.
	 * @param bodyTagName       The name of the tag that contains the data to be deserialized.
	 * @param deserializerClass The class to deserialize the XML into.
	 *
	 * @return The ParsedResultList generated from the xml parameter
	 */
	public static ParsedResultList parseObject(String xml, String bodyTagName, Class deserializerClass)
	{
		ParsedResultList result = new ParsedResultList();
		if (xml == null || xml.length() == 0)
		{
			return result;
		}
		try
		{
			// No top-level tag is given, so reading continues to the end of the document.
			return readObject(createParser(xml), bodyTagName, null, deserializerClass);
		}
		catch (XmlPullParserException e)
		{
			Log.d("XML", "XmlPullParserException " + e.getMessage());
		}
		// Reached only when the parser cannot be created; the result is then empty.
		return result;
	}

	/**
	 * Reads all successive elements of the xml and parses them into a ParsedResultList containing key/value pairs and object list from the successive elements. Meant to be used on a collection of xml that contains multiple
	 * kinds of tag,
	 * which in turn tend to contain multiple values that can be parsed using an tag. This function assumes that
	 * this takes any successive elements of the xml and puts them into key-value pairs, then combines those pairs into a map.
	 *
	 * @param parser            The currently open {@link #createParser(String) XML Parser}.
	 * @param bodyTagName       The name of the tag that contains the data to be deserialized.
	 * @param topLevelTagName   The expected name of the top most XML tag.
	 * @param deserializerClass The class to deserialize the XML into.
	 *
	 * @return A ParsedResultList created from the data in the {@link #createParser(String) XML Parser}.
	 */
	public static ParsedResultList readObject(XmlPullParser parser, String bodyTagName, String topLevelTagName, Class deserializerClass)
	{
		return readObjectInto(new ParsedResultList(), parser, bodyTagName, topLevelTagName, deserializerClass);
	}

	/**
	 * Reads a single element wrapper from an parser and places it into a {@link ParsedResultDetail data structure},
	 * which in turn may contain any number and complexity of child tokens.
	 *
	 * @param parser            The currently open {@link #createParser(String) XML Parser}.
	 * @param bodyTagName       The name of the tag that contains the data to be deserialized.
	 * @param topLevelTagName   The expected name of the top most XML tag.
	 * @param deserializerClass The class to deserialize the XML into.
	 *
	 * @return A parsedResultDetail created from the data in the {@link #createParser(String) XML Parser}.
	 */
	public static ParsedResultDetail readObjectWrapper(XmlPullParser parser, String bodyTagName, String topLevelTagName, Class deserializerClass)
	{
		// This cast holds because readObjectInto returns the very instance passed in.
		return (ParsedResultDetail)readObjectInto(new ParsedResultDetail(), parser, bodyTagName, topLevelTagName, deserializerClass);
	}

	/**
	 * Reads all <b>key</b> and <b>value</b> elements out of an instance of an {@link #createParser(String) XML Reader}.
	 * <p>This function handles successive elements in the xml and parses them into a keyvalue <code>Map</code>.</p>
	 *
	 * @param endTag            The final tag to read to in the a xml reader.
	 *
	 * @param parser            The currently open xml reader.
	 *
	 * @return <code>Map</code> containing the key, value pairs requested.
	 *
	 * @throws IOException              if {@link XmlPullParser#next()} throws an <b>IOException</b>.
	 * @throws XmlPullParserException   if {@link XmlPullParser#next()} throws an <b>XmlPullParserException</b>.
	 */
	public static Map readKeyValuePairs(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException
	{
		Map map = new HashMap();

		// The parser should sit on the start of the element that endTag closes. This first next()
		// moves into its content.
		int eventType = parser.next();
		while (isInsideElement(parser, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG && StringUtils.toLowerCase(getLocalName(parser))
					.equals("keyvalueofstringstring"))
			{
				//Start of keyvalueofstringstring
				String key = "";
				String value = "";
				eventType = parser.next();
				while (eventType == XmlPullParser.TEXT)
				{
					eventType = parser.next();
				}
				// A key is read only when the first child element is named Key. Otherwise key
				// stays "" and the pair is dropped below.
				if (eventType == XmlPullParser.START_TAG) //key attribute always comes first
				{
					if (StringUtils.toLowerCase(getLocalName(parser)).equals("key"))
					{
						key = parser.nextText();
					}
					//Get value
					eventType = parser.next(); // To get past </Key>
					// Whitespace text and end tags are skipped until the next element, which is
					// expected to be Value.
					while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT)
					{
						eventType = parser.next();
					}
					if (eventType == XmlPullParser.START_TAG && StringUtils.toLowerCase(getLocalName(parser))
							.equals(
									"value"))   //If there is no value, this will contain a valid tag, value will be blank
					{
						value = StringUtils.normalize(parser.nextText());
					}

					// Pairs with an empty key or an empty value are left out. For a repeated key,
					// the last value wins.
					if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value))
					{
						map.put(key, value);
					}
				}
			}
			eventType = parser.next();
		}
		return map;
	}

	/**
	 * Reads all <b>key</b> and <b>value</b> elements out of an instance of an {@link #createParser(String) XML Reader}.
	 * <p>This function handles successive elements in the xml and parses them into a keyvalue <code>Map</code>.</p>
	 *
	 * @param endTag            The final tag to read to in the a xml reader.
	 * @param keyTag            The tag to use to match a key to a value.
	 * @param valueTag          The tag that holds the value for the preceding key.
	 * @param parser            The currently open xml reader.
	 * @param map               The supplied Map is used, or if null, a new one is created.
	 *                          <br/>Supply an existing map to avoid allocating memory.
	 * @return A hash map containing the key, value pairs requested.
	 * @throws IOException              if {@link XmlPullParser#next()} throws an <b>IOException</b>.
	 * @throws XmlPullParserException   if {@link XmlPullParser#next()} throws an <b>XmlPullParserException</b>.
	 */
	public static Map readKeyValueMap(String endTag, String keyTag, String valueTag, XmlPullParser parser, Map map) throws IOException, XmlPullParserException
	{
		if (map == null)
		{
			map = new HashMap();
		}
		else
		{
			// A supplied map is emptied first, so any entries it held before are lost.
			map.clear();
		}

		int eventType = parser.next();
		// key carries over between pairs. A value tag with no key before it is stored under "".
		// Two value tags after one key overwrite each other.
		String key = "", text;
		// The loop ends at the closing endTag, matched ignoring case, or at end of document.
		while (!(eventType == XmlPullParser.END_TAG && getLocalName(parser).equalsIgnoreCase(endTag)) && eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(keyTag))
			{
				key = parser.nextText();
			}
			else if (eventType == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(valueTag))
			{
				text = parser.nextText();
				// For example, <Name>color</Name><Val>red</Val> with keyTag "Name" stores "COLOR"
				// -> "red". Keys are upper-cased with Locale.US.
				map.put(key.toUpperCase(Locale.US), text);
			}
			eventType = parser.next();
		}
		return map;
	}

	/**
	 * Parses	 a supplied collection of xml into a HashMap (used to hold key/value pairs).  This function assumes that
	 * this collection of xml consists of multiple successive elements of the following pattern:
	 *
	 * <element>
	 *     <keyTag>Some Key Text</keyTag>
	 *     <valueTag>Some Value Text</valueTag>
	 * </element>
	 *
	 * @param endTag            The final tag to read to in the a xml reader.
	 * @param keyTag            The tag to use to match a key to a value.
	 * @param valueTag          The tag to use to match a key to a value.
	 * @param xml               A string containing xml elements that follow the above pattern.
	 * @param map               The supplied Map is used, or if null, a new one is created.
	 *                          <br/>Supply an existing map to avoid allocating memory.
	 * @return The HashMap generated from the xml parameter, or null if parsing fails.
	 */
	public static Map parseStringMap(String endTag, String keyTag, String valueTag, String xml, Map map)
	{
		try
		{
			// A null xml is parsed as an empty document.
			return readKeyValueMap(endTag, keyTag, valueTag, createParser(xml), map);
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Failure gives null rather than an empty map. A supplied map has already been cleared by
		// then and may hold some pairs.
		return null;
	}

	/**
	 * Skips ahead to the first {@code targetTag} element, stopping at the first end tag, and deserializes that element into {@code output}.
	 * @param xml The XML for the {@code targetTag}
	 * @param targetTag The tag that contains the desired data.
	 * @param output {@link XmlDeserializable} object to write the data to.
	 */
	public static void readElementInto(String xml, String targetTag, XmlDeserializable output)
	{
		if (xml == null || xml.length() == 0)
		{
			// Null or empty input leaves output untouched.
			return;
		}

		try
		{
			XmlPullParser parser = createParser(xml);
			int eventType = parser.next();
			// The search stops at the first END_TAG event, and that includes one reported for a
			// self-closing element. The target must therefore appear before any element closes:
			// "<A><B/><T>" never reaches T. Unlike the other lookups here, the name match is
			// case-sensitive.
			while (eventType != XmlPullParser.END_TAG && !(eventType == XmlPullParser.START_TAG && getLocalName(parser).equals(targetTag)))
			{
				eventType = parser.next();
			}
			// This check tells a found tag apart from a stop at an END_TAG.
			if (eventType == XmlPullParser.START_TAG && getLocalName(parser).equals(targetTag))
			{
				output.parse(parser, targetTag);
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tests if an XML element is a self-closing tag &lt;foo/&gt; or has {@code xsi:nil="true"}.
	 * @param parser an XML parser at a corresponding element
	 * @return whether the tag is self-closing/nil
	 * @throws XmlPullParserException if there's an XML parsing error
	 */
	public static boolean isNilElement(XmlPullParser parser) throws XmlPullParserException
	{
		// Boolean.valueOf accepts "true" in any case and reads a missing attribute (null) as
		// false. isEmptyElementTag is only valid on a START_TAG; anywhere else it throws
		// XmlPullParserException.
		return Boolean.valueOf(parser.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil")) || parser.isEmptyElementTag();
	}

	/**
	 * Test method for validating the position of the supplied <code>parser</code> with respect to <code>topLevelTag</code>
	 *
	 * @param parser                The currently open {@link XmlPullParser}.
	 * @param eventType             The current event of the supplied <code>parser</code>.
	 * @param topLevelTag           The tag which bounds the area of XML to read for strings.
	 *
	 * @return false at the end of the document or at the end tag of <code>topLevelTag</code>, true otherwise
	 */
	public static boolean isInsideElement(XmlPullParser parser, int eventType, String topLevelTag)
	{
		if (eventType == XmlPullParser.END_DOCUMENT)
		{
			return false;
		}
		// The name match ignores case. A null topLevelTag never matches, so then only end of
		// document returns false.
		return !(eventType == XmlPullParser.END_TAG && getLocalName(parser).equalsIgnoreCase(topLevelTag));
	}

	/**
	 * Finds the top level tag of the inner XML element, then parses the specified inner XML into the specified type of object.
	 * @param oXmlElement A string containing the XML representation of a non-List object.
	 * @param topLevelTagName The name of the top level tag for the inner xml element.
	 * @param clazz Class which extends XmlDeserializable to deserialize xml into.
	 * @return The deserialized inner object of class clazz.
	 */
	public static <T extends XmlDeserializable> T parseFirstObject(String oXmlElement, String topLevelTagName, Class<T> clazz)
	{
		T result = null;
		try
		{
			// clazz needs an accessible no-argument constructor.
			result = clazz.newInstance();
			readElementInto(oXmlElement, topLevelTagName, result);
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
		// The new instance is returned even when the tag is not found, holding whatever defaults
		// the class sets. The result is null only when instantiation fails.
		return result;
	}
}
