package branobex.connector;

/**
 * Receives the screens of a command run through HACommandHandler, one page at a time.
 * complete() is called once after the last page, and also when paging stops early.
 */
public interface HAPageListener {

	/**
	 * One screen of the command's output, rows separated by new lines.
	 */
	public void nextPage(String page);

	/**
	 * No more pages will follow.
	 */
	public void complete();
}
