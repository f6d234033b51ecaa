/*
 * Holds one tracked event and turns it into the JSON object that the dispatcher routes. Each
 * instance carries either a base properties object or an ActionEventBuilder, plus the name,
 * extras, endpoint URL and timestamp copied from an EventPayload. toJson merges these in a fixed
 * order, so a key written later replaces an earlier one with the same name.
 */
package sdk.insert.io.analytics;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.insert.io.logging.InsertLogger;

public class AnalyticsEvent {
    private final String eventName;
    @Nullable
    private JSONObject properties;
    private final JSONObject extras;
    @Nullable
    private ActionEventBuilder tracker = null;
    @Nullable
    private String endpointUrl;
    private long timestamp = -1;

    public AnalyticsEvent(JSONObject properties, EventBuilder.EventPayload eventPayload) {
        this.properties = properties;
        this.eventName = eventPayload.getName();
        this.extras = eventPayload.getProperties();
        this.endpointUrl = eventPayload.getEndpointUrl();
        this.timestamp = eventPayload.getTimestamp();
    }

    public AnalyticsEvent(ActionEventBuilder tracker, EventBuilder.EventPayload eventPayload) {
        this.tracker = tracker;
        this.eventName = eventPayload.getName();
        this.extras = eventPayload.getProperties();
        this.endpointUrl = eventPayload.getEndpointUrl();
        this.timestamp = eventPayload.getTimestamp();
    }

    public JSONObject toJson() {
        JSONObject inputObj = new JSONObject();
        try {
            // Name and timestamp go in first, so a same-named key in the properties or extras
            // replaces them.
            inputObj.put("event", eventName);
            inputObj.put("timestamp", timestamp);

            if (tracker != null) {
                tracker.addProperties(inputObj, eventName);
            }

            if (properties != null) {
                Iterator baseIter = properties.keys();
                while (baseIter.hasNext()) {
                    String key = (String) baseIter.next();
                    inputObj.put(key, properties.get(key));
                }
            }

            // Extras are copied after the base properties, so for a key present in both, the
            // extras value is kept.
            if (extras != null) {
                Iterator extrasIter = extras.keys();
                while (extrasIter.hasNext()) {
                    String key = (String) extrasIter.next();
                    inputObj.put(key, extras.get(key));
                }
            }

            if (!TextUtils.isEmpty(this.endpointUrl)) {
                inputObj.put("endpointURL", this.endpointUrl);
            }

            // Session-end events are marked for immediate sending; EventDispatcher.dispatch reads
            // this key and strips it to choose the immediate stream over the buffer.
            if (eventName.equals(EventType.APP_SESSION_END.getEventName())) {
                inputObj.put("sendMode", "immediate");
            }


            return inputObj;
        } catch (JSONException e) {
            // A JSON failure yields null instead of a partly built object.
            InsertLogger.e(e.getMessage());
            return null;
        }
    }

}
