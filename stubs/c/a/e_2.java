// RxJava 2 Observable (served) under its obfuscated name, handing create/observeOn/subscribeOn/subscribe on to it.
package c.a;

import c.a.b.b_2;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

public final class e_2<T> {
    private final Observable<T> observable;

    private e_2(Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> e_2<T> a(final g_2<T> source) {
        return new e_2<T>(Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                source.a(new f_2<T>(emitter));
            }
        }));
    }

    public e_2<T> a(Scheduler scheduler) {
        return new e_2<T>(observable.observeOn(scheduler));
    }

    public e_2<T> b(Scheduler scheduler) {
        return new e_2<T>(observable.subscribeOn(scheduler));
    }

    public void a(final i<T> observer) {
        observable.subscribe(new Observer<T>() {
            @Override
            public void onSubscribe(final Disposable d) {
                observer.onSubscribe(new b_2() {
                    @Override
                    public void dispose() {
                        d.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return d.isDisposed();
                    }
                });
            }

            @Override
            public void onNext(T value) {
                observer.onNext(value);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }
}
