// Stand-in for Bukkit's scheduler: tasks wait for ticks, and each tick runs the ones due, in the
// order they were scheduled. Async tasks run on the ticking thread too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static class Task {
        final int id;
        final Runnable runnable;
        final long period;
        long due;

        Task(int id, Runnable runnable, long due, long period) {
            this.id = id;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private long currentTick;
    private int lastId;

    private int schedule(Runnable runnable, long delay, long period) {
        tasks.add(new Task(++lastId, runnable, currentTick + Math.max(delay, 0), period));
        return lastId;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }

    /** One tick passes: every task due by now runs once; repeating ones are due again a period later. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<Task>();
        for (Task task : tasks) {
            if (task.due <= currentTick) {
                due.add(task);
            }
        }
        due.sort((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
        for (Task task : due) {
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Minecraft").log(Level.WARNING, "Task " + task.id + " failed", e);
            }
        }
    }
}
