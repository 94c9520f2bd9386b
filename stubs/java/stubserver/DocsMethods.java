// Stand-in for the company server, used in development and tests only: documents, payslips, contracts, logs, setAzienda and the files they hand out.
package stubserver;

final class DocsMethods {
    private DocsMethods() {
    }

    static void register(CompanyServer s) {
    }
}
