/*
 * Runs the web view fragment for messaging within an inpatient encounter and refuses launches
 * outside the app. newInstance or setEncounterContext parks the encounter context in the manager's
 * argument bundle. onCreateView, or failing that onResume, copies it into a field and loads a
 * tutorial model from it. Each resume shows the tutorial and each pause pauses it. Detaching
 * reloads alerts through the Ref component and, when an encounter context is stored, invalidates a
 * badge through the Now component.
 */
package com.brivitra.patientengagement.messaging;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;

public class InpatientConversationWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Bundle key for the encounter context; the args bundle is re-read in onCreateView, onResume
     * and onDetach, so it stays the source the field is filled from.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "InpatientConversationWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    /**
     * Cached copy of the stored context; onCreateView overwrites it whenever the args hold a
     * non-null value, while onResume reads the args only while this is still null.
     */
    private EncounterContext encounterContext;
    /**
     * Replaced on each onCreateView that finds a stored context; onResume loads it only while it
     * is still null and then reuses it.
     */
    private PETutorialUIModel tutorialUIModel;

    /**
     * The context goes into the args rather than the field, so it is only picked up once the
     * fragment lifecycle calls reach this manager.
     */
    public static InpatientConversationWebViewFragmentManager newInstance(EncounterContext encounterContext) {
        InpatientConversationWebViewFragmentManager fragmentManager = new InpatientConversationWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        return fragmentManager;
    }

    @Override
    public boolean allowLaunchOutsideApp() {
        return false;
    }

    /**
     * Writes only to the args bundle; the cached field sees the new value at the next
     * onCreateView, or at onResume if the field is still null.
     */
    public void setEncounterContext(EncounterContext encounterContext) {
        getArgs().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public void onCreateView(MyChartWebViewFragment fragment) {
        super.onCreateView(fragment);
        // The tutorial model is built here only when a non-null encounter context is stored.
        // Otherwise onResume builds it once an encounter context is available.
        if (getArgs().containsKey(KEY_ENCOUNTER_CONTEXT) && getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialUIModel = PETutorialController.loadTutorial(fragment.getContext(), R.raw.messages_tutorial, encounterContext);
        }
    }

    @Override
    public void onDetach(MyChartWebViewFragment fragment) {
        super.onDetach(fragment);
        Context context = fragment.getContext();
        // Read from the args rather than the field, so this works even when onCreateView never
        // cached a context.
        EncounterContext encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        if (context != null) {
            IMyChartRefComponentAPI refComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (refComponentAPI != null) {
                // Alerts are loaded whenever the Ref component is registered, even
                // with no encounter context. The encounter view follows only if both exist.
                refComponentAPI.loadAlerts(context);
            }

            if (encounterContext != null) {
                IMyChartNowComponentAPI nowComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (nowComponentAPI != null) {
                    nowComponentAPI.invalidateActivityBadge(context, encounterContext, "WB_MESSAGES");
                }
            }
        }
    }

    @Override
    public void onPause(MyChartWebViewFragment fragment){
        super.onPause(fragment);
        PETutorialController.pauseTutorial(tutorialUIModel);
    }

    @Override
    public void onResume(MyChartWebViewFragment fragment){
        super.onResume(fragment);
        Context context = fragment.getContext();
        if (encounterContext == null) {
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        // Without both a context and an encounter context, nothing is loaded or shown on this
        // resume.
        if (context != null && encounterContext != null) {
            if (tutorialUIModel == null) {
                tutorialUIModel = PETutorialController.loadTutorial(context, R.raw.messages_tutorial, encounterContext);
            }
            // Shown on every qualifying resume, paired with the pause in onPause.
            PETutorialController.showTutorial( tutorialUIModel, fragment);
        }
    }
}
