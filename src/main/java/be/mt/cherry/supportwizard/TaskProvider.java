/*
 * Task is the default provider; the queue's head runs first.
 */
package be.mt.cherry.supportwizard;

import java.util.Queue;

/**
 * Supplies the steps of the support wizard, in the order they run.
 */
public interface TaskProvider {
	Queue<TaskLinker> getTasks();
}
