package oz.zomg.fileaxy._common.inum;

/**
 * One {@code int} value of {@code ordinal()} to {@code short} bitmap (bit mask) of
 * 16-bits. As value and to access
 * bit b {@code (v & getMaskOn()) != 0; }
 * to test bit b {@code (v | getMaskOn()); }
 * to set bit b {@code (v & ~getMaskOn());  }
 * to clear bit b
 */
public interface OrdinalBit16 {
	int ordinal();

	/**
	 * Only ordinals 0 to 15 give a distinct bit. Ordinal 15 gives 0x8000, which is negative as a
	 * short. In the default case the int shift is narrowed to its low 16 bits.
	 */
	public default short getMaskOn() {
		switch (ordinal()) {
		case 0:
			return 1; // (short)(1 <<0)
		case 1:
			return 2;
		case 2:
			return 4;
		case 3:
			return 8;
		case 4:
			return 16;
		case 5:
			return 32;
		case 6:
			return 64;
		case 7:
			return (short) 0x0080;
		case 8:
			return (short) 0x0100;
		case 9:
			return (short) 0x0200;
		case 10:
			return (short) 0x0400;
		case 11:
			return (short) 0x0800;
		case 12:
			return (short) 0x1000;
		case 13:
			return (short) 0x2000;
		case 14:
			return (short) 0x4000;
		case 15:
			return (short) 0x8000;
		default:
			return (short) (1 << ordinal());
		}
	}

	/**
	 * Complement of the on-mask: ordinal 2 gives ~4, all 16 bits set except bit 2.
	 */
	public default short getMaskOff() {
		switch (ordinal()) {
		case 0:
			return (short) ~1;
		case 1:
			return (short) ~2;
		case 2:
			return (short) ~4;
		case 3:
			return (short) ~8;
		case 4:
			return (short) ~16;
		case 5:
			return (short) ~32;
		case 6:
			return (short) ~64;
		case 7:
			return (short) ~(1<<7);
		case 8:
			return (short) ~(1<<8);
		case 9:
			return (short) ~(1<<9);
		case 10:
			return (short) ~(1<<10);
		case 11:
			return (short) ~(1<<11);
		case 12:
			return (short) ~(1<<12);
		case 13:
			return (short) ~(1<<13);
		case 14:
			return (short) ~(1<<14);
		case 15:
			return (short) ~(1<<15);
		default:
			return (short) ~(1 << ordinal());
		}
	}

	public default boolean get( short intBitField ) {
		// The short is sign-extended to int before the AND, which leaves the low 16 bits and so
		// the tested bit unchanged.
		return (intBitField & getMaskOn()) != 0;
	}

	public default short set( short intBitField ) {
		// The int result is narrowed back to short, so setting bit 15 makes the value negative.
		return (short) (intBitField | getMaskOn());
	}

	public default short clear( short intBitField ) {
		return (short) (intBitField & getMaskOff());
	}

	/**
	 * Returns a new value and never changes the argument; on selects set, off selects clear.
	 */
	public default short twiddle( short intBitField, boolean on ) {
		return (on  ?  set( intBitField )  :  clear( intBitField ));
	}
}
