/*
 * Per-attribute fetch state for a Regfi, usable as ordinals or bits. The first 24 constants mark
 * an attribute as being fetched, and the next 24 mark it as known. Both halves list the same
 * attributes in the same order, so each known flag sits exactly 24 ordinals after its fetching
 * flag. For example, IS_FETCHING_SIZE is 7 and IS_KNOWN_SIZE is 31.
 */
package oz.zomg.fileaxy.core.file;

import oz.zomg.fileaxy._common.inum.SyncOrdinalBit64;

/**
 * Atomic fetch state of Regfi values. May be used as ordinal or bit
 * (depending on need).
 * 
 */

enum EFetch implements SyncOrdinalBit64 {
    
//-------------------------------------------------------------------------

    IS_FETCHING_PATH,
    IS_FETCHING_OWNER,

    IS_FETCHING_MIME,
    IS_FETCHING_PURPOSE,

    IS_FETCHING_MODIFIC_EPOCH,
    IS_FETCHING_CREATE_EPOCH,
    IS_FETCHING_ACCESS_EPOCH,

    IS_FETCHING_SIZE,

    IS_FETCHING_SHA256,
    IS_FETCHING_SHA1,
    IS_FETCHING_MD5,
    IS_FETCHING_CHECKSUM,

    IS_FETCHING_ARGB,
    IS_FETCHING_IMAGE,
    IS_FETCHING_IMAGE_DIMENSION,
    
    IS_FETCHING_OUT_OF_SYNC,
    
    IS_FETCHING_VIDEO_DURATION,

    IS_FETCHING_FNF,

    IS_FETCHING_HIDDEN,
    IS_FETCHING_SYMLINK,
    IS_FETCHING_READ_PERM,
    IS_FETCHING_WRITE_PERM,
    IS_FETCHING_EXEC_PERM,
    /**
     * Last fetching flag, ordinal 23; adding an attribute here without its match below breaks the
     * 24 offset and moves the ordinals noted in the comments.
     */
    IS_FETCHING_RSRC_FORK,

    //-------------------------------------------------------------------------

    
    IS_KNOWN_PATH,          //Ord#24
    IS_KNOWN_OWNER,

    IS_KNOWN_MIME,
    IS_KNOWN_PURPOSE,

    IS_KNOWN_MODIFIC_EPOCH,
    IS_KNOWN_CREATE_EPOCH,
    IS_KNOWN_ACCESS_EPOCH,

    IS_KNOWN_SIZE,

    IS_KNOWN_SHA256,
    IS_KNOWN_SHA1,
    IS_KNOWN_MD5,
    IS_KNOWN_CHECKSUM,

    IS_KNOWN_ARGB,
    IS_KNOWN_IMAGE,
    IS_KNOWN_IMAGE_DIMENSION,
    
    IS_KNOWN_OUT_OF_SYNC,                   //Ord#39

    IS_KNOWN_VIDEO_DURATION,

    IS_KNOWN_FNF,       //Ord#41

    IS_KNOWN_HIDDEN,
    IS_KNOWN_SYMLINK,
    IS_KNOWN_READ_PERM,
    IS_KNOWN_WRITE_PERM,
    IS_KNOWN_EXEC_PERM,
    IS_KNOWN_RSRC_FORK;
    
    /**
     * Prints the constant count, 48, which is 24 fetching flags plus 24 known flags.
     */
    public static void main(String[] pArgs) {
        System.out.println(EFetch.class + "  values=" + EFetch.values().length);
    }
    
}// EOC
