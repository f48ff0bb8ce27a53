/*
 * Stand-in for the device's ETC1 codec under Robolectric, where its natives do nothing: reads the
 * 16-byte PKM header ("PKM 10", format, padded width and height, width and height, big-endian)
 * so that ETC1Util.createTexture can read the PKM resource textures.
 */
package com.zenlera.stubs;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ETC1.class)
public class ShadowETC1 {
	private static final int ETC1_RGB_NO_MIPMAPS = 0;

	private static int header16(Buffer header, int offset) {
		final ByteBuffer bytes = (ByteBuffer)header;
		final int at = bytes.position() + offset;
		return (bytes.get(at) & 0xff) << 8 | bytes.get(at + 1) & 0xff;
	}

	@Implementation
	protected static boolean isValid(Buffer header) {
		final ByteBuffer bytes = (ByteBuffer)header;
		final byte[] magic = "PKM 10".getBytes();
		for (int i = 0; i < magic.length; ++i)
			if (bytes.get(bytes.position() + i) != magic[i])
				return false;
		final int padded_width = header16(header, 8), padded_height = header16(header, 10);
		final int width = getWidth(header), height = getHeight(header);
		return header16(header, 6) == ETC1_RGB_NO_MIPMAPS
			&& padded_width >= width && padded_width - width < 4
			&& padded_height >= height && padded_height - height < 4;
	}

	@Implementation
	protected static int getWidth(Buffer header) {
		return header16(header, 12);
	}

	@Implementation
	protected static int getHeight(Buffer header) {
		return header16(header, 14);
	}

	/** 8 bytes for each 4x4 block. */
	@Implementation
	protected static int getEncodedDataSize(int width, int height) {
		return ((width + 3) / 4) * ((height + 3) / 4) * 8;
	}
}
