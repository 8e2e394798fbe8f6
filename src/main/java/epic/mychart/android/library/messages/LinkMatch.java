package epic.mychart.android.library.messages;

/**
 * A link found in a message body: where its display text sits in the plain text, its url, and
 * whether it was a plain-text link (routed to the listener) or an HTML anchor.
 */
class LinkMatch {
    private final int start;
    private final int end;
    private final String url;
    private final boolean plainText;

    LinkMatch(int start, int end, String url, boolean plainText) {
        this.start = start;
        this.end = end;
        this.url = url;
        this.plainText = plainText;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    String getUrl() {
        return url;
    }

    boolean isPlainText() {
        return plainText;
    }
}
