/*
 * Checks a picked file's leading bytes against a table of hex signatures keyed by lower-case
 * extension. isSignatureCheckExempt reports kinds with no table entry. matchesSignature reads the
 * file's first bytes once, then accepts the file if any signature of any allowed extension
 * matches, with matches comparing one signature at its offset. Allowed extensions absent from the
 * table add nothing, so a list made only of them yields false.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.CropSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks that a picked file's leading bytes (its signature) fit its kind, so a file renamed to an
 * allowed extension is not attached.
 */
public final class FileSignatureChecker {

    /** The signatures of each extension: "offset:hex bytes", any of which may match. */
    private static final Map<String, String[]> SIGNATURES = new HashMap<>();

    static {
        SIGNATURES.put("jpg", new String[]{"0:FFD8FF"});
        SIGNATURES.put("jpeg", new String[]{"0:FFD8FF"});
        SIGNATURES.put("png", new String[]{"0:89504E470D0A1A0A"});
        SIGNATURES.put("gif", new String[]{"0:474946383761", "0:474946383961"});
        SIGNATURES.put("bmp", new String[]{"0:424D"});
        SIGNATURES.put("tif", new String[]{"0:49492A00", "0:4D4D002A"});
        SIGNATURES.put("tiff", new String[]{"0:49492A00", "0:4D4D002A"});
        SIGNATURES.put("webp", new String[]{"8:57454250"});
        SIGNATURES.put("heic", new String[]{"4:66747970"});
        SIGNATURES.put("heif", new String[]{"4:66747970"});
        SIGNATURES.put("mp4", new String[]{"4:66747970"});
        SIGNATURES.put("m4v", new String[]{"4:66747970"});
        SIGNATURES.put("mov", new String[]{"4:66747970", "4:6D6F6F76", "4:6D646174", "4:77696465"});
        SIGNATURES.put("3gp", new String[]{"4:66747970"});
        SIGNATURES.put("avi", new String[]{"8:41564920"});
        SIGNATURES.put("wmv", new String[]{"0:3026B2758E66CF11"});
        SIGNATURES.put("mpg", new String[]{"0:000001BA", "0:000001B3"});
        SIGNATURES.put("mpeg", new String[]{"0:000001BA", "0:000001B3"});
    }

    /**
     * Enough for every entry: the farthest-reaching one, "8:57454250", ends at byte 8 + 4 = 12.
     */
    private static final int HEADER_LENGTH = 16;

    private FileSignatureChecker() {
    }

    /** Whether the file's kind has no known signature, so it cannot be checked. */
    public static boolean isSignatureCheckExempt(CropSource source) {
        return !SIGNATURES.containsKey(source.getFileExtension().toLowerCase(Locale.US));
    }

    /** Whether the file's leading bytes match the signature of one of the allowed extensions. */
    public static boolean matchesSignature(CropSource source, List<String> allowedExtensions) {
        byte[] header = new byte[HEADER_LENGTH];
        int length;
        try (InputStream in = new FileInputStream(source.getStoredFile().getFile())) {
            // One read may fill fewer than 16 bytes, and an empty file gives -1; matches then
            // rejects every signature because its end exceeds length.
            length = in.read(header);
        } catch (IOException e) {
            // A file that cannot be opened or read counts as not matching.
            return false;
        }
        for (String extension : allowedExtensions) {
            String[] signatures = SIGNATURES.get(extension.toLowerCase(Locale.US));
            if (signatures == null) {
                // An allowed extension without known signatures neither matches nor rejects the
                // file on its own.
                continue;
            }
            for (String signature : signatures) {
                if (matches(header, length, signature)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(byte[] header, int length, String signature) {
        int colon = signature.indexOf(':');
        int offset = Integer.parseInt(signature.substring(0, colon));
        String hex = signature.substring(colon + 1);
        // The signature must lie wholly within the bytes read, e.g. "8:57454250" needs length of
        // at least 12.
        if (offset + hex.length() / 2 > length) {
            return false;
        }
        for (int i = 0; i < hex.length() / 2; i++) {
            // Each hex pair is parsed as 0 to 255 and cast to a signed byte, so "FF" becomes -1
            // and equals the byte read; without the cast it never would.
            if ((byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) != header[offset + i]) {
                return false;
            }
        }
        return true;
    }
}
