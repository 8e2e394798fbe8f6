package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;

/** A list section header row (layout wp_section_header_view_holder): one line of header text. */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView headerText;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.wp_section_header_text);
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
    }

    /** Also reads the header out as a heading for accessibility. */
    public void setHeaderText(String text, Context context) {
        setHeaderText(text);
        headerText.setContentDescription(context.getString(R.string.wp_section_header_content_description, text));
    }
}
