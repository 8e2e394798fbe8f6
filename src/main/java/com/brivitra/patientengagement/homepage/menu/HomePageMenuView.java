/*
 * Builds the title, search field and scroll view once, and rebuilds only the group list
 * afterwards. Every text change runs showMenu, which filters the fixed menuGroups with match and
 * returns the results that the audit event carries. Taps go through onItemSelected, which logs the
 * choice and asks the listener to prepare before opening the feature. The person is fixed for the
 * view's life; animateOpen reads shouldAnimate, so setShouldAnimate must be called before it to
 * affect the next opening.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuSearchItem;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The home page menu of one person: its title, a search field and the menu groups with their
 * features. Typing filters the features by name and synonyms; choosing one opens it through the
 * listener. Menu use is audited.
 */
public class HomePageMenuView extends FrameLayout {

    private final IPEPerson person;
    private final MenuGroup[] menuGroups;
    private final MenuActionListener listener;
    private final EditText searchField;
    private final LinearLayout groupContainer;
    /**
     * True until the first animateOpen, which clears it; only setShouldAnimate(true) makes a later
     * opening slide again.
     */
    private boolean shouldAnimate = true;

    public HomePageMenuView(Context context, UserContext userContext, IPEPerson person, MenuGroup[] menuGroups, String title, MenuActionListener listener) {
        super(context);
        this.person = person;
        this.menuGroups = menuGroups;
        this.listener = listener;
        int margin = HomePageDimens.getGeneralMargin(context);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(margin, margin, margin, margin);
        MyChartTextView titleView = new MyChartTextView(context);
        titleView.setText(title);
        content.addView(titleView);
        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint(R.string.wp_home_search_hint);
        content.addView(searchField);
        groupContainer = new LinearLayout(context);
        groupContainer.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(groupContainer);
        // Logs MENU_SCROLLED only when the list leaves its top (old offset 0, new offset above 0),
        // so it fires once per scroll away from the top rather than on every scroll step.
        scrollView.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (oldY == 0 && y > 0) {
                HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_SCROLLED, getSearch()));
            }
        });
        // Height 0 with weight 1 lets the scroll view take whatever space the title and search
        // field leave.
        content.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The & binds before |, so the person's RGB is kept and the alpha is forced to 0xF2: a
        // colour of 0xFF3366CC becomes 0xF23366CC, almost opaque.
        setBackgroundColor(person.getColor(context) & 0x00FFFFFF | 0xF2000000);

        searchField.addTextChangedListener(new TextWatcher() {
            private int previousLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit, compared in afterTextChanged to tell typing from
                // deleting.
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                List<SearchResult> results = showMenu(s.toString());
                // Empty text is INPUT_CLEARED, longer text is INPUT_ENTERED, and anything else is
                // INPUT_DELETED: "ca" to "cat" counts as entered, "cat" to "ct" as deleted, and a
                // replacement of the same length also counts as deleted.
                HomePageMenuAuditEvent.MenuActionType action = s.length() == 0 ? HomePageMenuAuditEvent.MenuActionType.INPUT_CLEARED
                        : s.length() > previousLength ? HomePageMenuAuditEvent.MenuActionType.INPUT_ENTERED : HomePageMenuAuditEvent.MenuActionType.INPUT_DELETED;
                HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(action, s.toString(), results));
            }
        });
        // Fills the full menu directly rather than through the text field, so no audit event is
        // logged for the first display.
        showMenu("");
    }

    /**
     * @return the current search text
     */
    public String getSearch() {
        return searchField.getText().toString();
    }

    public IPEPerson getSelectedPerson() {
        return person;
    }

    /**
     * Shows the menu again in the selected person's colour.
     */
    public void refreshSelectedPerson() {
        setBackgroundColor(person.getColor(getContext()) & 0x00FFFFFF | 0xF2000000);
        // Re-runs the filter with the current search, without logging an audit event.
        showMenu(getSearch());
    }

    /**
     * @param shouldAnimate whether the next opening slides the menu in
     */
    public void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    /**
     * Slides the menu in from the top, telling the listener how far it has come and when it is open.
     */
    public void animateOpen() {
        // Without animation the menu is placed and reported open at once, synchronously.
        if (!shouldAnimate) {
            setTranslationY(0f);
            listener.onMenuOpened();
            return;
        }
        // Posted so that the view has been laid out and getHeight returns its real height.
        post(() -> {
            float height = getHeight();
            setTranslationY(-height);
            // onMenuSlide receives the visible part in px: with a height of 1000 and a translation
            // of -400 it reports 600, reaching the full height at the end.
            animate().translationY(0f).setDuration(300L)
                    .setUpdateListener(animation -> listener.onMenuSlide(height + getTranslationY()))
                    .withEndAction(listener::onMenuOpened)
                    .start();
        });
        // Cleared right away, before the posted slide runs, so a second call in between opens
        // without animation.
        shouldAnimate = false;
    }

    /**
     * Rebuilds the groups with the features that match the search text.
     *
     * @return the matching features (all of them for an empty search)
     */
    private List<SearchResult> showMenu(String search) {
        groupContainer.removeAllViews();
        List<SearchResult> results = new ArrayList<>();
        // Trimmed and lower-cased once here; match compares lower-cased text against it, so "  LAB
        // " finds "Lab results".
        String query = search.trim().toLowerCase(Locale.getDefault());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (MenuGroup group : menuGroups) {
            List<SearchResult> matches = new ArrayList<>();
            for (MenuItem item : group.getMenuItems()) {
                String matched = match(item, query);
                // An empty query keeps every item, with a null match; otherwise only items that
                // match are kept.
                if (query.isEmpty() || matched != null) {
                    matches.add(new SearchResult(item, matched));
                }
            }
            results.addAll(matches);
            if (matches.isEmpty()) {
                continue;
            }
            MyChartTextView groupTitle = new MyChartTextView(getContext());
            groupTitle.setText(group.getTitle());
            groupContainer.addView(groupTitle);
            for (int i = 0; i < matches.size(); i++) {
                SearchResult result = matches.get(i);
                MenuRowView row = (MenuRowView) inflater.inflate(R.layout.wp_hmp_menu_row, groupContainer, false);
                // The second argument is true only for the last row of each group.
                row.bind(result, i == matches.size() - 1, person);
                // The cast holds because every result here wraps a MenuItem from menuGroups.
                row.setOnClickListener(view -> onItemSelected((MenuItem) result.getFeature()));
                groupContainer.addView(row);
            }
        }
        return results;
    }

    /**
     * @return what of the item matches the query (its name or a synonym), or null
     */
    private static String match(MenuItem item, String query) {
        if (query.isEmpty()) {
            return null;
        }
        // The name is tried first, then the synonyms in order, and the first hit is returned in
        // its original case: the query "lab" on "Test Results" with the synonym "Lab results"
        // returns "Lab results".
        CharSequence text = item.getDisplayText();
        if (text != null && text.toString().toLowerCase(Locale.getDefault()).contains(query)) {
            return text.toString();
        }
        for (String synonym : item.getSynonyms()) {
            if (synonym != null && synonym.toLowerCase(Locale.getDefault()).contains(query)) {
                return synonym;
            }
        }
        return null;
    }

    private void onItemSelected(MenuItem item) {
        // The match is recomputed from the current search so that the logged item carries the same
        // matched text the row showed; the event is logged only when a search item can be built.
        HomePageMenuSearchItem selected = HomePageMenuSearchItem.Companion.getSearchItemFromSearchResult(new SearchResult(item, match(item, getSearch().trim().toLowerCase(Locale.getDefault()))));
        if (selected != null) {
            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_SELECTED, getSearch(), selected));
        }
        // The page gets ready for the feature (the menu is put aside to reopen on return) first.
        if (listener.prepareForTransition()) {
            // Opens only when prepareForTransition returns true; otherwise the tap has no effect
            // beyond the audit.
            listener.openMenuAction(getContext(), person, item);
        }
    }
}
