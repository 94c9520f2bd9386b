// Stand-in for the company server, used in development and tests only: the universal table methods (request types 470/480/490, documents 251/252/253) and the literal table methods.
package stubserver;

final class TableMethods {
    private TableMethods() {
    }

    static void register(CompanyServer s) {
    }
}
