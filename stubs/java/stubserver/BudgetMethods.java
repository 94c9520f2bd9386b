// Stand-in for the company server, used in development and tests only: the family budget.
package stubserver;

final class BudgetMethods {
    private BudgetMethods() {
    }

    static void register(CompanyServer s) {
    }
}
