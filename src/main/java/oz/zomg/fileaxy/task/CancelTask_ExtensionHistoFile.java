/*
 * Lists the regular files of one directory and passes that list to an optional callback. It then
 * tallies the files into an extension histogram, reporting progress and stopping on cancel. The
 * histogram callback, when set, runs even when there was nothing to list, and gets an empty
 * histogram after a cancel.
 */
package oz.zomg.fileaxy.task;

import java.io.File;
import java.io.FileFilter;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;

public class CancelTask_ExtensionHistoFile extends ABrowserCancelTask {
	private final File fInDirectory;
	private final FileFilter fRegularFF;
	private final BiConsumer<FilesBrowser, File[]> fRegularFilesInDirFuture;
	private final BiConsumer<FilesBrowser, ExtensionHistogram> fExtensionHistogramFuture;

	public CancelTask_ExtensionHistoFile(FilesBrowser filesBrowser, File inDirectory, FileFilter regularFF, BiConsumer<FilesBrowser, File[]> regularFilesInDirFuture, BiConsumer<FilesBrowser, ExtensionHistogram> extensionHistogramFuture) {
		super("Tallying path", filesBrowser);
		fInDirectory = inDirectory;
		fRegularFF = regularFF;
		fRegularFilesInDirFuture = regularFilesInDirFuture;
		fExtensionHistogramFuture = extensionHistogramFuture;
	}

	@Override
	public void run() {
		final ExtensionHistogram histo = new ExtensionHistogram();
		final FilesBrowser filesBrowser = provideFilesBrowser();
		if (fInDirectory != null) {
			// listFiles gives null when the path is not a directory or can't be read; then the
			// file callback is skipped and the histogram stays empty.
			File[] files = fInDirectory.listFiles(fRegularFF);
			if (files != null) {
				// The list is delivered before tallying starts, so it arrives even if the tally is
				// canceled later.
				if (fRegularFilesInDirFuture != null)
					fRegularFilesInDirFuture.accept(filesBrowser, files);

				if (files.length != 0) {
					final Progression<File> p = new Progression<>(files.length);

					// The Progression filter reports each file and then drops the rest once
					// canceled, so histo holds only the files seen before the cancel.
					Stream.of(files).filter(p).forEach(histo::increment);

				}
			}
		}
		if (fExtensionHistogramFuture != null) {
			// A canceled run reports a fresh empty histogram instead of the partial tally.
			final ExtensionHistogram summary = !isCanceled() ? histo : new ExtensionHistogram();

			fExtensionHistogramFuture.accept(filesBrowser, summary);
		}
	}
}
