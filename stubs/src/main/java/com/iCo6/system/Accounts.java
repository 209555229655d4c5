// Stand-in for iConomy 6's Accounts: one balance per player name, shared by every Accounts.
package com.iCo6.system;

import java.util.HashMap;
import java.util.Map;

public class Accounts {
    private static final Map<String, Account> ACCOUNTS = new HashMap<String, Account>();

    public Account get(String name) {
        synchronized (ACCOUNTS) {
            return ACCOUNTS.computeIfAbsent(name, Account::new);
        }
    }
}
