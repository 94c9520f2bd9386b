// Stand-in for the company server, used in development and tests only: the HR screens' methods.
package stubserver;

final class HrMethods {
    private HrMethods() {
    }

    static void register(CompanyServer s) {
    }
}
