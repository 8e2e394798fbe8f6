/*
 * Builds the header search bar in code: a single-line search field that takes the remaining width,
 * and a square menu button. Gaining focus opens the search panel through the listener if the panel
 * isn't shown. Each text change is sent as a query only while the panel is shown, and without a
 * listener neither happens. setSearchFieldFocus moves focus and the keyboard, and the focus
 * listener keeps the field's icon in step.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.PersonAccessHelper;
import com.brivitra.patientengagement.homepage.R;

/**
 * The search-as-you-type bar of the home page header: a search field that opens the search panel
 * when it gets focus and sends each change of its text to the search page, and the menu button.
 */
public class SearchBarView extends LinearLayout {

    public final EditText searchField;
    public final LegacyCoreButton menuButton;

    @Nullable
    private MyChartWebCallbacks listener;

    public SearchBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint(R.string.wp_home_search_hint);
        // Width 0 with weight 1 lets the field fill whatever space the menu button leaves.
        addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        menuButton = new LegacyCoreButton(context);
        menuButton.setContentDescription(getResources().getString(R.string.wp_home_menu));
        int size = HomePageDimens.getSearchButtonSize(context);
        // The menu button is square, with both sides taken from the search button size.
        addView(menuButton, new LayoutParams(size, size));
        // Starts with the search icon, because the field has no focus yet.
        updateSearchIcon(false);

        searchField.setOnFocusChangeListener((view, hasFocus) -> {
            // Focus opens the search panel (see MyChartWebCallbacks.openSearchPanel).
            if (hasFocus && listener != null && !listener.isSearchPanelShown()) {
                listener.openSearchPanel();
            }
            // Runs both on gaining and on losing focus, so the icon follows the focus.
            updateSearchIcon(hasFocus);
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before the panel is shown is not sent; the query goes out with a null
                // second argument.
                if (listener != null && listener.isSearchPanelShown()) {
                    listener.sendSearchQuery(s.toString(), null);
                }
            }
        });
    }

    public void setSearchBarListener(@Nullable MyChartWebCallbacks listener) {
        this.listener = listener;
    }

    public void setSearchBarVisible(boolean visible) {
        // Only the field is hidden; the menu button stays.
        searchField.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Gives the search field the focus (with the keyboard) or takes it away.
     */
    public void setSearchFieldFocus(boolean focused) {
        // May be null, in which case focus still changes but the keyboard is left alone.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused) {
            // If the field gains focus, its focus listener runs and opens the search panel when it
            // is not already shown.
            searchField.requestFocus();
            if (imm != null) {
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            // Losing focus runs the focus listener, which switches the icon back to search.
            searchField.clearFocus();
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows the search icon, or the close icon while searching.
     */
    public void updateSearchIcon(boolean searching) {
        // Uses the relative start position, so the icon sits on the left in left-to-right layouts
        // and on the right in right-to-left ones.
        searchField.setCompoundDrawablesRelativeWithIntrinsicBounds(searching ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_search, 0, 0, 0);
    }

    /**
     * Takes on the colour of the selected person.
     */
    public void setPerson(@Nullable IPEPerson person) {
        // A null person leaves the button's current tone unchanged.
        if (person != null) {
            menuButton.setToneColorOverride(PersonAccessHelper.getPersonToneColor(getContext(), person));
        }
    }
}
