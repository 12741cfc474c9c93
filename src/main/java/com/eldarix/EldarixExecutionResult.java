/*
 * Pairs a DecisionResponse with a value of type T and two flags, whether the operation was
 * executed and whether it ran in shadow mode; all four values are fixed at construction.
 */
package com.eldarix;

public final class EldarixExecutionResult<T> {
    private final DecisionResponse decision;
    private final T result;
    private final boolean executed;
    private final boolean shadowMode;

    public EldarixExecutionResult(DecisionResponse decision, T result, boolean executed, boolean shadowMode) {
        this.decision = decision;
        this.result = result;
        this.executed = executed;
        this.shadowMode = shadowMode;
    }

    public DecisionResponse getDecision() {
        return decision;
    }

    public T getResult() {
        return result;
    }

    public boolean isExecuted() {
        return executed;
    }

    public boolean isShadowMode() {
        return shadowMode;
    }
}
