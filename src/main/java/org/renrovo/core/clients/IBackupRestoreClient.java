/*
 * Follows a backup or a restore: it receives the progress, the messages and the errors, and tells
 * a restore which parts of the backup to bring back.
 */
package org.renrovo.core.clients;

public interface IBackupRestoreClient {

    void notify(String msg);

    void notifyWarning(String msg);

    void notifyError(Throwable t);

    /** The task has started; it has taskSize steps. */
    void notifyTaskStarted(int taskSize);

    /** One more step of the task is done. */
    void notifyProcessed();

    void notifyTaskCompleted(boolean success, String taskID);

    /** The database and the images. */
    boolean isRestoreDatabases();

    /** The module definitions and the settings. */
    boolean isRestoreModules();

    boolean isRestoreReports();
}
