package com.ibm.team.fulltext.service.internal.index;

import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Configuration class containing Lucene-related configuration parameters and helper
 * methods. 
 */
public class IndexConfig {

	// subdirectory name within the directory tree of the repository.
	private static final String FULLTEXT_INDEX_NAME = "fulltext_index"; 
	
	/**
	 * When true, each subtype indexed gets a separate index
	 */
	public static final boolean USE_MULTIPLE_INDEXES = true;
	
	/**
	 * The interval (in seconds) between automatic optimizations of the
	 * search index.  The default is five minutes.
	 */
	public static final int OPTIMIZE_INTERVAL = 5 * 60;
	
	/**
	 * The maximum token count when indexing files.
	 */
	static final int MAX_TOKENS_PER_FIELD = 100000;
	
	/**
	 * A flag indicating if the fulltext service has already logged an warning indicating that the index is stored in the temp directory.
	 */
	private static boolean fgLoggedTempDirectoryWarning = false;
	/**
	 * A flag indicating if the index location has already been logged.
	 */
	private static boolean fgLoggedIndexLocation = false;
	
	/**
	 * the custom index location or <code>null</code> to store in default location
	 */
	private static String fgIndexLocation = null;

	private static final int LOCATION_NOT_USABLE = 1;
	private static final int LOCATION_IN_TEMP_DIRECTORY = 2;
	private static final int LOCATION_RELATIVE = 4;

	/**
	 * The problems found by the last diagnosis.
	 */
	private static int fgLocationProblemFlag = 0;
	
	/**
	 * The location is replaced on every call, but it is logged only on the first call.
	 * getIndexLocation(null) reads the value just set.
	 */
	public static synchronized void setIndexBaseLocation(String indexBaseLocation) {
		fgIndexLocation = indexBaseLocation;
		if(!fgLoggedIndexLocation) {
			File location = new File(getIndexLocation(null));
			String absLocation = null;
			try {
				// The canonical form resolves "." and ".." segments. The absolute path is the
				// fallback if the file system query fails.
				absLocation = location.getCanonicalPath();
			} catch (IOException e) {
				absLocation = location.getAbsolutePath();
			}
			String msg = NLS.bind(Messages.getString("IndexConfig.INDEX_LOCATION"), absLocation, new Object[0]);
			fgLogger.info(msg);

			// log warning if the indexLocation property is missing
			if(indexBaseLocation == null) {
				fgLogger.warn(NLS.bind(Messages.getString("IndexConfig.MISSING_INDEX_LOCATION_PROPERTY"), "indexLocation", new Object[0]));
			}
			// log info if the index is stored in a relative directory
			else {
				File locationFile = new File(indexBaseLocation);
				if (!locationFile.isAbsolute())
					fgLogger.info(NLS.bind(Messages.getString("IndexConfig.RELATIVE_INDEX_LOCATION"), "indexLocation", new Object[]{indexBaseLocation}));
			}
			fgLoggedIndexLocation = true;
		}
	}
	/**
	 * @return returns the directory in which the Lucene fulltext index is stored
	 */
	public static String getIndexLocation(final String type) {
		
		// Precedence is the configured base location, then a sibling of the database directory,
		// then the temp directory. The result ends with "fulltext_index/".
		String rootIndexLocation = fgIndexLocation;
		if(rootIndexLocation != null) {
			IPath path = new Path(rootIndexLocation);
			rootIndexLocation = path.append(FULLTEXT_INDEX_NAME + "/").toOSString();
		} 
		else {
			/* Check if there is a database location configured for the repository. If so, use this location to store the index.
			 * Do this only if the location points to an existing directory! Otherwise, there is some configuration error and we should not continue.
			 */
			rootIndexLocation = System.getProperty("com.ibm.team.repository.db.jdbc.location");
			// Only an existing directory is used. A database location "/srv/repo/db/" gives
			// "/srv/repo/fulltext_index/", and the trailing separator is removed first so it does
			// not count as a segment.
			if (rootIndexLocation != null && new File(rootIndexLocation).isDirectory()) {
				IPath path = new Path(rootIndexLocation);
				path = path.removeTrailingSeparator();
				path = path.removeLastSegments(1);
				rootIndexLocation = path.append(FULLTEXT_INDEX_NAME + "/").toOSString();
			}

			/* We end up here if there is no usable database location. In this case, store the index in the tmp directory.
			 * In this case we only log a warning.
			 */
			else {
				
				IPath path = new Path(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
				rootIndexLocation = path.append(FULLTEXT_INDEX_NAME + "/").toOSString();
				
				// The temp-directory warning is logged at most once, although this branch may run
				// on every call.
				if(!fgLoggedTempDirectoryWarning) {
					fgLogger.warn(Messages.getString("IndexConfig.ERROR_WRONG_INDEX_DIRECTORY"));
					fgLoggedTempDirectoryWarning = true;
				}
			}
		}
		if(type != null) {
			IPath rootIndexPath = new Path(rootIndexLocation);
			// Each type gets its own subdirectory. On "/" systems, type "oslc/resourceShape"
			// becomes ".../fulltext_index/oslc_resourceShape".
			return rootIndexPath.append(escape(type)).toOSString();
		}
		return rootIndexLocation;
	}
	
	/**
	 * @param indexName the name of the index, the repository's, or <code>null</code>
	 * @param inIndexNameFolder whether the index name's folder lies between the base location and
	 *            the type's folder
	 * @return the directory of the type's index, or for a <code>null</code> type the directory
	 *         holding the indexes
	 */
	public static String getIndexLocation(final String type, final String indexName, final boolean inIndexNameFolder) {
		if (!inIndexNameFolder || indexName == null) {
			return getIndexLocation(type);
		}
		IPath path = new Path(getIndexLocation(null)).append(indexName + "/");
		if (type != null) {
			return path.append(escape(type)).toOSString();
		}
		return path.toOSString();
	}

	/**
	 * Checks the folder of the named index, and keeps what is wrong for
	 * {@link #getLocationProblemFlag()}.
	 * 
	 * @return a line that names the folder and its problems
	 */
	public static synchronized String diagnoseLocation(String indexName) {
		File location = new File(getIndexLocation(null, indexName, true));
		int problems = 0;
		StringBuilder message = new StringBuilder(NLS.bind(Messages.getString("IndexConfig.DIAGNOSE_LOCATION"), location.getAbsolutePath())); //$NON-NLS-1$
		File existing = location;
		while (existing != null && !existing.exists()) {
			existing = existing.getAbsoluteFile().getParentFile();
		}
		// The folder, or the folder it would be created in, must be a writable directory.
		if (existing == null || !existing.isDirectory() || !existing.canWrite()) {
			problems |= LOCATION_NOT_USABLE;
			message.append(' ').append(Messages.getString("IndexConfig.DIAGNOSE_NOT_USABLE")); //$NON-NLS-1$
		}
		if (fgIndexLocation == null && !isDatabaseLocationUsable()) {
			problems |= LOCATION_IN_TEMP_DIRECTORY;
			message.append(' ').append(Messages.getString("IndexConfig.DIAGNOSE_TEMP_DIRECTORY")); //$NON-NLS-1$
		}
		if (fgIndexLocation != null && !new File(fgIndexLocation).isAbsolute()) {
			problems |= LOCATION_RELATIVE;
			message.append(' ').append(NLS.bind(Messages.getString("IndexConfig.DIAGNOSE_RELATIVE"), fgIndexLocation)); //$NON-NLS-1$
		}
		fgLocationProblemFlag = problems;
		return message.toString();
	}

	/**
	 * @return the problems found by the last {@link #diagnoseLocation(String)}: 1 the folder
	 *         cannot be used, 2 it lies in the temp directory, 4 the location set is relative
	 */
	public static synchronized int getLocationProblemFlag() {
		return fgLocationProblemFlag;
	}

	private static boolean isDatabaseLocationUsable() {
		String databaseLocation = System.getProperty("com.ibm.team.repository.db.jdbc.location"); //$NON-NLS-1$
		return databaseLocation != null && new File(databaseLocation).isDirectory();
	}

	/**
	 * Escape a string which might contain File.separator characters so it
	 * is safe to use as a directory name.
	 * <br>
	 * Replace every occurrence of a file separator within a string by an underscore
	 * (_).
	 * For example "oslc/resourceShape" 
	 * will be escaped to oslc_resourceShape.
	 */
	private final static String FILE_SEPARATOR = System.getProperty("file.separator"); // NON-NLS-1$
	private final static char FILE_SEPARATOR_ESCAPE_CHAR = '_';
	private static String escape(String str) {
		if (str.contains(FILE_SEPARATOR)) {
			// Replaces each character of the separator string, in case it is longer than one
			// character.
			for (int i= 0; i < FILE_SEPARATOR.length(); ++i) {
				str= str.replace(FILE_SEPARATOR.charAt(i), FILE_SEPARATOR_ESCAPE_CHAR);
			}
		}
		return str;
	}
	
	private static final Logger fgLogger= Logger.getLogger(IndexConfig.class);
	static {
		// The level is forced to INFO so that the location and warning messages appear whatever
		// the log configuration says.
		fgLogger.setLevel(Level.INFO);
	}
}
