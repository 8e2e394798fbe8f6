/*
 * Declares an empty abstract class with no fields or methods.
 */
package epic.mychart.android.library.general;

public abstract class AuditLogBase {

}
