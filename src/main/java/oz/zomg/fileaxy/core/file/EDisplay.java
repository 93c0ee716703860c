/*
 * Names what can be shown for a file entry: names, paths, times, size, digests, image data and
 * boolean IS_ flags. There are 47 constants, and through OrdinalBit64 each ordinal acts as a bit
 * position. Inserting or reordering constants therefore shifts every later bit.
 */
package oz.zomg.fileaxy.core.file;

import oz.zomg.fileaxy._common.inum.OrdinalBit64;

/**
 * Atomic bit positions for views and methods.
 * 
 */

enum EDisplay implements OrdinalBit64 {
    
    FILE_NAME,
    ALPHANUM_NAME,
    FOLDER_NAME,

    PATH_NAME,

    PARTITION_NAME,
    OWNER_NAME,

    MIME,
    PURPOSE,
    
    MODIFIC_EPOCH,
    CREATE_EPOCH,
    ACCESS_EPOCH,
    EARLIEST_EPOCH,
    IMPORTED_EPOCH,

    SIZE,
    
    SHA1,
    MD5,
    CHECKSUM_LTD,

    ARGB_16x16,

    IMAGE,
    IMAGE_DIMENSION,
    
    MOTION_VIDEO_DURATION,
    
    IS_DOT_EXTENSION,
    
    IS_DATE_TIME,
    
    IS_ALPHANUM,

    IS_PROMOTED,
    
    IS_EMPTY_SIZE,

    IS_VIEWABLE,
    IS_MOTION_VIDEO,
    IS_TEXT,
    
    IS_EDITED,
    IS_OUT_OF_SYNC,

    IS_FNF,
    IS_UNAVAILABLE,
    IS_DIR_EXIST,

    IS_PROTECT,
    IS_OS_CRUCIAL,
    IS_IN_TRASH,
    IS_EXTRANEOUS,

    IS_ASCII_PATH,

    IS_LINKED_TO,
    IS_ALIAS_SHORTCUT,

    IS_HIDDEN,
    IS_SYMLINK,
    IS_READ_PERM,
    IS_WRITE_PERM,
    IS_EXEC_PERM,
    
    IS_RSRC_FORKED;

    /**
     * Prints the constant count, 47, as a quick check on the bit layout.
     */
    public static void main(String[] pArgs) {
        System.out.println(EDisplay.class + "  values=" + EDisplay.values().length);
    }
    
}// EOC
