/*
 * Hosts one WebView that opens a fixed start page, or a remembered base URL, and learns who the
 * user is from the addresses it visits. Navigations go through the WebViewClient. It drops geo,
 * tel and mailto links. It saves the text after "Home/Main/" as the user name and the prefix
 * through "/iAVL" as the base URL in SharedPreferences. Then it reloads the link with a user query
 * parameter added. onPageFinished repeats that capture only for loads that did not pass through
 * shouldOverrideUrlLoading, which the two coordinate through a shared flag. At startup the screen
 * diagonal picks the orientation and a user-agent suffix.
 */
package com.evlavel.webview22;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlavel.OnlineAVL.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WebView22Activity extends Activity {
    
    WebView mWebView;
    String mUserName;
    String mUserURL;
    /**
     * Set by each intercepted navigation and cleared by the next onPageFinished, so that call
     * skips a URL already captured.
     */
    Boolean mShouldOverrideUrlLoadingCalled = false;
	private class HelloWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			
			// the user decides whether the page gets the location
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Grants only for the Allow button; the false last argument means the answer
					// is not retained, so the page can prompt again.
					callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
				}
			};
			new AlertDialog.Builder(WebView22Activity.this)
				.setMessage(origin + " wants to use your location.")
				.setPositiveButton("Allow", answer)
				.setNegativeButton("Deny", answer)
				.setCancelable(false)
				.show();
		}
		
	}

	private class HelloWebViewClient extends WebViewClient {

    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		mShouldOverrideUrlLoadingCalled = true;
    		if ((url != null)  &&
    		  (url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("mailto:")) 
    		  ) {
				// Returning true without loading means these schemes are consumed and nothing
				// opens them.
				return true;
			}
    		// the user name follows "Home/Main/" in the URL
    		String MAIN = "Home/Main/";
    		String IAVL = "/iAVL";
    		int n = url.indexOf(MAIN);
    		if ((n > 0) && ((n+2) < url.length())) {
    			mUserName = url.substring(n+MAIN.length());
    			Editor ed = settings.edit();
        		ed.putString(USER_KEY, mUserName);
        		ed.commit();
        		// keep the base URL up to and including "/iAVL"
        		n = url.indexOf(IAVL);
        		if (n > 0) {
        			mUserURL = url.substring(0, n+IAVL.length());
        			ed.putString(USER_URL, mUserURL);
        			ed.commit();
        		}
    		}
    		// The link is always reloaded with the user appended, and true stops the WebView from
    		// loading the original address itself.
    		view.loadUrl(addUserName(url));
    		return true;
        }
    	
        /**
         * Stores the user name and base URL of a finished page, unless the load
         * was already handled by shouldOverrideUrlLoading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        	if (mShouldOverrideUrlLoadingCalled) {
        		mShouldOverrideUrlLoadingCalled = false;
        		return;
        	}
    		if ((url != null) &&
    				(url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("mailto:")) ) {
				return;
			}
    		String MAIN = "Home/Main/";
    		String IAVL = "/iAVL";
    		int n = url.indexOf(MAIN);
    		if ((n > 0) && ((n+2) < url.length())) {
    			mUserName = url.substring(n+MAIN.length());
    			Editor ed = settings.edit();
        		ed.putString(USER_KEY, mUserName);
        		ed.commit();
        		// keep the base URL up to and including "/iAVL"
        		n = url.indexOf(IAVL);
        		if (n > 0) {
        			mUserURL = url.substring(0, n+IAVL.length());
        			ed.putString(USER_URL, mUserURL);
        			ed.commit();
        		}
    		}
        }
        
        /**
         * Reads the name from preferences rather than mUserName, and returns the url unchanged
         * when the name is null or empty or the query already has a "user" parameter in any case.
         * Otherwise it appends a UTF-8 form-encoded pair, e.g. "p?a=1" with name "a b" becomes
         * "p?a=1&user=a+b".
         */
        protected String addUserName(String url) {
    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		String username = settings.getString(USER_KEY, null);
    		if (username == null) {
    			return url;
    		} else if (username.length() == 0){
    			return url;
    		}
    		URI uri = null;
    		try {
    			uri = new URI(url);
    		} catch (URISyntaxException e) {
    		}
    		List<NameValuePair> list = URLEncodedUtils.parse(uri, "utf-8");
    		for (NameValuePair nv : list) {
    			if (nv.getName().equalsIgnoreCase("user"))
    				return url;
    		}
    		// A "?" at index 0 counts as absent, so "?" rather than "&" is appended.
    		if (url.indexOf("?") > 0) {
    			url = url + "&";
    		} else {
    			url = url + "?";
    		}
    		list = new LinkedList<NameValuePair>();
    		list.add(new BasicNameValuePair("user", username));
    		String formatted = URLEncodedUtils.format(list, "utf-8");
    		return url+formatted;
    	}
		
    }
	
	/**
	 * Preference file name and the keys under which the user name and base URL are stored.
	 */
	static final String PREFS_NAME = "Prefs";
	static final String USER_KEY = "user";
	static final String USER_URL = "url";
	/**
	 * Assigned in onCreate before any page loads; the client's capture code writes through it.
	 */
	SharedPreferences settings;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        String url = "https://avl.example/iavl/account/changeCountry.html"; 
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        mUserName = settings.getString(USER_KEY, null);
        mUserURL = settings.getString(USER_URL, null);
        
        mWebView.setWebViewClient(new HelloWebViewClient());
        mWebView.setWebChromeClient(new HelloWebChromeClient());
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // A saved base URL replaces the fixed start page, so returning users skip it.
        if ((mUserURL != null) && (mUserURL.length() >0)) {
        	url = mUserURL;
        }
        
        // screen diagonal in inches decides orientation and user agent suffix
        Display display = getWindowManager().getDefaultDisplay(); 
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Pixels divided by dots per inch give inches; e.g. 1080/420 ≈ 2.57 and 2340/420 ≈ 5.57
        // give a diagonal of about 6.14, below 6.7, so portrait.
        float scaledX = dm.widthPixels / dm.xdpi;
        float scaledY = dm.heightPixels / dm.ydpi;
        double screenInches = Math.sqrt( (scaledX*scaledX) + (scaledY*scaledY));

        String newUA;
        String defaultUA = mWebView.getSettings().getUserAgentString();
        if (screenInches >= 6.7 ) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	// The raw diagonal is appended as text, so the server can see both the orientation and
        	// the size.
        	newUA = defaultUA + " Landscape "+screenInches;
        } else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	newUA = defaultUA + " Portrait "+screenInches;
        }
        mWebView.getSettings().setUserAgentString(newUA);
        mWebView.loadUrl(url);
    }
    

}
