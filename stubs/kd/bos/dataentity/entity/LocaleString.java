// Stand-in for the form platform: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {

    /**
     * This stub keeps one text for all languages, while the platform's LocaleString holds a text
     * per language.
     */
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
