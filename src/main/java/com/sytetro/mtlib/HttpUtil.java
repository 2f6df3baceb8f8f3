/*
 * Sends blocking HTTP GET and form POST requests and returns the response body as bytes, or null
 * on any failure. Both paths first check for an active network. They then share one lazily created
 * client with 30 second timeouts, which keeps its cookies across calls. A single handler returns
 * the body only for status 200 and inflates it by hand when the entity reports gzip. Requests
 * under the API prefix also get basic-auth credentials for that host.
 */
package com.sytetro.mtlib;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sytetro.mtlib.debug.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * Created on the first request and reused afterwards; dumpCookie reads it, so dumpCookie must
	 * run after setupHttpClient.
	 */
	static private DefaultHttpClient _client = null;
	
	static public void initialize() {
		/* DNSのキャッシュを強制的に無効化する.
		 */
		System.setProperty("networkaddress.cache.ttl", "0");
	}
	
	static private void setupHttpClient(String strUrl) {
		if (null == _client) {
			_client = new DefaultHttpClient();
			
			_client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
			_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000);
		}
			
		// Credentials are set again on every matching request, scoped to that URL's host on any
		// port; other URLs leave the provider as it was.
		if (strUrl.startsWith("http://api.game.example/")) {
			String userName = getBasicUser();
			String password = getBasicPass();
			Credentials cred = new UsernamePasswordCredentials(userName, password);
			AuthScope scope = new AuthScope(Uri.parse(strUrl).getHost(), AuthScope.ANY_PORT);
			_client.getCredentialsProvider().setCredentials(scope, cred);
		}
	}
	
	/**
	 * Shared by both request methods; it keeps no state between responses.
	 */
	static private final ResponseHandler<byte[]> _responseHandler = new ResponseHandler<byte[]>() {
		@Override
		public byte[] handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			int statusCode = response.getStatusLine().getStatusCode();
			
			switch (statusCode) {
			case HttpStatus.SC_OK:
				DLog.d("HttpStatus.SC_OK");
				// Because the requests advertise gzip, a gzip-encoded body is inflated here in
				// 1024-byte blocks. The stream is closed in finally even if reading fails.
				if (isGZipHttpResponse(response)) {
					InputStream istream = null;
					try {
						istream = new GZIPInputStream(response.getEntity().getContent());
						ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int readLen = 0;
						while (-1 != (readLen = istream.read(buffer, 0, buffer.length))) {
							byteOutputStream.write(buffer, 0, readLen);
						}
						
						return byteOutputStream.toByteArray();
					} finally {
						if (null != istream) {
							istream.close();
						}
					}
				}
				
				return EntityUtils.toByteArray(response.getEntity());
			// Every status other than 200 is only logged and falls through to return null, the
			// same result as a network error.
			case HttpStatus.SC_NOT_FOUND:
				DLog.e("HttpStatus.SC_NOT_FOUND");
				break;
			case HttpStatus.SC_REQUEST_TIMEOUT:
				DLog.e("HttpStatus.SC_REQUEST_TIMEOUT");
				break;
			default:
				DLog.e("statusCode:%d", statusCode);
			}
			
			return null;
		}
	};
	
	static public byte[] connectGet(String strUrl) {
		if (!isConnected()) {return null;}
		
		DLog.d("connectGet:[%s]", strUrl);
		
		setupHttpClient(strUrl);
		
		try {
			HttpGet request = new HttpGet(strUrl);
			request.setHeader(HTTP.USER_AGENT, DeviceInfo.getUserAgent());
			request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
			request.setHeader("Accept-Encoding", "gzip, deflate");
			// Exceptions from execute, timeouts among them as IOException, are logged and turned
			// into a null result.
			return _client.execute(request, _responseHandler);
		} catch (ClientProtocolException e) {
			DLog.d("[%s]", e.getMessage());
		} catch (IOException e) {
			DLog.d("[%s]", e.getMessage());
		}
		
		return null;
	}

	static public byte[] connectPost(String url, String params) {
		if (!isConnected()) {return null;}
		
		DLog.d("connectPost: url:[%s] param:[%s]", url, params);
		
		setupHttpClient(url);
		
		dumpCookie();
		
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = parseParam(params);
			
			post.setHeader(HTTP.USER_AGENT, DeviceInfo.getUserAgent());
			post.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded");
			post.setHeader("Accept-Encoding", "gzip, deflate");
			post.setHeader("Accept", "application/json");
			post.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);

			// Keys and values are form-encoded as UTF-8 when the body is built.
			HttpEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
			post.setEntity(entity);
			byte[] result = _client.execute(post, _responseHandler);
			
			DLog.d("result");
			
			return result;
		} catch (ClientProtocolException e) {
			DLog.d("[%s]", e.getMessage());
		} catch (IOException e) {
			DLog.d("[%s]", e.getMessage());
		}

		return null;
	}
	
	static public String getBasicUser() {
		// Basic認証のためのユーザーとパスワードを、IDとして設定します.
		String userName = "BASIC_AUTH_USER";
		return userName;
	}
	
	static public String getBasicPass() {
		// Basic認証のためのユーザーとパスワードを、IDとして設定します.
		String password = "BASIC_AUTH_PASSWORD";
		return password;
	}
	
	/**
	 * Splits key=value pairs separated by '&'. For "a=1&b=2" it finds '=' at 1 (key a), '&' at 3
	 * (value 1), '=' at 5 (key b) and no further '&' (value 2). A value may contain '=', since
	 * only '&' ends it, and an empty string gives no pairs.
	 */
	static private List<NameValuePair> parseParam(String src) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		int startIndex = 0;
		int endIndex = src.indexOf("=");
		while (-1 != endIndex) {
			String key = src.substring(startIndex, endIndex);
			startIndex = endIndex + 1;
			endIndex = src.indexOf("&", startIndex);
			
			String value = null;
			if (-1 == endIndex) {
				value = src.substring(startIndex);
			} else {
				value = src.substring(startIndex, endIndex);
				startIndex = endIndex + 1;
				endIndex = src.indexOf("=", startIndex);
			}
			
			// Removes stray ampersands from the key: in "a=1&&b=2" the second key is read as "&b"
			// and becomes "b".
			key = key.replace("&", "");
			DLog.d("connectPost key:[%s], value:[%s]", key, value);
			pairs.add(new BasicNameValuePair(key, value));
		}
		
		return pairs;
	}
	
	static private boolean isGZipHttpResponse(HttpResponse response) {
		boolean result = false;
		Header contentEncoding = response.getEntity().getContentEncoding();
		if (null != contentEncoding) {
			String encoding = contentEncoding.getValue();
			if (!TextUtils.isEmpty(encoding)) {
				// Any header value that contains gzip counts, including a list of several
				// encodings.
				if (encoding.contains("gzip")) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unused")
	static private void dumpResponse(String url, byte[] response) {
		DLog.d("URL:%s", url);
		if (null != response) {
			String str = new String(response);
			
			final int lineLength = 80;
			// Logs the body in 80-character chunks, then logs the remainder if there is one.
			while (str.length() > lineLength) {
				String line = str.substring(0, lineLength);
				DLog.d("%s", line);
				str = str.substring(lineLength);
			}
			
			if (0 < str.length()) {
				DLog.d("%s", str);
			}
		} else {
			DLog.w("response is null");
		}
	}
	
	static private void dumpCookie() {
		CookieStore cstore = _client.getCookieStore();
		List<Cookie> cookies = cstore.getCookies();
		for (Cookie cookie: cookies) {
			DLog.d("Cookie : name[%s] value[%s] domain[%s]", cookie.getName(), cookie.getValue(), cookie.getDomain());
		}
	}
	
	static private boolean isConnected() {
		ConnectivityManager connectManager
		 = (ConnectivityManager)MainActivity.getAppContext().getSystemService(MainActivity.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
		// When there is no active network the result is false rather than an exception.
		return null == netInfo ? false : netInfo.isConnected();
	}
}
