/*
 * Supplies a real file for a given extension so FileSystemView can report the host OS type
 * description for it. A static map caches one Regfi per extension and drops entries whose files
 * have vanished. On a miss, a scan of known folders limited to 4 seconds caches one file for each
 * extension it meets. If the wanted extension is still missing, a junk file path is ensured under
 * the application folder. getHostOsPurposeText wraps the lookup and returns null on failure.
 */
package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;

/**
 * Provides an existing archetype File per extension (.txt, .doc, .html...).
 *
 */

public class ExtensionArchetypes {

    private static final boolean _IS_FRONT_LOAD_ALL_FOR_PERFORMANT = true;

    private ExtensionArchetypes() {
        super();
    }


    /**
     * Strong references keep a found archetype cached until its file disappears; every read and
     * write happens within synchronized getFile.
     */
    private static final Map<String, Regfi> _EXTENSION_TO_RF_MAP //
            = new TandemHashMap<>(String.class, Regfi.class);

    /**
     * Records the Regfi entries made from created junk files, apart from ones found on disk.
     */
    private static final Set<Regfi> _JUNK_RF_SET = SetFactory.createHashing(0);

    /**
     * Checks the cached entry against the disk on each call. A missing file removes the key, so
     * getFile rescans instead of returning a stale file; null also means never cached.
     */
    private static Regfi _getExistingHardRef(String pExtension) {
        Regfi xRf = _EXTENSION_TO_RF_MAP.get(pExtension);

        if ((xRf == null) || (! (xRf.createFileSpec().exists()))) {
            _EXTENSION_TO_RF_MAP.remove(pExtension);
            return null;

        } else {
            return xRf;
        }
    }


    /**
     * Hard-caches an existing file per extension.  When none is cached, walks the
     * known folders for up to 4 seconds, then falls back to creating a junk file.
     */
    public synchronized static File getFile(String pExtension) throws IOException {
        
        Regfi xRf = _getExistingHardRef(pExtension);

        if (xRf == null) {

            // Copies the folders into a builder first, so filtering works on a snapshot taken
            // before any map writes begin.
            Stream.Builder<Folder> xEcho = Stream.builder();
            FolderCentral.INSTANCE.stream().forEach(xEcho::accept);

            final long xMillis = System.currentTimeMillis() + 4_000;

            // Each passing file is cached under its own extension, so one scan can fill many
            // extensions. The containsKey filter keeps the first file found per extension. The
            // deadline filter sits before the access checks, so after 4 seconds entries are
            // rejected without those calls.
            xEcho.build().filter(Folder::isParentOfRf) //
                    .filter(Folder::isExists) //
                    .flatMap(Folder::rfStream) //
                    .filter(e -> ExtensionsUtil.isConforming(e.getExtension())) //
                    .filter(r -> ! _EXTENSION_TO_RF_MAP.containsKey(r.getExtension())) //
                    .filter(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE) //
                    .filter(r -> System.currentTimeMillis() < xMillis) //
                    .map(Regfi::access) //
                    .filter(ContentAccess::isProbableExist) //
                    .map(ContentAccess::getRf) //
                    .filter(r -> r.createFileSpec().exists()) //
                    .forEach(r -> _EXTENSION_TO_RF_MAP.put(r.getExtension(), r));

            // May still be null if no scanned folder held the extension or the deadline passed
            // first.
            xRf = _getExistingHardRef(pExtension);

            if (xRf == null) {
                // The name is "junk" followed directly by the extension text. It goes in the
                // "extensions" folder under the application path, which already ends in a
                // separator.
                File xFile = new File(Concat.toStr(PathConst.APPLICATION_RW_PATH_NAME, "extensions"),
                        Concat.toStr("junk", pExtension));

                if (IoUtil.ensurePath(xFile)) {
                    xRf = RfCentral.getRf(xFile);
                    _EXTENSION_TO_RF_MAP.put(pExtension, xRf);
                    _JUNK_RF_SET.add(xRf);

                    return xFile;

                } else {
                    // Thrown without a message when the path cannot be ensured;
                    // getHostOsPurposeText turns it into null.
                    throw new IOException();
                }
            }

        }

        return xRf.createFileSpec();
    }


    /**
     * Lowercases before lookup, so ".TXT" and ".txt" share one cached archetype; a nonconforming
     * extension returns null without touching the disk.
     */
    public static String getHostOsPurposeText(String pExtension) {
        if (ExtensionsUtil.isConforming(pExtension)) {
            try {
                File xFile = getFile(pExtension.toLowerCase());
                FileSystemView xFsv = FileSystemView.getFileSystemView();

                return xFsv.getSystemTypeDescription(xFile);

            } catch (IOException e) {
                return null;
            }

        } else {
            return null;
        }
    }


}// EOC
