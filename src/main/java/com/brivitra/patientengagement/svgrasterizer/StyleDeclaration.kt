package com.brivitra.patientengagement.svgrasterizer

/** Something that declares presentation properties by name, such as an element's attributes. */
interface StyleDeclaration {
    fun getProperties(): Map<String, String>
}
