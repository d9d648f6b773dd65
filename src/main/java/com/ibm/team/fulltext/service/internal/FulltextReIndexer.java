package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.service.internal.index.IndexConfig;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.textindex.AbstractTextIndexer;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Text indexer that deletes the old Lucene index directories before the
 * text index is rebuilt.
 */
public class FulltextReIndexer extends AbstractTextIndexer {

    @Override
    public IStatus preRebuildTextIndex() {
       // The deletion status is handed straight to the caller instead of being logged, so WARNING
       // and ERROR reach it. Nothing here catches exceptions from the deletion.
       return deleteFulltextDirectory();
    }

    @Override
    public IStatus rebuildTextIndex() {
        // No rebuild work is done in this class; this always reports OK.
        return createStatus("", IStatus.OK);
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
        // Only subdirectories that look like Lucene indices are deleted. The first failed delete
        // returns ERROR, and earlier deletions are not undone.
        for(File indexDirectory : indexDirectories) {
            //For each file in each index directory (should be lucene index conf)
            if(isLuceneDirectory(indexDirectory)) {
              //delete all the files in each index of the fulltext index
                final File[] files = indexDirectory.listFiles();
                // Files must be removed before their directory, because File.delete fails on a
                // non-empty directory.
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
            // This is a substring check, so for example "_0.cfs" and "segments_2" both mark an
            // index directory.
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
        // Statuses from this class are attributed to the service plug-in id.
        String componentId = FulltextServicePlugin.PLUGIN_ID;
        if( componentId == null ) {
            //fall back to class path.
            componentId = this.getClass().getName();
        }
        return new Status(severity, componentId, msg);
    }
}
