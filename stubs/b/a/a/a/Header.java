// httpclient's Header under the obfuscated package with its real name; the headers loopj hands on are of this type.
package b.a.a.a;

public interface Header extends e_2 {
}
