/*
 * Runs background tasks on one process-wide fixed pool of five threads and keeps a Future for
 * each. Each Future is keyed by the random UUID string that addTask returns, so removeTask can
 * later cancel that task. After stop, the executor accepts no new tasks.
 */
package com.obtatec.appupgrade.apk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolManager {
	private static final int THREADPOOL_SIZE = 5;
	private ExecutorService mExecutorService = null;
	private List<Map<String, Future<?>>> mTaskList = new ArrayList<Map<String, Future<?>>>();

	/**
	 * use singleton pattern
	 */
	private static class ThreadPoolHolder {
		/**
		 * The holder class is initialised on the first getInstance call, so creation is lazy and
		 * made thread-safe by class-loading rules.
		 */
		final static ThreadPoolManager INSTANCE = new ThreadPoolManager();
	}

	public static ThreadPoolManager getInstance() {
		return ThreadPoolHolder.INSTANCE;
	}

	private ThreadPoolManager() {
		// build thread pool here
		mExecutorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
	}

	/**
	 * Submission and list insertion happen under the list lock, so each Future is recorded
	 * together with its id.
	 */
	public String addTask(Runnable task) {
		String taskId = UUID.randomUUID().toString();
		Map<String, Future<?>> map = new HashMap<String, Future<?>>();
		// add task to thread pool here
		synchronized (mTaskList) {
			Future<?> future = mExecutorService.submit(task);
			map.put(taskId, future);
			mTaskList.add(map);
		}
		return taskId;
	}

	/**
	 * Cancels the first matching task, interrupting it if it is running, and removes its entry;
	 * returns false for an unknown id.
	 */
	public boolean removeTask(String taskId) {
		boolean isSuccess = false;
		synchronized (mTaskList) {
			Iterator<Map<String, Future<?>>> it = mTaskList.iterator();
			Map<String, Future<?>> map = null;
			while (it.hasNext()) {
				map = it.next();
				if (map.containsKey(taskId)) {
					// remove task here
					map.get(taskId).cancel(true);
					isSuccess = mTaskList.remove(map);
					break;
				}
			}
		}
		return isSuccess;
	}
	
	/**
	 * Tasks already submitted still run; shutdown only refuses new ones.
	 */
	public void stop() {
		mExecutorService.shutdown();
	}
	
	public boolean isStop() {
		return mExecutorService.isShutdown();
	}
}
