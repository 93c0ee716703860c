/*
 * Fills Swing menus from arrays while keeping each level short. Up to THRESHOLD_FOR_FLAT entries
 * go in directly. Larger sets are grouped by their first character, after
 * StrUtil.stripDiacritical, into single-letter submenus borrowed from JMenuPool. The element
 * variants put each group's list inside a scroll pane. The JMenuItem variant also splits large
 * letter groups by a second letter, truncates long two-letter groups, and then uses _simplify to
 * fold small submenus back into their letter menu. Every grouping path calls
 * JMenuPool.removeAllMenuItems before borrowing, and an empty input disables the menu.
 */
package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.cell.JList_MC_Histogram;
import oz.zomg.fileaxy._common.gui.cell.JList_MultiColumn;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSpines;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;

/**
 * A type for adhering to the Factory design pattern (dynamic polymorphism).
 */
public class JMenuFactory implements Design.Factory {
  private static final boolean _IS_XTRA_SIMPLIFIED = true;
  //
  private JMenuFactory() {
    //singleton
  }

  /**
   * With 30 entries or fewer, they are added directly to the menu. With 31 or more, they are
   * grouped by letter.
   */
  public static final int THRESHOLD_FOR_FLAT = 30;
  /**
   * Number of items a two-letter submenu shows before the separator and truncator item. The value
   * is 25 either way.
   */
  public static final int THRESHOLD_FOR_TRUNCATE = _IS_XTRA_SIMPLIFIED ? 25 : 25;

  public static <E> JMenu_ createJMenu(Window enclosingWindow, Icon titleIconOrNull, E[] elems, Consumer<E> clickConsumerOfJListItemElseUnUsed) {
    return populateMenu(new JMenu_(), enclosingWindow, titleIconOrNull, elems, clickConsumerOfJListItemElseUnUsed);
  }

  /**
   * Returns the same menu it was given. Nothing is removed from it first, so new content is
   * appended to whatever it already holds.
   */
  public static <E> JMenu_ populateMenu(JMenu_ menu, Window enclosingWindow, Icon titleIconOrNull, E[] elems, Consumer<E> clickConsumerOfJListItemElseUnUsed) {
    // An empty array adds nothing and only disables the menu.
    if (elems.length==0) {
      menu.setEnabled(false);
    } else if (elems.length<=THRESHOLD_FOR_FLAT) {
      final JList_MultiColumn sublist = new JList_MultiColumn(elems, clickConsumerOfJListItemElseUnUsed);
      menu.add(sublist);
    } else {
      // one submenu per first letter
      Class classOfE = Util.getElementalClass(elems);
      // COMPARABLE ordering makes the letter submenus come out in sorted key order. classOfE lets
      // each group be rebuilt as a correctly typed array.
      ValuesKeyable<Character, E> map = new ValuesKeyedSpines<>(ValuesKeyable.EOrdering.COMPARABLE, classOfE);
      for (E elem : elems) {
        String s;
        // Elements whose toString is empty get no key and so appear in no submenu.
        if (!(s=elem.toString()).isEmpty())
          map.addMulti(StrUtil.stripDiacritical((s).charAt(0), true), elem);
      }
      // Done before any borrow, so the letter submenus taken below come from the pool after it has
      // been cleared.
      JMenuPool.removeAllMenuItems();
      for (Map.Entry<Character, Collection<E>> entry : map.iterateMapEntries()) {
        char letter = entry.getKey();
        // The group collection is turned back into an array of the elements' own class, which the
        // list constructor needs.
        E[] subelems = (E[])Util.createArray(classOfE, entry.getValue());
        final JList_MultiColumn sublist = new JList_MultiColumn(subelems, clickConsumerOfJListItemElseUnUsed);
        JMenu_ submenu = JMenuPool.borrowSingleLetterJMenu(letter);
        submenu.add(JMenuItemFactory.createJMenuItem_Title(titleIconOrNull, String.valueOf(letter)));
        submenu.addSeparator();
        submenu.add(JList_MultiColumn.createScrollPane(enclosingWindow, sublist, 3,5));
        menu.add(submenu);
      }
    }
    // Marks the menu's layout stale so the new children are sized on the next validation.
    menu.invalidate();
    return menu;
  }

  public static <K,E extends Map.Entry<K, Number>> JMenu_ populateEntryMenu(
    JMenu_ menu, Window enclosingWindow, Icon titleIconOrNull, Function<E, String> fcnLabelGetter,
    float granularityPercent, JList_MC_Histogram.EAlphaSeparator alphaSeparatorStyle,
    final E[] elems, Consumer<E> clickConsumerOfJListItemElseUnUsed
  ) {
    // Same as the full overload, with no highlight getter (null).
    return populateEntryMenu(menu, enclosingWindow, titleIconOrNull, fcnLabelGetter, granularityPercent, alphaSeparatorStyle, elems, null, clickConsumerOfJListItemElseUnUsed);
  }

  public static <K,E extends Map.Entry<K, Number>> JMenu_ populateEntryMenu(
    JMenu_ menu, Window enclosingWindow, Icon titleIconOrNull, Function<E, String> fcnLabelGetter,
    float granularityPercent, JList_MC_Histogram.EAlphaSeparator alphaSeparatorStyle,
    final E[] elems, Function<E, String> fcnHighlightGetter, Consumer<E> clickConsumerOfJListItemElseUnUsed
  ) {
    // Unlike populateMenu, an empty input first adds a "?" title so the disabled menu still shows
    // something.
    if (elems.length==0) {
      menu.add(JMenuItemFactory.createJMenuItem_Title(null, "?"));
      menu.setEnabled(false);
    } else if (elems.length<=THRESHOLD_FOR_FLAT) {
      // Flat case: one histogram list holds all the elements, and the label, granularity and
      // separator settings are passed straight through.
      final JList_MC_Histogram sublist = new JList_MC_Histogram(fcnLabelGetter, granularityPercent, alphaSeparatorStyle, elems, fcnHighlightGetter, clickConsumerOfJListItemElseUnUsed);
      menu.add(sublist);
    } else {
      // one submenu per first letter
      Class classOfE = Util.getElementalClass(elems);
      // Letter grouping matches populateMenu. Only the list type in each submenu differs.
      ValuesKeyable<Character, E> map = new ValuesKeyedSpines(ValuesKeyable.EOrdering.COMPARABLE, classOfE);
      for (E elem : elems) {
        String k;
        if (!(k=elem.toString()).isEmpty())
          map.addMulti(StrUtil.stripDiacritical((k).charAt(0), true), elem);
      }
      JMenuPool.removeAllMenuItems();
      for (Map.Entry<Character, Collection<E>> entry : map.iterateMapEntries()) {
        char letter = entry.getKey();
        E[] subelems = (E[])Util.createArray(classOfE, entry.getValue());
        final JList_MC_Histogram sublist = new JList_MC_Histogram(fcnLabelGetter, granularityPercent, alphaSeparatorStyle, subelems, fcnHighlightGetter, clickConsumerOfJListItemElseUnUsed);
        JMenu_ submenu = JMenuPool.borrowSingleLetterJMenu(letter);
        submenu.add(JMenuItemFactory.createJMenuItem_Title(titleIconOrNull, String.valueOf(letter)));
        submenu.addSeparator();
        submenu.add(JList_MultiColumn.createScrollPane(enclosingWindow, sublist, 3,5));
        menu.add(submenu);
      }
    }
    menu.invalidate();
    return menu;
  }

  // : : : : :  J M e n u I t e m s  : : : : :

  public static JMenu_ createJMenu(String menuName, JMenuItem[] menuItems) {
    // Top-level variant with no title, using the default flat and truncate thresholds.
    return _createJMenu((String)null, menuName, THRESHOLD_FOR_FLAT, THRESHOLD_FOR_TRUNCATE, menuItems);
  }

  private static JMenu_ _createJMenu(String menuTitle, String menuName, final int threshold_flat, final int threshold_truncate, JMenuItem[] menuItems) {
    return _populateMenu(new JMenu_(menuTitle), menuName, threshold_flat, threshold_truncate, menuItems);
  }

  public static <J extends JMenuItem> JMenu_ populateMenu(JMenu_ menuAlreadyCreated, String menuName, J[] menuItems) {
    return _populateMenu(menuAlreadyCreated, menuName, THRESHOLD_FOR_FLAT, THRESHOLD_FOR_TRUNCATE, menuItems);
  }

  /**
   * Adds the menu items directly when there are at most threshold_flat of them, otherwise groups them into
   * submenus by first letter, and by first two letters when a letter group is still too large.
   */
  private static <J extends JMenuItem> JMenu_ _populateMenu(JMenu_ menuAlreadyCreated, String menuName, final int threshold_flat, final int threshold_truncate, final J[] menuItems) {
    if (menuItems.length==0) {
      menuAlreadyCreated.setEnabled(false);
    } else if (menuItems.length<=threshold_flat) {
      for (JMenuItem jmi : menuItems) {
        menuAlreadyCreated.add(jmi);
      }
    } else {
      //
      Class classOfMenuItem = Util.getElementalClass(menuItems);
      // Items are keyed by their action command, not their icon. For a JMenuItem with no explicit
      // command, Swing returns the item's text.
      ValuesKeyable<Character, J> map = new ValuesKeyedLists(ValuesKeyable.EOrdering.COMPARABLE, classOfMenuItem);
      for (final J menuItem : menuItems) {
        String menuItemName = menuItem.getActionCommand();
        // Items with an empty command are not placed in any submenu.
        if (!menuItemName.isEmpty()) {
          map.addMulti(StrUtil.stripDiacritical(menuItemName.charAt(0), true), menuItem);
        }
      }
      JMenuPool.removeAllMenuItems();
      for (Map.Entry<Character, Collection<J>> keyEntry : map.iterateMapEntries()) {
        Collection<J> lst = keyEntry.getValue();
        char key = keyEntry.getKey();
        JMenu_ submenu = JMenuPool.borrowSingleLetterJMenu(key);
        // A letter group larger than threshold_flat is split by its second character, lowercased.
        // For example, 40 items under 'P' could split into "Pa" and "Pr" submenus.
        if (lst.size()>threshold_flat) {
          ValuesKeyable<String, J> map2 = new ValuesKeyedLists(ValuesKeyable.EOrdering.COMPARABLE, classOfMenuItem);
          for (final J menuItem : lst) {
            String menuItemName = menuItem.getActionCommand();
            // Names of length one have no second character, so they stay directly in the letter
            // submenu.
            if (menuItemName.length()>1) {
              map2.addMulti(Character.toString(key)+Character.toLowerCase(menuItemName.charAt(1)), menuItem);
            } else {
              submenu.add(menuItem);
            }
          }
          for (Map.Entry<String, Collection<J>> keyEntry2 : map2.iterateMapEntries()) {
            Collection<J> lst2 = keyEntry2.getValue();
            // Two or more items get a two-letter submenu. A single item goes straight into the
            // letter submenu, and an empty group is skipped.
            switch (lst2.size()) {
              default:
                JMenu_ submenu2 = JMenuPool.borrowDualLetterJMenu(keyEntry2.getKey());
                int count = 0;
                for (J menuItem : lst2) {
                  submenu2.add(menuItem);
                  // For example, with 40 items under "Pa", the first 25 are added, then a
                  // separator and a truncator item built from all 40 items.
                  if (++count>=threshold_truncate) {
                    JMenuItem[] container = Util.createArray(JMenuItem.class, lst2);
                    submenu2.addSeparator();
                    submenu2.add((Component)JMenuItemFactory.createJMenuItem_Truncator(submenu2, menuName, threshold_truncate, container));
                    break;
                  }
                }
                submenu.add(submenu2);
                break;
              case 0:
                // continue inside a switch moves on to the next two-letter group of the enclosing
                // loop.
                continue;
              case 1:
                submenu.add(lst2.iterator().next());
                break;
            }
          }
        } else {
          // Small groups are copied into the letter submenu as they are.
          for (J item : lst) {
            submenu.add(item);
          }
        }
        menuAlreadyCreated.add(submenu);
      }
      //
      for (int i=menuAlreadyCreated.getMenuComponentCount()-1; i>=0; --i) {
        Component menuComponent = menuAlreadyCreated.getMenuComponent(i);
        if (menuComponent instanceof JMenu_) {
          JMenu_ jm = (JMenu_)menuComponent;
          // Each letter submenu is simplified on its own, which may dissolve its smallest
          // two-letter submenus into it.
          _simplify(jm, threshold_flat);
        }
      }
    }
    menuAlreadyCreated.invalidate();
    return menuAlreadyCreated;
  }

  /**
   * Dissolves the smallest submenus into the given menu for as long as the running item count stays below threshold_flat.
   */
  private static void _simplify(JMenu_ menuGrandparent, int threshold_flat) {
    // Only child submenus with fewer than threshold_flat items are candidates, keyed by item count
    // so the smallest are tried first.
    ValuesKeyable<Integer, JMenu_> metamap = new ValuesKeyedLists(ValuesKeyable.EOrdering.COMPARABLE, JMenu_.class);
    {
      for (int i=menuGrandparent.getMenuComponentCount()-1; i>=0; --i) {
        Component menuComponent = menuGrandparent.getMenuComponent(i);
        if (menuComponent instanceof JMenu_) {
          JMenu_ child = (JMenu_) menuComponent;
          int itemCount = child.getMenuComponentCount();
          if (itemCount<threshold_flat)
            metamap.addMulti(itemCount, child);
        }
      }
    }
    // The running total starts at the parent's current component count, including the submenus
    // themselves. For example, with 5 components, children of 3, 4 and 20 items, and a threshold
    // of 30: 5+3=8 and 8+4=12 are dissolved, and 12+20=32 stops.
    int gotTotes = menuGrandparent.getMenuComponentCount();
    //
    for (Map.Entry<Integer, Collection<JMenu_>> deeper : metamap.iterateMapEntries()) {
      int itemCount = deeper.getKey();
      @SuppressWarnings("UnnecessaryLocalVariable") int leastItemCount = itemCount;
      JMenu_[] more = Util.createArray(JMenu_.class, deeper.getValue());
      //
      for (int i=more.length-1; i>=0; --i) {
        JMenu_ child = more[i];
        gotTotes += leastItemCount;
        // Because candidates come in ascending size, the first one that would reach the threshold
        // ends the whole pass.
        if (gotTotes>=threshold_flat) {
          return;
        } else {
          // The index is looked up by identity each time, because each earlier adoption shifted
          // the parent's components.
          int index = Util.indexOfIdentity(child, menuGrandparent.getMenuComponents());
          //
          _adoptGrandChildren(menuGrandparent, index, child);
        }
      }
    }
  }

  // moves the child's items into the grandparent at the given index, then removes the child
  private static void _adoptGrandChildren(JMenu_ menuGrandparent, int index, JMenu_ child) {
    // Inserting from the last grandchild backwards at one fixed index keeps their original order.
    // Swing's add also takes each one out of the child, which is then empty and removed.
    for (int j=child.getMenuComponentCount()-1; j>=0; --j) {
      Component grandChild = child.getMenuComponent(j);
      menuGrandparent.add(grandChild, index);
    }
    menuGrandparent.remove(child);
  }

  /**
   * Pulls the plain items of the immediate submenus up into grandpa when the total item count is below threshold,
   * then replaces each submenu holding a single item with that item.
   */
  public static void simplifyImmediateSubmenus(int threshold, JMenu_ grandpa) {
    // Plain items count as one each, and each submenu counts as its item count. This estimates the
    // size of the menu if it were fully flattened.
    int total = 0;
    for (int i=grandpa.getMenuComponentCount()-1; i>=0; --i) {
      Component tiu = grandpa.getMenuComponent(i);
      if (tiu instanceof JMenu_) {
        JMenu_ heir = (JMenu_)tiu;
        total += heir.getMenuComponentCount();
      } else {
        ++total;
      }
    }
    // Only when that flattened total is below threshold are plain items pulled up. A nested JMenu_
    // stays inside its submenu.
    if (total < threshold) {
      // The outer loop runs backwards, so items inserted at position i land at indexes that have
      // already been visited. Reversed inner order keeps each submenu's items in order.
      for (int i=grandpa.getMenuComponentCount()-1; i>=0; --i) {
        Component tiu = grandpa.getMenuComponent(i);
        if (tiu instanceof JMenu_) {
          JMenu_ heir = (JMenu_)tiu;
          for (int j=heir.getMenuComponentCount()-1; j>=0; --j) {
            Component child = heir.getMenuComponent(j);
            if (!(child instanceof JMenu_))
              grandpa.add(child, i);
          }
          // A submenu is removed only if pulling up emptied it. One still holding nested submenus
          // stays.
          if (heir.getMenuComponentCount()==0) {
            grandpa.remove(heir);
          }
        }
      }
    }
    // Second pass: any submenu left with exactly one component is replaced by that component at
    // the same position.
    for (int i=grandpa.getMenuComponentCount()-1; i>=0; --i) {
      Component tiu = grandpa.getMenuComponent(i);
      if (tiu instanceof JMenu_) {
        JMenu_ heir = (JMenu_)tiu;
        if (heir.getMenuComponentCount()==1) {
          grandpa.add(heir.getMenuComponent(0), i);
          grandpa.remove(heir);
        }
      }
    }
  }
}
