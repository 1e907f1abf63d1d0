/*
 * Holds the four texts of the confirm dialog PlayerActivity shows when a player tries to leave the
 * ad early; askClose skips the dialog when no config is set. Fields left unset stay null and reach
 * the AlertDialog as such.
 */
package selmevex.deema.sdk;

public class DialogConfig {
    private String title;
    private String description;
    private String okButtonText;
    private String cancelButtonText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOkButtonText() {
        return okButtonText;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }
}
