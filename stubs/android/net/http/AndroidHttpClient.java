/*
 * Stand-in for android.net.http.AndroidHttpClient, which the SDK no longer ships: performs the
 * request with java.net.HttpURLConnection (so http.proxyHost/http.proxyPort apply) and answers
 * with httpcore's BasicHttpResponse. Only the members the app calls.
 */
package android.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {
	private final String userAgent;

	private AndroidHttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
		try {
			conn.setRequestMethod(request.getMethod());
			conn.setRequestProperty("User-Agent", userAgent);
			for (Header h : request.getAllHeaders()) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
			if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
				org.apache.http.HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				conn.setDoOutput(true);
				if (entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream os = conn.getOutputStream();
				entity.writeTo(os);
				os.close();
			}
			int status = conn.getResponseCode();
			// The body is read fully into memory here, unlike the real client, whose response
			// entity streams from the open connection.
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (is != null) {
				byte[] b = new byte[8192];
				int len;
				while ((len = is.read(b)) != -1) {
					body.write(b, 0, len);
				}
				is.close();
			}
			// The status line is always reported as HTTP/1.1, whatever protocol the server
			// actually used.
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, conn.getResponseMessage());
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			entity.setContentType(conn.getContentType());
			response.setEntity(entity);
			return response;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Does nothing, unlike the real client, which shuts down its connection manager.
	 */
	public void close() {
	}
}
