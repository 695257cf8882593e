/*
 * Loads the native libraries once, in a fixed order, when the class is first used, and keeps one
 * shared instance. If any of the five required libraries fails to load, the instance is null and
 * the error text is kept. Each of the four optional modules loads on its own, so a missing module
 * is only logged. Startup calls Initialize first and calls Resume only if Initialize returns true.
 */
package com.quadatra.jni;

import android.util.Log;

public class Native {
	static Native _singleton;
	static String _message = "";
	private final static String TAG = "LIBFM-SDK";
	static {
		try
		{
			System.loadLibrary( "FmLibUtil" );
			System.loadLibrary( "FmLibResults" );
			// load the core library 
			System.loadLibrary( "Fm" );
			System.loadLibrary( "FmLibCalibration" );
			System.loadLibrary( "FmLibAndroid" );
			// The instance is created before the optional modules load, and loadModule catches its
			// own errors, so only a failure among the five required libraries reaches the catch
			// below and clears it.
			_singleton = new Native();
			loadModule("FmLibSegmenter"); 
			loadModule("FmLibContext"); 
			loadModule("FmLibAltimeter"); 
			loadModule("FmLibAttitude"); 
		}
		catch( UnsatisfiedLinkError e )
		{
			// The error text is kept so getInstance can add it to its log line.
			_message = e.getMessage();
			_singleton = null;
		}
	}

	static void loadModule( String libname ) {
		try {
			System.loadLibrary( libname );
		} catch ( UnsatisfiedLinkError e ) {
			// The error is caught here, so one missing module never stops the modules after it
			// from loading.
			Log.e(TAG, "Cannot load library \"" + libname + "\"" );
		}
	}

	/**
	 * Get the single instance of the native a class
	 **/
	public static Native getInstance() {
		// Null means a required library failed to load, so callers must check the result before
		// calling Startup on it.
		if ( _singleton == null ) {
			Log.i(TAG, "No native app lib found. Assuming native daemon running. " + _message );
		}
		return _singleton;
	}
	
	/*****************************************
	 * INTERFACES 
	 *****************************************/

	private static Native _instance = null;
	
	public void Startup( String pathToExternalStorage, String socketPrefix ) {
		// If Initialize returns false, the failure is logged and Resume is never called.
		if ( !Initialize( pathToExternalStorage, socketPrefix ) ) {
			Log.e(TAG, "Failed to initialize FreeMotion(TM) Library fully" );
			return;
		}
		Resume();
	}

	public void Startup(String pathToExternalStorage) {
		// Uses "libfm" as the default socket prefix.
		Startup(pathToExternalStorage, "libfm");
	}

	
	/**
	 * Initialize the library. 
	 */
	private static native boolean Initialize ( String path, String socket_prefix );

	private static native boolean Resume();
}
