/*
 * Runs a chain of interstitial ad requests and opens AdlibDialogActivity with the first ad that
 * proves usable. A request goes through startQuery, which walks adList in order; each code picks
 * one of four loaders. Each loader's listener either calls showAd or calls tryNextAd, which moves
 * to the next code. The requesting flag stops overlapping chains. Only showAd and notifyFailure
 * clear it, and both report to the optional Handler with what 1 for shown or -1 for failed.
 */
package com.rentanix.adnext.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.AdlibManagerCore;
import com.rentanix.adnext.exad.AdLoadListener;
import com.rentanix.adnext.exad.AdLoader;
import com.rentanix.adnext.dravibex.AdListener;
import com.rentanix.adnext.nativead.NativeAdListener;
import com.rentanix.adnext.nativead.NativeAdLoader;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.rtb.RtbAdLoader;
import com.rentanix.adnext.rtb.RtbManager;
import com.rentanix.adnext.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class InterstitialDialogRequest extends BaseInterstitialAd {
	private Context context;
	private NativeAdLoader nativeLoader;
	private AdLoader exchangeLoader;
	private com.rentanix.adnext.dravibex.DravibexAdLoader dravibexLoader;
	private RtbAdLoader rtbLoader;
	/**
	 * Passed to every loader as houseAd, sent to the activity, and used to pick the handler
	 * message text "HOUSE" or "ADLIBr".
	 */
	private boolean isHouse;
	private String adlibKey;
    private AdlibManagerCore manager = null;
	/**
	 * Code of the loader last tried by queryAdAt; showAd forwards it, so it names the loader whose
	 * ad is being shown.
	 */
	private int adMode = 0;
	/**
	 * Stays 0 unless changed elsewhere; while above 0 it skips code 31 and adds expTime to the
	 * launch extras.
	 */
	private long expireTime = 0L;

	private  ArrayList<String> adList = new ArrayList<String>();
	/**
	 * Position in adList of the loader now waiting for a reply; startQuery resets it to 0 and
	 * tryNextAd advances it.
	 */
	private int listIndex = 0;

	// 요청 진행 중 여부
	public boolean requesting = false;
	// 메시지 핸들러
	private Handler handler = null;
	// 전면 표시 여부 (isFull)
	public boolean fullScreen = false;
	// true 이면 backSec(1500ms) 지연을 넣지 않음
	public boolean skipBackDelay = false;

	public String position = null;

	/**
	 * Builds all four loaders once, so later requests only reassign mediaKey before loading.
	 */
	public InterstitialDialogRequest(Context context, AdlibManagerCore manager, boolean isHouse) {
		this.context = context;
        this.manager = manager;
		this.isHouse = isHouse;

		listIndex = 0;
		loadAdList();

        // 노티브 광고로더 초기화
        nativeLoader = new NativeAdLoader(this.context);
        nativeLoader.houseAd = this.isHouse;
        // Test mode sets adType 1 on every loader in place of the SDK mode constant.
        if(this.manager.testMode) {
            nativeLoader.adType = 1;
        } else {
            nativeLoader.adType = AdConstants.SDK_NATIVE_AD_MODE;
        }
        nativeLoader.listener =  new NativeAdListener() {

        	public void onNativeAdLoaded(JSONObject json) {
        	}

            public void onAdsCount(int errorBy){
            }

        	public void onAdSkipped(){
        	}

        	// Shows the ad only if its media is already on the device. A video ad needs a cached
        	// file that MediaPlayer can open; an image ad needs a cached image. Any other outcome
        	// falls through to tryNextAd.
        	public void onAdsLoaded(JSONObject json) {
				boolean animatePopExist = false;
				int errorBy = 0;
        		try {
                    LogUtil.getInstance().info(getClass(), "NI-onAdsLoaded:"+json.toString());

					// 이미지 파일이있는지 확인
					AdlibNativeCommon item = NativeAdManager.getInstance().parseAd(json);
					// A null item fails instanceof, reaches the image branch, and throws there on
					// banner.imageUrl; the outer catch leaves errorBy at 0, so the chain moves on.
					if(item instanceof AdlibNativeBannerV) {
						AdlibNativeBannerV nativeAdBanner = (AdlibNativeBannerV)item;
						String image = nativeAdBanner.videoUrl;
						
						if(image != null) {
							String filePath = NativeAdManager.getInstance().getCachedFile(image);
							if(filePath != null) {
								try {		
									// 저장된 파일에서 미디어 생성	
									MediaPlayer mediaPlayer = new MediaPlayer();
									NativeAdManager.getInstance().registerPlayer(mediaPlayer);
									
									FileInputStream fis  = null;
									try {
										fis = new FileInputStream(NativeAdManager.getInstance().getCachedFile(image));
										mediaPlayer.setDataSource(fis.getFD());			
										// Set only after setDataSource succeeds; a failed open is
										// logged and leaves errorBy at 0.
										errorBy = 1;
									} catch(Exception e) {
										LogUtil.getInstance().logException(getClass(), e);
									} finally {
										try {if(fis != null) fis.close(); } catch (Exception e2) {}
									}					
									NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);
									
								} catch(Exception me) {
									LogUtil.getInstance().logException(getClass(), me);
								}
							} 
						}		
					} else {
						// 이미지파일이 존재하는지 확인
						AdlibNativeBannerI banner = (AdlibNativeBannerI) item;
						animatePopExist = PlatformManager.getInstance().isImageCached(banner.imageUrl);
						if (animatePopExist) {
							errorBy = 1;
						} else {
                            LogUtil.getInstance().debug(getClass(), "NI : The image file is not saved. -> "+banner.imageUrl);
						}
					}
        		} catch(Exception e) {
                    LogUtil.getInstance().logException(getClass(), e);
        		}

				// errorBy is 1 only when the media check passed; 0 covers both failed checks and
				// exceptions.
				if (errorBy == 1) {
					showAd(json);
				} else {
					tryNextAd();
				}
        	}
        	// A loader error only advances the chain; the error code is logged, not forwarded.
        	public void onError(int errorBy) {
                LogUtil.getInstance().info(getClass(), "NI-onError:"+errorBy);
				tryNextAd();
        	}
        };

        // 교환매체 추가
        exchangeLoader = new AdLoader(this.context);
        exchangeLoader.adType = this.manager.testMode ? 1 : AdConstants.SDK_EXCHANGE_AD_MODE;
        exchangeLoader.houseAd = this.isHouse;
        // Exchange ads are shown with no media check; an exception on the way still falls back to
        // the next loader.
        exchangeLoader.listener = new AdLoadListener() {
			@Override
			public void onAdsLoaded(JSONObject json) {
				try {
                    LogUtil.getInstance().info(getClass(), "EI-onAdsLoaded:"+json.toString());
					showAd(json);
				} catch(Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
					tryNextAd();
				}
			}

			@Override
			public void onError(int errorBy) {
				LogUtil.getInstance().info(getClass(), "EI-onError:"+errorBy);
				tryNextAd();
			}
		};

		// 갭핑광고
		dravibexLoader = new com.rentanix.adnext.dravibex.DravibexAdLoader(this.context);
		dravibexLoader.houseAd = InterstitialDialogRequest.this.isHouse;
		if (this.manager.testMode) {
			dravibexLoader.adType = 1;
		} else {
			dravibexLoader.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
		}
		// Dravibex ads need the engine zip path from AdlibConfig and a pak_path field in the
		// reply.
		dravibexLoader.adListener = new AdListener() {

			@Override
			public void onError(int errorBy) {
				LogUtil.getInstance().info(getClass(), "GI-onError: "+errorBy);
				tryNextAd();
			}

			@Override
			public void onAdsLoaded(JSONObject json) {
				int errorBy = 0;
				try {
					LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:"+json);
					String path = AdlibConfig.getInstance().getEngineZipPath();
					LogUtil.getInstance().debug(this.getClass(), "i ver >>> 1127");
					LogUtil.getInstance().debug(this.getClass(), "i path >>> "+path);
					LogUtil.getInstance().debug(this.getClass(), "i pakpath >>> "+json.getString("pak_path"));
					// A reply with no pak_path makes getString throw, which is caught and sends
					// the chain to tryNextAd.
					if (path != null && json.getString("pak_path") != null) {
						errorBy = 1;
					} else {
						errorBy = 0;
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}

				if (errorBy == 1) {
					showAd(json);
				} else {
					tryNextAd();
				}
			}
		};

		// RTB 광고
		rtbLoader = new RtbAdLoader(this.context);
		rtbLoader.houseAd = InterstitialDialogRequest.this.isHouse;
		if (this.manager.testMode) {
			rtbLoader.adType = 1;
		} else {
			rtbLoader.adType = AdConstants.SDK_RTB_AD_MODE;
		}
		// Same media check as the native listener, except that RtbManager parses the reply.
		rtbLoader.listener = new NativeAdListener() {
			@Override
			public void onAdsLoaded(JSONObject json) {
				boolean animatePopExist = false;
				int errorBy = 0;
				try {
					LogUtil.getInstance().info(getClass(), "RI-onAdsLoaded:" + json.toString());

					// 이미지 파일이있는지 확인
					AdlibNativeCommon item = RtbManager.getInstance().parseAd(json);
					if (item instanceof AdlibNativeBannerV) {
						AdlibNativeBannerV nativeAdBanner = (AdlibNativeBannerV) item;
						String image = nativeAdBanner.videoUrl;

						if (image != null) {
							String filePath = NativeAdManager.getInstance().getCachedFile(image);
							if (filePath != null) {
								try {
									// 저장된 파일에서 미디어 생성
									MediaPlayer mediaPlayer = new MediaPlayer();
									NativeAdManager.getInstance().registerPlayer(mediaPlayer);

									FileInputStream fis = null;
									try {
										fis = new FileInputStream(NativeAdManager.getInstance().getCachedFile(image));
										mediaPlayer.setDataSource(fis.getFD());
										errorBy = 1;
									} catch (Exception e) {
										LogUtil.getInstance().logException(getClass(), e);
									} finally {
										try {
											if (fis != null) fis.close();
										} catch (Exception e2) {
										}
									}
									NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);

								} catch (Exception me) {
									LogUtil.getInstance().logException(getClass(), me);
								}
							}
						}
					} else {
						// 이미지파일이 존재하는지 확인
						AdlibNativeBannerI banner = (AdlibNativeBannerI) item;
						animatePopExist = PlatformManager.getInstance().isImageCached(banner.imageUrl);
						if (animatePopExist) {
							errorBy = 1;
						} else {
							LogUtil.getInstance().debug(getClass(), "RI : The image file is not saved. -> "+banner.imageUrl);
						}
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}

				if (errorBy == 1) {
					showAd(json);
				} else {
					tryNextAd();
				}
			}

			@Override
			public void onError(int errorBy) {
				LogUtil.getInstance().info(getClass(), "RI-onError:" + errorBy);
				tryNextAd();
			}

			@Override
			public void onNativeAdLoaded(JSONObject json) {
			}

			@Override
			public void onAdsCount(int errorBy) {
			}

			@Override
			public void onAdSkipped() {
			}
		};

    }

	/**
	 * Refills adList with the loader codes to try. In test mode there are only codes 11 and 21, in
	 * random order. In live mode the list comes from PlatformManager and may be null.
	 */
	private void loadAdList() {
		adList.clear();

        if(manager.testMode) {
            adList.add("11");       // adlib nativeAd
            adList.add("21");       // exchange multi media
            // Shuffling decides which of the two test loaders is tried first on each load.
            Collections.shuffle(adList);
        } else {
            // In live mode the list comes from PlatformManager and may be empty. Every caller
            // checks for null or empty before indexing into it.
            adList = PlatformManager.getInstance().getInterstitialOrder();
        }
		
		if(adList == null || adList.size() == 0) {
			return;
		}
		
		LogUtil.getInstance().debug(this.getClass(), "InterstitialRequest adlibAdList:"+adList.size());
		for(int i = 0; i<adList.size(); i++){
			LogUtil.getInstance().debug(this.getClass(), "InterstitialRequest adlibAdList["+i+"]:"+adList.get(i));
		}
	}

    /**
     * 전면형 광고를 요청.
     *
     * @param handler 로드 콜백
     * @param fullScreen 전면 표시 여부
     * @param skipBackDelay true 이면 backSec 지연을 넣지 않음
     */
	public void request(Handler handler, boolean fullScreen, boolean skipBackDelay) {

		// Drops a second call while a chain is running; the flag clears only through showAd or
		// notifyFailure.
		if(requesting) {
			// 이미 팝업 광고가 요청중이면 요청을 건너뛰기
			return;
		}
		requesting = true;

		this.handler = handler;
		this.fullScreen = fullScreen;
		this.skipBackDelay = skipBackDelay;
		// Clears any position left from an earlier execute call, so the activity gets a null
		// position.
		this.position = null;
		startQuery();
	}

	/**
	 * Shows the interstitial for a position such as "@start", without a handler.
	 */
	public void execute(String position) {
		// Unlike request, this keeps the handler, fullScreen and skipBackDelay left by the last
		// request call.
		if(requesting) {
			return;
		}
		requesting = true;

		this.position = position;
		startQuery();
	}

	public void startQuery(){

		// Without a manager the key stays as the last request left it, and on the first request it
		// is still null, so the request fails.
		if(this.manager != null) this.adlibKey = this.manager.getAdlibKey();

		if(this.adlibKey == null) {
            notifyFailure();
			return;
		}
		
		// 광고로더에 미디어키를 전달
		nativeLoader.mediaKey = this.adlibKey;
		exchangeLoader.mediaKey = this.adlibKey;
		dravibexLoader.mediaKey = this.adlibKey;
		rtbLoader.mediaKey = this.adlibKey;

		// A list that came back empty is fetched again on each request, so a later PlatformManager
		// order can still be picked up.
		if(adList == null || adList.size() == 0) {
			loadAdList();
		}
		
        if(adList == null || adList.size() == 0) {
            notifyFailure();
            return;
        }

		LogUtil.getInstance().debug(this.getClass(), "------------query (Interstitial Activity) -----------");
		// Each request starts again from the first code, whatever index the last chain reached.
		listIndex = 0;
		queryAdAt(listIndex);
	}

	private void queryAdAt(int index) {

		try {
			// Each entry in adList is a numeric string that picks one loader: 11 is native, 21 is
			// exchange, 31 is dravibex and 41 is RTB. A non-numeric entry throws here and is caught
			// below, which fails the whole request. An unknown code fails it too, through the
			// default case, without trying the rest of the list.
			adMode = Integer.parseInt(adList.get(index));

			switch(adMode) {
				case 11:
					nativeLoader.requestAd(false);
					break;

				case 21:
					exchangeLoader.load(2);
					break;

				// While expireTime is set, the dravibex entry is passed over as if it had failed.
				case 31:
					// 만료 시간이 설정되어 있으면 갭핑광고를 건너뜀
					if(expireTime > 0) {
						tryNextAd();
					} else {
						dravibexLoader.requestAd(2);
					}
					break;

				case 41:
					rtbLoader.loadAdIfEnabled();
					break;


				default:
					notifyFailure();
					break;
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
			notifyFailure();
		}
	}

	/**
	 * With two codes, index 0 moves to 1 and queries it; at index 1, the last one, the chain ends
	 * with notifyFailure.
	 */
	public void tryNextAd() {
		if(listIndex < adList.size()-1) {
			listIndex ++;
			queryAdAt(listIndex);
		} else {
            notifyFailure();
        }
	}

	/**
	 * Ends the chain, then launches the dialog activity and passes it the ad reply as the data
	 * string.
	 */
	public void showAd(Object o) {
		requesting = false;

		// If the manager already reports a loaded ad, this returns with the flag cleared but sends
		// nothing to the handler.
		if(this.manager.isLoaded()) {
			return;
		}

		try {
			if(handler != null) {
				// what 1 is sent before the activity starts, so the handler hears of success even
				// if startActivity then throws and -1 follows.
				String msg = isHouse?"HOUSE":"ADLIBr";
				handler.sendMessage(Message.obtain(handler, 1, msg));
			}

			Bundle bundle = new Bundle();
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull",fullScreen);
			// Without skipBackDelay the activity gets backSec 1500; with it, no backSec key is put
			// at all.
			if(!skipBackDelay) bundle.putInt("backSec", 1500);
			bundle.putInt("adMode", adMode);
			// The manager travels as its toString text only, not as an object reference.
			bundle.putString("amc", this.manager.toString());
			bundle.putString("mediaKey", this.adlibKey);
			bundle.putString("position", position);
			bundle.putBoolean("preload", false);
			bundle.putBoolean("isHouse", this.isHouse);
			bundle.putString("data", o.toString());
			if(expireTime > 0) bundle.putLong("expTime", expireTime);

			Intent intent = new Intent(context, AdlibDialogActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);

		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
            // A failed launch reports -1, but the chain has already ended and no other loader is
            // tried.
            if(handler != null) {
                String msg = isHouse?"HOUSE":"ADLIBr";
                handler.sendMessage(Message.obtain(handler, -1, msg));
			}
		}
	}

    /**
     * Clears the flag so the next request or execute can run, and sends what -1 if a handler was
     * given.
     */
    private void notifyFailure() {
        requesting = false;
        if(handler != null) {
            String msg = isHouse?"HOUSE":"ADLIBr";
            handler.sendMessage(Message.obtain(handler, -1, msg));
        }
    }

}
