/*
 * Static wrappers around android.util.Log at the verbose, debug, info, warn and error levels, each
 * with an optional tag and throwable; calls without a tag use the shared TAG. Every method,
 * including the native heap report, is gated by the compile-time debug constant, which is false,
 * so none of them writes anything.
 */
package com.fenvino.printer;

import android.os.Debug;
import android.util.Log;

public class Logger {
	/**
	 * Because this is a static final false, the guarded Log calls are dead code. Arguments are
	 * still evaluated by callers before the call, so any side effect in an argument still happens.
	 */
	private static final boolean debug = false;
	private static final String TAG = "Octopus";
	
    public final static void v(String message) {
    	if(debug) Log.v(TAG, message);
    }
    public final static void v(String tag, String message) {
    	if(debug) Log.v(tag, message);
    }
    public final static void v(String message, Throwable e) {
    	if(debug) Log.v(TAG, message, e);
    }
    public final static void v(String tag, String message, Throwable e) {
    	if(debug) Log.v(tag, message, e);
    }
       
    
    public final static void d(String message) {
    	if(debug) Log.d(TAG, message);
    }
    public final static void d(String tag, String message) {
    	if(debug) Log.d(tag, message);
    }
    public final static void d(String message, Throwable e) {
    	if(debug) Log.d(TAG, message, e);
    }
    public final static void d(String tag, String message, Throwable e) {
    	if(debug) Log.d(tag, message, e);
    }
    
    
    public final static void i(String message) {
    	if(debug) Log.i(TAG, message);
    }
    public final static void i(String tag, String message) {
    	if(debug) Log.i(tag, message);
    }
    public final static void i(String message, Throwable e) {
    	if(debug) Log.i(TAG, message, e);
    }
    public final static void i(String tag, String message, Throwable e) {
    	if(debug) Log.i(tag, message, e);
    }
    
    
    public final static void w(String message) {
    	if(debug) Log.w(TAG, message);
    }
    public final static void w(String tag, String message) {
    	if(debug) Log.w(tag, message);
    }
    public final static void w(String message, Throwable e) {
    	if(debug) Log.w(TAG, message, e);
    }
    public final static void w(String tag, String message, Throwable e) {
    	if(debug) Log.w(tag, message, e);
    }
    
    
    public final static void e(String message) {
    	if(debug) Log.e(TAG, message);
    }
    public final static void e(String tag, String message) {
    	if(debug) Log.e(tag, message);
    }
    public final static void e(String message, Throwable e) {
    	if(debug) Log.e(TAG, message, e);
    }
    public final static void e(String tag, String message, Throwable e) {
    	if(debug) Log.e(tag, message, e);
    }
    
    
    
    /**
     * Same report as heap(String), under the shared tag.
     */
    public final static void heap() {
    	heap(TAG);
    }
    
    public final static void heap(String tag) {
    	if(debug) {
    		long allocated = Debug.getNativeHeapAllocatedSize();
	        long free = Debug.getNativeHeapFreeSize();
	        // Total native heap is allocated plus free bytes; for example 6,000,000 allocated and
	        // 2,000,000 free logs a heap of 8,000,000.
	        long nativeSize = allocated + free;
	        Log.i(tag,"Heap: " + nativeSize + " allocated: " + allocated + " free: " + free);	
    	}   	
    }
}
