package com.brivitra.patientengagement.core.extensions

import java.util.AbstractSequentialList

/**
 * Keeps the first element only and removes the rest.
 */
fun <T> AbstractSequentialList<T>.keepFirstElementOnly() {
    // A null first element also returns early, so a list that starts with null is left unchanged.
    val firstElement = this.firstOrNull()

    // No first item means no elements to process
    if (firstElement == null) {
        return
    }

    // Remove all items from the collection
    this.clear()
    // Add the first item back to the collection
    this.add(firstElement)
}
