/*
 * Runs queued Runnables on a fixed number of daemon worker threads started in the constructor. The
 * task list is both the queue and the lock that workers wait on. execute appends a task and wakes
 * one worker; a worker takes the first task, runs it outside the lock and keeps it in a volatile
 * slot while running. shutdown sets the flag, drains the queue, wakes every worker and waits
 * within one shared deadline, then returns the drained tasks plus any still running.
 */
package com.velreren.houdask.manager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 固定数量的工作线程，按顺序执行队列中的任务。
 */
public class ThreadPool {

	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private final Worker[] mWorkers;
	private volatile boolean mShutdown;

	public ThreadPool(int max) {
		mWorkers = new Worker[max];
		for (int i = 0; i < max; i++) {
			mWorkers[i] = new Worker();
			mWorkers[i].start();
		}
	}

	public void execute(Runnable task) {
		synchronized (mTasks) {
			mTasks.add(task);
			// Wakes one worker only, since one task needs only one thread.
			mTasks.notify();
		}
	}

	/**
	 * 关闭线程池：丢弃排队的任务，等待执行中的任务至多 waitingMillis 毫秒。
	 * @return 没有执行完的任务
	 */
	public List<Runnable> shutdown(int waitingMillis) {
		List<Runnable> dropped;
		synchronized (mTasks) {
			mShutdown = true;
			dropped = new ArrayList<Runnable>(mTasks);
			mTasks.clear();
			mTasks.notifyAll();
		}
		// All workers share one deadline. With 1000 ms, if the first join takes 700 ms the rest
		// share the remaining 300 ms. Once the deadline passes each join still waits at least 1
		// ms, because join(0) would wait forever.
		long end = System.currentTimeMillis() + waitingMillis;
		for (Worker worker : mWorkers) {
			try {
				worker.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
			// A task still in a worker's slot after the wait has not finished and is reported,
			// though its thread may go on running it.
			Runnable task = worker.mTask;
			if (task != null) {
				dropped.add(task);
			}
		}
		return dropped;
	}

	public Object[] getTasks() {
		synchronized (mTasks) {
			return mTasks.toArray();
		}
	}

	public void remove(Runnable task) {
		synchronized (mTasks) {
			mTasks.remove(task);
		}
	}

	public void removeAll(List<Runnable> tasks) {
		synchronized (mTasks) {
			mTasks.removeAll(tasks);
		}
	}

	public int getThreadCount() {
		return mWorkers.length;
	}

	public Runnable getExecutingTask(int slot) {
		return mWorkers[slot].mTask;
	}

	public boolean isShutdown() {
		return mShutdown;
	}

	public boolean isTaskRunning() {
		for (Worker worker : mWorkers) {
			if (worker.mTask != null) {
				return true;
			}
		}
		return false;
	}

	private class Worker extends Thread {
		volatile Runnable mTask;

		Worker() {
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				synchronized (mTasks) {
					// Re-checks the condition after every wake, since a woken worker may find the
					// queue already emptied by another.
					while (mTasks.isEmpty() && !mShutdown) {
						try {
							mTasks.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					// After shutdown a worker takes no more tasks, so anything queued after the
					// drain never runs.
					if (mShutdown) {
						return;
					}
					mTask = mTasks.removeFirst();
				}
				try {
					mTask.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					// Cleared in finally so that isTaskRunning and shutdown stop seeing a task
					// once it has ended, even by exception.
					mTask = null;
				}
			}
		}
	}
}
