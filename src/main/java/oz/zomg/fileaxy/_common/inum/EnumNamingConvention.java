/*
 * Adds boolean-style queries to enums based on their constant names. AbleName tests for ENABLE and
 * DISABLE and maps a boolean back to a constant. TrueName does the same name test for TRUE and
 * FALSE.
 */
package oz.zomg.fileaxy._common.inum;

import oz.zomg.fileaxy._common.Design;

/**
 * Enumeration Naming Conventions Name Space:<br>
 * {@code public enum Switch implements EnumNamingConvention.AbleName {ENABLE, DISABLE;}}
 * <p>
 */
public class EnumNamingConvention implements Design.NameSpace {
	private EnumNamingConvention() {
	}
	
	private interface Namable {
		/**
		 * An enum meets this with its own built-in name(), so implementing enums need no extra
		 * code.
		 */
		public String name();
	}

	public static interface AbleName extends Namable {
		public default boolean isEnable() {
			return "ENABLE".equals( this.name() );
		}

		public default boolean isDisable() {
			return "DISABLE".equals( this.name() );
		}

		static <E extends Enum<E>&AbleName>  E toEnum( Class<E> enumClass, boolean enable ) {
			final E[] enums = enumClass.getEnumConstants();
			// Only the first two constants are looked at. If the first one's isEnable matches the
			// wanted flag it is returned, otherwise the second. For an enum declared {ENABLE,
			// DISABLE}, false yields DISABLE.
			return enums[0].isEnable() == enable  ?  enums[0]  :  enums[1];
		}
	}

	private static interface TrueName extends Namable {
		public default boolean isTrue() {
			return "TRUE".equals( this.name() );
		}

		public default boolean isFalse() {
			return "FALSE".equals( this.name() );
		}
	}
}
