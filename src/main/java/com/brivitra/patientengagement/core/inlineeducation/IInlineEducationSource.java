package com.brivitra.patientengagement.core.inlineeducation;

/**
 * An item the patient can open education content for.
 */
public interface IInlineEducationSource {
    /** The identifier of the item in its source record. */
    String getInlineEducationId();

    /** The kind of item, which also names the record it comes from. */
    InlineEducationContextProvider.InlineEducationType getInlineEducationType();

    /** An extra value that narrows the education lookup, or null. */
    String getInlineEducationQualifier();

    /** True when education content can be shown for the item. */
    boolean hasInlineEducation();
}
