/*
 * Shows a full-screen web page over the parent layout and later removes it. showWebView inflates a
 * layout holding a WebView, a progress bar and a close button, configures the WebView, routes its
 * link clicks and attaches the view as the parent's topmost child. webViewDestroy detaches and
 * destroys that view again. It is reached from a release on the close button, from a "sceneto:"
 * link, or by a direct call. The WebView reference is null whenever the page is closed, so goBack
 * and the timer methods expect the page to be open.
 */
package com.sytetro.mtlib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sytetro.mtlib.DeviceInfo;
import com.sytetro.mtlib.GLRenderer;
import com.sytetro.mtlib.HttpUtil;
import com.sytetro.mtlib.MainActivity;
import com.sytetro.mtlib.debug.DLog;

import java.util.HashMap;
import java.util.Map;

import jp.ne.cybenex.t7s.R;

public class WebViewWrapper {
	/**
	 * Holds a value only between showWebView and webViewDestroy; isEnable reports exactly that.
	 */
	private WebView _webView;
	/**
	 * Keeps a second view from being attached, and keeps a closed view from being removed twice.
	 */
	private boolean _isOpen = false;
	private boolean _forceclose = false;

	/**
	 * webView 切断
	 * @param parentLayout parent layout
	 */
	public void webViewDestroy( final FrameLayout parentLayout )
	{
		// A second close, such as a button release after a scene link already closed the page,
		// does nothing.
		if( !_isOpen )
		{
			return;
		}

		DLog.d("close webview");


		// Removes by the index saved in showWebView, so the parent's earlier children must not
		// change position while the page is open.
		parentLayout.removeViewAt( _idx_webview );



		// Clearing the reference after destroy is what makes isEnable return false.
		_webView.destroy();
		_webView = null;

		_isOpen = false;

		MainActivity.webViewSetDisable(true);
	}

	/**
	 * Set on every showWebView call, including one that is ignored because a page is already open.
	 */
	private String _latestUrl;
	public String getLatestUrl() { return _latestUrl; }

	public void goBack(){
		if(_webView.canGoBack()){
			_webView.goBack();
		}
	}

	public boolean isOpen() { return _isOpen; }

	public void setforceclose(boolean value) { _forceclose = value; }
	public boolean isForceclose() { return _forceclose; }

	public boolean isEnable()
	{
		return _webView!= null;
	}

	/**
	 * Equals the parent's child count at attach time, so the inflated view sits above all existing
	 * children.
	 */
	private int _idx_webview;
	/**
	 * @param activityContext 	context
	 * @param parentLayout 		parent layout
	 * @param url  				url
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void showWebView( final Context activityContext, final FrameLayout parentLayout, String url )
	{
		DLog.d("webview : [%s]", url);
		_latestUrl = url;

		// While a page is open the request is ignored; only _latestUrl changes.
		if( _isOpen )
		{
			return;
		}

		LayoutInflater inflater = ((Activity)activityContext).getLayoutInflater();
		View view = inflater.inflate(R.layout.webviewfull, null);


		// Insets the page by the renderer's screen offsets: X on the left and right, Y on the top
		// and bottom.
		view.setPadding(GLRenderer.getScreenOffsetX(), GLRenderer.getScreenOffsetY(), GLRenderer.getScreenOffsetX(), GLRenderer.getScreenOffsetY());


		{// Cookie設定
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			if( url != null )
			{
				String[] params = url.split("\\?");
				if( params.length > 1 )
				{
					cookieManager.setCookie(params[0], params[1]);
				}
			}
		}

		final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBar1);
		final Button btn = (Button)view.findViewById(R.id.button1);

		// Swaps the button image when pressed; a release inside the button closes the page, and a
		// release outside restores the normal image.
		btn.setOnTouchListener(
			new View.OnTouchListener() {
			@Override     
			public boolean onTouch(View v, MotionEvent ev) {
				float x = ev.getX();
				float y = ev.getY();

				switch( ev.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
					{
						btn.setBackgroundDrawable( ((Activity)activityContext).getResources().getDrawable(R.drawable.button_close_push) );
					}
					break;

					case MotionEvent.ACTION_UP:
					{
						// Coordinates are relative to the button, so a finger lifted past its
						// edges counts as a cancelled press.
						if( x < 0 || y < 0 || x > btn.getWidth() || y > btn.getHeight() )
						{
							btn.setBackgroundDrawable( ((Activity)activityContext).getResources().getDrawable(R.drawable.button_close) );
						}
						else
						{
							webViewDestroy(parentLayout);
						}
					}
					break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					{
						btn.setBackgroundDrawable( ((Activity)activityContext).getResources().getDrawable(R.drawable.button_close) );
					}
				}

				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
			}
		);


		// ----------- WebView (START)
		_webView = ((WebView)view.findViewById(R.id.webView1));
		// setup
		{
			// A tiny initial scale, together with the wide viewport and overview mode below, lets
			// the page start fitted to the view's width.
			_webView.setInitialScale(1);

			// javascript
			{
				WebSettings settings = _webView.getSettings();
				settings.setJavaScriptEnabled(true);  
				// Every page is loaded from the network and never from the cache.
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE );
			}
		}

		// ズーム無効化
		_webView.getSettings().setBuiltInZoomControls(false);
		_webView.getSettings().setSupportZoom(false);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setLoadWithOverviewMode(true);


        // Requests carry the app's own user agent string instead of the WebView default.
        _webView.getSettings().setUserAgentString( DeviceInfo.getUserAgent() );

		_webView.setWebViewClient(
				new WebViewClient()
				{

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {//如何处理重定向请求
						DLog.d("will load url : [%s]", url);
						// webto:///xxxxx
						if( url.startsWith("webto") )
						{
							url = url.replaceFirst("webto://","http://");

							DLog.d("外部ブラウザ起動 : [%s]", url);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
							
							
							activityContext.startActivity(i);
							return true;
						}
						// This exact address is replaced by a fixed external page, which also
						// opens outside the app.
						if ( url.equals("contents://top") ) {
							url = "http://www.google.com/";
							DLog.d("外部ブラウザ起動 : [%s]", url);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
							activityContext.startActivity(i);
							return true;
						}
						else if( url.startsWith("sceneto:") )
						{
							DLog.d("アプリ内画面遷移");
							
							// Native code receives the whole "sceneto:" URL, and then the page is
							// closed.
							nativeMoveScene( url );

							webViewDestroy( parentLayout );

							return true;
						}
						else
						{
							// Any other URL loads in place; the progress bar stays visible until
							// onPageFinished hides it.
							pb.setVisibility(View.VISIBLE);
							return super.shouldOverrideUrlLoading(view, url);
						}
					}

					@Override
					public void onPageFinished(WebView view, String url)//页面加载完毕
					{
						DLog.d("onPageFinished");

						pb.setVisibility(View.GONE);
						view.requestFocus(View.FOCUS_DOWN);
					}
		
					@Override
					public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
							String host, String realm) {
						// HttpUtil's basic credentials are sent only to this one host; every other
						// host gets the default handling.
						if( host.equals("api.service.example") )
						{
							String u = HttpUtil.getBasicUser();
							String p = HttpUtil.getBasicPass();
							handler.proceed(u, p);
						}
						else
						{
							super.onReceivedHttpAuthRequest(view, handler, host, realm);
						}
					}

		});

        // indexOf > 0 needs the marker after the first character, which holds for any full URL;
        // these URLs also send the device id in a custom header.
        if( url.indexOf("invite/result")>0 || url.indexOf("invite/main")>0 || url.indexOf("newsstatus")>0)
        {
			// Runs before getDeviceId_2 reads the id.
			MainActivity.setDeviceIdFromNative();
            String deviceId = MainActivity.getDeviceId_2();
            // 招待・お知らせURLの場合に限り、device_idもヘッダにつける
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("X-Device-X", deviceId);
            _webView.loadUrl(url, extraHeaders);
        }
        else
        {
			_webView.loadUrl(url);
        }

		// ---------------- WebView (END)

		_idx_webview = parentLayout.getChildCount(); 
		// The index is kept so that webViewDestroy can remove this same child.
		parentLayout.addView(view,_idx_webview);

		// Set only once setup has finished, so an exception earlier leaves the wrapper marked
		// closed.
		_isOpen = true;

		MainActivity.webViewSetDisable(false);

		DLog.d("showWebView END");
	}


	/**
	 * Implemented in native code.
	 */
	public native void nativeMoveScene( String url );

	public void pauseTimers()
	{
		// pauseTimers and resumeTimers act on every WebView in the process, not just this one.
		_webView.pauseTimers();
	}
	public void resumeTimers()
	{
		_webView.resumeTimers();
	}
}
