/*
 * Declares the one equivalence test that list items use to compare themselves with another item.
 */
package com.brivitra.patientengagement.todo.models;

public interface ItemEquivalence {
    boolean isEquivalentTo(ItemEquivalence other);
}
