/*
 * Empty marker interfaces grouped under a holder class that cannot be instantiated; other classes
 * implement them only as labels, as CachedEmptyArray implements Design.Cache.
 */
package oz.zomg.fileaxy._common;

public class Design {
	private Design() {}
	public interface Adapter {}

	public interface Builder {}

	public interface Cache {}

	public interface Constant {}

	public interface Ephemera {}

	public interface Factory {}

	public interface Flyweight {}

	public interface GrUi {}

	public interface Immutable {}

	public interface Mutable {}

	public interface NameSpace {}

	public interface Pool {}

	public interface Reentrant {}

	public interface Service {}

	public interface Singleton {}

	public interface Tag {}

	public interface Utility {}
}
