/*
 * Callback interface that receives a download status each time it changes.
 */
package kr.co.dravibex;

public interface DownloadStatusListener
{
	void onStatusChanged(DravibexConstans.DownloadStatus status);
}
