/*
 * Hosts a contents view with an overlay button menu and translates between the contents' string
 * notifications and typed events for one host listener. The host calls loadEngine to create the
 * engine loader, then initContents once the loader is ready to build the container, menu and
 * contents view, then showContents to attach them and open a URL. onPause, onResume and onDestroy
 * forward lifecycle calls. Two main-looper handlers share the state: one maps loader states to
 * error events, the other starts playback and shows the buttons. Ringer, music and host mute flags
 * together decide the sound state sent to the contents.
 */
package kr.co.dravibex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adnext.adrra.trid.OnNotifyListener;
import com.rentanix.adnext.adrra.trid.TriDLoader;
import com.rentanix.adnext.util.LogUtil;
import kr.co.dravibex.sensor.MicLevelMonitor;
import kr.co.dravibex.sensor.OrientationSensor;
import kr.co.dravibex.sensor.ReadingListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives the menu's button clicks through onButtonClick, since this view is passed to the
 * menu's constructor.
 */
public class DravibexViewLoader extends LinearLayout implements DravibexButtonListener
{
	private Context context;
	private DravibexContentsView contentsView;

	/**
	 * Optional host observer that sees every non-empty notification from the contents before this
	 * class handles it.
	 */
	private OnNotifyListener notifyListener;

	/**
	 * enginePath is overwritten in initContents by the path the engine loader reports.
	 */
	private String enginePath = "";
	private String appUrl = "";

	private DravibexMenu menu;
	private RelativeLayout container;

	private TriDLoader engineLoader;
	/**
	 * Both handlers run on the main looper; engineHandler is handed to the engine loader, and
	 * uiHandler handles messages 100 and 200.
	 */
	private Handler engineHandler, uiHandler;
	private DravibexViewListener listener;

	/**
	 * Set when the contents report tap or ready, and cleared by showContents; volatile because the
	 * 4000 ms watchdog reads it from its timer thread.
	 */
	private volatile boolean started = false;
	/**
	 * typeName selects the screenLayout format in sendScreenLayout; any value other than ICON,
	 * BANNER or VIRTUAL sends the FULL layout.
	 */
	String typeName = "FULL";
	String contentsId = "";
	/**
	 * Icon scale and position are sent only for the ICON type.
	 */
	private float iconPosX = 0.3f, iconPosY = 0.3f, iconScale = 1.5f;
	private String dataUrl = "";
	private boolean contentsViewTop = true;
	/**
	 * buttonShown records that buttons were requested, so later layout notifications redraw them.
	 * The sound flags are combined with OR, so any one of mediaMuted, soundOff or soundRemoved
	 * sends sound off.
	 */
	private boolean buttonShown = false, vibrateMode = false, soundOff = false, soundRemoved = false, mediaMuted = false;
	/**
	 * ALL by default; DISABLE suppresses the buttons, CLOSE_EXCEPT leaves out the close button and
	 * CLOSE_ONLY leaves out replay and sound.
	 */
	private DravibexConstans.MenuState menuState = DravibexConstans.MenuState.ALL;
	private DravibexConstans.DravibexType contentsType = DravibexConstans.DravibexType.INTERSTITIAL;
	/**
	 * Second field of the latest layout notification, passed to menu.updateLayout whenever the
	 * buttons are laid out.
	 */
	private float layoutOffset = 0;

	private OrientationSensor orientationSensor;
	private MicLevelMonitor micSensor;

	/**
	 * Forwards sensor readings to the contents under the command names they use: ORIENTATION as
	 * gyro, ROTATION_VECTOR as setSensorRotation and MIC as decibel. Readings are dropped once the
	 * contents view is gone.
	 */
	private ReadingListener sensorListener = new ReadingListener()
	{
		@Override
		public void onReading(String type, String value)
		{
			if (contentsView == null)
			{
				return;
			}
			
			if (type.equals("ORIENTATION"))
			{
				notifyContents("gyro", value);
			}
			else if (type.equals("ROTATION_VECTOR"))
			{
				notifyContents("setSensorRotation", value);
			}
			else if (type.equals("MIC"))
			{
				notifyContents("decibel", value);
			}
		}
	};

	public DravibexViewLoader(Context context)
	{
		super(context);

		this.context = context;
		
		// Message 100 starts playback and 200 shows the buttons; the ready notification posts
		// both, with 200 delayed by 3200 ms, and a replay posts 200 again.
		uiHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					// start playback
					case 100:
						
						// The contents view may have been released between posting and handling,
						// so that case is reported as a contents error.
						if (contentsView == null) {

							dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
							break;
						}

						dispatchEvent(DravibexConstans.ContentsEvent.PLAY_REQUEST);

						notifyContents("action", "play");
						// Example: ringer normal and no music, but the host set mediaMuted to
						// true, still gives sound off.
						notifyContents("sound", (mediaMuted || soundOff || soundRemoved) ? "off" : "on");
						
						sendScreenLayout(typeName, contentsId);
						
						break;
					// show menu buttons
					case 200:
						// Set even when no menu exists yet, so a later layout notification still
						// draws the buttons.
						buttonShown = true;
						if (menu != null)
						{
							if (menuState == DravibexConstans.MenuState.DISABLE)
							{
								buttonShown = false;
								break;
							}
							else
							{
								if (menuState != DravibexConstans.MenuState.CLOSE_EXCEPT)
								{
									// Close appears for the interstitial, old interstitial and
									// home-section types; replay and sound appear only for the two
									// interstitial types.
									if (contentsType == DravibexConstans.DravibexType.INTERSTITIAL || contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD || contentsType == DravibexConstans.DravibexType.HOME_SECTION)
									{
										menu.setClosePath("adnext/dravibex_btn_close.png");
									}
								}

								if (menuState != DravibexConstans.MenuState.CLOSE_ONLY)
								{
									if (contentsType == DravibexConstans.DravibexType.INTERSTITIAL || contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD)
									{
										menu.setReplayPath("adnext/dravibex_btn_replay.png");
										updateSoundIcon();
									}
								}
								
								menu.updateLayout(layoutOffset);
							}
						}

						break;
					default:
						break;
				}
			}
		};
		engineHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// engineLoader is assigned before it is given this handler, so it is set by the time a
				// message arrives.
				int state = engineLoader.getState();

				// The loader's numeric state picks the event: 0 and 1 send nothing, 2 is an engine
				// error, 3 to 6 map to the four numbered DLL errors, and any other value maps to
				// ERROR_DLL_9.
				switch (state)
				{
					case 0:
					case 1:
						break;

					case 3:
					{
						dispatchEvent(DravibexConstans.ContentsEvent.ERROR_DLL_1);
						
						break;
					}

					case 4:
					{
						dispatchEvent(DravibexConstans.ContentsEvent.ERROR_DLL_2);
						
						break;
					}

					case 5:
					{
						dispatchEvent(DravibexConstans.ContentsEvent.ERROR_DLL_3);
						
						break;
					}

					case 6:
					{
						dispatchEvent(DravibexConstans.ContentsEvent.ERROR_DLL_4);
						
						break;
					}

					case 2:
					{
						dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_ENGINE_ERROR);
						
						break;
					}

					default:
					{
						dispatchEvent(DravibexConstans.ContentsEvent.ERROR_DLL_9);
						break;
					}
				}
			}
		};
	}

	public void onPause()
	{
		if (contentsView != null)
		{
			contentsView.onPause();
		}
	}

	public void onResume()
	{
		if (contentsView != null)
		{
			contentsView.onResume();
			
			// Focus is taken back after resume, matching the focusable-in-touch-mode setup from
			// initContents.
			if (!contentsView.isFocused())
			{
				contentsView.requestFocus();
			}

			contentsView.requestRender();
		}

		if (menu != null)
		{
			menu.drawButtons();
		}
	}

	/**
	 * Unlike releaseViews, this leaves the menu and container attached but also drops the host
	 * listener, so no further events reach the host.
	 */
	public void onDestroy()
	{
		if (contentsView != null)
		{
			contentsView.release();
			contentsView = null;
		}
		
		stopMicSensor();
		stopOrientationSensor();

		listener = null;
	}

	/**
	 * The OpenGL check runs first, so an unsupported device reports the error even when a loader
	 * already exists. A second call with a loader present keeps the first loader and only stores
	 * the new path.
	 */
	public final void loadEngine(String userName, String enginePath)
	{
		this.enginePath = enginePath;

		if (!isGlSupported())
		{
			dispatchEvent(DravibexConstans.ContentsEvent.ERROR_UNSUPPORTED_OPENGL);
			return;
		}

		if (context == null || engineLoader != null)
		{
			return;
		}

		engineLoader = new TriDLoader(context, userName, engineHandler);

	}

	/**
	 * Stores what sendScreenLayout reports later; typeName comes from the type's value, so a value
	 * other than ICON, BANNER or VIRTUAL is laid out as FULL.
	 */
	public void setContentsType(DravibexConstans.DravibexType type, String contentsId, float iconScale, float iconPosX, float iconPosY)
	{
		this.contentsType = type;
		this.typeName = type.getValue();
		this.contentsId = contentsId;
		this.iconScale = iconScale;
		this.iconPosX = iconPosX;
		this.iconPosY = iconPosY;
	}

	public final boolean isReady()
	{
		// False until loadEngine has created the loader.
		return engineLoader == null ? false : engineLoader.ready();
	}

	/**
	 * Vibrate mode takes precedence over sound off for the icon, but the contents still receive
	 * the combined OR of all mute flags.
	 */
	private void updateSoundIcon() {

		String soundIconPath = "";

		if (vibrateMode) {
			soundIconPath = "adnext/dravibex_vib_mode.png";
		} else if (soundOff) {
			soundIconPath = "adnext/dravibex_sound_off.png";
		} else {
			soundIconPath = "adnext/dravibex_sound_on.png";
		}

		if (menu != null) {
			menu.setSoundPath(soundIconPath);
		}

		notifyContents("sound", (mediaMuted || soundOff || soundRemoved) ? "off" : "on");
	}
	
	public final void initContents()
	{
		// This observer is handed to the contents view and receives its notifications. Every call
		// returns 0, and a null or empty category or command is ignored.
		OnNotifyListener observer = new OnNotifyListener()
		{
			@Override
			public int onNotify(String category, String command)
			{
				String action = category == null ? "" : category;
				String data = command == null ? "" : command;

				int result = 0;

				if (action.equals("") || data.equals(""))
				{
					return result;
				}
				
				if (notifyListener != null)
				{
					notifyListener.onNotify(action, data);
				}

				if (action.equals("play"))
				{
					// Both tap and ready mark the contents as started and read the ringer again so
					// the sound flags follow the device. Tap only sends the sound state, while
					// ready also reports loading complete and schedules playback and the buttons.
					if (data.equals("tap"))
					{
						started = true;
						
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

						// Silent and vibrate both mute, and only vibrate also selects the vibrate
						// icon; any other ringer value leaves the flags as they were.
						switch (am.getRingerMode())
						{
							case AudioManager.RINGER_MODE_SILENT:
								vibrateMode = false;
								soundOff = true;
								break;

							case AudioManager.RINGER_MODE_VIBRATE:
								vibrateMode = true;
								soundOff = true;
								break;

							case AudioManager.RINGER_MODE_NORMAL:
								vibrateMode = false;
								soundOff = false;
								break;
						}
						
						// Any active music playback mutes the contents, whatever the ringer mode.
						if (am.isMusicActive()) {
							
							soundOff = true;
						}
						
						notifyContents("sound", (mediaMuted || soundOff || soundRemoved) ? "off" : "on");
					}
					else if (data.equals("ready"))
					{
						started = true;
						
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

						switch (am.getRingerMode())
						{
							case AudioManager.RINGER_MODE_SILENT:
								vibrateMode = false;
								soundOff = true;
								break;

							case AudioManager.RINGER_MODE_VIBRATE:
								vibrateMode = true;
								soundOff = true;
								break;

							case AudioManager.RINGER_MODE_NORMAL:
								vibrateMode = false;
								soundOff = false;
								break;
						}

						// 음악 플레이어의 동작 여부를 체크
						if (am.isMusicActive()) {

							soundOff = true;
						}
						
						dispatchEvent(DravibexConstans.ContentsEvent.LOADING_COMPLETE);

						// Playback starts at once and the buttons follow 3200 ms later; for
						// example, ready at 0 s shows the buttons at 3.2 s unless a replay queues
						// them again.
						uiHandler.sendEmptyMessage(100);
						uiHandler.sendEmptyMessageDelayed(200, 3200L);
					}
					else if (data.equals("end"))
					{
						dispatchEvent(DravibexConstans.ContentsEvent.PLAY_COMPLETE);
					}
					else if (data.equals("getDataPath"))
					{
						// Appends the data file name to the host-supplied data URL; for example, a
						// dataUrl ending in ?id=7 becomes ...?id=7&engineData=data.json.
						notifyContents("getData", dataUrl + "&engineData=data.json");
					}
					else if (data.equals("showButton"))
					{
						// Same button logic as message 200, for contents that ask to show the
						// buttons directly.
						buttonShown = true;
						if (menu != null)
						{
							if (menuState == DravibexConstans.MenuState.DISABLE)
							{
								buttonShown = false;
								return 0;
							}
							else
							{
								if (menuState != DravibexConstans.MenuState.CLOSE_EXCEPT)
								{
									if (contentsType == DravibexConstans.DravibexType.INTERSTITIAL || contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD || contentsType == DravibexConstans.DravibexType.HOME_SECTION)
									{
										menu.setClosePath("adnext/dravibex_btn_close.png");
									}
								}

								if (menuState != DravibexConstans.MenuState.CLOSE_ONLY)
								{
									if (contentsType == DravibexConstans.DravibexType.INTERSTITIAL || contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD)
									{
										menu.setReplayPath("adnext/dravibex_btn_replay.png");
										updateSoundIcon();
									}
								}
								
								menu.updateLayout(layoutOffset);
							}
						}
					}
					else if (data.equals("getDeviceInfo"))
					{
						notifyContents("deviceInfo", Build.MODEL);
					}
				}

				else if (action.equals("actn"))
				{
					if (data.equals("close"))
					{
						dispatchEvent(DravibexConstans.ContentsEvent.CONTENTS_CLOSE);
					}
					else
					{
						// The action text travels on the event through setValue, and the listener
						// reads it during this dispatch; directLanding sends its data the same
						// way.
						DravibexConstans.ContentsEvent event = DravibexConstans.ContentsEvent.CONTENTS_ACTION;
						event.setValue(data);
						dispatchEvent(event);
					}
				}

				else if (action.equals("expend"))
				{
					if (data.equals("start"))
					{
						dispatchEvent(DravibexConstans.ContentsEvent.CONTENTS_EXPAND_START);
					}
					else if (data.equals("complete"))
					{
						dispatchEvent(DravibexConstans.ContentsEvent.CONTENTS_EXPAND_COMPLETE);
					}
				}

				else if (action.equals("layout"))
				{
					// Expects four comma-separated numbers; for example, 0,120,1080,1600 passes
					// all four to setTouchAdMode and keeps 120 as the button offset. Any other
					// count is ignored.
					String[] arr = data.split(",");
					if (arr.length == 4)
					{
						contentsView.setTouchAdMode(Float.valueOf(arr[0]), Float.valueOf(arr[1]), Float.valueOf(arr[2]), Float.valueOf(arr[3]));
						layoutOffset = Float.valueOf(arr[1]);
					}
					else
					{
						return 0;
					}

					// Buttons are redrawn at the new offset only if they were already requested.
					if (!buttonShown) {
						return 0;
					}

					if (menu != null)
					{
						if (menuState == DravibexConstans.MenuState.DISABLE)
						{
							buttonShown = false;
							return 0;
						}
						else
						{
							if (menuState != DravibexConstans.MenuState.CLOSE_EXCEPT)
							{
								if (contentsType == DravibexConstans.DravibexType.INTERSTITIAL || contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD || contentsType == DravibexConstans.DravibexType.HOME_SECTION)
								{
									menu.setClosePath("adnext/dravibex_btn_close.png");
								}
							}

							if (menuState != DravibexConstans.MenuState.CLOSE_ONLY)
							{
								if (contentsType == DravibexConstans.DravibexType.INTERSTITIAL || contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD)
								{
									menu.setReplayPath("adnext/dravibex_btn_replay.png");
									updateSoundIcon();
								}
							}
							
							
							menu.updateLayout(layoutOffset);
						}
					}
				}
				else if (action.equals("point"))
				{	
				}
				else if (action.equals("gyro"))
				{
					if (data.equals("on"))
					{
						// Any running orientation sensor is stopped first, so gyro and vr share
						// one sensor slot and switching between them never leaves two sensors
						// running.
						stopOrientationSensor();

						orientationSensor = new OrientationSensor(context, "ORIENTATION", sensorListener);
						orientationSensor.start();
						
						dispatchEvent(DravibexConstans.ContentsEvent.GYRO_START);
					}
					else if (data.equals("off"))
					{
						stopOrientationSensor();

						dispatchEvent(DravibexConstans.ContentsEvent.GYRO_STOP);
					}
				}
				else if (action.equals("mic"))
				{
					if (data.equals("on"))
					{
						// Turning the mic on again replaces the existing monitor instead of adding
						// a second one.
						stopMicSensor();

						micSensor = new MicLevelMonitor(context, sensorListener);
						micSensor.start();
						
						dispatchEvent(DravibexConstans.ContentsEvent.MIC_START);
					}
					else if (data.equals("off"))
					{
						stopMicSensor();
						
						dispatchEvent(DravibexConstans.ContentsEvent.MIC_STOP);
					}
				}
				else if (action.equals("vr"))
				{
					if (data.equals("on"))
					{
						stopOrientationSensor();

						orientationSensor = new OrientationSensor(context, "ROTATION_VECTOR", sensorListener);
						orientationSensor.start();
						
						dispatchEvent(DravibexConstans.ContentsEvent.VR_START);
					}
					else if (data.equals("off"))
					{
						stopOrientationSensor();

						dispatchEvent(DravibexConstans.ContentsEvent.VR_STOP);
					}
				}
				else if (action.equals("directLanding"))
				{
					DravibexConstans.ContentsEvent event = DravibexConstans.ContentsEvent.CONTENTS_ACTION;
					event.setValue(data);
					dispatchEvent(event);
				}
				
				return result;
			}
		};

		// initContents needs a loader from loadEngine; without one it reports a contents error and
		// builds nothing.
		if (engineLoader == null)
		{
			dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
			return;
		}

		// Takes the engine path from the loader, replacing the value loadEngine stored.
		enginePath = engineLoader.getEnginePath();

		try
		{
			if (engineLoader.ready())
			{
				// A repeated call releases the previous contents view and detaches the old
				// container first, so views are rebuilt rather than stacked.
				if (contentsView != null)
				{
					contentsView.release();
					contentsView = null;
				}

				if (container != null)
				{
					removeView(container);
					container.removeAllViews();
					container = null;
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				container = new RelativeLayout(context);
				container.setLayoutParams(params);

				menu = new DravibexMenu(context, this);
				// Menu and contents share the z-order flag from setContentsViewTop, which must be
				// called before this method to take effect.
				menu.setZOrderOnTop(contentsViewTop);
				menu.setLayoutParams(params);

				contentsView = new DravibexContentsView(context, observer, enginePath);
				contentsView.setFocusable(true);
				contentsView.setFocusableInTouchMode(true);
				contentsView.setZOrderOnTop(contentsViewTop);
				contentsView.setLayoutParams(params);
				
				// Views are only built here; showContents attaches them.
				dispatchEvent(DravibexConstans.ContentsEvent.LOADING_REQUEST);
			}
			else
			{
				dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_NO_ENGINE);
			}
		}
		catch (Exception e)
		{
			dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	public final void showContents(String url, String dataUrl)
	{
		this.appUrl = url;
		this.dataUrl = dataUrl;

		// Needs the contents view built by initContents and a non-empty URL; otherwise nothing is
		// shown.
		if (contentsView == null || appUrl == null || appUrl.equals(""))
		{
			dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
			return;
		}

		// Watchdog: if neither "tap" nor "ready" arrives within 4000 ms of this show, the contents
		// are force-closed. The event fires on the timer thread, which the task then ends.
		started = false;
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				if (!started) {
					dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
				}
				timer.cancel();
			}
		};
		
		// Attaching is posted to the main looper so the views are added on the UI thread. The
		// contents view is added before the menu, which puts the menu after it in the container's
		// child order.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				
				try
				{
					addView(container);
					container.addView(contentsView);
					container.addView(menu);
				}
				catch (Exception e)
				{
					dispatchEvent(DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
					LogUtil.getInstance().logException(getClass(), e);
				}
			}
		});
		
		// The watchdog starts as the URL opens; started was reset above, so a tap or ready from an
		// earlier show does not count.
		timer.schedule(task, 4000L);
		contentsView.setVisibility(View.VISIBLE);
		contentsView.goToApp(appUrl, null);
	}

	private boolean isGlSupported()
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 requires OpenGL
		// ES 2.0 or newer.
		return info.reqGlEsVersion >= 0x20000;
	}

	public void setDravibexListener(DravibexViewListener listener)
	{
		this.listener = listener;
	}

	public void setNotifyListener(OnNotifyListener notifyListener)
	{
		this.notifyListener = notifyListener;
	}

	public final void releaseViews()
	{
		if (contentsView != null)
		{
			contentsView.release();
			contentsView = null;
		}

		// The menu reference is only dropped here; its view leaves with the container below.
		if (menu != null)
		{
			menu = null;
		}

		stopMicSensor();
		stopOrientationSensor();

		if (container != null)
		{
			removeView(container);
			container.removeAllViews();
			container = null;
		}

		// Removes anything else still attached directly to this layout.
		removeAllViews();
	}

	public void setDravibexMenuState(DravibexConstans.MenuState state)
	{
		menuState = state;
	}
	
	public void setContentsViewTop(boolean flag)
	{
		this.contentsViewTop = flag;
	}

	/**
	 * Sends the type and view size to the contents as one comma-separated string and records type
	 * and id for replays; for example, BANNER with id 42 on a 1080 by 300 view gives
	 * BANNER,42,1080,300, and an unknown type sends FULL,width,height.
	 */
	final void sendScreenLayout(String type, String contentsId)
	{
		typeName = type;
		this.contentsId = contentsId;
		
		String param = "";

		// Size is read at call time, so a call before layout sends 0 by 0.
		int width = getWidth();
		int height = getHeight();

		if (type.equals("ICON"))
		{
			// Locale.US keeps the decimal separator a dot whatever the device locale, since a comma
			// would split the field list; the other types format their sizes the same way.
			param = String.format(Locale.US, "%s,%s,%d,%d,%f,%s,%f,%f", type, contentsId, width, height, iconScale, "1.3", iconPosX, iconPosY);
		}
		else if (type.equals("BANNER"))
		{
			param = String.format(Locale.US, "%s,%s,%d,%d", type, contentsId, width, height);
		}
		else if (type.equals("VIRTUAL"))
		{
			param = String.format(Locale.US, "%s,%s,%d,%d", type, contentsId, width, height);
		}
		else 
		{
			param = String.format(Locale.US, "FULL,%d,%d", width, height);
		}
		
		notifyContents("screenLayout", param);
	}

	/**
	 * Takes effect only when the sound state is next sent, at play, replay or a sound update.
	 */
	public void setRemoveSound(boolean flag)
	{
		soundRemoved = flag;
	}
	
	public void setMediaMute(boolean flag)
	{
		mediaMuted = flag;
	}
	
	private void stopOrientationSensor() {

		if (orientationSensor != null) {
			orientationSensor.stop();
			orientationSensor = null;
		}
	}

	private void stopMicSensor() {
		
		if (micSensor != null) {
			micSensor.stop();
			micSensor = null;
		}
	}
	
	/**
	 * Events are dropped when no listener is set, including after onDestroy clears it.
	 */
	private void dispatchEvent(DravibexConstans.ContentsEvent event)
	{
		if (listener != null)
		{
			listener.onTrigger(event);
		}
	}

	public final void notifyContents(String func, String param) {

		if (contentsView != null) {
			// Commands sent before initContents or after a release are dropped.
			contentsView.notify(func, param);
		}
	}
	@Override
	public final void onButtonClick(int idx)
	{
		switch (idx)
		{
			// close
			case 0:
				dispatchEvent(DravibexConstans.ContentsEvent.CLOSE_BUTTON);
				break;
			// replay
			case 1:

				// Replay hides the buttons and restarts the 3200 ms delay, removing any pending
				// show first so only one stays queued.
				if (menu != null && uiHandler != null)
				{
					buttonShown = false;
					menu.clearButtons();

					if (uiHandler.hasMessages(200))
					{
						uiHandler.removeMessages(200);
					}

					uiHandler.sendEmptyMessageDelayed(200, 3200L);
				}
				
				// After the replay command, the sound state and screen layout are sent again, as
				// at first play.
				notifyContents("Replay", "");
				notifyContents("sound", (mediaMuted || soundOff || soundRemoved) ? "off" : "on");
				sendScreenLayout(typeName, contentsId);
				
				dispatchEvent(DravibexConstans.ContentsEvent.REPLAY);
				break;
			// sound toggle
			case 2:
				// Toggling clears vibrate mode so the icon shows plain on or off; for example,
				// from vibrate mode, where soundOff is true, one tap turns sound on.
				vibrateMode = false;
				soundOff = !soundOff;
				
				updateSoundIcon();

				if (menu != null)
				{
					menu.drawButtons();
				}
				break;
			default:
				break;
		}
	}
}
