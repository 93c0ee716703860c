/*
 * Refreshes the browser's inventory as a cancelable background task. It tests each inventory entry
 * for existence, removes the missing ones on the Swing event thread, and then imports paths again.
 * With exhaustive import enabled, the most common ancestor paths of the imported and
 * path-associated names are imported recursively, using the chosen inventory selection mode.
 * Otherwise only the associated paths are imported, non-recursively and in case-insensitive order.
 * A cancel during the existence scan ends the task before any removal or import.
 */
package oz.zomg.fileaxy.task;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.AssociatorsUtil;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;

@SuppressWarnings({ "WeakerAccess" })
public class CancelTask_GuaranteeFreshness extends ABrowserCancelTask {
    private final boolean fIsExhaustivePathImport;
    private final boolean fIsFileModificationCheck;
    // Selection mode for the newly imported entries; it is passed on only in the recursive,
    // exhaustive branch of run.
    private final CancelTask_Import.EInventorySelect fInventorySelectEnum;

    //------------------------------------------------------------------------------------------------------------------
    public enum EExhaustivePathImport implements EnumNamingConvention.AbleName {
        ENABLE,
        DISABLE;
    }

    public enum EFileModificationCheck implements EnumNamingConvention.AbleName {
        ENABLE,
        DISABLE;
    }

    //------------------------------------------------------------------------------------------------------------------
    public CancelTask_GuaranteeFreshness(FilesBrowser browser,
        EExhaustivePathImport exhaustivePathImportEnum,
        EFileModificationCheck checkModificationEnum,
        CancelTask_Import.EInventorySelect inventorySelectEnum
    ) {
        super("Refreshing files", browser);
        this.fIsExhaustivePathImport = exhaustivePathImportEnum.isEnable();
        this.fIsFileModificationCheck = checkModificationEnum.isEnable();
        this.fInventorySelectEnum = inventorySelectEnum;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        final FilesBrowser browser = provideFilesBrowser();
        final Regfi[] rfs = browser.getInventory().copyRfs();
        // Entries are tested in their natural Regfi sort order.
        Arrays.sort(rfs);
        // Used as the first filter in both branches, so it sees every entry before the existence
        // test runs.
        final Progression<Regfi> _prgTest = new Progression<>(rfs.length);
        final Regfi[] rfsNot;
        // Both branches produce the entries judged missing: either the not-found predicator with
        // this task as its cancelable, or a forced refresh of each entry's content info whose
        // exists result is negated and then mapped back to its Regfi.
        if (!this.fIsFileModificationCheck) {
            final RfPredicates.FileNotFoundPredicator predicator = new RfPredicates.FileNotFoundPredicator(browser, this);
            rfsNot = Stream.of(rfs)
            .filter(_prgTest)
            .filter(predicator)
            .toArray(Regfi.ARRAY_FACTORY);
        } else {
            rfsNot = Stream.of(rfs)
            .filter(_prgTest)
            .map(Regfi::access)
            .filter(Fn.not(ContentAccess::forceRefreshInfoCheck_IsExist))
            .map(ContentAccess::getRf)
            .toArray(Regfi.ARRAY_FACTORY);
        }
        // Checked after the scan so that a canceled refresh neither removes entries nor starts an
        // import.
        if (isCanceled()) {
            return;
        }
        // Removal is posted to the event thread, and the browser is fetched again there; rfsNot is
        // final, so the lambda captures the finished array.
        SwingUtilities.invokeLater(() -> {
            final FilesBrowser browser2 = provideFilesBrowser();
            browser2.getCommander().remove(rfsNot);
        });
        if (this.fIsExhaustivePathImport) {
//  Recursively import the most common ancestor paths of the imported and associated paths.
            final File[] files = FileUtil.transformToFiles(false
                ,PathNameUtil.extractMostCommonPathNames(gatherUniquePathNames())
            );
            browser.getCommander().recursiveImport(fInventorySelectEnum, files);
        } else {
//  Import the associated paths non-recursively.
            String[] paths = gatherAssociatedPathNames();
            // Reorders the array in place before it is turned into File objects.
            PathNameUtil.orderCaseInsensitive(paths);
            final File[] files = FileUtil.transformToFiles(false
                , paths
            );
            browser.getCommander().nonrecursiveImport(files);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private String[] gatherUniquePathNames() {
        // Merges imported and associated path names and drops exact duplicates: imported {"/a"}
        // with associated {"/a", "/b"} yields {"/a", "/b"}.
        return Stream.concat(
            provideFilesBrowser().getPathsImported().stream()
            ,Stream.of(gatherAssociatedPathNames())
        )
        .distinct()
        .toArray(StrUtil.ARRAY_FACTORY);
    }

    // Reads the path associator's entries through AssociatorsUtil.gatherSCs and converts them to
    // strings; it is called once per branch or merge, so each call reads the associator afresh.
    private String[] gatherAssociatedPathNames() {
        return StrUtil.toStrings(AssociatorsUtil.gatherSCs(
            provideFilesBrowser().getAssociator(EAssociation.PATH)
            ,true
        ));
    }
}
