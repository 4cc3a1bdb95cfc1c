package jp.co.midetix.andconnect.entities;

/**
 * One ringtone row of the reminder sound list: its title, its content URI and whether it is chosen.
 */
public class RingstoneInfoBean {

    private String ringName;
    private String ringUri;
    private boolean selected;

    public String getRingName() {
        return ringName;
    }

    public void setRingName(String ringName) {
        this.ringName = ringName;
    }

    public String getRingUri() {
        return ringUri;
    }

    public void setRingUri(String ringUri) {
        this.ringUri = ringUri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
