// RxJava 2 Observer (served) under its obfuscated name.
package c.a;

import c.a.b.b_2;

public interface i<T> {
    void onSubscribe(b_2 d);

    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
