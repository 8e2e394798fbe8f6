package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.HomePageDimens;

/**
 * The photo of the selected person in the home page header, drawn at the header's icon size.
 */
public class CollapsiblePersonImageView extends PersonImageView {

    public CollapsiblePersonImageView(@NonNull Context context) {
        super(context);
    }

    public CollapsiblePersonImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPerson(@Nullable IPEPerson person) {
        setPerson(person, HomePageDimens.getNavIconSize(getContext()));
    }
}
