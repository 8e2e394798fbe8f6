package epic.mychart.android.library.telemedicine;

/**
 * VideoStreamStatus specifies the status of an audio/video stream
 */
public enum VideoStreamStatus
{
	/**
	 * Fallback for unrecognized values
	 */
	Undefined(-1),

	/**
	 * Indicates playing (unpaused, streaming)
	 */
	Play(0),

	/**
	 * Indicates originator of pause
	 */
	PauseBothOriginator(1),

	/**
	 * Indicates paused by originator
	 */
	PauseBoth(2),

	PauseVideoOriginator(3),

	PauseVideo(4),

	PauseAudioOriginator(5),

	PauseAudio(6),

	/**
	 * Local privacy
	 */
	Privacy(7),

	/**
	 * Same as Privacy + mute local microphone
	 */
	PrivacyAndMute(8);

	private int value;

	private VideoStreamStatus(int value) {
		this.value = value;
	}

	/**
	 * Null or non-numeric text gives Undefined instead of an exception.
	 */
	public static VideoStreamStatus getEnum(String value)
	{
		VideoStreamStatus result;
		try
		{
			result = getEnum(Integer.valueOf(value));
		}
		catch (NumberFormatException ex)
		{
			result = Undefined;
		}
		return result;
	}

	/**
	 * The mapping uses the declared numbers, not ordinal positions. A new constant needs its own
	 * case here. For example, 8 gives PrivacyAndMute; 9 or any other unlisted number gives
	 * Undefined.
	 */
	public static VideoStreamStatus getEnum(int value)
	{
		VideoStreamStatus result;

		switch (value)
		{
			case 0:
				result = Play;
				break;
			case 1:
				result = PauseBothOriginator;
				break;
			case 2:
				result = PauseBoth;
				break;
			case 3:
				result = PauseVideoOriginator;
				break;
			case 4:
				result = PauseVideo;
				break;
			case 5:
				result = PauseAudioOriginator;
				break;
			case 6:
				result = PauseAudio;
				break;
			case 7:
				result = Privacy;
				break;
			case 8:
				result = PrivacyAndMute;
				break;
			default:
				result = Undefined;
				break;
		}

		return result;
	}

	public int getValue() {
		return value;
	}
}
