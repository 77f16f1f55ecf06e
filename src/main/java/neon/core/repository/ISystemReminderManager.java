/*
 * Contract with one callback, afterReplication, which may throw any Exception.
 */
package neon.core.repository;

public interface ISystemReminderManager {
    void afterReplication() throws Exception;
}
