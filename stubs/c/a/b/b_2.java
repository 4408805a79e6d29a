// RxJava 2 Disposable (served) under its obfuscated name.
package c.a.b;

import io.reactivex.disposables.Disposable;

public interface b_2 extends Disposable {
}
