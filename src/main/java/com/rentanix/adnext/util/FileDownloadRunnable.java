/*
 * Downloads one URL into one file path on whichever thread runs it, writing the whole body from
 * the start over any existing file. It then tells the optional handler the outcome: message 4 once
 * the body is copied, or -4 after any exception, which is also logged. The FileDownloader
 * reference is stored but not read here.
 */
package com.rentanix.adnext.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Description : 파일 다운로드 Runnable
 */
public final class FileDownloadRunnable  implements Runnable
{
	final FileDownloader downloader;
	final String url;
	final String path;
	final Handler handler;

	public FileDownloadRunnable(FileDownloader downloader, String url, String path, Handler handler)
	{
		this.downloader = downloader;
		this.url = url;
		this.path = path;
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		try
		{
    		URLConnection conn = new URL(this.url).openConnection();
    		conn.setConnectTimeout(1000);
    		conn.setReadTimeout(30000);

    		InputStream inputStream = conn.getInputStream();

    		if (inputStream == null)
    		{
    			throw new RuntimeException("imputStream is null");
    		}

    		File outFile = new File(this.path);
    		outFile.createNewFile();

    		FileOutputStream outputStream = new FileOutputStream(outFile);
    		byte[] tmpByte = new byte[1024];
			int leng = 0;

			while ((leng = inputStream.read(tmpByte)) != -1)
			{
				outputStream.write(tmpByte, 0, leng);
			}
			outputStream.close();
			inputStream.close();

			// This is reached only after both streams are closed, so message 4 means the file is
			// complete on disk.
			if(this.handler != null)
				this.handler.sendEmptyMessage(4);
		}
		catch (Exception e)
		{
			LogUtil.getInstance().logException(getClass(), e);

			if(this.handler != null)
				this.handler.sendEmptyMessage(-4);
		}
	}
}
