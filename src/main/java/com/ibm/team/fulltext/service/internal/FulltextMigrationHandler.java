package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.service.internal.index.IndexConfig;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationHandler;

import java.io.File;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;

/**
 * Migration handler that deletes the old Lucene index directories before
 * import and renames legacy indices after the tables have been added.
 */
public class FulltextMigrationHandler extends AbstractMigrationHandler {
    /**
     * Default Constructor
     */
    public FulltextMigrationHandler() {      
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#initializeMapping()
     */
    protected void initializeMapping() {
        //not needed
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#preImport()
     */
    public IStatus preImport() {

        // SafeRunner catches anything thrown by run() and passes it to handleException, so
        // preImport always returns OK. A failed deletion is only logged and never stops the
        // import.
        SafeRunner.run(new ISafeRunnable() {
            public void handleException(Throwable exception) {
                //if anything drastic happens, try to dump a stack trace.
                getLog().error(exception.getMessage(), exception);
            }

            /**
             * Deletes the old index directories and logs the outcome
             * according to the resulting severity.
             */
            public void run() throws Exception { 
                IStatus status = deleteFulltextDirectory();
                // WARNING means the base directory is missing, ERROR means a file or directory
                // could not be deleted, and OK means every candidate index was removed. Any other
                // severity is logged at info.
                switch(status.getSeverity()) {
                case IStatus.WARNING:
                    getLog().warn(status.getMessage());
                    break;
                case IStatus.ERROR:
                    getLog().error(status.getMessage());
                    break;
                case IStatus.OK:
                default:
                    getLog().info(status.getMessage());
                    break;
                }
            }
        });
        return createOKStatus();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.migration.AbstractMigrationHandler#postAddTables()
     */
    public IStatus postAddTables() throws TeamRepositoryException {
        // The returned service is discarded; only the lookup happens here, before the index
        // manager is used.
        getService(IFullTextService.class);

        //Cause the index manager to automatically migrate 
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		indexManager.renameLegacyIndicesIfExists();
        // The rename runs before the superclass step, and the superclass status is what this
        // method returns.
        return super.postAddTables();
    }  
    /**
     * Deletes the fulltext index directory and contents
     */
    private IStatus deleteFulltextDirectory() {
        IFullTextService fullTextService = getService(IFullTextService.class);
        String indexBaseLocation = IndexConfig.getIndexLocation(null,fullTextService.getFullIndexName(), true);

        final File indexBaseDir = new File(indexBaseLocation);
        
        //if there is no fulltext
        if(!(indexBaseDir.exists() && indexBaseDir.isDirectory())) {
            return createStatus(
                    NLS.bind(Messages.getString("FulltextMigrationHandler.INDEX_DIR_NOT_FOUND"), indexBaseDir.getAbsolutePath(), new Object[0]), //$NON-NLS-1$
                    IStatus.WARNING);
        }
        //For each subdirectory in the fulltext folder (indices) 
        final File[] indexDirectories = indexBaseDir.listFiles();
        // Only subdirectories that pass isLuceneDirectory are removed; plain files and other
        // folders in the base directory are kept. The first failure returns at once, and indices
        // already deleted stay deleted.
        for(File indexDirectory : indexDirectories) {
            //For each file in each index directory (should be lucene index conf)
            if(isLuceneDirectory(indexDirectory)) {
              //delete all the files in each index of the fulltext index
                final File[] files = indexDirectory.listFiles();
                // Files go first because File.delete fails on a non-empty directory. A flat pass
                // is enough since isLuceneDirectory rejects a directory once it meets a nested
                // directory.
                for(File file : files) {
                    if(!file.delete()) {
                        //If delete fails, bail.
                        return createStatus(
                                NLS.bind(Messages.getString("FulltextMigrationHandler.UNABLE_DELETE_FILE"), file.getAbsolutePath(), new Object[0]), //$NON-NLS-1$
                                IStatus.ERROR);
                    }
                }
                //delete the empty directory
                if(!indexDirectory.delete()) {
                    //If delete fails, bail.
                    return createStatus(
                            NLS.bind(Messages.getString("FulltextMigrationHandler.UNABLE_DELETE_DIR"), indexDirectory.getAbsolutePath(), new Object[0]), //$NON-NLS-1$
                            IStatus.ERROR);
                }
            }
        }
       
        // This is also reached when no subdirectory qualified, so OK does not mean anything was
        // deleted.
        return createStatus(
                Messages.getString("FulltextMigrationHandler.SUCCESS_DELETE_DIR"), //$NON-NLS-1$
                IStatus.OK);
    }
    
    /**
     * Heuristic to know if the file is a random directory
     * or a lucene index directory
     * @param dir the directory to inspect.
     * @return If the dir is a Lucene Directory and not just a random 
     * directory containing other material.
     */
    private boolean isLuceneDirectory(File dir) {

        if(!dir.isDirectory()) {
            return false;
        }
        
        final File[] files = dir.listFiles();
        boolean segmentFound = false;
        //if any one of the files is not a file (for example, a directory), 
        //this is probably not a lucene directory
        for(File file : files) {
            // Whatever the listing order: a subdirectory anywhere rules the folder out.
            if( file.isDirectory() ) {
                return false;
            }

            //if this directory has a file resembling a Lucene segment
            final String name = file.getName();
            // This is a substring match, not a suffix match: "segments_2" and "_0.cfs" both
            // qualify, as does any name containing "cfs". An empty directory yields false.
            if( name.contains(LUCENE_SEGMENTS)
                    || name.contains(LUCENE_CFS) ) {
                segmentFound = true;
            }
        }
        return segmentFound;
    }
    private static final String LUCENE_SEGMENTS = "segments"; //$NON-NLS-1$
    private static final String LUCENE_CFS = "cfs"; //$NON-NLS-1$

    /**
     * Creates a status with the given message and severity.
     * @param msg the status message
     * @param severity the status severity
     * @return the new status
     */
    private IStatus createStatus(String msg, int severity) {
        // The handler's namespace URI serves as the status plug-in id, with the class name used
        // when it is null.
        String componentId = getNamespaceURI();
        if( componentId == null ) {
            //fall back to class path.
            componentId = this.getClass().getName();
        }
        return new Status(severity, componentId, msg);
    }
}
