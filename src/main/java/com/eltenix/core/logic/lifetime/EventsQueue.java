/*
 * Defers work until SDKClient reports it is initialized. addTask runs a task at once after
 * initialization and queues it before; runQueue later replays the queued tasks in the order they
 * were added.
 */
package com.eltenix.core.logic.lifetime;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class EventsQueue {

    private ArrayList<Runnable> tasks = new ArrayList<>();

    public void runQueue() {
        CoreLog.d("ElteNix", "Run deferred events");
        Iterator<Runnable> deferredTasks = tasks.iterator();
        while (deferredTasks.hasNext()) {
            deferredTasks.next().run();
            // Each task is removed only after it runs, so if one throws, it and every task after
            // it stay queued.
            deferredTasks.remove();
        }
    }

    public void addTask(Runnable task) {
        if (task == null)
            return;

        if (SDKClient.getInstance().isInitialized()) {
            task.run();
        } else
            tasks.add(task);
    }
}
