package oz.zomg.fileaxy.browser.associator;

/**
 * Something that sleeps while its tab is hidden and wakes when its tab is shown.
 */
public interface SleepWakeable {

    /**
     * Held by a tab's component so the tab strip can reach the SleepWakeable behind it.
     */
    interface SleepWakeProvidable {

        SleepWakeable provideSleepWakeable();
    }

    boolean isSleeping();

    void sleep();

    void wake();
}
