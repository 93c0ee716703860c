package oz.zomg.fileaxy._common.inum;

/**
 * One {@code int} value of {@code ordinal()} to {@code int} bitmap (bit mask) of
 * 32-bits. As value and to access
 * bit b {@code (v & getMaskOn()) != 0; }
 * to test bit b {@code (v | getMaskOn()); }
 * to set bit b {@code (v & ~getMaskOn());  }
 * to clear bit b
 */
public interface OrdinalBit32 {
	int ordinal();

	/**
	 * Java uses only the low 5 bits of the shift distance, so ordinals must stay below 32: ordinal
	 * 32 wraps to bit 0, and ordinal 31 gives Integer.MIN_VALUE.
	 */
	public default int getMaskOn() {
		return (1 << ordinal());
	}

	public default int getMaskOff() {
		return ~(1 << ordinal());
	}

	public default boolean get( int intBitField ) {
		return (intBitField & getMaskOn()) != 0;
	}

	public default int set( int intBitField ) {
		return intBitField | getMaskOn() ;
	}

	public default int clear( int intBitField ) {
		return intBitField & getMaskOff();
	}

	public default int twiddle( int intBitField, boolean on ) {
		return  on  ?  set( intBitField )  :  clear( intBitField );
	}
}
