/*
 * Matches file names case-insensitively against a wildcard mask and serves as a FilenameFilter;
 * main prints the names in the current directory that match the first argument.
 */
import java.io.File;
import java.io.FilenameFilter;

public class FilenameMatch implements FilenameFilter {
	String mask;

	public FilenameMatch(String s) {
		mask = s;
	}

	public boolean accept(File dir, String name) {
		return match(name);
	}

	public static void main(String args[]) {
		FilenameMatch pff = new FilenameMatch(args[0]);
		String dirList[] = new File(".").list(pff);

		for (int x = 0; x < dirList.length; x++) {
			System.out.println(dirList[x]);
		}
	}

	public boolean match(String text) {
		// Whether the whole name contains a dot decides how a '.' in the mask behaves.
		return recursive_match(mask, text, text.indexOf('.') > -1);
	}

	protected boolean recursive_match(String pattern, String text,
			boolean nameHasDot) {
		int p_ptr = 0, str_ptr = 0;
		while (p_ptr < pattern.length()) {
			switch (pattern.charAt(p_ptr)) {
			// A mask '.' consumes a literal dot. In a dotless name it instead consumes one
			// character, but only the last one, so "*." matches "readme".
			case '.':
				if (str_ptr >= text.length())
					return false;
				p_ptr++;
				if (text.charAt(str_ptr) == '.')
					str_ptr++;
				else {
					if (nameHasDot) {
						return false;
					}
					str_ptr++;
					if (str_ptr < text.length())
						return false;
				}
				break;
			case '?':
				if (str_ptr >= text.length())
					return false;
				str_ptr++;
				p_ptr++;
				break;
			// A trailing '*' accepts any remaining text. Otherwise the rest of the mask is tried
			// against each non-empty suffix and the first success wins, e.g. "*.txt" against
			// "a.txt" tries "a.txt", then ".txt".
			case '*':
				p_ptr++;

				if (p_ptr >= pattern.length() && str_ptr < text.length())
					return true;
				if(str_ptr < text.length()) {
					boolean found = recursive_match(pattern.substring(p_ptr),
							text.substring(str_ptr), nameHasDot);
					while (!found) {
						str_ptr++;
						if (str_ptr >= text.length())
							return false;
						found = recursive_match(pattern.substring(p_ptr), text
								.substring(str_ptr), nameHasDot);
					}
					return true;
				}
				break;
			default:
				if (str_ptr >= text.length())
					return false;
				// Ordinary characters compare after Character.toLowerCase, so "README" matches
				// "readme".
				if (Character.toLowerCase(pattern.charAt(p_ptr)) != Character
						.toLowerCase(text.charAt(str_ptr)))
					return false;
				p_ptr++;
				str_ptr++;
				break;
			}
		}
		if (p_ptr >= pattern.length() && str_ptr >= text.length())
			return true;
		return false;
	}
}
