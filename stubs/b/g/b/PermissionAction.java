// Stand-in for the permission library's action type, written from its callers: what a request
// runs when its permissions are granted or denied.
package b.g.b;

public interface PermissionAction {

    void run();
}
