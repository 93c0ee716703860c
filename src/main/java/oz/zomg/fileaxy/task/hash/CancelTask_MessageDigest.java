/*
 * Computes one hash line per selected file in a background cancelable task and hands the collected
 * lines to a completion consumer. Each enum constant pairs a predicate, which chooses the files to
 * hash, with a function that turns a file into a line or into the failure marker. run walks the
 * files in sorted order through progress counting, that predicate and that function, then drops
 * empty lines. The consumer runs only if it is non-null, the task was not canceled and some line
 * survived. withCompletionUi wires in a consumer that offers to copy the lines to the clipboard.
 */
package oz.zomg.fileaxy.task.hash;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TriConsumer;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

/**
 * Compute MessageDigest for a selection of files.
 * 
 */
public class CancelTask_MessageDigest extends ABrowserCancelTask {

    /**
     * Returned instead of a line when a hash comes back empty, or when a SHA1 is null or poisoned.
     */
    private static final String _FAIL = "";

    public static enum EMessageDigest {

        MD5(RfPredicates.RF_EXISTS_PREDICATE, (cancelable, rf) -> {
            // UI Hilite.
            UiUtil.hiliteAll(rf);

            var hash = StrUtil.toHexString(IoUtil.Hash.getMd5(rf.createFileSpec(), cancelable));
            // An empty hex string means the hash produced no bytes, for example after cancellation
            // or a read failure, so no line is made.
            if (hash.isEmpty()) {
                return _FAIL;
            }

            // Tagged layout, e.g. "MD5 (/a/b.txt) = d41d8cd9...".
            return Concat.toStr("MD5 (", rf.getAbsolutePathName(), ") = ", hash);
        }),

        SHA256(RfPredicates.RF_EXISTS_PREDICATE, (cancelable, rf) -> {
            // UI Hilite.
            UiUtil.hiliteAll(rf);

            var hash = StrUtil.toHexString(IoUtil.Hash.getSha256(rf.createFileSpec(), cancelable));
            if (hash.isEmpty()) {
                return _FAIL;
            }

            // Hex first, two spaces, then the path, e.g. "e3b0c442...  /a/b.txt".
            return Concat.toStr(hash, "  ", rf.getAbsolutePathName());
        }),

        /**
         * Accepts a file whose SHA1 is available now even if the existence predicate rejects it.
         */
        SHA1((rf) -> RfPredicates.RF_SHA1_AVAIL_NOW.test(rf) || RfPredicates.RF_EXISTS_PREDICATE.test(rf),
            (cancelable, rf) -> {
                var contentAccess = rf.access();
                contentAccess.forceRefreshInfoCheck_IsExist();

                var sha1 = contentAccess.getSha1(cancelable);
                if (sha1 == null || sha1.isPoisoned()) {
                    return _FAIL;
                }

                // Is content already available for just about instant access?
                contentAccess.getLimitedContentChecksum();

                return Concat.toStr(sha1.toString(), "  ", rf.getAbsolutePathName());
            });

        /**
         * Decides which sorted files reach fBiFunc.
         */
        private final Predicate<Regfi> fInfoAcquirePredicate;
        /**
         * Takes the running task as the Cancelable plus one file, and returns a line or the
         * failure marker.
         */
        private final BiFunction<Cancel.Cancelable, Regfi, String> fBiFunc;

        private EMessageDigest(Predicate<Regfi> infoAcquirePreidcate,
            BiFunction<Cancel.Cancelable, Regfi, String> biFunc) {

            fInfoAcquirePredicate = infoAcquirePreidcate;
            fBiFunc = biFunc;
        }
    }

    /// FIELDS

    private final EMessageDigest fMessageDigestEnum;
    private final Regfi[] fRfs;
    private final TriConsumer<FilesBrowser, EMessageDigest, String[]> fFuture;

    /// CONSTRUCTOR

    /**
     * MessageDigest compute and thenAccept with completion consumer.
     * 
     * @param future A nullable consumer taking as args: browser, MessageDigest type, array of MessageDigest lines.
     */
    private CancelTask_MessageDigest(final FilesBrowser fb,
        final EMessageDigest messageDigestEnum,
        final Regfi[] rfs,
        final TriConsumer<FilesBrowser, EMessageDigest, String[]> future) {

        // The task name comes from the enum constant, e.g. "Computing SHA256".
        super(Concat.toStr("Computing ", messageDigestEnum.toString()), fb);

        fMessageDigestEnum = messageDigestEnum;
        fRfs = rfs;
        fFuture = future;
    }

    /// CANCELABLE IMPL

    @Override
    public void run() {
        // Sized to the full selection, so progress counts files that later fail the digest
        // predicate too.
        final var totalProgression = new Progression<Regfi>(fRfs.length);

        final var dataLines = Stream.of(fRfs)
            .sorted()
            .filter(totalProgression)
            .filter(fMessageDigestEnum.fInfoAcquirePredicate)
            .map((rf) -> {
                // Passing this lets the hash read stop when the task is canceled.
                return fMessageDigestEnum.fBiFunc.apply(this, rf);
            })
            .filter(Fn.NOT_EMPTY_STRING)
            .toArray(StrUtil.ARRAY_FACTORY);

        // Otherwise, no when/if then blocks.
        if (fFuture == null || isCanceled()) {
            // When canceled, any lines already computed are discarded and the user gets no beep.
            return;
        }

        if (dataLines.length != 0) {
            fFuture.accept(provideFilesBrowser(), fMessageDigestEnum, dataLines);
        } else {
            // A beep signals that every file was filtered out or failed.
            GuiUtil.beep();
        }
    }

    /// STATICS : SPECIAL CASES

    private static void _completionUi(final FilesBrowser fb, final EMessageDigest messageDigestEnum,
        final String[] dataLines) {

        final var answer = ModalDialogFactory.showConfirmationQuestion(fb.getUi().getOwningWindow(),
            Concat.toStr(messageDigestEnum.name(), " hashing complete"),
            Concat.toStr("<HTML>Copy <B>", StrUtil.formatCountOf(dataLines), "</B> calculations to system clipboard?"));

        if (answer == ModalDialogFactory.EUserResponse.YES_OK) {
            // Lines are joined with the platform line separator, one file per line.
            GuiUtil.clipToHostOS(Concat.separateWith(StrUtil.LINE_SEPARATOR, dataLines));
        }
    }

    /// EXPOSED STATICS

    public static void withCompletionUi(final FilesBrowser self, final EMessageDigest messageDigestEnum,
        final Regfi... rfs) {

        // The _completionUi consumer is wrapped by GuiUtil.edtWrappedConsumer, and offer submits
        // the task.
        new CancelTask_MessageDigest(self, messageDigestEnum, rfs, GuiUtil.edtWrappedConsumer(CancelTask_MessageDigest::_completionUi))
            .offer();
    }
}
