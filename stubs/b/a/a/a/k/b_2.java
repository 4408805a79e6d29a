// httpclient's BasicHeader (served) under its obfuscated name.
package b.a.a.a.k;

import b.a.a.a.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

public class b_2 extends BasicHeader implements Header {

    public b_2(String name, String value) {
        super(name, value);
    }
}
