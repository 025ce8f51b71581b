// Stand-in for the form platform: the answer to a message box (OK is reported as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, None
}
