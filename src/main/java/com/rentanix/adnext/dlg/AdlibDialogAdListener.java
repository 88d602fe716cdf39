package com.rentanix.adnext.dlg;

/**
 * 광고 다이얼로그 리스너.
 */
public interface AdlibDialogAdListener {
	/**
	 * The dialog's button was pressed and the dialog closed.
	 */
	void onClosed();
}
