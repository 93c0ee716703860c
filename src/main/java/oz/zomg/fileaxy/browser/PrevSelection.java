package oz.zomg.fileaxy.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;

/**
 * Keeps a history of past selections, each sorted by file path, holding at most 24 of them.
 */
public class PrevSelection extends AFBer
{
	private static final Comparator<Regfi> _FPAN_COMPARATOR = RfComparators.FILE_PATH_ALPHANUM_COMPARATOR;
	
	private final List<Regfi[]> fPrevSelectedRfsList = new ArrayList<>();
	
	
	
	PrevSelection(FilesBrowser fb)
	{
		super(fb);
	}



	/**
	 * arrOld and arrNew are parallel: arrNew[i] replaces arrOld[i] wherever it appears. The stored
	 * arrays are changed in place.
	 */
	void updateApplicable(Regfi[] arrOld, Regfi[] arrNew)
	{
		final Set<Regfi> oldset = SetFactory.createHashing(arrOld);
		
		for (Regfi[] a : fPrevSelectedRfsList)
		{////for each array containing Regfi's
			
			boolean applicable=false;
			
			for(int ai=0; ai < a.length; ai++)
			{////for each element in the array
				Regfi ar = a[ai];
				// The hash set test skips the linear scan of arrOld for elements that are not
				// being replaced.
				if(oldset.contains(ar))
				{////The array currently has a matching OLD Rf ==> Replace it now.
					
					for(int ri=0; ri < arrOld.length; ri++)
					{////for each old version Regfi
						if(ar.equals(arrOld[ri]))
						{//replace it with its new version
							a[ai] = arrNew[ri];
							applicable=true;
							//break inner-most loop [FOR REPLACEMENT], as it's just finished.
							break;
						}
					}////inner loop
				}
			}////inner loop
			
			if(applicable){
				// Re-sorted because a replacement can have a different path and so a different
				// position.
				Arrays.sort(a, _FPAN_COMPARATOR); 
			}
			
		}////outer loop
	}
	
	void addCurrentSelection()
	{
		Inventory fs = getFilesBrowser().getInventory(); 
		if(! fs.isSelection() || fs.isSelectionAll())
			return; //no or complete selection, disregard
		
		int psc = fPrevSelectedRfsList.size();
		
		Regfi[] curRfs = fs.copySelectedRfs();
		
		Regfi[] prevRfs = psc == 0
				? Regfi.NO_RFS
				: fPrevSelectedRfsList.get(psc-1);
		
		// Sorting first makes the comparison with the last entry independent of selection order.
		Arrays.sort(curRfs, _FPAN_COMPARATOR);
		if(Arrays.equals(prevRfs, curRfs))
			return; //No change from last addition
		
		fPrevSelectedRfsList.add(curRfs);
		
		//Limit
		if(fPrevSelectedRfsList.size() == 25)
		{
			fPrevSelectedRfsList.remove(0);
		}
	}
	
	void removeSelection(Regfi[] prevSelRfs)
	{
		if(prevSelRfs.length == 0)
			return;
		
		// Arrays compare by identity, so only the very array instance held in the list is removed.
		fPrevSelectedRfsList.remove(prevSelRfs);
	}
	
	
	
	
	
	
	
	//--------------------------------------------------------------------------
	//-- INTERFACE: PUBLIC ASCENDANT
	//--------------------------------------------------------------------------
	
	public void clearAll()
	{
		fPrevSelectedRfsList.clear();
	}
	

	public Regfi[][] getAllPrevSelectedRfs()
	{
		return Util.createArray(Regfi[].class, fPrevSelectedRfsList);
	}
	
	
	
	
	
}//endclass
