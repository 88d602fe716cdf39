package com.rentanix.adnext.adrra.trid;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adnext.AdlibConfig;

import java.io.File;

/**
 * STAND-IN for the proprietary 3D engine loader (not the real engine; see stubs/adserver/README.md).
 * It only looks for the engine file the SDK downloaded (AdlibConfig.getEngineZipPath()) and is
 * ready at once when it exists. It never loads anything, so it never posts a state change.
 */
public class TriDLoader {
	private String enginePath;

	public TriDLoader(Context context, String userName, Handler handler) {
		try {
			enginePath = AdlibConfig.getInstance().getEngineZipPath();
		} catch (Exception e) {
			enginePath = "";
		}
	}

	/** 1: loaded, 0: no engine */
	public int getState() {
		return ready() ? 1 : 0;
	}

	public boolean ready() {
		return new File(enginePath).exists();
	}

	public String getEnginePath() {
		return enginePath;
	}
}
