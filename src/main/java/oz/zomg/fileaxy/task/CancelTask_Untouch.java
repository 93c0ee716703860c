/*
 * Resets last-modified times, either to each file's creation time or to times given in a map, and
 * reports the files actually changed to RfCentral. It is Writable, so TheWorker queues it on the
 * write team.
 */
package oz.zomg.fileaxy.task;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;

public class CancelTask_Untouch extends ABrowserCancelTask
	implements Tasklette.Writable
{
	private final Regfi[] fOrderedRfs;
	/**
	 * null selects creation-time mode; otherwise it is index-aligned with fOrderedRfs.
	 */
	private final long[] fModificationEpochMs;


	public CancelTask_Untouch(final FilesBrowser fb, final Regfi...rfArray) {
		super("Untouching", fb);

		fOrderedRfs = rfArray;
		// Sorts the caller's array in place.
		Arrays.sort(fOrderedRfs);
		fModificationEpochMs = null;
	}

	public CancelTask_Untouch(final FilesBrowser fb, final Map<Regfi,Long> rfMap) {
		super("Untouching", fb);

		fOrderedRfs = RfUtil.createArray(rfMap.keySet());
		Arrays.sort(fOrderedRfs);
		// Times are read after the keys are sorted, so index i matches fOrderedRfs[i].
		fModificationEpochMs = Stream.of(fOrderedRfs)
			.map(rfMap::get)
			.mapToLong(Long::longValue)
			.toArray();
	}


	@Override
	public void run() {
		final Regfi[] modArray = (fModificationEpochMs == null)
			? untouchWithCreation()
			: untouchProgrammatically();

		// Files already written before a cancel are still reported to RfCentral.
		if (!isCanceled() || modArray.length > 0) {
			RfCentral.updateModificationTime(modArray);
		}
	}


	//UNTOUCH WITH CREATION TIME
	private Regfi[] untouchWithCreation() {
		final Regfi[] toTouchArray = Stream.of(fOrderedRfs)
			.filter(rf -> !isCanceled())
			.filter(RfPredicates.RF_EDITED_PREDICATE)
			.map(Regfi::access)
			.filter(rfContent -> rfContent.getFileCreationEpochMillisec() > 347_133_600_000L) //JANUARY 1981
			.map(ContentAccess::getRf)
			.toArray(Regfi.ARRAY_FACTORY);
		final Progression<Regfi> progression = new Progression<>(toTouchArray.length);

		// Keeps only files whose setLastModified returned true.
		return Stream.of(toTouchArray)
			.filter(progression)
			.filter(rf -> rf.createFileSpec().setLastModified( rf.access().getFileCreationEpochMillisec() ))
			.toArray(Regfi.ARRAY_FACTORY);
	}


	//UNTOUCH PROGRAMMATICALLY
	private Regfi[] untouchProgrammatically() {
		// Skips files already at their target time; this mode neither checks for cancel nor
		// reports progress.
		final Regfi[] retArray = IntStream.range(0, fOrderedRfs.length)
			.filter(ndx -> (fOrderedRfs[ndx].access().getFileModificationEpochMillisec() != fModificationEpochMs[ndx]))
			.filter(ndx -> fOrderedRfs[ndx].createFileSpec().setLastModified( fModificationEpochMs[ndx] ))
			.mapToObj(ndx -> fOrderedRfs[ndx])
			.toArray(Regfi.ARRAY_FACTORY);

		return retArray;
	}

}//EOFile
