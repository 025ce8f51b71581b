// Stand-in for the form platform: a control of a form, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Places the control on its view (done by the view that creates it). */
    public void bind(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }
}
