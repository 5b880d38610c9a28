import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads animations by id from /a/ID (see Sequence) and keeps the ones asked to be kept.
 */
public final class ResourceLoader {
	private static Hashtable cache = new Hashtable();

	private ResourceLoader() {
	}

	/** Drops every kept animation. */
	public static void init() {
		cache = new Hashtable();
	}

	public static Sequence load(int id, boolean keep) {
		Integer key = new Integer(id);
		Sequence sequence = (Sequence) cache.get(key);
		// Kept animations are shared: every load of the same id answers the same Sequence.
		if (sequence != null)
			return sequence;
		int originX = 0, originY = 0;
		Vector[] layers = new Vector[0];
		String[] words = readWords("/a/" + id);
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals("origin")) {
				// Each keyword takes its arguments through ++i. A line cut short throws. Words
				// that are neither keyword are skipped.
				originX = Integer.parseInt(words[++i]);
				originY = Integer.parseInt(words[++i]);
			} else if (words[i].equals("frame")) {
				int layer = Integer.parseInt(words[++i]);
				Image image = DeviceUtil.loadImage(Integer.parseInt(words[++i]));
				int duration = Integer.parseInt(words[++i]);
				// Layers grow to the highest index seen, and the ones skipped stay empty. A first
				// "frame 2 ..." gives layers 0, 1 and 2, with 0 and 1 empty.
				if (layer >= layers.length) {
					Vector[] grown = new Vector[layer + 1];
					System.arraycopy(layers, 0, grown, 0, layers.length);
					for (int j = layers.length; j <= layer; j++)
						grown[j] = new Vector();
					layers = grown;
				}
				layers[layer].addElement(new Frame(image, duration));
			}
		}
		sequence = new Sequence(originX, originY, layers);
		// Without keep, every call reads and parses the file again.
		if (keep)
			cache.put(key, sequence);
		return sequence;
	}

	/** The whitespace-separated words of a resource, lines starting with '#' left out. */
	static String[] readWords(String name) {
		Vector lines = DeviceUtil.readLines(name);
		Vector words = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Only a '#' in the first column starts a comment line.
			if (line.startsWith("#"))
				continue;
			int start = -1;
			for (int j = 0; j <= line.length(); j++) {
				// Any char up to ' ' is blank. Treating j == length as blank closes the last word
				// of the line.
				boolean blank = j == line.length() || line.charAt(j) <= ' ';
				if (blank && start != -1) {
					words.addElement(line.substring(start, j));
					start = -1;
				} else if (!blank && start == -1)
					start = j;
			}
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
