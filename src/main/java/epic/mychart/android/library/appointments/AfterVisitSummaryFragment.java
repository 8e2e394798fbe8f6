package epic.mychart.android.library.appointments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/**
 * The after visit summary of a past visit shown in the app: the visit (title, date, provider, department) and its
 * summary documents, one row each; a row is handed to the host ({@link AvsPdfSelectionListener}) to open.
 */
public class AfterVisitSummaryFragment extends Fragment {

    /**
     * Opens one of the visit's summary documents.
     */
    public interface AvsPdfSelectionListener {
        /**
         * @param position the index of the document in the appointment's AVS PDF list
         */
        void openPdf(int position);
    }

    private static final String APPOINTMENT_KEY = "AfterVisitSummaryFragment#appointment";

    public static AfterVisitSummaryFragment newInstance(PastAppointment appointment) {
        AfterVisitSummaryFragment fragment = new AfterVisitSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable(APPOINTMENT_KEY, appointment);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_apt_avs_fragment, container, false);
        PastAppointment appointment = requireArguments().getParcelable(APPOINTMENT_KEY);
        if (appointment == null) {
            return view;
        }
        ((TextView) view.findViewById(R.id.wp_avs_visit_title)).setText(appointment.getDisplayTitle(requireContext()));
        ((TextView) view.findViewById(R.id.wp_avs_visit_date)).setText(
                DateUtil.formatDateWithType(requireContext(), appointment.getDateTime(), DateUtil.DateFormatType.DATE));
        if (appointment.getPrimaryProvider() != null) {
            ((TextView) view.findViewById(R.id.wp_avs_visit_provider)).setText(appointment.getPrimaryProvider().getName());
        }
        if (appointment.getPrimaryDepartment() != null) {
            ((TextView) view.findViewById(R.id.wp_avs_visit_department)).setText(appointment.getPrimaryDepartment().getName());
        }

        // The documents: a row each (the file's name), opened by the host; without any, a note says so.
        LinearLayout documents = view.findViewById(R.id.wp_avs_documents);
        List<AvsPdf> pdfs = appointment.getAvsPdfs();
        for (int i = 0; i < pdfs.size(); i++) {
            final int position = i;
            TextView row = (TextView) inflater.inflate(R.layout.wp_apt_avs_document_row, documents, false);
            row.setText(pdfs.get(i).getFileName());
            row.setOnClickListener(v -> {
                if (getActivity() instanceof AvsPdfSelectionListener) {
                    ((AvsPdfSelectionListener) getActivity()).openPdf(position);
                }
            });
            documents.addView(row);
        }
        view.findViewById(R.id.wp_avs_no_documents).setVisibility(pdfs.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }
}
