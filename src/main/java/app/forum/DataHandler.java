/*
 * Takes a response body stream or an error message from ConnectingForm.
 */
package app.forum;

import java.io.DataInputStream;
import java.io.IOException;

public interface DataHandler {

	void handleStream(DataInputStream dis) throws IOException;

	void handleError(String errors) throws IOException;
}
