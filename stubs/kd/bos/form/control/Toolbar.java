// Stand-in for the form platform: a toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
