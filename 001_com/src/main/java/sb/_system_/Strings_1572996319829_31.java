/*
 * Holds string literals as public constants so other code can share one spelling of each. Several
 * plain names such as error, control, connections, subscriptions and statv2 have a partner formed
 * by appending :schema.
 */
package sb._system_;

public final class Strings_1572996319829_31 {
	public static final String __7002210_7002E5_7002E0_70022_ = "10.5.0";
	public static final String __70022system_70022_ = "system";
	public static final String __70022error_70022_ = "error";
	public static final String __70022error_0schema_70022_ = "error:schema";
	public static final String __70022_70022_ = "";
	public static final String __70022control_70022_ = "control";
	public static final String __70022control_0schema_70022_ = "control:schema";
	public static final String __70022connections_70022_ = "connections";
	public static final String __70022connections_0schema_70022_ = "connections:schema";
	public static final String __70022subscriptions_70022_ = "subscriptions";
	public static final String __70022subscriptions_0schema_70022_ = "subscriptions:schema";
	public static final String __70022statv2_70022_ = "statv2";
	public static final String __70022statv2_0schema_70022_ = "statv2:schema";
	/**
	 * Carries a file-style extension, unlike the plain names around it.
	 */
	public static final String __70022system_7002Esbapp_70022_ = "system.sbapp";
	/**
	 * Begins with a colon and a space, so it reads as a suffix appended to another name.
	 */
	public static final String __70022_0_2shutdown_Impl_70022_ = ": shutdownImpl";
	public static final String __70022process_70022_ = "process";
}
