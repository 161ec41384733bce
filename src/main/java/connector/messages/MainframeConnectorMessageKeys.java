package connector.messages;

/**
 * Provides message keys for localized messages used by the Mainframe
 * connector.
 */
public interface MainframeConnectorMessageKeys {

	/** Connection broken message */
	String PE2_ERR_CONNECTION_BROKEN = "pe2_err_connection_broken";

	/** Connection broken error message. */
	String ERR_MSG_PE2_CONNECTION_BROKEN = "err_msg_pe2_connection_broken";

	/** Connection broken suggestion message. */
	String SUGG_MSG_PE2_CONNECTION_BROKEN = "sugg_msg_pe2_connection_broken";

	/** Connection refused error message */
	String ERR_MSG_PE2_CONNECTION_REFUSED = "err_msg_pe2_connection_refused";

	/** Connection refused suggestion message */
	String SUGG_MSG_PE2_CONNECTION_REFUSED = "sugg_msg_pe2_connection_refused";

	/** Invalid administrator or password error message */
	String ERR_MSG_PE2_INAVLID_ADMINISTRATOR_OR_PASSWORD = "err_msg_pe2_inavlid_administrator_or_password";

	/** Invalid administrator or password suggestion message. */
	String SUGG_MSG_PE2_INAVLID_ADMINISTRATOR_OR_PASSWORD = "sugg_msg_pe2_inavlid_administrator_or_password";

	/** Empty user id error message */
	String ERR_MSG_PE2_EMPTY_USER_ID = "err_msg_pe2_empty_USER_ID";

	/** Empty user id suggestion message. */
	String SUGG_MSG_PE2_EMPTY_USER_ID = "sugg_msg_pe2_empty_USER_ID";

	/** Invalid user id error message */
	String ERR_MSG_PE2_INVALID_USER_ID = "err_msg_pe2_invalid_user_id";

	/** Invalid user id suggestion message. */
	String SUGG_MSG_PE2_INVALID_USER_ID = "sugg_msg_pe2_invalid_user_id";

	/** Object does not exist error message */
	String ERR_MSG_PE2_OBJECT_DOESNOT_EXIST = "err_msg_pe2_object_doesnot_exist";

	/** Object does not exist suggestion message */
	String SUGG_MSG_PE2_OBJECT_DOESNOT_EXIST = "sugg_msg_pe2_object_doesnot_exist";

	/** User revoked error message */
	String ERR_MSG_PE2_USER_REVOKED = "err_msg_pe2_user_revoked";

	/** User revoked suggestion message */
	String SUGG_MSG_PE2_USER_REVOKED = "sugg_msg_pe2_user_revoked";

	/** TSS user revoked error message */
	String ERR_MSG_PE2_TSS_USER_REVOKED = "err_msg_pe2_tss_user_revoked";

	/** TSS user revoked suggestion message */
	String SUGG_MSG_PE2_TSS_USER_REVOKED = "sugg_msg_pe2_tss_user_revoked";

	/** Timeout exception */
	String ERR_MSG_PE2_TIMEOUT_EXCEPTION = "err_msg_pe2_timeout_exception";

	/** Timeout suggestion message. */
	String SUGG_MSG_PE2_TIMEOUT_EXCEPTION = "sugg_msg_pe2_timeout_exception";

	/** Empty Port error message. */
	String ERR_MSG_PE2_EMPTY_PORT = "err_msg_pe2_empty_port";

	/**
	 * Empty mandatory credentials suggestion message
	 */
	String SUGG_MSG_PE2_EMPTY_MANDATORY_CREDENTIALS = "sugg_msg_pe2_empty_mandatory_credentials";

	/** Empty password error message. */
	String ERR_MSG_PE2_EMPTY_PASSWORD = "err_msg_pe2_empty_password";

	/**
	 * Empty password suggestion message.
	 */
	String SUGG_MSG_PE2_EMPTY_PASSWORD = "sugg_msg_pe2_empty_password";

	/**
	 * Empty username error message
	 */
	String ERR_MSG_PE2_EMPTY_USERNAME = "err_msg_pe2_empty_username";

	/** Invalid current password on login message. */
	String PE2_LOGIN_INVALID_CURRENT_PASSWORD = "pe2_login_invalid_current_password";

	/** Error message for account restriction. */
	String PE2_AUTH_FAILURE_ACCOUNT_RESTRICTION = "pe2_auth_failure_account_restriction";

	/** Error message for invalid logon hours. */
	String PE2_AUTH_FAILURE_INVALID_LOGON_HOURS = "pe2_auth_failure_invalid_logon_hours";

	/** Error message for account expired. */
	String PE2_AUTH_FAILURE_ACCOUNT_EXPIRED = "pe2_auth_failure_account_expired";

	/** Empty host error message. */
	String ERR_MSG_PE2_EMPTY_HOST = "err_msg_pe2_empty_host";

	/**
	 * Mainframe invalid host or port error message.
	 */
	String ERR_MSG_PE2_INVALID_HOST_OR_PORT = "err_msg_pe2_invalid_host_or_port";

	/**
	 * Invalid host or port suggestion message.
	 */
    String SUGG_MSG_PE2_INVALID_HOST_OR_PORT = "sugg_msg_pe2_invalid_host_or_port";

	/**
	 * Mainframe SSL handshake exception error message.
	 */
	String ERR_MSG_PE2_SSL_HANDSHAKE_EXCEPTION = "err_msg_pe2_ssl_handshake_exception";

	/**
	 * Port out of range error message.
	 */
	String ERR_MSG_PE2_PORT_OUT_OF_RANGE = "err_msg_pe2_port_out_of_range";

	/**
	 * Port out of range suggestion message
	 */
	String SUGG_MSG_PE2_PORT_OUT_OF_RANGE = "sugg_msg_pe2_port_out_of_range";

	/**
	 * Mainframe invalid port error message
	 */
	String ERR_MSG_PE2_INVALID_PORT = "err_msg_pe2_invalid_port";

	/**
	 * Invalid port suggestion message
	 */
	String SUGG_MSG_PE2_INVALID_PORT = "sugg_msg_pe2_invalid_port";

	/**
	 * Invalid MSCS type error message
	 */
	String ERR_MSG_PE2_INVALID_MSCS_TYPE = "err_msg_pe2_invalid_mscs_type";

	/**
	 * Invalid MSCS type suggestion.
	 */
	String SUGG_MSG_PE2_INVALID_MSCS_TYPE = "sugg_msg_pe2_invalid_mscs_type";

    /**
     * Application access error message
     */
    String ERR_MSG_PE2_APPL_ACCESS = "err_msg_pe2_appl_access";

    /**
     * Application access suggestion.
     */
    String SUGG_MSG_PE2_APPL_ACCESS = "sugg_msg_pe2_appl_access";


    /**
     * Empty MSCS Name error message
     */
    String ERR_MSG_PE2_EMPTY_MSCS_NAME = "err_msg_pe2_empty_mscs_name";

	/**
	 * Empty identity attribute error message and suggestion.
	 */
    String ERR_MSG_PE2_EMPTY_IDENTITYATTRIBUTE = "err_msg_pe2_empty_IdentityAttribute";
    /**
     * Suggestion paired with the error key above, which shares its comment. Both values keep the
     * mixed-case segment that the catalog entry must match.
     */
    String SUGG_MSG_PE2_EMPTY_IDENTITYATTRIBUTE = "sugg_msg_pe2_empty_IdentityAttribute";

	/**
     * Invalid MSCS Name suggestion.
     */
    String SUGG_MSG_PE2_INVALID_MSCS_NAME = "sugg_msg_pe2_invalid_mscs_name";

    /**
     * Invalid MSCS Name error message
     */
    String ERR_MSG_PE2_INVALID_MSCS_NAME = "err_msg_pe2_invalid_mscs_name";

    /**
     * Invalid attribute type error message.
     */
    String ERR_MSG_PE2_INVALID_ATTRIBUTE_TYPE = "err_msg_pe2_invalid_attribute_type";

    /**
     * Invalid attribute type suggestion.
     */
    String SUGG_MSG_PE2_INVALID_ATTRIBUTE_TYPE = "sugg_msg_pe2_invalid_attribute_type";

	/**
	 * Error message for locked user.
	 */
	String PE2_AUTH_FAILURE_LOCKED_USER = "pe2_auth_failure_locked_user";

	/**
	 * Error message for disabled user.
	 */
	String PE2_AUTH_FAILURE_DISABLED_USER = "pe2_auth_failure_disabled_user";

	/**
	 * Error key for a role reporting an unsupported version. The value keeps an upper-case
	 * segment, so the localized catalog entry must use the same case, because key lookups match
	 * the exact string.
	 */
	String ERR_MSG_PE2_ACF2_ROLE_UNSUPPORTED_VERSION = "err_msg_pe2_ACF2_role_unsupported_version";

	
	/**
	 * Suggestion paired with the unsupported-version error key above. Like that key, its value is
	 * case-sensitive.
	 */
	String SUGG_MSG_PE2_ACF2_ROLE_UNSUPPORTED_VERSION = "sugg_msg_pe2_ACF2_role_unsupported_version";
	
	/**
	 * Error key for a role whose keywords are out of sync. The mixed case in the value must match
	 * the catalog entry exactly.
	 */
	String ERR_MSG_PE2_ACF2_ROLE_OUT_OF_SYNC_KEYWORDS = "err_msg_pe2_ACF2_role_out_of_sync_keywords";
	
	/**
	 * Suggestion paired with the out-of-sync keywords error above.
	 */
	String SUGG_MSG_PE2_ACF2_ROLE_OUT_OF_SYNC_KEYWORDS = "sugg_msg_pe2_ACF2_role_out_of_sync_keywords";
	
	/**
	 * The value is matched character for character against the catalog. Renaming it, or the
	 * constant, means renaming the catalog entry too, or the lookup finds no message.
	 */
	String ERR_MSG_PE2_ALLOW_ADMIN_WITHPUT_PASSWORD_NO_ERROR = "err_msg_pe2_allow_admin_withput_password_no_error";
	
	/**
	 * Suggestion paired with the error key above, and spelled the same way.
	 */
	String SUGG_MSG_PE2_ALLOW_ADMIN_WITHPUT_PASSWORD_NO_ERROR = "sugg_msg_pe2_allow_admin_withput_password_no_error";

	/**
	 * Error key for an invalid TLS configuration.
	 */
	String ERR_MSG_PE2_INVALID_TLS_CONFIGURATION = "err_msg_pe2_invalid_tls_configuration";

	/**
	 * Suggestion paired with the TLS configuration error above.
	 */
	String SUGG_MSG_PE2_INVALID_TLS_CONFIGURATION = "sugg_msg_pe2_invalid_tls_configuration";

	/**
	 * Invalid AttributeRequest Type error message.
	 */
	String ERR_MSG_PE2_INVALID_ATTRIBUTEREQUEST_TYPE = "err_msg_pe2_invalid_AttributeRequest_type";

	/**
	 * Invalid AttributeRequest value suggestion.
	 */
	String SUGG_MSG_PE2_INVALID_ATTRIBUTEREQUEST_VALUE = "sugg_msg_pe2_invalid_AttributeRequest_value";

	/**
	 * Invalid AttributeRequest Type suggestion.
	 */
	String SUGG_MSG_PE2_INVALID_ATTRIBUTEREQUEST_TYPE = "sugg_msg_pe2_invalid_AttributeRequest_type";

	/**
	 * Error key for an invalid wildcard. Fields of an interface are implicitly public static final
	 * constants, so the compiler copies their values into the classes that use them. Changing a
	 * value here takes effect only after those classes are recompiled.
	 */
	String ERR_MSG_PE2_INVALID_WILDCARD = "err_msg_pe2_invalid_wildcard";

    /**
     * Suggestion paired with the invalid wildcard error above.
     */
    String SUGG_MSG_PE2_INVALID_WILDCARD = "sugg_msg_pe2_invalid_wildcard";

}
