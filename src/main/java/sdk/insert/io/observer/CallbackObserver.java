/*
 * Wraps plain RxJava callbacks in a disposable observer whose callback exceptions are caught and
 * logged rather than thrown. Stream errors go to the error reporter unless isReportable rules them
 * out, and are then handed to the error callback if there is one. Instances come from create,
 * which goes through the builder.
 */
package sdk.insert.io.observer;

import androidx.annotation.NonNull;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.security.cert.CertPathValidatorException;
import java.util.NoSuchElementException;

import sdk.insert.io.logging.InsertLogger;
import sdk.insert.io.utilities.ErrorReporter;

public final class CallbackObserver<T> extends DisposableObserver<T> {

    @NonNull
    public static <T> CallbackObserver<T> create(@NonNull Consumer<T> onNext) {
        // Checked here because the builder stores whatever it is given without checking.
        if (onNext == null) {
            throw new IllegalArgumentException("onNext can not be null");
        }

        Builder<T> builder = new Builder<>();
        return builder.onNext(onNext).build();
    }

    /**
     * Set once by the constructor; the error and completion slots may be null, and then those
     * events are ignored apart from error reporting.
     */
    private Consumer<? super T> onNextConsumer;
    private Consumer<Throwable> onErrorConsumer;
    private Action onCompleteAction;


    private CallbackObserver(Consumer<? super T> nextConsumer, Consumer<Throwable> errorConsumer, Action completeAction) {
        onNextConsumer = nextConsumer;
        onErrorConsumer = errorConsumer;
        onCompleteAction = completeAction;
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

        // Reporting happens before the callback and whether or not one is set, so a reportable
        // error is reported even when onErrorConsumer is null.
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
            onNextConsumer.accept(value);

        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        }
    }

    /**
     * Returns false for NoSuchElementException and CertPathValidatorException, subclasses included
     * through instanceof, and true for every other throwable.
     */
    public static boolean isReportable(Throwable e) {

        if(e instanceof NoSuchElementException)
            return false;
        else if(e instanceof CertPathValidatorException)
            return false;
        else
            return true;
    }

    /**
     * Has a setter only for onNext, so build passes null for the error and completion callbacks.
     */
    public static final class Builder<T> {

        private Consumer<? super T> onNextConsumer = null;
        private Consumer<Throwable> onErrorConsumer = null;
        private Action onCompleteAction = null;


        /**
         * Sets the onNext callback, which is mandatory for the CallbackObserver.
         */
        Builder<T> onNext(@NonNull Consumer<? super T> onNext) {
            this.onNextConsumer = onNext;
            return this;
        }


        CallbackObserver<T> build() {
            return new CallbackObserver<T>(onNextConsumer, onErrorConsumer, onCompleteAction);
        }
    }
}
