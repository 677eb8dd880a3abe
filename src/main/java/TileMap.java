/*
 * Reads a binary tile map resource: a header whose fields depend on the format version, the
 * tileset names, then each layer either as full rows of shorts or as run-length rows. load drops
 * any earlier layers and images and, when render is true, also loads each tileset image and how
 * many tiles fit across it. getCell reads plain layers and getRunValue reads run-length ones; both
 * return 0 outside the map.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
	public short[][][] layers;
	public short tileSize;
	public short width;
	public short height;
	public Image[] tileImages;
	public byte[] tileCols;
	public byte[] settings = new byte[4];

	public final void load(String filename, boolean render) throws Exception {
		if (layers != null)
			layers = null;
		if (tileImages != null)
			tileImages = null;
		InputStream in;
		if ((in = getClass().getResourceAsStream(filename)) == null)
			throw new Exception(filename);
		DataInputStream ds = new DataInputStream(in);
		short version = ds.readShort();
		width = ds.readShort();
		height = ds.readShort();
		short layerCount = ds.readShort();
		byte tilesetCount = ds.readByte();
		ds.readByte();
		// Before version 4 tileSize keeps its previous value, and before version 5 the settings
		// bytes do too.
		if (version >= 4)
			tileSize = ds.readShort();
		if (version >= 5) {
			settings[0] = ds.readByte();
			settings[1] = ds.readByte();
			settings[2] = ds.readByte();
			settings[3] = ds.readByte();
		}
		layers = new short[layerCount][][];
		String[] tilesetNames = new String[tilesetCount];
		for (int i = 0; i < tilesetCount; i++)
			tilesetNames[i] = ds.readUTF();
		for (int i = 0; i < layerCount; i++) {
			boolean rle = false;
			// From version 7 each layer starts with a byte and an RLE flag; older files have a
			// two-byte header and are always stored plainly.
			if (version >= 7) {
				ds.readByte();
				rle = ds.readBoolean();
			} else {
				ds.readShort();
			}
			if (rle) {
				// Run-length rows have their own lengths, so these layers are read through
				// getRunValue rather than getCell.
				layers[i] = new short[height][];
				for (int y = 0; y < height; y++) {
					short numRuns = ds.readShort();
					layers[i][y] = new short[numRuns];
					for (int n = 0; n < numRuns; n++)
						layers[i][y][n] = ds.readByte();
				}
			}
			else {
				layers[i] = new short[height][width];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						layers[i][y][x] = ds.readShort();
					}
				}
			}
		}
		ds.close();
		if (render) {
			tileImages = new Image[tilesetNames.length];
			tileCols = new byte[tilesetNames.length];
			for (int i = 0; i < tilesetNames.length; i++) {
				if (tilesetNames[i] != null) {
					tileImages[i] = Image.createImage("/" + tilesetNames[i]);
					// Tile columns in the image, e.g. a 160-pixel-wide image with 16-pixel tiles
					// gives 10.
					tileCols[i] = (byte) (tileImages[i].getWidth() / tileSize);
				}
			}
		}
	}

	// entries with bit 0x80 set are runs of empty cells, others are single tiles
	public final int getRunValue(byte layer, int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return 0;
		short[] row = layers[layer][y];
		int pos = 0;
		for (int i = 0; i < row.length; i++) {
			short value;
			// For a row of 0x83, 5, 0x82, 7: x 0 to 2 are skipped empty cells, x 3 returns 5, x 4
			// and 5 are skipped, x 6 returns 7, and x 7 or beyond passes every entry and gives 0.
			if (((value = row[i]) & 0x80) != 0) {
				pos += value & 0x7f;
				if (x < pos)
					return 0;
			}
			else {
				if (x == pos)
					return value;
				pos++;
			}
		}
		return 0;
	}

	public final int getCell(int layer, int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return 0;
		return layers[layer][y][x];
	}
}
