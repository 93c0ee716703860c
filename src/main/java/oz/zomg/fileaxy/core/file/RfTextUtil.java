/*
 * Builds display text for file entries: a test for a plus sign just before the extension, an HTML
 * table of POSIX read, write and execute bits, and a label of chosen fields such as folder, name,
 * volume, times, size, owner, MIME type and image size. getText writes into one static
 * StringBuilder and colors folder names through one static color group. Calls therefore share that
 * buffer, which is emptied only after each result is copied out. They also share the path-to-color
 * map, which keeps each parent path's color for the life of the class.
 */
package oz.zomg.fileaxy.core.file;

import java.awt.Color;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;

public class RfTextUtil implements Design.Utility {
	
	/**
	 * Shared by every getText call, which appends into it and resets its length to zero after
	 * taking the result, so it must be empty when getText starts.
	 */
	private static final StringBuilder _SCRATCH_SB = new StringBuilder();
	/**
	 * A single palette-backed group, so a given parent path gets the same color in every label.
	 */
	private static final _ColorGroup _COLOR_GROUP = new _ColorGroup(_ColorGroup._ON_GRAY_COLORS);
	
	private RfTextUtil() {}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public static boolean isPromoted(final String inFileName) {
		// Looks at the one or two characters just before the last dot. For "a+.jpg" the dot is at
		// 2 and offset 1 holds '+'. For "a+1.jpg" offset 2 is '1' but offset 1 is '+'. Both give
		// true.
		int boundary = inFileName.lastIndexOf('.');
		
		if (boundary != -1) {
			int offset = boundary-1;
			
			return (
				(0 <= offset && inFileName.charAt(offset) == '+')
				||
				(1 <= offset && inFileName.charAt(offset-1) == '+')
			);
		}
		
		// A name with no dot is never promoted. A leading dot gives offset -1, and both range
		// guards reject it.
		return false;
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public static String getPermissionsTable(final boolean isDirectory, final PosixFileAttributes inPosixAttrs) {
		// Missing attributes give null instead of an empty table.
		if (inPosixAttrs == null) {
			return null;
		}
		
		Set<PosixFilePermission> perms = inPosixAttrs.permissions();
		
		StringBuilder result = new StringBuilder("<HTML><TABLE>")
				.append("<CAPTION><SMALL>Access Permissions</SMALL></CAPTION>");
		
		_permsText(result, "Owner", isDirectory, perms.contains(PosixFilePermission.OWNER_READ),  perms.contains(PosixFilePermission.OWNER_WRITE),  perms.contains(PosixFilePermission.OWNER_EXECUTE),  inPosixAttrs.owner().getName());
		_permsText(result, "Group", isDirectory, perms.contains(PosixFilePermission.GROUP_READ),  perms.contains(PosixFilePermission.GROUP_WRITE),  perms.contains(PosixFilePermission.GROUP_EXECUTE),  inPosixAttrs.group().getName());
		// Others has no owning principal, so an empty name is passed.
		_permsText(result, "Others", isDirectory, perms.contains(PosixFilePermission.OTHERS_READ),  perms.contains(PosixFilePermission.OTHERS_WRITE),  perms.contains(PosixFilePermission.OTHERS_EXECUTE),  "");
		
		return result
				.append("</TABLE>")
				.toString();
	}
	
	/**
	 * Appends one table row: the bold class label, then either a single "None" cell or three
	 * letter cells followed by the escaped owner or group name. Rows with no bits therefore have
	 * fewer cells than the others.
	 */
	private static void _permsText(final StringBuilder builder, final String inGroupName, final boolean isDirectory, final boolean isR, final boolean isW, final boolean isX, final String inOwnerOrGroupName) {
		// The execute column shows D for directories and X for files.
		String f = (isDirectory ? "D" : "X");
		
		builder.append("<TR>")
				.append("<TD><B>").append(inGroupName).append("</B></TD>");
		
		if (!(isR || isW || isX)) {
			builder.append("<TD><SMALL>None</SMALL></TD>");
		} else {
			_perms0(builder, "R", isR);
			_perms0(builder, "W", isW);
			_perms0(builder, f, isX);
			
			String escapedGroupName = HtmlUtil.sanitizeToHtml(inOwnerOrGroupName);
			builder.append("<TD bgcolor=#EEEEDD><I>").append(escapedGroupName).append("</I>").append("</TD>");
		}
		
		builder.append("</TR>");
	}
	
	private static void _perms0(final StringBuilder builder, final String inCharacter, final boolean inPerm) {
		builder.append("<TD bgcolor=#DDEEEE><CENTER>").append((inPerm ? inCharacter : "-")).append("</CENTER></TD>");
	}
	
	private static class _ColorGroup {
		
		private static final Color[] _ON_GRAY_COLORS = {
				Color.GREEN.darker().darker(),
				Color.CYAN.darker(),
				Color.BLUE.darker(),
				Color.MAGENTA.darker(),
				Color.RED.darker(),
				Color.YELLOW.darker().darker()
		};
		
		
		private final Color[] fColors;
		/**
		 * Parent path name to assigned color. No shown code removes entries, so a path keeps its
		 * first color.
		 */
		private final Map<String, Color> fColorMap = new HashMap<>();
		
		private _ColorGroup(final Color[] colors) {
			super();
			fColors = colors;
		}
		
		@Deprecated
		private String getColorGroupHtml(final String inParentPathName) {
			return getColorGroupHtml(inParentPathName, inParentPathName);
		}
		
		private String getColorGroupHtml(final String inParentPathName, final String inText) {
			// The index is the map size before insertion. The first new path gets palette entry 0,
			// the sixth gets entry 5, and the seventh wraps back to entry 0.
			final Color color = fColorMap.computeIfAbsent(inParentPathName, r -> fColors[fColorMap.size() % fColors.length]);
			// Masking drops the alpha byte, and toHexString omits leading zeros. A color of
			// (0,0,178) prints "b2", so the next step pads it to "0000b2".
			String colorHex = Integer.toHexString(color.getRGB() & 0x00FFFFFF);
			
			if (colorHex.length() != 6) {
				colorHex = Concat.toStr("000000".substring(0, 6 - colorHex.length()), colorHex);
			}
			
			return Concat.toStr("<FONT color=#", colorHex, ">", inText, "</FONT>");
		}
		
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	
	public static String getText(final Regfi inRf, final UiConstants.EHorizAlign inAlignment, final boolean isFileName, final boolean isParentPathName, final boolean isVolumeName, final boolean isSize, final boolean isModifiedDatetime, final boolean isModifiedTime, final boolean isModifiedAge, final boolean isCreated, final boolean isOwner, final boolean isMime, final boolean isDimensions) {
		// Content access is fetched only when a field needs file content; name-only labels use
		// ContentAccess.NONE.
		final boolean needsContentAccess = (isSize || isModifiedDatetime || isModifiedTime || isModifiedAge || isCreated || isOwner || isMime || isDimensions);
		final ContentAccess access = (needsContentAccess ? inRf.access() : ContentAccess.NONE);
		
		// With no field requested there is nothing to render, so null is returned.
		if (!(needsContentAccess || isFileName || isParentPathName || isVolumeName)) {
			return null;
		}
		
		StringBuilder builder = _SCRATCH_SB;
		int countLines = 0;
		
		{
			// Counts output lines. Folder and name share one line, and modified date and time
			// share one line because only one of them is printed.
			if (isFileName || isParentPathName) {
				countLines ++;
			}
			
			if (isVolumeName) {
				countLines ++;
			}
			
			if (isSize) {
				countLines ++;
			}
			
			if (isModifiedDatetime || isModifiedTime) {
				countLines ++;
			}
			
			if (isModifiedAge) {
				countLines ++;
			}
			
			if (isCreated) {
				countLines ++;
			}
			
			if (isOwner) {
				countLines ++;
			}
			
			if (isMime) {
				countLines ++;
			}
			
			if (isDimensions) {
				countLines ++;
			}
		}
		
		// Only a label of two or more lines becomes HTML with BR breaks. A lone file name stays
		// plain and unescaped.
		boolean doHtml = (1 < countLines);
		
		// A single-line label still needs HTML when the parent path is shown, because the folder
		// name is wrapped in a FONT color tag.
		if (doHtml || (!doHtml && isParentPathName)) {
			String alignment;
			
			switch (inAlignment) {
			case LEFT : alignment = "left"; break;
			case CENTER: alignment = "center"; break;
			case RIGHT: alignment = "right"; break;
			default:
				alignment = null;
			}
			
			builder.append("<HTML>")
					.append("<P align=").append(alignment).append('>');
		}
		
		if (isParentPathName) {
			final String folderName = inRf.getFolderName();
			final String coloredFolderName = HtmlUtil.sanitizeToHtml(folderName) + '\u2023';
			// Keyed by the full parent path, so entries from the same folder share a color.
			final String html = _COLOR_GROUP.getColorGroupHtml(inRf.getParentPathName(), coloredFolderName);
			
			builder.append(html);
		}
		
		if (isFileName) {
			if (isParentPathName) {
				builder.append(' ').append(' ');
			}
			
			// Escaped whenever the output is HTML, matching the two conditions above.
			String fileName = ((doHtml || isParentPathName) ? HtmlUtil.sanitizeToHtml(inRf.getFileName()) : inRf.getFileName());
			
			if (!inRf.isPromoted()) {
				builder.append(fileName);
			} else {
				builder.append('\u2605')
						.append(' ').append(' ')
						.append(fileName);
			}
		}
		
		if (doHtml) {
			if (isParentPathName || isFileName) {
				builder.append("<BR>");
			}
		}
		
		if (isVolumeName) {
			String volumeName = (doHtml ? HtmlUtil.sanitizeToHtml(inRf.getVolumeName()) : inRf.getVolumeName());
			builder.append(volumeName);
			
			if (doHtml) {
				builder.append("<BR>");
			}
		}
		
		if (isModifiedDatetime || isModifiedTime || isModifiedAge) {
			long modifiedEpochMillis = access.getFileModificationEpochMillisec();
			
			// Timestamps at or below this cutoff are shown as "Unknown Modified", and no date,
			// time or age line is printed.
			if (347133600000L < modifiedEpochMillis) {
				// When both date-time and time are requested, only the date-time is printed, which
				// matches the single line counted for them.
				if (isModifiedDatetime) {
					String modifiedDatetime = TimeUtil.humanizeDateTime(modifiedEpochMillis);
					
					builder.append(modifiedDatetime);
					if (doHtml) {
						builder.append("<BR>");
					}
				} else if (isModifiedTime) {
					String modifiedTime = TimeUtil.humanizeTime(modifiedEpochMillis);
					
					builder.append(modifiedTime);
					if (doHtml) {
						builder.append("<BR>");
					}
				}
				
				if (isModifiedAge) {
					// Age is now minus the modification time. A timestamp in the future gives a
					// negative age.
					long modifiedAge = (System.currentTimeMillis() - modifiedEpochMillis);
					String modifiedAgo = TimeUtil.humanizeAge(modifiedAge);
					
					builder.append(modifiedAgo);
					if (doHtml) {
						builder.append("<BR>");
					}
				}
			} else {
				builder.append("Unknown Modified");
				
				if (doHtml) {
					builder.append("<BR>");
				}
			}
		}
		
		if (isCreated) {
			// Unlike the modified time, the creation time is not checked against the cutoff.
			String date = TimeUtil.humanizeDateTime(access.getFileCreationEpochMillisec());
			builder.append(date).append(" Created");
			if (doHtml) {
				builder.append("<BR>");
			}
		}
		
		if (isSize) {
			long contentByteSize = access.getFileContentByteSize();
			builder.append(FileUtil.humanizeByteSize(contentByteSize));
			if (doHtml) {
				builder.append("<BR>");
			}
		}
		
		if (isOwner) {
			String ownerName = access.getOwnerName();
			ownerName = HtmlUtil.sanitizeToHtml(ownerName);
			builder.append(ownerName);
			if (doHtml) {
				builder.append("<BR>");
			}
		}
		
		if (isMime) {
			String mime = access.getMime();
			builder.append(mime);
			if (doHtml) {
				builder.append("<BR>");
			}
		}
		
		// Dimensions are printed only for viewable entries. Other entries add nothing here even
		// though the line was counted.
		if (isDimensions && inRf.isViewable()) {
			// negative widths flag an unexpected or still-loading image
			switch (access.getSourceImageWidth()) {
			case -4:
				builder.append("Dimension?");
				break;
			case -1:
				builder.append("... ...");
				break;
			default:
				// Any other width, including other negative values, is printed as width x height.
				String width = StrUtil.formatWhole(access.getSourceImageWidth());
				String height = StrUtil.formatWhole(access.getSourceImageHeight());
				builder.append(width).append(" x ").append(height);
			}
			
			if (doHtml) {
				builder.append("<BR>");
			}
		}
		
		// Copying out before clearing the buffer leaves it empty for the next call.
		String result = builder.toString();
		_SCRATCH_SB.setLength(0);
		
		return result;
	}
	
}
