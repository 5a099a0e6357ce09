/*
 * Deletes one directory, whose path is fixed at construction, as a Runnable that can be handed to
 * a thread or executor.
 */
package com.esri.arcgis.datastore.model.manager;

import com.esri.arcgis.datastore.util.FileUtil;

class DeleteDirTask1 implements Runnable{
	final DataStoreAdminManager manager;
	final String pgOldBackupDir;
	
	DeleteDirTask1(DataStoreAdminManager manager, String pgOldBackupDir){
		this.manager = manager;
		this.pgOldBackupDir = pgOldBackupDir;
	}
	@Override
	public void run() {
		try {
			// The path is passed as given; construction does not check it.
			FileUtil.deleteDir(pgOldBackupDir);
		} catch (Exception ex) {
			// failures to delete the old backup directory are ignored
		}
	}

}
