package kd.fi.pa.engine.task;

import java.util.concurrent.Callable;

/**
 * A unit of work that runs once through {@link #call()} and returns its result.
 */
public interface IDataWorkTask<R> extends Callable<R> {

    /**
     * @return whether a group hands its references to this task before running it
     */
    boolean getUpdateReference();
}
