/*
 * Builds strings from a fixed number of parts through a StringBuilder held per thread, so repeated
 * calls on one thread reuse one buffer instead of allocating a new one each time. Each toStr
 * appends its parts, copies the result out with toString, then empties the buffer with
 * setLength(0) so it is ready for the next call. separateWith joins any iterable or array with a
 * separator, using a builder of its own.
 */
package oz.zomg.fileaxy._common.util;

import java.util.Arrays;

import oz.zomg.fileaxy._common.Design;

public class Concat implements Design.Utility {                                                                                                         //////////////////////////////////////////////////////////////////////////////////
        /**
         * Private so the class is never instantiated.
         */
        private         Concat                  ( ) {                                                                                                   }


    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    //          DEBUG                                                                                                                                   //////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    private static final    boolean     _DEBUG                      = false;                                                                            //////////////////////////////////////////////////////////////////////////////


        private static void _printStackTrace(String msg ) {                                                                                              }


    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    //          reused thread-locked SB                                                                                                                 //////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    private static final    ThreadLocal<StringBuilder>  _THREAD_LOCAL_SB                    = ThreadLocal.withInitial(StringBuilder::new);          //////////////////////////////////////////////////////////////////////////////
    /**
     * Returns this thread's shared builder when it is empty, and a new unshared builder when it is
     * not, so text already in the shared one never mixes into another result. Because of
     * ThreadLocal, two threads never share a builder, and no locking is needed.
     */
    private static          StringBuilder               _getStringBuilder                   ( ) {                                                       //////////////////////////////////////////////////////////////////////////////
            final StringBuilder     sb  = _THREAD_LOCAL_SB.get();                                                                                       //////////////////////////////////////////////////////////////////////////////
            return  sb.length() == 0        ? sb : new StringBuilder();                                                                                 //////////////////////////////////////////////////////////////////////////////
        }                                                                                                                                               //////////////////////////////////////////////////////////////////////////////
                                                                                                                                                        //////////////////////////////////////////////////////////////////////////////
    public  static String       toStr( String   p0, char               p1                  ) { StringBuilder sb = _getStringBuilder();                            final String r = sb.append( p0 ).append( p1 ).toString();                               sb.setLength(0); return r; }
    /**
     * Null parts are appended as the text "null", as StringBuilder.append does, so toStr("a",
     * null) gives "anull". setLength(0) keeps the buffer's capacity, so later calls on this thread
     * avoid growing it again.
     */
    public  static String       toStr( String   p0, String             p1                  ) { StringBuilder sb = _getStringBuilder();                            final String r = sb.append( p0 ).append( p1 ).toString();                               sb.setLength(0); return r; }
    /**
     * Example: toStr("[", "git.exe", ']') gives "[git.exe]".
     */
    public  static String       toStr( String   p0, String             p1, char             p2) { StringBuilder sb = _getStringBuilder();                                                                                           final String r = sb.append( p0 ).append( p1 ).append( p2 ).toString();  sb.setLength(0); return r; }
    public  static String       toStr( String   p0, String             p1, String           p2) { StringBuilder sb = _getStringBuilder();                                                                                           final String r = sb.append( p0 ).append( p1 ).append( p2 ).toString();  sb.setLength(0); return r; }
    public  static String       toStr( String   p0, String             p1, String           p2, String  p3 ) { StringBuilder sb = _getStringBuilder();                final String r = sb.append( p0 ).append( p1 ).append( p2 ).append( p3 ).toString();     sb.setLength(0); return r; }
    public  static String       toStr( String   p0, String             p1, String           p2, String p3, String       p4) { StringBuilder sb = _getStringBuilder();final String r = sb.append( p0 ).append(p1).append(p2).append(p3).append(p4).toString();     sb.setLength(0); return r; }
    public  static String       toStr( String   p0, String             p1, String           p2, String p3, String       p4, String p5) { StringBuilder sb = _getStringBuilder();                                                final String r = sb.append(p0).append(p1).append(p2).append(p3).append(p4).append(p5).toString();   sb.setLength(0); return r; }

    /**
     * From seven parts up, the builder is filled in the same expression that fetches it; the
     * result matches what the shorter overloads would build.
     */
    public  static String       toStr( String   p0, String             p1                  , String p2             , String    p3          , String p4                , String p5, String p6) { StringBuilder sb = _getStringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4).append(p5).append(p6);                            final String r = sb.toString(); sb.setLength(0); return r; }
    /**
     * Eight or more parts: the first seven are fixed and the rest come through the varargs array
     * in order, so toStr("a","b","c","d","e","f","g","h","i") gives "abcdefghi".
     */
    public  static String       toStr( String p0, String p1, String p2, String p3, String p4, String p5, String p6, String... p7) { StringBuilder sb = _getStringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4).append(p5).append(p6); for(final String o:p7){   sb.append(o);}    final String r = sb.toString(); sb.setLength(0); return r; }


    /**
     * Joins the string forms of tokens with separator between them. Nulls become empty text, so ", "
     * over [a, null, b] gives "a, , b", and an empty iterable gives "".
     */
    public  static String       separateWith                        (String           separator, Iterable<?> tokens) {
        // Each call gets its own builder, so the result does not depend on the thread-local buffer
        // that toStr uses.
        final StringBuilder     sb                      = new StringBuilder();

        // Tokens are taken in the iterable's own order; for the array overload that is index
        // order.
        for (final Object o : tokens) {
            // A separator follows every token, the last one included, so the length arithmetic
            // below cuts exactly one separator.
            sb.append((o  !=  null  ?  o.toString() : "")).append(separator);
        }

        // Zero length is reached with no tokens, or with an empty separator and all-empty tokens;
        // both give "".
        if (0 == sb.length()) {
            return  "";
        }
        else {
            // Every token was followed by separator, so only the trailing one is cut here: "-" over
            // ["", ""] builds "--" and returns "-".
            sb.setLength(sb.length() - separator.length());
            return  sb.toString ( );
        }
    }

    /**
     * Wraps the array in a fixed-size list view without copying it, then joins it the same way:
     * "/" over {"usr", "bin"} gives "usr/bin".
     */
    public  static String       separateWith                        (String   separator, Object[]      tokens) { return separateWith(separator, Arrays.asList(tokens)); }
}
