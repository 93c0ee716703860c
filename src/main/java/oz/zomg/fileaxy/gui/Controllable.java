/*
 * Single-method interface that hands out an AWT component.
 */
package oz.zomg.fileaxy.gui;

import java.awt.Component;

/**
 * Provides a component.
 *
 */
@FunctionalInterface
public interface Controllable {

    Component getComponent();




}
