/*
 * Groups the source files by Regfi.getAlphaPrefix into a sorted, counted list of series. It opens
 * one YDialog_Fb_SelectSimilar for each series the user picks, and each one compares that series
 * against the full candidate set. The constructor builds the grouping map, a seriesRfs array
 * indexed by list row, and two listeners that share that array. With fewer than two series the
 * dialog disposes itself without content.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;

/*  Lists the source files grouped by alpha-prefix series; picking a series opens a similarity dialog for it.
    Series holding a single file are gathered under 'Misc.'
 */
class YDialog_Fb_SimilarAlphaNumsOverview extends AYDialog_Fb {
    private static final boolean _IS_SMARTER_MULTI_ALPHANUM_UI = true;

    /**
     * The south panel's single OK button is labelled All and opens every series.
     */
    private final AbstractButton ab_All = ab_Ok;


    YDialog_Fb_SimilarAlphaNumsOverview(FilesBrowser browser, Regfi[] candidates, Regfi[] ofFiles) {
        super(browser, Concat.toStr("Similarity Search of ",StrUtil.formatCountOf(candidates)),
                YDialog_Modal.EResizable.ENABLE,
                YDialog_Modal.ESouthPanel.OK,
                new ButtonUtil.JButton_("All", "Show dialogs of each series"));
        this.setModalityType(Dialog.ModalityType.MODELESS);

        // Keys are alpha prefixes; values are the files carrying each prefix.
        ValuesKeyable<String,Regfi> direferredSeries =
                ValuesKeyable.populateVK(new ValuesKeyedLists<>(), ofFiles, Regfi::getAlphaPrefix);

        // With under two series there is nothing to choose between. Disposal is deferred through
        // invokeLater until construction finishes, and the early return leaves the dialog empty.
        if (direferredSeries.countKeys() < 2) {
            SwingUtilities.invokeLater(this::dispose);
            return;
        }

        // Single-file series are collected here and re-added under one Misc. key after the loop,
        // so addMulti does not change the map while its iterator is open.
        Stream.Builder<Regfi> miscRfs = Stream.builder();
        if (_IS_SMARTER_MULTI_ALPHANUM_UI) {
            Iterator<Map.Entry<String, Collection<Regfi>>> seriesItr = direferredSeries.iterateMapEntries().iterator();
            while (seriesItr.hasNext()) {
                Map.Entry<String, Collection<Regfi>> series = seriesItr.next();
                final String seriesKey = series.getKey();
                Collection<Regfi> seriesFiles = series.getValue();
                // Example: take keys IMG with one file, DSC with three, and the empty key with
                // one. Only IMG's file moves to Misc.; the empty-key series stays and is listed as
                // Non-alphanumeric.
                if (seriesKey.isEmpty()  || seriesFiles.size()!=1)
                    { continue; }

                // Removal goes through the iterator, the only way to drop an entry during
                // iteration.
                seriesItr.remove();
                miscRfs.accept(seriesFiles.iterator().next());
            }

            miscRfs.build().forEach(rfMisc-> direferredSeries.addMulti("<HTML><I>Misc.",rfMisc));
        }

        // Series keys are sorted case-insensitively. Row r of the list matches seriesRfs[r].
        final String[] seriesKeys = direferredSeries.stream().sorted(String.CASE_INSENSITIVE_ORDER).toArray(StrUtil.ARRAY_FACTORY);

        // space holds the row labels and seriesRfs the files for each row, both in seriesKeys
        // order.
        final int shape = seriesKeys.length;
        String[] space = new String[shape];
        Regfi[][] seriesRfs = new Regfi[shape][];
        for (int r = 0; r < shape; ++r) {
            final String seriesKey = seriesKeys[r];
            Regfi[] rf = RfUtil.createArray(direferredSeries.get(seriesKey));
            seriesRfs[r] = rf;
            // Each label is the key, or an italic Non-alphanumeric for the empty key, followed by
            // its file count in parentheses.
            space[r] = Concat.toStr(seriesKey.isEmpty() ? "<HTML><I>Non-alphanumeric" : seriesKey, "  (", StrUtil.formatCountOf(rf),")");
        }


        JLabel labSelect = new JLabel(StrUtil.formatCountOf(space) +" Series");
        labSelect.setHorizontalAlignment(JLabel.CENTER);

        JList<String> jl_space = new JList<>(space);
        JScrollPane jscro_space = JScrollPaneFactory_.create(jl_space, JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_AS_NEEDED);


        ab_All.setVisible(true);
        add(labSelect, BorderLayout.NORTH).add(jscro_space,BorderLayout.CENTER);
        pack();

        // Selecting each row in turn fires the selection listener once per row, which opens every
        // series' dialog.
        ab_All.addActionListener((ae)->{
            IntStream.range(0,jl_space.getModel().getSize()).forEach(jl_space::setSelectedIndex);
        });

        jl_space.addListSelectionListener((lse)->{
            // Intermediate adjusting events are skipped, so only the settled selection acts.
            if (lse.getValueIsAdjusting())
                { return; }

            // Rows outside the seriesRfs range are ignored.
            final int index = lse.getFirstIndex();
            if (index<0 || index>=seriesRfs.length)
                { return; }

            // A slot is nulled once its dialog opens, so selecting that row again, or the event
            // raised by clearSelection below, opens nothing new.
            Regfi[] seriesFiles = seriesRfs[index];
            if (seriesFiles != null) {
                seriesRfs[index] = null;
                // Each series dialog searches the full candidate set but takes only that series as
                // its sources.
                YDialog_Fb_SelectSimilar dialog = new YDialog_Fb_SelectSimilar(browser, candidates, seriesFiles);
                Window awu = dialog.getDelegateWindow();
                SwingUtilities.invokeLater(()-> { awu.setVisible(true); });
            }

            // No row stays highlighted, so the next click on any row produces a new selection
            // event.
            jl_space.getSelectionModel().clearSelection();
        });

        registerAsListener();
    }

}
