package oz.zomg.fileaxy.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.SearchTerm3;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;

/**
 * Holds the current text search for a browser and gathers its hits for the GUI.
 */
public class Searcher extends AFBer
{
	/** HTML tip describing the search term syntax. */
	public static final String SEARCH_TERM_TIP = "<HR>"+"<B>"+"quotes"+"</B>"+" require exact match, ex. "+"<I>"+"\"a\""+"</I>"
	+ "<BR>"+"<B>"+"'&'"+"</B>"+" will require each search term be present, ex. "+"<I>"+"Sun & Moon"+"</I>"
	+ "<BR>"+"<B>"+"'*'"+"</B>"+" will wildcard a prefix, ex. "+"<I>"+"2013*"+"</I>"
	  +"<BR>"+"or wildcard a suffix, ex. "+"<I>"+"*.png"+"</I>"
	+ "<BR>"
	;
	
	//----------------------------------------------------------------- ESearchWhere
	
	/**
	 * Which aspect of a {@link Regfi} a search term is matched against.
	 */
	public static enum ESearchWhere
	{
		/**
		 * Each constant matches the search term against one attribute of an Rf.
		 */
		Name((sel,rf)->sel.doesMatch(rf.getFileName())),
		Path((sel,rf)->sel.doesMatch(rf.getAbsolutePathName())), 
		Folder((sel,rf)->sel.doesMatch(rf.getFolderName())), 
		Directory((sel,rf)->sel.doesMatch(rf.getParentPathName())), 
		Owner((sel,rf)->sel.doesMatch(rf.access().getOwnerName())), 
		MIME((sel,rf)->sel.doesMatch(rf.access().getMime())),
		/**
		 * SHA1 matches only when the digest is already available; otherwise it is false and no
		 * digest is computed.
		 */
		SHA1((sel,rf)->rf.isInfoAvailable(ContentAccess.EAvailable.SHA1)
			&& sel.doesMatch(rf.access().getSha1(Cancel.NO_CANCELER).toString())), 
		;
		
		final BiPredicate<SearchTerm3<String>,Regfi> fBiPred;
		private ESearchWhere(BiPredicate<SearchTerm3<String>,Regfi> aExists)
		{
			fBiPred=aExists;
		}
		public boolean doesMatch(SearchTerm3<String> sel, Regfi rf)
		{
			return fBiPred.test(sel,rf);
		}
		
		/**
		 * Only Owner and MIME return false; SHA1 counts as non-blocking because it is tested only
		 * when already available.
		 */
		public boolean isNonBlocking()
		{
			return this != Owner 
					&& this != MIME
					;
		}
	}//endenum
	
	//----------------------------------------------------------------- ANC
	
	private static boolean _isDateMatch(SearchTerm3<String> sel, long millis)
	{
		// A date matches in either its year-month-day form or its Date.toString() form.
		return sel.doesMatch(TimeUtil.getYearMonthDay(millis))
		|| sel.doesMatch(new Date(millis).toString());
	}
	
	//----------------------------------------------------------------- FIELDS
	private final ArrayList<Regfi> fFoundList = new ArrayList<>();
	
	/**
	 * The current search, or {@code null} when there is no search.
	 */
	private SearchPredicator mSearchPredicate = null;
	
	
	
	
	
	//-----------------------------------------------------------------  INIT
	
	Searcher(FilesBrowser fb)
	{
		super(fb);
	}
	
	
	//-----------------------------------------------------------------  PUBLIC ASCENDANT
	public SearchPredicator getSearchPredicator()
	{
		return mSearchPredicate;
	}
	
	/**
	 * @return The specified Rfs which match the current search, or none if
	 * 	there is no search.
	 */
	public Regfi[] reduce(Regfi[] rfs)
	{
		// With no search the result is empty, not the input array.
		if(mSearchPredicate == null)
		{
			return Regfi.NO_RFS;
		}
		
		final Regfi[] filters = Stream.of(rfs)
			.filter(mSearchPredicate) 
			.toArray(Regfi.ARRAY_FACTORY);
		
		return filters;
	}

	
	//-----------------------------------------------------------------  PUBLIC DESCENDANT
	
	void doTextSearch(final String text, final ESearchWhere searchWhere)
	{
		beginTextSearch(text, searchWhere);
		// Forces endSearch() to set the hits into the GUI for this new search.
		if(mSearchPredicate != null) mSearchPredicate.mWasSearchCurrent = false;
		getFilesBrowser().getNotifications().getNotifier_SearchMutation()
			.causeNotification(getFilesBrowser(), NotificationHolder.EStateMutation.SEARCH_PREDICATE, mSearchPredicate);
		// Runs after the notification, so hits recorded through the predicator during it are
		// already in fFoundList.
		endSearch();
	}


	//-----------------------------------------------------------------  SEARCH > BEGIN | COLLECT | END ...
	/**
	 * Prepares a text search.
	 * @param searchText The search term to look for in {@linkplain ESearchWhere 
	 * context}.  If empty, then any search is canceled.
	 * 
	 * @param searchWhere The context in which to search for the specified 
	 * search term.
	 */
	private void beginTextSearch(final String searchText, final ESearchWhere searchWhere)
	{
		// Cleared first because the new predicator records its hits into this same list.
		fFoundList.clear();
		
		SearchPredicator searchPredicator = new SearchPredicator(searchWhere, searchText, fFoundList);
		// An empty term cancels the search by leaving no predicator.
		if(!searchPredicator.isEmptyTerm())
			mSearchPredicate = searchPredicator;
		else
			mSearchPredicate = null;
	}

	
	
	private void endSearch()
	{
		if(mSearchPredicate == null)
		{////no search, clear the hits
			getFilesBrowser().getUi().clearSearchHits();
			fFoundList.clear();
			// Trimmed so a large earlier result does not keep its backing array.
			fFoundList.trimToSize();
		}
		else if(!mSearchPredicate.mWasSearchCurrent)
		{////found hits, set them into the GUI
			// Skipped when setWasCurrent() was called, leaving the GUI hits as they are.
			Regfi[] hits = RfUtil.createArray(fFoundList);
			Arrays.sort(hits, RfComparators.FILE_CI_NAME_PARENT_COMPARATOR);
			getFilesBrowser().getUi().setSearchHits(hits);
			
			// Cleared once copied; the hits now live in the array handed to the GUI.
			fFoundList.clear();
		}
	}
	
	public int getSearchHitCount()
	{
		return mSearchPredicate != null ? mSearchPredicate.getHitCount() : 0;
	}
	
	public void doSearchAgain()
	{
		// Unlike doTextSearch, mWasSearchCurrent is not reset here, so the GUI is updated only if
		// it is still false.
		getFilesBrowser().getNotifications().getNotifier_SearchMutation()
			.causeNotification(getFilesBrowser(), NotificationHolder.EStateMutation.SEARCH_PREDICATE, mSearchPredicate);
		endSearch();
	}
	
	
	
	
	
	
	
	//----------------------------------------------------------------- SEARCH PREDICATOR
	
	/**
	 * Combines the {@link Predicate} for testing against {@linkplain Regfi Rfs} 
	 * with the state of hit count.
	 * <P>
	 * 
	 */
	public static final class SearchPredicator
	extends SearchTerm3<String>
	implements Predicate<Regfi>
	{
		private final ESearchWhere fSearchWhereEnum;
		private final String fSearchText;
		private final List<Regfi> fFoundList; 
		
		/*
		 * When false, the found hits are set into the GUI at the end of a
		 * search.
		 */
		private boolean mWasSearchCurrent = false;
		
		//-----------------------------------------------------------------  INIT
		/**
		 * Internal ctor
		 */
		private SearchPredicator(ESearchWhere searchWhereEnum, String searchText, List<Regfi> resultsListParam)
		{
			super(searchText, false, true);
			
			assert searchWhereEnum != null && searchText != null;
			this.fSearchWhereEnum = searchWhereEnum;
			this.fSearchText = searchText;
			this.fFoundList = resultsListParam;
		}
		public SearchPredicator(ESearchWhere searchWhereEnum, String searchText)
		{
			// The list is immutable and empty, so an instance built here must never record a hit;
			// incrementSearchHitCount would throw.
			this(searchWhereEnum, searchText, Collections.emptyList());
		}
		
		//-----------------------------------------------------------------  PUBLIC ASCENDANT
		public ESearchWhere getSearchWhere(){ return fSearchWhereEnum; }
		public String getSearchText(){ return fSearchText; }
		public boolean isEquivalent(ESearchWhere aSearchWhere, String aSearchText)
		{
			// aSearchText must not be null.
			return aSearchWhere == fSearchWhereEnum && aSearchText.equals(fSearchText);
		}
		
		public void setWasCurrent()
		{
			mWasSearchCurrent = true;
		}
		
		//-----------------------------------------------------------------  PUBLIC DESCENDANT
		
		public void incrementSearchHitCount(Regfi rf)
		{
			super.incrementHitCount();
			fFoundList.add(rf);
		}
		@Override
		public void resetHitCount()
		{
			// The list and the count are reset together so they stay in step.
			this.fFoundList.clear();
			super.resetHitCount();
		}
		
		
		//-----------------------------------------------------------------  OVERRIDE: OBJECT
		
		/**
		 * NB: {@link #mWasSearchCurrent} is NOT part of the hashCode.
		 */
		@Override
		public final int hashCode()
		{
			// Uses the same two fields as equals, so predicators with equal where and text are
			// equal whatever their hits.
			return (31 * fSearchWhereEnum.hashCode()) + fSearchText.hashCode();
		}
		@Override
		public final boolean equals(Object oththr)
		{
			if(oththr == this)
				return true;
			if(oththr == null || oththr.getClass() != this.getClass())
				return false;
			SearchPredicator othsp = (SearchPredicator)oththr;
			return this.fSearchWhereEnum == othsp.fSearchWhereEnum
				&& this.fSearchText.equals(othsp.fSearchText);
		}
		
		
		//-----------------------------------------------------------------  OVERRIDE: PREDICATE
		
		@Override
		public boolean test(Regfi rf)
		{
			return this.fSearchWhereEnum.doesMatch(this, rf);
		}
		
	}//endclass
	



	


}//endclass
