/*
 * Write side of a Regfi content model: each setter stores one attribute, such as tri-state flags,
 * times, size, checksum, SHA-1, MIME type, owner, dimensions, raw pixels or preview thumbnail.
 * reset puts the model back to its unknown state, and getRf returns the file the model describes.
 */
package oz.zomg.fileaxy.core.file;

import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;

/**
 * Setters for a Regfi content model.
 *
 */

public interface ContentModelSettable {
    
    //-------------------------------------------------------------------------

    void setExisting(Util.ETriState pExisting);

    void setSymLink(Util.ETriState pSymLink);

    void setReadable(Util.ETriState pReadable);

    void setWriteable(Util.ETriState pWriteable);

    void setExecutable(Util.ETriState pExecutable);

    void setMacRsrcFork(Util.ETriState pMacRsrcFork);

    void setModification(long pModification);

    void setCreation(long pCreation);

    void setSize(long pSize);

    void setChecksumLtd(int pChecksumLtd);

    void setSha1(Sha1 pSha1);

    void setMime(String pMime);

    void setOwner(String pOwner);

    /**
     * Width and height are set together as one pair rather than separately.
     */
    void setDimension(int pWidth, int pHeight);

    void setRawPixels(int[] pRawArgbInt);

    void setPreviewHead(RfThumbnailIcon pHead);

    //-------------------------------------------------------------------------    

    /**
     * To the UNKNOWN state thus poised for synch.
     */
    void reset();


    //-------------------------------------------------------------------------

    Regfi getRf();


}// EOC
