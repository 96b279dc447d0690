package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Gets what the link reads, its errors, and the choice made on a dialog. */
public interface ConnectionListener {
	void onError(String message);

	/**
	 * The stream holds one whole message.
	 */
	void onMessage(DataInputStream stream) throws IOException;

	/**
	 * The index of the picked option, or -1 when the dialog was cancelled.
	 */
	void onChoice(int index);
}
