/*
 * Groups task building blocks: Taskable adds completion tracking to Runnable, ATask keeps a name
 * plus creation and completion times, and ACancelTask adds a cancel flag through
 * Cancel.Cancelable. Writable is an empty marker interface.
 */
package oz.zomg.fileaxy._common.service;

import oz.zomg.fileaxy._common.Design;

public class      Tasklette
    implements Design.NameSpace
{
    private Tasklette() {}


    public interface Writable
        {}


    public interface Taskable
        extends Runnable
    {
        void setDone();
        boolean isDone();
        String toString();
    }


    public abstract static class ATask
        implements Taskable
    {
        public ATask( String name ) {
            assert name!=null;
            fName = name;
            }

        private final String fName;
        /**
         * Fixed at construction, so total time runs from creating the task, not from when run
         * starts.
         */
        private final long fCreatedEpochMillisec = System.currentTimeMillis();
        private volatile boolean vIsDone = false;
        private volatile long vCompletedEpochMillisec = 0;
        @Deprecated private volatile Exception vException = null;

        /**
         * The time is written before the flag; both are volatile, so a thread that sees isDone()
         * true also sees the completion time.
         */
        public void setDone() {
            vCompletedEpochMillisec = System.currentTimeMillis();
            vIsDone = true;
            }

        public boolean isDone() { return vIsDone; }

        @Override public String toString() { return fName; }

        /**
         * Gives -1 until done; a task created at 1000 and done at 1250 gives 250, and a second
         * setDone moves the end time later.
         */
        private long totalTime() {
            if( !isDone() ) { return -1; }
            return vCompletedEpochMillisec - fCreatedEpochMillisec;
            }
        }


    public abstract static class ACancelTask
        extends ATask
        implements Cancel.Cancelable
    {
        public ACancelTask( String name ) { super(name); }
        /**
         * Only sets the flag; stopping work depends on run checking isCanceled().
         */
        @Override public void cancel() { vIsCanceled = true; }
        @Override public boolean isCanceled() { return vIsCanceled; }
        private volatile boolean vIsCanceled = false;
        }
    }
