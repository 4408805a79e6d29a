// RxJava 2 ObservableOnSubscribe (served) under its obfuscated name: a(..) = subscribe.
package c.a;

public interface g_2<T> {
    void a(f_2<T> emitter) throws Exception;
}
