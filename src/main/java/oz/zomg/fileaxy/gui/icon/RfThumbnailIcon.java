/*
 * Builds, caches and paints a thumbnail Icon for one local image file at a requested square pixel
 * bound and quality. When painted, getBufferedImageOrDefer tries a soft-referenced image in
 * memory, then the per-size store chosen by getStore, then queues a SourceImageReadTask on the
 * media worker, drawing a coloured cross until a repaint finds the image. The read task resizes
 * the file through the current BuffImageCreatable, records the result, encodes it into the store's
 * byte format and repaints the registered components. Images can also come from content duplicates
 * found by Sha1. All image state is guarded by the object returned from fRegFile.access().
 */
package oz.zomg.fileaxy.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.gui.image.BuffImageCreatable;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.store.Retrieval;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfKnownDuplicate;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * ZONE Local image file Icon on BrowseFrame
 * <p>
 * Imagify local image file
 * <p>
 * This icon dimension  is same as original source image dimension,
 * paint then down resize if necessary
 */
public class RfThumbnailIcon implements IconFileable {

    // ------------------------------------------------------------------

    // SWEATY

     private static final long _UNKNOWN_EPOCH_MILLISEC = -1;

    /**
     * Lets encodeBufferedImage also try a JPEG encoding for high quality, opaque images and keep
     * whichever of PNG or JPEG is smaller.
     */
    private static final boolean _IS_ALSO_TRY_JPEG_CODEC = true;

    /**
     * Decides whether _SHA1_TO_HEAD_ICON_MAP holds the head icon per Sha1; when off,
     * getDuplicateRti searches the duplicates' cached icons instead. With the trailing false this
     * is always off.
     */
    private static final boolean _IS_USE_ICON_DUPLICATES_MAP = HashBic.IS_USABLE   &&  false;

    /**
     * Gates _getDuplicateBi at the start of getBufferedImageOrDefer and getBufferedImageNow, which
     * would take another duplicate's image before looking at this icon's own state.
     */
    private static final boolean _IS_USE_BI_FROM_DUPLICATE = HashBic.IS_USABLE  &&  false;

    /**
     * Lets isUsedDuplicate decode stored bytes that belong to another file with the same content
     * when the head icon gave no image.
     */
    private static final boolean _IS_USE_RETRIEVAL_FROM_DUPLICATE_KEY = HashBic.IS_USABLE  &&  true;

    /**
     * Decides when SourceImageReadTask.run asks isUsedDuplicate: before reading the file when on,
     * or only after the resize returned null when off.
     */
    private static final boolean _IS_PREFER_DUPLICATE_TO_SOURCE = HashBic.IS_USABLE  &&  true;

    // ------------------------------------------------------------------

    private static final boolean _DEBUG = false;

    /**
     * Quality argument handed to ImageFactory2.getCompressedJpegBytes when encodeBufferedImage
     * tries JPEG.
     */
    private static final float _JPEG_ENCODER_QUALITY = 0.91F;  // 0.85~

    // ------------------------------------------------------------------

    // FIELD

    private static final AtomicReference<BuffImageCreatable> _BIC_ATOM = new AtomicReference<>(BuffImageCreatable.DEFAULT);

    /**
     * Components that painted the placeholder cross and implement ThumbnailPixelSizeProvidable. On
     * their next paint with a real image they are removed and revalidated, so layout can pick up
     * the actual icon size.
     */
    private static final Set<Component> _INVALIDATE_SET = SetFactory.createHashing(128);

    /**
     * One-shot callbacks per component, set by registerEdtCallback and consumed by notify. Weak
     * keys let a dropped component leave the map without an explicit remove.
     */
    private static final Map<Component, BiConsumer<Icon, Boolean>> _WEAK_COMPONENT_TO_CONSUMER_MAP = new WeakHashMap<>();

    /**
     * Hands out one Retrieval store per (requested size, quality) pair. getStore and the static
     * helpers go through it.
     */
    private static final IconStoresService _STORES_SERVICE = TheApplication.INSTANCE.getIconStoresService();

    /** @DynamicResource  maybe multiple {@link RfThumbnailIcon} have same Sha1 */
    @Deprecated
    private static final Map<Sha1, RfThumbnailIcon> _SHA1_TO_HEAD_ICON_MAP;
    static {
        // With the map flag off this is an empty HashMap that never gets entries, but it is still
        // the monitor that setDuplicatedIt and getDuplicateRti lock while picking and marking the
        // head icon for a Sha1.
        _SHA1_TO_HEAD_ICON_MAP = _IS_USE_ICON_DUPLICATES_MAP
                ? new TandemHashMap<>(Sha1.COMPARATOR, Sha1.class, RfThumbnailIcon.class)
                : new HashMap<>(_IS_USE_ICON_DUPLICATES_MAP ? 64 : 0);
    }

    @Deprecated
    private static final Comparator<RfThumbnailIcon> DESIRABILITY_COMPARATOR = null;

    @Deprecated
    private static final Comparator<RfThumbnailIcon> _COMPARATOR = null;

    // PROPERTY

    private final    RfThumbnailIcon nextRfThumbIcon;            // while multiple icon exists for same Regfi

    /**
     * Image file this icon depicts; fRegFile.access() also supplies the lock, the source
     * dimensions and the modification stamp.
     */
    private final    Regfi       fRegFile;
    /**
     * Bound for both width and height of the resized image, and the key for choosing the store;
     * match compares against it.
     */
    private final    int         fRequestedPixelHxW;             // VIdeo preview makes square
    private final    boolean     fIsHighQuality;

    /**
     * Resized image held softly, so the GC may clear it under memory pressure; callers then reload
     * from the store or the file.
     */
    private volatile Reference<BufferedImage> vResizedBufferedImageRef = Util.getNullReference();  // may be null
    /**
     * -1 means not known yet, so getIconWidth and getIconHeight fall back to
     * calculateFromImageAspect.
     */
    private volatile int         vIconWidth  = -1;
    private volatile int         vIconHeight = -1;
    /**
     * Stamp of the file when the image was made; -1 equals _UNKNOWN_EPOCH_MILLISEC and changes how
     * isCurrent compares.
     */
    private volatile long        vLastModifiedEpochMillisec = -1;
    /**
     * Set when the last source read gave no usable image; cleared by expire, at the start of each
     * read task and by a successful update.
     */
    private volatile boolean     vIsFail   = false;
    /**
     * Marks this icon as head of its Sha1 duplicate group; expire does not clear it.
     */
    private volatile boolean     vIsDuplicatedIt   = false;

    // TASK

    private volatile SourceImageReadTask vSourceImageReadTask = null;

    // METHOD

    /**
     *
     * @param nextRfThumbIcon head is lowest requested pixel size
     */
    public RfThumbnailIcon(RfThumbnailIcon nextRfThumbIcon, final Regfi regFile, final int requestedPixelHxW, final boolean isHighQuality) {
        // Only fixed identity is set here; image, size and stamp start unknown and are filled
        // later by decoding stored bytes or by a read task.
        fRegFile = regFile;
        fRequestedPixelHxW = requestedPixelHxW;
        fIsHighQuality = isHighQuality;

        this.nextRfThumbIcon = nextRfThumbIcon;
    }

    // ------------------------------------------------------------------

    private Object getLock() {
        // All image state changes synchronize on this object, so any other code that locks the
        // same access() result serializes with these sections.
        return fRegFile.access();  // SUCH
    }

    /**
     * Walks the chain from this icon through nextRfThumbIcon. An icon matches when its requested
     * size is equal and, if high quality is asked for, it is high quality; a low quality request
     * accepts either. Example: asking (128, false) on a chain 64L→128H returns the 128H icon.
     * Returns null when no link matches.
     */
    public RfThumbnailIcon match(final int requestedPixelHxW, final boolean isHighQuality) {
        RfThumbnailIcon theRti = this;
        do {
            if ( theRti.getRequestedPixelHxW() == requestedPixelHxW ) {
                if ( !isHighQuality  ||  theRti.isHiQuality() )  // MORE
                    break;
            }
            theRti = theRti.nextRfThumbIcon;
        } while ( theRti != null );
        return theRti;  // may be null
    }

    public RfThumbnailIcon getNextRti() {
        return nextRfThumbIcon;
    }  // may be null

    public int getRequestedPixelHxW() {
        return fRequestedPixelHxW;
    }

    public boolean isHiQuality() {
        return fIsHighQuality;
    }

    @Override
    public String getParentPathName() {
        return fRegFile.getParentPathName();
    }

    @Override
    public String getFileName() {
        return fRegFile.getFileName();
    }

    /**
     * Drops this file's bytes from the store and resets image, size, stamp and fail flag, so the
     * next paint rebuilds from the source file. The pending read task and the duplicate flag are
     * left as they are.
     */
    public void expire() {
        synchronized ( getLock() ) {
            {
                final Regfi[] regfiArray = { fRegFile };
                getStore().remove(regfiArray);
            }
            vResizedBufferedImageRef = Util.getNullReference();
            vIconWidth = -1;
            vIconHeight = -1;
            vLastModifiedEpochMillisec = -1;
            vIsFail = false;
        }
    }

    /**
     * Reads false whenever HashBic is not usable, whatever the field holds.
     */
    private boolean isDuplicatedIt() {
        return HashBic.IS_USABLE  &&  vIsDuplicatedIt;
    }
    /**
     * Marks this icon as head of its group and, under the map lock, passes it to setHead on every
     * known duplicate's content, so the other files can take this image.
     */
    private void setDuplicatedIt(final Sha1 sha1) {
        if ( !HashBic.IS_USABLE )
            return;

        vIsDuplicatedIt = true;

        synchronized ( _SHA1_TO_HEAD_ICON_MAP ) {
            if ( _IS_USE_ICON_DUPLICATES_MAP )
                _SHA1_TO_HEAD_ICON_MAP.put(sha1, this);

            RfKnownDuplicate
                    .streamDuplicateRfs(sha1)
                    .map(Regfi::access)
                    .forEach(duplicateContent -> duplicateContent.setHead(this));
        }
    }

    // ==================================================================

    // EXTERNAL METHOD

    @Override
    public boolean isCurrent(final long lastModifiedEpochMillisec) {
        // When the stamp is unknown, it is current only if an image can be had now, no failure is
        // set and the argument is also -1. getBufferedImageNow may read the store or even the
        // source file synchronously here. Otherwise the stamps are compared through
        // TimeUtil.isWithin2Seconds.
        synchronized ( getLock() ) {
            if ( vLastModifiedEpochMillisec == _UNKNOWN_EPOCH_MILLISEC )
                return getBufferedImageNow() != null  &&  ! isFail()  &&  lastModifiedEpochMillisec == vLastModifiedEpochMillisec;
            else
                return TimeUtil.isWithin2Seconds(lastModifiedEpochMillisec, vLastModifiedEpochMillisec);
        }
    }

    /** ONLY fail to get {@link BufferedImage} instance */
    @Override
    public boolean isFail() {
        return vIsFail;
    }

    @Override
    public boolean isImagedAndAvailableNow() {
        // True only while the soft reference still holds an image and no failure is set; it never
        // starts any loading.
        return ! isFail()  &&  vResizedBufferedImageRef.get() != null;
    }

    @Override
    public int getSourceWidth() {
        return fRegFile.access().getSourceImageWidth();
    }

    @Override
    public int getSourceHeight() {
        return fRegFile.access().getSourceImageHeight();
    }

    @Override  // Icon
    public int getIconWidth() {
        // The field is read once into a local so that a concurrent reset to -1 cannot slip in
        // between the test and the return.
        final int iconWidth = vIconWidth;
        if ( iconWidth == -1 )
            return calculateFromImageAspect(true);
        else
            return iconWidth;
    }

    @Override  // Icon
    public int getIconHeight() {
        final int iconHeight = vIconHeight;
        if ( iconHeight == -1 )
            return calculateFromImageAspect(false);
        else
            return iconHeight;
    }

    /**
     * Estimates the icon size before any image exists, so layout can reserve space. Without known
     * source dimensions it returns the requested bound. A source larger than the bound is fitted
     * into the square by GraphicalUtil.calculateAspectfulDimension; a smaller one keeps its own
     * size, for example 64x48 with a bound of 100 gives 64x48.
     */
    private int calculateFromImageAspect(final boolean isWidth) {  // MAYBE
        final ContentAccess contentAccess = fRegFile.access();
        // With no dimension known yet, both width and height return the bound, which gives a
        // square placeholder.
        if ( ! ContentAccess.EAvailable.DIMENSION.test(contentAccess) )
            return fRequestedPixelHxW;  // guess

        final int zawidth   = contentAccess.getSourceImageWidth();
        final int zaheight  = contentAccess.getSourceImageHeight();

        // WARN: when updated source image (width, height), this icon(vIconWidth, vIconHeight) is overridden
        final int width, height;
        if ( Math.max(zawidth, zaheight) > fRequestedPixelHxW ) {
            final Dimension d = GraphicalUtil.calculateAspectfulDimension(zawidth, zaheight, fRequestedPixelHxW, fRequestedPixelHxW);
            width  = d.width;
            height = d.height;
        } else {
            width  = zawidth;
            height = zaheight;
        }

        return isWidth ? width : height;
    }

    /**
     * Draws the image when one is at hand. Otherwise it draws a cross over the estimated size:
     * COLOR_READ while the store is loading, white when the file probably exists, COLOR_NON_EXIST
     * otherwise. The call to getBufferedImageOrDefer is also what starts the store lookup or the
     * source read.
     */
    @Override  // Icon
    public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
        final BufferedImage bi = getBufferedImageOrDefer(component);
        if ( bi != null ) {
            graphics.drawImage(bi, x, y, null);
            // The isEmpty test skips the hash lookup in the common case where no component waits
            // for revalidation.
            if ( _INVALIDATE_SET.isEmpty() )
                ;
            else if ( _INVALIDATE_SET.remove(component) ) {  // for first time necessary NOW
                // Revalidation is needed only when the real size differs from the square bound the
                // placeholder assumed.
                if ( vIconWidth != fRequestedPixelHxW  ||  vIconHeight != fRequestedPixelHxW )
                    TheRepVal.validate(component);  // for Actual icon size
            }
        } else {
            // Only the store's pending state picks the colour; a pending SourceImageReadTask does
            // not.
            final boolean isPending = getStore().isPending(fRegFile);  // isReadSourcePending(); isFail()
            final boolean isProbableExist = fRegFile.access().isProbableExist();  // NOTE: { isPending = false }
            final int iconWidth  = getIconWidth();
            final int iconHeight = getIconHeight();
            final Color anterColor = graphics.getColor();
            graphics.setColor(
                    isPending      ? Constants.COLOR_READ :
                    isProbableExist  ? Color.WHITE :
                                       Constants.COLOR_NON_EXIST);
            graphics.drawLine(x,              y,               x + iconWidth,  y + iconHeight);
            graphics.drawLine(x + iconWidth,  y,               x,              y + iconHeight);
            // The previous colour is restored because the Graphics may be shared with the rest of
            // the component's painting.
            graphics.setColor(anterColor);

            // Remembered so that the first real-image paint revalidates the component.
            if ( component instanceof ThumbnailPixelSizeProvidable )
                _INVALIDATE_SET.add(component);

            // Asks for another repaint while the file probably exists, so painting keeps polling
            // until the deferred load gives an image.
            if ( isProbableExist )
                TheRepVal.repaint(component);
        }
    }

    // ------------------------------------------------------------------

    public void unload() {
        // Frees only the in-memory image; size, stamp and store contents stay, so the next request
        // decodes from the store.
        vResizedBufferedImageRef = Util.getNullReference();
    }

    /**
     * maybe worker thread
     * <p>
     * ALERT:  TIME/TIMING CONSUMING
     */
    @Override
    public BufferedImage getBufferedImageOrDefer(final Component component) {
        // Order of attempts: a duplicate's image (when enabled), the fail flag, the
        // soft-referenced image, a running read task, then the store. When the store has the
        // entry, cached bytes are decoded at once; otherwise bytes are requested with a callback,
        // or the component joins a pending load. A file absent from the store gets a background
        // source read. Returns null whenever the result is deferred.
        if ( _IS_USE_BI_FROM_DUPLICATE ) {
            final BufferedImage bi = _getDuplicateBi(fRegFile, fRequestedPixelHxW, fIsHighQuality);
            if ( bi != null ) {
                vResizedBufferedImageRef = new SoftReference<>(bi);
                notify(component);
                return bi;
            }
        }

        // A failed read returns null until expire or a new read clears the flag, so a broken file
        // is not re-read on each paint.
        if ( isFail() )
            return null;

        {
            // On a hit the component's one-shot callback fires too.
            final BufferedImage bufferedImage = vResizedBufferedImageRef.get();  // may be unique dimension image, otherwise duplicated image
            if ( bufferedImage != null ) {
                notify(component);
                return bufferedImage;
            }
        }

        // The component is only queued for the running task's repaint; no second read starts.
        if ( isReadSourcePending() ) {
            add(component);
        } else {
            final Retrieval.Storable<Regfi> store = getStore();
        
            // A closed store gives neither bytes nor a source read, and the method returns null.
            if ( ! store.isClosed() ) {
                if ( store.has(fRegFile) ) {
                    synchronized ( getLock() ) {
                        {
                            // Held in memory by the store; if decoding fails, for example on a
                            // stale stamp, decodeOrReadSourceImageAgain queues a source read.
                            final byte[] bytesIfCache = store.getBytesIfCached(fRegFile);
                            if ( bytesIfCache != null ) {
                                notify(component);
                                return decodeOrReadSourceImageAgain(bytesIfCache, component);
                            }
                        }

                        // getBytesOrDefer may return bytes at once or hand them later to the
                        // consumable, which decodes them and repaints the component.
                        if ( ! store.isPending(fRegFile) ) {  // UNDONE NOTYET
                            final Retrieval.BlobConsumable<Regfi> consumable = component != null ? createBlobConsumble(component) : createBlobConsumble();
                            final byte[] bytes = store.getBytesOrDefer(fRegFile, consumable);
                            if ( bytes != null ) {
                                notify(component);
                                return decodeBufferedImage(bytes);
                            }
                        } else {
                            add(component);
                        }
                    }
                } else {  // STORE VOLATILE/DEMAND
                    // Nothing stored for this size and quality yet, so the image must come from
                    // the file itself.
                    deferReadSourceImageFromItsFile(component);
                }
            }
        }

        return null;
    }

    /**
     * Callback for deferred store bytes. On success it repaints the component when an image
     * already exists, or decodes the delivered bytes and repaints if that worked; a failed decode
     * queues a source read for this component. Unsuccessful results are ignored.
     */
    private Retrieval.BlobConsumable<Regfi> createBlobConsumble(final Component component) {
        return (isSuccess, status, result) -> {
            if ( isSuccess ) {
                if ( vResizedBufferedImageRef.get() != null )
                    component.repaint();
                else {
                    if ( decodeOrReadSourceImageAgain(result.get(fRegFile), component) != null )
                        component.repaint();
                }
            }
        };
    }

    /**
     * Same as the component variant but with no repaint; it only fills the soft reference so a
     * later request finds the image in memory.
     */
    private Retrieval.BlobConsumable<Regfi> createBlobConsumble() {
        return (isSuccess, status, result) -> {
            // for memory pooling

            if ( isSuccess ) {
                if ( vResizedBufferedImageRef.get() == null )
                    decodeOrReadSourceImageAgain(result.get(fRegFile), null);
            }
        };
    }

    /**
     * Hands the component to the current read task's repaint set; with no task it is dropped.
     */
    private void add(final Component component) {
        if ( component != null ) {
            final SourceImageReadTask imageReadTask = vSourceImageReadTask;
            if ( imageReadTask != null )
                imageReadTask.addInner(component);
        }
    }

    // ------------------------------------------------------------------

    /**
     * <p>
     * FIXME:  ONCE to repaint when turn complete
     */
    public void registerEdtCallback(final Component component, final BiConsumer<Icon, Boolean> eventHandler) {
        // IN EDT

        synchronized ( _WEAK_COMPONENT_TO_CONSUMER_MAP ) {
            // Replaces any earlier handler for the same component; notify removes it on first use,
            // so each registration fires at most once.
            _WEAK_COMPONENT_TO_CONSUMER_MAP.put(component, eventHandler);
        }
    }

    /**
     * Removing before scheduling makes the handler run once; it is always called on the EDT with
     * this icon and true.
     */
    private void notify(final Component component) {
        if ( component == null )
            return;

        synchronized ( _WEAK_COMPONENT_TO_CONSUMER_MAP ) {
            if ( ! _WEAK_COMPONENT_TO_CONSUMER_MAP.isEmpty() ) {
                final BiConsumer<Icon, Boolean> eventHandler = _WEAK_COMPONENT_TO_CONSUMER_MAP.remove(component);
                if ( eventHandler != null )
                    SwingUtilities.invokeLater(() -> eventHandler.accept(this, true));  // IN NOT Worker thread
            }
        }
    }

    // ------------------------------------------------------------------

    private BufferedImage getBufferedImageIfCached() {  // must return non null or null
        // Never touches the file: a failed or read-pending icon gives null, otherwise the soft
        // reference, else a decode of bytes the store already holds in memory.
        if ( ! isFail()  &&  ! isReadSourcePending() ) {
            synchronized ( getLock() ) {
                BufferedImage bufferedImage = vResizedBufferedImageRef.get();

                if ( bufferedImage != null )
                    return bufferedImage;

                {
                    // A decode that succeeds also sets the soft reference, the icon size and the
                    // stamp as side effects.
                    final byte[] bytesIfCache = getStore().getBytesIfCached(fRegFile);
                    if ( bytesIfCache != null )
                        bufferedImage = decodeBufferedImage(bytesIfCache);
                }

                return bufferedImage;  // maybe null
            }
        }
        else
            return null;
    }

    /**
     * Blocking counterpart of getBufferedImageOrDefer: after the memory and cached-store checks it
     * asks the store to load bytes now, and as a last step reads and resizes the source file on
     * the calling thread. May take long and should be kept off the EDT.
     */
    @Override  // IconFileable
    public BufferedImage getBufferedImageNow() {
        if ( _IS_USE_BI_FROM_DUPLICATE ) {
            final BufferedImage bi = _getDuplicateBi(fRegFile, fRequestedPixelHxW, fIsHighQuality);
            if ( bi != null ) {
                vResizedBufferedImageRef = new SoftReference<>(bi);
                return bi;
            }
        }

        if ( isFail() )
            return null;

        synchronized ( getLock() ) {
            {
                BufferedImage bufferedImage = getBufferedImageIfCached();
                if ( bufferedImage != null )
                    return bufferedImage;
            }

            {
                // getBytesNow may block on storage, unlike getBytesIfCached.
                final byte[] bytesNow = getStore().getBytesNow(fRegFile);
                if ( bytesNow != null ) {
                    final BufferedImage bufferedImage = decodeBufferedImage(bytesNow);
                    if ( bufferedImage != null )
                        return bufferedImage;
                }
            }

            // Runs a full read task synchronously, which also stores the result and repaints
            // components queued on it.
            final BufferedImage bufferedImage = readSourceImageNow();
            if ( bufferedImage != null )
                return bufferedImage;
            else
                return null;
        }
    }

    /**
     * Cancels a pending background task so two reads do not race, then installs and runs a fresh
     * task in this thread. The task's finally sets vSourceImageReadTask back to null when run
     * returns.
     */
    private BufferedImage readSourceImageNow() {  // CONCURRENT
        // DEFER RACE

        final SourceImageReadTask pendingReadTask = vSourceImageReadTask;
        if ( pendingReadTask != null )
            pendingReadTask.cancel();

        {
            final SourceImageReadTask readTask = new SourceImageReadTask();
            this.vSourceImageReadTask = readTask;
            readTask.run();  // run in the calling thread
            // Holds the resize result even when the task ended without applying it, for example on
            // cancel.
            return readTask.vResizedBufferedImage;
        }
    }

    // ------------------------------------------------------------------

    private BufferedImage decodeOrReadSourceImageAgain(final byte[] bytesIfPresent, final Component component) {
        // Null bytes count as a failed decode too, so a missing delivery also leads to a source
        // read.
        final BufferedImage bufferedImage = decodeBufferedImage(bytesIfPresent);  // MAYBE
        if ( bufferedImage != null )
            return bufferedImage;
        else
            deferReadSourceImageFromItsFile(component);
        return null;
    }

    /**
     * Decodes this icon's own stored bytes, so a stamp that differs from the file's current one
     * rejects them.
     */
    private BufferedImage decodeBufferedImage(final byte[] source) {
        return decodeBufferedImage(source, false);
    }

    /**
     * Reads the format written by encodeBufferedImage in the same order: stamp, content size, two
     * UTF names, source width and height, resized width and height, requested size, quality flag,
     * then a length-prefixed compressed image. Fields of this icon and the source data in
     * ContentAccess are updated on the way. Any IOException, such as EOF on truncated bytes, gives
     * null.
     */
    private BufferedImage decodeBufferedImage(final byte[] source, final boolean isFromDuplicate) {
        if ( source == null )
            return null;

        synchronized ( getLock() ) {
            try ( final DataInputStream deflaterInputStream = new DataInputStream(new ByteArrayInputStream(source)) ) {
                final long lastModifiedEpochMillisec;  // < vLastModifiedEpochMillisec
                final long fileContentByteSize;

                // CHECK STAMP

                {
                    // The two longs must be read first; the stamp decides whether the rest is
                    // worth decoding.
                    lastModifiedEpochMillisec = deflaterInputStream.readLong();
                    fileContentByteSize = deflaterInputStream.readLong();

                    // Bytes from a duplicate carry the other file's stamp, so the check would
                    // always fail for them and is skipped.
                    if ( ! isFromDuplicate ) {
                        {
                            final long currentLastModifiedEpochMillisec = fRegFile.access().getFileModificationEpochMillisec();

                            // COMPARE LAST MODIFIED DATE TIME AS TAG

                            if ( lastModifiedEpochMillisec != currentLastModifiedEpochMillisec )
                                return null;
                        }
                    }

                    // Set before the image itself is decoded, so a later failure in this method
                    // still leaves the stamp changed.
                    vLastModifiedEpochMillisec = lastModifiedEpochMillisec;
                }

                // parent path name and file name, not checked
                deflaterInputStream.readUTF();
                // These values are read only to advance the stream to the integer fields.
                deflaterInputStream.readUTF();

                final int sourceImageWidth;
                final int sourceImageHeight;
                final int resizedImageWidth;
                final int resizedImageHeight;

                {
                    sourceImageWidth  = deflaterInputStream.readInt();
                    sourceImageHeight = deflaterInputStream.readInt();

                    resizedImageWidth  = deflaterInputStream.readInt();  // MAYBE
                    resizedImageHeight = deflaterInputStream.readInt();

                    deflaterInputStream.readInt();  // requested pixel size, not checked
                }

                // The source dimensions are published before the image bytes are decoded, so
                // calculateFromImageAspect can use them even if decoding then fails.
                fRegFile.access().setSourceImage(lastModifiedEpochMillisec, fileContentByteSize, sourceImageWidth, sourceImageHeight, isFromDuplicate);

                deflaterInputStream.readBoolean();  // high quality flag, not checked

                vIconWidth  = resizedImageWidth;
                vIconHeight = resizedImageHeight;

                {
                    final byte compressedBytes[];

                    // The length prefix sizes the buffer exactly; readFully throws EOFException if
                    // fewer bytes remain.
                    final int compressedImageBytelength = deflaterInputStream.readInt();

                    {
                        compressedBytes = new byte[compressedImageBytelength];

                        deflaterInputStream.readFully(compressedBytes);
                    }

                    // A null result means the bytes were not a decodable image; the soft reference
                    // is left unchanged then.
                    final BufferedImage readImage = ImageFactory2.createBufferedImage(compressedBytes);

                    if ( readImage == null )
                        return null;

                    vResizedBufferedImageRef = new SoftReference<>(readImage);

                    return readImage;
                }
            } catch (IOException e) {  // AVOID ClosedFileSystemException
                e.printStackTrace();
                return null;  // MAYBE imposed file or stream inner central directory EOFException
            }
        }
    }

    /**
     * Serializes the resized image with its stamp and metadata in the layout decodeBufferedImage
     * expects; both methods must change together. The stamp written is vLastModifiedEpochMillisec,
     * so it must already be set, as updateOuterInstance does before calling doStore.
     */
    @SuppressWarnings("UnusedAssignment")
    private byte[] encodeBufferedImage(final BufferedImage readImage) {
        if ( readImage == null )
            return null;

        synchronized ( getLock() ) {
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024 * 4);
                try ( final DataOutputStream deflaterOutputStream = new DataOutputStream(byteArrayOutputStream) ) {
                    final byte compressedBytes[];

                    final ContentAccess contentAccess = fRegFile.access();

                    final int resizedImageWidth  = readImage.getWidth();
                    final int resizedImageHeight = readImage.getHeight();

                    // STAMP

                    deflaterOutputStream.writeLong(vLastModifiedEpochMillisec);
                    // The content size comes from ContentAccess, which updateOuterInstance filled
                    // just before.
                    deflaterOutputStream.writeLong(contentAccess.getFileContentByteSize());

                    deflaterOutputStream.writeUTF(fRegFile.getParentPathName());
                    deflaterOutputStream.writeUTF(fRegFile.getFileName());

                    // Source dimensions first, resized ones after; the decoder reads them in that
                    // order.
                    deflaterOutputStream.writeInt(contentAccess.getSourceImageWidth());
                    deflaterOutputStream.writeInt(contentAccess.getSourceImageHeight());
                    deflaterOutputStream.writeInt(resizedImageWidth);     // RESIZED
                    deflaterOutputStream.writeInt(resizedImageHeight);

                    deflaterOutputStream.writeInt(fRequestedPixelHxW);
                    deflaterOutputStream.writeBoolean(fIsHighQuality);

                    {
                        // PNG is always produced and stays the fallback.
                        final byte[] compressedPngImageBytes = ImageFactory2.getCompressedPngBytes(readImage);

                        final boolean             useJpegCodec;

                        // try JPEG only when the PNG is large compared to the pixel count
                        if ( fIsHighQuality &&  _IS_ALSO_TRY_JPEG_CODEC  &&  resizedImageHeight >= 8  &&  resizedImageWidth >= 8  &&  ! readImage.getColorModel().hasAlpha()
                                &&  compressedPngImageBytes.length * 3 > resizedImageWidth * resizedImageHeight * (fIsHighQuality ? 4 : 2) ) {
                            final byte[] compressedJpegImageBytes = ImageFactory2.getCompressedJpegBytes(readImage, _JPEG_ENCODER_QUALITY);

                            // JPEG is kept only when it exists and is strictly smaller. In this
                            // branch fIsHighQuality is true, so the factor is 4: for 100x80 the
                            // JPEG attempt starts when the PNG has more than 10666 bytes, since
                            // 10667 * 3 = 32001 > 32000.
                            useJpegCodec = compressedJpegImageBytes != null  &&  compressedPngImageBytes.length > compressedJpegImageBytes.length;

                            compressedBytes = useJpegCodec ? compressedJpegImageBytes : compressedPngImageBytes;
                        } else {
                            useJpegCodec = false;
                            compressedBytes = compressedPngImageBytes;
                        }
                    }

                    // The length prefix lets the decoder read exactly the image bytes; nothing in
                    // this layout says which codec was used.
                    deflaterOutputStream.writeInt(compressedBytes.length);  // length of the compressed image bytes

                    deflaterOutputStream.write(compressedBytes);

                    return byteArrayOutputStream.toByteArray();
                }
            } catch (IOException e) {  // AVOID ClosedFileSystemException
                e.printStackTrace();
                return null;  // MAYBE imposed file or stream inner central directory EOFException
            }
        }
    }

    // ------------------------------------------------------------------

    private boolean isReadSourcePending() {
        // A read counts as pending exactly while a SourceImageReadTask is installed; its run
        // clears the field in finally.
        return (
                 vSourceImageReadTask != null
        );
    }

    @Deprecated
    private void cancelReadSourceImage() {
        // Passes the current task, which may be null, to the worker's cancel call.
        TheWorker.cancelMediaDaemonWork(vSourceImageReadTask);
    }

    /**
     * Under the lock, either starts one background read or queues the component on the one already
     * running, so concurrent paints share a single read.
     */
    private void deferReadSourceImageFromItsFile(final Component component) {
        synchronized ( getLock() ) {
            final SourceImageReadTask imageReadTask = vSourceImageReadTask;
            if ( imageReadTask == null ) {
                // Clearing the store entry and cached state first means stale bytes are not served
                // again while the new read is under way.
                expire();

                final SourceImageReadTask newReadTask = new SourceImageReadTask();
                vSourceImageReadTask = newReadTask;

                newReadTask.addInner(component);

                // The task is installed before it is offered, so isReadSourcePending is true from
                // this point on.
                TheWorker.offerMediaDaemonWork(newReadTask);
            } else {
                imageReadTask.addInner(component);
            }
        }
    }

    /**
     * Every size and quality pair has its own store, so icons for the same file at different sizes
     * keep separate bytes.
     */
    private Retrieval.Storable<Regfi> getStore() {
        return _STORES_SERVICE.access(fRequestedPixelHxW, fIsHighQuality);
    }

    // EXTERNAL STATIC

    public static void setBuffImageCreator(final BuffImageCreatable buffImageCreator) {
        // Read by each read task when it runs, so tasks already running keep the previous creator.
        _BIC_ATOM.set(buffImageCreator);
    }

    /**
     * Clears the Sha1 map only when it is in use; heads already set on duplicates stay.
     */
    public static void reset() {
        if ( _IS_USE_ICON_DUPLICATES_MAP ) {
            synchronized ( _SHA1_TO_HEAD_ICON_MAP ) {
                _SHA1_TO_HEAD_ICON_MAP.clear();  // DANGEROUS
            }
        }
    }

    // ------------------------------------------------------------------

    // HELPER

    public static RfThumbnailIcon getDuplicateRti(final Regfi regFile, final int requestedPixelHxW, final boolean isHighQuality) {
        // Returns the icon that serves as image source for all files with this content, or null.
        // Needs usable duplicates and a known duplicate file. Without the map it takes the first
        // cached icon of the same size and quality among the duplicates that is already marked as
        // head. If none is found, this file's own cached icon becomes head, but only when it has
        // an image in memory or in the store.
        if ( HashBic.IS_USABLE  &&  HashBic.isUseIconDuplcate()  &&  RfKnownDuplicate.isDuplicated(regFile) ) {
            // The Sha1 is obtained with no canceler, so this call may wait for hashing to finish.
            final Sha1 sha1 = regFile.access().getSha1(Cancel.NO_CANCELER);
            synchronized ( _SHA1_TO_HEAD_ICON_MAP ) {
                RfThumbnailIcon headRti = _IS_USE_ICON_DUPLICATES_MAP
                        ? _SHA1_TO_HEAD_ICON_MAP.get(sha1)
                        : RfKnownDuplicate
                                .streamDuplicateRfs(sha1)
                                .map(Regfi::access)
                                .map(duplicateContent -> duplicateContent.getCachedIcon(requestedPixelHxW, isHighQuality))
                                .filter(RfThumbnailIcon.class::isInstance)
                                .map(RfThumbnailIcon.class::cast)
                                .filter(RfThumbnailIcon::isDuplicatedIt)
                                .findFirst().orElse(null);

                // The map keeps one head per Sha1, so the chain must still be searched for the
                // matching size and quality.
                if ( headRti != null  &&  _IS_USE_ICON_DUPLICATES_MAP )
                    headRti = headRti.match(requestedPixelHxW, isHighQuality);

                if ( headRti == null ) {
                    // make own cached icon the head when it has an image
                    final Icon cachedIcon = regFile.access().getCachedIcon(requestedPixelHxW, isHighQuality);
                    if ( cachedIcon instanceof RfThumbnailIcon ) {
                        final RfThumbnailIcon ownRti = (RfThumbnailIcon) cachedIcon;
                        // An icon with neither an image nor stored bytes is not made head, so
                        // duplicates are not pointed at an empty source.
                        if ( ownRti.isImagedAndAvailableNow()  ||  _STORES_SERVICE.access(requestedPixelHxW, isHighQuality).has(regFile) ) {
                            ownRti.setDuplicatedIt(sha1);
                            headRti = ownRti;
                        }
                    }
                }

                return headRti;  // may be null
            }
        }
        return null;
    }

    @Deprecated
    private static BufferedImage _getDuplicateBi(final Regfi regFile, final int requestedPixelHxW, final boolean isHighQuality) {
        if ( ! _IS_USE_BI_FROM_DUPLICATE )
            return null;

        if ( RfKnownDuplicate.isDuplicated(regFile) ) {
            final RfThumbnailIcon duplicateRti = getDuplicateRti(regFile, requestedPixelHxW, isHighQuality);
            if ( duplicateRti != null  &&  duplicateRti.fRegFile != regFile ) {
                if ( duplicateRti.isImagedAndAvailableNow() ) {
                    final BufferedImage bi = duplicateRti.getBufferedImageNow();
                    if ( bi != null )
                        return bi;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------

    private String describeImpose(final Regfi duplicateRegfi) {
        // Builds a text naming this file and the duplicate whose image it takes.
        return Concat.toStr(RfThumbnailIcon.class.getSimpleName(), "  impose=", fRegFile.getAbsolutePathName(), "  @ ", duplicateRegfi.getAbsolutePathName());
    }

    // ------------------------------------------------------------------

    private boolean isOtherRegfi(final Regfi duplicateRegfi) {
        // Files are compared by identity, not equals.
        return fRegFile != duplicateRegfi;
    }

    // ------------------------------------------------------------------

    private static Regfi regfiOf(RfThumbnailIcon icon) {
        // Static accessors over one icon, shaped for use as method references.
        return icon.fRegFile;
    }

    private static Boolean isProbableExistOf(RfThumbnailIcon icon) {
        return icon.fRegFile.access().isProbableExist();
    }

    private static Boolean hasStoredOf(RfThumbnailIcon icon) {
        return icon.getStore().has(icon.fRegFile);
    }

    // STATIC

    private static int compareDesirability(final RfThumbnailIcon source, final RfThumbnailIcon other) {
        // Orders icons by preference, most desirable first (negative). Criteria in turn: head of a
        // duplicate group, image in memory, bytes in the store, read in progress, file probably
        // exists, then the Regfi natural order. A criterion decides as soon as either side has it;
        // for example, if source lacks an image and other has one, the result is 1.
        if ( source == other )
            return 0;

        int order;

        // The first criterion true for source wins at once, even when other also has it.
        order = source.isDuplicatedIt() ? -1 : other.isDuplicatedIt() ? 1 : 0;
        if ( order == 0 ) {
            order = source.isImagedAndAvailableNow() ? -1 : other.isImagedAndAvailableNow() ? 1 : 0;
            if ( order == 0 ) {
                order = source.getStore().has(source.fRegFile) ? -1 : other.getStore().has(other.fRegFile) ? 1 : 0;

                if ( order == 0 ) {
                    order = source.isReadSourcePending() ? -1 : other.isReadSourcePending() ? 1 : 0;
                    if ( order == 0 ) {
                        order = source.fRegFile.access().isProbableExist() ? -1 : other.fRegFile.access().isProbableExist() ? 1 : 0;
                        if ( order == 0 )
                            order = source.fRegFile.compareTo(other.fRegFile);
                    }
                }
            }
        }

        return order;
    }

    // ------------------------------------------------------------------

    // CLASS

    private class SourceImageReadTask extends Tasklette.ACancelTask {

        /**
         * Components to repaint when this read finishes; guarded by its own monitor because paints
         * add to it while the task runs.
         */
        final private Set<Component> fRepaintSet = SetFactory.createHashing();

        /**
         * Raw result of the resize, also read by readSourceImageNow after a synchronous run.
         */
        private volatile BufferedImage vResizedBufferedImage = null;

        private SourceImageReadTask() {
            super("Making icon");
        }

        private void addInner(final Component component) {
            if ( component != null ) {
                synchronized ( fRepaintSet ) {
                    fRepaintSet.add(component);
                }
            }
        }

        /**
         * Reads and resizes the source file, unless a duplicate can supply the image, then updates
         * the outer icon, stores the encoded bytes and repaints. Cancel checks come before the
         * duplicate lookup, after the resize and in updateOuterInstance. The finally clears
         * vSourceImageReadTask on every exit, cancel and exceptions included.
         */
        @Override  // ACancelTask
        public void run() {  // DONT DIE FAST
            try {
                // A retry starts without an earlier failure, so painting shows pending instead of
                // failed.
                RfThumbnailIcon.this.vIsFail = false;

                if ( isCanceled() )
                    return;

                if ( _IS_PREFER_DUPLICATE_TO_SOURCE ) {
                    if ( isUsedDuplicate() )
                        return;
                }

                // Highlights the file in the UI while it is read.
                UiUtil.hiliteAll(fRegFile);

                // -----------------------

                final Dimension resizedDimension = new Dimension();

                final File fileSpec = fRegFile.createFileSpec();

                // Bounded by the requested square; the creator fills resizedDimension, which is
                // then recorded as the source size, and gets this task so it can check for
                // cancellation.
                final BufferedImage resizedImage = _BIC_ATOM.get().createResizedBuffImage(fileSpec,
                        fRequestedPixelHxW, fRequestedPixelHxW, fIsHighQuality, resizedDimension,
                        this);
                vResizedBufferedImage = resizedImage;

                // INSPECT

                if ( isCanceled() )
                    return;

                // With the duplicate-first flag off, duplicates are only a fallback after the
                // resize gave null.
                if ( ! _IS_PREFER_DUPLICATE_TO_SOURCE ) {
                    if ( resizedImage == null ) {
                        if ( isUsedDuplicate() ) {
                            return;
                        }
                    }
                }

                // UPDATE & VALIDATE

                synchronized ( getLock() ) {
                    // A null image marks the icon failed with an unknown stamp, so paints stop
                    // reading the file until expire or a new read.
                    if ( resizedImage != null ) {
                        updateOuterInstance(fileSpec.lastModified(), fileSpec.length(),
                            resizedDimension, resizedImage,
                            false);
                        doRepaint();
                    }
                    else {  // ICON MEDIUM FILE ACCESS ERROR
                        vLastModifiedEpochMillisec = _UNKNOWN_EPOCH_MILLISEC;
                        vIsFail = true;
                    }
                }
            } finally {
                {
                    // Clearing the task ends the pending state, so the next paint can start a new
                    // read if needed.
                    vSourceImageReadTask = null;
                }
            }
        }

        /**
         * Tries to fill this icon from another file with the same content. First it asks the head
         * icon for its image, skipping it when the head is this same file with no image. Then,
         * when allowed, it decodes stored bytes of other duplicates, cached bytes before bytes
         * loaded now. True means an image was applied and components repainted.
         */
        private boolean isUsedDuplicate() {  // BUSY
            if ( HashBic.IS_USABLE  &&  HashBic.isUseIconDuplcate() ) {
                final RfThumbnailIcon duplicateRti = getDuplicateRti(fRegFile, fRequestedPixelHxW, fIsHighQuality);
                if ( duplicateRti != null ) {
                    // Asking ourselves for an image would only start the same read again.
                    if ( duplicateRti.fRegFile == fRegFile  &&  ! duplicateRti.isImagedAndAvailableNow() ) {
                        // SAME DAMAGED ICON FOUND

                    } else {
                        // May read another file synchronously through that icon's
                        // getBufferedImageNow.
                        BufferedImage bi = duplicateRti.getBufferedImageNow();  /// SERIOUS WAIT
                        if ( bi != null ) {
                            // isUpdated true marks the image as coming from a duplicate, so it is
                            // not stored again under this file.
                            updateOuterInstance(
                                duplicateRti.vLastModifiedEpochMillisec, duplicateRti.fRegFile.access().getFileContentByteSize(),
                                new Dimension(duplicateRti.getSourceWidth(), duplicateRti.getSourceHeight()),
                                bi,
                                true);
                            doRepaint();
                            return true;
                        }
                    }
                }
                // decodeBufferedImage with isFromDuplicate true sets this icon's soft reference,
                // size and stamp, so nothing more is applied before repainting.
                if ( _IS_USE_RETRIEVAL_FROM_DUPLICATE_KEY ) {
                    final ContentAccess contentAccess = fRegFile.access();
                    BufferedImage bi;

                    // Memory-only bytes are tried on all duplicates before any blocking load, so a
                    // cheap hit wins.
                    bi = RfKnownDuplicate.streamOtherContent(contentAccess)
                        .map(ContentAccess::getRf)
                        .filter(getStore()::has)
                        .map(getStore()::getBytesIfCached)
                        .filter(Objects::nonNull)
                        .map( bytesToDecode -> decodeBufferedImage(bytesToDecode, true) )
                        .filter(Objects::nonNull)
                    .findFirst().orElseGet(() ->
                        null
                    );
                    // Only when no cached bytes decode does it fall back to getBytesNow, which may
                    // block.
                    if ( bi == null ) {
                        bi = RfKnownDuplicate.streamOtherContent(contentAccess)
                            .map(ContentAccess::getRf)
                            .filter(getStore()::has)
                            .map(getStore()::getBytesNow)
                            .filter(Objects::nonNull)
                            .map( bytesToDecode -> decodeBufferedImage(bytesToDecode, true) )
                            .filter(Objects::nonNull)
                        .findFirst().orElseGet(() ->
                                null
                        );
                    }
                    // A decoded image was already applied by decodeBufferedImage.
                    if ( bi != null ) {
                        doRepaint();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Publishes a new image to the outer icon: source data to ContentAccess, then stamp, size
         * and soft reference. A zero width or height marks failure. Only images read from this
         * file (isUpdated false) are encoded and stored, and the stamp is set before doStore
         * because the encoder writes it.
         */
        private void updateOuterInstance(final long      lastModifiedEpochMillisec, long contentByteSize,
                                         final Dimension originalDimension,
                                         final BufferedImage resizedImage,
                                         final boolean   isUpdated) {
            if ( isCanceled() )
                return;

            // Published even when the resized image turns out empty, so source sizing stays
            // available.
            fRegFile.access().setSourceImage(lastModifiedEpochMillisec, contentByteSize, originalDimension.width, originalDimension.height, isUpdated);

            vLastModifiedEpochMillisec = lastModifiedEpochMillisec;
            vIconWidth  = resizedImage.getWidth();
            vIconHeight = resizedImage.getHeight();

            // The image is kept only with a positive size; otherwise the icon is marked failed.
            if ( vIconWidth > 0  &&  vIconHeight > 0 ) {
                vResizedBufferedImageRef = new SoftReference<>(resizedImage);
                vIsFail = false;

                if ( isUpdated == false ) {
                    doStore(resizedImage);
                }
            } else {
                vIsFail = true;  /// ONE
            }
        }

        // NOTE:  may update in background when image file access time
        private void doRepaint() {
            // No repaint after cancel or failure, so queued components keep their placeholder.
            if ( isCanceled() )
                return;
            if ( isFail() )
                return;
            synchronized ( fRepaintSet ) {
                for ( Component component : fRepaintSet ) {
                    // A button that does not yet show this icon gets it installed instead of
                    // repainted.
                    if ( component instanceof AbstractButton ) {
                        final AbstractButton button = (AbstractButton) component;
                        // No equals override here, so this is an identity test.
                        if ( RfThumbnailIcon.this.equals( button.getIcon()) ) {
                            component.repaint();
                        } else {
                            button.setIcon(RfThumbnailIcon.this);
                        }
                    } else {
                        TheRepVal.repaint(component);
                    }
                }
            }
        }

        /**
         * A null encoding from an encode failure is still passed to put.
         */
        private void doStore(final BufferedImage resizedImage) {
            final byte[] bytes = encodeBufferedImage(resizedImage);
            getStore().put(fRegFile, bytes);
        }

    }  // SourceImageReadTask

    ////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Gives the source image size as width x height, for example 640x480, not the icon size.
        final ContentAccess contentAccess = fRegFile.access();
        return contentAccess.getSourceImageWidth() + "x" + contentAccess.getSourceImageHeight();
    }

}
