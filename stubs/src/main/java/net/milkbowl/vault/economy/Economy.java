// Stand-in for Vault's Economy service (not served by any registry); the stand-in server
// registers one that reads the iConomy stand-in's balances.
package net.milkbowl.vault.economy;

public interface Economy {
    boolean has(String playerName, double amount);

    void withdrawPlayer(String playerName, double amount);
}
