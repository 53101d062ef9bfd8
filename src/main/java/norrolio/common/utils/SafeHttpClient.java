/*
 * Wraps an Apache default HTTP client that uses one timeout for both connecting and socket reads
 * and sends the device user agent, and delegates every request to it. Each execute overload first
 * checks the connectivity monitor and the stored timeout. It throws before any network call if the
 * device is roaming or the timeout is not positive. Overloads that return a raw response log an
 * error for status 404 and then return the response unchanged. The remaining methods expose the
 * wrapped client's connection manager, cookie store and parameters.
 */
package norrolio.common.utils;

import com.dalrodex.utils.IHttpClient;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.RoamingException;

import java.io.IOException;

import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/*
 * Will not allow to execute request if in roaming mode or with a
 * non-positive timeout.
 */
public class SafeHttpClient implements IHttpClient {
	private final DefaultHttpClient mClient;
	private final IConnectivityMonitor mMon;
	private final IUserAgentProvider mUserAgentProvider;
	/**
	 * Read only by the pre-request check; the wrapped client uses its own copy, stored in the
	 * params built in the constructor.
	 */
	private int mTimeout;

	public SafeHttpClient(IConnectivityMonitor mon,
			IUserAgentProvider userAgentProvider, int timeout) {
		this.mTimeout = timeout;
		this.mMon = mon;

		// Get user agent from device and put inside all requests:
		this.mUserAgentProvider = userAgentProvider;
		// The user agent is fetched once, so later changes from the provider do not reach this
		// client.
		String userAgent = mUserAgentProvider.getUserAgent();
		Ln.v("Got user agent from device: %s", userAgent);

		BasicHttpParams params = new BasicHttpParams();
		// The same value, in milliseconds, bounds both connection setup and waiting for data.
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);

		mClient = new DefaultHttpClient(params);
		// "http.useragent" is the parameter the Apache client reads for the User-Agent header, so
		// every request carries it.
		mClient.getParams().setParameter("http.useragent", userAgent);
	}

	/**
	 * Roaming is checked first, so a roaming device with a zero timeout gets RoamingException
	 * rather than the plain IOException.
	 */
	private void failIfRoamingOrTimeout() throws IOException {
		if (mMon.isRoaming()) {
			throw new RoamingException(
					"Cannot execute request while in roaming mode");
		}
		if (mTimeout <= 0) {
			throw new IOException(
					"Executing a request with timeout = 0 always times out");
		}
	}

	/**
	 * Only 404 is logged; other error codes and a null response pass through untouched.
	 */
	private HttpResponse verifyResponse(HttpResponse response, String url) {
		if (response != null) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 404) {
				Ln.e("Page not found (404) for url %s", url);
			}
		}
		return response;
	}

	/**
	 * Handler overloads skip the 404 log because the wrapped client passes the response straight
	 * to the handler.
	 */
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(target, request, responseHandler);
	}

	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(target, request, responseHandler, context);
	}

	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(request, responseHandler);
	}

	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(request, responseHandler, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		HttpResponse res = mClient.execute(target, request);
		// Verify response
		return verifyResponse(res, request.toString());
	}

	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		HttpResponse res = mClient.execute(target, request, context);
		// Verify response
		return verifyResponse(res, request.toString());
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		failIfRoamingOrTimeout();
		HttpResponse res = mClient.execute(request);
		// Verify response
		return verifyResponse(res, request.getURI().toString());
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		HttpResponse res = mClient.execute(request, context);
		// Verify response
		return verifyResponse(res, request.getURI().toString());
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mClient.getConnectionManager();
	}

	@Override
	public CookieStore getCookieStore() {
		return mClient.getCookieStore();
	}

	/**
	 * Changing the timeout through these params alters the wrapped client but not mTimeout, so the
	 * pre-request check keeps using the constructor value.
	 */
	@Override
	public HttpParams getParams() {
		return mClient.getParams();
	}

	@Override
	public void setCookieStore(CookieStore cookieStore) {
		mClient.setCookieStore(cookieStore);
	}
}
