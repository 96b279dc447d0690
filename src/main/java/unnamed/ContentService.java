package unnamed;

/** Looks up the texts that the user session shows. */
public class ContentService {
	private static ContentService instance;
	public ServiceLocator serviceLocator;
	public UserSession userSession;

	public static ContentService getInstance() {
		if (instance == null) instance = new ContentService();
		return instance;
	}

	// the text under prefix; the empty prefix gives the text itself
	public String lookup(String prefix, String text) {
		// Plain concatenation: lookup("a", "b") gives "ab". A null part shows as "null".
		return prefix + text;
	}
}
