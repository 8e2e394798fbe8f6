/*
 * Declares a CoreActivity subclass that adds no behaviour of its own.
 */
package epic.mychart.android.library.customactivities

import com.brivitra.patientengagement.core.general.CoreActivity

class BlankActivity : CoreActivity()
