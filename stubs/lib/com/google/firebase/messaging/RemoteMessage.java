/*
 * Holds a data map and an optional notification; this stub's notification has only a title and
 * body, unlike Firebase's.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging message (the Google server can't be reached here): its
 * data and its optional notification.
 */
public class RemoteMessage {

    public static class Notification {
        private final String _title;
        private final String _body;

        Notification(String title, String body) {
            _title = title;
            _body = body;
        }

        public String getTitle() {
            return _title;
        }

        public String getBody() {
            return _body;
        }
    }

    private final Map<String, String> _data;
    private final Notification _notification;

    RemoteMessage(Map<String, String> data, Notification notification) {
        _data = data;
        _notification = notification;
    }

    public Map<String, String> getData() {
        return _data;
    }

    public Notification getNotification() {
        return _notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + _data + (_notification == null ? "" : " notification:" + _notification.getTitle());
    }
}
