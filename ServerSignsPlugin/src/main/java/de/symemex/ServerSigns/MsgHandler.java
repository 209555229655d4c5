/*
 * Loads the plugin's player-facing message texts into public static String fields that other code
 * reads directly by name. The constructor takes the language code from the config's language entry
 * and, for each message, looks up <language>.<path> in the translation configuration. When that
 * lookup yields null, it repeats it under en.<path>. Because the fields are static, each new
 * MsgHandler overwrites them, so it must be built after config and translation are loaded and
 * before any message is shown; until then every field is null.
 */
package de.symemex.ServerSigns;

public class MsgHandler {

	/**
	 * Only the constructor uses this, to reach config and translation.
	 */
	private ServerSignsPlugin plugin;
	
	/**
	 * This field and the three after it are read from create.signcommand.
	 */
	public static String rightclick_bind_command;
	
	public static String set_command;
	
	public static String serversign_created;
	
	public static String rightclick_list;

	/**
	 * Together with set_price, read from create.price.
	 */
	public static String rightclick_set_price;
	
	public static String set_price;
	
	/**
	 * Together with set_permission, read from create.permission.
	 */
	public static String rightclick_bind_permission;

	public static String set_permission;
	
	/**
	 * Together with set_cooldown, read from create.cooldown.
	 */
	public static String rightclick_set_cooldown;
	
	public static String set_cooldown;
	
	/**
	 * Together with del_command, read from del.signcommand.
	 */
	public static String rightclick_del_command;
	
	public static String del_command;
	
	/**
	 * Together with del_permission, read from del.permission.
	 */
	public static String rightclick_del_permission;
	
	public static String del_permission;
	
	/**
	 * The lookup key uses this same spelling, all.rightcklick_delete, so a translation file must
	 * use it as well.
	 */
	public static String rightcklick_delete;

	/**
	 * Read from all.commands_removed.
	 */
	public static String commands_removed;

	/**
	 * Read from adjust.edit_command.
	 */
	public static String edit_command;
	
	/**
	 * This field and every one down to need_confirmation are read from the error section.
	 */
	public static String no_number;
		
	public static String not_ready;

	public static String line_not_found;

	public static String not_enough_permissions;

	public static String no_serversign;
	
	public static String not_enough_money;
	
	public static String cannot_destroy;
	
	public static String need_confirmation_cost;
	
	public static String need_confirmation;
	
	/**
	 * The copy and paste prompts are read from create.copy.
	 */
	public static String rightclick_copy;
	
	public static String rightclick_paste;
	
	/**
	 * Together with reset_cooldown, read from adjust, next to edit_command.
	 */
	public static String rightclick_reset_cooldown;
	
	public static String reset_cooldown;
	
	/**
	 * Each field is resolved by the same pair of getString calls. Adding a message means adding a
	 * static field, its key in the translation file (at least under en) and one more pair of lines
	 * here.
	 */
	public MsgHandler(ServerSignsPlugin instance) {
		this.plugin = instance;
		
		// read messages, falling back to English where the configured language lacks one
			String lang = plugin.config.getString("language");
			// For language de, this looks up de.create.signcommand.rightclick_bind_command and, if
			// that is absent, en.create.signcommand.rightclick_bind_command. A key present with an
			// empty text is not null, so it is kept and not replaced by English.
			rightclick_bind_command = plugin.translation.getString(lang+".create.signcommand.rightclick_bind_command");
			if (rightclick_bind_command == null)
				rightclick_bind_command = plugin.translation.getString("en.create.signcommand.rightclick_bind_command");
			set_command = plugin.translation.getString(lang+".create.signcommand.set_command");
			if (set_command == null)
				set_command = plugin.translation.getString("en.create.signcommand.set_command");
			serversign_created = plugin.translation.getString(lang+".create.signcommand.serversign_created");
			if (serversign_created == null)
				serversign_created = plugin.translation.getString("en.create.signcommand.serversign_created");
			rightclick_list = plugin.translation.getString(lang+".create.signcommand.rightclick_list");
			if (rightclick_list == null)
				rightclick_list = plugin.translation.getString("en.create.signcommand.rightclick_list");
			rightclick_set_price = plugin.translation.getString(lang+".create.price.rightclick_set_price");
			if (rightclick_set_price == null)
				rightclick_set_price = plugin.translation.getString("en.create.price.rightclick_set_price");
			set_price = plugin.translation.getString(lang+".create.price.set_price");
			if (set_price == null)
				set_price = plugin.translation.getString("en.create.price.set_price");
			rightclick_bind_permission = plugin.translation.getString(lang+".create.permission.rightclick_bind_permission");
			if (rightclick_bind_permission == null)
				rightclick_bind_permission = plugin.translation.getString("en.create.permission.rightclick_bind_permission");
			set_permission = plugin.translation.getString(lang+".create.permission.set_permission");
			if (set_permission == null)
				set_permission = plugin.translation.getString("en.create.permission.set_permission");
			rightclick_set_cooldown = plugin.translation.getString(lang+".create.cooldown.rightclick_set_cooldown");
			if (rightclick_set_cooldown == null)
				rightclick_set_cooldown = plugin.translation.getString("en.create.cooldown.rightclick_set_cooldown");
			set_cooldown = plugin.translation.getString(lang+".create.cooldown.set_cooldown");
			if (set_cooldown == null)
				set_cooldown = plugin.translation.getString("en.create.cooldown.set_cooldown");
			// The deletion messages sit under del, with subsection names matching those under
			// create.
			rightclick_del_command = plugin.translation.getString(lang+".del.signcommand.rightclick_del_command");
			if (rightclick_del_command == null)
				rightclick_del_command = plugin.translation.getString("en.del.signcommand.rightclick_del_command");
			del_command = plugin.translation.getString(lang+".del.signcommand.del_command");
			if (del_command == null)
				del_command = plugin.translation.getString("en.del.signcommand.del_command");
			rightclick_del_permission = plugin.translation.getString(lang+".del.permission.rightclick_del_permission");
			if (rightclick_del_permission == null)
				rightclick_del_permission = plugin.translation.getString("en.del.permission.rightclick_del_permission");
			del_permission = plugin.translation.getString(lang+".del.permission.del_permission");
			if (del_permission == null)
				del_permission = plugin.translation.getString("en.del.permission.del_permission");
			// The all section holds the messages for clearing a sign: the delete prompt here and
			// commands_removed below.
			rightcklick_delete = plugin.translation.getString(lang+".all.rightcklick_delete");
			if (rightcklick_delete == null)
				rightcklick_delete = plugin.translation.getString("en.all.rightcklick_delete");
			commands_removed = plugin.translation.getString(lang+".all.commands_removed");
			if (commands_removed == null)
				commands_removed = plugin.translation.getString("en.all.commands_removed");
			edit_command = plugin.translation.getString(lang+".adjust.edit_command");
			if (edit_command == null)
				edit_command = plugin.translation.getString("en.adjust.edit_command");
			// Error texts follow the same fallback, so a language may translate only some of them
			// and show English for the rest.
			no_number = plugin.translation.getString(lang+".error.no_number");
			if (no_number == null)
				no_number = plugin.translation.getString("en.error.no_number");
			not_ready = plugin.translation.getString(lang+".error.not_ready");
			if (not_ready == null)
				not_ready = plugin.translation.getString("en.error.not_ready");
			line_not_found = plugin.translation.getString(lang+".error.line_not_found");
			if (line_not_found == null)
				line_not_found = plugin.translation.getString("en.error.line_not_found");
			not_enough_permissions = plugin.translation.getString(lang+".error.not_enough_permissions");
			if (not_enough_permissions == null)
				not_enough_permissions = plugin.translation.getString("en.error.not_enough_permissions");
			no_serversign = plugin.translation.getString(lang+".error.no_serversign");
			if (no_serversign == null)
				no_serversign = plugin.translation.getString("en.error.no_serversign");
			not_enough_money = plugin.translation.getString(lang+".error.not_enough_money");
			if (not_enough_money == null)
				not_enough_money = plugin.translation.getString("en.error.not_enough_money");
			cannot_destroy = plugin.translation.getString(lang+".error.cannot_destroy");
			if (cannot_destroy == null)
				cannot_destroy = plugin.translation.getString("en.error.cannot_destroy");
			need_confirmation_cost = plugin.translation.getString(lang+".error.need_confirmation_cost");
			if (need_confirmation_cost == null)
				need_confirmation_cost = plugin.translation.getString("en.error.need_confirmation_cost");
			need_confirmation = plugin.translation.getString(lang+".error.need_confirmation");
			if (need_confirmation == null)
				need_confirmation = plugin.translation.getString("en.error.need_confirmation");
			// The copy and paste prompts come from a subsection of create, not from adjust.
			rightclick_copy = plugin.translation.getString(lang+".create.copy.rightclick_copy");
			if (rightclick_copy == null)
				rightclick_copy = plugin.translation.getString("en.create.copy.rightclick_copy");
			rightclick_paste = plugin.translation.getString(lang+".create.copy.rightclick_paste");
			if (rightclick_paste == null)
				rightclick_paste = plugin.translation.getString("en.create.copy.rightclick_paste");
			rightclick_reset_cooldown = plugin.translation.getString(lang+".adjust.rightclick_reset_cooldown");
			if (rightclick_reset_cooldown == null)
				rightclick_reset_cooldown = plugin.translation.getString("en.adjust.rightclick_reset_cooldown");
			// The last lookup pair; after it every static field holds either the chosen language's
			// text, the English one, or null.
			reset_cooldown = plugin.translation.getString(lang+".adjust.reset_cooldown");
			if (reset_cooldown == null)
				reset_cooldown = plugin.translation.getString("en.adjust.reset_cooldown");
	}

}
