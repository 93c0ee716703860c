package oz.zomg.fileaxy._common.inum;

import java.util.concurrent.atomic.AtomicLong;

/**
 * {@code int} value of {@code f.ordinal()} to
 * {@code AtomicLong}
 * bitmap (bit mask) of 64-bits.
 * As value and to access
 * bit b
 * {@code (v & getMaskOn()) != 0; } to test bit b
 * {@code v | getMaskOn(); } to set bit b
 * {@code v & ~getMaskOn(); } to clear bit b
 */
public interface SyncOrdinalBit64 {
	int ordinal();

	public default int getMaskOn() {
		return (1 << ordinal());
	}

	public default int getMaskOff() {
		return ~(1 << ordinal());
	}

	public default boolean get( final AtomicLong bitfield ) {
		// Locks on the AtomicLong instance itself, so only callers that pass the same object are
		// serialized by these methods.
		synchronized (bitfield) {
			return (bitfield.get() & (1L << ordinal())) != 0L;
		}
	}

	public default void set( final AtomicLong bitfield ) {
		synchronized (bitfield) {
			// Re-applies the bit until a read-back shows it set, which covers writers that update
			// the AtomicLong without taking its monitor. The nested get() re-enters the same
			// monitor.
			do {
				bitfield.set( bitfield.get() | (1L << ordinal()) );
			} while (!get( bitfield ));
		}
	}

	public default void clear( final AtomicLong bitfield ) {
		synchronized (bitfield) {
			do {
				bitfield.set( bitfield.get() & ~(1L << ordinal()) );
			} while (get( bitfield ));
		}
	}

	public default void twiddle( final AtomicLong bitfield, final boolean enable ) {
		if (enable) {
			set( bitfield );
		} else {
			clear( bitfield );
		}
	}
}
