/* Stand-in for the IDE's Presentation (see README): an action's text and whether it is shown enabled. */
package com.intellij.openapi.actionSystem;

public class Presentation {
    private String text;
    private boolean enabledAndVisible = true;

    public Presentation() {
    }

    public Presentation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabledAndVisible() {
        return enabledAndVisible;
    }

    public void setEnabledAndVisible(boolean enabledAndVisible) {
        this.enabledAndVisible = enabledAndVisible;
    }
}
