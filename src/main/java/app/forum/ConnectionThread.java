package app.forum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread that posts a request to the server and hands the server's response
 * to a ConnectionListener. To use this class, construct an instance with an
 * appropriate ConnectionListener implementation, then start this thread.
 */
class ConnectionThread extends Thread {

	private static final int BUFFER_SIZE = 20 * 1024;
	private String tag;


	private ConnectionListener listener;

	boolean proxyEnabled = false;
	String url = "";
	/**
	 * Static, so every instance posts the same body; it is read when the request is sent.
	 */
	public static String postBody = "";
	boolean started = false;
	String proxyHost = null;
	String proxyUrl = "http://10.0.0.172:80/";

	public ConnectionThread(String tag, ConnectionListener listener, final String url) {
		this.tag = tag;
		this.listener = listener;
		this.url = url;
	}

	/**
	 * Posts postBody as form data. A response other than 200 is reported by its code; otherwise the
	 * body is read and passed on. Errors inside are reported as id 101 and not rethrown. A failing
	 * close in finally can still throw.
	 */
	void request(final String url) throws IOException {
		HttpConnection hc = null;
		InputStream in = null;
		OutputStream os = null;
		
		try {
			hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			if (proxyHost != null) {
				hc.setRequestProperty("X-Online-Host", proxyHost);
			}
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
			hc.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
			hc.setRequestProperty("Content-Language", "en-CA");
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			hc.setRequestProperty("Connection", "Keep-Alive");
			// Content-Length must count the UTF-8 bytes, not the characters, so it is taken from
			// the encoded array.
			byte[] body = postBody.getBytes("UTF-8");
			hc.setRequestProperty("Content-Length", Integer.toString(body.length));

			os = hc.openOutputStream();
			os.write(body);
			os.flush();

			int rc;
			if ((rc = hc.getResponseCode()) != HttpConnection.HTTP_OK) {
				listener.onError(rc, "IOException: ");
				return;
			}
			
			in = hc.openInputStream();

			// getLength is -1 when the length is unknown; such a body is read to its end.
			final int len = (int) hc.getLength();
			byte[] result = null;
			if (len > 0) {
				int actual = 0;
				int bytesread = 0;

				result = new byte[len];
				// Stops when the buffer is full or the stream ends; bytesread can be less than len
				// if the stream ends early.
				while ((bytesread != len) && (actual != -1)) {
					actual = in.read(result, bytesread, len - bytesread);
					if (actual != -1) {
						bytesread += actual;
					}
				}
				listener.receiveData(result, bytesread);

			} else {
				// Read a response of unknown length
				ByteArrayOutputStream unknown = new ByteArrayOutputStream();
				int contentChunk = 0;
				while ((contentChunk = in.read()) != -1) {
					unknown.write(contentChunk);
				}
				listener.receiveData(unknown.toByteArray(), unknown.size());
			}
		} catch (Exception e) {
			listener.onError(101, "IOException: " + e.getMessage());
			return;
		} finally {
			if (in != null) {
				in.close();
			}
			
			if (os != null) {
				os.close();
			}
			
			if (hc != null) {
				hc.close();
			}
		}
	}

	/**
	 * Sends the request to proxyUrl and keeps the original host in proxyHost for the X-Online-Host
	 * header. A url without "//" is left unchanged and no host is set.
	 */
	public void applyProxy(boolean enabled) {
		if (enabled) {
			int hostStart = -1;
			int hostEnd = -1;
			if ((hostStart = url.indexOf("//")) != -1) {
				hostStart += 2;
				if ((hostEnd = url.indexOf('/', hostStart)) != -1) {
					proxyHost = url.substring(hostStart, hostEnd);
					url = proxyUrl + url.substring(hostEnd + 1);
				} else {
					proxyHost = url.substring(hostStart);
					url = proxyUrl;
				}
			}
			listener.onProgress(10);
		}
	}

	public void run() {
		try {
			// Must come before request, which reads the rewritten url field.
			applyProxy(proxyEnabled);
			request(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
