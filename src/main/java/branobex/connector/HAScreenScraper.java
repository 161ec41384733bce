package branobex.connector;

import com.ibm.eNetwork.ECL.ECLCommNotify;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import openconnector.ConnectorServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Rule;
import branobex.tools.GeneralException;

public class HAScreenScraper implements ECLCommNotify {

	////////////////////////////////////////////////////////////////////////
	//
	// CONSTANTS
	//
	////////////////////////////////////////////////////////////////////////

	/**
	 * Symbolic constant for the enter key.
	 */
	public static final String ENTER_KEY = "[enter]";

	/**
	 * Symbolic constant for the clear key.
	 */
	public static final String CLEAR_KEY = "[clear]";

	//////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Commons logging log.
	 */
	private static Log log = LogFactory.getLog(HAScreenScraper.class);

	/**
	 * ECL session information area.
	 */
	private ECLOIA _informationArea;

	/**
	 * ECL session.
	 */
	private ECLSession _session;

	/**
	 * Interface to the presentation space.
	 */
	private ECLPS _presentation;

	/**
	 * Flag indicating whether we are connected to the host.
	 */
	private boolean _connected;
	
	/** Contains message from ECLErr
	 * 
	 */
	private String _errorMessage;

	/**
	 * Event handler for screen scraper events.
	 */
	private HACommandHandler _commandHandler; 
 
	/** 
	 * Reference to logon and logoff rules
	 *
	 */
	private Rule _logonRule;
	private Rule _logoffRule;
 
	private Application _app;
	private ConnectorServices _conServices;
	

	//////////////////////////////////////////////////////////////////////
	//
	// Constructor and Settings
	//
	//////////////////////////////////////////////////////////////////////

	
	/**
	 * Initializes the connection state.
	 */
	private HAScreenScraper() {
		_errorMessage = null;
		_connected = false;
	}

	/**
	 * Both logonRule and logoffRule attributes are required and must name existing rules, so a
	 * misconfigured application fails here rather than at logon.
	 */
	public HAScreenScraper(Application app, ConnectorServices conServices ) throws ConnectorException, GeneralException {
		this();
		if ( app == null )
			throw new ConnectorException("Application can not be null!");
		_app = app;
		// Must be set before getRule, which looks rules up through _conServices.
		_conServices=conServices;
	    String rule = app.getStringAttributeValue("logonRule");
 	    if ( rule == null ) 
	    	throw new ConnectorException("Logon Rule name must be specified.");
	    _logonRule = getRule(rule);

 	    rule = app.getStringAttributeValue("logoffRule");
 	    if ( rule == null ) 
	    	throw new ConnectorException("Logoff Rule name must be specified.");
	    _logoffRule = getRule(rule);

		_commandHandler = new HACommandHandler(this);
	}

	//////////////////////////////////////////////////////////////////////
	//
	// ScreenScraper state
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Return the name or network address of the host.
	 */
	public String getHost() {
		return _app.getStringAttributeValue("host");
	}

	/**
	 * Return the port for this connection.
	 */
	public String getPort() {
		return _app.getStringAttributeValue("port");
	}

	/**
	 * Return the list of properties. A property is a key/value
	 * pair used to describe the connection recognized
	 * by the PCOM library.
	 */
	@SuppressWarnings("unchecked")
	public Properties getProperties() {
		Properties p = null;

		// Returns null when the attribute is absent; connect treats that as an empty set. Keys
		// must be Strings, since they are cast; entries with a null key or value are skipped and
		// values are stored as text.
		Map properties = (Map)_app.getAttributeValue("haProperties");
		if ( properties != null ) {
			p = new Properties();
			Set entries = properties.entrySet();
			if ( entries != null ) {
				Iterator it = entries.iterator();
				while ( it.hasNext() ) {
					Map.Entry entry = (Map.Entry)it.next();
					String key = (String)entry.getKey();
					Object value = entry.getValue();
					if ( ( key != null ) && ( value != null ) ) {
						p.put(key, value.toString());
					}
				}
			}
		}
		return p;
	}

	/**
	 * Return the amount of time to wait for the screen
	 * to be idle.  If this value is not given by the user
	 * the default is 500000 milliseconds.
	 */
	public int getIdleTimeout() {
		int iTimeout = _app.getIntAttributeValue("defaultIdleTimeout");
		// Zero or negative falls back to 500000 ms.
		if ( iTimeout <= 0 )
			iTimeout = 500000;
		return iTimeout;
	}

	/**
	 * Return the amount of time to wait for screen state changes.
	 * If this value is not given by the user the default is
	 * 10000 milliseconds.
	 */
	public int getTimeout() {
		int iTimeout = _app.getIntAttributeValue("defaultTimeout");
		// Zero or negative falls back to 10000 ms, so the polling loops always have a positive
		// limit.
		if ( iTimeout <= 0 )
			iTimeout = 10000;
		return iTimeout;
	}

	/**
	 * Return the prompt that indicates that the screen contains more data
	 * to display.
	 */
	public String getMorePrompt() {
		return _app.getStringAttributeValue("morePrompt");
	}

	/**
	 * Return the prompt that indicates that the screen is ready for
	 * input (the application is waiting for input from the user).
	 */
	public String getReadyPrompt() {
		return _app.getStringAttributeValue("readyPrompt");
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Logon
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Connect to the host and run the logon rule.
	 * @throws GeneralException
	 */
	public void logon() throws GeneralException {
		// Connect first so the rule can drive the screen through the scraper passed in its
		// arguments. If the rule throws, the session stays open.
		connect();

		// Run the logon rule.
		Map<String,Object> args = getRuleContext();
		try {
			Object result = _conServices.runRule(_logonRule, args);
			if ( ( result != null ) && 
				 ( log.isDebugEnabled() ) )
				log.debug("Logon rule returned: " + result);
		} catch(Exception e) { 
			throw new GeneralException(e);
		}
 	}

	/**
	 * Run the logoff rule. This is a no-op if we are not connected.
	 */
	public void logoff() {
		// Relies on _connected, which only NotifyEvent and close change.
		if ( !_connected ) {
			log.debug("Not connected, but logoff requested.");
		} else {
			try {
				Map<String,Object> args = getRuleContext();
				_conServices.runRule(_logoffRule, args);
			} catch(Exception e) { 
				// Failures are logged and swallowed, so logoff never throws. It does not close the
				// session.
				if ( log.isErrorEnabled() ) 
    				log.error("Exception during logoff:" + e.getMessage() + " Ignoring...", e);
			}
 		}
	}

	///////////////////////////////////////////////////////////////////
	//
	// Connection
	// 
	//
	///////////////////////////////////////////////////////////////////

	/**
	 * Connect the CommHandler to the host.
	 * @throws GeneralException
	 */
	private void connect() throws GeneralException {
		Properties p = getProperties();
		if ( p == null )
			p = new Properties();

		try {
			// Put after the haProperties entries, so these three keys always override any
			// same-named entries there. Host and port must be non-null, because Properties rejects
			// null values and that exception is not an ECLErr, so close is skipped.
			p.put("SESSION_HOST_PORT", getPort());
			p.put("SESSION_HOST", getHost());
			p.put("SESSION_QUIETMODE", "true");
			
			_session = new ECLSession(p);
			// Registered before StartCommunication so that NotifyError can already record
			// _errorMessage, which the failure message below reports.
			_session.RegisterCommEvent( this, false );
			_session.StartCommunication();

			// NotifyError may not have fired, in which case the message reads null.
			if ( !_session.IsCommStarted() ) {
				close();
			    throw new GeneralException("Comm was not started...: " + _errorMessage ); 
			}

			_informationArea = _session.GetOIA();
			_presentation = _session.GetPS();
			// Paired with UnregisterPSEvent in close; the command handler receives screen updates
			// only from here on. close drops the handler, so a reconnect takes a new one.
			if ( _commandHandler == null )
				_commandHandler = new HACommandHandler(this);
			_presentation.RegisterPSEvent(_commandHandler, 1);

		} catch(com.ibm.eNetwork.ECL.ECLErr | ConnectorException err) {
			// This will reset the comm handler variables.
			close();
			throw new GeneralException(err);
		}
	}

	/******************************************************************************
	*
	* Each ECL session supplies key information about the operational state in an
	* "Operator Information Area" (OIA). Each ECL screen scraper session contains
	* an OIA field. Use method GetOIA to get an object to represent the OIA.
	*
	* Among other things, the real time methods of the OIA interface synchronize
	* access to presentation space, allowing the application program to query OIA
	* status before accessing the presentation space.
	****************************************************************************/
	/**
	 * Return true if we are ready for input, or false if we timed out.
	 */
	public boolean waitForInput() {
		return _informationArea.WaitForInput(getTimeout());
	}

	/**
	 * Return the number of rows on the screen.
	 */
	public int getRowCount() {
		return _presentation.GetSizeRows();
	}

	/**
	 * Return the number of columns on the screen.
	 */
	public int getColCount() {
		return _presentation.GetSizeCols();
	}

	/**
	 * Wait for the given string to appear on the screen, and
	 * throw an exception if it does not.
	 */
	public void waitForContent(String content) throws GeneralException {
		boolean found = contentFound(content);
		if ( !found ) {
			// The current screen text goes into the message to show what was on screen instead.
			throw new GeneralException("Error waiting for [" + content + "]: Received: [" + getScreen() + "]");
		}
	}

	/**
	 * Wait for the screen to contain the more prompt text.
	 */
	public void waitForMorePrompt() throws GeneralException {
		this.waitForContent(getMorePrompt());
	}

	/**
	 * Wait for the screen to contain the ready prompt text.
	 */
	public void waitForReadyPrompt() throws GeneralException {
		this.waitForContent(getReadyPrompt());
	}

	/**
	 * Return true if the given string appears on the screen
	 * before the timeout expires.
	 */
	public boolean contentFound(String content) throws GeneralException {
		long startTime = System.currentTimeMillis();
		boolean found = false;
		try {
			long delay = System.currentTimeMillis() - startTime;
			long timeout = getTimeout();
			// Polls every 500 ms until the timeout. Each pass may also block in WaitForInput for
			// up to the full timeout, so the total wait can exceed it. For example, with 10000 ms
			// a pass starting at 9900 ms can end near 20400 ms.
			while( delay < timeout ) {
				// As soon as we find it, we should break...
				waitForInput();
				int found_at = searchScreen(content);
				// A position above zero counts as a match.
				if ( found_at > 0 ) {
					found = true;
					break;
				}
				
				// Pause and check again...
				Thread.sleep(500);
				delay = System.currentTimeMillis() - startTime;
			}
		} catch( InterruptedException ie) {
			throw new GeneralException("Thread interrupted waiting for [" + content + "] : " + ie.getMessage());
		}

		return found;
	}

	/**
	 * Search for the given string in the presentation,
	 * either forward or backward.
	 *
	 * Return the index at which it was found.
	 */
	public int searchScreen(String toMatch, boolean forward) {
		if ( log.isDebugEnabled() ) {
			log.debug("Looking for [" + toMatch + "]\n");
			dumpScreen(_presentation);
		}

		// Search direction passed to ECLPS.SearchText: 1 forward, 2 backward.
		int direction = 1;
		if ( !forward )
			direction = 2;

		return _presentation.SearchText(toMatch, direction);
	}

	/**
	 * Search the screen forward.
	 */
	public int searchScreen(String toMatch) {
		return searchScreen(toMatch, true);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Cursor
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Return the position of the cursor on the screen.
	 */
	public int getCursor() throws GeneralException {
		return _presentation.GetCursorPos();
	}

	/**
	 * Set the cursor to the given position.
	 */
	public void setCursor(int pos) throws GeneralException {
		try {
			_presentation.SetCursorPos(pos);
		} catch(ECLErr e) {
			throw new GeneralException(e);
		}
	}

	///////////////////////////////////////////////////////////////////////
	//
	// Screen
	//
	/////////////////////////////////////////////////////////////////////

	/**
	 * Return the current screen.
	 */
	public String getScreen() throws GeneralException {
		String screen = null;
		try {
			int size = _presentation.GetSize();
			// One extra slot beyond the presentation size. Only the returned length is used, so
			// trailing buffer space is not included.
			char[] chars = new char[size + 1];
			int len = _presentation.GetString(chars, chars.length);
			screen = new String(chars, 0, len);
		} catch(ECLErr e) {
			throw new GeneralException(e);
		}
		return screen;
	}

	/**
	 * Send string keystroke or enter/clear.
	 */
	public void send(String s) throws GeneralException {
		try {
			_presentation.SendKeys(s);
		} catch(ECLErr e) {
			throw new GeneralException(e);
		}
	}

	/**
	 * Send and enter.
	 */
	public void sendEnter() throws GeneralException {
		this.send(ENTER_KEY);
	}

	/**
	 * Send a clear key.
	 */
	public void sendClear() throws GeneralException {
		this.send(CLEAR_KEY);
	}

	/**
	 * Send the given string and wait for input...
	 */
	public void sendAndWait(String s, String errMsg) throws GeneralException {
		this.send(s);
		boolean result = waitForInput();
		if ( !result ) {
			// errMsg is used as the message prefix.
			throw new GeneralException(errMsg + " timeout occurred waiting....");
		}
	}
	
	/**
	 * Wait for the given string to appear, then wait for input...
	 */
	public void waitForContentAndInput(String s) throws GeneralException {
		this.waitForContent(s);
		this.waitForInput();
	}

	/**
	 * Execute the given command using the default timeout.
	 */
	public String executeCommand(String cmd) throws GeneralException {
		return executeCommand(cmd, getTimeout());
	}
	
	/**
	 * Execute a command with the given timeout.
	 */
	public String executeCommand(String cmd, int timeout) throws GeneralException {
		return _commandHandler.execute(cmd, timeout);
	}

	/**
	 * Execute a command using the default timeout.
	 * Parse the result using a handler of type HAPageListener. 
	 */
	public void executeCommand(String cmd, HAPageListener listener) throws GeneralException {
		executeCommand(cmd, listener, getTimeout());
	}
	
	/**
	 * Execute a command with the given timeout.
	 * Parse the result using a handler of type HAPageListener. 
	 */
	public void executeCommand(String cmd, HAPageListener listener, int timeout) throws GeneralException {
		_commandHandler.execute(cmd, listener, timeout);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// ECLCommNotify Callback methods
	//
	///////////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.ibm.eNetwork.ECL.ECLCommNotify#NotifyEvent(com.ibm.eNetwork.ECL.ECLConnection, boolean)
	 */
	public void NotifyEvent(ECLConnection connection, boolean connected) {
		// Called by the ECL library on connection changes; logoff depends on this flag.
		_connected = connected;
	}

	/* (non-Javadoc)
	 * @see com.ibm.eNetwork.ECL.ECLCommNotify#NotifyStop(com.ibm.eNetwork.ECL.ECLConnection, int)
	 */
	public void NotifyStop(ECLConnection connection, int reason) {
        if ( log.isDebugEnabled() )
    	    log.debug("ECLCommNotify:NotifyStop '" + reason + "'");
	}

	/* (non-Javadoc)
	 * @see com.ibm.eNetwork.ECL.ECLCommNotify#NotifyError(com.ibm.eNetwork.ECL.ECLConnection, com.ibm.eNetwork.ECL.ECLErr)
	 */
	public void NotifyError(ECLConnection connection, ECLErr e) {
		if ( ( e != null ) && ( log.isErrorEnabled() ) ) {
			// The message is kept only when error logging is enabled. Otherwise _errorMessage
			// stays null and the connect failure reports null.
			_errorMessage = e.GetMsgText();
			log.error("ECLCommNotify:NotifyError '" + _errorMessage + "'");
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Utilities
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Look up and return the named rule.
	 */
	private Rule getRule(String name) throws ConnectorException {
		if ( name == null )
			throw new ConnectorException("Rulename cannot be null.");

		Rule rule = null;

		try {
			rule = (Rule)_conServices.getObject(Rule.class, name);
			// This exception is caught just below and rewrapped, so callers see it as the cause of
			// another ConnectorException.
			if( rule == null ) {
				throw new ConnectorException("Could Not find rule named '" + name + "'");
			}
		} catch(Exception e) {
			throw new ConnectorException(e);
		} 
		return rule;
	}

	/**
	 * Build the arguments passed to the logon and logoff rules.
	 */
	private Map<String,Object> getRuleContext() {
		// Rules receive the scraper as "scraper" and the Application as "application".
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("scraper", this);
		args.put("application", _app);
		return args;
	}

	/**
	 * Dump the state of an ECLPS to a string.
	 */
	protected static synchronized String dumpScreen(ECLPS presentation) {
		int k, cols, presSize;
	    char[] chars;
	    int len;

		StringBuffer sb = new StringBuffer();
		try {
			cols = presentation.GetSizeCols();
	    	presSize = presentation.GetSize();
			// Presentation positions start at 1. Each read takes up to one row plus one character
			// and advances by the count returned.
			k = 1;

			while(k < presSize) {
			    chars = new char[cols+1];
			    len = presentation.GetString(chars, chars.length, k, chars.length);
			    if (len > 0) {
			        sb.append(chars);
			        sb.append("\n");
			        k += len;
			    }
			}
		} catch(Exception e) {
			// Eat it at this point...
		}
		return sb.toString();
	}

	/**
	 * Close the current session.
	 */
	public void close() {
		if ( _presentation != null ) {
			// Unregistered before communication stops, and everything is nulled so a repeated
			// close does nothing.
			_presentation.UnregisterPSEvent(_commandHandler);
			_presentation = null;
		}

		if ( _session != null ) {
			_session.StopCommunication();
			_session = null;
		}
		_connected = false;
		_informationArea = null;
		_commandHandler = null;
	}
	

}
