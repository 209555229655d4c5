// Stand-in for iConomy 6's Account.
package com.iCo6.system;

public class Account {
    private final Holdings holdings;

    public Account(String name) {
        this.holdings = new Holdings(name);
    }

    public Holdings getHoldings() {
        return holdings;
    }
}
