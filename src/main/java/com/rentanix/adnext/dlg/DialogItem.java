package com.rentanix.adnext.dlg;

/**
 * One dialog of a campaign. condition is "x" (any app version), "<=N", ">=N" or "=N" against the
 * app versionCode; maxCount is how often it may be shown and ratio the percent chance it is shown.
 */
public class DialogItem {
	public String id;
	public String condition;
	public int maxCount;
	public int ratio;
}
