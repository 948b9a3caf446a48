/*
 * Runs queued tasks on threads, starting them only when pump is called. Each pump drops finished
 * threads, then starts at most one pending thread while fewer than four are running. Tasks are
 * wrapped so any throwable goes to the error reporter. pendingThreads also serves as the lock for
 * both lists.
 */
package app.render;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.RejectedExecutionException;

class ThreadPool {
	private final int maxThreads = 4;
	private final LinkedList<Thread> pendingThreads = new LinkedList<>();
	private ArrayList<Thread> runningThreads = new ArrayList<>();

	private void removeFinished() {
		synchronized (pendingThreads) {
			// Walks backward so removing by index does not skip entries.
			for (int i = runningThreads.size() - 1; i>=0; i--) {
				if (!runningThreads.get(i).isAlive()) {
					runningThreads.remove(i);
				}
			}
		}
	}


	private void startNext() {
		if (!pendingThreads.isEmpty() && runningThreads.size()<maxThreads) {
			Log.d("TMP", "_Interface. !allRunnables.isEmpty()");
			Thread thread = null;
			try {
				synchronized (pendingThreads) {
					thread = pendingThreads.getFirst();
				}
			} catch (NoSuchElementException e) {
				e.printStackTrace();
			}
			if (thread != null) {
				try {
					synchronized (pendingThreads) {
						// cancelAll may have cleared the queue since the thread was picked.
						if (pendingThreads.peekFirst() != thread) return;
						runningThreads.add(thread);
						thread.start();
						pendingThreads.removeFirst();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	Thread enqueue(final Runnable task) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					App.getMainActivity().getMyAnalitics().sendError(t);
				}
			}
		});
		synchronized (pendingThreads) {
			pendingThreads.add(thread);
		}
		// The returned thread has not started yet; a later pump starts it.
		return thread;
	}

	void cancelAll() {
		synchronized (pendingThreads) {
			try {
				pendingThreads.clear();
				for (int i = runningThreads.size()-1; i >= 0; i--) {
					// An interrupt only asks a thread to stop; each task has to check for it and
					// end itself.
					runningThreads.get(i).interrupt();
				}
			} catch (Throwable t) {
				App.getMainActivity().getMyAnalitics().sendError(t);
			}
		}
	}

	void pump() {
		removeFinished();
		startNext();
	}
}
