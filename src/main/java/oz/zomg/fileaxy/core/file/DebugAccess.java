/*
 * Wraps an existing ContentAccess for the same Regfi, passing true as the third constructor
 * argument. Its pixel getter and setter only delegate to the superclass, which gives a debugger a
 * place to stop on pixel traffic.
 */
package oz.zomg.fileaxy.core.file;

/**
 * Spartan extender for debugging at runtime.
 *
 */

public class DebugAccess extends ContentAccess {

    public static final String DEBUG_NAME = "Ocrb.ttf";

    public static final boolean DEBUG = false;

    DebugAccess(ContentAccess pAccess) {
        super(pAccess, pAccess.getRf(), true);
    }


    @Override
    public int[] getRawArgbInts() {
        return super.getRawArgbInts();
    }

    @Override
    public void setRawArgbInts(int[] pRawArgbInt) {
        super.setRawArgbInts(pRawArgbInt);

    }
}// EOC
