/*
 * Collects words from the folder paths and file names shown in a files browser, filters them by
 * length and an optional stop-word list, and returns them as counts in a Histogram32 or as a
 * sorted array of unique words. The constructors fix which sources are split into words, and
 * setWordLengthFilter can change the length bounds before either gathering method runs. Static
 * helpers turn a histogram into entry arrays ordered by count or by word. Other helpers build a
 * multi-column Swing list of those entries whose HTML tooltip names the largest files containing
 * each word.
 */
package oz.zomg.fileaxy.browser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JList;
import javax.swing.JScrollPane;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.JList_MC_Histogram;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;

public class TagWords extends AFBer {
   /**
    * Reads a newline-delimited resource into a hash set; if reading fails, the trace is printed
    * and an empty set is returned, so the matching EStopWord constant then keeps every word.
    */
   private static Set<String> _getSet( final String delim_list ) {
      try {
         return SetFactory.createHashing(
               DelimitUtil.fastSplits(
                     new String( IoUtil.retrieveResourceBytes(delim_list)) ,
                     '\n'
               ));
      } catch ( IOException e ) {
         e.printStackTrace();}
      return Collections.emptySet();}
   private static final Set<String> _STOP_WORDS_SOME_SET = _getSet("/stop-words-some-en.txt");
   private static final Set<String> _STOP_WORDS_MOST_SET = _getSet("/stop-words-most-en.txt");

   private static final boolean     _IS_INCLUDE_DOT_EXTENSION = false;

   public enum EIncludeParentPath
   implements EnumNamingConvention.AbleName {

      ENABLE,
      DISABLE;
   }

   public enum EIncludeFileName
   implements EnumNamingConvention.AbleName {

      ENABLE,
      DISABLE;
   }

   /**
    * Each constant returns true for a word that should be kept, so the EXCLUDE constants reject
    * words found in their stop-word set.
    */
   public enum EStopWord
   implements Predicate<String> {

      INCLUDE_ALL {
         @Override public boolean test ( final String word ) {
            return true;
         }},
      EXCLUDE_SOME {
         @Override public boolean test ( final String word ) {
            return !_STOP_WORDS_SOME_SET.contains(word);
         }},
      EXCLUDE_MOST {
         @Override public boolean test ( final String word ) {
            return !_STOP_WORDS_MOST_SET.contains(word);
         }};
   }

   private final boolean fIsIncludeParentPathName;
   private final boolean fIsIncludeFileName;
   private final EStopWord fStopWordEnum;

   private int mMinWordLength = 2;
   private int mMaxWordLength = 28;

   public TagWords (
         final FilesBrowser   filesBrowser ,
         final EStopWord      stop_word_enum ,
         final Searcher.ESearchWhere   search_where ) {

      // Name turns on file names only, Path turns on both sources, and any other value turns on
      // parent paths only.
      this(
            filesBrowser ,
            stop_word_enum ,
            (search_where!=Searcher.ESearchWhere.Name)
               ? EIncludeParentPath.ENABLE
               : EIncludeParentPath.DISABLE
            ,
            (search_where==Searcher.ESearchWhere.Name) ||
               (search_where==Searcher.ESearchWhere.Path)
               ? EIncludeFileName.ENABLE
               : EIncludeFileName.DISABLE
      );
   }

   public TagWords (
         final FilesBrowser      files_browser ,
         final EStopWord         stop_word_enum ,
         final EIncludeParentPath  parent_path_enum ,
         final EIncludeFileName    file_name_enum ) {

      super( files_browser );
      assert stop_word_enum != null;

      fStopWordEnum            = stop_word_enum;
      // Only the flags are kept; a null enum here throws NullPointerException when isEnable is
      // called.
      fIsIncludeParentPathName = parent_path_enum.isEnable();
      fIsIncludeFileName       = file_name_enum.isEnable();
   }

   /**
    * Both bounds are inclusive and are read when a gathering method starts; if min exceeds max, no
    * word passes, and returning this allows chaining after construction.
    */
   public TagWords setWordLengthFilter( final int min , final int max ) {

      mMinWordLength = min;
      mMaxWordLength = max;

      return this;
   }

   public Histogram32<String> histogramTagWords() {

      final Histogram32<String> histogram32 = new Histogram32<>(String.class);
      // The bounds are copied into locals so the lambda uses the values in effect when this call
      // began.
      final int minWordLength = mMinWordLength;
      final int maxWordLength = mMaxWordLength;

      // Every word delivered by gatherTagWords that passes the length and stop-word tests adds one
      // to its count.
      gatherTagWords(
            ( final String word ) -> {
               final int wordLen = word.length();
               if (( wordLen >= minWordLength ) &&
                   ( wordLen <= maxWordLength ) &&
                   ( fStopWordEnum.test(word) )) {
                  histogram32.increment(word);}});

      return histogram32;
   }

   public String[] getOrderedTagWords () {

      // The set drops repeats, so each word appears once however many paths contain it.
      final Set<String> _uniqueWords_ = SetFactory.createHashing(1024);
      final int minWordLength = mMinWordLength;
      final int maxWordLength = mMaxWordLength;

      gatherTagWords(
            ( final String word ) -> {
               final int wordLen = word.length();
               if (( wordLen >= minWordLength ) &&
                     ( wordLen <= maxWordLength ) &&
                     ( fStopWordEnum.test(word) )) {
                     _uniqueWords_.add(word);}});

      final String[] orderedStrs = StrUtil.toStrings(_uniqueWords_);

      // Natural String order is case-sensitive, so any uppercase word sorts before lowercase
      // words.
      Arrays.sort(orderedStrs);

      return orderedStrs;
   }

   /**
    * Synchronized on this instance, so two gathering calls on the same object run one after the
    * other; each word found is handed to delim_behavior.
    */
   private synchronized void gatherTagWords(
         final DelimitUtil.DelimitBehavior delim_behavior ) {

      final FilesBrowser filesBrowser = getFilesBrowser();

      ////  PARENT NAME
      //
      if ( fIsIncludeParentPathName ) {
         final String[] parentNames = RfUtil.gatherParentPathNames(filesBrowser);
         // Strip the prefix shared by every parent path so a common root's words are not counted
         // once per folder. For example, "/a/b/c" and "/a/b/d" share "/a/b/", leaving "c" and "d".
         // The prefix is cut back to its last separator, so a lone folder keeps its own name.
         final String   commonPrefix = StrUtil.getCommonPrefix(parentNames);
         // When neither separator occurs, lastIndexOf gives -1 for both and commonLen becomes 0,
         // so whole parent names are split.
         final int      commonLen   = Math.max(commonPrefix.lastIndexOf('/'), commonPrefix.lastIndexOf('\\')) + 1;
         for ( final String parentName : parentNames ) {

            DelimitUtil.addUniqueWords(
                  (commonLen == 0) ? parentName : parentName.substring(commonLen) ,
                  delim_behavior);}}

      ////  SIMPLE NAME
      //
      if ( fIsIncludeFileName ) {
         for ( final Regfi regfi : filesBrowser.getInventory().iterateRfs() ) {

            /* the dot-extension is only part of the words when _IS_INCLUDE_DOT_EXTENSION is set */
            DelimitUtil.addUniqueWords(
                  _IS_INCLUDE_DOT_EXTENSION
                     ? regfi.getFileName()
                     : regfi.getExtensionlessFileName() ,
                  delim_behavior);}}
   }

   ////  =========================================================================

   public static Map.Entry<String, Number>[] getPopularEntries(
         final Histogram32<String> intHistogramBean ) {

      // A minimum count of 1 with no size limit returns every entry, ordered by descending count.
      return filterPopularEntries(intHistogramBean, 1, Integer.MAX_VALUE);
   }

   public static Map.Entry<String, Number>[] filterPopularEntries(
         final Histogram32<String>  intHistogramBean ,
         final int                  minRangeCount ,
         final int                  maxSize ) {

      // Keeps entries whose count is at least minRangeCount, sorts by count descending and then by
      // word ascending, and truncates to maxSize; for example a=3, b=3, c=1 with minimum 2 gives a
      // then b.
      return

         intHistogramBean
            .stream()
            .filter( entry -> entry.getValue().intValue() >= minRangeCount )
            .sorted(
                  Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()).thenComparing(
                        Map.Entry.<String, Integer>comparingByKey()))
            .limit(maxSize)
            .toArray( buffSize -> new Map.Entry[buffSize] );
   }

   public static Map.Entry<String, Number>[] getAlphaEntries(
         final Histogram32<String>  intHistogramBean )  {

      return filterAlphaEntries(intHistogramBean, 1, Integer.MAX_VALUE);
   }

   public static Map.Entry<String, Number>[] filterAlphaEntries(
         final Histogram32<String>  intHistogramBean ,
         final int                  minRangeCount ,
         final int                  maxSize ) {

      // Same count filter and size limit as filterPopularEntries, but entries are ordered only by
      // word.
      return

         intHistogramBean
            .stream()
            .filter( entry -> entry.getValue().intValue() >= minRangeCount )
            .sorted(Map.Entry.comparingByKey())
            .limit(maxSize)
            .toArray( buffSize -> new Map.Entry[buffSize] );
   }

   ////  =========================================================================

   private static final AtomicInteger _COUNT_ATOM = new AtomicInteger();
   /**
    * The static counter is reset on each call, then raised once for every word of the absolute
    * path equal to the tag; the result is true when at least one exact word match exists.
    */
   private static final BiPredicate<Regfi, String> _TAG_PREDICATE =
         ( final Regfi regfi , final String tag ) -> {

            _COUNT_ATOM.set(0);

            DelimitUtil.addUniqueWords(
                  regfi.getAbsolutePathName(),
                  ( final String word ) -> {
                     if ( word.equals(tag) ) {
                        _COUNT_ATOM.getAndIncrement();}});

            return _COUNT_ATOM.get() > 0;
         };

   /**
    * Builds the HTML tooltip for one histogram entry, or null when no file in the inventory
    * matches its word.
    */
   public static final BiFunction<
         FilesBrowser ,
         Map.Entry<String, Number> , String>

   HISTO_ENTRY_TIPPER =
         ( final FilesBrowser browser ,
           final Map.Entry<String, Number> entry ) -> {

            final int MAX_MATCHES = 9;

            final String tag = entry.getKey();
            final Predicate<Regfi> predicate = ( rf ) -> _TAG_PREDICATE.test(rf, tag);

            // Files whose lowercased file name contains the tag and whose path also holds it as a
            // whole word are taken largest first, at most MAX_MATCHES of them.
            final Set<Regfi> nameMatches =
                  browser
                        .getInventory()
                        .stream()
                        .filter( regfi -> regfi.getFileName().toLowerCase().contains(tag))
                        .filter( predicate )
                        .sorted( RfComparators.FILE_SIZE_COMPARATOR.reversed())
                        .limit( MAX_MATCHES )
                        .collect( SetFactory.into());

         // Folder-name matches fill only the slots left over, skipping files already taken; when
         // name matches already fill all 9 slots, the second scan is skipped.
         final Regfi[] folderRegfis = (nameMatches.size() == MAX_MATCHES)
            ? Regfi.NO_RFS
            : browser
               .getInventory()
               .stream()
               .filter( regfi -> regfi.getFolderName().toLowerCase().contains(tag))
               .filter( Fn.not( nameMatches::contains ))
               .filter( predicate )
               .sorted( RfComparators.FILE_SIZE_COMPARATOR.reversed())
               .limit( MAX_MATCHES - nameMatches.size() )
               .toArray( Regfi.ARRAY_FACTORY );

         // The combined matches are re-sorted by the natural order of Regfi, so display order no
         // longer follows size.
         final Regfi[] topRegfis =
               Stream.concat( nameMatches.stream() , Stream.of( folderRegfis ))
                  .sorted()
                  .toArray( Regfi.ARRAY_FACTORY );

         if ( topRegfis.length == 0 ) return null;

         // Nine results means the list may have been cut short, so a note saying only the largest
         // files are shown is appended.
         final String bottomToolTip =
            (topRegfis.length == MAX_MATCHES)
               ? "</FONT><BR><I>ONLY SHOWING LARGEST FILES..."
               : "";

         final String sanitized = HtmlUtil.sanitizeToHtml(tag);
         final String upperCase1st =
            Character.toUpperCase(sanitized.charAt(0)) + sanitized.substring(1);

         // The pattern matches the sanitized tag as given or with its first character uppercased,
         // and both forms are quoted so regex characters in the tag match literally.
         final Pattern tagPattern =
            Pattern.compile(Pattern.quote(upperCase1st) + "|" + Pattern.quote(sanitized));

         // Each file becomes an HTML absolute-path label with tag occurrences wrapped in green
         // underline; labels are joined by BR after a small grey-font HTML prefix, and the
         // optional note ends the text.
         return Stream.of(topRegfis)
            .map( Regfi::createFileSpec )
            .map( fileInfo -> UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(fileInfo))
            .map( tooltip -> tagPattern.matcher(tooltip).replaceAll("<FONT color=green><U>$0</U></FONT>"))
            .collect( Collectors.joining(
               "<BR>" ,
               "<HTML><SMALL>"
                  + "<FONT color=#555555>" ,
               bottomToolTip ));
      };

   public static <E extends Map.Entry<String, Number>>
      JList<E> createJList (
            final FilesBrowser browser,
            final JList_MC_Histogram.EAlphaSeparator group_separator,
            final E[] entries ,
            final Consumer<E> on_selection ) {

      // The tooltip function captures browser, so each hovered entry runs a fresh inventory search
      // through HISTO_ENTRY_TIPPER.
      return new JList_MC_Histogram<>(
            JList_MC_Histogram.getPlainTextEntryStringerFn(),
            (float)0.25 ,
            group_separator ,
            entries ,
            ( E entry ) -> HISTO_ENTRY_TIPPER.apply( browser , entry ) ,
            on_selection  );

   }

   public static <E extends Map.Entry<String, Number>>
      JScrollPane createScrollingJList (
            final FilesBrowser browser,
            final JList_MC_Histogram.EAlphaSeparator group_separator,
            final E[] entries ,
            final Consumer<E> on_selection ) {

      final JList<E> jlist = createJList(
            browser,group_separator,entries,on_selection );

      // With VERTICAL_WRAP, a visible row count of 0 makes Swing fill the available height and
      // wrap the entries into further columns.
      jlist.setLayoutOrientation( JList.VERTICAL_WRAP );
      jlist.setVisibleRowCount(0);

      // Because columns grow sideways, only a horizontal scroll bar is allowed, shown when the
      // columns exceed the width.
      return JScrollPaneFactory_.create(
            jlist ,
            JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_AS_NEEDED );
   }

}//TagWords.java
