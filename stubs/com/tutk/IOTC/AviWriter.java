/*
 * Part of the stand-in for the camera P2P SDK (served by no registry): the recorder behind
 * Camera.startRecord. It writes the camera's JPEG frames as a motion-JPEG AVI file, which common
 * players open.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class AviWriter {
	private static final int HEADER = 224;

	private final RandomAccessFile file;
	private final int fps;
	private final ByteBuffer index = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
	private int frames;
	private int width;
	private int height;
	private int maxFrame;

	AviWriter(String path, int fps) throws IOException {
		this.fps = fps;
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(new byte[HEADER]);
	}

	synchronized void add(byte[] jpeg, int w, int h) throws IOException {
		if (index.remaining() < 16)
			return;
		width = w;
		height = h;
		maxFrame = Math.max(maxFrame, jpeg.length);
		long offset = file.getFilePointer() - (HEADER - 4);
		file.write(chunk("00dc", jpeg.length).array());
		file.write(jpeg);
		if (jpeg.length % 2 != 0)
			file.write(0);
		index.put(fourcc("00dc")).putInt(0x10).putInt((int) offset).putInt(jpeg.length);
		frames++;
	}

	synchronized void close() throws IOException {
		long moviEnd = file.getFilePointer();
		file.write(chunk("idx1", index.position()).array());
		file.write(index.array(), 0, index.position());
		long end = file.getFilePointer();
		ByteBuffer h = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
		h.put(fourcc("RIFF")).putInt((int) end - 8).put(fourcc("AVI "));
		h.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
		h.put(fourcc("avih")).putInt(56).putInt(1000000 / fps).putInt(maxFrame * fps).putInt(0).putInt(0x10)
				.putInt(frames).putInt(0).putInt(1).putInt(maxFrame).putInt(width).putInt(height)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		h.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		h.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putShort((short) 0)
				.putShort((short) 0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(maxFrame)
				.putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width)
				.putShort((short) height);
		h.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 24).put(fourcc("MJPG")).putInt(width * height * 3).putInt(0).putInt(0).putInt(0)
				.putInt(0);
		h.put(fourcc("LIST")).putInt((int) moviEnd - (HEADER - 8)).put(fourcc("movi"));
		file.seek(0);
		file.write(h.array());
		file.close();
	}

	private static ByteBuffer chunk(String id, int size) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(fourcc(id)).putInt(size);
	}

	private static byte[] fourcc(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
