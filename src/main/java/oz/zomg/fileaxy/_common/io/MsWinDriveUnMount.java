/*
 * Singleton that, on Windows, polls the mounted volumes every 10 seconds through the timer service
 * once begin is called. It records each volume as a Drive keyed by its absolute path, stamps it
 * with a last-seen time, and notifies listeners when the mounted set changes. load and store keep
 * the drive map in a text file between runs. getUnmountedText turns a drive's stored last-seen
 * time into an HTML message. end stops the rescheduling and removes all listeners.
 */
package oz.zomg.fileaxy._common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Notification;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.service.Serviceable;
import oz.zomg.fileaxy._common.service.TheTimerService;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.core.Constants;

public class MsWinDriveUnMount implements Serviceable,Design.Singleton {
	/**
	 * The constructor listener, load, store and getUnmountedText all do their work only when this
	 * is true.
	 */
	public static final boolean IS_DRIVE_LAST_SEEN = PlatformUtil.IS_JVM_ON_MSWIN;
	private static final boolean _IS_INITIAL_STATE_NOTIFICATION = false;
	private static final int _POLL_DELAY_MILLISEC = 10000;

	public static final MsWinDriveUnMount INSTANCE = new MsWinDriveUnMount();

	private final Elementor.Notifier<File> fNotifier = new Elementor.Notifier<>();
	private final Map<String, Drive> fPathName_to_DriveMap = new ConcurrentHashMap<>();

	/**
	 * Null until the first poll completes; afterwards it is the set the next poll's mounted
	 * volumes are compared against.
	 */
	private Set<File> mPrevRootSet = null;
	private boolean mIsPolling = false;
	/**
	 * True while a poll is scheduled, so a begin right after end does not start a second poll
	 * chain alongside the pending one.
	 */
	private boolean mIsPollPending = false;

	//
	// ==============================================================

	private MsWinDriveUnMount() {
		if (IS_DRIVE_LAST_SEEN) {
			// Stamps the current time on drives that appear or disappear. A drive that goes away
			// therefore keeps the moment it vanished, provided it is already in the map.
			getPublisher().addListener( (Elementor.Listenable<File>)( elemental, elements ) -> {
				switch( elemental ) {
				case CREATED:
				case DELETED:
					Stream.of( elements )  //
							.map( File::getAbsolutePath )  //
							.map( fPathName_to_DriveMap::get )  //
							.filter( Objects::nonNull )  //
							.forEach( drive -> drive.setLastSeenEpochMillisec( System.currentTimeMillis() ) );
					break;
				default:
					break;
				}
			} );
		}
	}

	public synchronized void load( final File nowInMount_file ) {
		if (!IS_DRIVE_LAST_SEEN) {
			return;
		}

		// Each line goes through Drive.create. Lines it rejects, including the header written by
		// store (its size field does not parse), are dropped. Two lines with the same path make
		// toMap throw IllegalStateException.
		fPathName_to_DriveMap.putAll( Stream.of( IoUtil.readLines( nowInMount_file, IoUtil.UTF8_CHARSET ) )  //
				.map( Drive::create )  //
				.filter( Objects::nonNull )  //
				.collect( Collectors.toMap( File::toString, UnaryOperator.identity() ) ) );
	}

	public synchronized boolean store( final File nowInMount_file ) {
		if (!IS_DRIVE_LAST_SEEN) {
			return false;
		}

		final String shebang = "# path ; type ; name ; size ; volume ID ; last seen on epoch millisec [UTF-8]";
		// sorted() uses File's path ordering, since Drive extends File. Only drives whose
		// last-seen time is above the fixed threshold are written.
		final String[] persists = fPathName_to_DriveMap.values().stream()  //
				.sorted()  //
				.filter( (drive) -> (drive.getLastSeenEpochMillisec() > 347133600000L) )  //
				.map( Drive::getPersist )  //
				.toArray( StrUtil.ARRAY_FACTORY );

		return IoUtil.writeLines( nowInMount_file, shebang, persists );
	}

	//
	// == Scheduled ===================================================

	private synchronized void poll() {
		assert PlatformUtil.IS_JVM_ON_MSWIN;
		final long epochMillis = System.currentTimeMillis();

		// On a FileSystemException the volume is removed from the set used for notification, but
		// any map entry it already has is kept.
		final File[] volumes = DirectoryUtil.getMountedVolumes( false );
		final Set<File> nowInMountsSet = SetFactory.createHashing( volumes );
		for (final File drive : volumes) {
			try {
				final FileStore driveFS = Files.getFileStore( drive.toPath() );
				final String driveNam = drive.getAbsolutePath();
				if (!fPathName_to_DriveMap.containsKey( driveNam )) {
					fPathName_to_DriveMap.put( driveNam, new Drive( drive, driveFS ) );
				}
				fPathName_to_DriveMap.get( driveNam ).setLastSeenEpochMillisec( epochMillis );
			} catch (FileSystemException fsx) {
				// empty ok
				nowInMountsSet.remove( drive );  // removed from notification set
			} catch (IOException impossibly) {/*empty*/}
		}

		// The first poll passes the current set as both the old and the new set. It then stores
		// that set as the baseline whether or not a difference was reported.
		final boolean isInitial = (mPrevRootSet == null);
		if (Elementor.isDifferenceEngineNotifier( File.class, fNotifier, (isInitial  ?  nowInMountsSet  :  mPrevRootSet),  //
					nowInMountsSet )
			|| isInitial) {
			mPrevRootSet = nowInMountsSet;
		}

		// After end, mIsPolling is false, so this poll does not reschedule and clears the pending
		// flag; the next begin then schedules a new poll.
		mIsPollPending = mIsPolling;
		if (mIsPolling) {
			TheTimerService.INSTANCE.schedule( _POLL_DELAY_MILLISEC, this::poll );
		}
	}

	public Drive getDrive( final String pathName ) {
		return fPathName_to_DriveMap.get( pathName );
	}

	public final Notification.Notifiable<Elementor.Listenable<File>> getPublisher() {
		return fNotifier;
	}

	public synchronized void begin() {
		// If a poll is still pending, for example when end and then begin are called before it
		// fires, only the flags are set and the existing chain carries on.
		if (PlatformUtil.IS_JVM_ON_MSWIN  &&  !mIsPolling) {
			if (!mIsPollPending) {
				TheTimerService.INSTANCE.schedule( _POLL_DELAY_MILLISEC, this::poll );
			}
			mIsPolling = true;
			mIsPollPending = true;
		}
	}

	@Override
	public synchronized boolean isBegun() {
		return mIsPolling;
	}

	@Override
	public synchronized void end() {
		mIsPolling = false;
		// This also removes the last-seen listener added in the constructor, so later volume
		// changes no longer update last-seen times through that listener.
		fNotifier.clearAllListeners();
	}

	//
	// == GUI message ===================================================

	public static String getUnmountedText( final File unmountedFile ) {
		if (IS_DRIVE_LAST_SEEN) {
			final String drivePathName = unmountedFile.getAbsolutePath();
			final Drive driveLastScanned = INSTANCE.getDrive( drivePathName );
			final long lastSeenEpochMillisec;
			// The detailed message needs a known drive whose last-seen time is above the same
			// threshold used by store; otherwise the generic text below is returned.
			if (driveLastScanned != null
				&& ((lastSeenEpochMillisec = driveLastScanned.getLastSeenEpochMillisec()) > 347133600000L)) {
				// The age is the current time minus the last-seen time. The file store name goes
				// through sanitizeToHtml before it is placed in the HTML.
				return Concat.toStr(
						"<HTML>This <B>", driveLastScanned.getFsType(), "</B> ", Constants.PARTITION, " last seen <B>",
						TimeUtil.humanizeAge( System.currentTimeMillis() - lastSeenEpochMillisec ), "</B>.<BR>",
						"Reconnect <B>", HtmlUtil.sanitizeToHtml( driveLastScanned.getFsName() ), "</B> to access media.<BR>",
						!PlatformUtil.IS_JVM_ON_MSWIN  ?  ""  //
								:  "<FONT color=red><I>Or change wrong drive letter assignment<BR>with MS '<U>Disk Management</U>' console.</I>"
						);
			}
		}

		return "<HTML>Partition unmounted, reconnect<BR>to access contents";
	}
}
