import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Localization - texts by number, one column per language (en|fr|it|de|es)
 * File lines: id=en|fr|it|de|es, '#' comments and blank lines skipped
 */
public final class Localization {
	private static Localization instance;
	private static Hashtable table = new Hashtable();
	private static int language;

	private Localization() {
	}

	public static Localization getInstance() {
		if (instance == null)
			instance = new Localization();
		return instance;
	}

	public static void load(String path, Object unused, int lang) {
		language = lang;
		table.clear();
		String text;
		try {
			InputStream in = getInstance().getClass().getResourceAsStream(path);
			if (in == null)
				return;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			text = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return;
		}
		int start = 0, len = text.length();
		while (start < len) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = len;
			String line = text.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			if (line.length() > 0 && line.charAt(0) == '\uFEFF')
				line = line.substring(1);
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || eq < 1)
				continue;
			String[] cols = new String[5];
			int c = 0, from = eq + 1;
			while (c < 5 && from <= line.length()) {
				int bar = line.indexOf('|', from);
				if (bar < 0)
					bar = line.length();
				cols[c] = line.substring(from, bar);
				if (cols[c].equals("-"))
					cols[c] = "";
				c++;
				from = bar + 1;
			}
			try {
				table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), cols);
			} catch (NumberFormatException e) {
			}
		}
	}

	public static String getString(int id) {
		return getString(id, language);
	}

	public static String getString(int id, int lang) {
		String[] cols = (String[]) table.get(new Integer(id));
		if (cols == null)
			return "";
		if (lang < 0 || lang >= cols.length || cols[lang] == null)
			lang = 0;
		return cols[lang] == null ? "" : cols[lang];
	}
}
