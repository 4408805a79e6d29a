// Stand-in for data binding's ObservableInt (not served): an int holder; nothing observes it here.
package android.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
