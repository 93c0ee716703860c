/*
 * Checks Regfi entries against the file system and collects either those whose files are not found
 * or, with negation enabled, those whose files are found. One constructor reads the browser's
 * whole inventory when the task is built; the other takes the caller's array. Only an uncanceled
 * run delivers the result to the callback.
 */
package oz.zomg.fileaxy.task;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;

/**
 * @see {@link CancelTask_ExtensionHistoRf}
 */
public class CancelTask_FileNotFound extends ABrowserCancelTask {
	private final Regfi[] fExamineRfs;
	private final RfPredicates.ENegate fNegate;
	/**
	 * BiConsumer<FilesBrowser, Regfi[] fileNotFoundRfs>
	 */
	private final BiConsumer<FilesBrowser, Regfi[]> fRfsFuture;

	/**
	 * BiConsumer<FilesBrowser, Regfi[] fileNotFoundRfs>
	 */
	public CancelTask_FileNotFound(String taskName, FilesBrowser filesBrowser, RfPredicates.ENegate negate, BiConsumer<FilesBrowser, Regfi[]> rehookEdgeRootsDoneFuture) {
		super(taskName, filesBrowser);
		assert negate != null;
		fNegate = negate;
		// The inventory is read when the task is built, not when it runs.
		fExamineRfs = filesBrowser.getInventory().copyRfs();
		fRfsFuture = rehookEdgeRootsDoneFuture;
	}

	/**
	 * BiConsumer<FilesBrowser, Regfi[] fileNotFoundRfs>
	 */
	public CancelTask_FileNotFound(String taskName, FilesBrowser filesBrowser, RfPredicates.ENegate negate, Regfi[] examineRfs, BiConsumer<FilesBrowser, Regfi[]> rehookEdgeRootsDoneFuture) {
		super(taskName, filesBrowser);
		fNegate = negate;
		// The caller's array is kept as is, so the sort in run reorders the caller's own array.
		fExamineRfs = examineRfs;
		fRfsFuture = rehookEdgeRootsDoneFuture;
	}

	@Override
	public void run() {
		// Sorts in place by Regfi's natural order before both the predicator and the filtering
		// read the array.
		Arrays.sort(fExamineRfs);

		final Predicate<Regfi> pred[];
		// Built over the whole sorted array, with this task passed in as well.
		final Predicate<Regfi> base_OnlyFileNotFoundHit = new RfPredicates.FileNotFoundPredicator(Stream.of(fExamineRfs), this);

		// Index 0 counts progress and drops items after a cancel. Index 1 picks the hits: with
		// negation disabled only entries whose files are not found pass, otherwise only those
		// whose files are found.
		pred = new Predicate[] { new Progression(fExamineRfs.length), fNegate.isDisable() ? base_OnlyFileNotFoundHit : base_OnlyFileNotFoundHit.negate() };

		final Regfi[] found = Stream.of(fExamineRfs)
						.filter(pred[0])
						.filter(pred[1])
						.toArray(Regfi.ARRAY_FACTORY);
		// After a cancel the partial result is discarded and the callback is not called.
		if (fRfsFuture != null && !isCanceled())
			fRfsFuture.accept(provideFilesBrowser(), found);
	}
}
