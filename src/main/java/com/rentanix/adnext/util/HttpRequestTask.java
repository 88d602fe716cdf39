/*
 * Sends one GET or POST request and collects the response body as a single string. On the
 * asynchronous path, execute stores url, parameters and method and queues the task on
 * TaskExecutor. run then tells an optional handler: message 0 at the start, 2 with the body on
 * HTTP 200, and 1 with either "responseCode:N" or the caught throwable, before it releases its
 * executor slot. executeSync sends the same request on the caller's thread and returns the body,
 * an empty string for codes other than 200, or null on exception.
 */
package com.rentanix.adnext.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description : http 통신용 태스크
 */
public class HttpRequestTask implements Runnable {

	public enum HttpMethod{
		POST, GET
	}
	
	/**
	 * A value of zero means unset, and run then uses 1000 ms for that timeout.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;
	private String url;
	private Uri.Builder params;
	private HttpMethod method;
	private Handler handler;
	public HttpRequestTask(){}
	
	public HttpRequestTask(Handler h){
		this.handler = h;
	}
	
	/**
	 * The byte argument only selects this overload; it sets a 1000 ms connect timeout and a 2000
	 * ms read timeout.
	 */
	public HttpRequestTask(Handler h, byte x){
		this.handler = h;
		this.connectTimeout = 1000;
		this.readTimeout = 2000;
	}

	/*
		HTTP 1.1 response code
		1xx Informational

		100 Continue
		101 Switching Protocols
		102 Processing
		 
		2xx Successful

		200 OK
		201 Created
		202 Accepted
		203 Non-Authoritative Information
		204 No Content
		205 Reset Content
		206 Partial Content
		207 Multi-Status
		 
		3xx Redirection

		300 Multiple Choices
		301 Moved Permanently
		302 Found
		303 See Other
		304 Not Modified
		305 Use Proxy
		306 Switch Proxy
		307 Temporary Redirect
		 
		4xx Client Error

		400 Bad Request
		401 Unauthorized
		402 Payment Required
		403 Forbidden
		404 Not Found
		405 Method Not Allowed
		406 Not Acceptable
		407 Proxy Authentication Required
		408 Request Timeout
		409 Conflict
		410 Gone
		411 Length Required
		412 Precondition Failed
		413 Request Entity Too Large
		414 Request-URI Too Long
		415 Unsupported Media Type
		416 Requested Range Not Satisfiable
		417 Expectation Failed
		 
		5xx Server Error

		500 Internal Server Error
		501 Not Implemented
		502 Bad Gateway
		503 Service Unavailable
		504 Gateway Timeout
		505 HTTP Version Not Supported
	 */
	@Override
	public void run() {
		// Message 0 goes out before any network work, so the handler sees a start even when the
		// request later fails.
		if(handler != null){
			handler.sendMessage(Message.obtain(handler, 0));
		}
		
		String json = "";
		String postParameters = null;
		int responseCode = 0;
		String requestURL = "";
		try {
			// The parameters become an encoded query string such as a=1&b=2, with values escaped
			// by Uri.Builder.
			if (this.params != null && this.params.build() != null)
				postParameters = this.params.build().getEncodedQuery();

			if (postParameters != null && !postParameters.equals("")) {
				if (this.url.indexOf("?") > 0) {
					requestURL = this.url + "&" + postParameters;
				} else {
					requestURL = this.url + "?" + postParameters;
				}
			} else
				requestURL = this.url;
			
			HttpURLConnection conn = null;
			if (this.method == HttpMethod.GET) {
				conn = (HttpURLConnection) new URL(requestURL).openConnection();
				if(this.readTimeout > 0)
					conn.setReadTimeout(this.readTimeout);
				else
					conn.setReadTimeout(1000);
				if(this.connectTimeout > 0)
					conn.setConnectTimeout(this.connectTimeout);
				else
					conn.setConnectTimeout(1000);
				conn.setRequestMethod("GET");
			} else if (this.method == HttpMethod.POST){
				// A POST uses the bare URL and sends the parameters as the UTF-8 request body
				// instead; requestURL is still built, but only for the log lines.
				conn = (HttpURLConnection) new URL(this.url).openConnection();
				if(this.readTimeout > 0)
					conn.setReadTimeout(this.readTimeout);
				else
					conn.setReadTimeout(1000);
				if(this.connectTimeout > 0)
					conn.setConnectTimeout(this.connectTimeout);
				else
					conn.setConnectTimeout(1000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				if (postParameters != null)
					writer.write(postParameters);
				// The body is written and closed before getResponseCode, which completes the
				// request and reads the status.
				writer.flush();
				writer.close();
				os.close();
			}
			else
				return;
			
			responseCode = conn.getResponseCode();
			
			// Only 200 counts as success; other 2xx codes, such as 204 or 206, go to the error
			// branch with their code.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn
						.getInputStream()));
				while ((line = br.readLine()) != null) {
					// readLine strips line terminators, so a multi-line body arrives joined with
					// no separators.
					json += line;
				}
				br.close();
				
				conn.disconnect();
				LogUtil.getInstance().debug(HttpRequestTask.class, "[" + this.method + "]requestURL : " + requestURL + "\nresponse : " + json);
				
				if(handler != null){
					handler.sendMessage(Message.obtain(handler, 2, json));
				}
			} else {
				conn.disconnect();
				LogUtil.getInstance().debug(HttpRequestTask.class, "[" + this.method + "]requestURL : " + requestURL + "\nresponseCode : " + responseCode);
				if(handler != null){
					// Message 1 carries a String here but a Throwable from the catch blocks, so
					// the receiver has to check the object's type.
					handler.sendMessage(Message.obtain(handler, 1, "responseCode:"+responseCode));
				}
			}
		} catch (Exception e) {
			LogUtil.getInstance().error(HttpRequestTask.class, "[" + this.method + "]requestURL : " + requestURL + "\nasyncExecute exception : " + e.toString());
			if(handler != null){
				handler.sendMessage(Message.obtain(handler, 1, e));
			}
		}catch(OutOfMemoryError e){
			LogUtil.getInstance().error(HttpRequestTask.class, "[" + this.method + "]requestURL : " + requestURL + "\nasyncExecute OutOfMemoryError : " + e.toString());
			if(handler != null){
				handler.sendMessage(Message.obtain(handler, 1, e));
			}
		}catch(InternalError e){
			LogUtil.getInstance().error(HttpRequestTask.class, "[" + this.method + "]requestURL : " + requestURL + "\nasyncExecute InternalError : " + e.toString());
			if(handler != null){
				handler.sendMessage(Message.obtain(handler, 1, e));
			}
		}
		// Frees this task's executor slot and starts the next pending task, under the executor's
		// lock. This runs after any of the caught errors as well as after success.
		synchronized (TaskExecutor.getInstance()) {
			TaskExecutor.getInstance().runningTasks.remove(this);
			TaskExecutor.getInstance().startNext();
		}
	}
	
	/**
	 * The fields are set before queuing because run reads them later on another thread; if this
	 * instance is reused before its run starts, the request uses the newer values.
	 */
	public final void execute(String url, Uri.Builder params, HttpMethod method){	
		this.url = url;
		this.params = params;
		this.method = method;
		
		TaskExecutor.getInstance().execute(this);
	}
	
	/**
	 * Runs on the caller's thread with fixed 1000 ms connect and read timeouts; no handler or
	 * executor is involved.
	 */
	public static String executeSync(String url, Uri.Builder params, HttpMethod method){
		String result = "";
		String postParameters = null;
		int responseCode = 0;
		String requestURL = "";
		try {
			if (params != null && params.build() != null)
				postParameters = params.build().getEncodedQuery();

			if (postParameters != null && !postParameters.equals("")) {
				if (url.indexOf("?") > 0) {
					requestURL = url + "&" + postParameters;
				} else {
					requestURL = url + "?" + postParameters;
				}
			} else
				requestURL = url;
			
			HttpURLConnection conn = null;
			if (method == HttpMethod.GET) {
				conn = (HttpURLConnection) new URL(requestURL).openConnection();
				conn.setReadTimeout(1000);
				conn.setConnectTimeout(1000);
				conn.setRequestMethod("GET");
			} else if (method == HttpMethod.POST){
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setReadTimeout(1000);
				conn.setConnectTimeout(1000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				if (postParameters != null)
					writer.write(postParameters);
				writer.flush();
				writer.close();
				os.close();
			}
			else
				return null;
			
			responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn
						.getInputStream()));
				while ((line = br.readLine()) != null) {
					result += line;
				}
				br.close();
				
				conn.disconnect();
				LogUtil.getInstance().debug(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nresponse : " + result);
			} else {
				// A response other than 200 gives an empty string, which callers can tell apart
				// from the null returned on an exception.
				result = "";
				conn.disconnect();
				LogUtil.getInstance().debug(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nresponseCode : " + responseCode);
			}
		} catch (Exception e) {
			result = null;
			LogUtil.getInstance().error(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nsyncExecute exception : " + e.toString());
		}catch(OutOfMemoryError e){
			result = null;
			LogUtil.getInstance().error(HttpRequestTask.class, "[" + method + "]requestURL : " + requestURL + "\nsyncExecute exception : " + e.toString());
		}
		return result;
	}
}
