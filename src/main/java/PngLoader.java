/*
 * Loads a palette-based PNG resource into memory so its palette colours can be swapped before the
 * image is created. The constructor reads the resource twice: once to count its bytes, then
 * through readByte, which copies every byte into data while the chunk loop walks lengths and types
 * up to IEND and records where the PLTE entries sit. setPalette overwrites those entries in place
 * and writeCrc recomputes the chunk's CRC so the decoder accepts the patched chunk; toImage
 * decodes the buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader {
	private byte[] data;
	private int pos;
	private int paletteStart;
	private int paletteCount;

	public PngLoader(String fname) throws Exception {
		InputStream ins;
		if ((ins = getClass().getResourceAsStream(fname)) == null)
			throw new Exception("Could not load png file:" + fname);
		int len = 0;
		try {
			// The first pass only counts bytes to size data; a read exception ends the count
			// early.
			while (ins.read() >= 0)
				len++;
		} catch (Exception ex) {}
		ins.close();
		data = new byte[len];
		ins = getClass().getResourceAsStream(fname);
		int[] sig = { 137, 80, 78, 71, 13, 10, 26, 10 };
		for (int i = 0; i < sig.length; i++) {
			int b = readByte(ins);
			if (b != sig[i])
				throw new Exception("Not a png file:" + fname);
		}
		boolean done = false;
		while (!done) {
			int clen = readInt(ins);
			int id = readInt(ins);
			switch (id) {
			case 1229278788: // IEND
				done = true;
				skipChunk(clen, ins);
				// Each chunk ends with a four-byte CRC, read here so pos stays aligned with the
				// next chunk.
				readInt(ins);
				break;
			case 1347179589: // PLTE: remember where the palette entries start
				paletteCount = clen / 3;
				paletteStart = pos;
				skipChunk(clen, ins);
				readInt(ins);
				break;
			case 1229472850: // IHDR
				skipChunk(clen, ins);
				readInt(ins);
				break;
			default:
				skipChunk(clen, ins);
				readInt(ins);
			}
		}
		ins.close();
		System.gc();
	}

	// CRC-32 lookup table used to patch the PLTE chunk checksum
	private static int[] crcTable = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) {
				if ((c & 0x1) != 0)
					c = 0xEDB88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[i] = c;
		}
	}

	/**
	 * Standard CRC-32: start at all ones, one table lookup per byte, final inversion; the & 0xFF
	 * drops the sign extension of each byte.
	 */
	private static int crc32(byte[] buf, int start, int len) {
		int c = -1;
		for (int k = start; k < start + len; k++)
			c = crcTable[(c ^ buf[k]) & 0xFF] ^ c >>> 8;
		return c ^ 0xFFFFFFFF;
	}

	// recomputes the CRC over the chunk type and palette data
	private void writeCrc() {
		// Stepping back 4 includes the chunk type, which the CRC covers with the data; 16 colours
		// hash 52 bytes, and the CRC is stored big-endian in the four bytes after the 48 palette
		// bytes.
		int crc = crc32(data, paletteStart - 4, paletteCount * 3 + 4);
		int p = paletteStart + paletteCount * 3;
		data[p + 0] = (byte) (crc >> 24 & 0xFF);
		data[p + 1] = (byte) (crc >> 16 & 0xFF);
		data[p + 2] = (byte) (crc >> 8 & 0xFF);
		data[p + 3] = (byte) (crc >> 0 & 0xFF);
	}

	public final void setPalette(int[] rgb) {
		// Extra colours are ignored and a shorter array leaves the remaining entries as they were;
		// each int is read as 0xRRGGBB, so 0xFF8000 writes 255, 128, 0.
		int len = Math.min(rgb.length, paletteCount);
		for (int i = 0; i < len; i++) {
			int o = i * 3;
			this.data[paletteStart + o + 0] = (byte) (rgb[i] >> 16 & 0xFF);
			this.data[paletteStart + o + 1] = (byte) (rgb[i] >> 8 & 0xFF);
			this.data[paletteStart + o + 2] = (byte) (rgb[i] >> 0 & 0xFF);
		}
		writeCrc();
	}

	public final Image toImage() throws Exception {
		return Image.createImage(data, 0, data.length);
	}

	private int readInt(InputStream ins) throws Exception {
		// Big-endian, as PNG stores chunk lengths and types.
		int b1 = readByte(ins) << 24 & 0xFF000000;
		int b2 = readByte(ins) << 16 & 0xFF0000;
		int b3 = readByte(ins) << 8 & 0xFF00;
		int b4 = readByte(ins);
		return b1 | b2 | b3 | b4;
	}

	private void skipChunk(int n, InputStream ins) throws Exception {
		for (int i = 0; i < n; i++)
			readByte(ins);
	}

	// reads one byte and keeps a copy of it in the buffer
	private int readByte(InputStream ins) throws Exception {
		int b = ins.read();
		// pos advances on every byte, so after parsing it is the offset of the next unread byte in
		// data.
		data[pos++] = (byte) b;
		return b;
	}
}
