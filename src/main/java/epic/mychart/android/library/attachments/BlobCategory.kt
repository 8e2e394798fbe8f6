package epic.mychart.android.library.attachments

/**
 * Represents the category of a document, indicating the source or type of content it contains.
 * This enumeration can be used to identify the general nature of an attachment's data.
 *
 * @property value An integer value representing the category within systems that require a numeric identifier.
 */
enum class BlobCategory(val value: Int) {
    /**
     * The numbers are not consecutive, so use value rather than ordinal wherever a numeric
     * category is needed.
     */
    None(0),
    Scan(3),
    Voice(4),
    Annotation(5),
    Video(6),
    ECG(10),
    Spiro(11),
    Waveform(15),
    ESig(20),
    Photo(50),
    Link(80),
    Document(185)
}
