package branobex.connector;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

/**
 * Runs a command on the host through the screen scraper and collects its output screen by
 * screen: while the more prompt shows, the page is kept and Enter asks for the next one; the
 * screen that shows the ready prompt is the last page.
 *
 * Registered with the presentation space (ECLPS.RegisterPSEvent) by the scraper, it uses the
 * screen update events only to wake up the waiting loop; all screen reading and key sending
 * happens on the caller's thread, or on the pager thread of execute(cmd, listener, timeout).
 */
public class HACommandHandler implements ECLPSListener {

	private static Log log = LogFactory.getLog(HACommandHandler.class);

	/**
	 * Longest pause between two looks at the screen while waiting for a prompt.
	 */
	private static final long POLL_INTERVAL = 250;

	private HAScreenScraper _scraper;

	/**
	 * Notified on every screen update.
	 */
	private final Object _screenLock = new Object();

	/**
	 * Set when the presentation space stops sending events (handler unregistered or connection ended).
	 */
	private volatile boolean _stopped;

	public HACommandHandler(HAScreenScraper scraper) throws ConnectorException {
		if ( scraper == null )
			throw new ConnectorException("Screen scraper can not be null!");
		_scraper = scraper;
		_stopped = false;
	}

	/**
	 * Send the command and return the text of all its screens, up to and including the one that
	 * shows the ready prompt. A timeout above zero limits the whole command; each screen is
	 * waited for at most the scraper's timeout.
	 */
	public String execute(String cmd, int timeout) throws GeneralException {
		long deadline = deadline(timeout);
		StringBuffer sb = new StringBuffer();

		_scraper.send(cmd + HAScreenScraper.ENTER_KEY);
		while ( true ) {
			boolean more = waitForPrompt(cmd, deadline);
			sb.append(getPage());
			if ( !more )
				break;
			_scraper.sendEnter();
		}
		return sb.toString();
	}

	/**
	 * Send the command and hand each of its screens to the listener, then call complete().
	 * Only the command is sent on the caller's thread (a failure there throws); the paging goes
	 * on in a thread of its own, so that a listener that blocks until its pages are consumed
	 * (a pipe read after this method returns) does not hold up the caller. A timeout above
	 * zero limits the whole command; -1 sets no overall limit, as the listener paces the paging.
	 * complete() is called on every way out, also when the session closes early.
	 */
	public void execute(final String cmd, final HAPageListener listener, int timeout) throws GeneralException {
		final long deadline = deadline(timeout);
		try {
			_scraper.send(cmd + HAScreenScraper.ENTER_KEY);
		} catch (GeneralException e) {
			listener.complete();
			throw e;
		} catch (RuntimeException e) {
			listener.complete();
			throw e;
		}

		Thread pager = new Thread(new Runnable() {
			public void run() {
				page(cmd, listener, deadline);
			}
		}, "HACommandHandler-" + cmd);
		pager.setDaemon(true);
		pager.start();
	}

	private void page(String cmd, HAPageListener listener, long deadline) {
		int pages = 0;
		try {
			while ( true ) {
				boolean more = waitForPrompt(cmd, deadline);
				listener.nextPage(getPage());
				pages++;
				if ( !more || _stopped )
					break;
				_scraper.sendEnter();
			}
			if ( log.isDebugEnabled() )
				log.debug("Command [" + cmd + "] delivered " + pages + " page(s).");
		} catch (Exception e) {
			// After the session is closed the scraper's fields are gone; that ends paging quietly.
			if ( _stopped ) {
				if ( log.isDebugEnabled() )
					log.debug("Paging of [" + cmd + "] ended by session close after " + pages + " page(s).");
			} else if ( log.isErrorEnabled() ) {
				log.error("Paging of [" + cmd + "] failed after " + pages + " page(s): " + e.getMessage(), e);
			}
		} finally {
			listener.complete();
		}
	}

	/**
	 * Wait for the screen to show the more prompt (true) or the ready prompt (false).
	 */
	private boolean waitForPrompt(String cmd, long deadline) throws GeneralException {
		String more = _scraper.getMorePrompt();
		String ready = _scraper.getReadyPrompt();
		long screenDeadline = Math.min(deadline, System.currentTimeMillis() + _scraper.getTimeout());

		while ( true ) {
			if ( _stopped )
				throw new GeneralException("Session stopped while running [" + cmd + "]");
			// Input stays inhibited from the command's Enter until the host's answer is on screen.
			if ( _scraper.waitForInput() ) {
				if ( ( more != null ) && ( _scraper.searchScreen(more) > 0 ) )
					return true;
				if ( ( ready != null ) && ( _scraper.searchScreen(ready) > 0 ) )
					return false;
			}
			long left = screenDeadline - System.currentTimeMillis();
			if ( left <= 0 )
				throw new GeneralException("Timed out waiting for [" + more + "] or [" + ready + "] after [" + cmd
						+ "]: Received: [" + _scraper.getScreen() + "]");
			try {
				synchronized (_screenLock) {
					_screenLock.wait(Math.min(left, POLL_INTERVAL));
				}
			} catch (InterruptedException e) {
				throw new GeneralException("Thread interrupted waiting for the prompts after [" + cmd + "]");
			}
		}
	}

	/**
	 * The current screen, one line per row with trailing blanks removed.
	 */
	private String getPage() throws GeneralException {
		String screen = _scraper.getScreen();
		int cols = _scraper.getColCount();
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < screen.length(); i += cols ) {
			sb.append(screen.substring(i, Math.min(i + cols, screen.length())).stripTrailing());
			sb.append("\n");
		}
		return sb.toString();
	}

	private static long deadline(int timeout) {
		return ( timeout > 0 ) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// ECLPSListener callbacks (library thread: only wake the waiting loop)
	//
	//////////////////////////////////////////////////////////////////////

	public void PSNotifyEvent(ECLPSEvent event) {
		synchronized (_screenLock) {
			_screenLock.notifyAll();
		}
	}

	public void PSNotifyStop(ECLPS ps, int reason) {
		if ( log.isDebugEnabled() )
			log.debug("ECLPSListener:PSNotifyStop '" + reason + "'");
		_stopped = true;
		synchronized (_screenLock) {
			_screenLock.notifyAll();
		}
	}

	public void PSNotifyError(ECLPS ps, ECLErr err) {
		if ( ( err != null ) && log.isErrorEnabled() )
			log.error("ECLPSListener:PSNotifyError '" + err.GetMsgText() + "'");
	}
}
