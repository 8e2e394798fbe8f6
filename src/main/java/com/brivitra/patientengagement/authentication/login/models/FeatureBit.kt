package com.brivitra.patientengagement.authentication.login.models

import java.util.EnumSet
import kotlin.enums.EnumEntries

sealed class FeatureBit<T>(val entries: EnumEntries<T>) where T : Enum<T>, T : IFeatureBit {
    /** returns a [EnumSet] where each entry's mask is part of the provided input flags */
    fun toEnumSet(value: Long): EnumSet<T> {
        // An entry counts when any of its bits is set. For example, 0x6 selects the masks 0x2 and
        // 0x4.
        val list = entries.filter { (value and it.value) > 0 }
        return if (list.isEmpty()) {
            // copyOf rejects an empty list, so the element class is given directly here.
            EnumSet.noneOf(entries.first().declaringJavaClass)
        } else {
            EnumSet.copyOf(list)
        }
    }
}
