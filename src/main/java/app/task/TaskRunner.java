/*
 * Accepts Task objects through submit; each Task yields an Object from execute.
 */
package app.task;

public interface TaskRunner {
    Object submit(Task task);

    public interface Task {
        Object execute();
    }
}
