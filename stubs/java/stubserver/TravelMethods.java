// Stand-in for the company server, used in development and tests only: the travel (MyTravel) methods.
package stubserver;

final class TravelMethods {
    private TravelMethods() {
    }

    static void register(CompanyServer s) {
    }
}
