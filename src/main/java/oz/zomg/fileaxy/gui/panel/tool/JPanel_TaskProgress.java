/*
 * Shows a running task's name, a progress bar and a strip of cancel controls, revealed only after
 * a delay, so a task that ends within it is never shown. progressBegin and progressEnd run on the
 * event thread and bracket each task. Begin makes the bar indeterminate, adds any cancel component
 * and restarts a one-shot reveal timer. End either drops one cancel entry or hides and resets
 * everything. setProgress may be called from any thread, throttles updates and reposts off-thread
 * calls, which is why the epoch and queued fields are volatile.
 */
package oz.zomg.fileaxy.gui.panel.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.task.ABrowserCancelTask;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Tasklet running progress event callback UI.
 */
public class JPanel_TaskProgress extends JPanel_ implements ActionListener {

    private static final boolean _IS_TASK_POPPER = false;
    private static final boolean _IS_ONLY_SINGLE_CANCEL_BUTON = false;
    private static final boolean _IS_DYNAMIC_PROGRESS_TIP = true;
    /**
     * Minimum spacing between bar updates; values arriving in between are dropped unless they are
     * a start or end value.
     */
    private static final int _PROGRESS_UPDATE_MILLISEC = 100;
    private static final int _PROGRESS_DECLOAK_MILLISEC = 750;

    private final JLabel jLabel_taskName = new JLabel() {
        @Override public String getToolTipText(final MouseEvent event) {
            return _getTipText();
        }
    };

    /**
     * Estimates time left: with value 25 of 100 after 10,000 ms, the fraction is 0.25, the
     * projected total 40,000 ms and the remainder 30,000 ms, which is passed negated to
     * humanizeAge. When the bar is indeterminate or the value or maximum is zero, which would
     * divide by zero, it falls back to the fixed tip.
     */
    private final JProgressBar jProgress = new JProgressBar() {
        @Override public String getToolTipText(final MouseEvent event) {
            final int valu = getValue();
            final int maxm = getMaximum();
            if (!isIndeterminate() && valu != 0 && maxm != 0) {
                final double now = ((double) valu / maxm);
                final long elapse = System.currentTimeMillis() - vStartedProgressEpoch;
                final long future = (long) (elapse / now);
                return TimeUtil.humanizeAge(- (future - elapse));
            } else {
                return super.getToolTipText(event);
            }
        }
    };

    private final AbstractButton ab_TaskPopper = null;

    private final JPanel_ jPanel_Cancel = JPanelFactory.createLineBoxedJPanel();

    /**
     * One-shot reveal timer; the constructor argument already registers this panel as its
     * listener.
     */
    private final Timer fStandoffTimer = new Timer(_PROGRESS_DECLOAK_MILLISEC, this);

    private volatile long vStartedProgressEpoch = 0;
    private volatile long vNextProgressEpoch = 0;
    /**
     * True while a setProgress call waits on the event queue, so further off-thread mid-task
     * updates are skipped until it runs.
     */
    private volatile boolean vIsQueued = false;

    JPanel_TaskProgress() {
        super(null);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        {
            fStandoffTimer.setRepeats(false);
            fStandoffTimer.setCoalesce(false);
        }
        {
            // A non-null tip registers both components with Swing's tooltip manager, which is what
            // makes the overridden getToolTipText methods get consulted.
            jLabel_taskName.setToolTipText("...");
            jProgress.setToolTipText("...");
            jProgress.setMinimum(0);
            add(jLabel_taskName)
                    .add(GuiFactory.createGap()).add(jProgress)
                    .add(jPanel_Cancel);
        }
    }

    @Deprecated
    private JMenu_ createCancelTaskMenu(final MouseEvent evt) {
        return null;
    }

    public synchronized void progressBegin(final Tasklette.Taskable taskable) {
        assert SwingUtilities.isEventDispatchThread();
        vStartedProgressEpoch = System.currentTimeMillis();
        vIsQueued = false;
        final String taskTipTime = Concat.toStr("Started ", TimeUtil.humanizeDateTime(vStartedProgressEpoch));
        final String taskName = taskable.toString();
        jLabel_taskName.setText(taskName);
        jProgress.setToolTipText(taskTipTime);
        jProgress.setIndeterminate(true);
        if (taskable instanceof ABrowserCancelTask) {
            final ABrowserCancelTask cancelable = (ABrowserCancelTask) taskable;
            addCancelComponent(cancelable.getCancelComponent());
        }
        fStandoffTimer.restart();
    }

    public synchronized void progressEnd(final Tasklette.Taskable taskable) {
        assert SwingUtilities.isEventDispatchThread();
        vIsQueued = false;
        final int cancelCount = jPanel_Cancel.getComponentCount();
        // With two or more cancel entries, only this task's entry is removed and the label falls
        // back to a neighbouring one. For example, with three entries, ending index 0 shows index
        // 2 and ending index 2 shows index 1. If the task owns no entry, nothing changes.
        if (cancelCount >= 2) {
            for (int i = 0; i < cancelCount; i++) {
                if (getCancelTask(i) == taskable) {
                    // Pop back to previous cancel-task
                    int restoreIndex = (i != 0) ? i-1 : cancelCount-1;
                    final Tasklette.Taskable remain = getCancelTask(restoreIndex);
                    jLabel_taskName.setText(remain.toString());
                    jProgress.setIndeterminate(true);
                    // Unshow just-finished cancel-task
                    jPanel_Cancel.remove(i);
                    TheRepVal.validate(jPanel_Cancel);
                    break;
                }
            }
        } else {
            // Stopping the timer first keeps a task that ends within the delay from being revealed
            // afterwards; the 1-of-1 call counts as an end value, so it bypasses the throttle and
            // turns off the painted count.
            fStandoffTimer.stop();
            setVisible(false);
            setProgress(taskable, 1, 1);
            jPanel_Cancel.removeAll();
            jLabel_taskName.setText(null);
            jProgress.setToolTipText("...");
            TheRepVal.validate(this);
        }
    }

    private Tasklette.Taskable getCancelTask(final int i) {
        final Component comp = jPanel_Cancel.getComponent(i);
        return (comp instanceof JComponent) ?
                GuiUtil.getDuckType((JComponent)comp, Tasklette.Taskable.class) : null;
    }

    private void XXX_setProgress(final Tasklette.Taskable taskable, final int value, final int max) {
    }

    @Deprecated
    public void setProgress(final Tasklette.Taskable taskable, final int value, final int max) {
        final long epoch = System.currentTimeMillis();
        // An end value also counts as a boundary, so first and last updates always pass the
        // throttle and, off the event thread, are always posted.
        final boolean isEnd = (value == max);
        final boolean isBeg = (isEnd || (value == 0));
        if (isBeg || epoch >= vNextProgressEpoch) {
            if (SwingUtilities.isEventDispatchThread()) {
                if (jProgress.isIndeterminate()) {
                    jProgress.setIndeterminate(false);
                }
                jProgress.setMaximum(max);
                jProgress.setValue(value);
                // The painted text is the count left; for example, value 40 of 100 shows 60. The
                // text is hidden once value reaches max.
                final String elapse = String.valueOf(max - value);
                jProgress.setString(elapse);
                jProgress.setStringPainted(!isEnd);
                if (!isEnd) {
                    // While the reveal timer is still running, the panel stays hidden and the
                    // timer shows it; otherwise a mid-task update shows it at once.
                    if (!isVisible() && !fStandoffTimer.isRunning()) {
                        setVisible(true);
                        TheRepVal.validate(this);
                    }
                }
                vNextProgressEpoch = epoch + _PROGRESS_UPDATE_MILLISEC;
                vIsQueued = false;
            } else if (isBeg || !vIsQueued) {
                vIsQueued = true;
                SwingUtilities.invokeLater(() -> setProgress(taskable, value, max));
            }
        }
    }

    private void addCancelComponent(final Component component) {
        jPanel_Cancel.add(component);
        // The first entry is laid out when the panel is validated on becoming visible; later
        // entries, or any entry added while already visible, need validation here.
        if (jPanel_Cancel.getComponentCount() > 1 || isVisible()) {
            TheRepVal.validate(jPanel_Cancel);
        }
    }

    @Override public void addNotify() {
        super.addNotify();
        // Removing before adding keeps exactly one registration, because the constructor or an
        // earlier addNotify has already added this listener.
        fStandoffTimer.removeActionListener(this);
        fStandoffTimer.addActionListener(this);
    }

    @Override public void removeNotify() {
        // Detached and stopped so a pending reveal cannot fire after the panel leaves the
        // hierarchy.
        fStandoffTimer.removeActionListener(this);
        fStandoffTimer.stop();
        super.removeNotify();
    }

    @Override public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == fStandoffTimer) {
            if (!isVisible()) {
                setVisible(true);
                TheRepVal.validate(this);
            }
        }
    }

    private static String _getTipText() {
        final StringBuilder tipbuf = new StringBuilder("<HTML>");
        final String[] lins = DelimitUtil.fastSplits(TheWorker.INSTANCE.toString(), '\n');
        for (int i = 0; i < lins.length; i++) {
            tipbuf.append(lins[i]).append("<BR>");
            // At most 32 entries are appended; after the 32nd, the TRUNCATED marker follows and
            // the loop stops.
            if (i > 30) {
                tipbuf.append("TRUNCATED...").append("<BR>");
                break;
            }
        }
        return tipbuf.toString();
    }
}
