/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** Tasks run on pool threads with the caller's request context; awaitAll is the host's wait for them. */
public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-pool");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> TASKS = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        TASKS.add(POOL.submit(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[ERROR] " + name + " " + e);
            }
        }));
    }

    public static void awaitAll() throws Exception {
        List<Future<?>> tasks;
        synchronized (ThreadPools.class) {
            tasks = new ArrayList<>(TASKS);
            TASKS.clear();
        }
        for (Future<?> f : tasks) {
            f.get();
        }
    }
}
