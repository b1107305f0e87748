/*
 * Runs posted tasks one at a time on a single background thread that the constructor starts and
 * that loops for the object's life. post adds a task to the back of the shared deque, or to the
 * front when highPriority is set, and wakes the thread. Example: posting A, then B and C both high
 * priority while the worker is busy runs C, B, A.
 */
package com.jalnetra.wearlibrary.phone.util;

import java.util.ArrayDeque;

public class ExecutionQueue
{
    private ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public ExecutionQueue()
    {
        this("ExecutionQueue");
    }

    public ExecutionQueue(final String threadName)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    Runnable runnable;

                    synchronized (queue)
                    {
                        if (queue.isEmpty())
                        {
                            try
                            {
                                // The timed wait also covers a missed wakeup; if the poll then
                                // finds nothing, the loop simply waits again.
                                queue.wait(1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }

                        runnable = queue.poll();
                    }

                    // Runs outside the lock, so a task can post more work without blocking.
                    if (runnable != null)
                        runnable.run();
                }
            }
        }, threadName);
        thread.start();
    }

    public void post(Runnable runnable)
    {
        post(runnable, false);
    }

    public void post(Runnable runnable, boolean highPriority)
    {
        synchronized (queue)
        {
            if (highPriority)
                queue.addFirst(runnable);
            else
                queue.add(runnable);
            queue.notifyAll();
        }
    }

}
