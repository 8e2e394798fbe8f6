/*
 * A dialog listing organizations, each shown with its logo and name, that reports a tapped row to
 * a listener. newInstance stores the list and title as arguments, and onCreate reads them back.
 * onCreateDialog inflates one row per organization and tags each row with its index. The click
 * handler maps that tag back to the list entry. The dialog's single button only dismisses it.
 */
package epic.mychart.android.library.community;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.List;

public class OrganizationPickerDialog extends DialogFragment {
    /**
     * Read from the arguments in onCreate; onCreateDialog uses it without a null check, so the
     * dialog must be created through newInstance.
     */
    private List organizations;
    private String title;
    /**
     * Not stored in the arguments, so after the fragment is recreated it is null until set again
     * and taps are ignored.
     */
    private OrganizationSelectedListener listener;

    public static OrganizationPickerDialog newInstance(List orgInfo, String title){
        Bundle args = new Bundle();
        // The cast requires an ArrayList of Parcelable items; any other List type throws
        // ClassCastException.
        args.putParcelableArrayList("ARG_ORGINFO", (ArrayList) orgInfo);
        args.putString("ARG_TITLE", title);

        OrganizationPickerDialog fragment = new OrganizationPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The button index is not used; any press just closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void setOnOrganizationSelectedListener(OrganizationSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle arguments = getArguments();
        if (arguments != null) {
            organizations = arguments.getParcelableArrayList("ARG_ORGINFO");
            title = arguments.getString("ARG_TITLE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);

        TextView itemTitle = layout.findViewById(R.id.wp_community_datasource_title);
        itemTitle.setText(title);

        LinearLayout listRoot = layout.findViewById(R.id.wp_community_datasource_listroot);
        for(int i = 0; i < organizations.size(); i++) {
            LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, listRoot, false);
            // The row's position is stored as an Integer so onOrganizationClicked can find the
            // matching entry again.
            view.setTag(i);

            // The logo is only loaded while the fragment has a context; otherwise the row shows
            // the layout's default image.
            if(getContext() != null) {
                ImageView orgLogo = view.findViewById(R.id.wp_community_datasource_logo);
                CommunityUtil.loadOrgLogo(getContext(), (OrganizationInfo) organizations.get(i), orgLogo);
            }

            TextView orgName = view.findViewById(R.id.wp_community_datasource_name);
            orgName.setText(((OrganizationInfo) organizations.get(i)).getOrganizationName());
            view.setOnClickListener(this::onOrganizationClicked);

            listRoot.addView(view);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The only button is labeled cancel and dismisses without reporting any selection.
        builder.setPositiveButton(R.string.wp_generic_cancel, (dialog, which) -> dismissDialog(dialog, which));
        builder.setView(layout);

        return builder.create();
    }

    private void onOrganizationClicked(View view) {
        if(listener != null) {
            // the tag holds the item's position in the list
            listener.onOrganizationSelected((OrganizationInfo) organizations.get((Integer)view.getTag()));
        }
    }

    public interface OrganizationSelectedListener
    {
        void onOrganizationSelected(OrganizationInfo item);
    }
}
