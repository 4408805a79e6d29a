// Data binding DataBindingUtil (not served), small replacement: inflates the app's one bound layout with its binding.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qh.tesla.R;
import com.qh.tesla.ui2.LoginBindingImpl;

public final class DataBindingUtil {

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends m> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (layoutId == R.layout.frag_phone_login) {
            return (T) new LoginBindingImpl(null, root);
        }
        throw new IllegalArgumentException("No binding for layout " + layoutId);
    }
}
