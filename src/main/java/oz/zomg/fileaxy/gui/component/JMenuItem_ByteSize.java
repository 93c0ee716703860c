/*
 * A disabled menu item that shows the total byte size of one or more Regfi files. The single-file
 * constructor sets the size at once. The array and SeriesControllable constructors funnel into the
 * stream constructor, which shows a placeholder and hands the stream to a TheWorker task. That
 * task adds up the positive sizes, notes whether any size was -1, and posts the result back to the
 * event thread. There setContentSize writes the human-readable size, a tooltip with the exact byte
 * count, and an "Approximately" prefix when a size was unknown.
 */
package oz.zomg.fileaxy.gui.component;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.task.TheWorker;

public class JMenuItem_ByteSize extends JMenuItem {
	// ===============================================
	public JMenuItem_ByteSize(final Regfi regfi) {
		this();
		// A single file is never marked approximate. A size of -1 makes setContentSize hide the
		// item.
		setContentSize(regfi.access().getFileContentByteSize(), false);
		}
	public JMenuItem_ByteSize(final SeriesControllable sc) {
		this(sc.stream());
		}
	public JMenuItem_ByteSize(final Regfi[] regfis) {
		this(Stream.of(regfis));
		}
	public JMenuItem_ByteSize(final Stream<Regfi> stream) {
		this();
		// Totaling runs as a TheWorker task, so the placeholder text stays until the task hands
		// its total to setContentSize on the event thread.
		TheWorker.offerTask("Totaling sizes", stream, taskStream-> {
			final Regfi[] regfis = taskStream.sorted().toArray(Regfi.ARRAY_FACTORY);
			// AtomicBoolean lets the peek lambda record a flag, which a captured local could not
			// do.
			AtomicBoolean sawUnknown = new AtomicBoolean();
			final long totSize = Stream.of(regfis)
				.map(Regfi::access)
				.mapToLong(ContentAccess::getFileContentByteSize)
				.peek(size-> {
					if (size == -1L) sawUnknown.set(true);
					})
				.filter(Fn.GT_ZERO_LONG)
				.sum();
			final boolean maybe = sawUnknown.get();
			SwingUtilities.invokeLater(()-> setContentSize(totSize, maybe));
			});
		}
	private JMenuItem_ByteSize() {
		super("w o r k i n g   ...   ...   ...   ");
		setEnabled(false);
		setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
		}
	// ===============================================
	private void setContentSize(final long byteSize, final boolean maybe) {
		setText(FileUtil.humanizeByteSize(byteSize));
		setToolTipText(Concat.toStr(StrUtil.formatWhole(byteSize), " bytes"));
		if (maybe) {
			setText(Concat.toStr("Approximately ", getText()));
			setToolTipText(Concat.toStr("Approximately ", getToolTipText()));
			}
		// The item hides only for a negative size. Summed totals start at zero and add positives,
		// so they stay visible.
		setVisible(byteSize >= 0);
		}
	}
