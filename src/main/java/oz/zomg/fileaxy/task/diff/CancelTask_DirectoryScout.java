package oz.zomg.fileaxy.task.diff;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.cache.CachedLong;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.service.ExchangerThread;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

/**
 * Surveys a FROM and TO path(s).
 *   Where they do not share the same file store, they are scouted in separate
 *   threads.  Where they do share the file store, they are scouted in the same
 *   thread.
 *   
 * After a SituationReport is made for each path...  resolveSituation runs for
 * each SituationReport, so each SituationReport will have advanced Fod analysis,
 * having been compared to the other SituationReport.
 *
 * {@see Fod}
 */
@SuppressWarnings("nls")
public class CancelTask_DirectoryScout extends ABrowserCancelTask {
	private static final boolean _DEBUG = false;
	
	private final boolean fIsDifferenceOnly;
	private final boolean fIsFromToSameFs;
	
	private final Path fFromPath;
	private final Path fToPath;
	
	private final BiConsumer<SituationReport,SituationReport> fReportConsumer;		
	
	
	/** Hands the surveyed SituationReport(s) to the consumer on {@see #run()} */
	public CancelTask_DirectoryScout(
			final FilesBrowser browser,
			final File fromFile,
			final File toFile,
			final boolean isDifferenceOnly,
			final BiConsumer<SituationReport,SituationReport> reportConsumer
	) {
		super(_getTaskName(), browser);
		
		fIsDifferenceOnly = isDifferenceOnly;
		// Decided once here; it drives both the nesting check and whether the TO side gets its own
		// thread in run and integrate.
		fIsFromToSameFs = DirectoryUtil.isSameFileStore(fromFile, toFile);
		fFromPath = fromFile.toPath();
		fToPath = toFile.toPath();
		
		// Nested paths are rejected only when both sides share a file store. Path.startsWith
		// compares whole name elements, so /a/b inside /a throws but /a/bc beside /a/b does not.
		if (
				fIsFromToSameFs &&
				(
						fFromPath.startsWith(fToPath)
						||
						fToPath.startsWith(fFromPath)
				)
		)
			throw new IllegalArgumentException("Sync paths contain each other!");
		
		fReportConsumer = reportConsumer;
	}
	
	//============================================================================================
	// ABrowserCancelTask
	//============================================================================================
	
	@Override
	public synchronized void run() {
		try {
			final SituationReport fromReport, toReport;
			if (fIsFromToSameFs) {
				fromReport = new SituationReport(Fod.ESource.FROM, fFromPath, fIsDifferenceOnly, this);
				toReport = new SituationReport(Fod.ESource.TO, fToPath, fIsDifferenceOnly, this);
				
			} else {
				//the TO path is scouted in its own thread when on a different file store
				final ExchangerThread<Fod.ESource,Path,SituationReport> exchanger = new ExchangerThread<>(
						"TO SituationReport",
						Fod.ESource.TO, fToPath,
						(e,p) -> new SituationReport(e,p, fIsDifferenceOnly, this)
				);
				
				// The FROM side is scouted on this thread while the TO thread scouts its path; the
				// exchange then yields the TO report.
				fromReport = new SituationReport(Fod.ESource.FROM, fFromPath, fIsDifferenceOnly, this);
				toReport = exchanger.exchange(null);
			}
			
			integrate(fromReport, toReport);
			
			// The consumer may be null, and it is skipped when the task was canceled, including a
			// cancel during integrate.
			if(!isCanceled() && fReportConsumer != null)
				fReportConsumer.accept(fromReport, toReport);
			
		} catch (InterruptedException ex) {
			// An interruption ends the task quietly, without integrating and without calling the
			// consumer.
			return;
		}
	}
	
	//============================================================================================
	// CancelTask_DirectoryScout
	//============================================================================================
	
	private void integrate(SituationReport fromReport, SituationReport toReport)
	throws InterruptedException {
		// A cancel before merging leaves both reports unintegrated, and run then skips the
		// consumer.
		if(isCanceled())
			return;
		
		//## CONTENT MERGING
		//ensure they have the same data objects for any given file
		final Stream<Fod.RelFileContent> fromToContent =
				Stream.concat(
						fromReport.streamRfc(),
						toReport.streamRfc()
				);
		//may interrupt
		Fod.RelFileContent.mergeContentInfo_FromRf(fromToContent);
		
		//## MULTI FS RESOLVE ##
		RfcUtil.flagRelativePath(
				Stream.concat(fromReport.streamDir(), fromReport.streamRfc()),
				Stream.concat(  toReport.streamDir(),   toReport.streamRfc())
		);
		RfcUtil.flagRelativeZero(fromReport.streamRfc(), toReport.streamRfc());
		RfcUtil.flagRelativeSize(fromReport.streamRfc(), toReport.streamRfc());
		
		//## MULTI FS HASHGROUP ##
		//non-empty, non-clone content grouped by size; sizes with a single entry are dropped
		final ValuesKeyable<Long,Fod.RelFileContent> rfContentByLength =
				new ValuesKeyedLists<>();
		Stream.concat(fromReport.streamRfc(), toReport.streamRfc())
				.filter(Fn.not(Fod.RelFileContent::isEmpty))
				.filter(Fn.not(Fod.RelFileContent::isClone))
				.forEach(content -> rfContentByLength.addMulti(CachedLong.valueOf(content.getSize()), content));
		rfContentByLength.removeOnesies();
		
		//## MULTI FS CALC ##
		final Progression calcProgression = new Progression(rfContentByLength.countValues() * 2);
		{//"content"
			final boolean isSeparateFs = !fIsFromToSameFs;
			RfcUtil.flagClonedRelatives(fromReport.streamRfc(), toReport.streamRfc(), calcProgression, isSeparateFs);
			RfcUtil.flagNewer(fromReport.streamRfc(), toReport.streamRfc());
			final Fod.RelFileContent[] sortedMoveRename = RfcUtil.getMoveRenameCandidates(
					rfContentByLength,
					calcProgression,
					isSeparateFs
			);
			//even single FS calculates intra duplicates
			if (fIsFromToSameFs) {
				RfcUtil.flagIntraDuplicates(calcProgression, fromReport.streamRfc());
				RfcUtil.flagIntraDuplicates(calcProgression, toReport.streamRfc());
				
			} else {
				// Both streams are taken on this thread before the TO work moves to its own
				// thread.
				final Stream<Fod.RelFileContent> toStream = toReport.streamRfc();
				final Stream<Fod.RelFileContent> fromStream = fromReport.streamRfc();
				
				//the TO duplicates are flagged in their own thread when on a different file store
				final ExchangerThread exchanger = new ExchangerThread<Progression<Fod.RelFileContent>, Stream<Fod.RelFileContent>, Object>(
						"TO .flagIntraDuplicates(...)",
						calcProgression,
						toStream,
						(progression, stream) -> {
							RfcUtil.flagIntraDuplicates(progression, stream);
							// The result is unused; the exchange only serves to wait for the TO
							// flagging.
							return null;
						}
				);
				RfcUtil.flagIntraDuplicates(calcProgression, fromStream);
				// Waits for the TO side, so the progression finishes and renames resolve only
				// after both sides are flagged.
				exchanger.exchange(null);
			}
			calcProgression.finish();
			final Map<Fod,Fod> fromToContentRenameMap =
					RfcUtil.createFromToMoveRenameFodMap(sortedMoveRename);
			
			//## MULTI FS NAMES ##
			//requires compare between FROM/TO for moved/renamed status
			toReport.resolveSituation(fromReport, KeyValueUtil.createInverseUniqueMapping(fromToContentRenameMap));
			// FROM gets the FROM-to-TO map while TO above gets its inverse, so each side looks up
			// its own content as the key.
			fromReport.resolveSituation(toReport, fromToContentRenameMap);
		}
		// Runs after both sides are resolved, over the TO entries and then the FROM entries.
		RfcUtil.putContentInfo_IntoRf(this, Stream.concat(toReport.streamRfc(), fromReport.streamRfc()));
	}
	
	//============================================================================================
	// internals
	//============================================================================================
	
	private static String _getTaskName() {
		// The setting is read once, when the task is built, to name it.
		final boolean isHashCalc = TheApplication.INSTANCE.getGlobalPersister().isSyncDiff_Sha1Calculated();
		return isHashCalc ? "Differencing" : "Faster Differencing";
	}
}
