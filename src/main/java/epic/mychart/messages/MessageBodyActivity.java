/*
 * Shows one message at a time from a list handed over by the launching screen, with previous and
 * next buttons, reply, delete and clickable links in the body. A message that is not yet fully
 * loaded has its detail fetched from the server and merged into its list entry. When the user
 * reaches the last loaded message and the server has reported more, the next page of the list is
 * fetched in the background and appended. The list, position, paging token and a flag set when a
 * message goes from unread to read are sent back as the activity result, which OutputObject
 * unpacks on the calling side. Across configuration changes the list travels through the
 * non-configuration instance, while the position and paging state go into the saved-state bundle.
 */
package epic.mychart.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.LockingClickListener;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.general.CustomStrings;
import epic.mychart.testresults.TestResultsActivity;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageBodyActivity extends TitledMyChartActivity {
	private static final String EXTRA_POSITION = "position";
	private static final String EXTRA_CHANGE_ALERTS = "change_alerts";
	private static final String EXTRA_MESSAGES = "messages";
	private static final String EXTRA_NEXT_MESSAGE = "next_message";
	private static final String EXTRA_DO_LOAD_MORE = "do_load_more";
	
	/**
	 * Keys for the saved-state bundle, kept apart from the intent extra keys above.
	 */
	private static final String PARCEL_POSITION = "Parcel position";
	private static final String PARCEL_NEXT_MESSAGE = "Parcel next message";
	private static final String PARCEL_DO_LOAD_MORE = "Parcel do load more";
	
	// Objects
	private final ArrayList<Message> messages = new ArrayList<Message>();
	
	// State
	private boolean didLoad = false;
	/**
	 * Set by displayMessage and cleared by doUnload; reported through isDataDisplayed.
	 */
	protected boolean didDisplay = false;
	/**
	 * Set when the saved-state bundle and the non-configuration list were restored; together they
	 * let isDataReady skip the server fetch.
	 */
	private boolean didGetInstanceState, didGetNCInstance;
	
	/**
	 * Paging token sent as the argument of the inboxList call and replaced by the PositionInfo
	 * element of each returned page.
	 */
	private String nextMessage = "";
	private boolean doLoadMore;
	/**
	 * Index into messages of the shown message; it stays -1 until restored or read from the
	 * intent, which doLoad uses to tell whether state was restored.
	 */
	private int positionIndex = -1;
	/**
	 * Becomes true when setMessage marks a previously unread message as read, and is returned in
	 * the result intent.
	 */
	private boolean changeAlerts;
	/**
	 * True while an inboxList page request is pending, so setButtonVisibility starts at most one
	 * at a time.
	 */
	private boolean loadingMore;

	// UI variables
	private View composeButton, previousButton, nextButton;
	private View loader, loadMoreView;
	private View parent, linkParent;
	private TextView sender, date, subject;
	private TextView body, cannotReply;
	private TextView linkText;
	
	// Extras
	public static class OutputObject {
		private final ArrayList<? extends Message> messages;
		private final int positionIndex;
		private final String nextMessage;
		private final boolean doLoadMore;
		private final boolean changeAlerts;

		public ArrayList<? extends Message> getMessages() {
			return messages;
		}

		public int getPositionIndex() {
			return positionIndex;
		}

		public String getNextMessage() {
			return nextMessage;
		}

		public boolean isDoLoadMore() {
			return doLoadMore;
		}

		public boolean isChangeAlerts() { return changeAlerts; }
		
		public OutputObject(Intent intent) {
			Bundle extras = intent.getExtras();
			messages = (ArrayList<? extends Message>) extras.getSerializable(EXTRA_MESSAGES);
			// Defaults to -1 when the extra is absent; changeAlerts defaults to false because
			// getIntent never puts it, only setIntent does.
			positionIndex = extras.getInt(EXTRA_POSITION, -1);
			nextMessage = extras.getString(EXTRA_NEXT_MESSAGE);
			doLoadMore = extras.getBoolean(EXTRA_DO_LOAD_MORE);
			changeAlerts = extras.getBoolean(EXTRA_CHANGE_ALERTS, false);
		}
	}
	
	// Enums
	private enum LinkType {
		Lab,
		NotSupported,
		HTML,
		None
	}

	/**
	 * Holds a range in the rewritten body, not in the original text, plus the href for HTML links;
	 * url stays null when the three-argument constructor is used.
	 */
	private class Replacement {
		private final int start, end;
		private final LinkType type;
		private String url;

		public Replacement(int start, int end, LinkType type) {
			this.start = start;
			this.end = end;
			this.type = type;
		}

		public Replacement(int start, int end, LinkType type, String url) {
			this(start, end, type);

			this.url = url;
		}
	}
	
	// Static methods

	/**
	 * Creates an intent for this activity, including all of its arguments.
	 * @param context The context to create the intent
	 * @param messages The list of messages
	 * @param positionIndex The index of the initially-displayed message
	 * @param nextMessage The current position info for loading the next set
	 * @param doLoadMore Whether we should load more messages
	 * @return An intent for viewing this activity
	 */
	public static Intent getIntent(Context context, ArrayList<? extends Message> messages, int positionIndex,
			                       String nextMessage, boolean doLoadMore) {
		Intent intent = new Intent(context, MessageBodyActivity.class);

		intent.putExtra(EXTRA_POSITION, positionIndex);
		intent.putExtra(EXTRA_MESSAGES, messages);
		intent.putExtra(EXTRA_NEXT_MESSAGE, nextMessage);
		intent.putExtra(EXTRA_DO_LOAD_MORE, doLoadMore);

		return intent;
	}

	/**
	 * Builds the result intent from the current fields; it is called before each setResult, so the
	 * caller sees deletions, newly paged messages and the read flag.
	 */
	private Intent setIntent() {
		Intent intent = new Intent();

		intent.putExtra(EXTRA_MESSAGES, messages);
		intent.putExtra(EXTRA_POSITION, positionIndex);
		intent.putExtra(EXTRA_NEXT_MESSAGE, nextMessage);
		intent.putExtra(EXTRA_DO_LOAD_MORE, doLoadMore);
		intent.putExtra(EXTRA_CHANGE_ALERTS, changeAlerts);

		return intent;
	}
	
	// Instance methods - Activity overloads
	
	@Override
	public void doLoad() {
		Bundle extras;

		// A negative index means unpackInstanceState() did not run, and an empty list means it was
		// not kept (restore after process death); either way the list, position and paging state
		// come from the launching intent.
		if (positionIndex < 0 || messages.isEmpty()) {
			extras = getIntent().getExtras();

			messages.clear();
			// The list is copied into the final field rather than replacing it, so references to
			// the field stay valid.
			messages.addAll((Collection<Message>) extras.getSerializable(EXTRA_MESSAGES));

			positionIndex = extras.getInt(EXTRA_POSITION);
			nextMessage = extras.getString(EXTRA_NEXT_MESSAGE);
			doLoadMore = extras.getBoolean(EXTRA_DO_LOAD_MORE);
		}
		// No listener is passed because no button click is waiting to be unlocked.
		loadData(positionIndex, null);
	}
	
	private void setupViews() {
		LayoutInflater inflater = getLayoutInflater();
		
		// The loading layout is inflated into the root view group, and its container is kept so
		// resetViews and displayMessage can swap it with the message content.
		loader = inflater.inflate(R.layout.loadingdialog, (ViewGroup) findViewById(R.id.MessageBody_Root))
			.findViewById(R.id.Loading_Container);
		
		parent = findViewById(R.id.MessageBody_Parent);
		previousButton = findViewById(R.id.MessageBody_PreviousButton);
		nextButton = findViewById(R.id.MessageBody_NextButton);
		composeButton = findViewById(R.id.MessageBody_Compose);
		
		sender = (TextView) findViewById(R.id.MessageBody_Sender);
		date = (TextView) findViewById(R.id.MessageBody_Date);
		subject = (TextView) findViewById(R.id.MessageBody_Subject);
		body = (TextView) findViewById(R.id.MessageBody_MessageBody);
		cannotReply = (TextView) findViewById(R.id.MessageBody_CannotReply);
		
		linkText = (TextView) findViewById(R.id.MessageBody_LinkText);
		
		linkParent = findViewById(R.id.MessageBody_Links);
		loadMoreView = findViewById(R.id.MessageBody_LoadMore);
	}
	
	private void setupListeners() {
		// Clearing the flags first makes isDataReady and isDataDisplayed report the new message as
		// not ready. Every path ends in unlock(), either directly or from loadData once the
		// message is shown or its fetch fails.
		previousButton.setOnClickListener(new LockingClickListener(true) {
			public void onExecute(View v) {
				// we need to change our data now
				doUnload();

				// At the first message there is nowhere to go. The index is decremented before
				// loadData reads it, so from position 3 message 2 is loaded.
				if (positionIndex > 0)
					loadData(--positionIndex, this);
				else
					unlock();
			}
		});
		
		nextButton.setOnClickListener(new LockingClickListener(true) {
			public void onExecute(View v) {
				// we need to change our data now
				doUnload();

				// Mirrors the previous button: nothing moves at the last loaded index,
				// messages.size() - 1.
				if (positionIndex < messages.size() - 1)
					loadData(++positionIndex, this);
				else
					unlock();
			}
		});
		
		composeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				Message theMessage;
				
				// Reply is only offered for messages whose canBeReplied flag is set. The compose
				// screen gets the original body, subject, date and id, and the sender as the only
				// recipient.
				theMessage = messages.get(positionIndex);
				
				if (theMessage.getCanBeReplied()) {
					ArrayList<MessageRecipient> providers = new ArrayList<MessageRecipient>(1);
					providers.add(theMessage.getFrom());
	
					intent = new Intent(MessageBodyActivity.this, ComposeActivity.class);
					intent.putExtra("fromActivity", 1);

					intent.putExtra("extras_body", theMessage.getBody());
					intent.putExtra("extras_providers", providers);
					intent.putExtra("extras_to", theMessage.getTo().getFormattedName(MessageBodyActivity.this));
					intent.putExtra("extras_subject", theMessage.getSubject());
					intent.putExtra("extras_datesent", WPDate.DateToString(MessageBodyActivity.this, theMessage.getDate(), WPDate.DateFormatType.DATETIME));
					intent.putExtra("extras_original", theMessage.getId());
					intent.putExtra("extras_allow_attachments", theMessage.allowReplyAttachments());
					
					startActivity(intent);
				}
			}
		});
	}

	
	// Instance methods
	private void loadData(final int position, final LockingClickListener listener) {
		WPAsyncTask<Message> task;
		
		// Shows the entry at position, fetching its detail first when it is not fully loaded; the
		// callback writes into the entry at the captured position.
		if (!messages.get(position).isFullyLoaded()) {
			task = new WPAsyncTask<Message>(this,
				new WPAsyncListener<Message>() {
					public void onTaskCompleted(Message data) {
						// The fetched copy is merged into the list entry rather than replacing it,
						// so the sender, subject and date from the list entry remain.
						setMessage(messages.get(position), data);
						displayData();

						// Unlock our listener
						MessageBodyActivity.this.didLoad = true;
						if (listener != null)
							listener.unlock();
					}
	
					public void onTaskFailed(WPCallInformation callInfo) {
						handleFailedTask(callInfo, true);
						// The listener is unlocked on failure too, so navigation does not stay
						// blocked.
						if (listener != null)
							listener.unlock();
					}
				});

			// Don't show the dialog, we have our own loading circle
			task.setShowDialog(false);

			// Make the task
			task.getObject("messageDetail", new String[]{ messages.get(position).getId() }, Message.class, "MessageDetail");
			
			// This runs right after the request starts: the loader shows and the content,
			// navigation and reply views hide until onTaskCompleted calls displayData.
			resetViews();
		} else {
			displayData();
			// Unlock our listener
			this.didLoad = true;
			if (listener != null)
				listener.unlock();
		}
	}

	/**
	 * Copies the fields that only the detail response carries onto the list entry.
	 */
	protected void setMessage(Message original, Message updated) {
		// Copy over misc data
		original.setAllowReplyAttachments(updated.allowReplyAttachments());
		original.setCanBeReplied(updated.getCanBeReplied());
		original.setNote(updated.getNote());
		original.setNoteID(updated.getNoteID());
		original.setTasks(updated.getTasks());
		original.setViewers(updated.getViewers());
		
		// Copy over body
		original.setBody(updated.getBody());
		
		// Mark it as "read"
		if (!original.getRead())
			changeAlerts = true;
		
		// The unread check above must come before this line, because afterwards getRead() is
		// always true; reopening a read message leaves changeAlerts as it was.
		original.setRead(true);
		
		// Mark it as fully loaded
		original.setFullyLoaded(true);
	}

	
	private void resetViews() {
		loader.setVisibility(View.VISIBLE);
		parent.setVisibility(View.GONE);
		
		nextButton.setVisibility(View.GONE);
		previousButton.setVisibility(View.GONE);
		cannotReply.setVisibility(View.GONE);
		composeButton.setVisibility(View.GONE);
		
		hideTask();
		
		linkText.setText("");
	}
	
	/**
	 * Blank or whitespace-only bodies give an empty span without link scanning. Other bodies pass
	 * through WPString.fixNewLines, get an attachment notice appended when the message has
	 * attachments, and have their links turned into clickable spans.
	 */
	private SpannableString processMessage(String body) {
		SpannableString spanned;
		
		if (body.length() == 0 || body.trim().length() == 0) {
			spanned = new SpannableString("");
		} else {
			// First, fix our newlines
			body = WPString.fixNewLines(body);
			
			if (messages.get(positionIndex).getHasAttachments())
				body = body.concat(getString(R.string.messagebody_hasattachment));
			
			spanned = processEpicLink(body);
		}
		
		return spanned;
	}
	
	/**
	 * Works in two passes: replaceLinks rewrites the text and records ranges, then each range gets
	 * a span by its link type. The SpannableString is built only after all replacements because
	 * the ranges refer to the rewritten text.
	 */
	private SpannableString processEpicLink(String body) {
		ArrayList<Replacement> replacements = new ArrayList<Replacement>();
		SpannableString out;
		ClickableSpan span;
		
		// Replace all the links, first
		body = replaceLinks(replacements, body);
		
		// Now, we need to spanify the entire thing
		out = new SpannableString(body);
		
		for (final Replacement replace : replacements) {
			
			switch (replace.type) {
				case Lab:
					span = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							// Lab links open test results only when the LABS feature is enabled;
							// otherwise an alert reports the missing permission.
							if (WPUtil.isFeatureEnabled("LABS"))
								MessageBodyActivity.this.launchLabs();
							else
								MessageBodyActivity.this.displayOkAlert(R.string.messagebody_nopermission);
						}
					};
					break;
				case NotSupported:
					span = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							MessageBodyActivity.this.displayOkAlert(R.string.messagebody_notsupported);
						}
					};
					break;
				case HTML:
					span = new BrowserSpan(replace.url);
					break;
				default:
					span = null;
			}
			
			// span is null only for None, which replaceLinks does not produce; such a range would
			// stay plain text.
			if (span != null)
				out.setSpan(span, replace.start, replace.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
			
		return out;
	}
	
	/**
	 * Repeatedly finds the next link at or after where, replaces the match with its display text
	 * and records a Replacement over that text. For "See <a href=\"u\">here</a>." the match starts
	 * at 4 and first is "here", so the range is 4 to 8, the body becomes "See here." and the
	 * search resumes at 8.
	 */
	private String replaceLinks(ArrayList<Replacement> replacements, String body) {
		// Complicated regex here, but the group cases are relatively simple
		//  Either we'll grab the <a href="(url)">link text</a>, or we'll find 
		//  an epichttp:// link
		String match = "(?:<a[^>]+href=\"([\\Q$-_.+!*'()&,/:;=?@\\E\\w]+)\".*?>(.*?)</a>|epichttp://(\\S+\\[(.+?)\\]|\\S+))";
		Pattern pattern;
		Matcher matcher;
		int where = 0;
		String type;
		String first, second;
		
		LinkType enumType;
		
		pattern = Pattern.compile(match, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(body);
		
		while (matcher.find(where)) {
			// Anchor matches begin with '<', and epichttp matches begin with the letter e in
			// either case.
			if (matcher.group(0).startsWith("<")) {
                // Grab our URL
                enumType = LinkType.HTML;
                second = matcher.group(1);
                first = matcher.group(2);

                // Now, verify that there is link text
                if (first.length() == 0 || first.matches("\\s+"))
                    first = getString(R.string.messagebody_brokenlink);

                // Empty or whitespace-only anchor text has already been swapped for a broken-link
                // label, so the span has visible text to tap.
                replacements.add(new Replacement(matcher.start(), matcher.start() + first.length(), enumType, second));
            } else {
                // Grab our type
                type = matcher.group(3);

                // Determine our description
                if (matcher.group(4) != null && matcher.group(4).length() > 0)
                    first = matcher.group(4);
                else
                    first = matcher.group(3);

                // First we need to check for lab
                if (type.regionMatches(true, 0, "labs", 0, 4)) {
                    enumType = LinkType.Lab;
                } else {
                    // The last thing is if it's not supported
                    enumType = LinkType.NotSupported;
                }

                // Now add everything back in
                replacements.add(new Replacement(matcher.start(), matcher.start() + first.length(), enumType));
            }
			
			// Always replace everything!
			where = matcher.start() + first.length();
			
			// quoteReplacement keeps any $ or backslash in the display text literal. replaceFirst
			// resets the matcher and replaces the first match from the start of the body.
			body = matcher.replaceFirst(Matcher.quoteReplacement(first));
			
			// Without the reset the matcher would keep reading the old text, whose offsets no
			// longer line up with the shortened body.
			matcher.reset(body);
		}
		
		return body;
	}

	
	// UI helper methods
	
	private void setButtonVisibility() {
		Message theMessage = messages.get(positionIndex);
		
		setSingleButton(positionIndex > 0, previousButton);
		// At the last loaded message, with more available on the server, next is hidden and the
		// next page is fetched, unless a fetch is already pending.
		if (positionIndex < messages.size() - 1){
			setSingleButton(true, nextButton);
		} else if (!doLoadMore) {
			setSingleButton(false, nextButton);
		} else {
			// We need to make it INVISIBLE while we load more
			setSingleButton(false, nextButton);
			loadMoreView.setVisibility(View.VISIBLE);
			
			if (!loadingMore)
				loadMore();
		}
		
		// Exactly one of the compose button and the reason text is visible.
		if (theMessage.getCanBeReplied()) {
			composeButton.setVisibility(View.VISIBLE);
			cannotReply.setVisibility(View.GONE);
		} else {
			composeButton.setVisibility(View.GONE);
			cannotReply.setText(getCannotReplyReasonText(theMessage));
			cannotReply.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Known no-reply reasons map to fixed resource strings, and -1 means none has been chosen yet.
	 * Cross-deployment and closed-encounter share the generic string. Any other note id uses the
	 * server's note, falling back to the generic string when that note is null or blank.
	 */
	private String getCannotReplyReasonText(Message message) {
		String reason = null;
		int resID = -1;

		// Determine the string to use, if there is one
		switch (message.getNoteID()) {
			case kNoReplyReasonWebMessage:
				resID = R.string.messagebody_cannotReplyReasonWebMessage;
				break;
			case kNoReplyReasonAutomatedMessage:
				resID = R.string.messagebody_cannotReplyAutomatedMessage;
				break;
			case kNoReplyReasonMarkedNoReply:
				resID = R.string.messagebody_cannotReplyMarkedNoReply;
				break;
			case kNoReplyReasonExpired:
				resID = R.string.messagebody_cannotReplyReasonExpired;
				break;
			case kNoReplyReasonMaintenance:
				resID = R.string.messagebody_cannotReplyMaintenance;
				break;
			case kNoReplyReasonCrossDeployment:
			case kNoReplyReasonClosedEncounter:
				resID = R.string.messagebody_cannotReplyGenericMessage;
				break;
			default:
				// Attempt to use the server-provided message first
				reason = message.getNote();

				if (WPString.isNullOrWhiteSpace(reason))
					resID = R.string.messagebody_cannotReplyGenericMessage;
		}

		if (resID != -1)
			reason = getString(resID);

		return reason;
	}
	
	/**
	 * Requests the next inbox page with the stored paging token and appends it to the list; on
	 * completion it hides the load-more indicator that setButtonVisibility showed and clears
	 * loadingMore.
	 */
	private void loadMore() {
		WPAsyncTask<WPList<Message>> task;
		loadingMore = true;
		
		task = new WPAsyncTask<WPList<Message>>(this, 
				new WPAsyncListener<WPList<Message>>() {
					// The parameter shadows the field, which is why the list field is reached
					// below as MessageBodyActivity.this.messages.
					public void onTaskCompleted(WPList<Message> messages) {
                        Intent intent;

                        nextMessage = (String) messages.getExtraElements().get("PositionInfo");
						// Boolean.valueOf gives true only for the text "true" in any case; a
						// missing element gives false, which stops further paging.
						doLoadMore = Boolean.valueOf((String) messages.getExtraElements().get("LoadMore"));

						MessageBodyActivity.this.messages.addAll(messages.getObjectList());
						loadMoreView.setVisibility(View.GONE);
						loadingMore = false;

						// Next is enabled when a paging token came back, not when the page added
						// messages; a click still only moves while positionIndex < messages.size()
						// - 1.
						setSingleButton(!WPString.isNullOrEmpty(nextMessage), nextButton);

                        // Make sure that we update our intent so that the calling activity has it when we
                        //  finish
                        intent = setIntent();
                        setResult(RESULT_OK, intent);
					}

                    @Override
                    public void onTaskFailed(WPCallInformation callInfo) {
                        // Clearing the flag lets a later setButtonVisibility try the fetch again.
                        loadingMore = false;
                        handleFailedTask(callInfo, false);
                    }
                });

		task.setShowDialog(false);
		task.getList("inboxList", new String[] { nextMessage }, 
					 Message.class, "Message");
	}
	
	/**
	 * Disabled buttons become INVISIBLE rather than GONE, so they keep their layout space and the
	 * other button does not shift.
	 */
	private void setSingleButton(boolean enabled, View button) {
		button.setEnabled(enabled);
		button.setClickable(enabled);
		button.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
		
	@Override
	protected int layoutID() {
		return R.layout.messagebody;
	}
	
	/**
	 * Fills the header with blanks for a missing sender or date and a placeholder for an empty
	 * subject. It then swaps the loader for the content and refreshes the buttons, which may start
	 * a page fetch.
	 */
	private void displayMessage() {
		Message theMessage = messages.get(positionIndex);
			
		if (theMessage.getFrom() != null)
			sender.setText(theMessage.getFrom().getFormattedName(this));
		else
			sender.setText("");
		
		if (theMessage.getDate() != null)
			date.setText(WPDate.DateToString(this, theMessage.getDate(), WPDate.DateFormatType.DATETIME));
		else
			date.setText("");
		
		if (theMessage.getSubject() == null || theMessage.getSubject().length() == 0)
			subject.setText(R.string.messages_no_subject);
		else
			subject.setText(theMessage.getSubject());
		
		if (theMessage.getBody() != null) {
			SpannableString bodyText = processMessage(theMessage.getBody());
			body.setText(bodyText);
			// LinkMovementMethod makes the ClickableSpans respond to taps.
			body.setMovementMethod(LinkMovementMethod.getInstance());
			
			body.setVisibility(View.VISIBLE);
		} else {
			body.setText("");
			body.setVisibility(View.VISIBLE);
		}

		if (theMessage.getHasIncompleteTask())
			showTask();
		else
			hideTask();

		parent.setVisibility(View.VISIBLE);
		loader.setVisibility(View.GONE);
		
		setButtonVisibility();
		
		didDisplay = true;
	}
	
	private void showTask() {
		linkParent.setVisibility(View.VISIBLE);
		linkText.setVisibility(View.VISIBLE);
		linkText.setText(R.string.messagebody_hastask);
	}
	
	private void hideTask() {
		linkParent.setVisibility(View.GONE);
		linkText.setVisibility(View.GONE);
		linkText.setText("");
	}
	
	//Menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflation is skipped when the delete item is already in the menu, so entries are not
		// added twice.
		if (menu.findItem(R.id.MessageBodyMenu_Delete) == null)
			getMenuInflater().inflate(R.menu.messagebody, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.MessageBodyMenu_Delete:
	        	Message theMessage = messages.get(positionIndex);
	        	
	        	// Messages with an incomplete task are not deleted here; an alert is shown and the
	        	// item goes on to the superclass.
	        	if (!theMessage.getHasIncompleteTask()) {	        	
	        		// Send up the post
	        		String xml = MessagesActivity.buildXml(theMessage);
	        		
	        		WPAsyncTask<String> task = new WPAsyncTask<String>(this, 
	        				new WPAsyncListener<String>() {
								public void onTaskCompleted(String results) {
									// Empty method. We really don't need to do anything.
								}
	        					
								@Override
								public void onTaskFailed(WPCallInformation callInfo) {
									handleFailedTask(callInfo, false);
								}
	        				});
	        		
	        		// Don't show a dialog. We're not waiting for this to finish.
	        		task.setShowDialog(false);
	        		
	        		// Deletion does not wait for the server: the message is removed locally and
	        		// the screen closes at once, and a failure goes to handleFailedTask with
	        		// false.
	        		task.post("deleteMessages", xml, true);
	        		
	        		// positionIndex is not adjusted, but the activity finishes right after, so the
	        		// caller receives the shortened list.
	        		messages.remove(positionIndex);
	        		
	        		// Return the data to the callee. They can figure out what to do with it
	        		Intent intent = setIntent();
	        		setResult(RESULT_OK, intent);
					
	        		finish();
	        	} else {	        		
	        		displayOkAlert(R.string.messagesmenu_messagehastask);
	        		return super.onOptionsItemSelected(item);
	        	}
	        	
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent intent;
		
		// Only the first back key event sets the result; the superclass still handles the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Return the data to the callee. They can figure out what to do with it
			intent = setIntent();
			setResult(RESULT_OK, intent);
        }
        
        return super.onKeyDown(keyCode, event);
    }

	// ABSTRACT OVERLOADS
	
	@Override
	protected void packInstanceState(Bundle state) {
		// The position and paging state go into the saved state. The list survives through the
		// non-configuration instance.
		state.putInt(PARCEL_POSITION, positionIndex);
		state.putString(PARCEL_NEXT_MESSAGE, nextMessage);
		state.putBoolean(PARCEL_DO_LOAD_MORE, doLoadMore);
	}
	
	@Override
	protected void unpackInstanceState(Bundle state) {
		// Sets didGetInstanceState, one half of the restored-state condition that isDataReady
		// checks.
		positionIndex = state.getInt(PARCEL_POSITION);
		nextMessage = state.getString(PARCEL_NEXT_MESSAGE);
		doLoadMore = state.getBoolean(PARCEL_DO_LOAD_MORE);
		
		didGetInstanceState = true;
	}

	@Override
    protected Object packNonConfigurationInstance() {
	    // Returns the list field itself, which unpackNonConfigurationInstance copies into the new
	    // instance's list.
	    return messages;
    }

	@SuppressWarnings("unchecked")
	@Override
    protected boolean unpackNonConfigurationInstance(Object state) {
	    // A null state leaves didGetNCInstance false, so isDataReady relies on didLoad, and doLoad
	    // reads the launch intent when the list is empty.
	    if (state != null) {
	    	messages.clear();
	    	messages.addAll((ArrayList<Message>) state);
	    	
	    	didGetNCInstance = true;
	    }
	    else
	    	didGetNCInstance = false;
	    
	    return didGetNCInstance;
    }

	@Override
	protected void setupBasicLayout() {
		((TextView) findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.MessagesTitle, getString(R.string.messages_title)));
		// Views must be looked up before setupListeners attaches handlers to them.
		setupViews();
		setupListeners();
	}
	
	@Override
	protected void displayData() {
		displayMessage();
	}

	@Override
	protected boolean isDataDisplayed() {
		return didDisplay;
	}

	@Override
	protected boolean isDataReady() {
		// When both the instance state and the non-configuration instance were restored,
		//  the data is already there and doesn't need to be loaded from the server again
		return (didGetInstanceState && didGetNCInstance) || didLoad;
	}
	
	/**
	 * Opens the test results screen; it is reached from Lab link spans.
	 */
	private void launchLabs() {
		Intent intent;
		
		intent = new Intent(this, TestResultsActivity.class);
		
		startActivity(intent);
	}

	/**
	 * Marks the current message as not ready until loadData finishes again.
	 */
	private void doUnload() {
		// Everything that we need to do unload
		didLoad = false;
		didDisplay = false;
	}
}
