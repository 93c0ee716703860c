package oz.zomg.fileaxy._common.util;

/**
 A <i>side-effect</i> consumer of three value inputs.
 */
@FunctionalInterface
public interface TriConsumer<T,U,V> {

  /**
   * A three-argument form of java.util.function.BiConsumer. It returns nothing, so it is used only
   * for its side effects.
   */
  void accept(T t, U u, V v);
}
