// httpclient's ByteArrayEntity (served) under its obfuscated name; a(..) is setContentType.
package b.a.a.a.g;

import b.a.a.a.e_2;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

public class d_2 extends ByteArrayEntity {

    public d_2(byte[] content) {
        super(content);
    }

    public void a(e_2 contentType) {
        setContentType(contentType);
    }
}
