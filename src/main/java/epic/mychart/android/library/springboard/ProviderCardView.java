package epic.mychart.android.library.springboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.sharedmodel.WPProvider;

/**
 * A card that shows a provider: photo, name, role and department; optionally that the provider is the patient's
 * primary care provider, and the provider's location.
 */
public class ProviderCardView {

    private final View view;

    public ProviderCardView(Context context, WPProvider provider, boolean showPcpLabel, boolean showLocation) {
        view = LayoutInflater.from(context).inflate(R.layout.wp_spr_provider_card, null, false);
        ((ProviderImageView) view.findViewById(R.id.wp_spr_provider_card_photo)).setProvider(provider, provider.getName());
        setText(R.id.wp_spr_provider_card_name, provider.getName());
        setText(R.id.wp_spr_provider_card_role, provider.getRoleDescription());
        setText(R.id.wp_spr_provider_card_department, provider.getDepartment() != null ? provider.getDepartment().getName() : null);
        view.findViewById(R.id.wp_spr_provider_card_pcp).setVisibility(showPcpLabel && provider.isPcp() ? View.VISIBLE : View.GONE);
        if (showLocation) {
            setText(R.id.wp_spr_provider_card_location, provider.getLocationName());
        }
    }

    /**
     * Sets the text of the given view, which is hidden when the text is empty.
     */
    private void setText(int viewId, CharSequence text) {
        TextView textView = view.findViewById(viewId);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public View getView() {
        return view;
    }
}
