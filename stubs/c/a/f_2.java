// RxJava 2 ObservableEmitter (served) under its obfuscated name, handing on to the real emitter.
package c.a;

import io.reactivex.ObservableEmitter;

public final class f_2<T> {
    private final ObservableEmitter<T> emitter;

    f_2(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    public void onNext(T value) {
        emitter.onNext(value);
    }

    public void onComplete() {
        emitter.onComplete();
    }
}
