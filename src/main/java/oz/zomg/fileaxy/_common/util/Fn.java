/*
 * Holds reusable functional objects: no-op consumers and a no-op Runnable, constant true and false
 * predicates, emptiness tests for each primitive array type and Object[], tests against zero and
 * minus one for int, long and double, string relations as BiPredicates, and array-length
 * functions. Each one is a stateless lambda or method reference created once in a static field, so
 * the same instance serves every caller and thread. The generic getters return one shared instance
 * cast to the type parameters the caller asks for.
 */
package oz.zomg.fileaxy._common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.DoublePredicate;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;

public class Fn implements Design.Constant, Design.Utility {                                                                                            //////////////////////////////////////////////////////////////////////////////////
        /**
         * Private so the class is never instantiated.
         */
        private         Fn                      ( ) {                                                                                                   }

    /**
     * The unchecked cast hands out the one NOP_CONS instance for any T; the consumer never reads
     * its argument, so no value type can fail at run time.
     */
    public  static <T>              Consumer<T>         getNopConsumer          ( ) {             return  (Consumer              <T>)    NOP_CONS; }
    public  static <T, U>           BiConsumer<T, U>    getNopBiConsumer        ( ) {             return  (BiConsumer          <T, U>)    NOP_BICONS; }

    /**
     * Lets a method reference be negated inline, as NOT_EMPTY_STRING does; String::isEmpty alone
     * has no target type on which negate could be called.
     */
    public  static <T>              Predicate<T>        not                     (Predicate  <T> pred) {             return pred.negate(); }
    /**
     * One shared constant predicate cast to any T; it ignores its argument, so null is accepted
     * too.
     */
    public  static <T>              Predicate<T>        truePredicate           ( ) {             return  (Predicate            <T>)  _TRUE_PREDICATE; }
    public  static <T>              Predicate<T>        falsePredicate          ( ) {             return  (Predicate            <T>) _FALSE_PREDICATE; }

                                                                                                                                                        //////////////////////////////////////////////////////////////////////////////////
    @Deprecated public  static <T>  Comparator<T>       identityComparator      (Comparator <? super T> cmp)   {
            // Objects.compare returns 0 without calling cmp when both arguments are the same
            // reference or both are null; otherwise cmp decides.
            return  (Comparator<T>) (o1, o2) -> Objects.compare(o1, o2, cmp);
        }

    /**
     * Treats all elements as equal, so a stable sort such as List.sort, or sorted() on an ordered
     * stream, keeps the elements in the order they arrived.
     */
    public  static <T>          Comparator<T>           encounterOrderComparator( )   { return  (o1, o2) -> 0; }

    /**
     * Returns the lone stream itself for one argument and uses Stream.concat for two; three or
     * more are flattened through flatMap rather than nested concat calls. In each case the
     * elements come out in argument order.
     */
    private static              <T>     Stream<T>       streamConcat            (Stream <T>... ss) {
            switch (ss.length) {
                case 0  : return  Stream.empty  ( );
                case 1  : return        ss[0];
                case 2  :
                    return              Stream.concat       (ss[0], ss[1]);

                default :
                    return              Stream.of           (ss).flatMap(UnaryOperator.identity());
            }
        }


    //          static consumers

    private static  final   Consumer<?>     NOP_CONS        = o -> {        };
    private static  final   BiConsumer<?, ?>NOP_BICONS      = (o1, o2) -> { };
    /**
     * Shared Runnable that does nothing, for places that require a callback where no work is
     * wanted.
     */
    public  static  final   Runnable        NOP             = ()->{ };


    //          static predicates

    private static final    Predicate<?>                    _TRUE_PREDICATE             = o -> true;
    private static final    Predicate<?>                    _FALSE_PREDICATE            = o -> false;

    /**
     * Used by CliUtil2 to drop empty command arguments. A null string throws NullPointerException,
     * so nulls must be filtered out first, as CliUtil2 does.
     */
    public  static final    Predicate<String>               NOT_EMPTY_STRING            = not(String     ::isEmpty);

    public  static  final   Predicate<Collection<?>>        NOT_EMPTY_COLLECTION        = not(Collection    ::isEmpty);

    /**
     * These tests read the array's length, so a null array throws NullPointerException rather than
     * counting as empty.
     */
    public  static  final   Predicate<boolean   []>         NOT_EMPTY_BOOLEANS          = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<byte      []>         NOT_EMPTY_BYTES             = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<char      []>         NOT_EMPTY_CHARS             = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<short     []>         NOT_EMPTY_SHORTS            = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<int       []>         NOT_EMPTY_INTS              = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<long      []>         NOT_EMPTY_LONGS             = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<float     []>         NOT_EMPTY_FLOATS            = ( (a)     ->  a.length != 0);
    public  static  final   Predicate<double    []>         NOT_EMPTY_DOUBLES           = ( (a)     ->  a.length != 0);

    public  static  final   Predicate<Object    []>         NOT_EMPTY_OBJECTS           = ( (a)     ->  a.length != 0);

    /**
     * Exact complements of the NOT_EMPTY tests above, built with negate.
     */
    public  static  final   Predicate<boolean   []>         EMPTY_BOOLEANS              = NOT_EMPTY_BOOLEANS.negate();
    public  static  final   Predicate<byte      []>         EMPTY_BYTES                 = NOT_EMPTY_BYTES   .negate();
    public  static  final   Predicate<char      []>         EMPTY_CHARS                 = NOT_EMPTY_CHARS   .negate();
    public  static  final   Predicate<short     []>         EMPTY_SHORTS                = NOT_EMPTY_SHORTS  .negate();
    public  static  final   Predicate<int       []>         EMPTY_INTS                  = NOT_EMPTY_INTS    .negate();
    public  static  final   Predicate<long      []>         EMPTY_LONGS                 = NOT_EMPTY_LONGS   .negate();
    public  static  final   Predicate<float     []>         EMPTY_FLOATS                = NOT_EMPTY_FLOATS  .negate();
    public  static  final   Predicate<double    []>         EMPTY_DOUBLES               = NOT_EMPTY_DOUBLES .negate();

    public  static  final   Predicate<Object    []>         EMPTY_OBJECTS               = NOT_EMPTY_OBJECTS .negate();


    /**
     * These follow Java's == rules for doubles: -0.0 equals 0.0, so EQ_ZERO_DBL accepts it and
     * GT_ZERO_DBL rejects it. NaN fails every ordering test here but passes NE_ZERO_DBL and
     * NE_NEG_ONE_DBL.
     */
    public  static  final   DoublePredicate     NE_ZERO_DBL             = (v -> v != 0D);
    public  static  final   DoublePredicate     EQ_ZERO_DBL             = (v -> v == 0D);
    public  static  final   DoublePredicate     GT_ZERO_DBL             = (v -> v >  0D);
    public  static  final   DoublePredicate     GE_ZERO_DBL             = (v -> v >= 0D);
    public  static  final   DoublePredicate     LT_ZERO_DBL             = (v -> v <  0D);
    public  static  final   DoublePredicate     LE_ZERO_DBL             = (v -> v <= 0D);
    public  static  final   DoublePredicate     NE_NEG_ONE_DBL          = (v -> v != -1D);

    public  static  final   LongPredicate       NE_ZERO_LONG            = (v -> v != 0L);
    public  static  final   LongPredicate       EQ_ZERO_LONG            = (v -> v == 0L);
    public  static  final   LongPredicate       GT_ZERO_LONG            = (v -> v >  0L);
    public  static  final   LongPredicate       GE_ZERO_LONG            = (v -> v >= 0L);
    public  static  final   LongPredicate       LT_ZERO_LONG            = (v -> v <  0L);
    public  static  final   LongPredicate       LE_ZERO_LONG            = (v -> v <= 0L);
    public  static  final   LongPredicate       NE_NEG_ONE_LONG         = (v -> v != -1L);

    public  static  final   IntPredicate        NE_ZERO_INT             = (v -> v != 0);
    public  static  final   IntPredicate        EQ_ZERO_INT             = (v -> v == 0);
    public  static  final   IntPredicate        GT_ZERO_INT             = (v -> v >  0);
    public  static  final   IntPredicate        GE_ZERO_INT             = (v -> v >= 0);
    public  static  final   IntPredicate        LT_ZERO_INT             = (v -> v <  0);
    public  static  final   IntPredicate        LE_ZERO_INT             = (v -> v <= 0);
    public  static  final   IntPredicate        NE_NEG_ONE_INT          = (v -> v != -1);

    /**
     * The first argument is the receiver: CONTAIN_STRING.test("abcdef", "cd") is true, and
     * START_WITH_STRING.test(s, prefix) asks whether s begins with prefix. A null first argument
     * throws NullPointerException, while EQ_STRINGS returns false for a null second argument.
     */
    public  static  final   BiPredicate<String, String>     EQ_STRINGS              = String::equals;
    public  static  final   BiPredicate<String, String>     CONTAIN_STRING          = String::contains;
    public  static  final   BiPredicate<String, String>     START_WITH_STRING       = String::startsWith;
    public  static  final   BiPredicate<String, String>     END_WITH_STRING         = String::endsWith;
    public  static  final   BiPredicate<String, String>     NE_STRINGS              = EQ_STRINGS        .negate();
    public  static  final   BiPredicate<String, String>     NOT_CONTAIN_STRING      = CONTAIN_STRING    .negate();
    public  static  final   BiPredicate<String, String>     NOT_START_WITH_STRING   = START_WITH_STRING .negate();
    public  static  final   BiPredicate<String, String>     NOT_END_WITH_STRING     = END_WITH_STRING   .negate();

    /**
     * The Character is unboxed and passed to String.indexOf, which returns -1 when the char is
     * absent. CONTAIN_CHAR.test("a/b", '/') is true, and a null Character throws
     * NullPointerException.
     */
    public  static  final   BiPredicate<String, Character>  CONTAIN_CHAR            = ( (s, c) -> s.indexOf(c) != -1);
    public  static  final   BiPredicate<String, Character>  NOT_CONTAIN_CHAR        = CONTAIN_CHAR      .negate();


    /**
     * Each constant delegates test to the lambda it was built with. On int values the NOT_ forms
     * are exact complements: NOT_ONE_OR_MORE (v < 1) matches whatever ONE_OR_MORE (v > 0) rejects.
     * For v = 1, ONE_OR_LESS is true and NOT_ONE_OR_LESS is false.
     */
    private enum EIntPredicate implements IntPredicate {

        ZERO            (v -> v == 0),
        ONE             (v -> v == 1),
        ONE_OR_MORE     (v -> (v > 0)),
        ONE_OR_LESS     (v -> (v < 2)),
        NEGATIVE        (v -> v < 0),

        NOT_ZERO        (v -> v != 0),
        NOT_ONE         (v -> v != 1),
        NOT_ONE_OR_MORE (v -> (v < 1)),
        NOT_ONE_OR_LESS (v -> (v > 1)),
        NOT_NEGATIVE    (v -> v >= 0);

        private   final   IntPredicate      fPredicator;

        EIntPredicate(IntPredicate  p) { fPredicator = p; }

        @Override public  boolean           test                            (int i) { return fPredicator.  test(i); }
    }


    //          static functor

    public  static  final   ToLongFunction<boolean[]>       BOOLEANS_LENGTH     = ( a -> a.length);
    /**
     * These widen each array's int length to the long that ToLongFunction returns, so a length of
     * 3 becomes 3L; a null array throws NullPointerException.
     */
    public  static  final   ToLongFunction<byte[]>          BYTES_LENGTH        = ( a -> a.length);
    public  static  final   ToLongFunction<char[]>          CHARS_LENGTH        = ( a -> a.length);
    public  static  final   ToLongFunction<short[]>         SHORTS_LENGTH       = ( a -> a.length);
    public  static  final   ToLongFunction<int[]>           INTS_LENGTH         = ( a -> a.length);
    public  static  final   ToLongFunction<long[]>          LONGS_LENGTH        = ( a -> a.length);
    public  static  final   ToLongFunction<float[]>         FLOATS_LENGTH       = ( a -> a.length);
    public  static  final   ToLongFunction<double[]>        DOUBLES_LENGTH      = ( a -> a.length);
    public  static  final   ToLongFunction<Object[]>        OBJECTS_LENGTH      = ( a -> a.length);

    /**
     * Reads the length reflectively through Array.getLength, which at run time also accepts
     * primitive arrays and throws IllegalArgumentException for an object that is not an array.
     */
    public  static  final   ToIntFunction<Object[]>         ARRAY_LENGTH        = ( Array   ::getLength);


}
