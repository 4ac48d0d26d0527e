package com.melnodor.sb.operator;

/** AggregateWindow keeps the runtime env in memory.
 */
public abstract class AggregateWindow extends BaseAggregateWindow {

    private Object env;

    @Override
    final public void setRuntimeEnv(Object env) {
        this.env = env;
    }

    @Override
    final public Object getEnv() {
        return env;
    }
}
