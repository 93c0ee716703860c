package oz.zomg.fileaxy._common.gui.impl;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * JLabel that drives listeners at a periodic rate for as long as the JLabel remains part of
 * its component hierarchy parent Container.
 */
public abstract class AJLabel_Periodic
        extends JLabel
        implements ActionListener
{
    private final int fUpdateMillisec;
    private final Timer fTimer;


    /**
     * @param setUpdateEveryMillisec is an approximation of interval between updates;
     *  the actual updates may be slightly more frequent or slightly less frequent but the
     *  average interval of updates will tend to track <i>setUpdateEveryMillisec</i>
     */
    public AJLabel_Periodic(final int setUpdateEveryMillisec) {
        super("...");   // placeholder text until the first update

        // Have some minimum latency for dialog updates
        fUpdateMillisec = Math.max(1_000, setUpdateEveryMillisec);

        // The clamped interval is used, so a request of 250 ms becomes 1000 ms.
        fTimer = new Timer(fUpdateMillisec, this);
        // Coalescing merges queued ticks, so a slow update does not trigger a burst of catch-up
        // calls.
        fTimer.setCoalesce(true);
        fTimer.setRepeats(true);
    }

    public int getUpdateEveryMillisec() {
        return fUpdateMillisec;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Ticks start only once the label is added to a hierarchy.
        fTimer.removeActionListener(this); // keep a single registration
        fTimer.addActionListener(this);
        fTimer.start();
    }

    @Override
    public void removeNotify() {
        // After this, the timer no longer calls this label until a later addNotify registers it again.
        fTimer.removeActionListener(this); // weakly suspenders-and-belt
        fTimer.stop();
        super.removeNotify();
    }
}
