/*
 * Models one file or directory found under either the FROM or the TO side, with a fixed snapshot
 * of its path, size, modification time and permissions taken at construction. Flags added later,
 * such as "other side has this relative path", size and date relations, clone and duplicate, are
 * one-way volatile setters for package code to call. Identity, hashing and ordering all use only
 * the absolute path. RelFileContent computes a checksum and an optional SHA-1 lazily, once, under
 * a lock. isEquivalent compares size, then checksum, then SHA-1, and mergeContentInfo_FromRf fills
 * SHA-1s ahead of time from RfCentral entries whose size and modification time match.
 */
package oz.zomg.fileaxy.task.diff;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfTextUtil;

public interface Fod extends Providers.TipProvidable, Comparable<Fod> {

    enum ESource {FROM, TO}

    boolean DEBUG = false;
    boolean IS_USE_RF_CONTENT_INFO = true;
    boolean IS_SEQUENTIAL_IO_ONLY = false;
    /**
     * Shared zero-length array; being empty it has no elements to change, so one instance serves
     * every caller.
     */
    Fod[] NO_FODS = {};


    ESource getSource();

    Path getAbsolutePath();

    Path getRelativePath();

    long getSize();

    long getModifEpochMillisec();

    boolean isReadable();

    boolean isWritable();

    boolean isDirectory();

    boolean isEmpty();

    /**
     * Set only through AFodder.setIsOtherRelative and never cleared, so it stays false until that
     * call.
     */
    boolean isOtherRelative();




    default boolean isTo() {
        return getSource() == ESource.TO;
    }

    /**
     * Returns a boxed value that is never null: the inverse of RfTextUtil.isPromoted applied to
     * the relative path's string form.
     */
    default Boolean isNotPromoted(){
        return RfTextUtil.isPromoted( getRelativePath().toString() )?
                Boolean.FALSE:
                Boolean.TRUE;
    }

    /**
     * Takes the last element of the relative path, not the absolute one, so both sides of a pair
     * give the same name.
     */
    default String getName() {
        return getRelativePath().getFileName().toString();
    }


    /** Needed for {@link Providers.TipProvidable} */
    default String provideTipText() {    return getName();     }

    /** Needed for {@link Comparable} */
    default int compareTo( Fod that ) {
        // Orders by absolute path only, matching AFodder.equals and hashCode, so two entries that
        // compare as 0 are also equal.
        return this==that
                ?0
                :getAbsolutePath().compareTo( that.getAbsolutePath() );
    }





 // -------------------------------------------------------------------------------------------------------------------

    abstract class AFodder implements Fod {
        private final Fod.ESource   fSourceEnum;
        private final Path          fAbsolutePath,  fRelativePath;
        private final long          fSize,          fModifEpochMs;
        private final boolean       fIsReadable,    fIsWritable;
        /**
         * Volatile because it is written by setIsOtherRelative after construction; a write from
         * one thread is then visible to readers on others.
         */
        private       volatile      boolean vIsOtherRelative;

        /**
         * Private, so only classes nested inside Fod, such as Directory and RelFileContent, can
         * extend AFodder.
         */
        private AFodder( final Fod.ESource fSourceEnum,  final Path fAbsolutePath, final Path fRelativePath, final long fSize, final long fModifEpochMs, final boolean fIsReadable, final boolean fIsWritable) {
            this.fSourceEnum     = fSourceEnum;
            this.fAbsolutePath   = fAbsolutePath;
            this.fRelativePath   = fRelativePath;
            this.fSize           = fSize;
            this.fModifEpochMs   = fModifEpochMs;
            this.fIsReadable     = fIsReadable;
            this.fIsWritable     = fIsWritable;
        } // AFodder()

        void setIsOtherRelative() {
            vIsOtherRelative = true;
        }


        @Override public Fod.ESource getSource()          {     return fSourceEnum;     }
        @Override public Path getAbsolutePath()           {     return fAbsolutePath;   }
        @Override public Path getRelativePath()           {     return fRelativePath;   }
        @Override public long getSize()                   {     return fSize;           }
        @Override public long getModifEpochMillisec()     {     return fModifEpochMs;   }
        @Override public boolean isReadable()             {     return fIsReadable;     }
        @Override public boolean isWritable()             {     return fIsWritable;     }

        @Override public boolean isOtherRelative()  {    return vIsOtherRelative;   }


        /**
         * Source, size and flags are left out, so a FROM entry and a TO entry with the same
         * absolute path hash alike.
         */
        @Override public int hashCode() {
            return getAbsolutePath().hashCode();
        }

        @Override public boolean equals( final Object that ) {
            if (that==this) return true;
            // Accepts any Fod, not only AFodder, and compares absolute paths alone.
            if (that instanceof Fod) {
                final Fod fod = (Fod) that;
                return getAbsolutePath().equals( fod.getAbsolutePath() );
            }
            return false;
        }

        @Override public String toString() {
            return getAbsolutePath().toString();
        }
    } // class AFodder



 // -------------------------------------------------------------------------------------------------------------------

    class Directory extends AFodder {
        /**
         * Starts false, so a directory counts as non-empty until setIsEmpty is called; nothing
         * resets it.
         */
        private volatile boolean vIsEmpty = false;

        Directory( final Fod.ESource fSourceEnum,  final Path fAbsolutePath, final Path fRelativePath, final long fSize, final long fModifEpochMs, final boolean fIsReadable, final boolean fIsWritable) {
            super(fSourceEnum, fAbsolutePath, fRelativePath, fSize, fModifEpochMs, fIsReadable, fIsWritable);
        }

        void setIsEmpty() {
            vIsEmpty = true;
        }

        @Override public boolean isDirectory() {    return true;               }
        @Override public boolean isEmpty()     {    return vIsEmpty;           }

    } // class Directory


 // -------------------------------------------------------------------------------------------------------------------

    class RelFileContent extends AFodder {
        /**
         * Sentinel in vChecksum meaning "not computed yet"; getChecksum and isChecksumAvailableNow
         * test against it.
         */
        private static final long _UNKNOWN_CHECKSUM_GUARD = -1;
        private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();
        /**
         * A null SHA-1 means "not computed yet"; getSha1 fills it in on first use.
         */
        private static final Sha1 _UNKNOWN_SHA1 = null;

        /**
         * Placeholder entry: TO side, both paths ".", size and time -1, not readable or writable,
         * empty, checksum already 0.
         */
        static final Fod.RelFileContent NONE = new RelFileContent();

        private final boolean fIsEmpty,
                              fIsMacResourceFork;

        private volatile long vChecksum = _UNKNOWN_CHECKSUM_GUARD;
        private volatile Sha1 vSha1 =  _UNKNOWN_SHA1;

        private   volatile boolean  vIsOtherClone;
        private   volatile boolean  vIsRelativeNewer,
                                    vIsRelativeLessSize,
                                    vIsRelativeMoreSize,
                                    vIsRelativeSameSize ;

        private   volatile boolean vIsIntraDuplicate;




        private RelFileContent() {
            super(ESource.TO,  FileUtil.getDefaultPath("."), FileUtil.getDefaultPath("."), -1, -1, false, false);
            this.fIsEmpty = true;
            this.fIsMacResourceFork = false;
            this.vChecksum = 0L;
        }

        RelFileContent( final Fod.ESource fSourceEnum,  final Path fAbsolutePath, final Path fRelativePath, final long fSize, final long fModifEpochMs, final boolean fIsReadable, final boolean fIsWritable) {
            super(fSourceEnum, fAbsolutePath, fRelativePath, fSize, fModifEpochMs, fIsReadable, fIsWritable);

            // Empty or unreadable files get checksum 0 and the empty-file SHA-1 here, so
            // getChecksum and getSha1 never open them. For example, two unreadable 10-byte files
            // then match on both values in isEquivalent.
            this.fIsEmpty = fSize == 0L;
            if (!fIsReadable || fIsEmpty) {
                this.vChecksum = 0L;
                this.vSha1 = Sha1.EMPTY_FILE_SHA1;
            }

            // Computed once here from the absolute path and kept, so later calls do no filesystem
            // work.
            this.fIsMacResourceFork = PlatformUtil.isMacResourceForked( fAbsolutePath );
        } // RelFileContent()


        void setIsRelativeSmaller() {
            vIsRelativeLessSize = true;
        }

        void setIsRelativeLarger() {
            vIsRelativeMoreSize = true;
        }

        void setIsRelativeEqSize() {
            vIsRelativeSameSize = true;
        }

        void setIsRelativeNewer() {
            vIsRelativeNewer = true;
        }

        void setIsIntraDuplicate(){
            vIsIntraDuplicate = true;
        }

        void setIsCloneOf() {
            vIsOtherClone = true;
        }


        @Override public boolean isDirectory()                    { return false;     }
        @Override public boolean isEmpty()                        { return fIsEmpty;  }

        public boolean isMacResourceFork()                  { return fIsMacResourceFork;    }
        public boolean isRelativeNewer()   {   return vIsRelativeNewer;          }
        public boolean isRelativeLess()    {   return vIsRelativeLessSize;       }
        public boolean isRelativeMore()    {   return vIsRelativeMoreSize;       }
        public boolean isRelativeSameSize(){   return vIsRelativeSameSize;       }

        boolean isClone() {    return  vIsOtherClone;  }

        public boolean isIntraDuplicate(){return vIsIntraDuplicate;  }

        /**
         * Reports true without reading the file when the checksum was preset in the constructor or
         * already computed.
         */
        boolean isChecksumAvailableNow() {
            return  vChecksum != _UNKNOWN_CHECKSUM_GUARD;
        }

        long getChecksum() {
            // Double-checked locking: a cheap volatile read first, then the lock on this and a
            // second check. A thread that waited on the lock finds the value already set and skips
            // a second read of the file.
            if (vChecksum == _UNKNOWN_CHECKSUM_GUARD) synchronized (this) {
                if (vChecksum == _UNKNOWN_CHECKSUM_GUARD) {
                    vChecksum = IoUtil.Hash.bandwidthConstrainedChecksum( getAbsolutePath().toFile() );
                }
            }
            return vChecksum;
        }


        /**
         * Reads the persisted setting on every call, so changing it affects the next hash request
         * without rebuilding any entries.
         */
        static boolean isUseCryptHash() {    return _GLOBAL_PERSISTER.isSyncDiff_Sha1Calculated();    }

        boolean isCryptHashAvailableNow() {
            // With SHA-1 switched off, it reports available so callers have nothing to wait for.
            if (!isUseCryptHash())
                return true;

            final Sha1 vSha1 = this.vSha1;
            // Copies the volatile field to a local so the null test and isPoisoned test apply to
            // the same object.
            return vSha1 != null && !vSha1.isPoisoned();
        }

        Sha1 getSha1( final Cancel.Cancelable cancelable ) {
            // Returns the UNAVAILABLE_SHA1 marker, not null, when SHA-1 is switched off.
            if (!isUseCryptHash())
                return Sha1.UNAVAILABLE_SHA1;

            if (vSha1 == _UNKNOWN_SHA1) synchronized (this) {
                if (vSha1 == _UNKNOWN_SHA1) {
                    // The path is highlighted in the UI before the read starts, while the thread
                    // holds this entry's lock.
                    UiUtil.hiliteAll( this.getAbsolutePath() );
                    final byte[] sha1 = IoUtil.Hash.getSha1( getAbsolutePath().toFile(), cancelable );
                    // An empty byte array leaves vSha1 null, so this call returns null and a later
                    // call tries the file again.
                    if (sha1.length != 0) {
                        vSha1 = Sha1.create(sha1);
                    }
                }
            }

            return vSha1;
        }

        // --------------------------------------------------------------

        boolean isEquivalent( final RelFileContent that ) {
            // Checks run from cheapest to dearest: the same absolute path means equivalent with no
            // I/O, and a size mismatch rejects without reading either file.
            if (this.equals( that ))                                          return true;
            if ( this.getSize() != that.getSize() )                           return false;
            if ( this.getChecksum() != that.getChecksum() )                   return false; // <--<< stream data
            // Compares the stored fields directly without calling getSha1, so nothing is computed
            // here, and two unset (null) values count as equal.
            if (isUseCryptHash() && !Objects.equals(this.vSha1, that.vSha1))  return false;

            return true;
        }

        @Deprecated private boolean isMatchDate( final RelFileContent that ) {
            return TimeUtil.isWithin2Seconds(this.getModifEpochMillisec(), that.getModifEpochMillisec());
        }


        /**
         * Copies right's SHA-1 reference into left whenever the two references differ, even if
         * right's is null, so matched pairs share one object. Nothing is copied while SHA-1 use is
         * off.
         */
        static void shareMemory( final RelFileContent left, final RelFileContent right ) {
            {
                if (isUseCryptHash()  &&  left.vSha1 != right.vSha1) {
                    left.vSha1 = right.vSha1;
                }
            }
        }

        // --------------------------------------------------------------------------------------

        static void mergeContentInfo_FromRf( final Stream<Fod.RelFileContent> fodStream ) {
            // Does nothing while SHA-1 use is off, and in that case the stream is left unconsumed.
            if (!isUseCryptHash())
                return;

            // by FS-abspathname, find Regfi-s
            final Map<String, ContentAccess> faToRf = RfCentral
                    .stream()
                    .filter( RfPredicates.RF_SHA1_AVAIL_NOW )
                    .collect( Collectors.toMap( Regfi::getAbsolutePathName, Regfi::access ) );


            // (FodRfKeyPair) [Fod.Content, Rf]
            fodStream
                    .filter(Fn.not(RelFileContent::isEmpty))
                    .filter(rf -> faToRf.containsKey(rf.toString()))
                    .map(fod -> new AbstractMap.SimpleImmutableEntry<>(fod, faToRf.get(fod.toString())))
                    .filter(entry -> entry.getKey().getSize() == entry.getValue().getFileContentByteSize())
                    .filter(entry -> TimeUtil.isWithin2Seconds(entry.getKey().getModifEpochMillisec(), entry.getValue().getFileModificationEpochMillisec() ))
                    .forEach(entry -> entry.getKey().vSha1 = entry.getValue().getSha1( Cancel.NO_CANCELER ));
        }// mergeContentInfo_FromRf()




    } // class RelFileContent

 // -------------------------------------------------------------------------------------------------------------------

}// interface Fod
