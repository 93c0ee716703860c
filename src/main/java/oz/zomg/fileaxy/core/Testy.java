/*
 * Prints counts and identities of Regfi entries from the RfCentral streams to standard output. It
 * does this only when the compile-time flags below are on; with both false, every entry point
 * returns at once. The private stream methods are handed to dump as suppliers.
 */
package oz.zomg.fileaxy.core;

import java.util.function.Supplier;
import java.util.stream.Stream;

import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;

/**
 * Debugging and testing tools.  Call methods when needed.
 *
 */

public class Testy {

    private Testy() {
        super();
    }


    public static final boolean DEBUG = false;

    public static final boolean IS_SHOW_TEST_UI = false;


    /**
     * Needs both DEBUG and IS_SHOW_TEST_UI, then reports the central set followed by the
     * all-browsers set.
     */
    public static synchronized void dump() {
        if (! (DEBUG && IS_SHOW_TEST_UI)) {
            return;
        }

        dump("rfSet:  ", Testy::rfStream);
        dump("allBrowsersRfSet:  ", Testy::allBrowsersRfStream);
    }


    /**
     * Calls the supplier twice because a Stream can be consumed only once: first to count, then to
     * print each entry. A zero count prints nothing, not even the report label.
     */
    private static void dump(String pReport, Supplier<Stream<Regfi>> pSupplier) {
        if (! DEBUG) {
            return;
        }

        long xCount = pSupplier.get().count();

        if (xCount > 0) {
            System.out.println(pReport + xCount);
            pSupplier.get().forEach(r -> printIdentity(r));
        }
    }

    private static boolean isSize261(int[] pIntArray) {
        return pIntArray.length == 261;
    }

    /**
     * The hex identity hash tells apart distinct Regfi objects that share the same parent path and
     * file name.
     */
    private static void printIdentity(Regfi pRf) {
        System.out.println(Testy.class + "  identity=" + Integer.toHexString(
                System.identityHashCode(pRf)) + "  ppn=" + pRf.getParentPathName() + "  fn="
                + pRf.getFileName());
    }


    //==================================================================================================================


    private static Stream allBrowsersRfStream() {
        return RfCentral.getAllBrowsersRfStream();
    }

    private static Stream rfStream() {
        return RfCentral.stream();
    }


}// EOC
