/*
 * Resolves every user-facing message into public static strings that other classes read directly.
 * The constructor reads the language code from config and looks up "<language>.<section>.<key>" in
 * the translation for each of the 24 fields. When that gives null, it uses the same path under
 * "en". Because the fields are static, each new instance overwrites the values for all readers,
 * which is how the reload subcommand applies new texts; config and translation must both be loaded
 * before construction.
 */
package de.symemex.ServerSigns;

/**
 * ServerSigns Message Handler
 * Loads the messages for the configured language, falling back to the
 * English ("en") entries where a message is not defined for that language.
 */
public class ServerSignsMsgHandler {
    /**
     * Used only for the lookups in the constructor.
     */
    private ServerSigns plugin;
	
	/**
	 * A field stays null if neither the chosen language nor English has its key, and string
	 * concatenation in callers then shows "null" in chat.
	 */
	public static String rightclick_bind_command;
	public static String set_command;
	public static String serversign_created;
	public static String rightclick_list;
	public static String rightclick_set_price;
	public static String set_price;
	public static String rightclick_bind_permission;
	public static String set_permission;
	public static String rightclick_set_cooldown;
	public static String set_cooldown;
	public static String rightclick_del_command;
	public static String del_command;
	public static String rightclick_del_permission;
	public static String del_permission;
	public static String rightcklick_delete;
	public static String commands_removed;
	public static String edit_command;
	public static String no_number;
	public static String not_ready;
	public static String line_not_found;
	public static String not_enough_permissions;
	public static String no_serversign;
	public static String not_enough_money;
	public static String cannot_destroy;

	
	public ServerSignsMsgHandler(final ServerSigns instance) {
		plugin = instance;
		// Read once per construction, so a language change takes effect only when a new handler is
		// built.
		String language = plugin.config.getString("language");
		
		// Because the translation takes its defaults from the bundled file, a key missing on disk
		// is first taken from the bundled section for this language before the English path is
		// tried.
		rightclick_bind_command = plugin.translation.getString(language + ".create.signcommand.rightclick_bind_command");
		if (rightclick_bind_command == null) {
			rightclick_bind_command = plugin.translation.getString("en.create.signcommand.rightclick_bind_command");
		}
		
		set_command = plugin.translation.getString(language + ".create.signcommand.set_command");
		if (set_command == null) {
			set_command = plugin.translation.getString("en.create.signcommand.set_command");
		}

		serversign_created = plugin.translation.getString(language + ".create.signcommand.serversign_created");
		if (serversign_created == null) {
			serversign_created = plugin.translation.getString("en.create.signcommand.serversign_created");
		}

		rightclick_list = plugin.translation.getString(language + ".create.signcommand.rightclick_list");
		if (rightclick_list == null) {
			rightclick_list = plugin.translation.getString("en.create.signcommand.rightclick_list");
		}

		// Sent by the setprice subcommand.
		rightclick_set_price = plugin.translation.getString(language + ".create.price.rightclick_set_price");
		if (rightclick_set_price == null) {
			rightclick_set_price = plugin.translation.getString("en.create.price.rightclick_set_price");
		}

		set_price = plugin.translation.getString(language + ".create.price.set_price");
		if (set_price == null) {
			set_price = plugin.translation.getString("en.create.price.set_price");
		}

		// Also sent for addpermissiongrant.
		rightclick_bind_permission = plugin.translation.getString(language + ".create.permission.rightclick_bind_permission");
		if (rightclick_bind_permission == null) {		
			rightclick_bind_permission = plugin.translation.getString("en.create.permission.rightclick_bind_permission");
		}

		set_permission = plugin.translation.getString(language + ".create.permission.set_permission");
		if (set_permission == null) {
			set_permission = plugin.translation.getString("en.create.permission.set_permission");
		}

		// Sent for both setcooldown and setglobalcooldown.
		rightclick_set_cooldown = plugin.translation.getString(language + ".create.cooldown.rightclick_set_cooldown");
		if (rightclick_set_cooldown == null) {
			rightclick_set_cooldown = plugin.translation.getString("en.create.cooldown.rightclick_set_cooldown");
		}

		set_cooldown = plugin.translation.getString(language + ".create.cooldown.set_cooldown");
		if (set_cooldown == null) {
			set_cooldown = plugin.translation.getString("en.create.cooldown.set_cooldown");
		}

		// Removal texts sit under del, split into signcommand and permission.
		rightclick_del_command = plugin.translation.getString(language + ".del.signcommand.rightclick_del_command");
		if (rightclick_del_command == null) {
			rightclick_del_command = plugin.translation.getString("en.del.signcommand.rightclick_del_command");
		}

		del_command = plugin.translation.getString(language + ".del.signcommand.del_command");
		if (del_command == null) {
			del_command = plugin.translation.getString("en.del.signcommand.del_command");
		}

		rightclick_del_permission = plugin.translation.getString(language + ".del.permission.rightclick_del_permission");
		if (rightclick_del_permission == null) {
			rightclick_del_permission = plugin.translation.getString("en.del.permission.rightclick_del_permission");
		}

		del_permission = plugin.translation.getString(language + ".del.permission.del_permission");
		if (del_permission == null) {
			del_permission = plugin.translation.getString("en.del.permission.del_permission");
		}

		// Field and path both use the spelling "rightcklick_delete", so translation files must use
		// that key.
		rightcklick_delete = plugin.translation.getString(language + ".all.rightcklick_delete");
		if (rightcklick_delete == null) {
			rightcklick_delete = plugin.translation.getString("en.all.rightcklick_delete");
		}

		commands_removed = plugin.translation.getString(language + ".all.commands_removed");
		if (commands_removed == null) {		
			commands_removed = plugin.translation.getString("en.all.commands_removed");
		}

		// The only entry under the adjust section.
		edit_command = plugin.translation.getString(language + ".adjust.edit_command");
		if (edit_command == null) {		
			edit_command = plugin.translation.getString("en.adjust.edit_command");
		}

		no_number = plugin.translation.getString(language + ".error.no_number");
		if (no_number == null) {
			no_number = plugin.translation.getString("en.error.no_number");
		}

		not_ready = plugin.translation.getString(language + ".error.not_ready");
		if (not_ready == null) {
			not_ready = plugin.translation.getString("en.error.not_ready");
		}

		line_not_found = plugin.translation.getString(language + ".error.line_not_found");
		if (line_not_found == null) {
			line_not_found = plugin.translation.getString("en.error.line_not_found");
		}

		// Also sent when a player without admin rights writes a sign carrying one of the
		// configured titles.
		not_enough_permissions = plugin.translation.getString(language + ".error.not_enough_permissions");
		if (not_enough_permissions == null) {	
			not_enough_permissions = plugin.translation.getString("en.error.not_enough_permissions");
		}

		no_serversign = plugin.translation.getString(language + ".error.no_serversign");
		if (no_serversign == null) {	
			no_serversign = plugin.translation.getString("en.error.no_serversign");
		}

		not_enough_money = plugin.translation.getString(language + ".error.not_enough_money");
		if (not_enough_money == null) {	
			not_enough_money = plugin.translation.getString("en.error.not_enough_money");
		}

		// Sent when a player without admin rights breaks a stored sign block and the break is
		// cancelled.
		cannot_destroy = plugin.translation.getString(language + ".error.cannot_destroy");
		if (cannot_destroy == null) {	
			cannot_destroy = plugin.translation.getString("en.error.cannot_destroy");
		}
	}
}
