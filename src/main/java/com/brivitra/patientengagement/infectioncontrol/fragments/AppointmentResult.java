/*
 * Shows the barcodes for a patient's COVID health cards as images in a scrolling list. newInstance
 * stores the patient context and status in the fragment arguments, and onViewCreated reads them
 * back. It then works out which cards are offered and which organization each card's record comes
 * from, and starts one barcode request while a loading line is shown. The success and error
 * callbacks both lead to showBarcodes, which replaces the loading line with a failure line, or
 * with a description followed by one image per barcode.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.GetCovidBarcodeResponse;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;

import java.util.HashSet;
import java.util.List;

/**
 * The status's health cards (the status page's QR codes button): the barcodes the organization generates for the
 * vaccinations and the latest test result that the status offers as health cards, shown as their images.
 */
public class AppointmentResult extends Fragment {
    /**
     * Argument keys that newInstance writes and onViewCreated reads; both sides must use the same
     * key, or the read returns null.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.AppointmentResult.KEY_PATIENT_CONTEXT";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.AppointmentResult.KEY_COVID_STATUS";

    /**
     * Set in onCreateView. addText and showBarcodes append to it, so neither may run before the
     * view exists.
     */
    private LinearLayout content;

    public static AppointmentResult newInstance(PatientContext patientContext, CovidStatus covidStatus) {
        AppointmentResult fragment = new AppointmentResult();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putSerializable(KEY_COVID_STATUS, covidStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ScrollView lets several barcode images scroll. The padding values are raw pixels.
        ScrollView scrollView = new ScrollView(getContext());
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        scrollView.addView(content);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(R.string.wp_infection_control_health_cards_button);
        PatientContext patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT);
        CovidStatus covidStatus = (CovidStatus) requireArguments().getSerializable(KEY_COVID_STATUS);
        HashSet<String> cards = CovidStatusUtil.getAvailableHealthCards(covidStatus, patientContext);
        // An organization is looked up only for a card in the set. A card that isn't offered
        // leaves its organization null, so the request gets false and a null id for that side.
        PEOrganizationInfo vaccineOrg = cards.contains(CovidStatusUtil.HEALTH_CARD_VACCINATION) ? CovidStatusUtil.getVaccineOrganization(covidStatus) : null;
        PEOrganizationInfo testResultOrg = cards.contains(CovidStatusUtil.HEALTH_CARD_TEST_RESULT) ? CovidStatusUtil.getTestResultOrganization(covidStatus) : null;
        IWebService service = InfectionControlWebServiceProvider.getInstance().createCovidBarcodeService(patientContext, true,
                vaccineOrg != null && vaccineOrg.isExternal(), vaccineOrg == null ? null : vaccineOrg.getOrganizationID(),
                testResultOrg != null && testResultOrg.isExternal(), testResultOrg == null ? null : testResultOrg.getOrganizationID());
        // A null response goes to showBarcodes as null, just like the error callback, and both
        // show the failure line.
        service.setCompleteListener(response -> showBarcodes(response == null ? null : ((GetCovidBarcodeResponse) response).getBarcodes()));
        service.setErrorListener(e -> showBarcodes(null));
        // The loading line is added before run, so it is on screen while the request is pending;
        // showBarcodes removes it.
        addText(getString(R.string.wp_infection_control_health_cards_loading));
        service.run();
    }

    private void showBarcodes(List<String> barcodes) {
        // The answer can arrive after the fragment has lost its context, and then nothing can be
        // drawn.
        if (getContext() == null) {
            return;
        }
        content.removeAllViews();
        if (barcodes == null || barcodes.isEmpty()) {
            addText(getString(R.string.wp_infection_control_health_cards_failed));
            return;
        }
        addText(getString(R.string.wp_infection_control_health_cards_description));
        for (String barcode : barcodes) {
            // Each string is decoded from base64 to PNG bytes and then to a bitmap, giving one
            // image per barcode in list order. setAdjustViewBounds keeps each image's aspect ratio
            // when it is scaled.
            byte[] png = Base64.decode(barcode, Base64.DEFAULT);
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
            content.addView(image);
        }
    }

    /**
     * Appends one padded text line to content and needs both content and a context.
     */
    private void addText(String text) {
        MyChartTextView textView = new MyChartTextView(getContext());
        textView.setPadding(0, 16, 0, 16);
        textView.setText(text);
        content.addView(textView);
    }
}
