package oz.zomg.fileaxy.browser.associator;

import java.util.ArrayList;
import java.util.List;

import oz.zomg.fileaxy._common.event.Alter;
import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;

/**
 * Base for associators. While awake, Regfi element events go straight to the subclass. While
 * asleep they are stashed in fSleepAlter, but only after a first wake, and they are replayed on
 * the next wake.
 */
abstract public class AAssociator implements
        Associatable,
        Elementor.Listenable<Regfi>,
        Reseter.Resetable {

    private static final boolean _DEBUG = false;

    // Interim stash of changed Regfi-s while this Associatable is asleep.
    // Meaningless when the Associatable is awake.
    private final Alter<Regfi> fSleepAlter = new Alter<>(Regfi.class);

    private final FilesBrowser fFilesBrowser;
    // Set true once this Associatable has woken; reset() clears it again.
    // Until then, events arriving while asleep are dropped, since the first
    // wake associates the whole Inventory anyway.
    volatile private boolean vHadWokenEarlier = false;
    volatile private boolean vIsSleeping = true;

    AAssociator(FilesBrowser fb) {
        fFilesBrowser = fb;
        fFilesBrowser.getNotifications().getPublisher_RfElements().addListenerWeakly(this);
        fFilesBrowser.getNotifications().getPublisher_Reset().addListenerWeakly(this);
    }

    @Override
    public FilesBrowser getFilesBrowser() {
        return fFilesBrowser;
    }

    abstract void wakingDisassoc(Regfi[] rfs);

    abstract void wakingAssociate(Regfi[] rfs);

    @Override
    public synchronized boolean isSleeping() {
        return vIsSleeping;
    }

    @Override
    public synchronized void wake() {
        if (vIsSleeping) {
            // This must be cleared before the notify calls below, or isSleeping() would send them
            // back to the stash instead of to the subclass.
            vIsSleeping = false;

            var fbInv = fFilesBrowser.getInventory();

            if (!vHadWokenEarlier) {
                if (!fbInv.isEmpty()) {
                    // Initial big association of the whole Inventory. This isn't a
                    // perfect place to check memory (estimated bytes per file).
                    MiscUtil.pressureMemory(fbInv.getCount() * 232);

                    notify(Elementor.EElemental.CREATED, fbInv.copyRfs());
                }

            } else {
                // Now re-play successive Files Browser Associatable dreams, i.e.
                // Regfi-s added to or removed from the Inventory, whilst this
                // Associatable was sleeping.

                while (!fSleepAlter.isEmpty()) {
                    // The loop ends only when fSleepAlter reports empty, so each alteration taken
                    // here must leave the stash.
                    var alt = fSleepAlter.getNextAlteration();
                    var rfs = alt.getElements();
                    switch (alt.getAlterationEnum()) {
                    case INSERT:
                        notify(Elementor.EElemental.CREATED, rfs);
                        break;
                    case DELETE:
                        notify(Elementor.EElemental.DELETED, rfs);
                        break;
                    case UPDATE:
                        notify(Elementor.EElemental.UPDATED, rfs);
                        break;
                    default:
                        break;
                    }
                }
            }

            // Now deal with file selections.

            List<Regfi> sel2selList = new ArrayList<>();
            List<Regfi> des2selList = new ArrayList<>();

            boolean invHasSel = fbInv.isSelection();

            // Perform a (selection) decollation.
            for (var sc : iterateSeriesControllers()) {
                // When the entire Inventory is deselected, then all visible
                // icons must also be deselected.
                if (!invHasSel && 0==sc.getSelectionCount())
                    continue;

                for (var ent : sc.iterate_Rf_Fc_Entries()) {
                    var rf = ent.getKey();
                    var fc = ent.getValue();

                    boolean isInvSel = fbInv.isSelected(rf);

                    // Each control whose state differs from the Inventory is queued to take the
                    // Inventory's state.
                    if (fc.isSelected() != isInvSel) {
                        (isInvSel ? sel2selList : des2selList).add(rf);
                    }
                }

                if (!sel2selList.isEmpty()) {
                    sc.select(true, RfUtil.createArray(sel2selList));
                    // The lists are reused across series, so they are cleared after each batch.
                    sel2selList.clear();
                }

                if (!des2selList.isEmpty()) {
                    sc.select(false, RfUtil.createArray(des2selList));
                    des2selList.clear();
                }
            }

            getComponent().setVisible(true);
            getFilesBrowser().getUi().setAssociatorTool(this);
        }

        vHadWokenEarlier = true;
    }

    @Override
    public synchronized void sleep() {
        if (!vIsSleeping) {
            vIsSleeping = true;
            getComponent().setVisible(false);
        }
    }

    private synchronized void dreamingDisassoc(Regfi[] rfs) {
        fSleepAlter.deletion(rfs);
    }

    private synchronized void dreamingAssociate(Regfi[] rfs) {
        fSleepAlter.insertion(rfs);
    }

    private synchronized void dreamingUpdate(Regfi[] rfs) {
        fSleepAlter.updated(rfs);
    }

    private void wakingUpdate(Regfi[] rfs) {
        // Do nothing.
    }

    @Override
    public void notify(Elementor.EElemental evt, Regfi[] rfs) {
        // Empty batches are dropped before any state check, so they are never stashed.
        if (0==rfs.length) {
            return;
        }

        if (isSleeping()) {
            synchronized (this) {
                // The sleeping branch returns while still asleep under the lock, so a stashed
                // event is never also delivered to the subclass.
                if (vIsSleeping && vHadWokenEarlier) {
                    // Sleeping events are stashed for replay on the next wake. Do
                    // nothing if the associator hasn't been awakened at least once,
                    // since the first wake associates the whole Inventory. Once an
                    // associator has awakened, it remains marked as "had awakened
                    // earlier", including during sleeps.

                    switch (evt) {
                    case CREATED:
                        dreamingAssociate(rfs);
                        break;
                    case DELETED:
                        dreamingDisassoc(rfs);
                        break;
                    case UPDATED:
                        dreamingUpdate(rfs);
                        break;
                    }
                }

                if (vIsSleeping) {
                    return;
                }
            }
        }

        switch (evt) {
        case CREATED:
            // The subclass receives a copy, so the caller's array is never reordered.
            wakingAssociate(rfs.clone());
            break;
        case DELETED:
            // We're going to sort the array, so give it a clone.
            wakingDisassoc(rfs.clone());
            break;
        case UPDATED:
            // Updates are a no-op while awake and are only recorded while asleep.
            wakingUpdate(rfs);
            break;
        }
    }

    @Override
    public synchronized void reset() {
        // Nothing happens if this has never woken or the browser is closing. Clearing
        // vHadWokenEarlier makes the next wake associate the whole Inventory again.
        if (vHadWokenEarlier && !getFilesBrowser().isClosing()) {
            fSleepAlter.clear();

            for (var sc : iterateSeriesControllers()) {
                sc.reset();
            }

            vHadWokenEarlier = false;
        }
    }

    @Override
    public synchronized void unleak() {
        // This drops any stashed alterations that have not been replayed.
        fSleepAlter.clear();
    }

}
