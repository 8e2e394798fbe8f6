/*
 * Declares an abstract base type that has no members.
 */
package epic.mychart.android.library.location.fragments;

public abstract class ArrivalInfoBase {
}
