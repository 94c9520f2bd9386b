// Stand-in for the company server, used in development and tests only: the methods of the universal table variants (search, header edit and chat, booking, canteen, instant timesheet, travel approval).
package stubserver;

final class VariantMethods {
    private VariantMethods() {
    }

    static void register(CompanyServer s) {
    }
}
