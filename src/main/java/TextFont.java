import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A phone font in one colour: draws, measures and word-wraps the game's texts
 */
public final class TextFont {
	Font font;
	private int color;

	public TextFont(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(StringBuffer sb) {
		return font.stringWidth(sb.toString());
	}

	/** anchor 0 is top left; HCENTER, RIGHT, VCENTER and BOTTOM move the text */
	public void drawString(Graphics g, StringBuffer sb, int x, int y, int anchor) {
		drawString(g, sb, x, y, anchor, color);
	}

	/** the same in another colour (a shadow) */
	void drawString(Graphics g, StringBuffer sb, int x, int y, int anchor, int color) {
		String s = sb.toString();
		if ((anchor & Graphics.HCENTER) != 0)
			x -= font.stringWidth(s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= font.stringWidth(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= font.getHeight() / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.getHeight();
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawChar(Graphics g, char c, int x, int y) {
		g.setFont(font);
		g.setColor(color);
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Breaks the text at line breaks and spaces into lines no wider than width (a longer word stands alone) and draws
	 * them from y down, left-aligned at x or centred on x (align 1); returns the number of lines
	 */
	public int drawWrapped(Graphics g, StringBuffer sb, int x, int y, int width, int align) {
		String s = sb.toString();
		int len = s.length();
		int lines = 0;
		int start = 0;
		while (start < len && s.charAt(start) == ' ')
			start++;
		while (start < len) {
			int end = start;
			for (int next = start; next <= len;) {
				int space = s.indexOf(' ', next);
				int wordEnd = space < 0 ? len : space;
				int lineEnd = s.indexOf('\n', next);
				if (lineEnd >= 0 && lineEnd < wordEnd)
					wordEnd = lineEnd;
				if (end > start && font.substringWidth(s, start, wordEnd - start) > width)
					break;
				end = wordEnd;
				next = wordEnd + 1;
				if (wordEnd == lineEnd)
					break;
			}
			if (g != null) {
				String line = s.substring(start, end);
				g.setFont(font);
				g.setColor(color);
				g.drawString(line, align == 1 ? x - font.stringWidth(line) / 2 : x, y + lines * font.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			lines++;
			start = end;
			if (start < len && s.charAt(start) == '\n')
				start++;
			while (start < len && s.charAt(start) == ' ')
				start++;
		}
		return lines;
	}

	public int countLines(StringBuffer sb, int width) {
		return drawWrapped(null, sb, 0, 0, width, 0);
	}
}
