/*
 * Routes analytics events either into a batching stream or into a send-right-away stream, each
 * ending in a SendMode subscriber. submit calls dispatch for each event, which converts it with
 * toJson and uses the sendMode key to pick a subject; buffered payloads first pass through
 * applyEndpoint. The buffer pipeline runs the dismiss, screen-left and session-end hooks, adds
 * visitor and account ids, groups payloads into lists at flush boundaries and sends non-empty
 * lists on the io scheduler. The static interval, batch size and configChanged flag are shared
 * under LOCK, and the buffer pipeline is rebuilt only from the constructor and configure.
 */
package sdk.insert.io.analytics;

import androidx.annotation.CheckResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.insert.io.Insert;
import sdk.insert.io.actions.InsertAction;
import sdk.insert.io.analytics.sender.SendMode;
import sdk.insert.io.events.EventsManager;
import sdk.insert.io.events.InsertEvent;
import sdk.insert.io.lifecycle.app.AppLifecycle;
import sdk.insert.io.logging.InsertLogger;
import sdk.insert.io.rx.ErrorConsumer;
import sdk.insert.io.observer.CallbackObserver;
import sdk.insert.io.utilities.SessionStore;

/**
 * Main class for batch analytics.
 * Creates event builders and dispatches analytics events, either buffered or sent immediately.
 * Screen-left events should have the screenId property embedded.
 */
public final class EventDispatcher {

    private static final Object LOCK = new Object();

    /**
     * The singleton instance - created in a synchronized accessor
     */
    private static volatile EventDispatcher instance;
    private final SendMode bufferMode = new SendMode("buffer");
    private final SendMode immediateMode = new SendMode("immediate");
    /**
     * Read only when the buffer pipeline is built, so a new value applies after resubscribeBuffer
     * rebuilds it.
     */
    private static int flushIntervalSeconds = 30;
    /**
     * Read by everyNth on every event, so a change affects the running counter straight away.
     */
    private static int batchSize = 10;
    /**
     * Set when configure changes values or when the initialisation signal closes the first batch;
     * resubscribeBuffer clears it while rebuilding.
     */
    private static volatile AtomicBoolean configChanged = new AtomicBoolean(false);
    private volatile PublishSubject<JSONObject> bufferSubject = PublishSubject.create();
    private volatile PublishSubject<JSONObject> immediateSubject = PublishSubject.create();
    /**
     * Emitting here closes the current batch, but only while the buffer uses the
     * post-initialisation boundaries.
     */
    private PublishSubject<Boolean> flushSignal = PublishSubject.create();
    /**
     * The live buffer pipeline, disposed before each rebuild.
     */
    private Disposable subscription = null;

    private EventDispatcher() {
        synchronized (LOCK) {
            resubscribeBuffer();
            subscribeImmediate();
        }
    }

    /**
     * Observable.interval waits a full period before its first tick, so with the default of 30 the
     * first timed flush comes 30 seconds after subscribing.
     */
    private Observable intervalTicks(long seconds) {
        return Observable.interval(seconds, TimeUnit.SECONDS);
    }

    private <T> Observable<T> everyNth(Observable<T> upstream) {
        return upstream.filter(new Predicate<T>() {
            // The counter belongs to this filter instance, so it restarts from zero whenever the
            // buffer pipeline is rebuilt.
            private int batchCount = 0;

            @Override
            public boolean test(T item) {
                batchCount++;
                // With batchSize 10, the 10th, 20th and 30th events pass and reset the count; a
                // batchSize below 1 is not reached by counting up from 1, so count-based flushes
                // stop.
                if (batchCount == batchSize) {
                    batchCount = 0;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

	/**
	 * Module singleton accessor
	 * @return The singleton instance
	 */
	public synchronized static EventDispatcher getInstance() {
		if (null == instance) {
            instance = new EventDispatcher();
		}
		return instance;
	}

    /**
     * Create a EventBuilder instance. The parameter properties are used as default properties added to each and every event sent from this EventBuilder instance.
	 * @param properties - A JSONObject instance
     * @return Builder - for chaining
     */
    public static EventBuilder builderWith(JSONObject properties) {
        return new EventBuilder(properties);
    }

	/**
	 * Create an EventBuilder instance set as tracker in the specified ActionEventBuilder
	 * @param actionBuilder - ActionEventBuilder instance
	 * @return Builder - for chaining
	 */
	public static EventBuilder builderFor(ActionEventBuilder actionBuilder){
		return new EventBuilder(actionBuilder);
	}

    /**
     * Send a tracking event named by the given event type, with properties taken from the trackerEvent parameter
     * @param trackerEvent - ActionEventBuilder instance
     */
    public static void sendWith(EventType trackingMode, ActionEventBuilder trackerEvent) {
        // Each call creates a new builder, which subscribes its own consumer, and tracks one event
        // with no extras or endpoint URL.
        EventBuilder tracker = new EventBuilder(trackerEvent);
        tracker.track(trackingMode.getEventName(), null, null);
    }

    private void dispatch(AnalyticsEvent event) {
        JSONObject eventPayload = event.toJson();
        InsertLogger.d("Analytics: " + eventPayload.toString());
        //Extract the sendmode
        String sendMode = "buffer";
        try {
            if (eventPayload.has("sendMode")) {
                sendMode = eventPayload.getString("sendMode");
                eventPayload.remove("sendMode");
            }
        } catch (JSONException exception) {
            InsertLogger.d(exception, exception.getMessage());
        }
        if (sendMode.equals("immediate")) {
            getImmediateSubject().onNext(eventPayload);
        } else {
            // Only buffered payloads pass through applyEndpoint and the session store's buffer
            // notification; immediate ones skip both.
            applyEndpoint(eventPayload);
            bufferSubject.onNext(eventPayload);
        }
    }

    /**
     * Create a EventBuilder instance.
     * @return Builder - for chaining
     */
    public static EventBuilder builder() {
        return new EventBuilder();
    }

    /** Chained to the event stream. Notifies the session store when an insert was dismissed.
     */
    private void handleDismiss(JSONObject payload) {
        if (payload == null) {
            return;
        }
        if (payload.has("event") && payload.has("insertId")) {
            String event = null;
            // -1 marks a missing or unreadable id, so a payload whose insertId really is -1 is
            // ignored as well.
            int insertId = -1;
            try {
                event = payload.getString("event");
                insertId = payload.getInt("insertId");
            } catch (JSONException exception) {
                InsertLogger.e(exception, exception.getMessage());
            }
            if (event != null && event.equals(EventType.INSERT_DISMISSED.getEventName())) {
                if (insertId != -1) {
                    SessionStore.onInsertDismissed(String.valueOf(insertId));
                }
            }
        }
    }

    /** Chained to the event stream. Notifies the session store when an app screen was left.
     */
    private void handleScreenLeft(JSONObject payload) {
        if (payload == null) {
            return;
        }
        if (payload.has("event") && payload.has("screenId")) {
            String event = null;
            int screenId = -1;
            try {
                // screenId is read before event, so if it cannot be read as an int, event stays
                // null and nothing is reported.
                screenId = payload.getInt("screenId");
                event = payload.getString("event");
            } catch (JSONException exception) {
                InsertLogger.e(exception, exception.getMessage());
            }
            if (event != null && event.equals(EventType.APP_SCREEN_LEFT.getEventName())) {
                if (screenId != -1) {
                    SessionStore.onScreenLeft(screenId);
                }
            }
        }
    }

    /**
     * Sets the (optional) external_endpoint_url and hands the buffered payload to the session store
     */
    private void applyEndpoint(JSONObject payload) {
        if (payload != null && payload.has("external_endpoint_url")) {
            String external_endpoint_url = null;
            try {
                external_endpoint_url = payload.getString("external_endpoint_url");
            } catch (JSONException exception) {
                InsertLogger.e(exception, exception.getMessage());
            }
            // If the key exists but its value cannot be read as a string, null is passed on.
            SessionStore.setExternalEndpointUrl(external_endpoint_url);
        }
        // Called for every buffered payload, whether or not it carries an endpoint URL.
        SessionStore.onEventBuffered(payload);
    }

    private synchronized PublishSubject<JSONObject> getImmediateSubject() {
        return immediateSubject;
    }

    private void resubscribeBuffer() {
        synchronized (LOCK) {
            // Rebuilds only on the first call or when configChanged is set; getAndSet clears the
            // flag in the same step, so each rebuild consumes it.
            if (configChanged.getAndSet(false) || subscription == null) {
                if (subscription != null) {
                    // Disposing the old pipeline stops its interval and boundary streams before
                    // the new ones start.
                    subscription.dispose();
                }
                subscription = bufferSubject
                        .filter(new Predicate<JSONObject>() {
                            @Override
                            public boolean test(JSONObject payload) {
                                // The filter is used only for its side effects: it passes every
                                // payload after the three session hooks run, before visitor
                                // enrichment.
                                handleDismiss(payload);
                                handleScreenLeft(payload);
                                handleSessionEnd(payload);
                                return true;
                            }
                        })
                        .map(visitorEnricher())
                        .compose(this.<JSONObject>bufferTransformer())
                        .filter(new Predicate<List<JSONObject>>() {
                            @Override
                            public boolean test(List<JSONObject> jsonObjects) {
                                // Boundaries that fire with no pending events produce empty lists,
                                // which are dropped here so that nothing empty is sent.
                                return !jsonObjects.isEmpty();
                            }
                        })
                        .observeOn(Schedulers.io())
                        .subscribe(bufferMode, new ErrorConsumer());
            }
        }
    }

    private void subscribeImmediate() {
        synchronized (LOCK) {
            immediateSubject
                    .map(visitorEnricher())
                    .map(new Function<JSONObject, List<JSONObject>>() {
                        @Override
                        public List<JSONObject> apply(JSONObject jsonObject) {
                            // Wrapping each payload in a one-element list lets the immediate
                            // stream reuse the same list-based SendMode consumer as batches.
                            LinkedList<JSONObject> list = new LinkedList<>(Collections.singletonList(jsonObject));
                            return list;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(CallbackObserver.create(immediateMode));
        }
    }

    /**
     * Emits only the background state, which the buffer uses as one of its flush boundaries.
     */
    private Observable appBackgroundEvents() {
        return AppLifecycle.getInstance()
                .observeState()
                .filter(new Predicate<AppLifecycle.AppState2>() {
                    @Override
                    public boolean test(AppLifecycle.AppState2 appState) {
                        return appState.equals(AppLifecycle.AppState2.IN_BACKGROUND);
                    }
                });
    }

    private <T> ObservableTransformer<T, List<T>> bufferTransformer() {
        return new ObservableTransformer<T, List<T>>() {
            @Override
            public Observable<List<T>> apply(Observable<T> upstream) {
                // publish shares one upstream subscription between the buffer and everyNth, so the
                // count sees exactly the events being buffered.
                return upstream.publish(new Function<Observable<T>, ObservableSource<List<T>>>() {
                    @Override
                    public ObservableSource<List<T>> apply(Observable<T> shared) {
                        // The boundary is chosen once, when the pipeline is built. After
                        // initialisation, a batch closes on a timer tick, on every batchSize-th
                        // event, when the app goes to the background, or on flush(). Before that,
                        // events pile up until the init signal emits true.
                        return shared.buffer(
                        EventsManager.isInited() ? Observable.merge(
                                intervalTicks(flushIntervalSeconds), EventDispatcher.this.everyNth(shared), appBackgroundEvents(), flushSignal) :
                                EventsManager.isInitedObservable().filter(new Predicate<Boolean>() {
                                    @Override
                                    public boolean test(Boolean active) {
                                        // A true signal closes the single pending batch and sets
                                        // configChanged, so the next configure call rebuilds the
                                        // pipeline with the regular boundaries even if its values
                                        // are unchanged.
                                        if (active) {
                                            if (!configChanged.get()) {
                                                configChanged.set(true);
                                            }
                                        }
                                        return active;
                                    }
                                }));
                    }
                });
            }
        };
    }

    public ActionEventBuilder buildEvent(InsertAction action, InsertEvent event) {
        return new ActionEventBuilder(action, event);
    }

    public void submit(AnalyticsEvent... event) {
        // fromArray emits synchronously, so events are dispatched on the caller's thread in
        // argument order; an empty array does nothing.
        Observable.fromArray(event).subscribe(CallbackObserver.create(new Consumer<AnalyticsEvent>() {
            @Override
            public void accept(AnalyticsEvent analyticsEvent) {
                dispatch(analyticsEvent);
            }
        }));
    }

    /**
     * Adjust buffering configuration
     *
     * @param buffer            Buffer duration in seconds
     * @param batch             Buffer batch size in events
     * @return True if the buffer stream was resubscribed, an indicator of state change
     */
    @CheckResult
    public boolean configure(int buffer, int batch) {
        synchronized (LOCK) {
            // With the defaults of 30 and 10, configure(60, 10) stores 60, rebuilds with 60-second
            // ticks and returns true; configure(30, 10) returns false unless configChanged was
            // already set.
            if (buffer != flushIntervalSeconds || batch != batchSize) {
                EventDispatcher.flushIntervalSeconds = buffer;
                EventDispatcher.batchSize = batch;
                configChanged.getAndSet(true);
                resubscribeBuffer();
                return true;
            }
            if (configChanged.get()) {
                resubscribeBuffer();
                return true;
            }
            return false;
        }
    }

    public int getBatchSize() {
        synchronized (LOCK) {
            return batchSize;
        }
    }

    public void handleSessionEnd(JSONObject payload) {
        if (payload == null) {
            return;
        }
        if (payload.has("event")) {
            String event = null;
            try {
                event = payload.getString("event");
            } catch (JSONException exception) {
                InsertLogger.e(exception, exception.getMessage());
            }
            // Reports the end of the session to the session store; this runs from the buffer
            // pipeline's hook filter.
            if (event != null && event.equals(EventType.APP_SESSION_END.getEventName())) {
                SessionStore.onSessionEnd();
            }
        }
    }

    public void flush() {
        // Before initialisation no boundary subscribes to flushSignal, and a PublishSubject with
        // no subscriber drops the value.
        flushSignal.onNext(true);
    }

    Function<JSONObject, JSONObject> visitorEnricher() {
        return new Function<JSONObject, JSONObject>() {
            @Override
            public JSONObject apply(JSONObject jsonObject) {
                try {
                    String visitorIdStored = SessionStore.getStoredVisitorId();
                    String accountIdStored = SessionStore.getStoredAccountId();
                    String visitorIdNow = Insert.getVisitorId();
                    String accountIdNow = Insert.getAccountId();

                    // The current id is preferred but used only when a stored id exists: stored v1
                    // and current v2 give v2, while a null stored id leaves the key absent even if
                    // a current id is set. An existing visitorId is never replaced.
                    if (!jsonObject.has("visitorId") && visitorIdStored != null) {
                        if (visitorIdNow != null) {
                            jsonObject.put("visitorId", visitorIdNow);
                        } else {
                            jsonObject.put("visitorId", visitorIdStored);
                        }
                    }
                    if (!jsonObject.has("accountId") && accountIdStored != null) {
                        if (accountIdNow != null) {
                            jsonObject.put("accountId", accountIdNow);
                        } else {
                            jsonObject.put("accountId", accountIdStored);
                        }
                    }
                } catch (JSONException exception) {
                    InsertLogger.e(exception, exception.getMessage());
                }
                // The payload is changed in place and returned; after a JSON error it keeps
                // whatever had already been added.
                return jsonObject;
            }
        };
    }

}
