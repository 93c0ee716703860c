package oz.zomg.fileaxy.browser;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.service.TheQuitter;
import oz.zomg.fileaxy._common.service.TheTimerService;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;

/**
 * Static helpers for saving browsers, the periodic auto save and listing saved browser folders;
 * never instantiated.
 */
public class PersisterUtil
{
	/**
	 * Auto save occurs about every 3 minutes.
	 */
	private static final int _AUTO_SAVE_DELAY_MILLISEC = 3 * 60 * 1_000 - 3 * 1000;
	public static final boolean IS_AUTO_SAVE = true;
	
	/**
	 * Indicates if the auto save occurs on the EDT (true) or separate thread (false).
	 */
	private static final boolean _IS_AUTO_SAVE_EDT = false;
	
	/**
	 * Development flag, currently unused.
	 */
	private static final boolean _DEBUG = false;




	private PersisterUtil()
	{/**/}


	
	private static boolean _isChangedFromPersisted(FilesBrowser fb)
	{
		// Runs before isChanged() so that property edits not yet taken into the persister count as
		// a change.
		fb.getPersister().catchUpProperties();
		
		// The checks short-circuit: later parts are not asked once an earlier one reports a
		// change.
		return fb.getPersister().isChanged()
				|| fb.getPathsFavorited().isChangedFromPersisted()
				|| fb.getPathsImported().isChangedFromPersisted()
				|| fb.getInventory().isChangedFromPersisted()
				;
	}
	
	/**
	 * <B>Save</B> all data for all changed {@link FilesBrowser FilesBrowsers}.
	 * When {@code autoSaveOnly} is {@code true}, only those browsers whose
	 * auto-save preference is set are saved.
	 * @param autoSaveOnly
	 */
	public static synchronized void persistAll(boolean autoSaveOnly)
	{
		long time = 0;
		
		Predicate<FilesBrowser> prefAutoSaveP = autoSaveOnly 
			? (fb)->{ return fb.getPersister().recallIsAutoSave(); }
			: Fn.truePredicate() //Every browser
		;
		
		// The auto-save preference filter runs first, so the change check, which calls
		// catchUpProperties(), runs only on browsers that pass it.
		FilesBrowser[] fbs = Browsers.stream()
				.filter(prefAutoSaveP)
				.filter(PersisterUtil::_isChangedFromPersisted)
				.toArray(Browsers.ARRAY_FACTORY);
		
		_persist(fbs);
	}
	
	private static void _persist(FilesBrowser[] fbs)
	{
		if(fbs.length == 0)
			return; //GUARD: no browser to persist
		
		// Counts each changed, accessible Rf once per browser inventory holding it, e.g. an Rf in
		// browsers A and B counts 2.
		Histogram32<Regfi> histoPersistedRfs = new Histogram32<>(Regfi.class);
		
		/////
		// Tally the number of persisted Rfs for each browser.
		/////
		Stream.of(fbs)
			.map(FilesBrowser::getInventory)
			.flatMap(Inventory::stream)
			.filter(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE)
			.map(Regfi::access)
			.filter(ContentAccess::isChangedFromPersisted)
			.map(ContentAccess::getRf)
			.forEach(histoPersistedRfs::increment);
		
		/////
		// Keep only the changed Rfs which are shared by two or more browsers.
		/////
		histoPersistedRfs.removeOnesies();
		
		// After removeOnesies() only Rfs counted two or more times remain: the A+B Rf with count 2
		// stays, an Rf only in A with count 1 is dropped.
		final Set<Regfi> sharedPersistedRfs = histoPersistedRfs.getKeySet(); 
		
		/////
		// If no shared or inter dependant Rfs among all of the FilesBrowsers
		// then each Browser is essentially independent, just persist each one.
		/////
		if(sharedPersistedRfs.isEmpty())
			Stream.of(fbs).map(FilesBrowser::getPersister).forEach(Persister::writeFiles);
		
		/////
		// Else, parts may be shared, don't use each Browser's parts; harvest
		// only known parts from browsers so that many are not rewritten in
		// parts by each individual browser two or more times.  
		/////
		else
		{
			// Fetch all unique persisted  Rfs for all browser
			// then store the encoded representation and result in a memo.
			StringBuilder txtSb = new StringBuilder(63);
			// Twice the entry count keeps the map under the default 0.75 load factor, so it never
			// rehashes while filling.
			Map<Regfi,String> memoPersist = new HashMap<>(sharedPersistedRfs.size() *2);
			for(Regfi rf : sharedPersistedRfs)
			{////for all unique, persistables Rf's
				// The builder is reused, so its length is reset to keep each memo value limited to
				// one Rf's encoding.
				txtSb.setLength(0);
				rf.access().appendPersist(txtSb);
				memoPersist.put(rf, txtSb.toString());
			}
			
			/////
			// Each Inventory must mark that it needs to rewrite of all of the Rfs/Files
			// because even if Rfs may be empty or unchanged, a common Rf
			// was changed via a different browser.
			/////
			for(FilesBrowser fb : fbs)
			{
				Inventory inventory = fb.getInventory();
				// Iterates the smaller side and probes the larger, e.g. 3 memo entries against
				// 1000 inventory Rfs costs 3 lookups.
				if(memoPersist.size() <= inventory.getCount()
					? memoPersist.keySet().stream().anyMatch(inventory::contains)
					: inventory.stream().anyMatch(memoPersist::containsKey))
					inventory.setPersistRewrite();
				// Every browser gets the memo, including one that shares none of its Rfs and so
				// was not marked for rewrite.
				fb.getPersister().writeFiles(memoPersist);
			}
		}
	}
	
	
	
	
	
	



	/**
	 * Schedules a save of all auto-saving browsers' content after about three
	 * minutes, then schedules itself again. This repeats until
	 * {@link TheQuitter} reports that quitting has begun.
	 */
	public static void startAutoSave()
	{
		Runnable runByRunnable = ()->{
			// Once quitting has begun nothing is saved and nothing is rescheduled, which ends the
			// cycle.
			if(!TheQuitter.hasQuit())
			{///GUARD: only persist if quitting hasn't begun
				persistAll(true);
				// Rescheduled only after the save returns, so the next delay counts from its end
				// and auto saves never overlap.
				startAutoSave();
			}
		};
		
		// The delay is 3*60*1000 - 3*1000 = 177,000 ms, i.e. 2 min 57 s.
		TheTimerService.INSTANCE.schedule(_AUTO_SAVE_DELAY_MILLISEC, runByRunnable);
	}
	
	
	
	
	
	
	
	/**
	 * Returns null when the browsers path is not a readable directory (File.listFiles); otherwise
	 * the newest folder is first.
	 */
	public static File[] getAllPersistedBrowserDirs()
	{
		File[] files = new File(PathConst.BROWSERS_PATH_NAME).listFiles(DirectoryUtil.NO_HIDDEN_DIRECTORIES_FF);
		if(files != null && files.length != 0)
		{
			// Reversed so the most recently modified folder comes first.
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		}
		return files;
	}
	
	




	
	
	
	//--------------------------------------------------------------------------
	//-- NESTED TYPES
	//--------------------------------------------------------------------------
	
	
	/** Arrays of Strings for parent path names, file names and their supplementals. 
	 */
	static class ParentsFilesAndSupplementals
	{
		
		/**
		 * An empty instance: all four arrays have length zero.
		 */
		ParentsFilesAndSupplementals(){
			this(StrUtil.NO_STRINGS,StrUtil.NO_STRINGS,StrUtil.NO_STRINGS,StrUtil.NO_STRINGS);
		}
		
		ParentsFilesAndSupplementals(String[]parents,String[]files,String[]names,String[]paths){
			// Parent path names and file names are parallel: entry i of each describes the same
			// file.
			assert parents.length==files.length;
			this.fParentPathNames=parents;
			this.fFileNames=files;
			this.fSupplementals=names;
			this.fUniqueSortedPpns=paths;
		}
		
		final String[] fParentPathNames;
		final String[] fFileNames;
		/** Supplemental extra values. */
		final String[] fSupplementals;
		final String[] fUniqueSortedPpns;

		int getLength()
		{
			// The length is taken from the file names array.
			return fFileNames.length; 
		}
		
		@Override
		public String toString()
		{
			return ParentsFilesAndSupplementals.class + "  length="+getLength();
		}
		
	}//endclass
	
	
	
}//endclass
