package oz.zomg.fileaxy._common.gui.factory;

import java.awt.Font;
import java.util.Map;

import javax.swing.JMenu;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * Static pool: borrowing the same letters always returns the same JMenu_ instance.
 */
class JMenuPool implements Design.Pool {
    private JMenuPool() { }



    private static final Font _FONT_SANS_13_BOLD = Font.decode("SansSerif BOLD 13");
    private static final Font _FONT_SANS_15_BOLD = Font.decode("SansSerif BOLD 15");


    static void removeAllMenuItems() {
        // _STRING_TO_JMENU_MAP is a TandemHashMap, compact() it before the batch of removal operations
        ((TandemHashMap) _STRING_TO_JMENU_MAP).compact();
        // Menus are emptied but stay pooled, so later borrows get the same, now empty, menus.
        _STRING_TO_JMENU_MAP.values()
              .stream()
                // Skip menus that are already empty
                .filter(m->m.getMenuComponentCount()!=0)
                .forEach(JMenu::removeAll);
    }


    /**
     * Pooled single-letter menu; the letter has its diacritics stripped via
     *      {@link StrUtil#stripDiacritical(char, boolean)}
     */
    static JMenu_ borrowSingleLetterJMenu(char menuChar) { return borrowSingleLetterJMenu(Character.toString(StrUtil.stripDiacritical(menuChar, true))); }
    static JMenu_ borrowSingleLetterJMenu(String menuStr) {
        assert menuStr.length() == 1;
        // The length check only runs with assertions enabled.
        if (_STRING_TO_JMENU_MAP.containsKey(menuStr)) return _STRING_TO_JMENU_MAP.get(menuStr);

        // Interned so the pool key and the caption share one instance.
        final String effinalStr = menuStr.intern();
        final JMenu_ menu = new JMenu_(effinalStr);
                     menu.setFont(_FONT_SANS_13_BOLD);

        _STRING_TO_JMENU_MAP.put(effinalStr, menu);
        return menu;
    }


    /**
     * Shared scratch buffer: concurrent callers would overwrite each other's letters, so calls
     * must come from one thread. new String copies it, so reuse is fine afterwards.
     */
    private static final char[] _SCRATCH_DUAL_CHARS = new char[2];
    /**
     * Pooled two-letter menu captioned with a trailing ellipsis; the first letter has its
     * diacritics stripped.
     */
    static JMenu_ borrowDualLetterJMenu(char menu1st, char menu2nd) {
               _SCRATCH_DUAL_CHARS[0] = StrUtil.stripDiacritical(menu1st, true);
               _SCRATCH_DUAL_CHARS[1] = menu2nd;
        return borrowDualLetterJMenu(new String(_SCRATCH_DUAL_CHARS));
    }
    static JMenu_ borrowDualLetterJMenu(String menuPair) {
        assert menuPair.length() == 2;
        if (_STRING_TO_JMENU_MAP.containsKey(menuPair)) return _STRING_TO_JMENU_MAP.get(menuPair);

        final String effinalStr = Concat.toStr(menuPair, '\u2026').intern();
        final JMenu_ menu = new JMenu_(effinalStr);
                     menu.setFont(_FONT_SANS_15_BOLD);

        // Keyed by the bare pair while the caption carries the ellipsis: key "Ab", caption "Ab…".
        // Keys of length 2 can't collide with single-letter keys.
        _STRING_TO_JMENU_MAP.put(menuPair.intern(), menu);
        return menu;
    }


    /**
     * Pool of {@link JMenu_} keyed by their letters.
     */
    private static final Map<String, JMenu_> _STRING_TO_JMENU_MAP = new TandemHashMap<>(String.class, JMenu_.class);
}
