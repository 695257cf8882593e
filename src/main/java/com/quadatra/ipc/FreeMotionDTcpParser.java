/*
 * Performs one command exchange with the request server. run() connects to SOCKNAME in the
 * abstract namespace, writes the request as one line, reads one reply line, and splits it into a
 * success flag, a responding method and result data. SOCKNAME is static, so setSockPrefix
 * redirects every instance run afterwards. If the connection or the read fails, the fields keep
 * their defaults: wasSuccessful() is false and get_responseData() may return null.
 */
package com.quadatra.ipc;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class FreeMotionDTcpParser implements Runnable {

	private static final String TAG = "LIBFM-SDK";
	private static String SOCKNAME = "fm.request.srv";
	private String _request = null;
	private String _responseTo = null;
	private String _responseStr = null;
	private String _responseData = null;
	private boolean _wasSuccessful = false;
	
	/**
	 * run() sends this as "request: <text>", so it must be set before run().
	 */
	void setRequestTypeName( String aRequestStr ) {
		_request = "request: " + aRequestStr;
	}
	
	public static void setSockPrefix(String sockPrefixName) {
		SOCKNAME = sockPrefixName + ".request.srv";
	}

	@Override
	public void run() {
		
		LocalSocket freeMotionDControlSocket = new LocalSocket();
		
		try {
			// Connect to the request server
			freeMotionDControlSocket.connect(new LocalSocketAddress(SOCKNAME, LocalSocketAddress.Namespace.ABSTRACT));
		} catch (Exception e) {
			Log.e(TAG, "Unable to connect to server at name " + SOCKNAME);
			Log.e(TAG, e.toString());
			try {
				freeMotionDControlSocket.close();
			} catch (IOException c) {
			}
			return;
		}

		try {
			PrintWriter out = new PrintWriter(freeMotionDControlSocket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(freeMotionDControlSocket.getInputStream()));
		
			Log.i(TAG, "Sending request " + _request);
	        out.println(_request);
	        
            String response = in.readLine();
            
			if(response!=null) {
				// Split on single spaces, so the first token is the status word with its colon.
				String[] responseTokens = response.split(" ");
				_responseStr = response;
				
				// TODO this is assuming that there's only one arg to each method.
				if(responseTokens[0].equals("success:")) {
					// "success: 7" gives data "7", and "success: version 7" gives responseTo
					// "version" and data "7". Tokens after the third are dropped, and a bare
					// "success:" gives data "".
					_wasSuccessful  = true;
					if (responseTokens.length > 2) {
						this._responseTo = responseTokens[1];	// Method
						this._responseData = responseTokens[2];// Result
					}
					else {
						this._responseData = responseTokens.length > 1 ? responseTokens[1] : ""; // Result
					}
				} else if (responseTokens[0].equals("sensors:")) {
					_wasSuccessful  = true;
					this._responseTo = "sensors";
					this._responseData = _responseStr.replace("sensors: ", "").replace("\\\"", "\\#").replace("\"", "").replace("\\n", "").replace("\\#", "\"");
				} else if (_responseStr.contains("[{\"DATA\":")) { // Data recorder signature...
					_wasSuccessful  = true;
					this._responseTo = "datastore"; // Result
					this._responseData = _responseStr;
				} else {
					_wasSuccessful = false;
					Log.e(TAG, "Cannot parse response: " + response);
				}
			} else {
				// A null line means the server closed the connection without replying.
				Log.e(TAG, "Got null response from request");
				_wasSuccessful  = false;
				_responseData = "";
			}
			// cleanup
			out.close();
			in.close();
			freeMotionDControlSocket.close();
		} catch (IOException e) {
				Log.i(TAG, "I/O Exception " + e.toString());
		} finally {
			try {
				freeMotionDControlSocket.close();
			} catch (IOException e) {
			}
		}
	}
	
	public String get_responseTo() {
		return _responseTo;
	}

	public String get_responseStr() {
		return _responseStr;
	}

	public String get_responseData() {
		return _responseData;
	}
	
	public boolean wasSuccessful() {
		return _wasSuccessful;
	}

}
