/*
 * Summarises a group of Regfis, either the browser's selection or a series, into counts and flags
 * fixed at construction. Each value calls the supplier for a fresh stream, so the group is walked
 * several times. getCopyRfs streams again when called and reflects the source at that moment.
 */
package oz.zomg.fileaxy.core.file;

import java.util.function.Supplier;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;

/**
 * Determine attributes about a group of files being selected in the FilesBrowser.
 */
public class RfGroupAttributes implements Design.Immutable
{
	private final Supplier<Stream<Regfi>> fStreamSupplier;
	
	public final int promoteCount, demoteCount, trashCount, count;
	
	public final boolean isOneOrMoreRfs, isOneOrMoreDirCrucial;
	
	/**
	 * If <code>true</code>, at least one is part of {@link PathsFavorited#isProtected(String)} or OS-crucial. 
	 */
	public final boolean isOneOrMoreDirProtected;
	
	/**
	 * At least one exist.
	 */
	public final boolean isOneOrMoreExist;
	
	/**
	 * At least one is viewable.
	 */
	public final boolean isOneOrMoreViewable;
	
	public final boolean isAllOpenable, isAllInTrash, isAllPromoted, isAllDemoted;
	
	public final boolean isAllDirWritable;
	
	public final String[] parentPathNames;
	
	public RfGroupAttributes(FilesBrowser filesBrowser)
	{
		this(filesBrowser.getPathsFavorited(), () -> filesBrowser.getInventory().streamSelected());
	}
	
	public RfGroupAttributes(SeriesControllable series)
	{
		this(series.getFilesBrowser().getPathsFavorited(), series::stream);
	}
	
	private RfGroupAttributes(PathsFavorited pathsFav, Supplier<Stream<Regfi>> streamSupplier)
	{
		fStreamSupplier = streamSupplier;
		
		count = (int) fStreamSupplier.get().count();
		promoteCount = (int) fStreamSupplier.get().filter(RfPredicates.RF_PROMOTED_PREDICATE).count();
		trashCount = (int) fStreamSupplier.get().filter(RfPredicates.RF_TRASHED_PREDICATE).count();
		// Every Regfi not promoted counts as demoted; with an empty group all three isAll flags
		// come out true.
		demoteCount = (count - promoteCount);
		
		isAllInTrash = (count == trashCount);
		isAllPromoted = (count == promoteCount);
		isAllDemoted = (count == demoteCount);
		isOneOrMoreRfs = (count != 0);
		
		// Parent paths are gathered once and ordered case-insensitively before the folder checks.
		parentPathNames = RfUtil.gatherParentPathNames(fStreamSupplier.get());
		PathNameUtil.orderCaseInsensitive(parentPathNames);
		
		// Each flag builds on the one before: a crucial folder makes the group protected, and a
		// protected group makes isAllDirWritable false without asking the folders.
		isOneOrMoreDirCrucial = Stream.of(parentPathNames).anyMatch(PlatformUtil::isOsCrucial);
		isOneOrMoreDirProtected = isOneOrMoreDirCrucial || Stream.of(parentPathNames).anyMatch(pathsFav::isProtected);
		isAllDirWritable = !isOneOrMoreDirProtected && Stream.of(parentPathNames).map(FolderCentral::getFolder).allMatch(Folder::isWritable);
		
		// A Regfi is tested for existence only when its folder is believed to exist.
		isOneOrMoreExist = (isOneOrMoreRfs 
				&& fStreamSupplier.get().filter(rf -> rf.getFolder().isExists()).sorted().anyMatch(RfPredicates.RF_EXISTS_PREDICATE));
		isOneOrMoreViewable = (isOneOrMoreExist 
				&& fStreamSupplier.get().filter(RfPredicates.RF_VIEWABLE_PREDICATE).filter(rf -> rf.getFolder().isExists()).anyMatch(RfPredicates.RF_EXISTS_PREDICATE));
		
		// True whenever no parent folder is OS-crucial; otherwise every Regfi must be viewable and
		// at least one viewable one must exist.
		isAllOpenable = (!isOneOrMoreDirCrucial 
				|| (isOneOrMoreViewable && fStreamSupplier.get().allMatch(RfPredicates.RF_VIEWABLE_PREDICATE)));
	}
	
	public Regfi[] getCopyRfs()
	{
		return fStreamSupplier.get().toArray(Regfi.ARRAY_FACTORY);
	}
	
	@Override
	public String toString()
	{
		return StrUtil.formatWhole(count);
	}
}
