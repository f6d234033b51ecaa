/*
 * Turns track calls into AnalyticsEvent objects and hands them to the EventDispatcher singleton.
 * Each constructor subscribes one consumer to the private eventSubject. track wraps its arguments
 * in an EventPayload and pushes it through that subject, and the consumer builds the event from
 * the payload plus either this builder's tracker or its default properties. Only the
 * properties-based constructor's consumer reads the properties field when an event is built, so
 * setProperties changes the defaults for later events on such a builder but not on one made by the
 * other two constructors.
 */
package sdk.insert.io.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONObject;

import sdk.insert.io.logging.InsertLogger;
import sdk.insert.io.observer.CallbackObserver;

public class EventBuilder {

    @Nullable
    private final ActionEventBuilder tracker;
    @Nullable
    private JSONObject properties;
    private final PublishSubject<EventPayload> eventSubject = PublishSubject.create();

    protected EventBuilder() {
        this.tracker = null;
        this.properties = null;
        eventSubject.subscribe(CallbackObserver.create(new Consumer<EventPayload>() {
            @Override
            public void accept(EventPayload eventPayload) {
                InsertLogger.d("Sending analytics.");
                // tracker is null in this constructor, so the event carries neither a tracker nor
                // default properties.
                AnalyticsEvent event = new AnalyticsEvent(tracker, eventPayload);
                EventDispatcher.getInstance().submit(event);
            }
        }));
    }

    protected EventBuilder(@Nullable JSONObject properties) {
        this.tracker = null;
        this.properties = properties;
        eventSubject.subscribe(CallbackObserver.create(new Consumer<EventPayload>() {
            @Override
            public void accept(EventPayload eventPayload) {
                InsertLogger.d("Sending analytics.");
                // The field is read when each payload arrives rather than captured at
                // construction, so a later setProperties call applies to every event tracked
                // afterwards.
                AnalyticsEvent event = new AnalyticsEvent(EventBuilder.this.properties, eventPayload);
                EventDispatcher.getInstance().submit(event);
            }
        }));
    }

    protected EventBuilder(@Nullable ActionEventBuilder actionBuilder) {
        this.tracker = actionBuilder;
        this.properties = null;
        if (tracker != null) {
            // The trackable behind the action builder is handed this builder through setTracker,
            // so each side holds a reference to the other.
            tracker.getTrackable().setTracker(this);
        }
        eventSubject.subscribe(CallbackObserver.create(new Consumer<EventPayload>() {
            @Override
            public void accept(EventPayload eventPayload) {
                InsertLogger.d("Sending analytics.");
                AnalyticsEvent event = new AnalyticsEvent(tracker, eventPayload);
                EventDispatcher.getInstance().submit(event);
            }
        }));
    }

    @Nullable
    public ActionEventBuilder getTracker() {
        return tracker;
    }

    public void track(@NonNull String eventName, @Nullable JSONObject eventProperties, @Nullable String endpointURL) {
        // The timestamp is taken here, when track is called, not when the dispatcher later sends
        // the event.
        EventPayload eventPayload = new EventPayload(eventName, eventProperties, endpointURL);
        eventSubject.onNext(eventPayload);
    }

    /**
     * Set a default set of properties to be sent with all calls made with this builder.
     *
     * @param properties
     */
    public void setProperties(@Nullable JSONObject properties) {
        this.properties = properties;
    }

    /**
     * Get the default set of properties sent with all calls made with this builder.
     *
     * @return properties
     */
    @Nullable
    public JSONObject getProperties() {
        return properties;
    }

    /**
     * Immutable value passed from track to the subscribed consumer; the AnalyticsEvent
     * constructors read it through these getters.
     */
    public final class EventPayload {
        private final String name;
        private final JSONObject properties;
        private final long timestamp;
        private final String endpointUrl;

        public EventPayload(String eventName, JSONObject properties, String endpointUrl) {
            this.name = eventName;
            this.properties = properties;
            this.timestamp = System.currentTimeMillis();
            this.endpointUrl = endpointUrl;
        }

        protected String getName() {
            return name;
        }

        protected JSONObject getProperties() {
            return properties;
        }

        protected long getTimestamp() {
            return timestamp;
        }

        protected String getEndpointUrl() {
            return endpointUrl;
        }
    }
}
