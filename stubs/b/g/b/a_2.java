// Stand-in for the permission library's request under its obfuscated name, written from its
// callers.
package b.g.b;

public class a_2 {

    /** Where the request comes from. */
    public b.g.b.i.a_2 a;
    /** The permissions asked. */
    public String[] b;
    /** The denied action. */
    public PermissionAction c;
    /** The granted action. */
    public PermissionAction d;
    /** The permissions not granted yet. */
    public String[] e;

    public a_2(b.g.b.i.a_2 source) {
        a = source;
    }

    /** Runs the granted action. */
    public void b() {
        d.run();
    }
}
