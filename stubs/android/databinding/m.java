// Data binding ViewDataBinding (not served), small replacement under its obfuscated name; b_2 = IncludedLayouts.
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;

public abstract class m {
    private final View root;

    protected m(e_2 bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    /** mapBindings: slot 0 holds the root; each id of viewsWithIds puts the view found under it into its slot. */
    protected static Object[] a(e_2 bindingComponent, View root, int numBindings, b_2 includes,
            SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        for (int i = 0; viewsWithIds != null && i < viewsWithIds.size(); i++) {
            bindings[viewsWithIds.valueAt(i)] = root.findViewById(viewsWithIds.keyAt(i));
        }
        return bindings;
    }

    /** setRootTag */
    protected void a(View view) {
        view.setTag(this);
    }

    /** requestRebind: binds at once. */
    protected void e() {
        b();
    }

    /** hasPendingBindings */
    public abstract boolean c();

    /** executeBindings */
    protected abstract void b();

    public View getRoot() {
        return root;
    }

    public static class b_2 {
    }
}
