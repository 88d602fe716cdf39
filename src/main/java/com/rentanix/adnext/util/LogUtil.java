/*
 * Wraps android.util.Log behind one lazily created shared instance with two switches: enabled
 * gates info, debug, error, logException and dumpViewTree, while debug gates the three IfDebug
 * methods. Both switches start false; setUser is the only method here that turns enabled on, and
 * setDebug sets debug directly. Each call builds its tag from tagName, adding the caller's full
 * class name when displayClassName is set and a class is given, or a fixed suffix otherwise. An
 * exception while logging is written as one error line instead of propagating.
 */
package com.rentanix.adnext.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Description : 로그 유틸
 */
public class LogUtil {
	private static LogUtil instance = null;

    /**
     * This is the default tag prefix; setTagName replaces it for every later call.
     */
    private String tagName = "ADLIB_SDK";
    private boolean enabled = false;
    private boolean debug = false;
    private boolean displayClassName = false;

    public static LogUtil getInstance(){
    	if(instance == null)
    		instance = new LogUtil();
    	return instance;
    }

    /**
     * "test" turns both switches on; any other id is hashed with md5Hex, and only a match with the
     * stored digest does the same. A non-match clears enabled but leaves debug as it was, and a
     * null id throws inside the try, which clears enabled.
     */
    public void setUser(String userId){
		try{
	    	if(userId.equals("test")){
	    		enabled = true;
	    		debug = true;
	    	}else{
	    		String hashId = md5Hex(userId);
	    		if(hashId.equals("39CBF70D78B17A3619E7028066B294C8")){
	    			enabled = true;
	    			debug = true;
	    		}else
	    			enabled = false;
	    	}
		}catch(Exception e){
			enabled = false;
		}
    }

    public void setDebug(boolean debug){
    	this.debug = debug;
    }

    public void setTagName(String tagName){
    	this.tagName = tagName;
    }
    
    public void setDisplayClassName(boolean displayClassName){
    	this.displayClassName = displayClassName;
    }
    
    public final void info(Class<?> clz, String msg){
	    if(enabled) {
	    	try{
	    		if (displayClassName && clz != null) {
	    			Log.i(tagName + "<" + clz.getName() + ">", String.valueOf(msg));
	    		}
	    		else {
	    			Log.i(tagName + "_5.005", String.valueOf(msg));
	    		}
	    	}catch(Exception e){
	    		Log.e(tagName, "error : " + e.getMessage());
	    	}
	    }
	}

    public final void debug(Class<?> clz, String msg){
	    if(enabled) {
	    	try{
	    		if (clz != null && displayClassName)
	    			Log.d(tagName + "<" + clz.getName() + ">", String.valueOf(msg));
	    		else
	    			Log.d(tagName + "_5.005", String.valueOf(msg));
	    	}catch(Exception e){
	    		Log.e(tagName, "error : " + e.getMessage());
	    	}
	    }
	}

    public final void error(Class<?> clz, String msg){
	    if(enabled) {
	    	try{
	    		if (clz != null && displayClassName)
	    			Log.e(tagName + "<" + clz.getName() + ">", String.valueOf(msg));
	    		else
	    			Log.e(tagName + "_5.005", String.valueOf(msg));
    		}catch(Exception e){
    			Log.e(tagName, "error : " + e.getMessage());
    		}
        }
	}

    public final void logException(Class<?> clz, Exception e){
	    if(enabled) {
	    	try{
	    		// The class-name form logs only the exception text and message; the fallback form
	    		// adds the full stack trace, one frame per line.
	    		if (displayClassName && clz != null) {
	    			Log.e(tagName + "<" + clz.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
	    		}
	    		else {
	    			Log.e(tagName + "_5.005", "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
	    		}
	    	}catch(Exception ex){
	    		Log.e(tagName, "error : " + ex.getMessage());
	    	}
	    }
	}

    public final void logIfDebug(Class<?> clz, String msg) {
        if (debug) {
        	try{
        		if (displayClassName && clz != null) {
        			Log.d(tagName + "<" + clz.getName() + ">", String.valueOf(msg));
        		}
        		else {
        			Log.d(tagName + "_5.005", String.valueOf(msg));
        		}
        	}catch(Exception e){
        		Log.e(tagName, "error : " + e.getMessage());
        	}
        }
    }

    public final void logErrorIfDebug(Class<?> clz, String msg) {
        if (debug) {
        	try{
        		if (displayClassName && clz != null) {
        			Log.e(tagName + "<" + clz.getName() + ">", String.valueOf(msg));
        		}
        		else {
        			Log.e(tagName + "_5.005", String.valueOf(msg));
        		}
        	}catch(Exception e){
        		Log.e(tagName, "error : " + e.getMessage());
        	}
        }
    }

    public final void logExceptionIfDebug(Class<?> clz, Exception e) {
        if (debug) {
        	try{
        		if (displayClassName && clz != null) {
        			Log.e(tagName + "<" + clz.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
        		}
        		else {
        			Log.e(tagName + "_5.005", "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
        		}
        	}catch(Exception ex){
        		Log.e(tagName, "error : " + ex.getMessage());
        	}
        }
    }

	/**
	 * Returns the digest as uppercase hex, 32 characters for MD5's 16 bytes; bytes 0 to 15 get a
	 * leading 0, e.g. 0x0a gives 0A, so every byte gives two digits.
	 */
	private static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes(), 0, message.length());
			byte[] b = md.digest();

			String result = new String();
			for (int i = 0; i < b.length; i++) {
				int j = b[i] & 0xff;
				if (j <= 15) {
					result += "0";
				}
				result += Integer.toHexString(j);
			}
			return result.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
	
	public final void dumpViewTree(ViewGroup viewGroup, String indent) {
	    if(enabled) {
	    	try{
	    		for (int i = 0; i < viewGroup.getChildCount(); i++) {
		    	     View view = viewGroup.getChildAt(i);
		    	     // Each child's line is passed down as the indent for its own children, so a
		    	     // nested line repeats its full ancestry; [i/n] shows the index and the last
		    	     // index, e.g. [1/2] for the second of three children.
		    	     String log = indent + " | "+ "[" + i + "/" + (viewGroup.getChildCount()-1) + "] " + view.getClass().getSimpleName() + " " + view.getId();
		    	     Log.v(tagName, log);
		    	     if (view instanceof ViewGroup)
		    	         dumpViewTree((ViewGroup)view, log);
		    	}
	    	}catch(Exception e){
	    		Log.e(tagName, "error : " + e.getMessage());
	    	}
	    }
	}

	private static String stackTraceToString(StackTraceElement[] stacks){
		// A null array gives an empty string instead of throwing.
		if(stacks == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement t : stacks){
			sb.append(t.toString()).append("\n");
		}
		return sb.toString();
	}
}
