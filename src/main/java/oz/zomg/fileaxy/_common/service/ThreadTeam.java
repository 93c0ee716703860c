/*
 * Runs submitted Runnable work on a bounded, lazily grown set of worker threads that share one
 * blocking deque. offer first asks manageThreads for an idle worker. That call may also recycle a
 * slot whose thread has quit, or start a new thread while slots remain, before the work is queued.
 * Each worker takes from the head (FIFO) or tail (LIFO), runs the item and reports begin, end,
 * exceptions and idleness to the single listener. cancel and cancelAll reach both queued items and
 * items a worker is running, waiting until the worker lets go of them. killAll refuses later
 * offers, clears the deque, interrupts and joins every worker and empties the slots.
 */
package oz.zomg.fileaxy._common.service;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Util;

public class ThreadTeam implements Design.Service {
	private static final boolean _DEBUG = false;
	
	/** relative priority for all threads under team */
	public static enum EPriority {
		LOWER, NORMAL, HIGHER
	}
	
	/** all or no threads run as daemon */
	public static enum EDaemon {
		ALL, NONE
	}
	
	/** order work items are de-queued */
	public static enum EQueuedAs {
		FIFO, LIFO
	}
	
	private static enum EEmployment {
		WORKING, // busy
		IDLE,    // awaiting new work
		FIRED,   // interrupted
		QUIT;    // done, returned and will die
	}

	/**
	 * Shared by every team, so each worker thread name gets a process-wide unique suffix, e.g.
	 * "ThreadTeam ==> scan#7".
	 */
	private static final AtomicInteger
	_TEAM_COUNT_ATOM = new AtomicInteger(0);

	/**
	 * Used when no listener is given: exceptions are printed to standard error and all other
	 * notifications are ignored.
	 */
	private static final Listenable
	_DEFAULT_WORK_LISTENER = new Listenable() {
		public void notifyWorkException(Runnable work, Exception ex) {
			ex.printStackTrace();
		}

		public void notifyWorkBegin(Runnable work) {
		}

		public void notifyWorkEnd(Runnable work) {
		}

		public void notifyIdle() {
		}
	};

	/**
	 * Single queue shared by all workers of this team; offer always appends at the tail, while the
	 * end a worker reads from is chosen by fQueuedAs.
	 */
	private final BlockingDeque<Runnable>
	fBlockingDeq = new LinkedBlockingDeque<Runnable>();
	
	private final EQueuedAs
	fQueuedAs;
	
	/** application handler when work is starting, ending, etc*/
	private final Listenable
	fSoleListener;

	/** javanese for priority level, 5=NORMAL, 8=HIGHER, 1=LOWER */
	private final int
	fPriorityLevel;

	private final boolean
	fIsAllDaemon;

	private final String
	fTeamName;

	/** slots for all worklettes this team may allocate */
	private final Thread_Worklette[]
	fWorkThreads;

	/** current # of threads running/idle for this {@link ThreadTeam} */
	private final AtomicInteger
	fAllocatedThreadCountAtom = new AtomicInteger(0);

	/**
	 * Set only by killAll and never cleared in this class, so a killed team refuses all later
	 * offers.
	 */
	private volatile boolean
	vIsDone = false;

	/**
	 * ctor with daemon threads, 
	 * NORMAL priority and no (null) listener
	 * @see {@link #ThreadTeam(EDaemon, EPriority, EQueuedAs, String, int, Listenable)}
	 */
	public ThreadTeam(
		final EQueuedAs queuedAs,
		final String aTeamName,
		final int aMaxAllocation)
	{
		this(EDaemon.ALL, EPriority.NORMAL, queuedAs, aTeamName, aMaxAllocation, null);
	}

	/**
	 * ctor
	 * @param isDaemon	all or no threads run as daemon
	 * @param priority	use NORMAL when in doubt
	 * @param queuedAs	order work items are de-queued
	 * @param teamName	all worklettes are members of this team
	 * @param maxAllocation		maximum threads to allocate
	 * @param listener	handle worklette errors, etc (default handler if null)
	 */
	public ThreadTeam(
		final EDaemon isDaemon, final EPriority priority, final EQueuedAs queuedAs,
		final String teamName, final int maxAllocation, final Listenable listener)
	{
		super();

		fIsAllDaemon = isDaemon == EDaemon.ALL;
		fTeamName = Concat.toStr(getClass().getSimpleName(), " ==> ", teamName);
		fQueuedAs = queuedAs;
		// Slots are filled lazily by manageThreads; maxAllocation caps how many threads exist at
		// once, and with zero no thread is ever started for queued work.
		fWorkThreads = new Thread_Worklette[maxAllocation];

		fSoleListener = listener != null ? listener : _DEFAULT_WORK_LISTENER;

		int priorityLvl = Thread.NORM_PRIORITY;

		// NORMAL falls to default and keeps Thread.NORM_PRIORITY.
		switch (priority) {
		case HIGHER:
			priorityLvl = Thread.NORM_PRIORITY + 3;
			break;
		case LOWER:
			priorityLvl = Thread.NORM_PRIORITY - 4;
			break;
		default:
		}

		fPriorityLevel = priorityLvl;
	}

	private synchronized Thread_Worklette[]
	getAllocatedThreads() {
		// Copies the first count slots under the team lock so callers can iterate without racing
		// manageThreads or killAll.
		final int sz = fAllocatedThreadCountAtom.get();

		return Arrays.copyOf(fWorkThreads, sz);
	}
	
	/** reincarnate */
	private synchronized Thread_Worklette
	createWorklette(final int index) {
		final Thread_Worklette worklette = new Thread_Worklette();

		// For a recycled index this overwrites the old quit thread; the caller holds the lock and
		// has already counted the slot.
		fWorkThreads[index] = worklette;

		worklette.start();

		return worklette;
	}

	/** allocate/create idle thread or return one */
	private synchronized Thread_Worklette
	manageThreads() {
		final int sz = fAllocatedThreadCountAtom.get();

		// The first IDLE worker is returned and the first QUIT worker is replaced in place;
		// WORKING and FIRED workers are skipped. Example: max 2 with both WORKING leaves no slot,
		// so null is returned and the work waits in the deque.
		for (int index = 0; index < sz; ++index) {
			final Thread_Worklette worklette = fWorkThreads[index];

			switch (worklette.vEmployment) {
			case IDLE:
				return worklette;
			case QUIT:
				// recycle
				return createWorklette(index);
			default:
			}
		}

		if (sz < fWorkThreads.length) {
			// Counted before the thread starts so getAllocatedThreads includes the slot as soon as
			// the thread exists.
			fAllocatedThreadCountAtom.getAndIncrement();

			return createWorklette(sz);
		}

		return null;
	}

	public boolean offer(final Runnable work) {
		if (vIsDone) {
			return false;			
		} else {
			// The result is ignored; the call only gets a thread ready to take the work where a
			// slot allows.
			manageThreads();

			return fBlockingDeq.offer(work);
		}
	}

	public boolean isCurrentlyRunning(Class<? extends Runnable> clazz) {
		Thread_Worklette[] list = getAllocatedThreads();
		
		for (int i = 0, len = list.length; i < len; i++) {
			// Matches by runtime type, so a subclass of clazz also counts; idle workers give null,
			// which isInstance rejects.
			Runnable r = list[i].getCurrentlyRunning();
			
			if (clazz.isInstance(r)) {
				return true;
			}
		}
		
		return false;
	}
	
	/** interrupt/kill all worklettes */
	public void killAll() throws InterruptedException {
		// Set first so that every offer from here on is refused, including those made inside
		// clearDeq.
		vIsDone = true;
		
		clearDeq();
		
		// Pauses before interrupting so running work has a chance to finish.
		Util.sleep(5_000);

		Thread_Worklette[] allocations = getAllocatedThreads();
		
		for (int i = 0, len = allocations.length; i < len; i++) {
			allocations[i].interrupt();
		}
		
		// Holding the lock keeps offers from allocating or recycling a slot while each live worker
		// is interrupted again, cancelled if WORKING, joined and its slot nulled.
		synchronized (this) {
			final int sz = fAllocatedThreadCountAtom.get();

			for (int i = 0; i < sz; ++i) {
				final Thread_Worklette worklette = fWorkThreads[i];

				if (worklette != null && worklette.isAlive()) {
					worklette.interrupt();
					
					if (worklette.vEmployment == EEmployment.WORKING) {
						cancel(worklette.getCurrentlyRunning());
					}
					
					worklette.join();
				}

				fWorkThreads[i] = null;
			}

			// Resetting the count lets a later manageThreads start again from slot zero.
			fAllocatedThreadCountAtom.set(0);
		}		
	}

	private void clearDeq() {
		/*
		 * try to cleanly cancel anything running
		 */
		for (int i = 2 * fAllocatedThreadCountAtom.get(); i > 0; --i) {
			offer(()->{
				Util.sleep(250L);
			});
		}
		
		/*
		 * remove anything left in the deq
		 */
		for (Runnable r : fBlockingDeq) {
			if (r instanceof Cancel.Cancelable) {
				((Cancel.Cancelable) r).cancel();
			}
		}
		fBlockingDeq.clear();		
	}
	
	/**
	 * Unlike killAll it leaves vIsDone unset and the threads alive, so the team accepts new work
	 * afterwards; each worker busy at snapshot time is cancelled and waited for in turn.
	 */
	public void cancelAll() {
		clearDeq();
		
		Thread_Worklette[] list = getAllocatedThreads();

		for (int i = 0, len = list.length; i < len; i++) {
			Thread_Worklette tw = list[i];
			
			if (tw.vEmployment == EEmployment.WORKING) {
				try {
					tw.doCancel(tw.getCurrentlyRunning());
				} catch (InterruptedException e) {
				}
			}
		}		
	}
	
	public boolean cancel(Runnable r) throws InterruptedException {
		if (r == null) {
			return false;
		} else if (r instanceof Tasklette.Taskable && ((Tasklette.Taskable) r).isDone()) {
			return false;
		} else {
			if (r instanceof Cancel.Cancelable) {
				((Cancel.Cancelable) r).cancel();
			}
			
			// currently running?
			Thread_Worklette[] list = getAllocatedThreads();

			// doCancel matches only the worker running this same instance and blocks until it lets
			// go, so true means r was running and has now finished.
			for (int i = 0, len = list.length; i < len; i++) {
				Thread_Worklette tw = list[i];

				if (tw.doCancel(r)) {
					return true;
				}
			}

			// still pending?
			return fBlockingDeq.remove(r);
		}
	}
	
	public Runnable[]
	getRunners(final boolean pendingLifo) {
		// false gives the items workers are running now, skipping terminated and idle threads;
		// true gives a snapshot of pending items from head to tail.
		if (!pendingLifo) {
			return Stream.of(getAllocatedThreads())
				.filter(tw->tw.getState() != Thread.State.TERMINATED)
				.map(tw->tw.getCurrentlyRunning())
				.filter(Objects::nonNull)
				.toArray(sz->new Runnable[sz]);
		} else {
			return fBlockingDeq.toArray(CachedEmptyArray.get(Runnable.class));
		}
	}

	/** @return ID string with current-state/current-run, FIFO/LIFO-queue */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		for (Thread_Worklette tw : getAllocatedThreads()) {
			Runnable r = tw.getCurrentlyRunning();
			
			if (r != null) {
				Thread.State s = tw.getState();
				
				// The thread state is shown only when it is not RUNNABLE, e.g. "WAITING Currently
				// -> job".
				if (s != Thread.State.RUNNABLE) {
					sb.append(s).append(' ');
				}
				
				sb.append("Currently -> ").append(r).append('\n');
			}
		}

		final Object[] lifo = fBlockingDeq.toArray();

		if (lifo.length != 0) {
			sb.append("-- Pending ").append(fQueuedAs.name()).append(" --");

			for (Object job : lifo) {
				sb.append('\n').append(job);
			}
		}

		return sb.toString();
	}

	/** Work listeners receive status of threads handling work */
	public interface Listenable {
		void notifyWorkException(Runnable work, Exception ex);
		void notifyWorkBegin(Runnable work);
		void notifyWorkEnd(Runnable work);
		void notifyIdle();
	}
	
	/**
	 * worker thread that takes work from the team's deque and runs it
	 */
	private class Thread_Worklette extends Thread {
		/**
		 * Lets a reader of the current item see either the item still running or it already
		 * cleared with its done flag set, never the state between.
		 */
		private final Object
		fMonitor = new Object();
		
		private final AtomicReference<Runnable>
		fCurrentlyRunningAtom = new AtomicReference<Runnable>();

		private volatile EEmployment
		vEmployment = EEmployment.IDLE;
		
		private Thread_Worklette() {
			super(fTeamName + '#' + _TEAM_COUNT_ATOM.getAndIncrement());

			if (fPriorityLevel != Thread.NORM_PRIORITY) {
				setPriority(fPriorityLevel);
			}

			setDaemon(fIsAllDaemon);
		}
	
		private Runnable
		getCurrentlyRunning() {
			synchronized (fMonitor) {
				return fCurrentlyRunningAtom.get();				
			}
		}
		
		/**
		 * Compares by identity with this worker's current item; returns false for null or any
		 * other item, otherwise cancels it and waits.
		 */
		private boolean
		doCancel(Runnable aRunnable) throws InterruptedException {
			if (aRunnable == null) {
				return false;
			} else if (aRunnable == getCurrentlyRunning()) {
				if (aRunnable instanceof Cancel.Cancelable) {
					((Cancel.Cancelable) aRunnable).cancel();
				}
				
				return waitCancel(aRunnable);
			} else {
				return false;
			}	
		}
		
		/**
		 * Checks every 500 until the worker has moved off aRunnable or died, then returns true; it
		 * blocks for as long as the work keeps running.
		 */
		private boolean
		waitCancel(Runnable aRunnable) {
			assert aRunnable != null;
			
			while (aRunnable == getCurrentlyRunning() && isAlive()) {
				Util.sleep(500L);
			}
			
			return true;
		}
		
		@Override
		public void run() {
			try {
				// Runs until interrupted; a non-daemon worker keeps going after interruption while
				// the deque still holds work.
				while (!isInterrupted() || !isDaemon() && !fBlockingDeq.isEmpty()) {
					// After interruption the non-blocking poll is used, because a blocking take
					// would throw at once on the set interrupt flag; poll gives null on an empty
					// deque.
					final Runnable r = isInterrupted()
						? (fQueuedAs == EQueuedAs.LIFO ? fBlockingDeq.pollLast() : fBlockingDeq.pollFirst())
						: (fQueuedAs == EQueuedAs.LIFO ? fBlockingDeq.takeLast() : fBlockingDeq.takeFirst());
					
					if (r == null) {
						continue;
					}
					
					vEmployment = EEmployment.WORKING;
					fSoleListener.notifyWorkBegin(r);
					
					// A Cancelable item cancelled while queued is not run, but begin and end are
					// still reported to the listener.
					Cancel.Cancelable c = r instanceof Cancel.Cancelable ? (Cancel.Cancelable) r :null;
					
					if (c == null || !c.isCanceled()) {
						try {
							System.currentTimeMillis();
							
							fCurrentlyRunningAtom.set(r);
							
							try {
								r.run();
							} catch (Exception ex) {
								// Exceptions from the work go to the listener and the worker moves
								// on to the next item.
								fSoleListener.notifyWorkException(r, ex);
							}
	
							// Clearing the item and marking it done under fMonitor means cancel
							// never finds a done item still marked as running.
							synchronized (fMonitor) {
								fCurrentlyRunningAtom.set(null);

								if (r instanceof Tasklette.Taskable) {
									((Tasklette.Taskable) r).setDone();
								}
							}
						} finally {
							fCurrentlyRunningAtom.set(null);
						}
					}
					
					fSoleListener.notifyWorkEnd(r);
					vEmployment = EEmployment.IDLE;
	
					// Idle is reported each time an item finishes with nothing queued, not once
					// per thread.
					if (fBlockingDeq.isEmpty()) {
						fSoleListener.notifyIdle();
					}
				}
				
			} catch (InterruptedException ex) {
				// Thrown by take when the worker is interrupted while waiting, e.g. by killAll.
				vEmployment = EEmployment.FIRED;
			} catch (Exception ex) {
				// Reached when an exception escapes the loop, e.g. from a listener call; the
				// thread then exits.
				final Runnable job = getCurrentlyRunning();
				
				fSoleListener.notifyWorkException(job, ex);
			} finally {
				fCurrentlyRunningAtom.set(null);

				// A worker that ends without interruption is marked QUIT so manageThreads can
				// start a replacement in its slot.
				if (vEmployment != EEmployment.FIRED) {
					vEmployment = isInterrupted() ? EEmployment.FIRED : EEmployment.QUIT;
				}
			}
		}
	}
}
