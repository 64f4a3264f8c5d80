/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus poll() for tests.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A value that arrives later. Consumers run on the thread that completes the result, or at once
 * if it is already complete. It can be completed only once.
 */
public class GeckoResult<T> {
    private boolean complete;
    private T value;
    private Throwable error;
    private final List<Runnable> waiting = new ArrayList<>();

    public GeckoResult() { }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable error) {
        finish(null, error == null ? new NullPointerException("error") : error);
    }

    /** Runs onValue on a normal completion, onError on an exceptional one; either may be null. */
    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        Runnable delivery = () -> {
            if (error != null) {
                if (onError != null) onError.accept(error);
            } else if (onValue != null) {
                onValue.accept(value);
            }
        };
        if (complete) delivery.run();
        else waiting.add(delivery);
    }

    /** Hook for tests: the value if completed normally, otherwise null. */
    public T poll() {
        return complete && error == null ? value : null;
    }

    private void finish(T value, Throwable error) {
        if (complete) throw new IllegalStateException("The result is already complete.");
        complete = true;
        this.value = value;
        this.error = error;
        List<Runnable> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable delivery : pending) delivery.run();
    }
}
