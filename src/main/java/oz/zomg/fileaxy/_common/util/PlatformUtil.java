/*
 * Detects the Java major version and the host OS from system properties when the class loads, then
 * builds per-OS tables of system directory prefixes and of reserved names found at a volume root.
 * isOsCrucial, isVolumeCrucialDir, isVolumeCrucialFile and NON_CRITICAL_DIRS_FILE_FILTER answer
 * from those tables. The Mac helpers recognize .DS_Store files, "._" stub files and resource
 * forks, and deleteDirectory uses them to remove a directory's .DS_Store before deleting the
 * directory. Static blocks run in textual order, so the OS flags are set before the crucial-path
 * table is chosen from them.
 */
package oz.zomg.fileaxy._common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.filechooser.FileFilter;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;

public class PlatformUtil implements Design.Utility {

	public static final boolean IS_JAVA_9_OR_NEWER;
	static {
		var tdes = DelimitUtil.fastSplits(System.getProperty("java.version"), '.', '-');
		// old-style "1.8" yields 1, new-style "9", "11", "17" yield the major version
		int version0;
		try {
			// For example "17.0.2" splits to "17" and gives true, while "1.8.0_292" gives "1" and
			// so false; an empty split or a non-numeric first part falls back to 0 and so to
			// false.
			version0 = (tdes.length == 0) ? 0 : Integer.parseInt(tdes[0]);
		} catch (NumberFormatException badly) {
			version0 = 0;
		}
		IS_JAVA_9_OR_NEWER = version0 >= 9;
	}

	public static final boolean IS_JVM_ON_MSWIN;
	public static final boolean IS_JVM_ON_MAC;
	public static final boolean IS_JVM_ON_LINUX;
	/**
	 * IS_64_BIT_OS is true when os.arch contains "64", as in "amd64" or "aarch64".
	 */
	public static final boolean IS_64_BIT_OS;
	static {
		// os.name is lowercased so the prefix tests ignore case; the three flags are independent,
		// and when none is set the Linux-style list in the next static block is used.
		var OS = System.getProperty("os.name").toLowerCase();
		IS_JVM_ON_MAC = OS.startsWith("mac");
		// A backslash file separator also counts as Windows, even when os.name does not start with
		// "win".
		IS_JVM_ON_MSWIN = OS.startsWith("win") || File.separatorChar == '\\';
		IS_JVM_ON_LINUX = OS.startsWith("linux");
		// else, it must be running on *BSD?
		IS_64_BIT_OS = System.getProperty("os.arch").contains("64");
	}

	/**
	 * Accepts a file only when it is a directory, is not under an OS-crucial prefix, and is not a
	 * reserved name at a volume root; the two name checks run before isDirectory queries the file
	 * system.
	 */
	public static final FileFilter NON_CRITICAL_DIRS_FILE_FILTER = new FileFilter() {
		@Override public String getDescription() { return "Non-critical Directories"; }
		@Override
		public boolean accept(File pathname) {
			return !isOsCrucial(pathname.getAbsolutePath())
				&& !isVolumeCrucialDir(pathname.toPath())
				&& pathname.isDirectory();
		}
	};

	public static final String MAC_DS_STORE = ".DS_Store";
	public static final String MAC_CUSTOM_DIR_ICON = "Icon\r";
	/**
	 * isMacResourceForked resolves this against a file's path to reach that file's resource fork.
	 */
	public static final String MAC_RESOURCE_FORK = "..namedfork/rsrc";

	/**
	 * The array drives the prefix scan in isOsCrucial and the set its exact-match lookup; both
	 * hold the same entries, picked once from the OS flags.
	 */
	private static String[] _OS_CRUCIAL_PATH_NAME_STARTS;
	private static final Set<String> _OS_CRUCIAL_PATH_NAME_SET;
	/**
	 * Holds the UnixSystem instance once getUnixUser has created it.
	 */
	private static final AtomicReference<UnixSystem> _UNIX_USER_ATOM = new AtomicReference<>();

	/**
	 * Filled by the first successful getLinuxDistributionProperties call on Linux and left empty
	 * on other systems.
	 */
	static final Properties _LINUX_DISTRO_PROP = new Properties();
	static {
		if (IS_JVM_ON_MSWIN) {
			_OS_CRUCIAL_PATH_NAME_STARTS = new String[] {
				"C:\\Program Files",
				"C:\\Program Files (x86)",
				"C:\\WINDOWS",
				"C:\\Windows",
				"\\Program Files",
				"\\Program Files (x86)",
				"\\WINDOWS",
				"\\Windows",
			};
		} else if (IS_JVM_ON_MAC) {
			_OS_CRUCIAL_PATH_NAME_STARTS = new String[] {
				"/Applications",
				"/Library",
				"/System",
				"/bin",
				"/dev",
				"/lib",
				"/sbin",
				"/usr",
			};
		} else {
			_OS_CRUCIAL_PATH_NAME_STARTS = new String[] {
				"/bin",
				"/boot",
				"/dev",
				"/lib",
				"/lost+found",
				"/proc",
				"/sbin",
				"/sys",
				"/usr",
			};
		}

		// The set is sized at twice the number of entries.
		_OS_CRUCIAL_PATH_NAME_SET = SetFactory.createHashing(_OS_CRUCIAL_PATH_NAME_STARTS.length * 2);
		for (var crucialDirPath : _OS_CRUCIAL_PATH_NAME_STARTS) {
			_OS_CRUCIAL_PATH_NAME_SET.add(crucialDirPath);
		}
	}

	/** Directory names at a volume root that must not be touched. */
	private static final Set<String> _NO_PROPAGATE_ROOTS_DIR_NAME_SET = SetFactory.createHashing(
		"$RECYCLE.BIN",
		"Boot",
		"Config.msi",
		"FOUND.000",
		"MSOCache",
		"OneDriveTemp",
		"Recovery",
		"System Volume Information",
		"SYSTEM.SAV",
		"WindowsImageBackup",
		"WPSystem",

		".DocumentRevisions-V100",
		".DocumentRevisions-V200",
		".PKInstallSandboxManager",
		".PKInstallSandboxManager-SystemSoftware",
		".Spotlight-V100",
		".Spotlight-V200",
		".TemporaryItems",
		".Trashes",
		".fseventsd",

		"boot",
		"lost+found",
		"mnt",
		"run",
		"sbin",
		"tmp",

		".Trash-1000",
		".Trash-1001",
		".Trash-1002",

		".tmp",
		"LOST.DIR"
	);

	/** File names at a volume root that must not be touched. */
	private static final Set<String> _NO_PROPAGATE_ROOTS_FILE_NAME_SET = SetFactory.createHashing(
		"BOOTNXT",
		"BOOTEX.LOG",
		"MediaID.bin",
		"ReadyBoost.sfcache",
		"autorun.inf",
		"bootmgr",
		"hiberfil.sys",
		"pagefile.sys",
		"partimag",
		"swapfile.sys",
		"desktop.ini",
		"WMPInfo.xml",

		"._.Trashes",
		".com.apple.timemachine.supported",
		MAC_DS_STORE,
		".disk_label",
		".disk_label_2x",
		".hotfiles.btree",
		".journal",
		".journal_info_block",
		".OSInstallerMessages",

		"Desktop DB",
		"Desktop DF",
		"AppleShare PDS",
		"VolumeIcons.icns",
		"com.apple.timemachine.supported",
		"installer.failurerequests",

		"mach",
		"mach_kernel",
		"mach.sym",
		"tmbootpicker.efi"
	);



	/**
	 * Compares the running version part by part, up to the shorter of the two lengths, with '_'
	 * also splitting. On "11.0.2", an argument of (17) gives true, and both (11, 0, 2) and (11)
	 * give false because equal parts fall through. On "1.8.0_292", (9) gives true because 1 < 9.
	 * Any part that is not a number, such as "ea", gives true.
	 */
	public static boolean isJavaVersionOlder(int... major_minor_maintenance) {
		var jreVersion = System.getProperty("java.version");
		var ss = DelimitUtil.fastSplits(jreVersion, '.', '_', '-');
		var minLen = Math.min(ss.length, major_minor_maintenance.length);
		try {
			for (int ii = 0; ii < minLen; ++ii) {
				// Old-style "1.8" vs new-style "8" and "9.1.6"
				var part = Integer.parseInt(ss[ii]);
				if (part < major_minor_maintenance[ii]) {
					return true;
				} else if (part > major_minor_maintenance[ii]) {
					return false;
				}
			}
		} catch (NumberFormatException badly) { return true; }
		return false;
	}



	/**
	 * An extension that ExtensionsUtil counts as a program is enough. Off Windows, a file with no
	 * extension also counts when it is not a directory and Files.isExecutable reports it
	 * executable.
	 */
	public static boolean isProgram(Path path) {
		var ext = ExtensionsUtil.getExtension(path.toFile());
		if (ExtensionsUtil.isProgram(ext)) {
			return true;
		} else if (!IS_JVM_ON_MSWIN
			&& ext.isEmpty()
			&& !Files.isDirectory(path)
			&& Files.isExecutable(path))
		{
			return true;
		}
		return false;
	}

	/**
	 * Loads /etc/os-release only while the shared Properties is still empty. A read failure prints
	 * the stack trace and leaves it empty, so the next call tries again. The shared instance is
	 * returned, so any changes a caller makes are seen by later callers.
	 */
	public static Properties getLinuxDistributionProperties() {
		if (IS_JVM_ON_LINUX && _LINUX_DISTRO_PROP.isEmpty()) {
			var path = new File("/etc", "os-release");
			try (var in = new FileInputStream(path)) {
				_LINUX_DISTRO_PROP.load(in);
			} catch (IOException ioe) { ioe.printStackTrace(); }
		}
		return _LINUX_DISTRO_PROP;
	}

	/**
	 * Compares the string as given, so the Windows table lists both letter cases and drive-less
	 * forms. An exact set hit returns at once; otherwise each prefix in the array is passed to
	 * PathNameUtil.isEqualOrChild.
	 */
	public static boolean isOsCrucial(final String pathName) {
		// exact match first
		if (_OS_CRUCIAL_PATH_NAME_SET.contains(pathName)) {
			return true;
		}
		// otherwise, check whether it lies below one of the crucial paths
		for (var startDirName : _OS_CRUCIAL_PATH_NAME_STARTS) {
			if (PathNameUtil.isEqualOrChild(startDirName, pathName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only names in the root positions recognized by _isVolumeCrucial can match, so a deeper
	 * "/home/u/tmp" gives false.
	 */
	public static boolean isVolumeCrucialDir(Path path) {
		return _isVolumeCrucial(_NO_PROPAGATE_ROOTS_DIR_NAME_SET, path);
	}



	/**
	 * Check for volume-level dir/file names.
	 */
	private static boolean _isVolumeCrucial(Set<String> set, Path path) {
		if (null == path) {
			return false;
		}
		Path subpath0 = null;
		// The name count picks the layout. For example "/Volumes/USB/.Trashes" has 3 names, so on
		// a Mac subpath(2, 3) gives ".Trashes", which is in the directory set. A root such as "/"
		// has 0 names and never matches.
		switch (path.getNameCount()) {
			// On Unix a top-level "/tmp" also has a single name and matches "tmp"; a relative
			// one-name path matches as well.
			case 1: // a direct child of a root, e.g. "E:\<NAME>"
				subpath0 = path;
				break;
			case 3:
				if (IS_JVM_ON_MAC && path.startsWith("/Volumes/")) {
					// "/Volumes/<VOLUME>/<NAME>"
					subpath0 = path.subpath(2, 3);
				}
				break;
			case 4:
				if (IS_JVM_ON_LINUX && path.startsWith("/media/")) {
					// "/media/<USER>/<VOLUME>/<NAME>"
					subpath0 = path.subpath(3, 4);
				}
				break;
			case 5:
				if (IS_JVM_ON_LINUX && path.startsWith("/run/media/")) {
					// "/run/media/<USER>/<VOLUME>/<NAME>"
					subpath0 = path.subpath(4, 5);
				}
				break;
		}
		// The result is false whenever the layout is unrecognized or the host OS check failed,
		// since subpath0 is then still null.
		return (null != subpath0) && set.contains(subpath0.getFileName().toString());
	}


	/**
	 * Uses the same root positions with the reserved file names, so "E:\pagefile.sys" gives true.
	 */
	public static boolean isVolumeCrucialFile(Path path) {
		return _isVolumeCrucial(_NO_PROPAGATE_ROOTS_FILE_NAME_SET, path);
	}



	/**
	 * A missing or zero-length fork means no fork. A non-empty fork on a name without a dot
	 * counts; otherwise the fork must not be exactly 4096 bytes. An IOException while reading the
	 * size gives false.
	 */
	public static boolean isMacResourceForked(Path xx) {
		if (!IS_JVM_ON_MAC) { return false; }
		var xxrf = xx.resolve(MAC_RESOURCE_FORK);
		if (Files.exists(xxrf)) {
			try {
				var fsz = Files.size(xxrf);
				if (fsz == 0) {
					return false;
				} else if (xx.getFileName().toString().indexOf('.') == -1) {
					return true;
				}
				return fsz != 4096;
			} catch (IOException ignored) { }
		}
		return false;
	}

	/** false negative possibility. */
	public static boolean isMac_DS_Store(Path path) {
		// Path.endsWith(String) compares whole name elements, so "/a/.DS_Store" matches but
		// "/a/x.DS_Store" does not; the check uses FileUtil.NO__FOLLOW_LINK_OPTIONS.
		return IS_JVM_ON_MAC
			&& path.endsWith(MAC_DS_STORE)
			&& Files.isRegularFile(path, FileUtil.NO__FOLLOW_LINK_OPTIONS);
	}

	/** false negative possibility. */
	public static boolean isMac_DotUnderscrore(String fileName) {
		// Matches any name of at least two characters that starts with "._", such as "._photo.jpg"
		// or "._"; it is always false off a Mac.
		return IS_JVM_ON_MAC
			&& fileName.length() > 1
			&& fileName.charAt(0) == '.'
			&& fileName.charAt(1) == '_';
	}

	public static boolean isMac_DotUnderscoreStub(Path path) {
		try {
			// The file must pass the "._" name test, be a regular file and be exactly 4096 bytes;
			// an IOException from the size check gives false.
			return isMac_DotUnderscrore(path.getFileName().toString())
				&& Files.isRegularFile(path, FileUtil.NO__FOLLOW_LINK_OPTIONS)
				&& Files.size(path) == 4096;
		} catch (IOException ignored) { }
		return false;
	}



	/** @return the .DS_Store file inside the directory, or null if there is none or not on a Mac. */
	private static Path containsMac_DS_Store(Path path) {
		if (IS_JVM_ON_MAC) {
			// glob specified!
			try (var ds = Files.newDirectoryStream(path, MAC_DS_STORE)) {
				for (var dsPath : ds) {
					if (isMac_DS_Store(dsPath)) {
						return dsPath;
					}
					assert false : ".DS_Store 'glob' incorrectly specified";
				}
			} catch (DirectoryIteratorException | IOException ie) {
				ie.printStackTrace();
			}
		}
		return null;
	}


	/** Deletes a directory, first removing a Mac .DS_Store inside it; refuses root paths. */
	public static boolean deleteDirectory(Path path) {
		// A path with no parent, such as a root, is refused with false.
		if (null == path.getParent()) {
			return false;
		}
		try {
			// a leftover .DS_Store would keep the directory from being empty
			var dsStore = containsMac_DS_Store(path);
			if (null != dsStore) {
				Files.delete(dsStore);
			}
			// Files.delete throws if the directory still has entries; the IOException is caught, a
			// message is printed and false is returned.
			Files.delete(path);
			return true;
		} catch (IOException ioe) {
			System.out.println(PlatformUtil.class + ".deleteDirectory() "
				+ " failed @ " + path.toAbsolutePath());
		}
		return false;
	}


	/** Small class to check on user/group. */
	public static class UnixSystem {
		/**
		 * The constructor is private, so getUnixUser is the only way to get an instance.
		 */
		private UnixSystem() { super(); }

		/** @return always 1000 */
		@Deprecated
		public long getUid() { return 1000L; }
	}

	/**
	 * Lazily creates the shared UnixSystem instance.
	 * */
	@SuppressWarnings("exports")
	public static UnixSystem getUnixUser() {
		if (null == _UNIX_USER_ATOM.get()) {
			_UNIX_USER_ATOM.set(new UnixSystem());
		}
		return _UNIX_USER_ATOM.get();
	}

	/** hide */
	private PlatformUtil() { super(); }
}
