package com.brivitra.patientengagement.core.utilities

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * List helpers with callback interfaces that Java code can implement.
 */
@OptIn(ExperimentalContracts::class)
object ListUtil {

    fun interface IConditionalPredicate<T> {
        fun apply(item: T): Boolean
    }

    fun interface IMapping<T, R> {
        fun map(item: T): R
    }

    fun interface IDuplicateDetector<T> {
        fun isDuplicate(first: T, second: T): Boolean
    }

    @JvmStatic
    fun isNullOrEmpty(collection: Collection<*>?): Boolean {
        contract { returns(false) implies (collection != null) }
        return collection == null || collection.isEmpty()
    }

    @JvmStatic
    fun <T> filter(list: List<T>?, predicate: IConditionalPredicate<T>): MutableList<T> =
        list?.filterTo(ArrayList()) { predicate.apply(it) } ?: ArrayList()

    @JvmStatic
    fun <T, R> map(list: List<T>?, mapping: IMapping<T, R>): MutableList<R> =
        list?.mapTo(ArrayList()) { mapping.map(it) } ?: ArrayList()

    /** The first item that satisfies [predicate], or null. */
    @JvmStatic
    fun <T> find(list: List<T>?, predicate: IConditionalPredicate<T>): T? =
        list?.firstOrNull { predicate.apply(it) }

    @JvmStatic
    fun <T> anyMatch(list: List<T>?, predicate: IConditionalPredicate<T>): Boolean =
        list?.any { predicate.apply(it) } ?: false

    /** A new list with the items of [list] in order, leaving out each one that duplicates an earlier one. */
    @JvmStatic
    fun <T> removeDuplicates(list: List<T>?, detector: IDuplicateDetector<T>): MutableList<T> {
        val result = ArrayList<T>()
        list?.forEach { item -> if (result.none { detector.isDuplicate(it, item) }) result.add(item) }
        return result
    }

    /** Adds [item] to [list] unless the list already holds it. */
    @JvmStatic
    fun <T> addItem(item: T, list: MutableList<T>?) {
        if (list != null && !list.contains(item)) list.add(item)
    }
}
