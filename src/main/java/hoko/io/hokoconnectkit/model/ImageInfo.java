/*
 * Serializable, immutable description of an image: its URI, width and height. Only code in the
 * same package can construct one, and the constructor rejects a null URI and any width or height
 * of zero or less, so each instance holds positive dimensions.
 */
package hoko.io.hokoconnectkit.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private final String mUri;
	private final int mWidth;
	private final int mHeight;

	ImageInfo(String uri, int width, int height) {
		if (uri == null) {
			throw new IllegalArgumentException("uri argument cannot be null");
		}

		if (width <= 0) {
			throw new IllegalArgumentException(
					"width argument cannot be equal or bellow 0");
		}

		if (height <= 0) {
			throw new IllegalArgumentException(
					"height argument cannot be equal or bellow 0");
		}

		mUri = uri;
		mWidth = width;
		mHeight = height;
	}

	public String getUri() {
		return mUri;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
