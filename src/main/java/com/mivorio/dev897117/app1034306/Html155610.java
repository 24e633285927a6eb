/*
 * Runs a screen that shows bundled HTML pages or a start URL from resources in a WebView, and
 * sends links with other schemes to other apps. onCreate configures the WebView and attaches a
 * chrome client and a URL client. The chrome client answers page geolocation prompts through the
 * runtime permission flow. The URL client decides which links stay inside the view and tracks
 * loading state for the refresh menu item. Activity and clients share reloadUrl, loading, resumed
 * and the pending geolocation callback, which the lifecycle and permission callbacks read and
 * reset.
 */
package com.mivorio.dev897117.app1034306;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html155610 extends com.mivorio.dev897117.app1034306.MivorioActivity {

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches to resume a pending geolocation prompt.
	 */
	private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * One helper is shared by every instance; shouldShowAds asks it with the key "none".
	 */
	private static final com.mivorio.dev897117.app1034306.MivorioActivity.AdPolicy activityHelper = 
			new com.mivorio.dev897117.app1034306.MivorioActivity.AdPolicy();
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(com.mivorio.dev897117.app1034306.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(com.mivorio.dev897117.app1034306.R.string.Html155610_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return activityHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(com.mivorio.dev897117.app1034306.R.layout.webview_main);
	}
    
	@Override
	public final void refreshAds() {
        // The superclass refresh runs first, then the banner is reloaded into the same container
        // that onCreate fills.
        super.refreshAds();
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev897117.app1034306.R.id.contentAdLayout));
	}
	
	/**
	 * Becomes null after the render process is gone, so every later use outside onCreate checks
	 * for null.
	 */
	WebView webView;
	
	MenuItem refreshItem;
	
	/**
	 * Last URL whose load started, other than about:blank. Refresh and the error dialog's Retry
	 * reload it, and connection errors are reported only for this URL.
	 */
	private String reloadUrl;
	
	/**
	 * True only between onResume and onPause; it gates the connection error dialog.
	 */
	private boolean resumed;
	
	int requestCode = -1;
	
	/**
	 * Written only by the WebResourceError overload of onReceivedError.
	 */
	private int errorCode = -1;
	
	/**
	 * When true, sms links are not handed to an app, and other non-web links go through the
	 * browser fallback branch in handleUrlLoading.
	 */
	private boolean useExternalBrowser = false;

	private boolean loading = false;

	/**
	 * When false, onCreate leaves geolocation off and every page prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Backslashes are treated as separators before splitting, so "/a\..\b" yields the segments "",
	 * "a", "..", "b" and is rejected. A URL with no path is also rejected.
	 */
	private static boolean isAssetPage(String url) {
		String path = Uri.parse(url).getPath();
		if(path == null) return false;
		for(String segment : path.replace('\\', '/').split("/")) {
			if("..".equals(segment)) return false;
		}
		return true;
	}
	
	/**
	 * Calls a public no-argument WebView method by name; a missing method or a failing call is
	 * ignored, and nothing happens when the view is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException  e) {
			}
		}
	}
	
	/**
	 * The item's action view is expanded while a page loads and collapsed otherwise; nothing
	 * happens before the options menu has been inflated.
	 */
	protected final void updateRefreshItem() {
		if(refreshItem != null) {
			if(loading) {
		        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			} else {
		        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(com.mivorio.dev897117.app1034306.R.string.Html155610_activity_title);
		
		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(com.mivorio.dev897117.app1034306.R.id.webView1);
		
		final WebChromeClient webChromeClient = new GeoWebChromeClient();
		
		webView.setWebChromeClient(webChromeClient);
		
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookies are set only from Lollipop on, the level
        // where these calls became available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		
		if(Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view its URL and MIME type; if none is found,
        // the URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app can view this content type, open it in the browser instead
                    ExternalIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });
		
		// The intent extra may be missing and return null; the check below treats null the same as
		// empty.
		String navigationPage = "";
		
        final Intent intent = getIntent();
		
        if(intent != null) {
        	navigationPage = intent.getStringExtra("com.mivorio.dev897117.app1034306.NAVIGATION_PAGE");
        }
		
		// Without a requested page, a recreated activity restores its saved WebView state, and a
		// fresh start loads the start URL from resources.
		if (navigationPage == null ||navigationPage.equals("")) {
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(com.mivorio.dev897117.app1034306.R.string.Html155610_webview_content));
			}
		} else {
			String urlToLoad = "file:///android_asset/Html155610" + navigationPage;
			// A page containing a ".." segment could leave the asset folder, so it falls back to
			// the start URL.
			if(isAssetPage(urlToLoad)) {
				webView.loadUrl(urlToLoad);
			} else {
				webView.loadUrl(getString(com.mivorio.dev897117.app1034306.R.string.Html155610_webview_content));
			}
		}
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev897117.app1034306.R.id.contentAdLayout));

	}
	
	final class GeoWebChromeClient extends WebChromeClient {
		
        /**
         * The quota is raised to twice the estimate; for example, an estimate of 5 MB grants 10
         * MB.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      
            // Set the new quota to be twice the estimated size of the database.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, 
				final GeolocationPermissions.Callback callback) {
			
			// With geolocation off, the origin is denied and the choice is not remembered.
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				// Both permissions must already be granted before the origin is allowed without
				// asking.
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Html155610.this, Manifest.permission.ACCESS_FINE_LOCATION) == 
						PackageManager.PERMISSION_GRANTED&&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html155610.this, 
								Manifest.permission.ACCESS_COARSE_LOCATION) == 
						PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are kept so the permission result or the dialog
					// buttons can answer the page later.
					geoCallback = callback;
					geoOrigin = origin;
	
					// When neither permission needs a rationale, the system request is made
					// directly; otherwise an explanation dialog is shown first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html155610.this,
							Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html155610.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html155610.this, locationPermissions, 1);
					} else {
						String message = getString(
								com.mivorio.dev897117.app1034306.R.string.location_permission_request);
			        	DialogInterface.OnClickListener onDialogOk = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK continues to the system request and Cancel denies the pending
								// origin.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html155610.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
							
						};
						
						// Dismissing the dialog with back or an outside touch denies the origin
						// too, so the page is always answered.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {
								geoCallback.invoke(geoOrigin, false, false);
							}

						};
	
			    		new android.support.v7.app.AlertDialog.Builder(Html155610.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, onDialogOk)
							.setNegativeButton(android.R.string.cancel, onDialogOk)
							.setOnCancelListener(onCancel)
							.create().show();
					}
				}
			}
		}
		
	}
	
	/**
	 * lastUrl keeps the most recent URL handled here, so a later about:blank navigation can be
	 * sent back to that target.
	 */
	final class UrlWebViewClient extends WebViewClient {
		
		String lastUrl = "";
		
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        /**
         * Any failure to start the activity shows the given message, unless the id is 0, and
         * returns false.
         */
        private boolean launchIntent(String action, Uri uri, int failedMessageId) {
        	lastUrl = uri.toString();
        	try {
        		Intent intent = new Intent(action, uri);
	            startActivity(intent);
        	} catch (Exception e) {
	            if(failedMessageId != 0) Toast.makeText(getApplicationContext(), 
	            		failedMessageId, 
	            		Toast.LENGTH_SHORT).show();
        		return false;
        	}
        	return true;
        }
        
        /**
         * The intent comes from ExternalIntents, with the link's scheme passed as its second
         * argument; a failure shows a generic no-app message.
         */
        private boolean openWithApp(Uri uri, String mapUrl) {
        	
        	lastUrl = uri.toString();
        	
        	try {
        		Intent intent = ExternalIntents.createIntent(uri, mapUrl);
	            startActivity(intent);
	            return true;
        	} catch(Exception ex) {
        		Toast.makeText(getApplicationContext(), 
        				com.mivorio.dev897117.app1034306.R.string.no_app_found_to_open_url, 
        				Toast.LENGTH_SHORT).show();
        		return false;
        	}
        }

		/**
		 * On API 24 and later the WebView calls this overload; both overloads end in
		 * handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			
			return handleUrlLoading(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A true result stops the WebView from loading the URL and false lets it load. The
		 * branches are checked in order: external schemes, then app schemes, then browser mode,
		 * then the two special URLs, then ordinary loading.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UriUtils.isExternalScheme(uri)) {
                // Whether or not an app opened the link, it is consumed and recorded as lastUrl.
                if (!ExternalIntents.tryOpenExternal(Html155610.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
				return true;
			}

        	// The phone number is taken from the link and rebuilt, and the dialer is opened; no
        	// call is placed directly.
        	if("tel".equals(scheme)) {
        		Uri telUri = IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432);
				this.launchIntent(Intent.ACTION_DIAL, telUri, 
        				com.mivorio.dev897117.app1034306.R.string.dialer_not_available);
				return true;
        	} else if(!useExternalBrowser && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        		this.openWithApp(IntentBuilder.buildUri(uri, 5432), scheme);
				return true;
        	} else if("mailto".equals(scheme)) {
        		Uri mailUri = IntentBuilder.buildUri(uri, 5418);
        		this.launchIntent(Intent.ACTION_VIEW, mailUri, 
        			com.mivorio.dev897117.app1034306.R.string.no_email_clients_configured);
				return true;
        	} else if("geo".equals(scheme)) {
        		Uri geoUri = IntentBuilder.buildUri(uri, 5418);
        		this.launchIntent(Intent.ACTION_VIEW, geoUri, 
        				com.mivorio.dev897117.app1034306.R.string.no_app_found_to_open_map_location);
				return true;
        	} else if("market".equals(scheme)) {
        		this.launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), 
        			com.mivorio.dev897117.app1034306.R.string.no_app_found_to_open_market_link);
				return true;
        	} else if("vnd.youtube".equals(scheme)) {
        		this.launchIntent(Intent.ACTION_VIEW, 
        			IntentBuilder.buildUri(uri, 5383), 
        			com.mivorio.dev897117.app1034306.R.string.no_app_found_to_open_url);
				return true;
        	} else if (useExternalBrowser) {
        		Uri fallbackUri = null;
        		String fallbackUrl = null;
	        	try {
	            	if(UriUtils.isWebUrl(uri)) {
	    				lastUrl = url;
	            		return false;
	            	}
	            	fallbackUri = IntentBuilder.toFallbackUri(uri);
	            	fallbackUrl = fallbackUri.toString();
	            	try {
	            		ExternalIntents.openInBrowser(view.getContext(), fallbackUrl);
	            	} catch(ActivityNotFoundException e) {
	            		Toast.makeText(getApplicationContext(), 
	            				com.mivorio.dev897117.app1034306.R.string.no_app_found_to_open_url, 
	            				Toast.LENGTH_SHORT).show();
	            	}
	            	lastUrl = fallbackUrl;
	            	return true;
	            } catch(Exception ex) {
	            	// handled by the error messages below
	            }
	            // Reached only when the conversion or the browser call threw; the message shows
	            // the most specific URL known at that point.
	            if(UriUtils.isWebUrl(uri)) {
	            	Toast.makeText(getApplicationContext(), 
	            			getString(com.mivorio.dev897117.app1034306.R.string.failed_to_open_url, 
	            					UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
	            } else if(fallbackUri != null) {
	            	Toast.makeText(getApplicationContext(), 
	            			getString(com.mivorio.dev897117.app1034306.R.string.failed_to_open_url, 
	            					UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
	            	lastUrl = fallbackUrl;
	            	return true;
	            } else {
	            	Toast.makeText(getApplicationContext(), 
	            			getString(com.mivorio.dev897117.app1034306.R.string.failed_to_open_url, 
	            					UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
	            }
	            lastUrl = url;
	        	return true;
        	} else if ("file:///android_asset/webkit/".equals(url)) {
        		// don't intercept!
        		return false;
        	} else if ("about:blank".equalsIgnoreCase(url)) {
        		Uri uri2 = Uri.parse(lastUrl);
        		boolean tryLaunchApp = false;
        		if(uri2 != null) {
        			String scheme2 = uri2.getScheme();
        			if("mivorio".equals(scheme2) ||
        					"tel".equals(scheme2) ||
        					"mailto".equals(scheme2) ||
        					"geo".equals(scheme2) ||
        					"market".equals(scheme2) ||
        					"vnd.youtube".equals(scheme2) ||
        					"sms".equals(scheme2) ||
        					"smsto".equals(scheme2)) {
        				tryLaunchApp = true;
        			}
        		}
        		if(tryLaunchApp) {
        			handleUrlLoading(view, uri2);
        		} else {
        			view.loadUrl(lastUrl);
        		}
        		return true;
        	} else {
				// Every other URL loads normally and becomes lastUrl.
				lastUrl = url;
            	return false;
	        }
	    }
        
        /**
         * Older error callback; it reports the failing URL without recording the code.
         */
        @Override 
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        	showConnectionError(webview, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
            }
        
        /**
         * Only a failure of reloadUrl, the page itself, is reported, so failed subresources are
         * ignored. The view is blanked, and the dialog appears only while the activity is in the
         * foreground and not finishing.
         */
        private void showConnectionError(final WebView webview, String url) {
        	if((reloadUrl != null) && reloadUrl.equals(url)) {
       			webview.loadUrl("about:blank");
        		if(resumed && (!isFinishing())) {
            		// Only show the dialog while the activity is in the foreground.
		            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html155610.this);
		            alert.setTitle("No Internet connection");
		            alert.setMessage("Please check your connection and try again.");
		            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// Retry reloads whatever reloadUrl holds when the button is pressed.
		                	if(reloadUrl != null) webview.loadUrl(reloadUrl);
		                }
		            });
		            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    // Canceled.
		                	dialog.dismiss();
		                }
		            });
		            alert.create().show();	        		
        		}
        	}
        }
        
        @Override
		public void onPageFinished(WebView webview, String url) {
			String urlWasLoading = url;

			// Clearing the flag before updateRefreshItem collapses the refresh item.
			loading = false;
			
			updateRefreshItem();
						
			// Cookies set during the page load are pushed to storage.
			CookieSyncManager.getInstance().sync();

        	if(urlWasLoading.equals("about:blank")) {
        		// After a blank page, the history is cleared so back navigation does not return to
        		// it.
        		webview.clearHistory();
        	}
		}
		
		@Override 
		public void onPageStarted(final WebView webview, String url, Bitmap favicon) 
		{
            // about:blank is skipped so refresh and Retry keep pointing at the real page.
            if(!url.equals("about:blank")) reloadUrl = url;

			loading = true;
			
			updateRefreshItem();
		}
		
		/**
		 * The dead view is destroyed and dropped; returning true tells the system the app handled
		 * the crash and should keep running.
		 */
		@Override
		public boolean onRenderProcessGone(WebView webView1, RenderProcessGoneDetail detail) {
			if(webView != null) { 
				webView.destroy();
				webView = null;
			}
			return true;
		}				   
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(com.mivorio.dev897117.app1034306.R.menu.webview_options_menu, menu);
		
		// Kept for updateRefreshItem; a load already running when the menu is built is shown
		// straight away.
		this.refreshItem = menu.findItem(com.mivorio.dev897117.app1034306.R.id.refresh);
		
		if(loading) updateRefreshItem();
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and only falls to the activity when there
        // is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		case com.mivorio.dev897117.app1034306.R.id.refresh:
    			if(webView != null) {
    				// Prefers the last started URL, so a blanked error page reloads the page that
    				// failed.
    				if(reloadUrl != null)
    					webView.loadUrl(reloadUrl);
    				else
    					webView.reload();
    			}
    			return true;
    	}
    	return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// The WebView is paused and cookie syncing stops while the activity is not in the
		// foreground.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}
    
	/**
	 * Pending page callback and origin, set while a permission request or dialog is open and
	 * cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	
	private String geoOrigin = null;
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending prompt is handled here; every other result goes to the
		// superclass.
		if((requestCode == 1)&&(geoCallback != null)&&(geoOrigin != null)) {
			boolean granted = false;
     	    	// Permission is granted only when results exist and every one is granted; for
     	    	// example, GRANTED and DENIED gives false, and an empty array gives false.
     	    	if(grantResults.length > 0) {
                for (int permissionGranted : grantResults) {
                    if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    granted = true;
                }
           }
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause by resuming the WebView and cookie syncing before dialogs are allowed
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		// Saves the WebView's navigation state, which onCreate restores when no page is requested.
		if(webView != null) webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	   
	@Override
	public void onStop() {
	   super.onStop();
	}
	
}
