/*
 * Schedules numbered tasks whose due dates persist in a private SharedPreferences file named after
 * the caller's class plus ".cron", under keys "tsk<id>", with optional run counters under
 * "cnt<id>". addTask loads or creates each due date and keeps a Task in memory; actionWaitingTask
 * offers the earliest matching due task to the caller's Callback and, once it is accepted, either
 * suppresses it or stores its next due date and remaining count. A FutureTasks built as active
 * ticks through a Handler once a minute, but only after both start and resume have been called.
 * Suppression stores Long.MAX_VALUE, which addTask reads as never schedule again.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class FutureTasks implements Handler.Callback {
    private static final String LOG_TAG = "FutureTask";
    private static final int TICKER = 0x1;
    private static final long MIN_INTER_TASK_GAP = 5 * 60 * 1000L;
    private static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    private static final long TICKER_PERIOD = MINUTE;
    /**
     * Due values below this two-year span (63,072,000,000 ms) are offsets from now; larger values
     * are taken as absolute epoch milliseconds.
     */
    private static final long ABSOLUTE_LIMIT = 2 * 365 * 24 * 60 * 60 * SECOND;
    /**
     * Negative repeat codes; a repeat of zero or more is a period in milliseconds that
     * updateDueDate adds to the run time.
     */
    public static final long ONE_TIME = -1, YEARLY = -2, MONTHLY = -3, WEEKLY = -4;
    private Callback callback;
    private Handler handler = null;
    private final ArrayList<Task> tasks = new ArrayList<Task>();
    private boolean started = false;
    private boolean resumed = false;
    private SharedPreferences taskPrefs;
    // Convenient time periods
    public static final long NOW = 0L;
    public static final long HOUR = 60 * MINUTE;
    public static final long TOMORROW = 18 * HOUR;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;

    enum Frequency {DAILY, HOURLY, ONE_TIME, SPECIFIED}

    /**
     * caller must implement Callback, or the cast throws ClassCastException. Without active no
     * Handler exists, so start and resume never tick, and tasks run only through direct
     * actionWaitingTask calls.
     */
    public FutureTasks(Activity context, Object caller, boolean active) {
        this.callback = (Callback) caller;
        if (active) {
            this.handler = new Handler(this);
        }
        // Create/open the preference file for caller's next task run date
        String prefFilename = caller.getClass().getSimpleName() + ".cron";
        this.taskPrefs = context.getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
    }

    /**
     * Drops every queued message, the callback and the preferences; addTask and suppressTask read
     * taskPrefs, so they cannot be used afterwards.
     */
    public void destroy() {
        tasks.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        callback = null;
        taskPrefs = null;
    }

    /**
     * A stored due date always takes precedence over the given one, so relaunching does not push a
     * pending task back. For a new task, due = HOUR (3,600,000) gives now plus one hour. repeat
     * and category live only in memory, so each launch must add the task again.
     */
    public void addTask(int id, long due, long repeat, int category) {
        long nextDue;
        String name = Task.getName(id);
        // If the task doesn't exist, it has yet to be scheduled
        if (taskPrefs.contains(name)) {
            // A task already scheduled exists - use its due date
            nextDue = taskPrefs.getLong(name, 0L);
        } else {
            // If the given due date is relative - add to now
            if (due < ABSOLUTE_LIMIT) {
                nextDue = due + System.currentTimeMillis();
            } else {
                nextDue = due;
            }
            // Store task in the preferences file, for later retrieval
            taskPrefs.edit().putLong(name, nextDue).apply();
        }
        // Only schedule tasks that have not been suppressed
        if (nextDue < Long.MAX_VALUE) {
            tasks.add(new Task(id, nextDue, repeat, category));
        }
    }

    public void addTask(int id, long due, long repeat) {
        addTask(id, due, repeat, -1);
    }

    /**
     * Call after addTask, because it only acts on a task already in the list; the counter is
     * written only when absent, so later launches keep the remaining count instead of resetting
     * it.
     */
    public void setMaxRuns(int taskId, int maxRuns) {
        Task task = findTaskById(taskId);
        if (task != null) {
            String name = task.getCounterName();
            if (!taskPrefs.contains(name)) {
                taskPrefs.edit().putInt(name, maxRuns).apply();
            }
        }
    }

    /**
     * Clearing the queued tick before posting keeps at most one TICKER pending.
     */
    private void startTicker() {
        if (handler != null) {
            handler.removeMessages(TICKER);
            handler.sendEmptyMessageDelayed(TICKER, TICKER_PERIOD);
        }
    }

    /**
     * Ticking needs both flags; start and resume may come in either order, and whichever comes
     * second starts the ticker.
     */
    public void start() {
        started = true;
        if (resumed) {
            startTicker();
        }
    }

    /**
     * Clears the pending tick but leaves resumed as it is, so a later start restarts ticking;
     * pause mirrors this for resume.
     */
    public void stop() {
        started = false;
        if (handler != null) {
            handler.removeMessages(TICKER);
        }
    }

    public void resume() {
        resumed = true;
        if (started) {
            startTicker();
        }
    }

    public void pause() {
        resumed = false;
        if (handler != null) {
            handler.removeMessages(TICKER);
        }
    }

    private Task findTaskById(int taskId) {
        Task task = null;
        for (int i = 0; i < tasks.size(); ++i) {
            Task oneTask = tasks.get(i);
            if (oneTask.id == taskId) {
                task = oneTask;
                break;
            }
        }
        return task;
    }

    /**
     * Walks backwards, so removing index i never shifts entries not yet visited.
     */
    private void purgeDeadTasks() {
        for (int i = tasks.size(); i-- > 0; ) {
            Task task = tasks.get(i);
            if (task.isDead) {
                tasks.remove(i);
            }
        }

    }

    /**
     * Marks the in-memory task dead instead of removing it, which keeps list indices valid inside
     * actionWaitingTask's loop; the stored Long.MAX_VALUE stops addTask from scheduling it after a
     * restart, even for an id not in the list.
     */
    public void suppressTask(int taskId) {
        Task task = findTaskById(taskId);
        if (task != null) {
            task.killTask();
        }
        taskPrefs.edit().putLong(Task.getName(taskId), Long.MAX_VALUE).apply();
    }

    /**
     * The loop stops at the first due, category-matching task, so i < size means one was found.
     */
    public boolean hasTaskWaiting(int matchCategory) {
        final long now = System.currentTimeMillis();
        purgeDeadTasks();
        int i;
        for (i = 0; i < tasks.size(); ++i) {
            if (tasks.get(i).matches(now, matchCategory)) {
                break;
            }
        }
        return i < tasks.size();
    }

    public boolean hasTaskWaiting() {
        return hasTaskWaiting(-1);
    }

    /**
     * Sorting by due date offers the earliest task first; the loop ends at the first task the
     * callback accepts, so at most one runs per call, and a refused task stays due for the next
     * call.
     */
    public boolean actionWaitingTask(int matchCategory) {
        final long now = System.currentTimeMillis();
        boolean processed = false;
        purgeDeadTasks();
        Collections.sort(tasks);
        for (int i = 0; !processed && i < tasks.size(); ++i) {
            Task task = tasks.get(i);
            if (task.matches(now, matchCategory)) {
                if (callback != null) {
                    processed = callback.onActionFutureEvent(task);
                    if (processed) {
                        if (task.repeatPeriod == ONE_TIME) {
                            // Run once, so remove from list
                            suppressTask(task.id);
                        } else {
                            // A task which should no longer exist has been killed
                            // dynamically - don't attempt to read its counter
                            if (!task.isDead) {
                                // With a stored counter of 3, the first run stores 2, the second
                                // 1, and the third reaches 0 and suppresses, so maxRuns is the
                                // total number of runs.
                                String countPref = task.getCounterName();
                                if (taskPrefs.contains(countPref)) {
                                    int maxRuns = taskPrefs.getInt(task.getCounterName(), 0);
                                    if (--maxRuns <= 0) {
                                        suppressTask(task.id);
                                    } else {
                                        // Work out when next it runs
                                        task.updateDueDate(now);
                                        // Enter next due date into the prefs file
                                        taskPrefs.edit()
                                                .putLong(task.getName(), task.dueDate)
                                                .putInt(countPref, maxRuns)
                                                .apply();
                                    }
                                } else {
                                    // Work out when it next runs with no count restrictions
                                    task.updateDueDate(now);
                                    // Enter next due date into the prefs file
                                    taskPrefs.edit().putLong(task.getName(), task.dueDate).apply();
                                }
                            }
                        }
                    }
                }
            }
        }
        return processed;

    }

    public boolean actionWaitingTask() {
        return actionWaitingTask(-1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for other codes lets Handler fall back to its own handleMessage.
        boolean processingComplete = true;
        switch (msg.what) {
            case TICKER: {
                // Each tick posts the next one, so ticking continues until stop, pause or destroy
                // removes the message.
                boolean done = actionWaitingTask();
                handler.removeMessages(TICKER);
                // Wait longer before the next tick after a task has been processed
                handler.sendEmptyMessageDelayed(TICKER, done ? MIN_INTER_TASK_GAP : TICKER_PERIOD);
                break;
            }
            default: {
                processingComplete = false;
            }
        }
        return processingComplete;
    }

    public interface Callback {
        boolean onActionFutureEvent(Task task);
    }

    /**
     * Category values for addTask; matches compares them with ==, and -1 on either side matches
     * any category.
     */
    public static class TimedCategories {
        public static final int onStartup = 0x01;
        public static final int onResume = 0x02;
    }

    public static final class Task implements Comparable<Task> {

        private final int id;
        private final long repeatPeriod;
        private final int category;
        private long dueDate;
        /**
         * One Calendar shared by all Tasks; updateDueDate sets its time before each use.
         */
        private static Calendar calendar = Calendar.getInstance();
        private boolean isDead = false;

        Task(int id, long due, long repeat, int category) {
            this.id = id;
            this.dueDate = due;
            this.repeatPeriod = repeat;
            this.category = category;
        }

        /**
         * Due once now reaches dueDate and the categories agree: a task category of -1 fits any
         * request, and a request of -1 accepts any task.
         */
        public boolean matches(long now, int matchCategory) {
            return now >= dueDate &&
                    (-1 == this.category ||
                            -1 == matchCategory ||
                            this.category == matchCategory);
        }

        /**
         * Fixed periods count from now, so a task repeating every DAY that runs late gets a full
         * day from that run. Calendar codes count from the old due date, so a WEEKLY task three
         * weeks overdue moves forward one week per run and can still be due. ONE_TIME matches no
         * branch and leaves dueDate unchanged.
         */
        public void updateDueDate(long now) {
            if (repeatPeriod >= 0) {
                dueDate = now + repeatPeriod;
            } else {
                calendar.setTimeInMillis(dueDate);
                if (YEARLY == repeatPeriod) {
                    calendar.add(Calendar.YEAR, 1);
                } else if (MONTHLY == repeatPeriod) {
                    calendar.add(Calendar.MONTH, 1);
                } else if (WEEKLY == repeatPeriod) {
                    calendar.add(Calendar.DATE, 7);
                }
                dueDate = calendar.getTimeInMillis();
            }
        }

        public void killTask() {
            isDead = true;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return getName(id);
        }

        public static String getName(int taskId) {
            return "tsk" + taskId;
        }

        public String getCounterName() {
            return getCounterName(id);
        }

        public static String getCounterName(int taskId) {
            return "cnt" + taskId;
        }

        /**
         * Orders by due date alone, earliest first; equal dates compare as 0.
         */
        @Override
        public int compareTo(@NonNull final Task other) {
            return (this.dueDate == other.dueDate ? 0
                    : (this.dueDate < other.dueDate ? -1 : 1));
        }

    }
}
