package in.cdac.medinfo.csnotk.csnolib.exception;

/**
 * Thrown when an import is asked to load a Full release folder: the toolkit
 * loads Snapshot releases only.
 * 
 */
public class FullReleaseDirectoryException extends Exception {

	/**
	 * Exception is Serializable, so it declares a fixed serial version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception for a Full release folder.
	 * 
	 * @param directory
	 *            the directory that was given to the import
	 */
	public FullReleaseDirectoryException(String directory) {
		// The message keeps the directory as it was given, not its absolute path.
		super("Full release directory, load a Snapshot release instead: " + directory);
	}

}
