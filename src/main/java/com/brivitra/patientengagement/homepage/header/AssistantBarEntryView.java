package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.MenuFeatures;
import com.brivitra.patientengagement.homepage.PersonAccessHelper;

/**
 * The entry bar in the home page header that opens the menu (where the user can search the
 * features) for the selected person.
 */
public class AssistantBarEntryView extends LinearLayout {

    @Nullable
    private HeaderListener listener;
    @Nullable
    private IPEPerson person;

    public AssistantBarEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> {
            if (listener != null) {
                listener.openMenuAction(getContext(), person, MenuFeatures.getMenuFeature(getContext()));
            }
        });
    }

    public void setAssistantBarListener(@Nullable HeaderListener listener) {
        this.listener = listener;
    }

    /**
     * The bar opens the menu of this person and takes on the person's colour.
     */
    public void setPerson(IPEPerson person) {
        this.person = person;
        if (person != null && getBackground() != null) {
            getBackground().mutate().setTint(PersonAccessHelper.getPersonToneColor(getContext(), person));
        }
    }
}
