/*
 * Builds the header for one encounter: its title, type icon, start and end dates, a summary of
 * visit problems and a looping background animation. newInstance stores the NowInfo,
 * PatientContext and feature list in the arguments bundle, and every later read goes back to that
 * bundle through getters that return null when a key is absent. onCreateView inflates the layout,
 * returns it bare if any input or the Context is missing, and otherwise fills each section and
 * hands problem binding to bindProblemLabels. The problems button builds the Problems launch
 * fragment and passes it to the nearest IComponentHost, trying the parent fragment before the
 * hosting context. The animation view is kept in a field so that onDestroy can release it.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * Fragment to display the header and problems summary for a given NowInfo object.
 * Launch this fragment using the newInstance method.
 */
public class NowClassicHeaderFragment extends Fragment {

    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_NOW_INFO";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartClassicNowHeaderFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_FEATURES = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_BUTTON_PLUS_FEATURES";

    /**
     * Assigned only when onCreateView gets past its early return, so it stays null for a header
     * that was never bound, and onDestroy checks for that.
     */
    private GifView headerAnimationView;

    /**
     * Creates a new instance for a given encounter.
     * @param context The patient context for the user.
     * @param nowInfo The NowInfo object from the server.
     * @param features The features available for the encounter.
     * @return A fragment showing the header for the encounter.
     */
    public static Fragment newInstance(@NonNull PatientContext context, @NonNull NowInfo nowInfo, ArrayList<Feature> features) {
        // The arguments bundle is the only place these inputs are kept, and getNowInfo,
        // getPatientContext and getFeatures read them back from it.
        NowClassicHeaderFragment result = new NowClassicHeaderFragment();

        Bundle args = new Bundle();

        args.putParcelable(KEY_NOW_INFO, nowInfo);
        args.putParcelable(KEY_PATIENT_CONTEXT, context);
        // features may be null, in which case getFeatures yields null and bindProblemLabels hides
        // the whole problem summary.
        args.putParcelableArrayList(KEY_FEATURES, features);
        result.setArguments(args);

        return result;
    }

    /**
     * Shows the problem labels and button only when three things hold: the feature list has a
     * Problems entry, that type grants security for an encounter context built from the arguments,
     * and the encounter has at least one reason. If any of them fails, all three views are hidden.
     */
    private void bindProblemLabels(View fragmentView, PatientContext context, NowEncounter encounter) {
        MyChartTextView primaryLabel = fragmentView.findViewById(R.id.primaryProblemLabel);
        MyChartTextView secondaryLabel = fragmentView.findViewById(R.id.secondaryProblemLabel);
        MyChartTextView problemButton = fragmentView.findViewById(R.id.problemButton);

        boolean hasProblemListSecurity;
        EncounterContext encounterContext = createEncounterContext();

        ArrayList<Feature> features = getFeatures();
        // Without features or without an encounter context, which needs both the patient context
        // and the encounter in the arguments, there is no security and everything is hidden.
        if (features == null || encounterContext == null) {
            hasProblemListSecurity = false;
        } else {
            hasProblemListSecurity = false;
            // The first Problems entry decides, and its only role is to confirm that the feature
            // is offered; the security check itself is on the feature type.
            for (Feature feature : features) {
                if (feature.getFeatureType().equals(MyChartNowFeatureType.Problems)) {
                    hasProblemListSecurity = MyChartNowFeatureType.Problems.hasSecurityForEncounter(encounterContext);
                    break;
                }
            }
        }
        ArrayList<EncounterReason> reasons = encounter.getReasons();
        // Having security is not enough; null or empty reasons still take the else branch, because
        // the texts below read reasons.get(0).
        if (hasProblemListSecurity && reasons != null && !reasons.isEmpty()) {
            problemButton.setVisibility(View.VISIBLE);
            problemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchProblemsFragment();
                }
            });

            // The nickname matters only for proxy wording; a null patient leaves it null, which
            // falls back to the plain wording.
            IPEPerson patient = context.getPatient();
            String nickname = null;
            if (patient != null) {
                nickname = patient.getNickname();
            }

            String visitProblem = null;
            // The first principal reason wins. If none is principal, visitProblem stays null and
            // the text below names the first reason with the non-principal wording.
            for (EncounterReason reason : reasons) {
                if (reason.isPrincipal()) {
                    visitProblem = reason.getName();
                    break;
                }
            }

            String primaryString = "";
            String secondaryString = "";
            if (visitProblem != null) {
                // Proxy wording needs both the proxy flag and a non-empty nickname. When
                // getContext() is null, primaryString stays empty and the visibility check below
                // hides the label.
                if (!context.isPatientProxy() || StringUtils.isNullOrEmpty(nickname)) {
                    primaryString = getString(R.string.wp_now_problem_label_one_problem_name, visitProblem);
                } else if (getContext() != null) {
                    primaryString = StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, nickname, visitProblem);
                }
            } else {
                if (!context.isPatientProxy() || StringUtils.isNullOrEmpty(nickname)) {
                    primaryString = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, reasons.get(0).getName());
                } else if (getContext() != null) {
                    primaryString = StringUtils.getFormattedString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, nickname, reasons.get(0).getName());
                }
            }
            // Counts the reasons not named in the primary text. With 3 reasons, both the plural
            // quantity and the argument are 2. With 1 reason the string stays empty and the
            // secondary label is hidden.
            if (reasons.size() > 1) {
                secondaryString = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, reasons.size() - 1, Integer.toString(reasons.size() - 1));
            }

            // Visibility depends on whether each string is empty, so an unresolved proxy string or
            // a single reason collapses its label.
            primaryLabel.setVisibility(StringUtils.isNullOrEmpty(primaryString) ? View.GONE : View.VISIBLE);
            secondaryLabel.setVisibility(StringUtils.isNullOrEmpty(secondaryString) ? View.GONE : View.VISIBLE);
            primaryLabel.setText(primaryString);
            secondaryLabel.setText(secondaryString);

            problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
            problemButton.setText(R.string.wp_now_problem_button_label);
            // Uses the same proxy-plus-nickname test as the labels, so the button hint matches
            // their wording.
            if (context.isPatientProxy() && !StringUtils.isNullOrEmpty(nickname)) {
                problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint_proxy, nickname));
            } else {
                problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
            }

        } else {
            primaryLabel.setVisibility(View.GONE);
            secondaryLabel.setVisibility(View.GONE);
            problemButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null unless the arguments hold both the patient context and an encounter. Otherwise
     * it asks the ContextProvider singleton for a bedside context built from organization, user,
     * patient and encounter. A new one is built on each call, once while binding and again on each
     * tap.
     */
    private EncounterContext createEncounterContext() {
        PatientContext patientContext = getPatientContext();
        NowEncounter nowEncounter = getNowEncounter();
        if (patientContext == null || nowEncounter == null) {
            return null;
        }
        return ContextProvider.getInstance().createBedsideContext(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(), getNowEncounter());
    }

    /**
     * Null when NowInfo is absent from the arguments; otherwise returns whatever encounter the
     * NowInfo holds.
     */
    private NowEncounter getNowEncounter() {
        NowInfo nowInfo = getNowInfo();
        if (nowInfo != null) {
            return nowInfo.getEncounter();
        }
        return null;
    }

    private NowInfo getNowInfo() {
        // Checks that the arguments exist and contain the key before reading, so a fragment built
        // without newInstance yields null rather than failing here.
        if (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) {
            return getArguments().getParcelable(KEY_NOW_INFO);
        }
        return null;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private void launchProblemsFragment() {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = createEncounterContext();
        Context context = getContext();
        // Any missing input makes the tap do nothing, with no message to the user.
        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        // Get the title for the problems feature, or use default if not present
        String problemsLabel = MyChartNowFeatureType.Problems.getDefaultName(context, patientContext);
        // A Problems entry in the feature list replaces the default label with its own name; the
        // first match is used.
        ArrayList<Feature> features = getFeatures();
        if (features != null) {
            for (Feature feature : features) {
                if (feature.getFeatureType().equals(MyChartNowFeatureType.Problems)) {
                    problemsLabel = feature.getName(context, patientContext);
                    break;
                }
            }

        }

        Fragment problemsFragment = MyChartNowFeatureType.Problems.getLaunchFragment(patientContext,
                encounterContext, context, problemsLabel);
        // Nothing happens when no launch fragment comes back, or when neither the parent fragment
        // nor the context is an IComponentHost.
        if (problemsFragment != null) {
            if (getParentFragment() instanceof IComponentHost) {
                ((IComponentHost) getParentFragment()).navigateTo(problemsFragment, NavigationType.NEW_WORKFLOW);
            } else if (getContext() instanceof IComponentHost) {
                ((IComponentHost) getContext()).navigateTo(problemsFragment, NavigationType.NEW_WORKFLOW);
            }
        }
    }

    /**
     * Package-private and nullable; both callers handle the null case.
     */
    @Nullable
    ArrayList<Feature> getFeatures() {
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURES)) {
            return getArguments().getParcelableArrayList(KEY_FEATURES);
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_mychart_now_classic_header_fragment, container, false);

        NowInfo nowInfo = getNowInfo();
        NowEncounter nowEncounter = getNowEncounter();
        PatientContext context = getPatientContext();
        Context appContext = getContext();
        // The early return leaves the inflated layout unfilled and starts no animation, so
        // headerAnimationView stays null.
        if (nowInfo == null || nowEncounter == null || context == null || appContext == null) {
            return fragmentView;
        }

        // Encounter title
        MyChartTextView encounterTitle = fragmentView.findViewById(R.id.encounterTitle);
        // Balanced line breaking with normal hyphenation evens out the lengths of a wrapped title.
        encounterTitle.setBreakStrategy(LineBreaker.BREAK_STRATEGY_BALANCED);
        encounterTitle.setHyphenationFrequency(LineBreaker.HYPHENATION_FREQUENCY_NORMAL);
        encounterTitle.setText(nowEncounter.getTitle(appContext, getPatientContext()));

        // Header image
        ImageView headerImage = fragmentView.findViewById(R.id.nowHeaderImage);
        // A zero header icon type hides the image. Any other value shows the icon of the encounter
        // type rather than a value taken from the icon type itself.
        if (nowEncounter.getHeaderIconType() != 0) {
            headerImage.setImageResource(nowInfo.getEncounterType().getHeaderIcon());
        } else {
            headerImage.setVisibility(View.GONE);
        }


        // setting header image color
        if (context.getOrganization() != null && context.getOrganization().getTheme() != null) {
            headerImage.setColorFilter(context.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        // Start "Date"
        ImageView startImage = fragmentView.findViewById(R.id.startDateImage);
        ImageView endImage = fragmentView.findViewById(R.id.endDateImage);
        // Both icons are set even if the date containers below end up hidden.
        startImage.setImageResource(nowInfo.getEncounterType().getStartDateIcon());
        endImage.setImageResource(nowInfo.getEncounterType().getEndDateIcon());

        View startContainer = fragmentView.findViewById(R.id.startDateContainer);
        CharSequence startString = nowEncounter.getStartDateText(getContext());
        // A null or empty start text hides the whole container. Otherwise the visible label comes
        // from getStartDateLabel with false and the content description from the same call with
        // true.
        if (!StringUtils.isNullOrEmpty(startString)) {
            MyChartTextView startLabel = fragmentView.findViewById(R.id.startHeaderLabel);
            startLabel.setText(nowInfo.getEncounterType().getStartDateLabel(appContext, false));
            startLabel.setContentDescription(nowInfo.getEncounterType().getStartDateLabel(appContext, true));
            MyChartTextView startTextView = fragmentView.findViewById(R.id.startDateLabel);
            startTextView.setText(startString);
            startContainer.setVisibility(View.VISIBLE);
        } else {
            startContainer.setVisibility(View.GONE);
        }

        // End "Date"
        View endContainer = fragmentView.findViewById(R.id.endDateContainer);
        CharSequence endString = nowEncounter.getEndDateText(getContext());
        // Same pattern as the start date: no end text hides the container; otherwise it sets the
        // label, its content description and the date text.
        if (!StringUtils.isNullOrEmpty(endString)) {
            MyChartTextView endLabel = fragmentView.findViewById(R.id.endHeaderLabel);
            endLabel.setText(nowInfo.getEncounterType().getEndDateLabel(appContext, false));
            endLabel.setContentDescription(nowInfo.getEncounterType().getEndDateLabel(appContext, true));
            MyChartTextView endTextView = fragmentView.findViewById(R.id.endDateLabel);
            endTextView.setText(endString);
            endContainer.setVisibility(View.VISIBLE);
        } else {
            endContainer.setVisibility(View.GONE);
        }

        // Problem labels
        bindProblemLabels(fragmentView, context, nowEncounter);

        // Header background animation
        int headerAnimation = nowInfo.getEncounterType().getHeaderBackgroundAnimation();
        // loadGifs takes a set, so the single animation is wrapped in a one-element array before
        // the same id is played.
        int[] animationSet = new int[] {headerAnimation};
        headerAnimationView = fragmentView.findViewById(R.id.headerBackgroundAnimation);
        headerAnimationView.loadGifs(animationSet);
        headerAnimationView.playGif(headerAnimation, -1);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView returned early or never ran, so there is nothing to release.
        if (headerAnimationView != null) {
            headerAnimationView.release();
        }
    }
}
