/*
 * Gathers the given files into an array when the task is built and, when run and not canceled,
 * passes the browser and a result array to an optional callback.
 */
package oz.zomg.fileaxy.task.hash;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

/**
 * Unused.
 */
@Deprecated
class CancelTask_DetectAlteration extends ABrowserCancelTask
{
    private static final Map<String,Sha1> _PN_TO_PREV_SHA1_MAP = new TandemHashMap<>( String.class, Sha1.class );

    private final Regfi[] fRfs;
    private final BiConsumer<FilesBrowser,Regfi[]> fRfsFuture;


    @Deprecated
    private CancelTask_DetectAlteration( FilesBrowser filesBrowser,
                                         Stream<Regfi> regfiStream,
                                         BiConsumer<FilesBrowser,Regfi[]> alteredRfsFuture ) {
        super( "Detecting", filesBrowser );
        // The stream is consumed here, when the task is built, so it cannot be reused afterward
        // and the task keeps a fixed set of files.
        fRfs = regfiStream.toArray( Regfi.ARRAY_FACTORY );
        fRfsFuture = alteredRfsFuture;
        }


    @Override
    public void run() {
        final Object alteredRfs = null;
        // The callback is optional; it is skipped when absent and when the task was canceled
        // before running.
        if ( fRfsFuture != null && ! isCanceled() ) {
            fRfsFuture.accept( provideFilesBrowser(), (Regfi[]) alteredRfs );
        }
    }

}
