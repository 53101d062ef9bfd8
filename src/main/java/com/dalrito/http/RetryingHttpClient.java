/*
 * Repeats the parent's request after an IOException, which includes 5xx replies, and sleeps
 * between tries with a randomized delay that roughly doubles each time; ApiException passes
 * through at once. Both policies are read on each call, and the output stream is closed when
 * execute ends, whether it succeeded or failed.
 */
package com.dalrito.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;

public class RetryingHttpClient extends HttpClient2 {
	
	private final RetryPolicy delays;
	private final RetryPolicy attempts;
	private final RetryListener listener;

	public RetryingHttpClient(String baseUrl, RetryPolicy attemptsPolicy, RetryPolicy delaysMillis) {
		this(baseUrl, attemptsPolicy, delaysMillis, null, null, null);
	}
	
	public RetryingHttpClient(String baseUrl, RetryPolicy attemptsPolicy, RetryPolicy delaysMillis, MessageDigest digest, RetryListener listener, TlsConfig sslConfig) {
		super(baseUrl, digest, sslConfig);
		this.attempts = attemptsPolicy;
		this.delays = delaysMillis;
		this.listener = listener;
	}
	
	/**
	 * maxTries counts retries, so a value of 2 gives up to three requests; with no attempts policy
	 * both values stay 0 and the first IOException is rethrown.
	 */
	@Override
	protected void execute(String uri, OutputStream out, byte[] body, boolean acceptGzipped, String contentType) throws ApiException, IOException {
		try {
			// Prepare retry loop
			int tries = 0;
			Random rand = new Random();
			int maxTries = 0;
			int delay = 0;
			
			if (this.attempts != null) {
				maxTries = (Integer) attempts.getValue();
				// delays is read only when attempts is set, so the two policies have to be given
				// together.
				delay = ((Long) delays.getValue()).intValue();
			}
			
			do {
				try {
					// Execute request; the answer is kept apart until it is whole, so a failed try
					// leaves nothing in the output.
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					super.execute(uri, answer, body, acceptGzipped, contentType);
					// Only a complete reply is copied to out.
					answer.writeTo(out);
					// The listener hears how many retries were needed, and only when there was at
					// least one.
					if (tries > 0 && listener != null)
						listener.onRetried(tries);
					return;
				} catch (IOException e) {
					// Reraise clientside Exception if all tries consumed
					if (tries >= maxTries)
						throw e;
				}
		
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				int doubled = delay * 2;
				// The next delay lies in [2d, 3d): a delay of 1000 ms becomes 2000 ms plus a
				// random 0 to 999 ms.
				delay = rand.nextInt(delay) + doubled;
				++tries;
			} while (true);
		} finally {
			// Closes the caller's stream on every exit, including the file stream that download
			// passes in.
			out.close();
		}
	}

}
