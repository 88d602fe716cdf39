/*
 * Loads one exchange ad and delivers it either to a dynamic view built here or to an image ad view
 * the caller supplies. requestAd or requestImageAd picks the delivery target and sets the loading
 * flag. queryAndRequest then fetches the key and, when platform config is not ready, waits 500 ms
 * before startRequest starts DynamicAdLoader. The loader's listener is made once in the
 * constructor and reads the shared handler, imageAdView and adListener fields when the result
 * arrives; the loading guard keeps a second request from replacing them mid-load. Failures go
 * through onLoadFailed, which clears loading and notifies whichever target is set.
 */
package com.rentanix.adnext.platform.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdlibAdListener;
import com.rentanix.adnext.AdlibImageAdView;
import com.rentanix.adnext.AdlibManagerCore;
import com.rentanix.adnext.ads.AdData;
import com.rentanix.adnext.dynamicad.DynamicAdListener;
import com.rentanix.adnext.dynamicad.DynamicAdLoader;
import com.rentanix.adnext.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adnext.nativead.AdlibInAppLandingListener;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class DynamicAdTask
{
	Context context;
	String adlibKey;
	/**
	 * Set by both request methods and cleared on a result or a failure; while it is true, new
	 * requests return at once.
	 */
	boolean loading = false;
	Handler handler = null;
	AdlibAdListener adListener = null;
	public boolean testMode;

	private DynamicAdLoader dynamicRequest;
	private AdlibManagerCore adlibManager = null;
	/**
	 * These three modes are only passed through to DynamicAdLoader.requestAd in startRequest.
	 */
	private int displayMode = 2;
	private int frameMode = 0;
	private int slotMode = 0;

	AdlibDynamicView dynamicView = null;
	AdlibImageAdView imageAdView = null;
	public AdlibInAppLandingListener inAppLandingListener;

	public DynamicAdTask(Context context, AdlibManagerCore adlibManager, int displayMode, int frameMode, int slotMode)
	{
		this.context = context;
		this.adlibManager = adlibManager;
		this.displayMode = displayMode;
		this.frameMode = frameMode;
		this.slotMode = slotMode;

		dynamicRequest = new DynamicAdLoader(this.context);
		dynamicRequest.productType = AdConstants.SDK_EXCHANGE_AD_MODE;

		// testMode still has its default false here; startRequest copies it again before each
		// load, so a value set after construction takes effect.
		dynamicRequest.houseAd = this.testMode;
		dynamicRequest.adListener = new DynamicAdListener()
		{
			@Override
			public void onAdLoaded(JSONObject json)
			{
				try
				{
					LogUtil.getInstance().info(getClass(), "DI-onAdsLoaded:" + json.toString());

					// Cleared first, so a new request is accepted even if building the view below
					// throws.
					loading = false;

					try
					{
						AdData ad = new AdData(json);

						// No image view means requestAd was used, so the ad goes into a new
						// full-size, centered, transparent dynamic view that receives the handler;
						// nothing in this branch reports success itself.
						if (imageAdView == null)
						{
							dynamicView = new AdlibDynamicView(context, adlibKey);

							FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							rl.gravity = Gravity.CENTER;

							dynamicView.setLayoutParams(rl);
							dynamicView.setBackgroundColor(Color.TRANSPARENT);
							dynamicView.setHandler(handler);
							dynamicView.setInAppLandingListener(inAppLandingListener);

							dynamicView.requestAd(ad);
						}
						else
						{
							imageAdView.setBackgroundColor(Color.TRANSPARENT);
							imageAdView.setBgColor(ad.bgColor);
							imageAdView.requestAd(json);

							// View 로드 딜레이 500ms
							if (imageAdView.imageLoaded)
							{
								if (adListener != null)
								{
									adListener.onReceiveAd();
								}
							}
							else
							{
								// The image gets one more check, 500 ms later. If it is still not
								// loaded then, the load counts as a failure. This handler binds to
								// the calling thread's Looper. The view is kept here, because a
								// requestAd in between clears imageAdView and adListener.
								final AdlibImageAdView view = imageAdView;
								final AdlibAdListener listener = adListener;
								new Handler().postDelayed(new Runnable()
								{
									public void run()
									{
										if (!view.imageLoaded)
										{
											LogUtil.getInstance().debug(getClass(), "Imageview loading time is delayed.");

											if (listener != null)
											{
												listener.onFailedToReceiveAd();
											}
										}
										else
										{
											if (listener != null)
											{
												listener.onReceiveAd();
											}
										}
									}
								}, 500);
							}
						}
					}
					catch (Exception e)
					{
						LogUtil.getInstance().logException(DynamicAdTask.this.getClass(), e);

						// This path sends what = -1 with no object, while onLoadFailed also
						// attaches a string.
						if (handler != null)
						{
							handler.sendMessage(Message.obtain(handler, -1));
						}

						if (adListener != null)
						{
							adListener.onFailedToReceiveAd();
						}
					}
				}
				catch (Exception e)
				{
					// Reached when logging the JSON throws, for example on a null json, which then
					// counts as a normal failure.
					LogUtil.getInstance().logException(getClass(), e);
					onLoadFailed();
				}
			}

			@Override
			public void onAdError(int errcode)
			{
				LogUtil.getInstance().info(getClass(), "DI-onError:" + errcode);
				onLoadFailed();
			}
		};
	}

	public void requestAd(Handler handler)
	{
		// A request that arrives while one is loading is dropped, not queued.
		if (loading) return;
		loading = true;
		this.handler = handler;
		// Handler and image view are exclusive targets: clearing the image view and listener sends
		// the result down the dynamic view path, and requestImageAd clears the handler the same
		// way.
		this.imageAdView = null;
		this.adListener = null;

		// query
		queryAndRequest();
	}

	public void requestImageAd(AdlibImageAdView imageAdView, AdlibAdListener listener)
	{
		if (loading) return;
		loading = true;
		this.imageAdView = imageAdView;
		this.adListener = listener;
		this.handler = null;

		// query
		queryAndRequest();
	}

	private void queryAndRequest()
	{
		// new mediakey query
		if (adlibManager != null)
		{
			// Without a manager the previous key is kept; it starts as null, which fails the load.
			adlibKey = adlibManager.getAdlibKey();
		}

		if (adlibKey == null || context == null)
		{
			onLoadFailed();
			return;
		}

		dynamicRequest.mediaKey = adlibKey;

		LogUtil.getInstance().debug(getClass(), "------------query (Dynamic View) -----------");

		if (PlatformManager.getInstance().isConfigInitialized(context, adlibKey))
		{
			startRequest();
		}
		else
		{
			// Config not ready yet: the request starts anyway after 500 ms, without checking
			// again.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					startRequest();
				}
			}, 500);
		}
	}

	public void startRequest()
	{
		try
		{
			// test mode
			dynamicRequest.houseAd = this.testMode;
			dynamicRequest.requestAd(displayMode, frameMode, slotMode);
		}
		catch (Exception e)
		{
			LogUtil.getInstance().logException(getClass(), e);
			onLoadFailed();
		}
	}

	public void onLoadFailed()
	{
		// Notifies every target that is set; after either request method only one of them is
		// non-null.
		loading = false;
		if (handler != null)
		{
			handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
		}

		if (adListener != null)
		{
			adListener.onFailedToReceiveAd();
		}
	}
}
