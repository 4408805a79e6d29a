// Data binding DataBindingComponent (not served) under its obfuscated name; only passed around.
package android.databinding;

public interface e_2 {
}
