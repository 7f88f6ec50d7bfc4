// Stand-in for the WebEngage SDK's Analytics: keeps in memory the events (with their attributes)
// and the screens it is given.
package com.webengage.sdk.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {

    /** One tracked event; attributes is empty for an event tracked without any. */
    public static class Event {
        public final String name;
        public final Map<String, Object> attributes;

        Event(String name, Map<String, ?> attributes) {
            this.name = name;
            this.attributes = new HashMap<String, Object>(attributes);
        }
    }

    private final List<Event> mEvents = new ArrayList<>();
    private final List<String> mScreens = new ArrayList<>();

    public synchronized void track(String eventName) {
        mEvents.add(new Event(eventName, new HashMap<String, Object>()));
    }

    public synchronized void track(String eventName, Map<String, ?> attributes) {
        mEvents.add(new Event(eventName, attributes));
    }

    public synchronized void screenNavigated(String screenName) {
        mScreens.add(screenName);
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<String> getScreens() {
        return new ArrayList<>(mScreens);
    }
}
