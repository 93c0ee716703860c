package oz.zomg.fileaxy._common.gui.window;

/**
 * YDialog and YFrame pass ordinal() straight to setDefaultCloseOperation, so these constants must
 * not be reordered.
 */
public enum ECloseBehavior {
  // ordinals match the javax.swing.WindowConstants close operation values
  DO_NOTHING_ON_CLOSE,
  HIDE_ON_CLOSE,
  DISPOSE_ON_CLOSE,
  EXIT_ON_CLOSE,
  ;
}
