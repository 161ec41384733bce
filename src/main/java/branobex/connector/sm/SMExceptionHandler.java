/*
 * Turns any exception into a connector exception by searching the text of its toString() for known
 * messages and codes. Each match throws ConnectionFailedException, InvalidConfigurationException
 * or ObjectNotFoundException, carrying an error-message key, a suggestion key and the original
 * exception as cause. Anything unmatched ends as a plain ConnectorException. Every path ends in a
 * throw, so checkException never returns normally.
 */
package branobex.connector.sm;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;

public class SMExceptionHandler {

	/**
	 * Instances hold no state; the only behaviour is the static method below.
	 */
	public SMExceptionHandler() {
	}

	/**
	 * A method to handle Exceptions specific to PE
	 * 
	 * @param ex the exception to translate into a connector exception
	 */
	public static void checkException(Exception ex) throws ConnectorException {
		// Throwable.toString() gives the class name followed by the message, so a test can match
		// an exception type name as well as message text. Text that appears only in the cause
		// chain is not part of this string unless the message itself repeats it.
		String strExp = ex.toString();
		// Branches are tried top to bottom and the first match wins. The contains() tests are
		// case-sensitive, so "Managed System name is invalid" is not caught by the later "Name is
		// invalid" test, because of its lowercase n.
		if (strExp.contains("Connection refused: connect") || strExp.contains("Connection timed out: connect")) {
			throw new ConnectionFailedException("err_msg_pe2_connection_refused",
					"sugg_msg_pe2_connection_refused", ex);
		} else if (strExp.contains("Connection with Connector Gateway broken")) {
			throw new ConnectionFailedException("err_msg_pe2_connection_broken",
					"sugg_msg_pe2_connection_broken", ex);
		} else if (strExp.contains("Invalid wild card specified")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_wildcard",
					"sugg_msg_pe2_invalid_wildcard",ex);
		} else if (strExp.contains("Please check the host name and port configured")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_host_or_port",
					"sugg_msg_pe2_invalid_host_or_port", ex);
		} else if (strExp.contains("Please check the port configured")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_port",
					"sugg_msg_pe2_invalid_port", ex);
		} else if (strExp.contains("CTS1329E") ||
				strExp.contains("CTS1301E") ||
				strExp.contains("Managed System name is invalid")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_mscs_name",
					"sugg_msg_pe2_invalid_mscs_name", ex);
		} else if (strExp.contains("CTS1081E") ||
				strExp.contains("CTS1088E") ||
				strExp.contains("CTS1091E") ||
				strExp.contains("CTS1454I")
				) {
			throw new InvalidConfigurationException("err_msg_pe2_inavlid_administrator_or_password",
					"sugg_msg_pe2_inavlid_administrator_or_password", ex);
		} else if (strExp.contains("host value was null")) {
			throw new InvalidConfigurationException("err_msg_pe2_empty_host",
					"sugg_msg_pe2_empty_mandatory_credentials", ex);
		} else if (strExp.contains("port value was null")) {
			throw new InvalidConfigurationException("err_msg_pe2_empty_port",
					"sugg_msg_pe2_empty_mandatory_credentials", ex);
		} else if (strExp.contains("MscsName value was null")) {
			throw new InvalidConfigurationException("err_msg_pe2_empty_mscs_name",
					"sugg_msg_pe2_empty_mandatory_credentials", ex);
		} else if (strExp.contains("user value was null")) {
			throw new InvalidConfigurationException("err_msg_pe2_empty_username",
					"sugg_msg_pe2_empty_mandatory_credentials", ex);
		} else if (strExp.contains("CTS1034S")) {
			throw new InvalidConfigurationException("err_msg_pe2_empty_password",
					"sugg_msg_pe2_empty_password", ex);
		} else if (strExp.contains("CTS1374E")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_mscs_type",
					"sugg_msg_pe2_invalid_mscs_type", ex);
		} else if (strExp.contains("NumberFormatException: For input string:")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_tls_configuration"
					, "sugg_msg_pe2_invalid_tls_configuration", ex);
		} else if(strExp.contains("SSLHandshakeException: Remote host closed connection during handshake") ||
				strExp.contains("peer not authenticated") ||
				strExp.contains("Received fatal alert: bad_certificate")) {
			throw new InvalidConfigurationException("err_msg_pe2_ssl_handshake_exception",
					"sugg_msg_pe2_invalid_tls_configuration",ex);
		} else if (strExp.contains("CTS1097E")) {
			throw new InvalidConfigurationException("err_msg_pe2_allow_admin_withput_password_no_error",
					"sugg_msg_pe2_allow_admin_withput_password_no_error", ex);
		} else if (strExp.contains("CTS1098E")) {
			throw new InvalidConfigurationException(
					"err_msg_pe2_appl_access", "sugg_msg_pe2_appl_access",ex);
		} else if (strExp.contains("CTS4553I") && strExp.contains("TSS")) {
			throw new InvalidConfigurationException("err_msg_pe2_tss_user_revoked" ,
					"sugg_msg_pe2_tss_user_revoked", ex);
		} else if (strExp.contains("CTS4553I")) {
			throw new InvalidConfigurationException("err_msg_pe2_user_revoked", 
					"sugg_msg_pe2_user_revoked", ex);
		} else if(strExp.contains("TimeoutException")) {
			throw new ConnectionFailedException("err_msg_pe2_timeout_exception",
					"sugg_msg_pe2_timeout_exception", ex);
		} else if(strExp.contains("Missing account identity")) {
			throw new InvalidConfigurationException("err_msg_pe2_empty_USER_ID", 
					"sugg_msg_pe2_empty_USER_ID", ex);
		} else if(strExp.contains("Invalid value for attribute")) {
			// The single-argument constructor is used here, so no message or suggestion keys are
			// attached.
			throw new InvalidConfigurationException(ex);
		}else if(strExp.contains("Name is invalid")) {
			throw new InvalidConfigurationException("err_msg_pe2_invalid_user_id", 
					"sugg_msg_pe2_invalid_user_id", ex);
		}else if(strExp.contains("port out of range")) {
			throw new InvalidConfigurationException("err_msg_pe2_port_out_of_range", 
					"sugg_msg_pe2_port_out_of_range", ex);
		}else if(strExp.contains("Object does not exist")) {
			throw new ObjectNotFoundException("err_msg_pe2_object_doesnot_exist",
					"sugg_msg_pe2_object_doesnot_exist", ex);
		}else if(strExp.contains("release 16.0 is required for Roles support")) {
			throw new InvalidConfigurationException("err_msg_pe2_ACF2_role_unsupported_version",
					"sugg_msg_pe2_ACF2_role_unsupported_version", ex);
		}else if(strExp.contains("was not found in file RSSKWDS for function ADDXROL")
				|| strExp.contains("was not found in file RSSKWDS for function ADDXSGP")){
			throw new InvalidConfigurationException("err_msg_pe2_ACF2_role_out_of_sync_keywords",
					"sugg_msg_pe2_ACF2_role_out_of_sync_keywords", ex);
		}else {
			// The fallback keeps the original exception, so unrecognised failures still reach the
			// caller as a ConnectorException.
			throw new ConnectorException(ex);
		}
	}

}
