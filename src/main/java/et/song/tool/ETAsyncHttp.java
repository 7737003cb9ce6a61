/*
 * Shares one lazily created AsyncHttpClient and forwards each GET to it with the caller's handler,
 * optionally with query parameters.
 */
package et.song.tool;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 异步网络还是实用封装
 */
public final class ETAsyncHttp {

	/**
	 * Created on the first getInstance call and reused afterwards, so the timeout is set once.
	 */
	private static AsyncHttpClient mClient;

	public static AsyncHttpClient getInstance()
	{
		if (mClient == null)
		{
			mClient = new AsyncHttpClient();
			// Timeout in milliseconds, 10 seconds.
			mClient.setTimeout(10000);
		}
		return mClient;
	}

	/**
	 * 设置请求回调接口，请求完成后的操作
	 */
	public static void get(String urlString, AsyncHttpResponseHandler responseHandler)
	{
		getInstance().get(urlString, responseHandler);
	}

	/**
	 * 设置请求参数和请求回调接口，请求完成后的操作
	 */
	public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		getInstance().get(urlString, params, responseHandler);
	}

	/**
	 * The handler-typed overloads all end in the same client get; which one is chosen follows the
	 * handler's static type.
	 */
	public static void get(String urlString, JsonHttpResponseHandler responseHandler)
	{
		getInstance().get(urlString, responseHandler);
	}

	public static void get(String urlString, RequestParams params, JsonHttpResponseHandler responseHandler)
	{
		getInstance().get(urlString, params, responseHandler);
	}

	public static void get(String urlString, BinaryHttpResponseHandler responseHandler)
	{
		getInstance().get(urlString, responseHandler);
	}

}
