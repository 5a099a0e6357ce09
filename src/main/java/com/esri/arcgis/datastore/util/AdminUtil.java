package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreCommon;
import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.configstore.DataStoreConfigStoreFactory;
import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the data store's administration.
 */
public class AdminUtil {

	/**
	 * Ten minutes is the longest runProcess waits for a command before killing it.
	 */
	private static final long TIMEOUT_SECONDS = 600;

	/**
	 * True if a store of that kind is configured on the local machine: the local configuration has
	 * its section, and the store's machine has finished configuration.
	 */
	public static boolean isDataStoreConfigured(DataStoreCommon.StoreType storeType) throws DataStoreException {
		DataStoreLocalConfiguration localConfig = DataStoreConfigStoreFactory.getDataStoreLocalConfiguration();
		DataStoreLocalConfiguration.LocalStoreConfig storeConfig;
		switch (storeType) {
		case relational:
			storeConfig = localConfig.getStoreRelational();
			break;
		case tileCache:
			storeConfig = localConfig.getStoreTileCache();
			break;
		// Any kind other than relational and tileCache reads the spatiotemporal section.
		default:
			storeConfig = localConfig.getStoreSpatiotemporal();
		}
		// A kind with no section in the local configuration counts as not configured rather than
		// failing.
		return storeConfig != null && storeConfig.getLocalStoreLastKnownStatus().isConfigured();
	}

	/**
	 * Runs a script of the installation's <code>bin</code> folder (beside the configuration folder)
	 * with the given arguments to its end; fails if it is missing, does not end in time or ends with an error.
	 */
	public static void runInstallScript(String name, String... args) throws DataStoreException {
		// The script sits in bin beside etc: with the home folder at /opt/ds and the name
		// startwebserver.sh, this gives /opt/ds/bin/startwebserver.sh.
		File script = new File(new File(new File(PathFinder.getSysETCDir()).getParentFile(), "bin"), name);
		if (!script.isFile())
			throw new DataStoreException(DataStoreLogCode.ADMIN_COMMAND_FAILED, script, "missing");
		// The script is run through sh, so it needs no execute permission.
		List<String> command = new ArrayList<String>(Arrays.asList("sh", script.getPath()));
		command.addAll(Arrays.asList(args));
		runProcess(new ProcessBuilder(command));
	}

	/**
	 * Runs the command to its end; fails if it does not end in time or ends with an error, with the
	 * command's output in the message. The output goes to a temporary file, so that a server that
	 * the command leaves running does not hold it up.
	 */
	public static void runProcess(ProcessBuilder builder) throws DataStoreException {
		String command = String.join(" ", builder.command());
		File output = null;
		try {
			output = File.createTempFile("command", ".log");
			// Error output goes into the same file, so a failure message carries both streams.
			Process process = builder.redirectErrorStream(true).redirectOutput(output).start();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				// The command is killed at once so that it does not outlive the timeout.
				process.destroyForcibly();
				throw new DataStoreException(DataStoreLogCode.ADMIN_COMMAND_FAILED, command, "timed out");
			}
			if (process.exitValue() != 0)
				throw new DataStoreException(DataStoreLogCode.ADMIN_COMMAND_FAILED, command, Files.readString(output.toPath()).trim());
		} catch (DataStoreException e) {
			// Rethrown as it is, so the timeout and exit-code messages are not wrapped again by
			// the catch below.
			throw e;
		} catch (Exception e) {
			throw new DataStoreException(e);
		} finally {
			// The file is deleted whatever the outcome. Output is null only if the temporary file
			// could not be made.
			if (output != null)
				output.delete();
		}
	}
}
