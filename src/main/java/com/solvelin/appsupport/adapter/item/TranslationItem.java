package com.solvelin.appsupport.adapter.item;

@SuppressWarnings("deprecation")
public class TranslationItem {
	public String name;
	public int resourceId;
	public String englishString;
	/** The string found in the app */
	public String appForeignString;
	/** The string that the translator has */
	public String foreignString;
	/** The string previously saved */
	public String savedForeignString;
	public boolean translated;
	public boolean modified;
	
	public TranslationItem(String name) {
		this.name = name;
	}
	
	/**
	 * Each pass strips everything up to and including the first "%1$s" from both strings. N
	 * occurrences in the app string therefore need at least N in the translation. For example,
	 * "%1$s of %1$s" against a single "%1$s" resets the translation. appForeignString must be
	 * non-null.
	 */
	private void validateForeignStringNotTranslatableSequences() {
		// Every "%1$s" placeholder of the app string must also be present in the translation
		String newAppForeignString = appForeignString;
		String newForeignString = foreignString;
		int matchLength = 4;
		String forbiddenSequence = "%1$s";
		while(newAppForeignString.contains(forbiddenSequence)) {
			if(newForeignString.contains(forbiddenSequence)) {
				newAppForeignString = newAppForeignString.substring(newAppForeignString.indexOf(forbiddenSequence) + matchLength);
				newForeignString = newForeignString.substring(newForeignString.indexOf(forbiddenSequence) + matchLength);
			} else {
				// Reset translation
				setForeignString("");
				break;
			}
		}
	}
	
	/**
	 * @return true: string is empty or equal to the app string, false: string is still translated
	 */
	public boolean isDeleted() {
		// Both foreignString and appForeignString must be non-null.
		return foreignString.length() == 0 || appForeignString.equals(foreignString);
	}

	public void setForeignString(String _foreignString) {
		foreignString = _foreignString;
		// modified is true whenever the new value differs from the last saved string.
		modified = !_foreignString.equals(savedForeignString);
	}

	public void setSavedString(String _savedForeignString) {
		savedForeignString = foreignString = _savedForeignString;
		this.modified = false;
	}

	public void setTranslated(boolean translated) { this.translated = translated; }
	
	/**
	 * Only the fields are lowercased, so the caller must pass an already lowercase pattern.
	 */
	public boolean contains(String lowercasePattern) {
		return (foreignString != null && foreignString.toLowerCase().contains(lowercasePattern))
		|| (englishString != null && englishString.toLowerCase().contains(lowercasePattern));
	}

	public void validateForeignString() {
		// A translation equal to the app string is cleared only when translated is true.
		if(foreignString.equals(appForeignString)) {
			if(translated) setForeignString("");
		} else {
			validateForeignStringNotTranslatableSequences();
		}
	}
}
