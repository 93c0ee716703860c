/*
 * Series whose file controls can also be looked up by prefix; hasFileControl tells whether
 * getFileControl would find one.
 */
package oz.zomg.fileaxy.browser.series;

import oz.zomg.fileaxy.core.file.ui.FileControllable;

public interface MiscSeriesControllable extends SeriesControllable {
	
	boolean hasFileControl(String maybePrefix);
	FileControllable getFileControl(String prefix);
	@Override boolean isEmpty();
	
}
