/*
 * Callback pair notified when the application resumes and when it pauses.
 */
package hoko.io.hokoconnectkit.helpers.lifecycle;

public interface ApplicationLifecycleCallback {

    void onResume();

    void onPause();
}
