package com.rentanix.adnext.adrra.trid;

/**
 * STAND-IN for the proprietary 3D engine's notification callback (not the real engine): the
 * engine reports (category, command) pairs such as ("play", "ready") or ("actn", "close").
 */
public interface OnNotifyListener {
	int onNotify(String category, String command);
}
