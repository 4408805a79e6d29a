// httpclient's Header (cz.msebera.android.httpclient 4.5.8, served) under its obfuscated name.
package b.a.a.a;

public interface e_2 extends cz.msebera.android.httpclient.Header {
}
