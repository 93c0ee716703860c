/*
 * Holds shared pixel sizes, hues, borders and insets, plus two enums that turn a File into UI
 * behaviour. EFileLabel builds label text, plain or HTML, through a function held by each
 * constant. Most of those functions share one StringBuilder, which each locks and clears before
 * use. EEnableWhen tests a file against an enabling condition and can hand out a predicate that
 * caches the directory-content checks per file.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StringWrapUtil;

/**
 * Shared GUI design constants.
  */
public class UiConstants implements Design.Constant {

    public enum EUi {
        ENABLE,
        DISABLE
    }

    // marker inserted by the text wrapper at each wrap position
    private final static String _WRAP_MARKER_STRING = String.valueOf('\0');
    /**
     * Shared scratch buffer for the label functions; each user synchronizes on it and sets its
     * length to 0 first, so text from concurrent callers cannot interleave.
     */
    private final static StringBuilder _SCRATCH_SB = new StringBuilder();


    public final static int BUTTON_HEIGHT = 28;

    public final static int POPUP_DELTA_X = 1,
                            POPUP_DELTA_Y = -6;

    public final static int CLICK_DURATION_MILLISEC = 180;

    /** Black Right-Pointing Triangle -- '&#x2023;' */
    public final static char GLYPH_TRIANGLE_EAST_CHAR = 0x2023;
    public final static char GLYPH_DELETE = '\u232b';

    // HSV/HSB/Wavelength	Hex
    public final static float   RED_HUE    = 0f,    //	#f00
                                ORANGE_HUE = 1f/12, //	#f80
                                YELLOW_HUE = 1f/6,  //	#ff0
                                LIME_GREEN_HUE = 1f/4,    //	#8f0
                                GREEN_HUE  = 1f/3,  //	#0f0
                                TURQ_HUE   = 5f/12, //	#0f8
                                CYAN_HUE   = 1f/2,  //	#0ff
                                STEEL_HUE  = 7f/12, //	#08f
                                BLUE_HUE   = 2f/3,  //	#00f
                                PURPLE_HUE = 3f/4,  //	#80f
                                MAGENTA_HUE= 5f/6;  //	#f0f



    /** So, whenever you have another label, revert to at least this. */
    public final static int GAP_PIXEL = 5,

                            DANGER_SLOP_PIXEL = GAP_PIXEL + 3,

                            COMPONENT_HEIGHT = 20;



    public enum EHorizAlign {
        LEFT,
        CENTER,
        RIGHT;
    }



    public enum EFileLabel {

        /**
         * Joins the path elements with ' ‣ ' only between them (j < M-1); for example, elements
         * home, u and a.txt give 'home ‣ u ‣ a.txt'.
         */
        ABSOLUTE_PATH( file -> {
                    String[] leaf = DelimitUtil.fastSplits(file.getAbsolutePath(), PathNameUtil.SLASH_CHAR);
                    synchronized (_SCRATCH_SB) {
                        StringBuilder sb = _SCRATCH_SB;
                        sb.setLength(0);
                        for (int j = 0, M = leaf.length; j < M; j++) {
                            sb.append(leaf[j]);
                            if (j < M-1) {
                                sb.append(' ').append(GLYPH_TRIANGLE_EAST_CHAR)
                                  .append(' ');
                            }
                        }
                        return sb.toString();
                    }
                }
        ),
        /**
         * HTML breadcrumb: for an existing file, every element before the last two is grey, the
         * parent element switches to black and the last element is bold and closes the font; for a
         * missing file the whole path is red. Trace for x, y, z on an existing file: j=0 < M-2
         * gives grey 'x ‣', j=1 gives black 'y ‣', j=2 gives bold z.
         */
        ABSOLUTE_PATH_HTML( file -> {
                    String[] leaf = DelimitUtil.fastSplits(file.getAbsolutePath(), PathNameUtil.SLASH_CHAR);

                    // exists() queries the file system once per call, before the lock is taken.
                    final boolean exists = file.exists();

                    StringBuilder sb = _SCRATCH_SB;
                    synchronized (sb) {
                        sb.setLength(0);
                        sb.append("<HTML>").append(exists ? "<FONT color=#665566>" : "<FONT color=red>");
                        for (int j = 0, M = leaf.length; j < M; j++) {
                            // Each element is escaped before insertion so that its characters
                            // cannot be read as markup.
                            String esc = HtmlUtil.sanitizeToHtml(leaf[j]);
                            if (j < M-2) {
                                sb.append(esc);
                                sb.append("<B><TT> ").append(GLYPH_TRIANGLE_EAST_CHAR).append(" </TT></B>");

                            } else {
                                if (j < M-1) {
                                    sb.append(exists ? "</FONT><FONT color=black>" : "").append(esc);
                                    sb.append("<B><TT> ").append(GLYPH_TRIANGLE_EAST_CHAR).append(" </TT></B>");
                                } else {
                                    sb.append("<B>").append(esc).append("</B>").append("</FONT>");
                                }
                            }
                        }
                        return sb.toString();
                    }
                }
        ),
        IMMED_PARENT_NAME( file -> {
                    File parent = file.getParentFile();
                    // Uses the name of the containing directory; a file with no parent falls back
                    // to its absolute path.
                    return parent != null
                            ? PathNameUtil.getName(parent)
                            // fallback: you're in the top-level directory
                            :file.getAbsolutePath();
                }
        ),
        IMMED_PARENT_NAME_FILE_NAME(                    file -> {

                    String parentName = _getRawParentName(file);
                    // An empty parent name, from a missing parent or a parent such as a root whose
                    // getName is empty, selects the absolute-path fallback.
                    if (!parentName.isEmpty()) {
                        synchronized (_SCRATCH_SB) {
                            StringBuilder sb = _SCRATCH_SB;
                            sb.setLength(0);
                            // For example, a parent docs and a file a.txt give '‣ docs ‣ a.txt'.
                            return sb.append(GLYPH_TRIANGLE_EAST_CHAR).append(' ')
                                     .append(parentName).append(' ').append(GLYPH_TRIANGLE_EAST_CHAR).append(' ')
                                     .append(file.getName())
                                     .toString();
                        }
                    }
                    // fallback: you're in the top-level directory
                    return file.getAbsolutePath();
                }
        ),
        IMMED_PARENT_NAME_FILE_NAME_HTML(           file -> {

                    String parentName = _getRawParentName(file);
                    if (!parentName.isEmpty()) {
                        synchronized (_SCRATCH_SB) {
                            StringBuilder sb = _SCRATCH_SB;
                            sb.setLength(0);
                            // Same layout as the plain variant, with both names escaped and the
                            // file name in bold.
                            return sb.append("<HTML>")
                                     .append(GLYPH_TRIANGLE_EAST_CHAR).append(' ')
                                     .append(HtmlUtil.sanitizeToHtml(parentName)).append(' ').append(GLYPH_TRIANGLE_EAST_CHAR).append(" <B>")
                                     .append(HtmlUtil.sanitizeToHtml(file.getName()))
                                     .append("</B>")
                                     .toString();
                        }
                    }
                    // fallback: you're in the top-level directory
                    return file.getAbsolutePath();
                }

        ),
        LEAF_NAME_WRAPPED_EVERY_48_HTML(file -> {
                    final int COL = 48;

                    String entity = PathNameUtil.getName(file),
                            wrap = StringWrapUtil.wrapText(entity, COL, DelimitUtil.FILE_DELIMITER1);
                    // indexOf(0) finds the first wrap marker; no marker, or one only at the very
                    // end, means there is no inner break, so the plain name is returned.
                    int marker = wrap.indexOf(0),
                        last = wrap.length()-1;
                    if (marker != -1 && marker != last) {
                        synchronized (_SCRATCH_SB) {
                            StringBuilder sb = _SCRATCH_SB;
                            sb.setLength(0);
                            // Markers are replaced after escaping, so the inserted <BR> tags
                            // remain markup while the name text itself is escaped.
                            return sb.append("<HTML>")
                                    /* substr minus trailing '&#x0;' */ .append(   HtmlUtil.sanitizeToHtml(wrap.substring(0, last))   )
                                    .toString()
                                    .replace(_WRAP_MARKER_STRING, "<BR>");
                        }
                    }
                    return entity;
                }
        ),
        LEAF_NAME(PathNameUtil::getName)
        ;

        private final Function<File,String> fFactoryFn;

        /**
         * Returns the raw parent name from File.getName, or an empty string when there is no
         * parent.
         */
        private static String _getRawParentName(File file) {
            File parent = file.getParentFile();
            return parent != null
                    ? parent.getName()
                    :"";
        }

        EFileLabel(Function<File,String> factoryFn) {
            fFactoryFn = factoryFn;
        }

        public String getText(File file) {
            return fFactoryFn.apply(file);
        }
        public String getText(Path file) {
            // A Path is converted with toFile and labelled the same way as a File.
            return getText( file.toFile() );
        }

        public boolean isBlocking() {
            // True only for ABSOLUTE_PATH_HTML, whose function calls File.exists() for every
            // label.
            return this == ABSOLUTE_PATH_HTML;
        }

        public boolean isHtml() {
            // Covers the three constants whose functions can emit <HTML> text; the two
            // IMMED_PARENT and LEAF_NAME_WRAPPED ones still return plain text in their fallback
            // cases.
            switch (this) {
                case ABSOLUTE_PATH_HTML:
                case IMMED_PARENT_NAME_FILE_NAME_HTML:
                case LEAF_NAME_WRAPPED_EVERY_48_HTML:
                    return true;
                default:
                    return false;
            }
        }
    }// EFileLabel





   /**
    * Conditions on a File used to decide enablement; each constant wraps one predicate, and test
    * delegates to it.
    */
   public enum EEnableWhen implements Predicate<File> {

        NEVER( Fn.falsePredicate() ),

        ALWAYS( Fn.truePredicate() ),


        EXIST( File::exists ),

        WRITABLE( File::canWrite ),

        READABLE( File::canRead ),

        READABLE_AND_WRITABLE( f -> f.canRead() && f.canWrite() ),

        /**
         * The three CONTAINS_ constants inspect directory contents through DirectoryUtil, and
         * these are the ones the cached predicate memoizes.
         */
        CONTAINS_ANYTHING( DirectoryUtil::isContainingAnything ),

        CONTAINS_FILE( DirectoryUtil::isContainingAnyFiles ),

        CONTAINS_DIRECTORY( DirectoryUtil::isContainingAnyChildDirs ),

        SUPER_IS_ENABLE( null )
        ;
        private final Predicate<File> fPredicate;

        EEnableWhen(Predicate<File> predicator) {
            fPredicate = predicator;
        }

        @Override
        public boolean test(File pathHayStack) {
            return fPredicate.test(pathHayStack);
        }

        public Predicate<File> createCachedPredicateOfDirContext() {
            // Each call returns a new predicate with its own empty cache, so cached answers last
            // only as long as the returned object.
            return new _PatiallyCachedPredicator(this);
        }
    }// EEnableWhen

    /**
     * Wraps one EEnableWhen: NEVER and ALWAYS answer without touching the file, the three
     * directory-content checks are memoized per File, and every other condition is evaluated on
     * each test.
     */
    private static class _PatiallyCachedPredicator implements Predicate<File>,Design.Cache {

        /**
         * Entries are never evicted, so an answer stays fixed for the life of this predicate.
         */
        private final Map<File,Boolean> fFile_to_EnabledMap = new HashMap<>();
        private final EEnableWhen fEnableWhenEnum;

        private _PatiallyCachedPredicator(EEnableWhen enu) {
            fEnableWhenEnum = enu;
        }

        @Override
        public boolean test(File file) {

            switch (fEnableWhenEnum) {
            case NEVER:
                return false;
            case ALWAYS:
                return true;
            case CONTAINS_ANYTHING:
            case CONTAINS_FILE:
            case CONTAINS_DIRECTORY:
                // computeIfAbsent runs the directory check only on the first test of a given File;
                // later tests of an equal File reuse the stored Boolean even if the directory has
                // changed since.
                return fFile_to_EnabledMap.computeIfAbsent(file, fEnableWhenEnum::test).booleanValue();

            // Existence and permission checks are evaluated again on every call.
            default:
                // not cached
                return fEnableWhenEnum.test(file);
            }

        }
    }// _PatiallyCachedPredicator



    public final static Point ZERO_POINT = new Point(0,0);
    public final static Insets ZERO_INSET = new Insets(0,0,0,0);

    /**
     * SMALL_DIM is GAP_PIXEL on each side, 5 by 5.
     */
    public final static Dimension ZERO_DIMENSION = new Dimension(0,0),
                                  SMALL_DIM = new Dimension(GAP_PIXEL, GAP_PIXEL);

    /** Gap 5 px all around. */
    public final static Border GAP_BORDER   = BorderFactory.createEmptyBorder(GAP_PIXEL, GAP_PIXEL, GAP_PIXEL, GAP_PIXEL),
                               GAPx2_BORDER = BorderFactory.createEmptyBorder(GAP_PIXEL*2, GAP_PIXEL*2, GAP_PIXEL*2, GAP_PIXEL*2);

    /**
     * createEmptyBorder takes top, left, bottom, right, so this border is 5 px above and below and
     * 10 px at the sides; MENU_INSET below uses the same numbers as insets.
     */
    public final static Border FIVE_TEN_5_10_BORDER = BorderFactory.createEmptyBorder(5, 10, 5, 10);

    public final static Insets GAP_INSET = new Insets(GAP_PIXEL, GAP_PIXEL, GAP_PIXEL, GAP_PIXEL),
                               MENU_INSET = new Insets(5, 10, 5, 10);




    private UiConstants() {}

}// UiConstants
