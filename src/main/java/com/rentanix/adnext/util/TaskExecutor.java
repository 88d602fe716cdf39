package com.rentanix.adnext.util;

import java.util.ArrayList;

/**
 * Description : 태스크 실행용 Executor
 */
public final class TaskExecutor {
	/**
	 * Package-visible because finished tasks remove themselves here and then call startNext, both
	 * while holding this executor's lock, as execute and startNext do. Without that, slots are never
	 * freed.
	 */
	ArrayList<Runnable> runningTasks;
	private ArrayList<Runnable> pendingTasks;
	private static TaskExecutor instance = null;
	public static synchronized TaskExecutor getInstance(){
		if(instance == null)
			instance = new TaskExecutor();
		return instance;
	}
	
	public TaskExecutor(){
		runningTasks = new ArrayList<Runnable>();
		pendingTasks = new ArrayList<Runnable>();
	}
	
	public final synchronized void execute(Runnable runnable){
		pendingTasks.add(runnable);
		// At most 5 tasks run at once. Extra tasks wait in pendingTasks until a running one calls
		// startNext.
		if(runningTasks.size() < 5)
			startNext();
	}
	
    final synchronized void startNext() {
    	Runnable r = null;
    	synchronized (pendingTasks) {
    		try{
	            if (!pendingTasks.isEmpty()) {
	            	// FIFO: the oldest pending task starts first. A null entry is dropped without
	            	// taking a slot.
	            	r = pendingTasks.get(0);
	            	pendingTasks.remove(0);
	            	
	            	if(r != null){
		            	runningTasks.add(r);
		            	Thread thread = new Thread(r);
		            	thread.start();
	            	}
	            }
    		}catch(OutOfMemoryError e){
    			runningTasks.remove(r);
    		}catch(Exception e){
    		}
        }
    }
}
