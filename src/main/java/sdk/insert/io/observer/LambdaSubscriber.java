/*
 * Adapts RxJava callbacks into a Flowable subscriber whose callback exceptions are caught and
 * logged rather than thrown. Stream errors pass through isReportable to the error reporter, then
 * to the optional error callback. onSubscribe decides backpressure: with no subscribe callback it
 * requests every item at once, otherwise that callback owns all requests. Instances are made by
 * create through the builder, which sets only onNext.
 */
package sdk.insert.io.observer;

import androidx.annotation.NonNull;

import io.reactivex.FlowableSubscriber;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.security.cert.CertPathValidatorException;
import java.util.NoSuchElementException;

import org.reactivestreams.Subscription;

import sdk.insert.io.logging.InsertLogger;
import sdk.insert.io.utilities.ErrorReporter;

public final class LambdaSubscriber<T> implements FlowableSubscriber<T> {

    @NonNull
    public static <T> LambdaSubscriber<T> create(@NonNull Consumer<T> onNext) {
        // Guards the builder, which stores whatever it is given without checking.
        if (onNext == null) {
            throw new IllegalArgumentException("onNext can not be null");
        }

        Builder<T> builder = new Builder<>();
        return builder.onNext(onNext).build();
    }

    private Consumer<? super T> onNextConsumer;
    private Consumer<Throwable> onErrorConsumer;
    private Action onCompleteAction;
    /**
     * When set, takes over demand handling in onSubscribe; the builder has no setter for it, so
     * build passes null here.
     */
    private Consumer<? super Subscription> onSubscribeConsumer;


    private LambdaSubscriber(Consumer<? super T> nextConsumer, Consumer<Throwable> errorConsumer, Action completeAction, Consumer<? super Subscription> subscribeConsumer) {
        onNextConsumer = nextConsumer;
        onErrorConsumer = errorConsumer;
        onCompleteAction = completeAction;
        onSubscribeConsumer = subscribeConsumer;
    }

    @Override
    public void onComplete() {
        if (onCompleteAction != null) {
            try {
                onCompleteAction.run();
            } catch (Exception e) {
                InsertLogger.e(e, e.getMessage());
            }
        }
    }

    @Override
    public void onError(Throwable e) {

        // Reported first, and even when there is no error callback; NoSuchElementException and
        // CertPathValidatorException are skipped.
        if(isReportable(e)) {
            ErrorReporter.report(e);
        }

        if (onErrorConsumer != null) {

            try {
                onErrorConsumer.accept(e);
            } catch (Exception ex) {
                InsertLogger.e(ex, ex.getMessage());
            }
        }
    }

    @Override
    public void onNext(T value) {
        try {
            // A consumer exception is only logged and the subscription is not cancelled, so later
            // items can still arrive.
            onNextConsumer.accept(value);

        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        }
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        // A Reactive Streams publisher emits only what has been requested, so a supplied consumer
        // must call request itself; if it throws before doing so, the error is logged and no items
        // flow.
        if (onSubscribeConsumer != null) {
            try {
                onSubscribeConsumer.accept(subscription);
            } catch (Exception e) {
                InsertLogger.e(e, e.getMessage());
            }
        } else {
            // Long.MAX_VALUE signals unbounded demand, so the publisher may emit every item
            // without waiting for further requests.
            subscription.request(Long.MAX_VALUE);
        }
    }

    private boolean isReportable(Throwable e) {

        if(e instanceof NoSuchElementException)
            return false;
        else if(e instanceof CertPathValidatorException)
            return false;
        else
            return true;
    }

    public static final class Builder<T> {

        private Consumer<? super T> onNextConsumer = null;
        private Consumer<Throwable> onErrorConsumer = null;
        private Action onCompleteAction = null;
        private Consumer<? super Subscription> onSubscribeConsumer;


        /**
         * Sets the onNext callback, which is mandatory for the LambdaSubscriber.
         */
        Builder<T> onNext(@NonNull Consumer<? super T> onNext) {
            this.onNextConsumer = onNext;
            return this;
        }


        LambdaSubscriber<T> build() {
            return new LambdaSubscriber<T>(onNextConsumer, onErrorConsumer, onCompleteAction, onSubscribeConsumer);
        }
    }
}
