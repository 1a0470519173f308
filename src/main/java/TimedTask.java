/**
 * Represents a single task set to execute at a given interval.
 */
public class TimedTask {
    /**
     * The object in which to execute the task.
     */
    ScriptObject owner;

    /**
     * The key of the function to execute on the owner.
     */
    String key;

    /**
     * The function invoked when no key is set.
     */
    ReflectiveFunction function;

    /**
     * The arguments passed along with each call.
     */
    JsArray args;

    /**
     * The execution interval of the task.
     */
    int interval;

    /**
     * The last time the task executed.
     */
    long lastRun;

    /**
     * The number setInterval returned for this task, which clearInterval takes.
     */
    int id;

    /**
     * lastRun starts at creation time, so the first run waits a full interval.
     */
    TimedTask(ScriptObject owner, String key, ReflectiveFunction function, JsArray args, int interval) {
        this.owner = owner;
        this.interval = interval;
        this.args = args;
        this.lastRun = System.currentTimeMillis();
        this.key = key;
        this.function = function;
    }

    /**
     * Invokes the task's end target function immediately.
     */
    void execute() {
        // A named function on the owner takes precedence; function is used only when key is null.
        if (this.key != null) {
            this.owner.invoke(this.key, args);

            if (!ScriptObject.debugFlag) {
                return;
            }
        }

        this.function.invoke(this.owner, args, null, false);
    }

    boolean tick(long time) {
        // The check is strict, so a task fires only once more than interval milliseconds have
        // passed.
        if (time - this.lastRun > this.interval) {
            this.execute();
            // lastRun is set to the tick time after execution, so lateness is not carried over to
            // the next run.
            this.lastRun = time;
            return true;
        }

        return false;
    }
}
