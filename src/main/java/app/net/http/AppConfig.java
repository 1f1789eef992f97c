package app.net.http;

/** The app's settings. */
public class AppConfig {

    private static final AppConfig settings = new AppConfig();

    private boolean saveToStorage;

    public static AppConfig getSettings() {
        return settings;
    }

    /** Whether the images of colour tasks are kept in storage; off until enabled. */
    public boolean isSaveToStorage() {
        return saveToStorage;
    }

    public void enableSaveToStorage() {
        saveToStorage = true;
    }
}
