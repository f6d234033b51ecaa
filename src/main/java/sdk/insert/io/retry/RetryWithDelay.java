/*
 * Supplies the retryWhen handler that resubscribes a failed Observable after a fixed delay until
 * the error count reaches maxRetries, then lets the last error through.
 */
package sdk.insert.io.retry;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class RetryWithDelay  implements Function<Observable<? extends Throwable>, Observable<?>> {

    private final int maxRetries;

    private final int delayMillis;

    /**
     * Counts errors over the instance's whole life and is never reset, so streams that share one
     * instance share one retry budget.
     */
    private int retryCount;

    public RetryWithDelay(int maxRetries, int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
        this.retryCount = 0;
    }

    public Observable<?> retryWhen(Observable<? extends Throwable> attempts) {
        return attempts
                .flatMap(new Function<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> apply(Throwable throwable) {
                        // Pre-increment: with maxRetries 3, errors one and two give 1 and 2 and
                        // retry after the timer fires, the third gives 3 and fails, so at most
                        // three subscriptions run.
                        if (++retryCount < maxRetries) {
                            // When this Observable calls onNext, the original
                            // Observable will be retried (i.e. re-subscribed).
                            return Observable.timer(delayMillis,
                                    TimeUnit.MILLISECONDS);
                        }

                        // Max retries hit. Just pass the error along.
                        return Observable.error(throwable);
                    }
                });
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> attempts) {
        return retryWhen(attempts);
    }
}
