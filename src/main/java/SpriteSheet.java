import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of named animations read from a ".csa3" text file (UTF-8, one command a line, '#' starts a comment):
 *   image NAME                 next image (index 0, 1, ...), loaded from "/NAME"
 *   anim NAME                  next animation (index 0, 1, ...)
 *   frame DELAY                next frame of the animation, shown for DELAY ticks
 *   mod IMG SX SY W H DX DY    the region (SX,SY,W,H) of image IMG, drawn at the sprite origin + (DX,DY)
 *   rect NAME X Y W H          a named rectangle of the frame, relative to the sprite origin
 */
public final class SpriteSheet {
	public Image[] images;
	private String[] names;
	private short[][] delays;        // [anim][frame]
	private short[][][] modules;     // [anim][frame] = image, sx, sy, w, h, dx, dy for each module
	private String[][][] rectNames;  // [anim][frame][rect]
	private short[][][] rects;       // [anim][frame] = x, y, w, h for each rect

	public SpriteSheet(String path) throws Exception {
		Vector lines = Engine.readLines(path);

		Vector imageNames = new Vector();
		Vector animNames = new Vector();
		Vector anims = new Vector();   // of Vector of frames; a frame is {delay, modules, rect names, rects}
		Vector frames = null;
		Object[] frame = null;
		String[] t = new String[9];
		for (int l = 0; l < lines.size(); l++) {
			String line = (String) lines.elementAt(l);
			int count = split(line, t);
			if (count == 0)
				continue;
			String cmd = t[0];
			try {
				if (cmd.equals("image") && count == 2) {
					imageNames.addElement(t[1]);
				} else if (cmd.equals("anim") && count == 2) {
					animNames.addElement(t[1]);
					anims.addElement(frames = new Vector());
					frame = null;
				} else if (cmd.equals("frame") && count == 2 && frames != null) {
					frame = new Object[] { new Integer(Math.max(1, Integer.parseInt(t[1]))), new Vector(), new Vector(), new Vector() };
					frames.addElement(frame);
				} else if (cmd.equals("mod") && count == 8 && frame != null) {
					short[] m = numbers(t, 1, 7);
					if (m[0] < 0 || m[0] >= imageNames.size())
						throw new Exception();
					((Vector) frame[1]).addElement(m);
				} else if (cmd.equals("rect") && count == 6 && frame != null) {
					((Vector) frame[2]).addElement(t[1]);
					((Vector) frame[3]).addElement(numbers(t, 2, 4));
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				throw new Exception(path + ": bad line: " + line);
			}
		}
		lines = null;

		int na = anims.size();
		names = new String[na];
		animNames.copyInto(names);
		delays = new short[na][];
		modules = new short[na][][];
		rectNames = new String[na][][];
		rects = new short[na][][];
		for (int a = 0; a < na; a++) {
			frames = (Vector) anims.elementAt(a);
			int nf = frames.size();
			delays[a] = new short[nf];
			modules[a] = new short[nf][];
			rectNames[a] = new String[nf][];
			rects[a] = new short[nf][];
			for (int f = 0; f < nf; f++) {
				frame = (Object[]) frames.elementAt(f);
				delays[a][f] = (short) ((Integer) frame[0]).intValue();
				modules[a][f] = join((Vector) frame[1], 7);
				Vector v = (Vector) frame[2];
				rectNames[a][f] = new String[v.size()];
				v.copyInto(rectNames[a][f]);
				rects[a][f] = join((Vector) frame[3], 4);
			}
		}

		images = new Image[imageNames.size()];
		for (int i = 0; i < images.length; i++) {
			String name = (String) imageNames.elementAt(i);
			try {
				images[i] = Image.createImage(name.charAt(0) == '/' ? name : "/" + name);
			} catch (Exception e) {
				System.out.println("SpriteSheet " + path + ": no image " + name);
			}
		}
	}

	// splits a line into words, stopping at a '#' comment; returns the number of words
	private static int split(String line, String[] t) {
		int n = 0, i = 0, len = line.length();
		while (n < t.length) {
			while (i < len && line.charAt(i) <= ' ')
				i++;
			if (i >= len || line.charAt(i) == '#')
				break;
			int start = i;
			while (i < len && line.charAt(i) > ' ')
				i++;
			t[n++] = line.substring(start, i);
		}
		return n;
	}

	private static short[] numbers(String[] t, int from, int count) {
		short[] v = new short[count];
		for (int i = 0; i < count; i++)
			v[i] = (short) Integer.parseInt(t[from + i]);
		return v;
	}

	private static short[] join(Vector v, int size) {
		short[] out = new short[v.size() * size];
		for (int i = 0; i < v.size(); i++)
			System.arraycopy(v.elementAt(i), 0, out, i * size, size);
		return out;
	}

	private boolean valid(int anim, int frame) {
		return anim >= 0 && anim < delays.length && frame >= 0 && frame < delays[anim].length;
	}

	public int findAnimation(String name) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}

	public int getFrameCount(int anim) {
		return (anim >= 0 && anim < delays.length) ? delays[anim].length : 0;
	}

	public int getFrameDelay(int anim, int frame) {
		return valid(anim, frame) ? delays[anim][frame] : 1;
	}

	public void drawFrame(Graphics g, int anim, int frame, int x, int y) {
		if (!valid(anim, frame))
			return;
		short[] m = modules[anim][frame];
		for (int i = 0; i < m.length; i += 7) {
			Image img = images[m[i]];
			if (img != null)
				g.drawRegion(img, m[i + 1], m[i + 2], m[i + 3], m[i + 4], Sprite.TRANS_NONE,
						x + m[i + 5], y + m[i + 6], Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawFrameRegion(Graphics g, int anim, int frame, int x, int y, int sx, int sy, int w, int h) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		drawFrame(g, anim, frame, x - sx, y - sy);
		g.setClip(cx, cy, cw, ch);
	}

	public short[] getRect(int anim, int frame, String name, short[] out) {
		if (!valid(anim, frame))
			return null;
		String[] r = rectNames[anim][frame];
		for (int i = 0; i < r.length; i++) {
			if (r[i].equals(name)) {
				if (out == null)
					out = new short[4];
				System.arraycopy(rects[anim][frame], i * 4, out, 0, 4);
				return out;
			}
		}
		return null;
	}

	// bounds of the frame's modules: 0 = width, 1 = height
	private int size(int anim, int frame, int axis) {
		if (!valid(anim, frame))
			return 0;
		short[] m = modules[anim][frame];
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < m.length; i += 7) {
			min = Math.min(min, m[i + 5 + axis]);
			max = Math.max(max, m[i + 5 + axis] + m[i + 3 + axis]);
		}
		return m.length == 0 ? 0 : max - min;
	}

	public int frameWidth(int anim, int frame) {
		return size(anim, frame, 0);
	}

	public int frameHeight(int anim, int frame) {
		return size(anim, frame, 1);
	}

	public int getWidth(int anim) {
		return frameWidth(anim, 0);
	}

	public int getHeight(int anim) {
		return frameHeight(anim, 0);
	}
}
