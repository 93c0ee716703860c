/*
 * Queues Regfis whose files may have vanished and later checks them on disk in one batch.
 * deferCheck adds a Regfi and restarts a one-shot Swing timer, at most once per second, so the
 * timer fires only after a quiet spell. bang then drains the queue and hands the batch to a worker
 * running doCheck. doCheck tests shared parent folders before single files and records each file's
 * state through the two functions given at construction.
 */
package oz.zomg.fileaxy.core.file;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.ObjLongConsumer;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import javax.swing.Timer;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Responsible for finding most likely RegFileInfo's that have no File, and marking them as so.
 * <pre>
 * For example when the user deletes or moves files using the OS,
 * the Selection should no longer show them as existing.
 * </pre>
 */
class RfExistChecker implements Design.Service
{
	private static final boolean _DEBUG = false;
	
	/**
	 * Stored value meaning a file is believed to exist; a missing file stores instead the epoch
	 * millisecond when its next check is due.
	 */
	private static final long _FILE_EXISTS_GUARD = 0;
	
	/**
	 * Milliseconds before to restart timer to update next timer occurrence.
	 */
	private static final int _NEXT_TIMER_RESTART_MILLISEC = 1_000;
	
	/**
	 * Milliseconds to stand-off to reduce noise.
	 */
	private static final int _STAND_OFF_MILLISEC = 9_000;
	
	/**
	 * Set when a file does not exists.
	 */
	private static final int _NEXT_NON_EXISTS_CHECK_MILLISEC = 10_000;
	
	/**
	 * Pending Regfis; also the lock for queue changes and timer restarts. Being a set, repeated
	 * deferCheck calls for one Regfi queue it only once.
	 */
	private final Set<Regfi> fRfExistCheckSet = SetFactory.createHashing(128);	
	private final Timer fStandoffTimer = new Timer(_STAND_OFF_MILLISEC, this::bang);
	private final ToLongFunction<ContentAccess> fGetNextNonExistantEpochMillisecFn;
	private final ObjLongConsumer<ContentAccess> fSetNextNonExistantEpochMillisecFn;
	
	/**
	 * Example: a call at t=0 restarts the timer and stores 1000, a call at 500 only queues, and a
	 * call at 1200 restarts again, so the timer fires 9 seconds after the last restart.
	 */
	private volatile long vRestartAfterEpoch = 0;
	
	RfExistChecker(
			ToLongFunction<ContentAccess> getNextNonExistantEpochMillisecFn, 
			ObjLongConsumer<ContentAccess> setNextNonExistantEpochMillisecFn)
	{
		// One shot per quiet period; coalescing merges pending timer events into one bang.
		fStandoffTimer.setRepeats(false);
		fStandoffTimer.setCoalesce(true);
		
		fGetNextNonExistantEpochMillisecFn = getNextNonExistantEpochMillisecFn;
		fSetNextNonExistantEpochMillisecFn = setNextNonExistantEpochMillisecFn;
	}
	
	void deferCheck(ContentAccess access)
	{
		synchronized ( fRfExistCheckSet )
		{
			fRfExistCheckSet.add(access.getRf());
			
			final long currEpochMillisec = System.currentTimeMillis();
			if ( vRestartAfterEpoch < currEpochMillisec )
			{
				fStandoffTimer.restart();
				vRestartAfterEpoch = currEpochMillisec + _NEXT_TIMER_RESTART_MILLISEC;
			}
		}
	}
	
	void withdrawCheck(Regfi[] rfs)
	{
		// An empty array returns before taking the lock.
		if ( rfs.length == 0 )
			return;
		
		synchronized ( fRfExistCheckSet )
		{
			switch ( rfs.length )
			{
			case 0: ;
				break;
			
			case 1:
				fRfExistCheckSet.remove(rfs[0]);
				break;
			
			default: fRfExistCheckSet.removeAll(Arrays.asList(rfs));
			}
		}
	}
	
	private void doCheck(Regfi[] rfs)
	{
		// Groups the batch by parent path so each parent folder is tested once, however many of
		// its files are queued.
		final ValuesKeyable<String, Regfi> parentToRfsMap = RfUtil.createParentPathNameRfsVK(Stream.of(rfs));	
		
		final String[] parentPathNames = parentToRfsMap.stream().toArray(StrUtil.ARRAY_FACTORY);
		final String[] mostCommonParents = PathNameUtil.extractMostCommonPathNames(parentPathNames);
		
		int changeCounter = 0;
		int nextCommon = 0;
		// Placeholder not expected to match a real path, so the first parent moves on to
		// mostCommonParents[0].
		String currCommon = "[START-START]";
		boolean isCurrCommonExist = false;
		
		// One deadline for the whole pass: each file found missing is next due 10 seconds after
		// this pass began.
		final long go1AfterEpoch = System.currentTimeMillis() + _NEXT_NON_EXISTS_CHECK_MILLISEC;
		
		for ( String currParentPathName : parentPathNames )
		{
			if ( PathNameUtil.isEqualOrChild(currCommon, currParentPathName)
			||   PathNameUtil.isEqual_IgnoreCase(currCommon, currParentPathName) )
			{
				// Same, same, same OR child so same;
			}
			else if ( mostCommonParents.length <= nextCommon )
			{
				// No more common path exist, just make entire rest exists
				isCurrCommonExist = true;
			}
			else
			{
				currCommon = mostCommonParents[nextCommon++];
				isCurrCommonExist = FileUtil.exist(currCommon);
				FolderCentral.getFolder(currCommon).setExist(isCurrCommonExist);
			}
			
			// The && skips the disk test when the common path is missing, so every parent and file
			// under it is marked missing without a per-file lookup.
			final boolean isParentConfirmedExist = (isCurrCommonExist && FileUtil.exist(currParentPathName));
			FolderCentral.getFolder(currParentPathName).setExist(isParentConfirmedExist);
			
			for ( Regfi rf : (Collection<Regfi>) parentToRfsMap.get(currParentPathName) )
			{
				final ContentAccess access = rf.access();
				final boolean isAlreadyExistBelieved = (fGetNextNonExistantEpochMillisecFn.applyAsLong(access) == _FILE_EXISTS_GUARD);
				final boolean isExistActually = (isParentConfirmedExist && FileUtil.exist(rf.getAbsolutePathName()));
				
				// Example: stored 0 but the file is absent, so a change is counted and the
				// deadline stored; stored deadline but the file is present, so a change is counted
				// and 0 stored.
				if ( isAlreadyExistBelieved != isExistActually ) 
				{
					changeCounter++;
					if ( isExistActually )
						fSetNextNonExistantEpochMillisecFn.accept(access, _FILE_EXISTS_GUARD);
					else
						fSetNextNonExistantEpochMillisecFn.accept(access, go1AfterEpoch);
				}
				else if ( !isExistActually )
				{
					// Still missing, push out the next check
					fSetNextNonExistantEpochMillisecFn.accept(access, go1AfterEpoch);
				}
			}
		}
		
		if ( changeCounter != 0 )
		{
			UiUtil.repaintAll();
		}
	}
	
	private void bang(ActionEvent e)
	{
		final Regfi[] rfs;
		synchronized ( fRfExistCheckSet )
		{
			// Snapshot and clear under the lock, so Regfis deferred while a check runs join the
			// next batch.
			rfs = RfUtil.createArray(fRfExistCheckSet);
			fRfExistCheckSet.clear();
			
			TheWorker.offerTask("Checking exist", rfs, this::doCheck);
		}
	}
}
