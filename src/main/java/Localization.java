/*
 * Loads numbered text lines from a file into a shared table and returns the chosen language's
 * column of each; load sets the language and refills the table before any lookup.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Localization - texts by number in the five languages of a file of lines id=en|fr|it|de|es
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
		try {
			Vector lines = Engine.readLines(path);
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				int eq = line.indexOf('=');
				// A line with no '=' or a non-numeric id throws, which stops loading there but
				// keeps the earlier entries; a repeated id replaces its earlier text.
				table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
			}
		} catch (Exception e) {
			System.out.println("Error loading " + path + " " + e);
		}
	}

	public static String getString(int id) {
		return getString(id, language);
	}

	public static String getString(int id, int lang) {
		String line = (String) table.get(new Integer(id));
		// An unknown id gives an empty string.
		return line == null ? "" : Engine.column(line, lang);
	}
}
