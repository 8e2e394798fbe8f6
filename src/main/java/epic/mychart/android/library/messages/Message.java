/*
 * Holds a single message with its sender and recipient, text, date, reply rules, viewers and
 * tasks. It is filled in one of two ways. The first is parse, which walks one XML element with a
 * pull parser and hands nested From, To, MessageTask and MessageViewer elements to those classes'
 * own parse methods. The second is the Parcel constructor, which reads fields back in exactly the
 * order writeToParcel writes them. Two nested enums map server integer codes to reply-block
 * reasons and message kinds, returning null for codes they do not list. Equality and hashing
 * depend on the id alone.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements IParcelable, which supplies both the Android parceling contract and the
 * parse(XmlPullParser, String) method overridden below.
 */
public class Message implements IParcelable
{
	private String id;
	private String parentMessageID;
	private MessageRecipient to;
	private MessageRecipient from;
	private String subject;
	private String subjectID;
	private String body;
	private Date date;
	private boolean read;
	private String note;
	/**
	 * Starts as Unspecified so that a message with no note_id element still has a reason; parse
	 * also restores this default when getEnum returned null.
	 */
	private NoReplyReason noteID = NoReplyReason.kNoReplyReasonUnspecified;
	private boolean canBeReplied;
	private boolean allowReplyAttachments;
	private boolean hasIncompleteTask;
	private boolean hasAttachments;
	/**
	 * These lists are final, so their setters copy into them instead of swapping the reference.
	 * Their getters return the live list, so a caller's edits change this message directly.
	 */
	private final List<MessageViewer> viewers = new ArrayList<MessageViewer>();
	private final List<MessageTask> tasks = new ArrayList<MessageTask>();
	private MessageType messageType;
	private String name;
	/**
	 * Neither written to nor read from the parcel, so a message rebuilt through CREATOR reports
	 * false until setFullyLoaded is called.
	 */
	private boolean isFullyLoaded = false;
	/**
	 * Starts non-null, so a message built with the no-argument constructor and never given an
	 * organization still writes a non-null organization to the parcel.
	 */
	private OrganizationInfo organization = new OrganizationInfo();

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() 
	{
		public Message createFromParcel(Parcel parcel) 
		{
			return new Message(parcel);
		}

		public Message[] newArray(int size) 
		{
			return new Message[size];
		}
	};

	public Message()
	{
	}

	/**
	 * Reads must follow writeToParcel's order exactly. A field added to one side must be added at
	 * the same position on the other, or every later read takes the wrong data.
	 */
	public Message(Parcel parcel)
	{
		id = parcel.readString();
		parentMessageID = parcel.readString();
		to = parcel.readParcelable(MessageRecipient.class.getClassLoader());
		from = parcel.readParcelable(MessageRecipient.class.getClassLoader());
		subject = parcel.readString();
		subjectID = parcel.readString();
		body = parcel.readString();
		long time = parcel.readLong();
		// -1 is the value writeToParcel writes in place of a null date.
		date = time == -1 ? null : new Date(time);
		// The length must equal the five flags written as one array. The indexes follow the write
		// order: read, canBeReplied, allowReplyAttachments, hasIncompleteTask, hasAttachments.
		boolean[] tempBoolArray = new boolean[5];
		parcel.readBooleanArray(tempBoolArray);
		read = tempBoolArray[0];
		canBeReplied = tempBoolArray[1];
		allowReplyAttachments = tempBoolArray[2];
		hasIncompleteTask = tempBoolArray[3];
		hasAttachments = tempBoolArray[4];
		note = parcel.readString();
		// A null noteID was written as 0, which getEnum maps back to null. So null survives the
		// round trip here, unlike in parse, which replaces it with Unspecified.
		noteID = NoReplyReason.getEnum(parcel.readInt());
		// readList appends into the final lists, which are still empty at this point in
		// construction.
		parcel.readList(viewers, MessageViewer.class.getClassLoader());
		parcel.readList(tasks, MessageTask.class.getClassLoader());
		// As with noteID, a null type written as 0 comes back as null.
		messageType = MessageType.getEnum(parcel.readInt());
		name = parcel.readString();
		organization = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
	}

	//region An enum of the reasons why a message couldn't be replied to.
	public enum NoReplyReason
	{
		kNoReplyReasonUnspecified(-1),
		kNoReplyReasonWebMessage(87),
		kNoReplyReasonAutomatedMessage(88),
		kNoReplyReasonMarkedNoReply(89),
		kNoReplyReasonExpired(90),
		kNoReplyReasonCrossDeployment(91),
		kNoReplyReasonClosedEncounter(92),
		kNoReplyReasonMaintenance(93);

		private final int id;
		NoReplyReason(int i)
		{
			id = i;
		}

		public int getValue()
		{
			return this.id;
		}

		/**
		 * Maps a server code to its constant. A code not listed, such as 0 or 50, returns null
		 * rather than throwing, so callers must handle null.
		 */
		public static NoReplyReason getEnum(int i)
		{
			NoReplyReason returnValue;
			switch (i)
			{
				case -1:
					returnValue = NoReplyReason.kNoReplyReasonUnspecified;
					break;
				case 87:
					returnValue = NoReplyReason.kNoReplyReasonWebMessage;
					break;
				case 88:
					returnValue = kNoReplyReasonAutomatedMessage;
					break;
				case 89:
					returnValue = kNoReplyReasonMarkedNoReply;
					break;
				case 90:
					returnValue = kNoReplyReasonExpired;
					break;
				case 91:
					returnValue = kNoReplyReasonCrossDeployment;
					break;
				case 92:
					returnValue = kNoReplyReasonClosedEncounter;
					break;
				case 93:
					returnValue = kNoReplyReasonMaintenance;
					break;
				default:
					returnValue = null;
					break;
			}

			return returnValue;
		}
	}
	//endregion

	//region An enum of the types of message that the user might interact with.
	public enum MessageType
	{
		kMessageTypeReply(-1),
		kMessageTypeMedicalAdvice(11),
		kMessageTypeAppointmentRequest(12),
		kMessageTypeAppointmentCancel(13),
		kMessageTypeCustomerService(14),
		kMessageTypeHMSchedule(15),
		kMessageTypeMedsRenewal(16),
		kMessageTypeDemographicsUpdate(17),
		kMessageTypeReferralRequest(18),
		kMessageTypeCreditCardPayment(19),
		kMessageTypePreferencesUpdate(20),
		kMessageTypeHistoryQuestionnaire(22),
		kMessageTypeEvisit(25);

		private final int id;
		MessageType(int i)
		{
			id = i;
		}

		public int getValue()
		{
			return this.id;
		}

		/**
		 * Same lookup for message kinds. Unlisted codes such as 21 or 0 return null.
		 */
		public static MessageType getEnum(int i)
		{
			MessageType returnValue;
			switch (i)
			{
				case -1:
					returnValue = MessageType.kMessageTypeReply;
					break;
				case 11:
					returnValue = kMessageTypeMedicalAdvice;
					break;
				case 12:
					returnValue = kMessageTypeAppointmentRequest;
					break;
				case 13:
					returnValue = kMessageTypeAppointmentCancel;
					break;
				case 14:
					returnValue = kMessageTypeCustomerService;
					break;
				case 15:
					returnValue = kMessageTypeHMSchedule;
					break;
				case 16:
					returnValue = kMessageTypeMedsRenewal;
					break;
				case 17:
					returnValue = kMessageTypeDemographicsUpdate;
					break;
				case 18:
					returnValue = kMessageTypeReferralRequest;
					break;
				case 19:
					returnValue = kMessageTypeCreditCardPayment;
					break;
				case 20:
					returnValue = kMessageTypePreferencesUpdate;
					break;
				case 22:
					returnValue = kMessageTypeHistoryQuestionnaire;
					break;
				case 25:
					returnValue = kMessageTypeEvisit;
					break;
				default:
					returnValue = null;
					break;
			}

			return returnValue;
		}
	}
	//endregion

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(id);
		parcel.writeString(parentMessageID);
		parcel.writeParcelable(to, flags);
		parcel.writeParcelable(from, flags);
		parcel.writeString(subject);
		parcel.writeString(subjectID);
		parcel.writeString(body);
		// The date is stored as milliseconds since the epoch, -1 when not set (a message known only by its id).
		parcel.writeLong(date == null ? -1 : date.getTime());
		parcel.writeBooleanArray(new boolean[] { read,
			canBeReplied,
			allowReplyAttachments,
			hasIncompleteTask,
			hasAttachments
		});
		parcel.writeString(note);
		// A null reason is written as 0, a value no constant uses, so the Parcel constructor reads
		// it back as null.
		parcel.writeInt(noteID == null ? 0 : noteID.getValue());
		parcel.writeList(viewers);
		parcel.writeList(tasks);
		// Same 0 convention as noteID, so a null type stays null after unparceling.
		parcel.writeInt(messageType != null ? messageType.getValue() : 0);
		parcel.writeString(name);
		parcel.writeParcelable(organization, flags);
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return this.id;
	}

	public void setParentMessageID(String parentMessageID)
	{
		this.parentMessageID = parentMessageID;
	}

	public String getParentMessageID()
	{
		return this.parentMessageID;
	}

	public void setTo(MessageRecipient to)
	{
		this.to = to;
	}

	public MessageRecipient getTo()
	{
		return this.to;
	}

	public void setFrom(MessageRecipient from)
	{
		this.from = from;
	}

	public MessageRecipient getFrom()
	{
		return this.from;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public void setSubjectID(String subjectID)
	{
		this.subjectID = subjectID;
	}

	public String getSubjectID()
	{
		return this.subjectID;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getBody()
	{
		return this.body;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	/**
	 * Used by parse for the date element; the conversion from text is left entirely to
	 * DateUtil.parseServerDate.
	 */
	public void setDate(String date)
	{
		this.date = DateUtil.parseServerDate(date);
	}

	public Date getDate()
	{
		return this.date;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public boolean getRead()
	{
		return this.read;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getNote()
	{
		return note;
	}

	public NoReplyReason getNoteID()
	{
		return noteID;
	}

	public void setNoteID(NoReplyReason noteID)
	{
		this.noteID = noteID;
	}

	public void setCanBeReplied(boolean canBeReplied)
	{
		this.canBeReplied = canBeReplied;
	}

	public boolean getCanBeReplied()
	{
		return this.canBeReplied;
	}

	public void setAllowReplyAttachments(boolean allowReplyAttachments)
	{
		this.allowReplyAttachments = allowReplyAttachments;
	}

	public boolean allowReplyAttachments()
	{
		return this.allowReplyAttachments;
	}

	public void setHasIncompleteTask(boolean hasIncompleteTask)
	{
		this.hasIncompleteTask = hasIncompleteTask;
	}

	public boolean getHasIncompleteTask()
	{
		return hasIncompleteTask;
	}

	public void setHasAttachments(boolean hasAttachments)
	{
		this.hasAttachments = hasAttachments;
	}

	public boolean getHasAttachments()
	{
		return hasAttachments;
	}

	/**
	 * Replaces the contents rather than the list object, so a list obtained earlier from
	 * getViewers also shows the new items.
	 */
	public void setViewers(List<MessageViewer> viewers)
	{
		this.viewers.clear();
		this.viewers.addAll(viewers);
	}

	public List<MessageViewer> getViewers()
	{
		return this.viewers;
	}

	/**
	 * Same copy-into-the-final-list behaviour as setViewers.
	 */
	public void setTasks(List<MessageTask> tasks)
	{
		this.tasks.clear();
		this.tasks.addAll(tasks);
	}

	public List<MessageTask> getTasks()
	{
		return this.tasks;
	}

	public void setMessageType(MessageType messageType)
	{
		this.messageType = messageType;
	}

	public MessageType getMessageType()
	{
		return messageType;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Specifies whether this message has been fully loaded and filled in with data.
	 * Is set by the client.
	 */
	public OrganizationInfo getOrganization()
	{
		return organization;
	}

	public void setOrganization(OrganizationInfo organization)
	{
		this.organization = organization;
	}

	public boolean isFullyLoaded()
	{
		return this.isFullyLoaded;
	}

	public void setFullyLoaded(boolean fullyLoaded)
	{
		this.isFullyLoaded = fullyLoaded;
	}

	@Override
	public void parse(XmlPullParser xmlPullParser, String elementName) throws XmlPullParserException, IOException
	{
		// The caller leaves the parser on the start tag of elementName. The first next() steps
		// inside it, and the loop ends when XmlUtils.isInsideElement reports that element's end.
		int eventType = xmlPullParser.next(); //move to first element
		while (XmlUtils.isInsideElement(xmlPullParser, eventType, elementName)) //while not the end of this element
		{
			if (eventType == XmlPullParser.START_TAG) // if the next element is a start tag
			{
				// Lower-casing with Locale.US makes tag matching case-insensitive, so "ObjectID"
				// matches "objectid", and keeps locale-specific case rules out of the comparison.
				final String nodeName = XmlUtils.getLocalName(xmlPullParser).toLowerCase(Locale.US);
				if (nodeName.equals("name"))
				{
					this.setName(xmlPullParser.nextText());
				}
				else if (nodeName.equals("objectid"))
				{
					this.setId(xmlPullParser.nextText());
				}
				else if (nodeName.equals("body"))
				{
					this.setBody(TextUtil.normalizeText(xmlPullParser.nextText()));
				}
				else if (nodeName.equals("date"))
				{
					this.setDate(xmlPullParser.nextText());
				}
				else if (nodeName.equals("from"))
				{
					// The nested parse consumes the From element through its end tag, so the outer
					// loop's next() resumes after it.
					MessageRecipient from = new MessageRecipient();
					from.parse(xmlPullParser, "From");
					this.setFrom(from);
				}
				else if (nodeName.equals("hasattachments"))
				{
					// Boolean.valueOf returns true only for "true" in any letter case; empty or
					// other text gives false.
					this.setHasAttachments(Boolean.valueOf(xmlPullParser.nextText()));
				}
				else if (nodeName.equals("hasincompletetask"))
				{
					this.setHasIncompleteTask(Boolean.valueOf(xmlPullParser.nextText()));
				}
				else if (nodeName.equals("read"))
				{
					this.setRead(Boolean.valueOf(xmlPullParser.nextText()));
				}
				else if (nodeName.equals("subject"))
				{
					this.setSubject(xmlPullParser.nextText());
				}
				else if (nodeName.equals("to"))
				{
					MessageRecipient to = new MessageRecipient();
					to.parse(xmlPullParser, "To");
					this.setTo(to);
				}
				else if (nodeName.equals("canbereplied"))
				{
					this.setCanBeReplied(Boolean.valueOf(xmlPullParser.nextText()));
				}
				else if (nodeName.equals("allowattachmentsforreply"))
				{
					this.setAllowReplyAttachments(Boolean.valueOf(xmlPullParser.nextText()));
				}
				else if (nodeName.equals("note"))
				{
					this.setNote(xmlPullParser.nextText());
				}
				else if (nodeName.equals("note_id"))
				{
					// Text "90" becomes Expired. Empty text makes Integer.valueOf throw, which the
					// catch turns into Unspecified. A number that is not listed, such as "50",
					// gives null here and is corrected after the loop.
					try
					{
						this.setNoteID(NoReplyReason.getEnum(Integer.valueOf(xmlPullParser.nextText())));
					}
					catch (NumberFormatException e)
					{
						//Note ID Might not have a value, that's ok, but lets set it to unspecified to be safe.
						this.setNoteID(NoReplyReason.kNoReplyReasonUnspecified);
					}
				}
				else if (nodeName.equals("messagetask"))
				{
					MessageTask task = new MessageTask();
					task.parse(xmlPullParser, "MessageTask");

					// Tasks are appended without clearing the list first, so parsing into the same
					// instance twice lists each task twice. Viewers below behave the same way.
					tasks.add(task);
				}
				else if (nodeName.equals("messageviewer"))
				{
					MessageViewer viewer = new MessageViewer();
					viewer.parse(xmlPullParser, "MessageViewer");

					viewers.add(viewer);
				}
			}

			eventType = xmlPullParser.next();
		}

		// Make sure that noteID always has a value set
		if(noteID == null)
		{
			noteID = NoReplyReason.kNoReplyReasonUnspecified;
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes only the id, to agree with equals. With prime 31 and a starting value of 1, a
		// null id hashes to 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Comparing exact classes means an instance of a subclass never equals a plain Message,
		// even with the same id.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Message other = (Message) obj;
		// Two messages that both lack an id compare equal, and so do two messages with equal ids,
		// whatever their other fields hold.
		if (id == null)
		{
			if (other.id != null)
			{
				return false;
			}
		}
		else if (!id.equals(other.id))
		{
			return false;
		}
		return true;
	}
}
