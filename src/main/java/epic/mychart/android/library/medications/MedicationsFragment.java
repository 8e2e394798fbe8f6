/*
 * Shows the patient's medications in a RecyclerView built in code, with an empty-state label and a
 * progress bar stacked over it in a FrameLayout. When the view is created it uses the list
 * MedicationsHelper has cached, or asks MedicationsHelper to load one and gets the result through
 * the listener callbacks. The fragment's own medications list is the adapter's only data and is
 * replaced as a whole on each load. Tapping a refillable row opens MedRefillActivity for that one
 * medication.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartError;

import java.util.ArrayList;
import java.util.List;

/**
 * The native medication list, used when the medications web page is not available: each medication with its
 * instructions.
 */
public class MedicationsFragment extends Fragment implements MedicationsHelper.MedicationsListener {

    /**
     * The adapter reads this by position, so any change to it must be followed by a notify call.
     */
    private final List<Medication> medications = new ArrayList<>();
    private RecyclerView listView;
    private ProgressBar loadingView;
    private TextView emptyView;

    public static MedicationsFragment newInstance() {
        return new MedicationsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Children are added in the order list, empty label, progress bar, so the later ones draw
        // on top of the list.
        FrameLayout root = new FrameLayout(requireContext());
        listView = new RecyclerView(requireContext());
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(new MedicationsAdapter());
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(requireContext());
        emptyView.setText(R.string.wp_medications_empty);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        loadingView = new ProgressBar(requireContext());
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        // With a cache, onMedicationsLoaded runs at once, after listView is set, so the spinner is
        // hidden before the view is even returned. Without a cache, the spinner stays until a
        // callback arrives.
        List<Medication> cached = MedicationsHelper.getCachedMedications();
        if (cached != null) {
            onMedicationsLoaded(cached);
        } else {
            MedicationsHelper.loadMedications(this);
        }
        return root;
    }

    @Override
    public void onMedicationsLoaded(List<Medication> loaded) {
        // listView is null before onCreateView and after onDestroyView, so a callback that arrives
        // then is ignored.
        if (listView == null) {
            return;
        }
        medications.clear();
        medications.addAll(loaded);
        listView.getAdapter().notifyDataSetChanged();
        loadingView.setVisibility(View.GONE);
        // For example, an empty loaded list shows the label over the empty list.
        emptyView.setVisibility(medications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMedicationsFailed(MyChartError error) {
        if (listView == null || getContext() == null) {
            return;
        }
        // The rows and the empty label stay as they were. Only the spinner is hidden, and the
        // toast needs a live context.
        loadingView.setVisibility(View.GONE);
        Toast.makeText(getContext(), R.string.wp_medications_load_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing this is what makes late load callbacks return early.
        listView = null;
    }

    /** A refill of the medication, with the extras MedRefillActivity reads: its ID, no comment, its fill pharmacy. */
    private Intent createRefillIntent(Medication medication) {
        // Without a pharmacy, FillPharmacies is an empty list and CommonPharmacyID is not added.
        ArrayList<Pharmacy> fillPharmacies = new ArrayList<>();
        Intent intent = new Intent(requireContext(), MedRefillActivity.class);
        if (medication.getPharmacy() != null) {
            fillPharmacies.add(medication.getPharmacy());
            intent.putExtra("CommonPharmacyID", medication.getPharmacy().getId());
        }
        // The ID and comment lists each hold one entry, so they line up by index.
        intent.putExtra("MedicationIDsList", new ArrayList<>(java.util.Collections.singletonList(medication.getID())));
        intent.putExtra("RefillCommentsList", new ArrayList<>(java.util.Collections.singletonList("")));
        intent.putExtra("FillPharmacies", fillPharmacies);
        return intent;
    }

    private class MedicationsAdapter extends RecyclerView.Adapter<MedicationsAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Medication medication = medications.get(position);
            String name = medication.getName();
            // Only a null or empty name falls back to the product name. A whitespace-only name is
            // shown as it is.
            holder.name.setText(name == null || name.isEmpty() ? medication.getProductName() : name);
            holder.instructions.setText(medication.getInstructions());
            // Rows are recycled, so passing null removes a listener left over from a refillable
            // medication bound earlier.
            holder.itemView.setOnClickListener(medication.canRefill() ? v -> startActivity(createRefillIntent(medication)) : null);
        }

        @Override
        public int getItemCount() {
            return medications.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView instructions;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(android.R.id.text1);
                instructions = itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
