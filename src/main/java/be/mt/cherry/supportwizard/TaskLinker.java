/*
 * Groups WizardTask classes under one title and folds their results into one. Callers build a
 * step, may set a message resource per result, call run off the UI thread, then look up getMessage
 * for the returned result.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

/**
 * One wizard step: a title, the tasks it runs in order and a message per result (0 = none).
 */
public class TaskLinker {

	private final int mTitleResId;
	private final Queue<Class<? extends WizardTask>> mTasks;
	private int mMessageGood;
	private int mMessageOk;
	private int mMessageBad;

	public TaskLinker(int titleResId, Class<? extends WizardTask> task) {
		mTitleResId = titleResId;
		mTasks = new LinkedList<Class<? extends WizardTask>>();
		mTasks.add(task);
	}

	/**
	 * The given queue is kept, not copied, so later changes to it change the step.
	 */
	public TaskLinker(int titleResId, Queue<Class<? extends WizardTask>> subTasks) {
		mTitleResId = titleResId;
		mTasks = subTasks;
	}

	public int getTitleResId() {
		return mTitleResId;
	}

	public void setMessageGood(int resId) {
		mMessageGood = resId;
	}

	public void setMessageOk(int resId) {
		mMessageOk = resId;
	}

	public void setMessageBad(int resId) {
		mMessageBad = resId;
	}

	public int getMessage(WizardTask.Result result) {
		switch (result) {
		case GOOD:
			return mMessageGood;
		case OK:
			return mMessageOk;
		default:
			return mMessageBad;
		}
	}

	/**
	 * Runs the tasks in order and stops at the first BAD one. The step gets the worst result seen;
	 * a task that cannot be created counts as BAD.
	 */
	public WizardTask.Result run(Context context) {
		// Starts at the best result, so a step with no tasks is GOOD.
		WizardTask.Result worst = WizardTask.Result.GOOD;
		for (Class<? extends WizardTask> taskClass : mTasks) {
			WizardTask.Result result;
			try {
				// Only creation failures are caught; an exception thrown by a task's run leaves
				// this method.
				result = taskClass.newInstance().run(context);
			} catch (InstantiationException e) {
				result = WizardTask.Result.BAD;
			} catch (IllegalAccessException e) {
				result = WizardTask.Result.BAD;
			}
			// Relies on Result being declared best to worst. Example: GOOD, OK, GOOD ends as OK.
			if (result.ordinal() > worst.ordinal()) {
				worst = result;
			}
			if (worst == WizardTask.Result.BAD) {
				break;
			}
		}
		return worst;
	}
}
