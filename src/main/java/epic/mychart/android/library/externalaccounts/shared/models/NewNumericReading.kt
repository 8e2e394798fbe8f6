package epic.mychart.android.library.externalaccounts.shared.models

import com.google.gson.annotations.SerializedName

/**
 * A numeric reading to be posted to the server.
 */
class NewNumericReading(@SerializedName("Value") private var value: Double?) : NewFlowsheetReading() {

    override fun getValue(): Any? = value

    override fun setValue(obj: Any?) {
        value = (obj as Number?)?.toDouble()
    }
}
