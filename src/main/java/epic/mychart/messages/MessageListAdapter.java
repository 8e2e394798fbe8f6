/*
 * Binds each Message to a list row, showing its subject or a no-subject placeholder, the sender
 * name, a bold title and read marker for unread messages, a task icon for incomplete tasks, and
 * the time for messages sent today or the date otherwise. getMessageId maps a row position to that
 * message's id.
 */
package epic.mychart.messages;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;

import java.util.Date;
import java.util.List;

public class MessageListAdapter extends ListItemAdapter<Message> {

	public MessageListAdapter(Context context, List<Message> items) {
		super(context, items);
	}

	@Override
	protected void setView(int position, Message item, View v) {
		Context context = getContext();

		TextView subject = (TextView) v.findViewById(R.id.ListItem_SubTitle);
		TextView title = (TextView) v.findViewById(R.id.ListItem_Title);

		if(item.getSubject() != null && !item.getSubject().equals("")) {
			subject.setText(item.getSubject());
		}
		else {
			subject.setText(R.string.messages_no_subject);
		}
	
		if (!item.getRead()) {
			title.setTextAppearance(context, R.style.CellTitleBolded);
			v.findViewById(R.id.ListItem_Read).setVisibility(View.VISIBLE);
		}
		else {
			title.setTextAppearance(context, R.style.CellTitle);
			// INVISIBLE keeps the marker's space, so read and unread titles line up.
			v.findViewById(R.id.ListItem_Read).setVisibility(View.INVISIBLE);
		}
		
		if (item.getHasIncompleteTask()) {
			ImageView icon = (ImageView) v.findViewById(R.id.ListItem_Abnormal);
			icon.setImageResource(R.drawable.taskicon);
			icon.setVisibility(View.VISIBLE);
		}
		else
			v.findViewById(R.id.ListItem_Abnormal).setVisibility(View.GONE);
		
	    title.setText(item.getFrom().getName());

		Date sent = item.getDate();
		WPDate.DateFormatType format = WPDate.DateFormatType.DATE;

		if (WPDate.isToday(sent))
			format = WPDate.DateFormatType.TIME;

		((TextView)(v.findViewById(R.id.ListItem_Date))).setText(WPDate.DateToString(this.context, sent, format));
	}
	
	public String getMessageId(int position) {
		Message theMessage = items.get(position);
		
		return theMessage.getId();
	}
}
