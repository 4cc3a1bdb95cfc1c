/*
 * Carries one untyped payload that a caller sets and reads back later; it starts null.
 */
package jp.co.midetix.cooldevicelibrary.state;

/**
 * StateMachine のイベントに付くデータ (msg.obj).
 */
public class EventParam {

    private Object data;

    public EventParam() {
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
