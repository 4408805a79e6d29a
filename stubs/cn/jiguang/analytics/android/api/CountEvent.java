// Stand-in for the JAnalytics SDK (not served): a counted event.
package cn.jiguang.analytics.android.api;

import java.util.HashMap;
import java.util.Map;

public class CountEvent {
    private String eventId;
    private final Map<String, String> extMap = new HashMap<>();

    public CountEvent(String eventId) {
        this.eventId = eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void addExtMap(Map<String, String> map) {
        extMap.putAll(map);
    }

    @Override
    public String toString() {
        return "CountEvent{" + eventId + ", " + extMap + "}";
    }
}
