/*
 * Loads a whole resource into memory and then hands out its bytes one at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a resource's bytes one at a time; throws when the resource is absent. */
public class ResourceReader {
	private final byte[] data;
	private int position;

	public ResourceReader(String path) throws IOException {
		InputStream stream = DrawUtil.openStream(path);
		if (stream == null) throw new IOException("no resource " + path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int read;
		while ((read = stream.read(buffer)) > 0)
			bytes.write(buffer, 0, read);
		stream.close();
		data = bytes.toByteArray();
	}

	public boolean hasNext() {
		return position < data.length;
	}

	/**
	 * Bytes come back sign-extended, so 0xFF gives -1; past the end the array index throws, so
	 * check hasNext first.
	 */
	public int next() {
		return data[position++];
	}
}
