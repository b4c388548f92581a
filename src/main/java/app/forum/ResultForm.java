/*
 * Handles a forum response by reading the whole stream into one string, storing it in the static
 * resultText and setting ForumCanvas flags so parsing starts; errors instead set showError and
 * clear loading. readString first tries a length-prefixed modified UTF-8 string, then plain UTF-8
 * of all bytes.
 */
package app.forum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;

public class ResultForm extends Form implements DataHandler {
	public static String resultText = "";

	public ResultForm() {
		super("result");
	}

	public void handleStream(DataInputStream dis) throws IOException {
		// The text is stored before parsing is flagged; a failed read is shown as an error.
		String text = readString(dis);
		if (text == null) {
			handleError("read failed");
			return;
		}
		resultText = text;
		ForumCanvas.showError = false;
		ForumCanvas.parsing = true;
	}

	public void handleError(String errors) {
		ForumCanvas.showError = true;
		ForumCanvas.loading = false;
	}


	/**
	 * Reads dis to its end in 256-byte chunks and closes it; returns null if reading or decoding
	 * throws.
	 */
	public static String readString(DataInputStream dis) {
		String result = null;
		try {
			ByteArrayOutputStream bous = null;
			byte[] tmp = new byte[256];
			int n = 0;
			bous = new ByteArrayOutputStream();
			while ((n = dis.read(tmp)) != -1) {
				bous.write(tmp, 0, n);
			}
			tmp = bous.toByteArray();
			bous.close();
			try
			{
				result = readUtf(tmp);
				// An empty or unreadable readUTF result falls back to decoding every byte as
				// UTF-8, so a body without a two-byte length prefix still comes through.
				if(result == null || result.length() == 0) {
					throw new Exception("ENCODE ERROR");
				}
			}
			catch(Exception e)
			{
				result = new String(tmp, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
			}
		}

		return result;
	}


	public static String readUtf(final byte[] b) {
		String result = "";
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);
			result = dis.readUTF();
		} catch (IOException e) {
			result = null;
		} finally {
			try {
				bais.close();
				dis.close();
			} catch (IOException e) {
				return null;
			}
		}
		return result;
	}

}
