package app.base.presenter.contract.lifecycle;

/**
 * Drives the install view through its fragment's lifecycle.
 */
public interface InstallHandler {
    /**
     * One call for each fragment lifecycle callback of the same name.
     */
    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();
}
