/*
 * Builds the ordered list of checks for the support wizard. Each TaskLinker pairs a title resource
 * with one task class or a queue of them, plus the messages to show for its outcome. The
 * LinkedList keeps them in insertion order: network connection, internet access, the combined
 * service check, then network quality.
 */
package com.jalvador.smartcall.wizard;

import be.mt.cherry.supportwizard.Task;
import be.mt.cherry.supportwizard.TaskLinker;
import be.mt.cherry.supportwizard.WizardTask;

import com.jalvador.smartcall.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Implement wizard tasks
 */
public class VirginTask extends Task {

    /**
     * Returns queue of tasks to be performed by the wizard
     * @return Queue of tasks
     */
    @Override
    public Queue<TaskLinker> getTasks() {
        Queue<TaskLinker> tasks = new LinkedList<TaskLinker>();
        
        // Built-in task types supply both their title resource and their task class.
        TaskLinker networkConnectionTaskLinker = new TaskLinker(Task.Type.NETWORK_CONNECTION.titleResId,
                                                                Task.Type.NETWORK_CONNECTION.taskClass);
        networkConnectionTaskLinker.setMessageBad(R.string.task_network_connection_problem);
        tasks.add(networkConnectionTaskLinker);

        TaskLinker internetAccessTaskLinker = new TaskLinker(Task.Type.INTERNET_ACCESS.titleResId,
                                                             Task.Type.INTERNET_ACCESS.taskClass);
        internetAccessTaskLinker.setMessageBad(R.string.task_internet_access_problem);
        tasks.add(internetAccessTaskLinker);
        
        // Server connection, API authentication and registration are grouped in this order under
        // the one task_smartcall_service title and share a single failure message.
        Queue<Class<? extends WizardTask>> subTasks = new LinkedList<Class<? extends WizardTask>>();
        subTasks.add(Task.Type.SERVER_CONNECTION.taskClass);
        subTasks.add(Task.Type.API_AUTHENTICATION.taskClass);
        subTasks.add(Task.Type.REGISTRATION.taskClass);
        TaskLinker smartCallServiceTaskLinker = new TaskLinker(R.string.task_smartcall_service, subTasks);
        smartCallServiceTaskLinker.setMessageBad(R.string.task_smartcall_service_problem);
        tasks.add(smartCallServiceTaskLinker);
        
        // Only this linker also sets good and ok messages; the other three set just a bad one.
        TaskLinker networkQualitytaskLinker = new TaskLinker(Task.Type.NETWORK_QUALITY.titleResId,
                                                             Task.Type.NETWORK_QUALITY.taskClass);
        networkQualitytaskLinker.setMessageBad(R.string.task_network_quality_poor);
        networkQualitytaskLinker.setMessageGood(R.string.task_network_quality_good);
        networkQualitytaskLinker.setMessageOk(R.string.task_network_quality_ok);
        tasks.add(networkQualitytaskLinker);        
        
        return tasks;
    }
}
