// Stand-in for the iConomy 6 plugin class (not served by any registry); the balances live in
// com.iCo6.system.Accounts.
package com.iCo6;

import org.bukkit.plugin.java.JavaPlugin;

public class iConomy extends JavaPlugin {
}
