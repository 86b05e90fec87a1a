package cymevik.convert.engines;

import intradoc.common.ExecutionContext;

/**
 * All code steps must implement the following call.  These calls provide the
 * default methods to start, convert and stop all of the nativeSteps.
 */
public interface CodeStepDefinition
{
    /**
     * The init called will setup the acceptable instance variables based on
     * the information provided.
     *
     * @param cxt is the conversion thread's ExecutionContext.  Its values
     * can be obtained by
     * {@link intradoc.common.ExecutionContext#getCachedObject getCachedObject}.
     */
    void init(ExecutionContext cxt);

    /**
     * Perform any initialization steps necessary for the step.
     */
    void initStep();

    /**
     * Performs the actual conversion work that will generate results of
     * the step.
     */
    void convert()
               throws Exception;


    /**
     * This call will be called to load the default results into the StepResults
     * object.
     */
    void loadResults()
                throws Exception;

    /**
     * Allows the conversion step to add information to the step result.
     */
    void writeLogEntry(String msg);
}
