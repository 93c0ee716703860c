/*
 * Deletes a folder and the given subfolders, remembering each one's last-modified time; undo only
 * creates the folders again, empty, with those times. run reads the times before deleting and
 * keeps only the folders PlatformUtil.deleteDirectory reports as deleted. It then announces the
 * top folder's deletion on the EDT, or beeps if the top folder was not deleted. undo recreates the
 * top folder under its parent if it is missing, recreates each deleted child by name inside it,
 * restores the stamps, and asks each browser showing the parent to show the folder again.
 */
package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Scrollery;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.task.ABrowserUndoTask;

/**
 * Deletes a directory and the given subdirectories; undo recreates them with their original modification stamps.
 */
public class UndoTask_DirectoryTrash extends ABrowserUndoTask implements Tasklette.Writable {
	private final File fDeleteDir;
	/**
	 * This is the parent of fDeleteDir; the constructor asserts that it is not null.
	 */
	private final File fGrandParentDir;
	private final File[] fDeleteSubdirs;
	private final SeriesController_Path[] fParentScps;
	/** Collected upon successful directory delete. */
	private final Map<File, Long> fDeletedDir_to_ModificationEpochMap = new HashMap<>();


	public UndoTask_DirectoryTrash(FilesBrowser owningBrowser, File deleteDir, File... deleteSubdirs) {
		super(Concat.toStr("Deleting ", PathNameUtil.getName(deleteDir), " directories"), owningBrowser);
		assert deleteSubdirs != null;
		assert deleteDir.getParentFile() != null;
		fDeleteDir = deleteDir;
		fGrandParentDir = deleteDir.getParentFile();
		// Captured before deletion so undo can show the folder again in these browsers.
		fParentScps = FolderUtil.getApplicableScpStream(fGrandParentDir).toArray(SeriesController_Path[]::new);
		fDeleteSubdirs = deleteSubdirs;
	}



	//====================================================================================================
	//region Init undoable delete (on worker thread).


	@Override synchronized public void run() {
		// Subfolders come before the top folder, and each time is read before its delete. The
		// filter performs the delete as a side effect and keeps only the folders it reports as
		// deleted.
		Map<File, Long> deletedDir_to_ModificationEpochMap = Stream.concat(Stream.of(fDeleteSubdirs), Stream.of(fDeleteDir))
			.map(dir -> new AbstractMap.SimpleImmutableEntry<>(dir, dir.lastModified()))
			.filter(entry -> PlatformUtil.deleteDirectory(entry.getKey().toPath()))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		fDeletedDir_to_ModificationEpochMap.putAll(deletedDir_to_ModificationEpochMap);
		// The beep happens when the top folder survived, even if some subfolders were deleted.
		if (deletedDir_to_ModificationEpochMap.containsKey(fDeleteDir)) {
			SwingUtilities.invokeLater(() -> FolderCentral.INSTANCE.deletedDirectory(fDeleteDir));
		} else {
			GuiUtil.beep();
		}
	}

	//endregion
	//====================================================================================================
	//region Undo


	@Override public String getUndoMessage() {
		return Concat.toStr("Undo deletion of ", PathNameUtil.getName(fDeleteDir));
	}

	@Override public boolean canUndo() {
		// Undo is possible once at least one folder was deleted.
		return ! fDeletedDir_to_ModificationEpochMap.isEmpty();
	}

	@Override synchronized public void undo() {
		File deleteDir = fDeleteDir;
		Folder grandParentFolder = FolderCentral.getFolder(fGrandParentDir);
		// An existing folder is reused. If creating it fails, no child is recreated.
		if (deleteDir.exists() || grandParentFolder.makeNewSubdirectory(deleteDir.getName())) {
			Folder deleteDir_replacementFolder = FolderCentral.getFolder(deleteDir);
			fDeletedDir_to_ModificationEpochMap.keySet().stream()
				.filter(Fn.not(fDeleteDir::equals)) // exclude fDeleteDir
				.filter((childDir) -> deleteDir_replacementFolder.makeNewSubdirectory(childDir.getName()))
				.forEach(childDir -> childDir.setLastModified(fDeletedDir_to_ModificationEpochMap.get(childDir)));
		}
		if (fDeletedDir_to_ModificationEpochMap.containsKey(fDeleteDir)) {
			// The top folder's stamp is set after its children, because creating them changes its
			// modification time.
			deleteDir.setLastModified(fDeletedDir_to_ModificationEpochMap.get(deleteDir));
			for (SeriesController_Path parentScp : fParentScps) {
				parentScp.getFilesBrowser().getScrollery().show(deleteDir, Scrollery.EWhenFolderContainsNoFile.CREATE_SC);
			}
		}
	}

	@Override public boolean isConfirmUndo() {
		return false;
	}

	//endregion
	//====================================================================================================
}
