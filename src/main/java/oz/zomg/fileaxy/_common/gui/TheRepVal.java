/*
 * Batches repaint and relayout requests from any thread into two concurrent queues, each drained
 * by a one-shot Swing timer on the event dispatch thread. The first request while a timer is idle
 * starts that timer, so requests arriving within the next 750 ms (repaint) or 1250 ms (validate)
 * share one drain. The validate path invalidates each queued component, gathers the containers to
 * revalidate and validates them in a later event.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.service.TheQuitter;

/**
 * Re-paint/periodic-validate posterior. Collects repaint and validate requests
 * and runs them after a short delay, skipping consecutive repeats.
 */
public class TheRepVal implements Design.Service,Design.Singleton {
    private final static boolean _DEBUG = false;     // { debugging }

    private final static int
            _REPAINT_WAIT_MILLISEC = 750,
            _RELAYOUT_WAIT_MILLISEC = 1250;

    private final static TheRepVal INSTANCE = new TheRepVal();


    private final Queue<Component>  fRepaintQueue = new ConcurrentLinkedQueue<>(),
                                    fInvalidateQueue = new ConcurrentLinkedQueue<>();

    private final Timer fRepaintTimer = new Timer(_REPAINT_WAIT_MILLISEC, this::doRepaint);

    private void doRepaint(ActionEvent e) {
        Component last = null;
        // Only adjacent duplicates are dropped: a queue of A, A, B, A repaints A, B, A.
        while (!fRepaintQueue.isEmpty()) {
            Component crnt = fRepaintQueue.remove();
            if (crnt != last) { // skip consecutive repeats of the same component
                crnt.repaint();
                last = crnt;
            }
        }

        fRepaintTimer.stop();
    }


    private final Timer fInvalidateTimer = new Timer(_RELAYOUT_WAIT_MILLISEC, this::doInvalidate);

    private void doInvalidate(ActionEvent e) {
        if (!fInvalidateQueue.isEmpty()) {
            // After quit the queue is left as it is and nothing is laid out.
            if (TheQuitter.hasQuit()) {
                // fall-through, merciless
            } else {
                // A set, so each container is validated once however many of its children were
                // queued.
                Set<Container> postQuest = new HashSet<>();
                while (!fInvalidateQueue.isEmpty()) {
                    Component comp = fInvalidateQueue.remove();
                    comp.invalidate();
                    if (comp instanceof Container) {
                        postQuest.add(   (Container)comp   );

                    } else {
                        // For a non-container, the parent is invalidated and the grandparent is
                        // revalidated when present; a parent with no parent of its own is
                        // revalidated itself, and a component with no parent is only invalidated.
                        Container parent = comp.getParent();
                        if (parent != null) {
                            Container gpa = parent.getParent();
                            if (gpa != null) {
                                parent.invalidate(); // now that, logically, the operative children are invalid then the parent is invalid
                                postQuest.add(gpa); // walk up the Container tree

                            } else {
                                postQuest.add(parent);
                            }
                        }
                    }
                }

                // validate the collected containers later on the event dispatch thread
                SwingUtilities.invokeLater(() -> {
                    for (Container chain : postQuest) {
                        chain.validate();
                    }
                });
            }
        }

        fInvalidateTimer.stop();
    }


    private TheRepVal() {
        // One-shot timers fire once per burst; after they stop, the next request starts them
        // again.
        fRepaintTimer.setRepeats(false);
        fRepaintTimer.stop();

        fInvalidateTimer.setRepeats(false);
        fInvalidateTimer.stop();
    }

    public static void repaint(Component comp) {
        if (comp == null) {
            return;
        }
        INSTANCE.fRepaintQueue.add(comp);
        // If the timer is already waiting, the component joins the pending batch and the delay is
        // not restarted.
        if (!INSTANCE.fRepaintTimer.isRunning()) {
            INSTANCE.fRepaintTimer.start();
        }
    }

    public static void validate(Component comp) {
        if (comp == null) {
            return;
        }
        INSTANCE.fInvalidateQueue.add(comp);
        if (!INSTANCE.fInvalidateTimer.isRunning()) {
            // Same batching as repaint, with the longer relayout delay.
            INSTANCE.fInvalidateTimer.start();
        }
    }
}
