/*
 * Removes a backup directory in the background: the path is captured once when constructed, and
 * each call to run attempts the deletion.
 */
package com.esri.arcgis.datastore.model.manager;

import com.esri.arcgis.datastore.util.FileUtil;

class DeleteDirTask2 implements Runnable{
	final DataStoreAdminManager manager;
	final String pgOldBackupDir;
	
	DeleteDirTask2(DataStoreAdminManager manager, String pgOldBackupDir){
		this.manager = manager;
		this.pgOldBackupDir = pgOldBackupDir;
	}
	@Override
	public void run() {
		try {
			// The path comes straight from the constructor argument.
			FileUtil.deleteDir(pgOldBackupDir);
		} catch (Exception ex) {
			// failures to delete the old backup directory are ignored
		}
	}

}
