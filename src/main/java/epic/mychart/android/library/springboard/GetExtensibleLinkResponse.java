package epic.mychart.android.library.springboard;

/**
 * How a custom feature's link opens, as the extensible link service answers it (see the core
 * GetExtensibleLinkResponse, whose launch mode codes these carry).
 */
public final class GetExtensibleLinkResponse {

    private GetExtensibleLinkResponse() {
    }

    /** Where a custom feature opens: in the app, in an outside browser, in a browser tab over the app, or embedded. */
    public enum LaunchMode {
        Internal(1), External(2), Popup(3), InternalEmbed(9);

        private final int value;

        LaunchMode(int value) {
            this.value = value;
        }

        /** The launch mode of the service's code; an unknown code opens externally. */
        public static LaunchMode getEnum(int value) {
            for (LaunchMode launchMode : values()) {
                if (launchMode.value == value) {
                    return launchMode;
                }
            }
            return External;
        }

        public int getValue() {
            return value;
        }
    }

    /** Where a springboard feature's link opens: in the app, in an outside browser or in a browser tab over the app. */
    public enum LinkMode {
        Internal, External, Popup
    }
}
