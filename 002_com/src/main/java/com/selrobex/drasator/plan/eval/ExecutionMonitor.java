package com.selrobex.drasator.plan.eval;

/**
 * <p>Watches the execution of a query.</p>
 */
public interface ExecutionMonitor {
}
