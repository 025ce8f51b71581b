// Stand-in for the form platform: listens to progress-bar ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
