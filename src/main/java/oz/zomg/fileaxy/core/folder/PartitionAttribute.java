/*
 * Reads, once at construction, the FileStore behind a root directory: its name, type, total and
 * free sizes with percentages, read-only status, and, on Windows, the optical, removable and
 * serial-number attributes. The values back a display name in toString and an HTML tooltip in
 * getTipText. Instances come only from create, which returns null when the store cannot be read.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;

/** Attributes of the file store holding a partition's root directory
*/
public class PartitionAttribute implements Design.Immutable
{
    public final File rootDir;
    public final Path rootPath;
    
    public final FileStore fileStore;
    public final String fsName;
    public final String fsType; 
    /**
     * Display name: the store name, or the root's absolute path when the name is empty.
     */
    public final String fText;
    /**
     * Serial number as uppercase hex halves joined by a dash and not zero-padded, so 0x00010002
     * shows as "1-2". It is empty off Windows.
     */
    public final String snText;                                                                            
    public final long partitionByteSize;
    public final long partitionFreeSize;
    public final long partitionUsedSize;
    public final int freePercentage;
    public final int usedPercentage;

    public final boolean isFsReadOnly;
    public final boolean isFsWriteCapable;
    public final boolean isCdRom;
    public final boolean isRemovableMedia;
    public final int volumeSerialNumber;

    private PartitionAttribute(File rootDir) throws IOException
    {
        this.rootDir = rootDir;
        rootPath = rootDir.toPath();
        
        fileStore = Files.getFileStore(rootPath);
        fsName = fileStore.name();
        fsType = fileStore.type();
        fText = !fsName.isEmpty() ? fsName : rootDir.getAbsolutePath();

        partitionByteSize = fileStore.getTotalSpace();
        // Unallocated space counts as free, so the used size is the total minus the unallocated
        // space.
        partitionFreeSize = fileStore.getUnallocatedSpace();
        partitionUsedSize = partitionByteSize - partitionFreeSize;
        // Truncates toward zero: a total of 1000 with 250 free gives 100*250/1001 = 24.97, stored
        // as 24.
        freePercentage = (int)( 100.0 * ((double)partitionFreeSize / (partitionByteSize + 1L)) );  // +1 avoids division by zero
        usedPercentage = (int)( 100.0 * ((double)partitionUsedSize / (partitionByteSize + 1L)) );

        isFsReadOnly = fileStore.isReadOnly();
        isFsWriteCapable = !isFsReadOnly;
                
        if (PlatformUtil.IS_JVM_ON_MSWIN)
        {   // volume attributes only available on Windows
            // An IOException while reading these Windows attributes ends construction, so create
            // returns null.
            isCdRom = (Boolean) fileStore.getAttribute(DirectoryUtil.VOLUME_IS_CDROM_MSWIN_ATTR_KEY);
            isRemovableMedia = (Boolean) fileStore.getAttribute(DirectoryUtil.VOLUME_IS_REMOVABLE_MSWIN_ATTR_KEY);
            volumeSerialNumber = (Integer) fileStore.getAttribute(DirectoryUtil.VOLUME_ID_MSWIN_ATTR_KEY);
            snText = Concat.toStr(Integer.toHexString(volumeSerialNumber >>> 16), "-", Integer.toHexString(volumeSerialNumber & 0x0000FFFF)).toUpperCase();
        }
        else
        {
            isCdRom = false;
            isRemovableMedia = false;
            // A zero serial number makes getTipText leave out the serial line.
            volumeSerialNumber = 0;
            snText = "";
        }
    }
    
    @Override
    public String toString()
    {
        return fText;
    }
    
    
    public String getTipText()
    {
        // The type line is shown when the store has no name or its name differs from its type.
        String typeText = fsName.isEmpty() || !fsName.equals(fsType)
                          ? Concat.toStr(fsType, "<BR>") 
                          : "";
        String freeText = Concat.toStr(String.valueOf(freePercentage), "% free on<BR>");
        String snTipText = volumeSerialNumber != 0 
                           ? Concat.toStr("#", snText)
                           : "";
        // Lines run in this order: free percentage, name, optional type, read-only, removable and
        // optical flags, then the serial number.
        return Concat.toStr(   "<HTML>",
                                freeText,
                                fText,
                                "<BR>",
                                typeText,
                                isFsReadOnly ? "Read-only<BR>" : "",
                                isRemovableMedia ? "Removable<BR>" : "",
                                isCdRom ? "Optical Media<BR>" : "",
                                snTipText);
    }
    
    
    
    public static PartitionAttribute create(File rootDir)
    {
        try
        {
            // Any IOException from reading the store turns into null, so callers must check the
            // result.
            return new PartitionAttribute(rootDir);
        }
        catch (IOException ex)
        {
            // file store not available
        }
        return null;
    }
    
}
