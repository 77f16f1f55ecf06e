/*
 * No-argument callback for planning an audit; implementations may throw exceptions.
 */
package zallatia.controls.calendar.listeners;

public interface OnPlanAuditEvent
{
    public abstract void planAudit() throws Exception;
}
