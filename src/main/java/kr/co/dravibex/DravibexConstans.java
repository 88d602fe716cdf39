package kr.co.dravibex;

/**
 * Dravibex 상수 모음
 */
public final class DravibexConstans
{
	public enum FloatingAlign
	{
		LEFT, RIGHT
	}

	public enum VRAlign
	{
		DEFAULT("DEFAULT");

		private final String value;

		VRAlign(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * The value is the type name sent to the contents in "screenLayout"; FLOATING ads are icons.
	 */
	public enum DravibexType
	{
		/**
		 * Both interstitial types send "FULL", so the contents cannot tell them apart.
		 */
		FLOATING("ICON"), BANNER("BANNER"), VIRTUAL("VIRTUAL"), INTERSTITIAL("FULL"), INTERSTITIAL_OLD("FULL"), HOME_SECTION("SECTION");

		private final String value;

		DravibexType(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	public enum AdStatus
	{
		PLAYING, CLOSED
	}

	public enum AdEvent
	{
		PLAY_COMPLETE, EXPAND_START, EXPAND_COMPLETE
	}

	public enum MenuState
	{
		ALL, DISABLE, CLOSE_EXCEPT, CLOSE_ONLY
	}

	/**
	 * Each event carries the (result, message) pair of the old listener (DravibexListener):
	 * 100 for play states, 200 for an action whose value is set on dispatch, 400 for engine errors.
	 */
	public enum ContentsEvent
	{
		LOADING_REQUEST(100, "1"), PLAY_REQUEST(100, "2"), LOADING_COMPLETE(100, "3"), REPLAY(100, "4"),
		/**
		 * The two expand events share (100, "5"), so the pair alone does not tell them apart; the
		 * same goes for every "9" and every "0".
		 */
		CONTENTS_EXPAND_START(100, "5"), CONTENTS_EXPAND_COMPLETE(100, "5"), CLOSE_BUTTON(100, "6"), CONTENTS_CLOSE(100, "7"),
		PLAY_COMPLETE(100, "8"), FORCE_CLOSE_CONTENTS_ERROR(100, "9"), FORCE_CLOSE_ENGINE_ERROR(100, "9"),
		FORCE_CLOSE_NO_ENGINE(100, "9"), ERROR_UNSUPPORTED_OPENGL(100, "9"),
		GYRO_START(100, "0"), GYRO_STOP(100, "0"), MIC_START(100, "0"), MIC_STOP(100, "0"), VR_START(100, "0"), VR_STOP(100, "0"),
		CONTENTS_ACTION(200, ""),
		ERROR_DLL_1(400, "1"), ERROR_DLL_2(400, "2"), ERROR_DLL_3(400, "3"), ERROR_DLL_4(400, "4"), ERROR_DLL_9(400, "9");

		private final int result;
		/**
		 * Not final: setValue changes the constant itself for the whole process, so a value has to
		 * be read before it is handed to another thread.
		 */
		private String value;

		ContentsEvent(int result, String value)
		{
			this.result = result;
			this.value = value;
		}

		public int getResult()
		{
			return result;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}

	public enum DownloadStatus
	{
		DOWNLOADING, SUCCESS, ERROR
	}
}
