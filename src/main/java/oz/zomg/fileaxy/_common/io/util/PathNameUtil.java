package oz.zomg.fileaxy._common.io.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * File/directory path and name methods.
 * The platform's file separator is used as path separator.
 */
public class PathNameUtil implements Design.Utility { // "abstract", static methods only here

	public static final String SLASH_STRING = File.separator;
	/**
	 * Two platform separators, e.g. "\\" on Windows and "//" elsewhere; a path starting with this
	 * is treated as a UNC server path.
	 */
	public static final String UNC_SERVER_DESIGNATOR = Concat.toStr( SLASH_STRING, SLASH_STRING );
	public static final String SERIALIZED_FILE_EXTENSION = ".jobj";

	public static final String USER_NAME = System.getProperty("user.name");
	public static final String USER_HOME_PATH_NAME = System.getProperty("user.home");

	public static final char SLASH_CHAR = File.separatorChar;
	public static final char EXTENSION_SEPARATOR_CHAR = '.';

	public static final char HIDDEN_WHEN_FIRST_CHAR = '.';

	private PathNameUtil() {}

	/**
	 * While methods here, where possible, are designed to not instantiate objects,
	 * we cannot avoid it in this one.
	 * Note that under Windows, one could be walking the network tree
	 * such as; "\\mybox\E$\... ".
	 *
	 * @param pFile Could have a multi-slash path, for example; "E:\\one\\two\\three.txt"
	 * @return Parent path name; a three character Windows parent loses its trailing slash
	 */
	@Deprecated
	private static String getParentPathName( final File pFile ) {
		String s = pFile.getParent();
		if( s != null ) {
			final int l = s.length();
			// A Windows drive root such as "E:\" is exactly 3 chars ending in a slash; it is
			// trimmed to "E:" so "E:\three.txt" yields "E:".
			if( l == 3 && PlatformUtil.IS_JVM_ON_MSWIN && s.charAt(l-1) == SLASH_CHAR ) {
				s = s.substring( 0, l-1 );
			}
		}
		return s;
	}

	/**
	 * @param pPathName could have a multi-slash path, for example; "E:\\one\\two\\three.txt"
	 * @return Parent path name based on input, <code>null</code> if input is of root dir
	 */
	public static String getParentPathName( final String pPathName ) {
		final int l = pPathName.length();
		// Empty or one-char input, e.g. "/", has no parent.
		if( l <= 1 ) return null;
		// "\\server" or "\\server\" is a root with no parent; the search starts at 2 to skip the
		// two leading separators.
		if( pPathName.startsWith(UNC_SERVER_DESIGNATOR) ) {
			final int pos = pPathName.indexOf( SLASH_CHAR, 2 );
			if( pos == -1 || pos == l-1 ) {
				return null;
			}
		}
		final char last = pPathName.charAt( l-1 );
		// On Windows a bare drive such as "E:" is a root.
		if( last == ':' && PlatformUtil.IS_JVM_ON_MSWIN ) {
			return null;
		} else {
			// A trailing slash is skipped so "a\b\" gives the same parent as "a\b".
			final int start = last != SLASH_CHAR ? l-1 : l-2;
			final int pos = pPathName.lastIndexOf( SLASH_CHAR, start );
			// A slash at index 0 or 1 gives null, so "/one" has no parent, while "E:\one" (slash
			// at 2) gives "E:" and "/one/two" gives "/one".
			if( pos > 1 ) {
				return pPathName.substring( 0, pos );
			}
		}
		return null;
	}

	/**
	 * @param pPathName full path name, may end in slash
	 * @return base file/dir name without path context, or the input itself if it is a single character
	 */
	public static String getName( final String pPathName ) {
		final int l = pPathName.length();
		// Lengths 0 and 1 are returned as is, so a root "/" stays "/".
		switch( l ) {
			case 0:
				return "";
			case 1:
				return pPathName;
				// default处理 l>1
		}
		final int pos = pPathName.lastIndexOf( SLASH_CHAR );
		// Trailing slashes are stripped one per recursion: "a/b//" becomes "a/b/", then "a/b",
		// then "b".
		if( pos == (l-1) ) { // 以‘/’结束
			return getName( pPathName.substring(0,pos) ); // "XXX/" => "XXX"
		}
		return ( pos != -1 ? pPathName.substring(pos+1) : pPathName );
	}

	/**
	 * Just a <code>File.getName()</code>
	 * @return File name. If name is empty, returns full path instead
	 */
	public static String getName( final File pFile ) {
		final String s = pFile.getName();
		// File.getName() is empty for a root such as "/" or "C:\", so the absolute path stands in
		// as its name.
		return ( !s.isEmpty() ? s : pFile.getAbsolutePath() );
	}

	/**
	 * Disallow filenames which may cause on-disk folder traversal (e.g., . or ..).
	 * Trailing spaces, dots and separators are removed; file separator, path separator
	 * and NUL characters are mapped to '-'.
	 *
	 * Returns empty string if is empty string.
	 */
	public static String sanitize( final String pName ) {
		if( pName.isEmpty() ) { return ""; }

		String n = pName;
		// "." and ".." would name the current or parent directory; they become dashes so the
		// result stays inside its folder.
		if( ".".equals(n) ) { // MSW/Linux
			n = "-"; // Non-dot char
		} else if( "..".equals(n) ) { // MSW/Linux
			n = "--"; // Not allowed to leave containing dir
		}

		final char fsc = File.separatorChar;
		final char psc = File.pathSeparatorChar;

		char c = n.charAt(0);
		if( c != ' ' || c != '.' ) {
			while( !n.isEmpty() ) { // Cannot end this way, inc. fs sep
				c = n.charAt( n.length() - 1 );
				if( c == ' ' || c == '.' || c == fsc || c == psc ) { // Ending delimiter char
					n = n.substring( 0, n.length() - 1 ); // Remove, reloop as this may reveal other badness
				} else {
					break;
				}
			}
		}

		// All, gracefully map all bad chars away
		if( n.indexOf( psc ) != -1 || n.indexOf( fsc ) != -1 || n.indexOf( 0 ) != -1 ) {
			// On Unix the path separator is ':', so "a:b/c" becomes "a-b-c"; NUL is mapped too.
			n = n.replace( psc, '-' ).replace( fsc, '-' ).replace( (char)0, '-' );
		}

		return n;
	}

	/**
	 * Case-sensitive comparator which has the path separator as the lowest value.
	 */
	@Deprecated
	private static final Comparator<String> CASE_SENSITIVE_SLASH_AWARE_PATH_NAME_COMPARATOR
			= (final String pString1,final String pString2) -> {
				if( pString1 == pString2 ) {
					return 0;
				}
				final char slash = SLASH_CHAR;
				final int one_len = pString1.length();
				final int two_len = pString2.length();
				final int l = Math.min( one_len, two_len );
				for( int i=0; i<l; i++ ) {
					final char one_i = pString1.charAt(i);
					final char two_i = pString2.charAt(i);
					if( one_i != two_i ) {
						if( one_i != slash ) {
							if( two_i != slash ) {
								// The separator always ranks lowest. In ASCII '/' (47) sits above
								// '.' (46) and '-' (45), so a plain compare would put "a-b"
								// between "a" and "a/x". Here children follow their parent
								// directly.
								return ( one_i - two_i );
							} else {
								return 1;
							}
						} else {
							return -1;
						}
					}
				}
				// On an equal prefix the shorter string sorts first, so "a" precedes "a/b".
				return ( one_len - two_len );
			};

	/**
	 * Case-insensitive comparator which has the path separator as the lowest value.
	 */
	public static final Comparator<String> SLASH_AWARE_CI_PATH_NAME_COMPARATOR
			= (final String pString1,final String pString2) -> {
				if( pString1 == pString2 ) {
					return 0;
				}
				final char slash = SLASH_CHAR;
				final int oneLen = pString1.length();
				final int twoLen = pString2.length();
				final int l = Math.min( oneLen, twoLen );
				for( int i=0; i<l; i++ ) {
					char one_i = pString1.charAt( i );
					char two_i = pString2.charAt( i );
					if( one_i == two_i ) {
						// equal, do not inspect further
					} else {
						if( one_i == slash ) {
							return -1;
						} else if( two_i == slash ) {
							return 1;
						} else {
							// Both upper- and lower-case folds are tried before a difference
							// counts. The result is the difference of the lower-case chars.
							one_i = Character.toUpperCase( one_i );
							two_i = Character.toUpperCase( two_i );
							if( one_i != two_i ) {
								one_i = Character.toLowerCase( one_i );
								two_i = Character.toLowerCase( two_i );
								if( one_i != two_i ) {
									return ( one_i - two_i );
								}
							}
						}
					}
				}
				return ( oneLen - twoLen );
			};

	/**
	 * @param pExistingPathNames Path names, sorted in place by this method
	 * @return The top-most unique path names, based on input, in case-insensitive order
	 */
	public static String[] extractMostCommonPathNames( final String[] pExistingPathNames ) {
		// Arrays of 0 or 1 entries come back as the same instance, unsorted.
		if( pExistingPathNames.length < 2 ) { return pExistingPathNames; }
		final List<String> ordered = new LinkedList<>();
		// Sorting puts a parent before its children, so most children are dropped on sight.
		for( String i : orderCaseInsensitive(pExistingPathNames) ) {
			boolean is_add = true;
			final Iterator<String> iter = ordered.iterator();
			while( iter.hasNext() ) {
				final String other = iter.next(); // could have other child parents
				// isEqualOrChild is case-sensitive, so "/A/b" is not covered by "/a". Example:
				// {"/a/b","/a","/c"} gives {"/a","/c"}.
				if( isEqualOrChild(other,i) ) {
					is_add = false;
					break;
				}
				// A kept entry that turns out to be under the current one is removed; iterating
				// continues so every such child goes.
				if( isEqualOrChild(i,other) ) {
					iter.remove();
				}
			}
			if( is_add ) {
				ordered.add( i );
			}
		}
		return StrUtil.toStrings( ordered );
	}

	public static String[] orderCaseInsensitive( final String[] pExistingPathNames ) {
		// Sorts the caller's array in place and returns that same array.
		Arrays.sort( pExistingPathNames, SLASH_AWARE_CI_PATH_NAME_COMPARATOR );
		return pExistingPathNames;
	}

	/**
	 * @return The drive letter partition for Windows, or the base mount path for Mac/Linux
	 */
	public static String getPartitionName( final String pValidFullPath ) {

		final String slash = SLASH_STRING;
		// Root is the fallback for every unmatched form.
		String partition = slash;
		if( !pValidFullPath.isEmpty() ) {
			final int l = pValidFullPath.length();

			if( PlatformUtil.IS_JVM_ON_MAC ) {
				if( pValidFullPath.startsWith("/Volumes/") ) {
					// Starting at "/Volumes/_".length() (10) skips at least one volume-name char.
					// "/Volumes/Disk/x" gives "/Volumes/Disk/". Something must follow that slash,
					// else root is kept.
					final int pos = pValidFullPath.indexOf('/',"/Volumes/_".length());
					if( pos != -1 && l > pos+1 ) {
						partition = pValidFullPath.substring( 0, pos+1 );
					}
				} else if( pValidFullPath.startsWith("/Users/") ) {
					final int pos = pValidFullPath.indexOf('/',"/Users/_".length());
					if( pos != -1 && l > pos+1 ) {
						partition = pValidFullPath.substring( 0, pos+1 );
					}
				} // else {keep root as is}
			} else if( PlatformUtil.IS_JVM_ON_LINUX ) {
				if( pValidFullPath.startsWith("/home/") ) {
					final int pos = pValidFullPath.indexOf('/',"/home/_".length());
					if( pos != -1 ) {
						// Unlike the Mac branches, a bare "/home/user/" already qualifies.
						partition = pValidFullPath.substring(0,pos+1/*include slash; /home/user/ */);
					}
				} else if( pValidFullPath.startsWith("/media/") ) {
					final String p1 = "/media/_";
					// Two levels below /media are kept: "/media/user/USB/x" gives
					// "/media/user/USB/".
					final int pos1 = pValidFullPath.indexOf('/',p1.length());
					if( pos1 != -1 ) {
						final int pos2 = pValidFullPath.indexOf('/',pos1+1);
						if( pos2 != -1 ) {
							partition = pValidFullPath.substring(0,pos2+1);
						}
					}
				} else if( pValidFullPath.startsWith("/run/media/") ) {
					final String p1 = "/run/media/_";
					final int pos1 = pValidFullPath.indexOf('/',p1.length());
					if( pos1 != -1 ) {
						final int pos2 = pValidFullPath.indexOf('/',pos1+1);
						if( pos2 != -1 ) {
							partition = pValidFullPath.substring(0,pos2+1);
						}
					}
				} else if( pValidFullPath.startsWith("/run/user/") ) {
					final String p1 = "/run/user/_";
					final String p2 = "smb-share:";
					// Here the result starts at "smb-share:" and excludes the trailing slash. For
					// ".../gvfs/smb-share:server=h,share=s/x" it is "smb-share:server=h,share=s".
					final int pos1 = pValidFullPath.indexOf( p2, p1.length() );
					if( pos1 != -1 ) {
						final int pos2 = pValidFullPath.indexOf('/',pos1+1);
						if( pos2 != -1 ) {
							partition = pValidFullPath.substring(pos1,pos2);
						}
					}
				} // else {keep root as is}
			} else if( PlatformUtil.IS_JVM_ON_MSWIN ) {
				if( pValidFullPath.length() >= 2 ) {
					final char c0 = Character.toUpperCase( pValidFullPath.charAt(0) );
					if( c0 >='A' && c0 <= 'Z' && pValidFullPath.charAt(1) == ':' ) {
						// The drive letter is upper-cased: "e:\x" gives "E:\".
						partition = StrUtil.getThreadLocal_StringBuilder().append( c0 ).append(':').append('\\').toString();
					} else if( pValidFullPath.startsWith("\\Users\\") ) {
						final int pos = pValidFullPath.indexOf( '\\', "\\Users\\_".length() );
						if( pos != -1 && l > pos+1 ) {
							partition = pValidFullPath.substring( 0, pos+1 );
						}
					} else if( c0 == '\\' && pValidFullPath.charAt(1) == '\\' && l > 3 ) {
						// UNC, e.g. \\LAPTOP\Public
						final int pos1 = pValidFullPath.indexOf( '\\', 2 ); // \\LAPTOP -> \
						if( 	  pos1 != -1 && l > pos1 + 1 ) {
							final int pos2 = pValidFullPath.indexOf( '\\', pos1+1 ); // \\LAPTOP\Public -> \
							if( pos2 != -1 && l > pos2 + 1 ) {
								partition = pValidFullPath.substring( 0, pos2+1 );
							}
						}
					}
				}
			}
		}

		// When the partition equals the input, the input instance itself is returned.
		return ( pValidFullPath.equals(partition) ? pValidFullPath : partition );
	}

	private static char getDriveLetter( String pValidFullPath ) {
		// Drive letters exist only on Windows; elsewhere this always throws.
		if( !PlatformUtil.IS_JVM_ON_MSWIN ) {
			throw new IllegalArgumentException();
		}
		if( pValidFullPath.length() >= 2 ) {
			final char c0 = Character.toUpperCase( pValidFullPath.charAt(0) );
			if(  c0 >= 'A' && c0 <= 'Z' && pValidFullPath.charAt(1) == ':' ) {
				return c0;
			}
		}
		// UNC and relative paths have no drive letter.
		return '?'; // mark as unknown
	}

	public static boolean isEqual( final String pThisPathName, final String pThatPathName ) {
		if( pThisPathName == pThatPathName ) {
			return true;
		}
		if( pThisPathName == null || pThatPathName == null ) {
			return false;
		}
		final int l = pThisPathName.length();
		if( l != pThatPathName.length() ) {
			return false;
		}
		// Null equals only null; chars are compared from the end.
		for( int i=l; --i >= 0; ) {
			if( pThisPathName.charAt( i ) != pThatPathName.charAt( i ) ) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEqual_IgnoreCase( String pThisPathName, String pThatPathName ) // ci=case-insensitive
	{
		if( pThisPathName == pThatPathName ) {
			return true;
		}
		if( pThisPathName == null || pThatPathName == null ) {
			return false;
		}
		final int l = pThisPathName.length();
		if( l != pThatPathName.length() ) {
			return false;
		}
		for( int i=l; --i >= 0; ) {
			char pThis_i = pThisPathName.charAt( i );
			char pThat_i = pThatPathName.charAt( i );
			if( pThis_i != pThat_i ) {
				// Try variants for some cases (can miss)
				pThis_i = Character.toUpperCase( pThis_i );
				pThat_i = Character.toUpperCase( pThat_i );
				if( pThis_i != pThat_i
						&& Character.toLowerCase( pThis_i ) != Character.toLowerCase( pThat_i ) ) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @param pPathName0 assume not a dir, but could be, this WILL NOT append a separator to it for e.g. "/one/two"
	 * @param pPathName1 could be a directory, either multi-level or single, but separator is needed for a child
	 * @return true if equals or is child of
	 */
	public static boolean isEqualOrChild( String pPathName0, String pPathName1 ) {
		// Identical references, including two nulls, count as equal. Otherwise a null throws
		// NullPointerException.
		if( pPathName0 == pPathName1 ) {
			return true;
		}
		final int l0 = pPathName0.length();
		final int l1 = pPathName1.length();
		if( l0 > l1 ) {
			return false;
		}
		if( l0 == l1 ) {
			for( int i=l0; --i >= 0; ) {
				if( pPathName0.charAt(i) != pPathName1.charAt(i) ) {
					return false;
				}
			}
			return true;
		} else if( l0 == 0 ) {
			return false; // l1 assured to be > 0
		} else {
			if( pPathName1.startsWith( pPathName0 ) ) {
				final char slash = SLASH_CHAR;
				// The prefix must end on a separator boundary: ("/a","/a/b") and ("/a/","/a/b")
				// are true, ("/a","/ab") is false.
				if( pPathName0.charAt( l0 - 1/*crossing string*/ ) == slash
						|| pPathName1.charAt( l0 ) == slash ) {
					return true;
				}
			}
			return false;
		}
	}
}
