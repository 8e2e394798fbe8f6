package com.brivitra.patientengagement.svgrasterizer

/** The kinds of event [XmlParser] reports. */
enum class EventType {
    StartTag,
    EndTag,
    Text,
    EndOfDocument,
}
