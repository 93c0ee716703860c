/*
 * Refreshes the info of a stream of Regfi entries and tallies the entries that still exist into an
 * extension histogram, with progress and cancel handled by Progression. The optional callback
 * receives that tally, or an empty histogram after a cancel.
 */
package oz.zomg.fileaxy.task;

import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.core.file.Regfi;

/**
 * @see {@link CancelTask_FileNotFound}
 */
public class CancelTask_ExtensionHistoRf extends ABrowserCancelTask {
	private final Stream<Regfi> fRfStream;
	private final boolean fIsForcingRefresh;
	private final BiConsumer<FilesBrowser, ExtensionHistogram> fExtensionHistogramFuture;

	public CancelTask_ExtensionHistoRf(FilesBrowser filesBrowser, Stream<Regfi> rfStream, boolean isForcingRefresh, BiConsumer<FilesBrowser, ExtensionHistogram> extensionHistogramFuture) {
		super("Tallying files", filesBrowser);
		fRfStream = rfStream;
		fIsForcingRefresh = isForcingRefresh;
		fExtensionHistogramFuture = extensionHistogramFuture;
	}

	@Override
	public void run() {
		final ExtensionHistogram histo = new ExtensionHistogram();
		final Predicate<ContentAccess> act;
		// Both choices return whether the entry still exists after the refresh, and that result
		// decides whether the entry is counted; forcing uses the force variant instead of
		// refreshInfoCheck_IsExist(false).
		if (fIsForcingRefresh)
			act = ContentAccess::forceRefreshInfoCheck_IsExist;

		else
			act = (ca)-> ca.refreshInfoCheck_IsExist(false);
		// Collecting first gives Progression a known total; the stream is consumed here, so a
		// second run would fail on the already-used stream.
		Regfi[] sorted = fRfStream.sorted().toArray(Regfi.ARRAY_FACTORY);
		final Progression<Regfi> p = new Progression<>(sorted.length);

		// Progress is counted before the refresh, so entries that no longer exist still advance
		// the bar but are left out of histo.
		Stream.of(sorted).filter(p).map(Regfi::access).filter(act).map(ContentAccess::getRf).forEach(histo::increment);
		if (fExtensionHistogramFuture != null) {
			final ExtensionHistogram summary = !isCanceled() ? histo : new ExtensionHistogram();

			fExtensionHistogramFuture.accept(provideFilesBrowser(), summary);
		}
	}
}
