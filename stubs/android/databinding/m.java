// Data binding ViewDataBinding (not served), small replacement under its obfuscated name: a(..) static =
// mapBindings, a(View) = setRootTag, e() = requestRebind (runs b() = executeBindings at once),
// c() = hasPendingBindings; b_2 = IncludedLayouts.
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;

public abstract class m {
    private final View root;

    protected m(e_2 bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    /** Slot 0 holds the root; each id of viewsWithIds puts the view found under it into its slot. */
    protected static Object[] a(e_2 bindingComponent, View root, int numBindings, b_2 includes,
            SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        for (int i = 0; viewsWithIds != null && i < viewsWithIds.size(); i++) {
            bindings[viewsWithIds.valueAt(i)] = root.findViewById(viewsWithIds.keyAt(i));
        }
        return bindings;
    }

    protected void a(View view) {
        view.setTag(this);
    }

    protected void e() {
        b();
    }

    public abstract boolean c();

    protected abstract void b();

    public View getRoot() {
        return root;
    }

    public static class b_2 {
    }
}
