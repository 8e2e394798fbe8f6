/*
 * Supplies one header row that shows a title taken from a string resource. When the adapter is
 * built as hidden, it supplies no row at all.
 */
package epic.mychart.android.library.healthsummary

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import epic.mychart.android.library.R

class HealthSummaryHeaderAdapter(
    private val context: Context,
    @param:StringRes private val titleResId: Int,
    private val hidden: Boolean
) : RecyclerView.Adapter<HealthSummaryHeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthSummaryHeaderViewHolder = HealthSummaryHeaderViewHolder(
            LayoutInflater.from(context).inflate(R.layout.wp_hsu_header, parent, false)
    )

    override fun onBindViewHolder(holder: HealthSummaryHeaderViewHolder, position: Int) {
        holder.bindTitle(titleResId)
    }

    /**
     * The hidden flag is fixed when the adapter is built, so the count is always 0 or 1. For
     * example, hidden = true means onBindViewHolder is never called.
     */
    override fun getItemCount(): Int  = if(hidden) 0 else 1
}
