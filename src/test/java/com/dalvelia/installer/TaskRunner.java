package com.dalvelia.installer;

import com.dalvelia.installer.cfg.Cfg;
import com.dalvelia.installer.task.Task;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.ProcessManager;

/**
 * Test helper: runs the named installer tasks in order with the config_linux.xml of the working
 * folder, as Installer does after its PROCEED prompt; exits 1 on the first failure.
 */
public class TaskRunner {

	public static void main(String[] args) {
		try {
			OS.init();
			Cfg.init(false);
			for (String name : args) {
				// Each argument is a fully qualified Task class name, made through its no-argument
				// constructor.
				Task task = (Task) Class.forName(name).getDeclaredConstructor().newInstance();
				System.out.println("RUNNING TASK " + task.getName());
				task.run();
			}
			ProcessManager.shutdown();
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			ProcessManager.shutdown();
			System.exit(1);
		}
	}
}
