package epic.mychart.android.library.utilities;

import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.customobjects.ParsedResultList;

/**
 * Reading of web service XML responses for model classes; the parsing itself is {@link XmlUtils}'s.
 */
public final class ResponseParser {

    private ResponseParser() {}

    /**
     * @return a parser positioned at the start of the XML.
     */
    public static XmlPullParser getParser(String xml) throws XmlPullParserException {
        return XmlUtils.createParser(xml);
    }

    public static XmlPullParser parse(String xml) throws XmlPullParserException {
        return XmlUtils.createParser(xml);
    }

    /**
     * @return the element name without its namespace prefix.
     */
    public static String getTagName(XmlPullParser parser) {
        return XmlUtils.getLocalName(parser);
    }

    public static String getElementName(XmlPullParser parser) {
        return XmlUtils.getLocalName(parser);
    }

    public static String currentName(XmlPullParser parser) {
        return XmlUtils.getLocalName(parser);
    }

    /**
     * @return true if the element is marked nil (it has no value).
     */
    public static boolean isNil(XmlPullParser parser) throws XmlPullParserException {
        return XmlUtils.isNilElement(parser);
    }

    public static boolean isEmptyElement(XmlPullParser parser) throws XmlPullParserException {
        return XmlUtils.isNilElement(parser);
    }

    /**
     * @return false at the end of the document or at the end tag named endTag, true otherwise.
     */
    public static boolean isWithinElement(XmlPullParser parser, int eventType, String endTag) {
        return XmlUtils.isInsideElement(parser, eventType, endTag);
    }

    public static boolean isInElement(XmlPullParser parser, int eventType, String endTag) {
        return XmlUtils.isInsideElement(parser, eventType, endTag);
    }

    public static boolean isNotEndTag(XmlPullParser parser, int eventType, String endTag) {
        return XmlUtils.isInsideElement(parser, eventType, endTag);
    }

    public static boolean hasMoreContent(XmlPullParser parser, int eventType, String endTag) {
        return XmlUtils.isInsideElement(parser, eventType, endTag);
    }

    public static boolean shouldContinueParsing(XmlPullParser parser, int eventType, String endTag) {
        return XmlUtils.isInsideElement(parser, eventType, endTag);
    }

    /**
     * Reads every bodyTagName element up to the end of topLevelTagName into objects of the class.
     */
    public static ParsedResultList parseList(XmlPullParser parser, String bodyTagName, String topLevelTagName, Class deserializerClass) {
        return XmlUtils.readObject(parser, bodyTagName, topLevelTagName, deserializerClass);
    }

    /**
     * Reads every bodyTagName element up to the end of topLevelTagName into a list that can be parcelled.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> ParcelableList<T> parseParcelableList(XmlPullParser parser, String bodyTagName, String topLevelTagName, Class<T> deserializerClass) {
        ParcelableList<T> list = new ParcelableList<>();
        list.setObjectList(XmlUtils.readObject(parser, bodyTagName, topLevelTagName, deserializerClass).getItems());
        return list;
    }

    /**
     * @return the first tagName element of the XML read into a new object of the class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends XmlDeserializable> T parse(String xml, String tagName, Class<T> deserializerClass) {
        return (T) XmlUtils.parseFirstObject(xml, tagName, deserializerClass);
    }
}
