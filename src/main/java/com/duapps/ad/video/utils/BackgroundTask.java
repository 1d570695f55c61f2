/*
 * Chains steps and runs them one after another, each on the kind of thread it was added for.
 * runStep runs a step and then starts the next one with its result, changing threads only when
 * needed. The builder methods return this under a new type parameter, so a chain reads as typed
 * even though every step is stored as TaskStep<Object>.
 */
package com.duapps.ad.video.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Steps that run in the order they were added, each on a background thread or on the main
 * thread; each step's result is the next step's param, the first gets null.
 */
public class BackgroundTask<T> {

    public interface TaskStep<T> {

        T run(T param);
    }

    /**
     * Shared by every task; a cached pool makes a new thread whenever none is free.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<TaskStep<Object>> steps = new ArrayList<>();

    /**
     * Runs parallel to steps: entry i tells where step i runs.
     */
    private final List<Boolean> onMainThread = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <R> BackgroundTask<R> runInBackground(TaskStep<R> step) {
        steps.add((TaskStep<Object>) step);
        onMainThread.add(false);
        return (BackgroundTask<R>) this;
    }

    @SuppressWarnings("unchecked")
    public <R> BackgroundTask<R> runOnMainThread(TaskStep<R> step) {
        steps.add((TaskStep<Object>) step);
        onMainThread.add(true);
        return (BackgroundTask<R>) this;
    }

    public void start() {
        runStep(0, null);
    }

    private void runStep(final int index, final Object param) {
        if (index >= steps.size()) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // An exception thrown by a step ends the chain, and the later steps never run.
                runStep(index + 1, steps.get(index).run(param));
            }
        };
        // A step that is already on the right kind of thread runs inline, so two background steps
        // in a row share one pool thread, and a main-thread step after another main-thread step
        // runs without a post.
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (onMainThread.get(index)) {
            if (onMain) {
                run.run();
            } else {
                MAIN.post(run);
            }
        } else {
            if (onMain) {
                EXECUTOR.execute(run);
            } else {
                run.run();
            }
        }
    }
}
