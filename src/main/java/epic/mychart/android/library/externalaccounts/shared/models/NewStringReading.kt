package epic.mychart.android.library.externalaccounts.shared.models

import com.google.gson.annotations.SerializedName

/**
 * A text reading (for example a combined blood pressure "120/80") to be posted to the server.
 */
class NewStringReading(@SerializedName("Value") private var value: String?) : NewFlowsheetReading() {

    override fun getValue(): Any? = value

    override fun setValue(obj: Any?) {
        value = obj?.toString()
    }
}
