/*
 * Binds one medication of an administration event into a details row and, when asked, adds a link
 * to its inline education. bindMedication fills the row's icon, name, dose, status and provider
 * lines, and hides the education link. bindExtraContent, called after it, shows the link again and
 * wires it to a request that opens the returned page. Provider lines report taps to the
 * InpatientEventListener passed to bindMedication.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.inlineeducation.GeneratedInlineEducationWebServiceAPI;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientEventListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.MedInfoBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventDetailsProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

import java.util.Collections;

/**
 * A medication of an administration event: its status icon, name, dose, status, and who ordered and gave it (each
 * opens the provider's details through the listener).
 */
public class MedAdminInfoViewHolder extends RecyclerView.ViewHolder implements MedInfoBinder {
    /**
     * The views are found once in the constructor and reused each time the holder is bound.
     */
    private final ImageView statusIcon;
    private final TextView name;
    private final TextView dose;
    private final TextView status;
    private final TextView orderingProvider;
    private final TextView administeringProvider;
    private final View divider;
    private final TextView education;

    public MedAdminInfoViewHolder(View itemView) {
        super(itemView);
        statusIcon = itemView.findViewById(R.id.event_details_med_admin_status_icon);
        name = itemView.findViewById(R.id.event_details_med_admin_name);
        dose = itemView.findViewById(R.id.event_details_med_admin_dose);
        status = itemView.findViewById(R.id.event_details_med_admin_status);
        orderingProvider = itemView.findViewById(R.id.event_details_med_admin_ordering_provider);
        administeringProvider = itemView.findViewById(R.id.event_details_med_admin_administering_provider);
        divider = itemView.findViewById(R.id.event_details_med_admin_divider);
        education = itemView.findViewById(R.id.event_details_med_admin_education);
    }

    @Override
    public void bindMedication(InpatientMedAdminEventDetails.MedicationInstance medicationInstance, EncounterContext encounterContext, Boolean isGroup,
                               IPETheme theme, InpatientEventListener listener, Boolean isDivider, InpatientMedAdminEventDetails details) {
        Context context = itemView.getContext();
        int iconResource = medicationInstance.getStatusIconResource();
        // A resource of -1 means no icon; INVISIBLE rather than GONE keeps the icon's space in the
        // row.
        statusIcon.setVisibility(iconResource == -1 ? View.INVISIBLE : View.VISIBLE);
        if (iconResource != -1) {
            statusIcon.setImageResource(iconResource);
        }
        name.setText(medicationInstance.getName2());
        // Hidden on every bind, so a recycled row shows the link only when bindExtraContent runs
        // again for it.
        education.setVisibility(View.GONE);
        setText(dose, medicationInstance.getDoseDescription());
        setText(status, medicationInstance.getStatusText(context));
        // The two provider lines differ only in their format string.
        bindProvider(orderingProvider, R.string.wp_happening_soon_medication_ordered_by, medicationInstance.getOrderingProvider(), listener);
        bindProvider(administeringProvider, R.string.wp_happening_soon_medication_given_by, medicationInstance.getAdministeringProvider(), listener);
        divider.setVisibility(isDivider ? View.VISIBLE : View.GONE);
        // The highlight color is set only when the event highlights confidential medications and
        // this one is hidden from proxies; otherwise the background is not set.
        if (details != null && details.isHighlightConfMeds() && medicationInstance.isHiddenFromProxies()) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.wp_happening_soon_hidden_med_highlight));
        }
    }

    /**
     * The medication's inline education: a link that asks the server for the education page of the medication (its
     * order, as an IInlineEducationSource) in the encounter and opens it, a page the server trusts, in a web page.
     */
    public void bindExtraContent(InpatientMedAdminEventDetails.MedicationInstance medicationInstance, IComponentHost host, EncounterContext encounterContext, Fragment fragment) {
        // Must run after bindMedication, which hides this view.
        education.setText(itemView.getContext().getString(R.string.wp_happening_soon_medication_education, medicationInstance.getName2()));
        education.setVisibility(View.VISIBLE);
        education.setOnClickListener(v -> {
            // The request is built on each tap from the medication's inline education ID, the
            // type's INI and value, and the qualifier.
            IWebService<WebUrl> service = GeneratedInlineEducationWebServiceAPI.getInstance().createEncounterService(encounterContext);
            service.addParameter("ID", medicationInstance.getInlineEducationId());
            service.addParameter("INI", medicationInstance.getInlineEducationType().getINI());
            service.addParameter("ContextType", medicationInstance.getInlineEducationType().getValue());
            service.addParameter("Qualifier", medicationInstance.getInlineEducationQualifier());
            service.setCompleteListener(webUrl -> {
                // The page opens only if the fragment is still added and the server sent a
                // non-empty URL. The URL is passed both as the page and as the only entry of the
                // list beside it.
                if (fragment.isAdded() && webUrl != null && !StringUtils.isNullOrEmpty(webUrl.getUrl())) {
                    host.navigateTo(MyChartWebViewFragment.newInstance(new DirectUrlArgs(webUrl.getUrl(), Collections.singletonList(webUrl.getUrl()), null, encounterContext)), NavigationType.NEW_WORKFLOW);
                }
            }).setErrorListener(host::handleServiceError).run();
        });
    }

    private static void setText(TextView view, String text) {
        // Null or empty text hides the view, so an absent dose or status leaves no blank line.
        view.setText(text);
        view.setVisibility(StringUtils.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void bindProvider(TextView view, int format, InpatientEventDetailsProvider provider, InpatientEventListener listener) {
        // A missing provider, or one without a name, hides the line. Otherwise the name fills the
        // format, for example the ordered-by string, and a tap passes the provider to the
        // listener.
        if (provider == null || StringUtils.isNullOrEmpty(provider.getProviderName())) {
            view.setVisibility(View.GONE);
            return;
        }
        setText(view, view.getContext().getString(format, provider.getProviderName()));
        view.setOnClickListener(v -> listener.onProviderSelected(provider));
    }
}
