/*
 * Reads a message list element. Its Messages, LoadMoreErrors and ActionResults children are
 * collected into three lists, and its LoadMoreForAllOrgs text becomes a flag. Child names are
 * compared in lower case, and other children are passed over. The lists are appended to and never
 * cleared, so a second parse into the same instance doubles them.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The response of the message list request: the messages, whether more can be loaded for all
 * organizations, the organizations' load errors and the results of actions still to come.
 */
public class MessageListResponse implements XmlDeserializable {
    private final ArrayList<Message> messages = new ArrayList<>();
    /**
     * Holds the parsed LoadMoreErrors children, which getExtras returns.
     */
    private final ArrayList<LoadMoreMessagesError> extras = new ArrayList<>();
    private final ArrayList<ActionResult> actionResults = new ArrayList<>();
    private Boolean loadMoreForAllOrgs = Boolean.FALSE;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "messages":
                        messages.addAll(XmlUtils.readObject(parser, "Message", "Messages", Message.class).getItems());
                        break;
                    // Boolean.valueOf gives true only for the text "true" in any letter case, so
                    // anything else, including padded text such as " true", reads as false.
                    case "loadmoreforallorgs": loadMoreForAllOrgs = Boolean.valueOf(parser.nextText()); break;
                    case "loadmoreerrors":
                        extras.addAll(XmlUtils.readObject(parser, "LoadMoreMessagesError", "LoadMoreErrors", LoadMoreMessagesError.class).getItems());
                        break;
                    case "actionresults":
                        actionResults.addAll(XmlUtils.readObject(parser, "ActionResult", "ActionResults", ActionResult.class).getItems());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * An ArrayList at run time.
     */
    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Never null: the flag starts as FALSE, and Boolean.valueOf never returns null.
     */
    public Boolean getLoadMoreForAllOrgs() {
        return loadMoreForAllOrgs;
    }

    public List<LoadMoreMessagesError> getExtras() {
        return extras;
    }

    public List<ActionResult> getActionResults() {
        return actionResults;
    }
}
