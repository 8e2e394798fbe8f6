/*
 * Builds a picker panel that lists the persons from a user context above a short list of menu
 * features, and reports every tap to a ProxySelectionListener. The constructor inflates the layout
 * and then runs three steps in order. setupProxies copies and sorts the persons, records whether
 * the selected person is among them, and picks the header text. setFeatures collects up to three
 * features, and refreshList turns both lists into rows. Tapping the header cancels, a person row
 * selects that person, and a feature row opens that feature for the first person after sorting.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.MenuFeatures;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Rows are built only once, from the constructor, since refreshList and the populate methods are
 * private and nothing else calls them.
 */
public class ProxySelectionView
        extends FrameLayout {

    /**
     * Set to true by setupProxies when the selected person's identifier matches a list entry or
     * the signed-in user. Nothing resets it to false.
     */
    private boolean isCurrentUserIncluded = false;

    private final ProxySelectionListener listener;
    private final MyChartTextView headerText;
    private final LinearLayout proxyListLayout;
    private final View listDivider;
    private final LinearLayout dropdownOptionsList;

    /**
     * A new array filled from the user context's person list and sorted in place. It is an empty
     * array, never null, when the context has no list, so length checks are safe.
     */
    private IPEPerson[] persons;
    /**
     * A raw list; populateFeatures casts each entry to MenuFeature.
     */
    private List features;
    private IPEPerson selectedPerson;
    private final UserContext userContext;

    /**
     * menusLiveModel may be null, which only drops the launch feature. selectedPerson is
     * dereferenced whenever the person list or the signed-in user is present.
     */
    public ProxySelectionView(Context context,
                              UserContext userContext,
                              IPEPerson selectedPerson,
                              MenusLiveModel menusLiveModel,
                              ProxySelectionListener proxySelectedListener) {
        super(context);
        this.listener = proxySelectedListener;
        this.userContext = userContext;

        // Inflating with a null root ignores the layout's own root params, so addView supplies
        // full width and wrap-content height.
        View rootLayout = LayoutInflater.from(context)
                .inflate(R.layout.wp_hmp_proxy_selection_window, null);
        addView(rootLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerText = rootLayout.findViewById(R.id.wp_menu_header_text);
        proxyListLayout = rootLayout.findViewById(R.id.wp_proxy_subject_list);
        listDivider = rootLayout.findViewById(R.id.wp_list_divider);
        dropdownOptionsList = rootLayout.findViewById(R.id.wp_dropdown_options_list);
        // setupProxies and setFeatures must both run before refreshList, which reads persons,
        // selectedPerson and features; a null features list would throw in populateFeatures.
        setupProxies(userContext, selectedPerson);
        setFeatures(menusLiveModel);
        refreshList();
        setBackgroundColor(getResources().getColor(R.color.wp_transparent_white,
                getContext().getTheme()));
    }

    /**
     * Persons are ordered by nickname, ignoring case. For example, nicknames null, "bob" and
     * "Alice" sort as null, "Alice", "bob", because null is compared as an empty string.
     */
    private int comparePersons(IPEPerson p1, IPEPerson p2) {
        // The person at the start of the list always gets sorted first.
        // Otherwise, sort alphabetically by nickname.
        if (Objects.equals(p1.getIdentifier(), persons[0].getIdentifier())) {
            return -1;
        } else if (Objects.equals(p2.getIdentifier(), persons[0].getIdentifier())) {
            return 1;
        } else {
            String nickname1 = p1.getNickname(getContext(), true);
            String nickname2 = p2.getNickname(getContext(), true);
            // Without these defaults compareToIgnoreCase would throw on a null nickname. As an
            // empty string it sorts ahead of every non-empty nickname.
            nickname1 = Objects.requireNonNullElse(nickname1, "");
            nickname2 = Objects.requireNonNullElse(nickname2, "");
            return nickname1.compareToIgnoreCase(nickname2);
        }
    }

    private void sortPersons() {
        // The method reference is bound to this instance, so the comparator reads this same
        // persons array while it is being sorted.
        Arrays.sort(persons, this::comparePersons);
    }

    /**
     * Any tap on the header text counts as cancelling the picker.
     */
    private void onHeaderClick(View view) {
        listener.onCancel();
    }

    private void onPersonClick(IPEPerson person, View view) {
        listener.onPersonSelected(person);
    }

    /**
     * person is the one captured when the rows were built, which is persons[0] or null, not
     * necessarily the selected person.
     */
    private void onFeatureClick(IPEPerson person, MenuFeature feature, View view) {
        listener.openMenuAction(view.getContext(), person, feature);
    }

    private void setupProxies(UserContext userContext, IPEPerson selectedPerson) {
        if (userContext.getPersonList() != null) {
            persons = new IPEPerson[userContext.getPersonList().size()];
            for (int i = 0; i < userContext.getPersonList().size(); i++) {
                persons[i] = userContext.getPersonList().get(i);
                // The loop does not stop at a match, because it must still copy every entry into
                // the array.
                if (persons[i].getIdentifier().equals(selectedPerson.getIdentifier())) {
                    isCurrentUserIncluded = true;
                }
            }
        } else {
            persons = new IPEPerson[0];
        }

        // The sort must finish before refreshList reads persons[0] as the person whose features
        // are shown.
        sortPersons();

        this.selectedPerson = selectedPerson;
        // The signed-in user counts as included even when that user is absent from the person
        // list.
        IPEPerson pickUpPerson = userContext.getUser();
        if (pickUpPerson != null &&
                Objects.equals(pickUpPerson.getIdentifier(), selectedPerson.getIdentifier())) {
            isCurrentUserIncluded = true;
        }
        MyChartTextView headerText = this.headerText;
        // This check must come after the flags above, since needsSelection reads persons and
        // isCurrentUserIncluded. The prompt is picked in order: feature options when no selection
        // is needed, an account prompt when the user has no patient, and otherwise the
        // organization's custom strings. When no organization is available, the header keeps the
        // text from its layout.
        if (!needsSelection()) {
            headerText.setText(getResources().getString(R.string.wp_home_header_select_from_feature_options));
            headerText.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_select_option_or_cancel));
        } else if (isUserPatientMissing()) {
            headerText.setText(getResources().getString(R.string.wp_home_header_select_an_account));
            headerText.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_select_account_or_cancel));
        } else if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            String headerString = ContextProvider.getInstance().getOrganizationContext().getOrganization()
                            .getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SELECT_PATIENT_TO_VIEW);
            headerText.setText(headerString);
            headerString = ContextProvider.getInstance().getOrganizationContext().getOrganization()
                    .getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SELECT_PATIENT_TO_VIEW_ACCESSIBILITY);
            headerText.setContentDescription(headerString);
        }
        // The BUTTON role makes accessibility services announce the header as something that can
        // be tapped.
        headerText.setOnClickListener(this::onHeaderClick);
        AccessibilityUtil.setAccessibilityRole(headerText, AccessibilityUtil.Role.BUTTON);
    }

    private void populateFeatures(List features, IPEPerson person) {
        // Existing rows are cleared first, so the list shows only the current features.
        dropdownOptionsList.removeAllViews();
        int featureItemTintColor = Color.BLACK;
        // With no person, as when the person list is empty, icons are tinted black instead of with
        // a person colour.
        if (person != null) {
            featureItemTintColor = person.getColor(getContext());
        }
        for (int i = 0; i < features.size(); i++) {
            MenuFeature feature = (MenuFeature) features.get(i);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            FeatureItemViewHolder holder = new FeatureItemViewHolder(
                    inflater.inflate(R.layout.wp_hmp_feature_selection_item, null, false));
            holder.bindFeature(feature, featureItemTintColor);
            // The lambda captures this row's person and feature, so each row opens its own
            // feature.
            FeatureItemViewHolder.getRootView(holder).setOnClickListener((view) -> this.onFeatureClick(person, feature, view));
            AccessibilityUtil.setAccessibilityRole(FeatureItemViewHolder.getRootView(holder), AccessibilityUtil.Role.BUTTON);
            dropdownOptionsList.addView(FeatureItemViewHolder.getRootView(holder),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * With exactly one person, or with MyChart Central enabled, the divider is hidden and the
     * method returns with the list empty. With zero persons the divider stays visible but no rows
     * are added.
     */
    private void populatePersons(IPEPerson[] persons, IPEPerson selectedPerson) {
        proxyListLayout.removeAllViews();
        if (persons.length == 1 || isMyChartCentralEnabled()) {
            listDivider.setVisibility(View.GONE);
            return;
        } else {
            listDivider.setVisibility(View.VISIBLE);
        }
        for (IPEPerson person : persons) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            PersonItemViewHolder holder = new PersonItemViewHolder(inflater.inflate(R.layout.wp_hmp_proxy_selection_item, null, false));
            // A row is highlighted when its identifier matches the selected person's, and it shows
            // the error icon when its feature load status is FAILED.
            holder.bindPerson(person,
                    person.getIdentifier().equals(selectedPerson.getIdentifier()),
                    person.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED);
            PersonItemViewHolder.getRootView(holder).setOnClickListener(view -> this.onPersonClick(person, view));
            AccessibilityUtil.setAccessibilityRole(PersonItemViewHolder.getRootView(holder), AccessibilityUtil.Role.BUTTON);
            proxyListLayout.addView(PersonItemViewHolder.getRootView(holder),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Features are shown for persons[0], the first person after sorting, and not for
     * selectedPerson. An empty array passes null, which gives black tints and a null person on
     * feature taps.
     */
    private void refreshList() {
        populatePersons(persons, selectedPerson);
        IPEPerson featuresPerson = null;
        if (persons.length > 0) {
            featuresPerson = persons[0];
        }
        populateFeatures(features, featuresPerson);
    }

    /**
     * Both MyChart Central flags must be available. A null context or organization counts as
     * disabled.
     */
    private boolean isMyChartCentralEnabled() {
        return (userContext != null &&
                userContext.getOrganization() != null &&
                userContext.getOrganization()
                        .isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) &&
                userContext.getOrganization()
                        .isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_V1));
    }

    /**
     * Features are added in a fixed order: the launch feature found in the menu model for the
     * signed-in user, then the MyChartRef feature once org branding is loaded, then the
     * application feature when the logout button is enabled. A missing component API or a failed
     * check skips its feature, so the list can end up empty.
     */
    private void setFeatures(MenusLiveModel menusLiveModel) {
        List featuresList = new ArrayList();
        if (menusLiveModel != null) {
            MenuFeature featureDef = menusLiveModel.getFeature("32804",
                    userContext.getUser());
            if (featureDef != null) {
                MenuFeature feature = MenuFeatures.createLaunchFeature(getContext(),
                        featureDef.getLaunchUri());
                featuresList.add(feature);
            }
        }
        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI.class);
        if (myChartRefApi != null && myChartRefApi.isOrgBrandingLoaded(getContext())) {
            MenuFeature feature = MenuFeatures.createMyChartRefFeature(getContext());
            featuresList.add(feature);
        }

        IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,
                IApplicationComponentAPI.class);
        if (appApi != null && appApi.shouldEnableLogoutButton()) {
            MenuFeature feature = MenuFeatures.createApplicationFeature(getContext());
            featuresList.add(feature);
        }
        this.features = featuresList;
    }

    /**
     * Returns true only when a user exists and has no patient. With no user at all it returns
     * false.
     */
    public boolean isUserPatientMissing() {
        if (userContext.getUser() == null) {
            return false;
        } else {
            return userContext.getUser().getPatient() == null;
        }
    }

    /**
     * Selection is needed when there is more than one person or the selected person was not found,
     * unless MyChart Central is on. For example, a single listed person who is also selected gives
     * false, and the header asks for a feature option instead.
     */
    public boolean needsSelection() {
        return (persons.length > 1 || !isCurrentUserIncluded) && !isMyChartCentralEnabled();
    }

    public void requestHeaderFocus() {
        headerText.requestFocus();
    }

    /**
     * Holds the views of one person row. The static getRootView lets the outer class reach the row
     * root while the field stays private.
     */
    public static class PersonItemViewHolder {
        private final View rootView;
        private final PersonImageView personImage;
        private final MyChartTextView nameText;
        private final ImageView errorIcon;

        public PersonItemViewHolder(View rootView) {
            this.rootView = rootView;
            this.personImage = rootView.findViewById(R.id.wp_person_view);
            this.nameText = rootView.findViewById(R.id.wp_text);
            this.errorIcon = rootView.findViewById(R.id.wp_feature_error_imageview);
        }

        static View getRootView(PersonItemViewHolder holder) {
            return holder.rootView;
        }

        /**
         * The image is sized to the header width. The background and content description depend on
         * whether the row is selected and whether its feature load failed, which gives four
         * possible descriptions.
         */
        public void bindPerson(IPEPerson person, boolean isSelected, boolean isFeatureLoadFailed) {

            personImage.setPerson(person,
                    HomePageDimens.getHeaderWidth(personImage.getContext()));
            nameText.setText(person.getNickname(nameText.getContext(), true));
            String contentDescription;
            if (isSelected) {
                // An alpha of 40 out of 255 gives the person's colour at about 16% opacity.
                this.rootView.setBackgroundColor(Color.argb(40,
                        Color.red(person.getColor(rootView.getContext())),
                        Color.green(person.getColor(rootView.getContext())),
                        Color.blue(person.getColor(rootView.getContext()))));

                if (person.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                    contentDescription = nameText.getResources()
                            .getString(
                                    R.string.wp_homepage_accessibility_proxy_selection_currently_selected_connection_error,
                                    person.getNickname(nameText.getContext(), true));
                } else {
                    contentDescription = nameText.getResources()
                            .getString(R.string.wp_homepage_accessibility_proxy_selection_currently_selected,
                            person.getNickname(nameText.getContext(), true));
                }
            } else {
                this.rootView.setBackgroundColor(Color.TRANSPARENT);

                if (person.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                    contentDescription =  nameText.getResources()
                            .getString(R.string.wp_homepage_accessibility_proxy_selection_connection_error,
                                    person.getNickname(nameText.getContext(), true));
                } else {
                    contentDescription = person.getNickname(nameText.getContext(), true);
                }
            }
            // INVISIBLE rather than GONE keeps the icon's space in the row layout when no error is
            // shown.
            errorIcon.setVisibility(isFeatureLoadFailed ? View.VISIBLE : View.INVISIBLE);
            this.rootView.setContentDescription(contentDescription);
        }
    }

    /**
     * Holds the icon and text views of one feature row, with the same static root accessor as the
     * person holder.
     */
    public static class FeatureItemViewHolder {
        private final View rootView;
        private final ImageLoaderImageView iconView;
        private final MyChartTextView textView;

        public FeatureItemViewHolder(View rootView) {
            this.rootView = rootView;
            this.iconView = rootView.findViewById(R.id.wp_image);
            this.textView = rootView.findViewById(R.id.wp_text);
        }

        static View getRootView(FeatureItemViewHolder holder) {
            return holder.rootView;
        }

        /**
         * The drawable is tinted in place and returned, so the method can serve as the loader's
         * bitmap transform.
         */
        private static Drawable tintDrawable(int tintColor, BitmapDrawable drawable) {
            UiUtil.tintDrawable(drawable, tintColor);
            return drawable;
        }

        /**
         * Without an icon source the image view is made INVISIBLE, so it still takes up its space.
         * Otherwise the loaded bitmap is tinted with tintColor before it is shown.
         */
        public void bindFeature(MenuFeature feature, int tintColor) {

            IImageDataSource iconDataSource = feature.getIcon(rootView.getContext());
            if (iconDataSource == null) {
                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.loadImage(iconDataSource,
                        null,
                        null,
                        null,
                        (BitmapDrawable bitmap) -> tintDrawable(tintColor, bitmap));
            }

            textView.setText(feature.getDisplayText());
            // The display text doubles as the spoken description, so screen readers read the same
            // label that is shown.
            this.rootView.setContentDescription(feature.getDisplayText());
        }
    }
}
