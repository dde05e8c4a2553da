/*
 * The progress of a task that runs in the background for a user (such as a report): its state,
 * the number of steps and those done, and its messages. A message that starts with ERROR_MARKER
 * tells of an error.
 */
package org.renrovo.core.server.requests;

import java.util.ArrayList;
import java.util.List;

public class ModuleImportStatus {

    public static final int RUNNING = 2;
    public static final int FINISHED = 3;
    public static final int FAILED = 4;
    public static final int CANCELLED = 5;

    public static final String ERROR_MARKER = "\u0001";

    private volatile int state = RUNNING;
    private volatile int taskMax;
    private volatile int taskValue;
    private final List<String> messages = new ArrayList<>();

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getTaskMax() { return taskMax; }
    public void setTaskMax(int taskMax) { this.taskMax = taskMax; }
    public int getTaskValue() { return taskValue; }
    public void setTaskValue(int taskValue) { this.taskValue = taskValue; }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void addMessage(String message) {
        messages.add(message);
    }
}
