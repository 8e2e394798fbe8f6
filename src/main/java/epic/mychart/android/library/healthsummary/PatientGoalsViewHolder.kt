/*
 * Drives one patient-goals card that switches among three visible states: an add button when there
 * are no notes, a card showing the saved notes, and an editor with a live character counter.
 * Button clicks move the card between these states. Saving trims the editor text and sends it to
 * PersonalNotesService. A successful save triggers a reload, and the reloaded result is cached and
 * shown again. The holder keeps its own copy of the note list, which feeds both the shown text and
 * the editor's prefill. A failed save reopens the editor keyboard and shows an alert.
 */
package epic.mychart.android.library.healthsummary

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import epic.mychart.android.library.R
import epic.mychart.android.library.messages.MaxLengthMessageFilter
import epic.mychart.android.library.prelogin.WebServer

class PatientGoalsViewHolder(view: View, private val context: Context) :
    RecyclerView.ViewHolder(view) {

    /**
     * Local holder whose note list is replaced each time notes are displayed. It starts empty, so
     * opening the editor before any notes are shown prefills an empty string.
     */
    private val notes = PersonalNotesInfo(PersonalNoteType.PatientGoals, arrayListOf())
    private val editView = view.findViewById<LinearLayout>(R.id.wp_patient_goals_edit_view)
    private val expandedView = view.findViewById<LinearLayout>(R.id.wp_expanded_healthcare_goals)
    private val lastUpdateText = view.findViewById<MyChartTextView>(R.id.wp_goals_last_update)
    private val remainingCharsText =
        view.findViewById<MyChartTextView>(R.id.wp_patient_goals_remaining_chars)
    private val expandToggle = view.findViewById<LinearLayout>(R.id.wp_expand_healthcare_goal)
    private val editBox = view.findViewById<EditText>(R.id.wp_patient_goals_edit_box).apply {
        // Input is capped at MAX_GOAL_NOTE_SIZE characters and also passes through the
        // character-set filter. The length filter is given a message string that names the limit.
        filters = arrayOf(
            MaxLengthMessageFilter(
                this@PatientGoalsViewHolder.context,
                MAX_GOAL_NOTE_SIZE,
                this@PatientGoalsViewHolder.context.getString(R.string.wp_compose_maxmessagelength, MAX_GOAL_NOTE_SIZE.toString())
            ),
            CharacterSetInputFilter(this@PatientGoalsViewHolder.context)
        )
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // implementing this method is not required
            }

            // Recomputes the counter after every change, and a null sequence counts as length 0.
            // For example, 120 typed characters show 380 remaining out of 500.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textLength = s?.length ?: 0
                getRemainingCharsText().text = this@PatientGoalsViewHolder.getContext().getString(
                    R.string.wp_patient_goals_chars_remaining,
                    (MAX_GOAL_NOTE_SIZE - textLength).toString(),
                    MAX_GOAL_NOTE_SIZE.toString()
                )
            }

            override fun afterTextChanged(s: Editable?) {
                // implementing this method is not required
            }

        })
    }
    private val goalsText = view.findViewById<MyChartTextView>(R.id.wp_patient_goals_text)
    private val viewCard = view.findViewById<CardView>(R.id.wp_viewing_goals_card_view)
    private val chevron = view.findViewById<ImageView>(R.id.wp_expand_chevron)
    private val addButton = view.findViewById<LinearLayout>(R.id.wp_add_patient_goals)
    private val saveButton = view.findViewById<LegacyCoreButton>(R.id.wp_patient_goals_save_button)
    private val cancelButton =
        view.findViewById<LegacyCoreButton>(R.id.wp_patient_goals_cancel_button)
    private val editButton = view.findViewById<LegacyCoreButton>(R.id.wp_patient_goals_edit_button)

    /**
     * Listeners are attached once per holder, so binding new notes later does not add them again.
     */
    init {
        expandToggle.setOnClickListener(this::onExpandClicked)
        addButton.setOnClickListener(this::onAddClicked)
        saveButton.setOnClickListener(this::onSaveClicked)
        cancelButton.setOnClickListener(this::onCancelClicked)
        editButton.setOnClickListener(this::onEditClicked)
    }

    /**
     * Null or empty notes clear the editor and show the add button. Otherwise the notes are copied
     * in and shown in the saved card.
     */
    fun bindNotes(info: PersonalNotesInfo?) {
        if (info != null && info.notes.isNotEmpty()) {
            displayNotes(info)
        } else {
            resetEditor()
        }
    }

    private fun onExpandClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        toggleExpanded()
    }

    private fun onAddClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        startEditing()
    }

    private fun onSaveClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        saveNotes()
    }

    private fun onCancelClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        cancelEditing()
    }

    private fun onEditClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        editNotes()
    }

    private fun getContext(): Context = context

    private fun getGoalsText(): MyChartTextView = goalsText

    private fun getRemainingCharsText(): MyChartTextView = remainingCharsText

    private fun resetEditor() {
        editBox.setText("")
        showEmptyState()
    }

    private fun resetEditorFor() {
        resetEditor()
    }

    private fun startEditing() {
        showEditor()
        showKeyboard()
    }

    private fun refocusEditor() {
        showKeyboard()
    }

    private fun cancelEditing() {
        hideKeyboard()
        // The shown text decides where to go back to. If notes were saved and displayed, the saved
        // card returns and the typed text is left in the box, to be overwritten on the next edit.
        // Otherwise the box is cleared and the add button returns.
        if (goalsText.text.isNotEmpty()) {
            showSavedState()
        } else {
            resetEditor()
        }
    }

    private fun editNotes() {
        startEditing()
    }

    private fun toggleExpanded() {
        // While expanded, the chevron is flipped with scaleY -1 so it points the other way, and 1
        // restores it.
        if (expandedView.isVisible) {
            expandedView.visibility = View.GONE
            chevron.scaleY = 1f
        } else {
            expandedView.visibility = View.VISIBLE
            chevron.scaleY = -1f
        }
    }

    private fun saveNotes() {
        hideKeyboard()
        // Trimming means a box holding only spaces is saved as an empty string. The outcome
        // arrives later through SaveCallback.
        val joinedInput = editBox.text.toString().trim()
        PersonalNotesService.save(SaveCallback(), joinedInput)
    }

    private fun showEmptyState() {
        viewCard.isVisible = false
        editView.isVisible = false
        addButton.isVisible = true
    }

    private fun showEditor() {
        addButton.isVisible = false
        viewCard.isVisible = false
        // The prefill joins every stored note, blank ones included, one per line, so the whole
        // list is edited as one block of text.
        editBox.setText(joinNotesForEdit(), TextView.BufferType.EDITABLE)
        editView.isVisible = true
    }

    private fun showKeyboard() {
        // Focus is requested first so the soft keyboard has a target. If the input service comes
        // back null, no keyboard is shown.
        editBox.requestFocus()
        ContextCompat.getSystemService(
            context,
            InputMethodManager::class.java
        )?.showSoftInput(editBox, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        // Uses the edit box's window token, which closes the keyboard that showKeyboard opened on
        // that box.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editBox.windowToken, 0)
    }

    private fun refreshNotes(info: PersonalNotesInfo) {
        displayNotes(info)
    }

    private fun displayNotes(info: PersonalNotesInfo) {
        // The incoming list replaces the local one, so later edits and cancels work from the notes
        // shown most recently.
        notes.notes = info.notes
        lastUpdateText.text =
            context.getString(R.string.wp_patient_goal_last_updated, info.lastUpdated)
        showSavedState()
    }

    private fun showSavedState() {
        addButton.isVisible = false
        editView.isVisible = false
        viewCard.isVisible = true
        // Blank entries are dropped for display. For example, the notes "Walk", " ", "Sleep" show
        // as Walk and Sleep on two lines.
        goalsText.text = joinNonBlankNotes()
    }

    private fun joinNotesForEdit(): String = notes.notes.joinToString("\n")

    private fun joinNonBlankNotes(): String =
        notes.notes.filter { !it.isNullOrBlank() }.joinToString("\n")

    /**
     * Handles the reload that SaveCallback starts after a successful save.
     */
    private inner class LoadCallback : PersonalNotesService.PersonalNotesLoadListener {
        override fun onNotesLoaded(notes: PersonalNotesInfo?) {
            // A null reply, an empty list, or a list of only empty strings clears the shown text
            // and returns to the add button. Because goalsText is cleared first, a later cancel
            // also falls back to the add button.
            if (notes == null || notes.notes.isEmpty() || !notes.notes.any { it.isNotEmpty() }) {
                getGoalsText().text = ""
                resetEditorFor()
            } else {
                // Only results that hold notes are cached, and only then are they displayed.
                PersonalNotesCache.cache(notes)
                refreshNotes(notes)
            }
        }

        override fun onLoadError(exception: WebServiceFailedException?) {
            // A null exception leaves the current state as it is. Otherwise the editor is cleared
            // and the add button is shown.
            if (exception != null) {
                resetEditorFor()
            }
        }

    }

    private inner class SaveCallback : PersonalNotesService.PersonalNotesSaveListener {
        override fun onSaveSucceeded() {
            // The card is not filled from the local input. The notes are fetched again so the card
            // shows what the service returns, including its last-updated value.
            PersonalNotesService.load(LoadCallback(), PersonalNoteType.PatientGoals)
        }

        override fun onSaveFailed() {
            // The keyboard reopens on the editor, which still holds the unsaved text, before the
            // alert appears.
            refocusEditor()

            val errorTitle = getContext().getString(R.string.wp_patient_goals_save_error_title)
            val errorMessage = getContext().getString(R.string.wp_patient_goals_save_error)
            val alert =
                AlertUtil.makeAlert(
                    getContext(),
                    WebServer.getCurrentTheme(),
                    errorTitle,
                    errorMessage,
                    true
                )
            alert.setOkButton(getContext(), null)
            // The holder's context must be a FragmentActivity, because the cast throws otherwise.
            alert.show((getContext() as FragmentActivity).supportFragmentManager, null)
        }
    }

    companion object {
        /**
         * One limit shared by the input filter and the remaining-characters counter.
         */
        private const val MAX_GOAL_NOTE_SIZE = 500
    }
}
