/*
 * The default TaskProvider: each call builds a fresh queue with one single-task step per Type
 * constant, titled by its string resource.
 */
package be.mt.cherry.supportwizard;

import be.mt.cherry.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Default wizard: every check of {@link Type} as its own step, in declaration order.
 */
public class Task implements TaskProvider {

	/**
	 * Declaration order is step order. A new constant adds a step, and its class needs the public
	 * no-arg constructor that TaskLinker creates it with.
	 */
	public enum Type {
		NETWORK_CONNECTION(R.string.task_network_connection, NetworkConnectionTask.class),
		INTERNET_ACCESS(R.string.task_internet_access, InternetAccessTask.class),
		SERVER_CONNECTION(R.string.task_server_connection, ServerConnectionTask.class),
		API_AUTHENTICATION(R.string.task_api_authentication, ApiAuthenticationTask.class),
		REGISTRATION(R.string.task_registration, RegistrationTask.class),
		NETWORK_QUALITY(R.string.task_network_quality, NetworkQualityTask.class);

		public final int titleResId;
		public final Class<? extends WizardTask> taskClass;

		Type(int titleResId, Class<? extends WizardTask> taskClass) {
			this.titleResId = titleResId;
			this.taskClass = taskClass;
		}
	}

	@Override
	public Queue<TaskLinker> getTasks() {
		Queue<TaskLinker> tasks = new LinkedList<TaskLinker>();
		for (Type type : Type.values()) {
			// No messages are set, so getMessage gives 0 for every result.
			tasks.add(new TaskLinker(type.titleResId, type.taskClass));
		}
		return tasks;
	}
}
