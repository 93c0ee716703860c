/*
 * Small helpers for selection captions, created-date wording, the move-or-copy choice from a mouse
 * or key event, the build-date resource and forced memory allocation. The date helpers share one
 * millisecond cutoff constant: a timestamp at or below it is treated as unknown, and the edit
 * check is built on it.
 */
package oz.zomg.fileaxy.core;

import java.awt.event.InputEvent;
import java.io.IOException;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;

///////////////////////////////////////////////////////////////////////////////////////////////
/**
 * CYA for anything which really doesn't have a better home.
 */
public class MiscUtil
        implements Design.Utility
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private MiscUtil() {}

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static Object pressureMemory(int numBytes)
    {
        // Allocates numBytes on the heap and returns the array, so memory stays in use while the
        // caller keeps the reference; a negative size throws NegativeArraySizeException.
        final byte[] arr = new byte[numBytes];
        // The array is passed to identityHashCode so it is used before being returned.
        System.identityHashCode(arr);
        return arr;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static String getSelectionTotalText(int numSelected, int numTotal)
    {
        // Zero is tested before equality, so (0, 0) gives "Selected none of 0", (5, 5) gives
        // "Selected all of 5" and (3, 10) gives "Selected 3 of 10".
        return Concat.toStr("Selected ",
                (numSelected == 0) ? "none" : ((numSelected == numTotal) ? "all" : StrUtil.formatWhole(numSelected)),
                " of ", StrUtil.formatWhole(numTotal));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isEdited(long modified, long created)
    {
        // Both timestamps must be past the cutoff, and the modification must come more than
        // 86,400,000 ms after creation; exactly 24 hours does not count as edited.
        return (modified > 347133600000L) && // if not pre-historic
               (created > 347133600000L) && (modified - created > 24 * 60 * 60 * 1000); // modified 24+ hours after created
    }

    /**
     * Format to string as appropriate.
     *
     * @param modified   modified date
     * @param created    known created date time in milliseconds utc
     * @param withAgeStr readable relativistic prefix to dates in full string format
     * @return friendly representation of creation-ish datetime
     */
    public static String getCreationDateText(long modified, long created, boolean withAgeStr)
    {
        // Created times at or below the cutoff are reported as unknown, whatever the modified
        // time.
        if (created <= 347133600000L)
        {
            return "Unknown Created";
        }
        else
        {
            // Without an age string, or with an unknown modified time, only the humanized creation
            // time is shown.
            if (!withAgeStr || modified <= 347133600000L)
            {
                return Concat.toStr(TimeUtil.humanizeDateTime(created), " Created");
            }
            else
            {
                // An edited file gets the same plain creation text, so the relative wording below
                // applies only when the gap is 24 hours or less.
                if (isEdited(modified, created))
                {
                    return Concat.toStr(TimeUtil.humanizeDateTime(created), " Created");
                }
                else
                {
                    final long age = modified - created;
                    // For example, a modification 2 hours after creation gives age 7,200,000,
                    // which is over 300,000, so the text reads "Created" plus a relative age. A
                    // gap of 5 minutes or less, or a negative gap, reads "Unedited".
                    if (age > 5 * 60 * 1000) //within five minutes counts as unedited
                    {
                        return Concat.toStr("Created ", TimeUtil.humanizeAge(age, "earlier", "later", false));
                    }
                    else
                    {
                        return "Unedited";
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static FileUtil.EPathOperation getMoveOrCopy(InputEvent inputEvent)
    {
        // Holding Alt during the event selects COPY, and any other event selects MOVE.
        final boolean isAltDown = inputEvent.isAltDown();

        return !isAltDown ?
                FileUtil.EPathOperation.MOVE : //also the default op
                FileUtil.EPathOperation.COPY;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static String getBuildDate()
    {
        try
        {
            // Reads the classpath resource and decodes it with the platform default charset. Any
            // IOException returns the fixed "(unversioned)" text instead.
            final byte[] bytArr = IoUtil.retrieveResourceBytes("/build-date.txt");
            return new String(bytArr);
        }
        catch (IOException ex)
        {
            return "(unversioned)";
        }
    }

    private static String getBuildJavacVersion() { return null; }
    private static String getBuildHostOS() { return null; }
    private static String getBuildMacAddress() { return null; }
    private static String getBuildUserName() { return null; }

///////////////////////////////////////////////////////////////////////////////////////////////

}///////////////////////////////////////////////////////////////////////////////////////////////
