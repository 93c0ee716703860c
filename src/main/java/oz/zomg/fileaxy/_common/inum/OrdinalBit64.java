package oz.zomg.fileaxy._common.inum;

/**
 * One {@code int} value of {@code ordinal()} to {@code long} bitmap (bit mask) of
 * 64-bits. As value and to access
 * bit b {@code (v & getMaskOn()) != 0; }
 * to test bit b {@code (v | getMaskOn()); }
 * to set bit b {@code (v & ~getMaskOn());  }
 * to clear bit b
 */
public interface OrdinalBit64 {
	int ordinal();

	/**
	 * The mask is an int shift; the methods that act on the field use a long shift so that all
	 * 64 bits are reachable.
	 */
	public default int getMaskOn() {
		return (1 << ordinal());
	}

	public default int getMaskOff() {
		return ~(1 << ordinal());
	}

	public default boolean get( long intBitField ) {
		return (intBitField & (1L << ordinal())) != 0;
	}

	public default long set( long intBitField ) {
		return intBitField | (1L << ordinal()) ;
	}

	public default long clear( long intBitField ) {
		return intBitField & ~(1L << ordinal());
	}

	/**
	 * Returns the new field value and leaves the argument unchanged.
	 */
	public default long twiddle( long intBitField, boolean on ) {
		return  on  ?  set( intBitField )  :  clear( intBitField );
	}
}
