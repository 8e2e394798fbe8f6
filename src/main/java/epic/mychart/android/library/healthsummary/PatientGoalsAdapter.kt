/*
 * Supplies at most one patient-goals row. It inflates the goals layout and hands the same notes
 * object to the view holder on every bind.
 */
package epic.mychart.android.library.healthsummary

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import epic.mychart.android.library.R

class PatientGoalsAdapter(
    private val context: Context,
    private val notes: PersonalNotesInfo?,
    private val readOnly: Boolean
) : RecyclerView.Adapter<PatientGoalsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientGoalsViewHolder =
        PatientGoalsViewHolder(
            LayoutInflater.from(context).inflate(R.layout.wp_patient_goals, parent, false),
            context
        )

    override fun onBindViewHolder(holder: PatientGoalsViewHolder, position: Int) {
        holder.bindNotes(notes)
    }

    /**
     * Null notes or read-only mode hide the row completely. For example, readOnly = true gives 0
     * items even when notes are present.
     */
    override fun getItemCount(): Int = if (notes == null || readOnly) 0 else 1
}
