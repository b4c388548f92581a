/*
 * Shows a "Connecting" form while a ConnectionThread, started by the constructor with this form as
 * listener, posts to the URL. Its callbacks run on that thread: a received body is trimmed and
 * handed to the wrapped displayable as a DataInputStream, and errors are passed on too, each only
 * when it implements DataHandler.
 */
package app.forum;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ConnectingForm extends Form implements ConnectionListener {

	private ConnectionThread connectThread;

	private Displayable displayable;
	
	public ConnectingForm(String key, Displayable displayable, final String url) {
		super("Connecting");

		this.displayable = displayable;

		connectThread = new ConnectionThread(key, this, url);
		connectThread.start();
	}

	public void receiveData(byte[] body, int length) {
		// Copies into an array of exactly length bytes so the handler reads no trailing buffer
		// space; a 100-byte buffer with length 80 becomes 80 bytes.
		if (length != body.length) {
			byte[] body2 = new byte[length];
			System.arraycopy(body, 0, body2, 0, length);
			body = body2;
		}
		
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(body));
			if (displayable instanceof DataHandler) {
				((DataHandler)displayable).handleStream(dis);
			} else {
				System.err.println("[WARNING] Displayable object cannot handle data.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onError(int errorId, String msg) {
		try {
			System.err.println("[Error] id = " + errorId + ", message = " + msg);
			if (displayable instanceof DataHandler) {
				((DataHandler)displayable).handleError(msg);
			} else {
				System.err.println("[WARNING] Displayable object cannot handle data.");
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	public void onProgress(int progress) {
	}

	public void onSize(int size) {
		System.err.println("[Size] Size = " + size);
	}

}
