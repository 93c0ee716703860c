/*
 * Holds settings in one Properties object and falls back to a second Properties of defaults,
 * parsing strings into boolean, numeric and enum values. Setters store a value and set the changed
 * flag only when the new string differs from the current effective value. isStore skips writing
 * when nothing changed and the file exists. Otherwise it drops overrides equal to their default,
 * writes the rest to the file and clears the flag on success. The string getter and setter, the
 * catch-up and the store are synchronized on the instance, and the typed accessors go through
 * them.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import oz.zomg.fileaxy._common.event.Memorium;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.util.Util;

/**
 * Properties-backed settings that fall back to default properties.
 * Use {@code isPropertyPresent(key)} when there is no default property.
 */
public class Persist {

	private boolean mHasChanged = false;
	public synchronized boolean isChanged() { return mHasChanged; }

	private final Properties fDefaultProperties;
	private final Properties fProperties;
	
	protected Persist(Properties props, Properties defProps) {
		fProperties = props;
		fDefaultProperties = defProps;
	}

	protected synchronized String getString(String key) {
		// An override wins and the default is the fallback; a key found in neither gives null.
		return fProperties.getProperty(key, fDefaultProperties.getProperty(key));
	}
	
	protected boolean get_boolean(String key) {
		// A key missing from both Properties makes the switch on null throw NullPointerException.
		// Any other text, such as "TRUE" or "yes", falls back to parsing the default, and
		// Boolean.parseBoolean gives false for a null or non-"true" default.
		switch (getString(key)) {
		default: return Boolean.parseBoolean(fDefaultProperties.getProperty(key));
		case "false": return false;
		case "true": return true;
		}
	}

	protected int get_int(String key) {
		// Unparsable or missing text such as "12a" falls back to the default. If the default
		// cannot be parsed either, NumberFormatException propagates to the caller; the long and
		// double getters work the same way.
		try {
			return Integer.parseInt(getString(key));
		}
		catch (NumberFormatException nfe) {
			return Integer.parseInt(fDefaultProperties.getProperty(key));
		}
	}

	protected long get_long(String key) {
		try {
			return Long.parseLong(getString(key));
		}
		catch (NumberFormatException nfe) {
			return Long.parseLong(fDefaultProperties.getProperty(key));
		}
	}

	protected double get_double(String key) {
		try {
			return Double.parseDouble(getString(key));
		}
		catch (NumberFormatException nfe) {
			return Double.parseDouble(fDefaultProperties.getProperty(key));
		}
	}

	protected <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
		// The default constant is built before Util.valueOf is called, so a missing or unknown
		// default throws even when the stored value is valid.
		return Util.valueOf(
				enumClass,
				getString(key),
				Enum.valueOf(enumClass, fDefaultProperties.getProperty(key))
		);
	}


	protected boolean isPropertyPresent(String key) {
		// A key counts as present if either the overrides or the defaults hold it.
		return (getString(key) != null);
	}
	
	/// SETTERs

	protected synchronized void setProperty(String key, String val) {
		// Comparing against the effective value makes setting a default value a no-op. Example:
		// default "10" with no override, then setProperty(key,"10"), stores nothing and leaves the
		// changed flag false. A null val throws NullPointerException.
		if (!val.equals(getString(key))) {
			fProperties.setProperty(key, val);
			mHasChanged = true;
		}
	}

	protected void setProperty(String key, boolean val) {
		// Booleans are stored as "true" or "false", the only two strings get_boolean accepts
		// without falling back.
		setProperty(key, String.valueOf(val));
	}

	protected void setProperty(String key, int val) {
		setProperty(key, String.valueOf(val));
	}

	protected void setProperty(String key, long val) {
		setProperty(key, String.valueOf(val));
	}
	

	protected void setProperty(String key, double val) {
		setProperty(key, String.valueOf(val));
	}


	protected <E extends Enum<E>> void setProperty(String key, E val) {
		// Stored by name(), which is what Enum.valueOf expects when the value is read back.
		setProperty(key, val.name());
	}


	/** collects properties from the notifier and applies each one as a setting */
	protected synchronized Properties catchUpProperties(Memorium.Notifier notifier) {
		Properties collected = new Properties();
		// The notifier fills a fresh Properties. Each entry is then applied through setProperty,
		// so only entries that actually differ mark the settings changed. The live fProperties is
		// returned, not a copy.
		notifier.causeNotification(collected);
		collected.forEach((k, v) -> setProperty(k.toString(), v.toString()));
		return fProperties;
	}

	
	/// STORE
	
	/** removes all properties which equal their default */
	private synchronized void unfault() {
		// Entries are deleted through iterator.remove so the entry set can be changed while it is
		// being walked.
		Iterator<Map.Entry<Object, Object>> iterator = fProperties.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			var key = entry.getKey();
			var probable = entry.getValue();
			
			// An override equal to its default is removed, and reads still give the same value
			// through the fallback. An override with no default is kept unless its value is null.
			if (Objects.equals(fDefaultProperties.get(key), probable)) {
				iterator.remove();
			}
		}
	}

	/** consumes {@link #isChanged()}<br>
	 *
	 * @return true if stored or unchanged; false if the path is unavailable or an exception was thrown */
	protected synchronized boolean isStore(File file) {
		// Nothing is written when unchanged and already stored.
		if (!isChanged() && file.exists()) { return true; }
		
		// When the path cannot be ensured, nothing is written and false is returned.
		if (IoUtil.ensurePath(file)) {
			// Pruning happens before writing, so the file holds only values that differ from the
			// defaults.
			unfault();
			
			// Passing false truncates the file rather than appending to it.
			try (OutputStream os = new FileOutputStream(file, false)) {
				fProperties.store(os, null);
				// The flag is cleared only after a successful store. On IOException it stays set,
				// so the next call tries again.
				mHasChanged = false;
				return true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return false;
	}

	/** strips line breaks, backslashes and "<HTML" markers */
	protected static String sanitize(String input) {
		// Example: a, backslash, b, a line break, then "<HTML>x" becomes "ab>x".
		return input.replace("\n", "").replace("\r", "")
				.replace("\\", "").replace("<HTML", "");
	}

}
