/*
 * ArrayList that remembers its owning TandemHashMap and rejects remove(Object) with
 * IllegalArgumentException; all other mutators are inherited.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.ArrayList;

@SuppressWarnings({"serial", "rawtypes"})
class NonRemovableList extends ArrayList {
	
	final TandemHashMap owner;
	
	NonRemovableList(TandemHashMap owner, int size) {
		super(size);
		this.owner = owner;
	}


	/// Disabled Mutators

	@Override
	public boolean remove(Object o) {
		throw new IllegalArgumentException();
	}
}
