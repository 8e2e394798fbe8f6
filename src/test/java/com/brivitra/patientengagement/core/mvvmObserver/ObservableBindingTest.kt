/*
 * Exercises the change, event-info and list observables, with PEBindingManager.unbindAll as the
 * only way listeners are removed. Each test records every callback into a list and compares the
 * whole sequence at the end, so both the order and the count of events matter.
 */
package com.brivitra.patientengagement.core.mvvmObserver

import com.brivitra.patientengagement.core.model.PEIndexRange
import org.junit.Assert.assertEquals
import org.junit.Test

/** Bound listeners get each change with the owner they were bound for, until their owner is unbound. */
class ObservableBindingTest {

    private class Owner

    @Test
    fun changeObservable_firesOnRealChangesOnlyUntilOwnerIsUnbound() {
        val owner = Owner()
        val other = Owner()
        val observable = PEChangeObservable("a")
        val calls = mutableListOf<String>()
        // bindAndFire calls the listener at once with the current value as both old and new
        // ("a>a"). bindTo does not fire on binding.
        observable.bindAndFire(owner) { source, old, new -> calls += "${source === owner}:$old>$new" }
        observable.bindTo(other) { _, old, new -> calls += "other:$old>$new" }

        observable.setValue("a") // equal value: no event
        observable.setValue("b")
        // Only the owner's listener is removed, so other still receives the change from b to c.
        PEBindingManager.unbindAll(owner)
        observable.setValue("c")

        assertEquals(listOf("true:a>a", "true:a>b", "other:a>b", "other:b>c"), calls)
        // Unbinding stops events but not updates: the value still moved to "c".
        assertEquals("c", observable.value)
    }

    @Test
    fun eventInfoObservable_emitsToBoundListenersUntilOwnerIsUnbound() {
        val owner = Owner()
        val observable = PEEventInfoObservable<Int>()
        val received = mutableListOf<Int>()
        // The listener gets the owner it was bound for as its source, and the check keeps only
        // those calls.
        observable.bind(owner) { source, info -> if (source === owner) received += info }

        observable.emit(1)
        PEBindingManager.unbindAll(owner)
        observable.emit(2)

        assertEquals(listOf(1), received)
    }

    @Test
    fun listObservable_eventsCarryTheChangedRanges() {
        val owner = Owner()
        val list = PEListObservable(listOf("a", "b"))
        val events = mutableListOf<String>()
        // Renders a range as start+length so the expected strings stay short.
        fun PEIndexRange.str() = "$start+$length"
        // Binding with bindAndFire reports the initial contents as a reset from an empty list.
        list.bindAndFire(owner, object : IPEListEventListener {
            override fun onReset(owner: Any, originalList: List<*>, newList: List<*>) {
                events += "reset $originalList>$newList"
            }
            override fun onReplaced(owner: Any, originalList: List<*>, newList: List<*>, oldRange: PEIndexRange, newRange: PEIndexRange) {
                events += "replaced ${oldRange.str()}>${newRange.str()} $newList"
            }
            override fun onRemoved(owner: Any, originalList: List<*>, newList: List<*>, removedRange: PEIndexRange) {
                events += "removed ${removedRange.str()}"
            }
            override fun onInserted(owner: Any, originalList: List<*>, newList: List<*>, insertedRange: PEIndexRange) {
                events += "inserted ${insertedRange.str()} $originalList>$newList"
            }
        })

        list.add("c")
        // Two items appended to a list of three start at index 3, giving the range 3+2.
        list.addAll(listOf("d", "e"))
        list.replace(1, "B")
        // The range starting at index 2 with length 2 covers c and d. One item replaces it, so the
        // old range is 2+2, the new one 2+1, and the list becomes [a, B, x, e].
        list.replaceRange(PEIndexRange(2, 2), listOf("x"))
        // clear is reported as a reset, not a removal, so onRemoved never appears in the expected
        // events.
        list.clear()
        PEBindingManager.unbindAll(owner)
        list.add("z")

        assertEquals(
            listOf(
                "reset []>[a, b]",
                "inserted 2+1 [a, b]>[a, b, c]",
                "inserted 3+2 [a, b, c]>[a, b, c, d, e]",
                "replaced 1+1>1+1 [a, B, c, d, e]",
                "replaced 2+2>2+1 [a, B, x, e]",
                "reset [a, B, x, e]>[]",
            ),
            events,
        )
        // The add after unbinding still changes the list, though it sends no event.
        assertEquals("z", list.last())
    }
}
