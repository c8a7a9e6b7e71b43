/*
 * Sends HTTP GET, form POST and multipart upload requests through a shared HttpClient and returns
 * the response body as decoded text. A single lazily created instance registers a connectivity
 * receiver, and that receiver's callbacks write the static isWifi and apnName fields. Every
 * request reads those fields in checkProxy to decide whether to route through a carrier proxy.
 * Each request method builds or reuses the request object, sets its URI, asks for gzip, applies
 * the proxy, executes, and passes the response to processResponse. processResponse rejects non-200
 * statuses and unzips gzip bodies, and checked exceptions escape unchanged through rethrow.
 */
package com.dorrevik.sharesdk.http;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.mime.MultipartEntity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dorrevik.sharesdk.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求类
 */
public class HttpWrapper {
	private static final String TAG = HttpWrapper.class.getSimpleName();
	private Context mContext;
	private static HttpWrapper wrapper;
	/**
	 * Static so that NetWorkStatusReceiver, a static nested class, can update it through the
	 * static setters; checkProxy and checkNeedProxy read it on every call.
	 */
	private static boolean isWifi = false;// 是否是WIFI联网
	private static String apnName = "";
	private BroadcastReceiver receiver;

	/**
	 * Synchronized so that concurrent first calls create only one instance and register the
	 * receiver only once; once the instance exists, the context passed to later calls is ignored.
	 */
	public static synchronized HttpWrapper getInstance(Context context) {

		if (wrapper == null) {
			wrapper = new HttpWrapper(context);
		}
		return wrapper;
	}

	/**
	 * @param context
	 *            事例化获取网络状态：WAP或WIFI
	 */
	private HttpWrapper(Context context) {
		// The application context is kept because the singleton and its receiver registration live
		// as long as the process, not as long as the caller's component.
		mContext = context.getApplicationContext();
		receiver = new NetWorkStatusReceiver();
		// Until the first connectivity broadcast arrives, isWifi stays false and apnName stays
		// empty, so no proxy is applied.
		mContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// A failed unregistration is only printed, so super.finalize still runs.
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finalize();
	}

	/**
	 * @param request
	 *            声明请求接受GZIP压缩的返回
	 */
	public void supportGzip(HttpRequest request) {

		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * @param response
	 * @return 判断返回的结果是否经GZIP压缩
	 */
	public boolean isGzipEncoded(HttpResponse response) {
		// Only the first Content-Encoding header is checked, and case is ignored; a response
		// without that header counts as not compressed.
		Header header = response.getFirstHeader("Content-Encoding");
		if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
			return true;
		}
		return false;

	}

	/**
	 * @return 判断是否需要代理
	 */
	public boolean checkNeedProxy() {
		// Matches the same APN names that checkProxy maps to a proxy host, but unlike checkProxy
		// it does not look at isWifi.
		return ApnNet.CMWAP.equals(apnName) || ApnNet.UNIWAP.equals(apnName)
				|| ApnNet.GWAP_3.equals(apnName)
				|| ApnNet.CTWAP.equals(apnName);

	}

	// 注意:此处当使用WAP网络时，CTWAP使用时的PROXY_HOST为 "10.0.0.200",UNIWAP使用时PROXY_HOST为
	// "10.0.0.172"。
	private static final String CTWAP_PROXY_SERVER = "10.0.0.200";
	private static final String UNIWAP_PROXY_SERVER = "10.0.0.172";

	/**
	 * @param request
	 *            网络代理处理
	 */
	public void checkProxy(HttpRequest request) {
		HttpHost proxy = null;
		// On Wi-Fi no proxy is set; on mobile, CMWAP, UNIWAP and GWAP_3 share one host and CTWAP
		// uses the other, both on port 80; any other APN name leaves the request's route
		// untouched.
		if (!isWifi) {
			if (ApnNet.CMWAP.equals(apnName) || ApnNet.UNIWAP.equals(apnName)
					|| ApnNet.GWAP_3.equals(apnName)) {
				proxy = new HttpHost(UNIWAP_PROXY_SERVER, 80);
			} else if (ApnNet.CTWAP.equals(apnName)) {
				proxy = new HttpHost(CTWAP_PROXY_SERVER, 80);
			}
			if (proxy != null) {
				HttpParams params = request.getParams();
				// The proxy goes into this request's own params, so it affects only this request
				// and not the shared client.
				ConnRouteParams.setDefaultProxy(params, proxy);
			}
		}

	}

	/**
	 * method 'post'
	 */
	public <T> T post(String url, Map<String, String> param,
			Class<T> handleClass) throws HttpResponseException, ParseException, IOException {
		// Passing null makes the full overload create a fresh HttpPost.
		return post(null, url, param, handleClass);
	}

	/**
	 * method 'get'
	 */
	public <T> T getJSON(String url, Map<String, String> param,
			Class<T> handleClass) throws HttpResponseException, ParseException, IOException {
		// Passing null makes the full overload create a fresh HttpGet.
		return getJSON(null, url, param, handleClass);
	}

	public <T> T getJSON(HttpGet httpGet, String url,
			Map<String, String> param, Class<T> handleClass) throws HttpResponseException, ParseException, IOException {
		try {
			if (param != null && !param.isEmpty()) {
				String paramStr = "";
				for (Map.Entry<String, String> entry : param.entrySet()) {
					String value = URLEncoder.encode(entry.getValue(), "UTF-8");
					paramStr += "&" + entry.getKey() + "=" + value;
				}
				if (url.indexOf("?") == -1) {
					// 没有查询串时，将第一个&换成?
					url += paramStr.replaceFirst("&", "?");
				} else {
					// 已有查询串时，直接追加参数
					url += paramStr;
				}
			}
			if (httpGet == null) {
				httpGet = new HttpGet();
			}
			// A malformed url makes URI.create throw IllegalArgumentException, which the outer
			// catch rethrows unchanged.
			httpGet.setURI(URI.create(url));
			supportGzip(httpGet);
			checkProxy(httpGet);
			try {
				HttpClient httpClient = HttpClientManager.getHttpClient();
				HttpResponse response = httpClient.execute(httpGet);
				return processResponse(response, handleClass);
			} catch (NullPointerException e) {
				throw new IOException(e.getMessage());
			}
		} catch (Throwable t) {
			// rethrow passes any Throwable through unchanged, checked or not, without wrapping it.
			throw rethrow(t);
		}
	}

	/**
	 * 以 HttpPost 方式提供Url地址和参数进行请求，并返回响应内容
	 * 
	 * @param url
	 * @param param
	 * @param handleClass
	 * @return T
	 */
	public <T> T post(HttpPost httpPost, String url,
			Map<String, String> param, Class<T> handleClass) throws HttpResponseException, ParseException, IOException {
		try {
			LogUtil.debug(TAG, "post url:" + url);
			LogUtil.debug(TAG, "post data:" + param);
			if (httpPost == null) {
				httpPost = new HttpPost();
			}
			httpPost.setURI(URI.create(url));
			// 判断是否使用GZIP对请求进行处理
			supportGzip(httpPost);
			// 判断是否需要代理操作
			checkProxy(httpPost);
			// Entries with null values are skipped. A null or empty map still sends an empty UTF-8
			// form body.
			List<NameValuePair> nv = new LinkedList<NameValuePair>();
			if (param != null && !param.isEmpty()) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					if (entry.getValue() != null) {
						nv.add(new BasicNameValuePair(entry.getKey(),
								entry.getValue()));
					}
				}
			}
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nv, "UTF-8"));
				HttpClient httpClient = HttpClientManager.getHttpClient();
				LogUtil.debug(TAG, "send request" + httpPost.getURI());
				HttpResponse response = httpClient.execute(httpPost);
				return processResponse(response, handleClass);

			} catch (UnsupportedEncodingException e) {

				// An unsupported charset is reported as ParseException rather than IOException.
				throw new ParseException(e.getMessage());
			} catch (NullPointerException e) {
				throw new IOException(e.getMessage());

			}
		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	/**
	 * @param <T>
	 * @param response
	 * @param handleClass
	 * @return 处理请求返回的信息
	 */
	@SuppressWarnings("unchecked")
	private <T> T processResponse(HttpResponse response, Class<T> handleClass) {
		try {
			// Only 200 counts as success. Any other status, including other 2xx codes, raises
			// HttpResponseException, after the body has been consumed so that the connection can
			// be reused.
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				// read to its end, so that the connection goes back to the pool
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new HttpResponseException(status);
			}
			HttpEntity entity = response.getEntity();
			// The charset comes from the response's Content-Type and falls back to UTF-8 when none
			// is given.
			String charset = EntityUtils.getContentCharSet(entity);
			if (TextUtils.isEmpty(charset)) {
				charset = HTTP.UTF_8;
			}
			String content;
			// A gzip body is decompressed by hand in chunks of 1024 characters; closing the reader
			// in the finally block also closes the entity stream, even if reading fails.
			if (isGzipEncoded(response)) {
				GZIPInputStream zis = new GZIPInputStream(entity.getContent());
				Reader reader = new InputStreamReader(zis, charset);
				StringBuffer sb = new StringBuffer();
				try {
					char[] buffer = new char[1024];
					int readLen = 0;
					while ((readLen = reader.read(buffer)) != -1) {
						sb.append(buffer, 0, readLen);
					}
				} finally {
					reader.close();
				}
				content = sb.toString();
				LogUtil.debug(TAG, "here = " + content);
			} else {
				content = EntityUtils.toString(entity, charset);
			}

			// Releases the entity after reading on both paths.
			entity.consumeContent();
			// An empty body returns null rather than an empty string.
			if (TextUtils.isEmpty(content)) {
				return null;
			}
			LogUtil.debug(TAG, "processResponse" + content);
			// The result is always the body text, so T must be assignable from String or the
			// caller gets a ClassCastException.
			return (T) content;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * @param <T>
	 * @param url
	 * @param param
	 * @param fileMap
	 * @param handleClass
	 * @return 上传文件
	 */
	public <T> T uploadFile(HttpPost httpPost, String url,
			Map<String, String> param, Map<String, File> fileMap,
			Class<T> handleClass) throws HttpResponseException, ParseException, IOException {
		try {
			LogUtil.debug(TAG, url);
			LogUtil.debug(TAG, "data :" + param);
			if (httpPost == null) {
				httpPost = new HttpPost();
			}
			httpPost.setURI(URI.create(url));
			// 判断是否使用GZIP对请求进行处理
			supportGzip(httpPost);
			// 判断是否需要代理操作
			checkProxy(httpPost);

			// Text parameters become UTF-8 StringBody parts and files become FileBody parts, each
			// named by its map key and added in map iteration order.
			Charset charset = Charset.forName(HTTP.UTF_8);
			MultipartEntity multipartEntity = new MultipartEntity();
			if (param != null && !param.isEmpty()) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					multipartEntity.addPart(
							entry.getKey(),
							new StringBody(entry.getValue(), charset));
				}
			}
			if (fileMap != null && !fileMap.isEmpty()) {
				for (Map.Entry<String, File> fileEntry : fileMap.entrySet()) {
					multipartEntity.addPart(fileEntry.getKey(),
							new FileBody(fileEntry.getValue()));
				}
			}
			// Any Exception thrown here, such as an IOException or ParseException from
			// processResponse, reaches the caller as an IOException that carries only the message.
			try {
				httpPost.setEntity(multipartEntity);

				HttpClient httpClient = HttpClientManager.getHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				return processResponse(response, handleClass);

			} catch (Exception ex) {

				throw new IOException(ex.getMessage());
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public boolean isWifi() {
		return isWifi;
	}

	/**
	 * Static so that the receiver can call it without an instance; the value applies to every
	 * request made afterwards.
	 */
	public static void setWifi(boolean isWifi) {
		HttpWrapper.isWifi = isWifi;
	}

	public String getApnName() {
		return apnName;
	}

	/**
	 * Static for the same reason as setWifi; an empty string means no mobile APN, so checkProxy
	 * installs no proxy.
	 */
	public static void setApnName(String apnName) {
		HttpWrapper.apnName = apnName;
	}

	// 抛出异常而不需在方法上声明受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the compiler does not require
		// checked exceptions to be declared. The method never returns, and its return type exists
		// only so that callers can write "throw rethrow(t)".
		throw (T) thrown;
	}

	/**
	 * No active network clears the APN and Wi-Fi flag, Wi-Fi sets the flag and clears the APN, and
	 * mobile stores the APN type from ApnUtil. Any other network type leaves the previous values
	 * in place.
	 */
	public static class NetWorkStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo == null) {
				setApnName("");
				setWifi(false);
			} else if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
				setApnName("");
				setWifi(true);

			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				setApnName(ApnUtil.getApnType(context));
				setWifi(false);
			}
		}

	}

}
