// Stand-in for iConomy 6's Holdings: a player's balance; each change is printed.
package com.iCo6.system;

public class Holdings {
    private final String name;
    private double balance;

    public Holdings(String name) {
        this.name = name;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * Prints each new balance to standard output, which iConomy's Holdings does not.
     */
    public void setBalance(double balance) {
        this.balance = balance;
        System.out.println("balance of " + name + ": " + balance);
    }

    public boolean hasEnough(double amount) {
        return balance >= amount;
    }

    public void subtract(double amount) {
        if (amount != 0) {
            setBalance(balance - amount);
        }
    }
}
