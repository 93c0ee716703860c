package oz.zomg.fileaxy.browser;

import java.util.concurrent.atomic.AtomicReference;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy.core.file.Regfi;

/**
 * Holds the minimal data needed to restore the most recently closed
 * {@link FilesBrowser}, rather than holding onto the {@link FilesBrowser}
 * itself.
 *
 */
public class PreviousFilesBrowser
	implements Design.Singleton
{
	/**
	 * Holds at most one closed browser; each later close replaces it.
	 */
	private static final AtomicReference<PreviousFilesBrowser> _PFB_ATOM = new AtomicReference<>();
	
	private final String fUserNote;
	private final String[] fImportedPathNames;
	private final Regfi[] fRfs;
	private final PathsFavorited.FavoriteDir[] fFavoriteDirs;



	/**
	 * Captures the browser's user note, favorited, imported and inventoried data.
	 */
	private PreviousFilesBrowser(FilesBrowser fb)
	{
		this.fUserNote = fb.getPersister().recallUserNote();
		this.fFavoriteDirs = fb.getPathsFavorited().getFavoriteDirs();
		this.fImportedPathNames = fb.getPathsImported().getPathNames();
		this.fRfs = fb.getInventory().copyRfs(); 
	}
	
	private void doRestore()
	{
		BrowserFactory.create(fUserNote, fRfs, fImportedPathNames, fFavoriteDirs);
	}



	/**
	 * Remembers the closed browser unless its inventory is empty.
	 */
	static void closed(FilesBrowser fb)
	{
		// A browser closed with an empty inventory leaves any earlier remembered one in place.
		if(!fb.getInventory().isEmpty())
		{
			_PFB_ATOM.set(new PreviousFilesBrowser(fb));
		}
	}
 
	public static void restore()
	{
		 // Cleared before restoring, so one capture restores once. Check isRestorable() first:
		 // with nothing held this throws NullPointerException.
		 _PFB_ATOM.getAndSet(null).doRestore();
	}
	
	public static boolean isRestorable()
	{
		return _PFB_ATOM.get() != null;
	}
	
	public static int getRestorableCount()
	{
		// Same precondition as restore(): there must be a held browser.
		return _PFB_ATOM.get().fRfs.length;
	}
	
	public static void unleak()
	{
		// Drops the capture so its arrays can be garbage collected.
		_PFB_ATOM.set(null);
	}
}
