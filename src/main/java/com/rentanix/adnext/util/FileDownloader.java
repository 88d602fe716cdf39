/*
 * Downloads files on background threads and resumes a partial local file with an HTTP Range
 * request when the server reports a larger length. downloadWithHandler and downloadWithListener
 * first claim the URL's key in a static map that every instance shares, so a second request for
 * the same key is dropped while the first runs; a finally block releases the key. Both then call
 * downloadFile, which records progress in PlatformManager (position 1 while running, 3 on success,
 * 2 on failure) and counts attempts. downloadDialog skips all of this and hands the work to
 * FileDownloadRunnable.
 */
package com.rentanix.adnext.util;

import android.net.Uri;
import android.os.Handler;

import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.platform.PlatformManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import kr.co.dravibex.DownloadStatusListener;
import kr.co.dravibex.DravibexConstans;

/**
 * Description : 파일 다운로더
 */
public final class FileDownloader
{
	/**
	 * Holds the claimed downloads, keyed by toCacheKey and guarded by locking on the map itself;
	 * because it is static, a claim made by one instance holds for all instances.
	 */
	private static final HashMap<String, String> activeDownloads = new HashMap<String, String>();
    /**
     * Holds only the thread from this instance's latest call, because each download method
     * overwrites it.
     */
    public Thread downloadThread = null;

	public FileDownloader(){}

	/**
     * 실행중인 다운로드 확인용
     */
	public static boolean isDownloading(String url){
        // Returns true while any instance is between claiming and releasing this key; the key
        // ignores scheme and host, so URLs that differ only there share one answer.
        synchronized(activeDownloads){
            return activeDownloads.containsKey(toCacheKey(url));
        }
	}

	/**
	 * 핸들러 사용 다운로드
	 */
	public final void downloadWithHandler(final String url, final Handler handler)
	{
	    // Checking and claiming happen in one locked step, so two callers racing on the same key
	    // cannot both start a thread.
	    synchronized( activeDownloads ) {
	        if(activeDownloads.containsKey(toCacheKey(url))) {
	            return;
	        } else {
	            activeDownloads.put(toCacheKey(url), url);
	        }
	    }

        Runnable task = new Runnable()
        {
            @Override
            public final void run() {
                try {
                    // The target is NativeAdManager's cache path for the URL; a true result sends
                    // message 2 only if getCachedFile then finds the file, and -2 otherwise.
                    if(downloadFile(url, NativeAdManager.getInstance().getCachePath(url))) {
                        if(handler != null) {
                            if(NativeAdManager.getInstance().getCachedFile(url) != null) {
                                handler.sendEmptyMessage(2);
                            } else {
                                handler.sendEmptyMessage(-2);
                            }
                        }
                    } else {
                        if(handler != null) {
                            handler.sendEmptyMessage(-2);
                        }
                    }
                } catch(Exception e) {
                    // An exception sends no message to the handler; it is only logged.
                    LogUtil.getInstance().logException(getClass(), e);
                }finally{
                    // This runs on every outcome, so a later call can retry a download that
                    // failed.
                    synchronized(activeDownloads) {
                        activeDownloads.remove(toCacheKey(url));
                    }
                }
            }
        };

        downloadThread = new Thread(task);

        downloadThread.start();
    }

    /**
     * 리스너 사용 다운로드
     */
    public final void downloadWithListener(final String url, final String path,
    		final DownloadStatusListener listener)
    {
        synchronized( activeDownloads ) {
            if(activeDownloads.containsKey(toCacheKey(url))) {
                // A duplicate request reports DOWNLOADING and returns without starting a thread,
                // so this call's listener gets no later result.
                if(listener != null) {
                    listener.onStatusChanged(DravibexConstans.DownloadStatus.DOWNLOADING);
                }
                return;
            } else {
                activeDownloads.put(toCacheKey(url), url);
            }
        }

        Runnable task = new Runnable()
        {
            @Override
            public final void run() {
                try {
                    if(downloadFile(url, path)) {
                        if(listener != null) {
                            listener.onStatusChanged(DravibexConstans.DownloadStatus.SUCCESS);
                        }
                    } else {
                        if(listener != null) {
                            listener.onStatusChanged(DravibexConstans.DownloadStatus.ERROR);
                        }
                    }
                } catch(Exception e) {
                    if(listener != null) {
                        listener.onStatusChanged(DravibexConstans.DownloadStatus.ERROR);
                    }

                    LogUtil.getInstance().logException(getClass(), e);
                } finally {
                    synchronized(activeDownloads) {
                        activeDownloads.remove(toCacheKey(url));
                    }
                }
            }
        };

        downloadThread = new Thread(task);

        downloadThread.start();
    }

    /**
     * 다이얼로그 파일 다운로드
     */
    public final void downloadDialog(String url, String path, Handler handler)
    {
        // Nothing is claimed in activeDownloads and no PlatformManager state is set, so this can
        // run alongside another download of the same URL.
        downloadThread = new Thread(new FileDownloadRunnable(this, url, path, handler));
        downloadThread.start();
    }

    /**
     * Returns true when the local file already matches the server's length, or when a range or a
     * full body was written; once the try is entered, the finally block sets the final position.
     */
    private boolean downloadFile(String url, String file) {
    	InputStream inputStream = null;
		OutputStream outputStream = null;
		RandomAccessFile rw = null;
		boolean retVal = false;
		
		// Returns false before any state changes when getOrder is 5 or more, or when the position
		// is already 1, the in-progress mark set just below.
		if(PlatformManager.getInstance().getOrder(url) >= 5){
			return false;
		}
		
		if(PlatformManager.getInstance().getPosition(url) == 1){
			return false;
		}
		
    	PlatformManager.getInstance().setPosition(url, 1);
		
    	try{
    		File outFile = new File(file);
			
    		// The parent directory is the text before the last '/', e.g. /data/cache/a.png gives
    		// /data/cache; a path with no '/' makes substring throw, and the catch turns that into
    		// false.
    		String dir = file.substring(0, file.lastIndexOf("/"));
			File directory = new File(dir);
			if(!directory.exists()){
				directory.mkdirs();
			}
    		
    		if(!directory.exists()) {
    			PlatformManager.getInstance().setPosition(url, 2);
    			return false;
    		}
    		
    		// 다운로드 시도 횟수 증가
    		PlatformManager manager = PlatformManager.getInstance();
    		// Counts this attempt by raising the URL's Entry order by one, or by starting a new
    		// Entry at 1; an exception while counting is ignored and does not stop the download.
    		try {
    			if(manager.entries.containsKey(url)) {
    				manager.entries.get(url).order++;
    			} else {
    				PlatformManager.Entry counter = manager.new Entry();
    				counter.order = 1;
    				manager.entries.put(url, counter);
    			}
    		} catch(Exception e) {}
			
			if(outFile.exists()){
				long fileSize = outFile.length();
				
        		URL requestURL = new URL(url);
        		URLConnection conn = requestURL.openConnection();
        		conn.setConnectTimeout(1000);
        		conn.setReadTimeout(30000);
        		conn.connect();
        		// This first connection only learns the server's full length and is disconnected
        		// before any body is read.
        		int contentLength = conn.getContentLength();
        		if(conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        		
        		LogUtil.getInstance().debug(getClass(), url + "-> contentLength : " + contentLength + ", fileSize : " + fileSize);

				// A local file already as long as the server's length is complete, and the result is
				// true (state 3). If the length is unknown, nothing is fetched and the result is false
				// (state 2).
				retVal = contentLength > 0 && contentLength == fileSize;
				// Example: with 400 local bytes and a 1000-byte server length, the request asks
				// for bytes=400- and expects 600 back; a local file longer than the server's
				// length is left alone, and the result stays false.
				if(contentLength > 0 && contentLength > fileSize){
					URLConnection rangeConn = requestURL.openConnection();
					rangeConn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + '-');
					rangeConn.setConnectTimeout(1000);
					rangeConn.setReadTimeout(30000);
					rangeConn.connect();
					int connectionLength = rangeConn.getContentLength();
					LogUtil.getInstance().debug(getClass(), url + "-> contentLength : " + contentLength + ", remains : " + connectionLength);
					if(connectionLength > 0){
						// Mode "rw" keeps the existing bytes instead of truncating them, so only
						// the bytes from the seek position onward are overwritten.
						rw = new RandomAccessFile(outFile.getAbsolutePath(), "rw");
						// A server that ignores the Range sends the whole body, which then starts at 0.
						rw.seek(contentLength - connectionLength);
						
			    		inputStream = rangeConn.getInputStream();
						if(inputStream == null){
							throw new RuntimeException("inputStream is null");
						}
						
						byte[] tmpByte = new byte[1024];
						int leng = 0;
						
						while((leng = inputStream.read(tmpByte)) != -1){
							rw.write(tmpByte, 0, leng);
						}
						
						retVal = true;
					}
				}
			}
			else{
        		URLConnection conn = new URL(url).openConnection();
        		conn.setConnectTimeout(1000);
        		conn.setReadTimeout(30000);
        		conn.connect();
        		int contentLength = conn.getContentLength();
        		LogUtil.getInstance().debug(getClass(), url + " -> contentLength : " + contentLength);
        		// A missing file is fetched only when the server gives a positive length; an
        		// unknown length (-1) yields false and creates no file.
        		if(contentLength > 0){
            		inputStream = conn.getInputStream();
        			if(inputStream == null){
        				throw new RuntimeException("inputStream is null");
        			}
        			
        			outFile.createNewFile();
            		outputStream = new FileOutputStream(outFile);
            		
            		byte[] tmpByte = new byte[1024];
        			int leng = 0;
        			
        			while((leng = inputStream.read(tmpByte)) != -1){
        				outputStream.write(tmpByte, 0, leng);
        			}
        			
        			retVal = true;
        		}
			}
		}
		catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			retVal = false;
		}
		finally {
			if(retVal){ 
				LogUtil.getInstance().debug(getClass(), "downloadFile completed : " + String.valueOf(url));
				PlatformManager.getInstance().setPosition(url, 3);
			}
			else{
				PlatformManager.getInstance().setPosition(url, 2);
			}
			if (inputStream != null) {
				try {inputStream.close();} catch (IOException e) {}
			}
			if (outputStream != null) {
				try {outputStream.close();} catch (IOException e) {}
			}
			if (rw != null) {
				try {rw.close();} catch (IOException e) {}
			}
		}
		return retVal;
    }

    private static String toCacheKey(String url)
    {
    	Uri uri = Uri.parse(url);
    	return uri.getPath() + uri.getQuery();
    }
}
