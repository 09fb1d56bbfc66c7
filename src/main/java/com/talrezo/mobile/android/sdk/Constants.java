/*
 * Defines the codes that EventTracker writes as the first element of every cached event. A resume
 * becomes [1, name, time, orientation] and a user count becomes [101, name, time, count].
 */
package com.talrezo.mobile.android.sdk;

/**
 * Constants shared by the SDK.
 */
public final class Constants {

    /**
     * Each event type pairs a printable label with the numeric ID that is written into cached event
     * arrays. The IDs are not contiguous.
     */
    public enum EventType {
        SESSION_START("SESSION_START", 0),
        ACT_RESUME("ACT_RESUME", 1),
        ACT_PAUSE("ACT_PAUSE", 2),
        SESSION_END("SESSION_END", 3),
        ACT_CREATE("ACT_CREATE", 4),
        SENT_DATA("SENT_DATA", 5),
        /**
         * The user events start at 101 and step by 10. The tests match these numbers in cached
         * lines, so changing an ID changes the stored and uploaded data.
         */
        USER_ACC_LONG("USER_ACC_LONG", 101),
        USER_BEGIN_LONG("USER_BEGIN_LONG", 111),
        USER_END_LONG("USER_END_LONG", 121),
        ERROR_EVENT("ERROR_EVENT", 10000),
        GPS_EVENT("GPS_EVENT", 50);

        private final String label;
        private final int eventId;

        EventType(String label, int eventId) {
            this.label = label;
            this.eventId = eventId;
        }

        /**
         * Returns the label, which here always equals the constant's name.
         */
        @Override
        public final String toString() {
            return label;
        }

        public final int getID() {
            return eventId;
        }
    }
}
