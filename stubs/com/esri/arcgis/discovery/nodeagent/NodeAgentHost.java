// Stand-in for the node agent, a host program that is not served. It loads the plug-in class named
// first on the command line, calls load() with the key=value settings that follow and start(). If it is
// a periodic task, run() is called again and again, getPeriodicInterval() minutes after each run ends,
// until the host is shut down (Ctrl-C); stop() is then called. A plug-in may ask for another loaded
// plug-in to be restarted by its name.
package com.esri.arcgis.discovery.nodeagent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeAgentHost {

	private static final Map<String, NodeAgentPlugin> plugins = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> configs = new ConcurrentHashMap<>();
	private static volatile boolean shuttingDown = false;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: NodeAgentHost <plug-in class> [key=value ...]");
			System.exit(2);
		}
		Map<String, String> config = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("not a key=value setting: " + args[i]);
			config.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		NodeAgentPlugin plugin = (NodeAgentPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String name = plugin.getName();
		System.out.println("loading plug-in " + name);
		plugin.load(config, new NodeAgentContext());
		plugins.put(name, plugin);
		configs.put(name, config);
		Thread main = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			shuttingDown = true;
			main.interrupt();
			try {
				main.join();
			} catch (InterruptedException e) {
			}
		}));
		try {
			plugin.start();
			while (!shuttingDown && plugin.isPeriodicTask() && plugin instanceof NodeAgentPeriodicTask) {
				NodeAgentPeriodicTask task = (NodeAgentPeriodicTask) plugin;
				task.run();
				Thread.sleep(task.getPeriodicInterval() * 60 * 1000);
			}
		} catch (InterruptedException e) {
			System.out.println("shutting down");
		} finally {
			plugin.stop();
			plugins.remove(name);
			System.out.println("stopped plug-in " + name);
		}
	}

	/** Stops the loaded plug-in of that name, loads it again with its settings and starts it. */
	public static void restartPlugin(String name) throws NodeAgentException {
		NodeAgentPlugin plugin = plugins.get(name);
		if (plugin == null)
			throw new NodeAgentException("no plug-in is loaded under the name " + name);
		plugin.stop();
		plugin.load(configs.get(name), new NodeAgentContext());
		plugin.start();
	}
}
