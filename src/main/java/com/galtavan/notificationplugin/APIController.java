package com.galtavan.notificationplugin;

//This class is a interface to call in Java code
public class APIController {
    /**
     * Starts the notification service, whose creation re-arms any stored alarm.
     */
    public static void Initialize()
    {
        Controller.Initialize();
    }

    /**
     * Stores the alarm text and period, then schedules the next alarm.
     */
    public static void UpdateLastUsedApp(String _title, String _content, int _periodSecond)
    {
        Controller.updateLastUsedApp(_title,_content,_periodSecond);
    }
}
