/*
 * Sends a log file as the body of one HTTP POST and reports whether the server answered with a 2xx
 * status. Each upload builds its own client with 30-second connect and read timeouts, a
 * single-connection manager and http and https schemes. That manager is shut down whether the
 * request returned or threw. A missing file, an I/O error or a runtime error from a bad URL is
 * logged and turns into false instead of an exception.
 */
package norrolio.common.logger;

import android.app.Application;

import com.dalrodex.utils.L;
import com.dalrodex.utils.TrustAllSSLSocketFactory;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Uploads the shippable log file to the log server with an HTTP POST of the file's lines; https
 * goes through TrustAllSSLSocketFactory.
 */
public class SSLAcceptAllLogSyncUploader implements ISyncLogUploader {
	private static final int TIMEOUT_MS = 30 * 1000;

	private final String mServerUrl;

	public SSLAcceptAllLogSyncUploader(Application app, String serverUrl) {
		mServerUrl = serverUrl;
	}

	@Override
	public boolean upload(File shippableLog) {
		if (shippableLog == null || !shippableLog.exists()) {
			L.e("SSLAcceptAllLogSyncUploader: no shippable log to upload");
			return false;
		}

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", TrustAllSSLSocketFactory.getSocketFactory(), 443));
		// SingleClientConnManager keeps one connection, which is all the single request of this
		// client needs.
		DefaultHttpClient client = new DefaultHttpClient(new SingleClientConnManager(params, schemes), params);

		try {
			HttpPost post = new HttpPost(mServerUrl);
			post.setEntity(new FileEntity(shippableLog, "text/plain; charset=utf-8"));

			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// Reads out any response body so the connection is released; the body's content is not
			// used.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			if (L.isEnabled()) {
				L.d("SSLAcceptAllLogSyncUploader: uploaded %d bytes to %s, status %d", shippableLog.length(), mServerUrl, status);
			}
			// Only 200 to 299 counts as success: 204 gives true, while 301 or 500 give false.
			return status >= 200 && status < 300;
		} catch (IOException e) {
			L.e(e, "SSLAcceptAllLogSyncUploader: upload to %s failed", mServerUrl);
			return false;
		} catch (RuntimeException e) {
			// A malformed server URL surfaces here (IllegalArgumentException / IllegalStateException).
			L.e(e, "SSLAcceptAllLogSyncUploader: upload to %s failed", mServerUrl);
			return false;
		} finally {
			// Runs on every exit path, including the exception paths, so the connection opened
			// here is closed before the method returns.
			client.getConnectionManager().shutdown();
		}
	}
}
