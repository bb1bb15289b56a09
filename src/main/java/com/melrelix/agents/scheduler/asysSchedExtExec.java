/*
 * Runs one external command for a scheduler task on its own worker thread and reports the result
 * to an agent. The constructor stores the task settings and starts the worker at once, and the
 * worker blocks until start() clears the suspend lock. It then builds a command line, launches the
 * process, copies the process's stdout and stderr to the trace, and waits for it to finish.
 * Finally it sends a SCHED_FINISHED transaction with execid, taskid, return code and description
 * through the parent scheduler; stop() raises the suspend lock again and terminate() interrupts
 * the worker.
 */
package com.melrelix.agents.scheduler;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysBooleanLock;
import com.melrelix.util.asysTrace;

import java.io.File;
import java.io.IOException;

public class asysSchedExtExec {
	private asysAgentSched parent = null;
	private Thread internalThread = null;
	private asysLogIF log = null;
	private asysTrace trace = null;
	/**
	 * Starts true, so the worker created in the constructor parks in waitWhileSuspended until
	 * start() sets it false.
	 */
	private asysBooleanLock suspendThread = new asysBooleanLock(true);
	/**
	 * Set true while the worker is parked on suspendThread and reset to false when that wait ends,
	 * whether normally or by interrupt.
	 */
	private asysBooleanLock internalThreadSuspended = new asysBooleanLock(true);
	private String execid;
	private String executable;
	private String pathdir;
	private String workdir;
	private String arguments;
	private String agent;
	private String taskid;
	public asysSchedExtExec(asysAgentSched parent, asysLogIF log,
			asysTrace trace, String agent, String taskid, String execid, 
			String executable, String pathdir,
			String workdir, String arguments) {
		this.parent = parent;
		this.trace = trace;
		this.log = log;
		this.taskid = taskid;
		this.execid = execid;
		this.executable = executable;
		this.pathdir = pathdir;
		this.workdir = workdir;
		this.arguments = arguments;
		this.agent = agent;
		// Starting here means every new object already has a live worker waiting for start().
		this.startRunnable();
	}
	public boolean isAlive() {
		return this.internalThread.isAlive();
	}
	/**
	 * Matches only when both ids equal this object's, which picks out the runner for one execution
	 * of one task.
	 */
	public boolean isThread(String taskid,String execid) {
		if (this.taskid.equals(taskid) && this.execid.equals(execid)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Runs on the worker thread. If the launch fails or the wait is interrupted, retCode stays -1
	 * and the finished message is still sent with an explanatory description. If the thread is
	 * interrupted while still suspended, it returns without sending anything.
	 */
	protected void runExecutable() {		
		String callAndArgs = "";
		String execpath = "";
		int retCode = -1;
		String description;
		Runtime rt = Runtime.getRuntime();

		File f = null;

		try {
			this.waitWhileSuspended();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
			this.writeToTrace("Scheduling External Thread for "+execid+" - Waiting to start or resume - Thread Interrupted.");
			this.writeToLog(4051,"Scheduling External Thread for %1 - Waiting to start or resume - Thread Interrupted.",execid,"");
			return;
		}
		// Example: pathdir "/opt/bin", executable "job" and arguments "-x 1" give "/opt/bin/job -x
		// 1". With an empty pathdir the executable name is used as given.
		if(pathdir != null && pathdir.length() > 0) {
			execpath = pathdir + "/" + executable;
		}
		else {
			execpath = executable;
		}
		// Runtime.exec(String,...) splits this string on whitespace, so a path or argument
		// containing spaces becomes several tokens. A null arguments value leaves only a trailing
		// space, which the split ignores.
		callAndArgs = execpath + " " + (arguments == null ? "" : arguments);
		try {
			if(workdir != null && workdir.length() > 0) {
				f = new File(workdir);
			}

			// A null environment makes the child inherit this process's environment, and a null
			// directory (no workdir) runs it in the current working directory.
			Process child = rt.exec(callAndArgs,null,f);
			// The child's output and errors are read (into the trace), so it never blocks on a full pipe.
			final java.io.InputStream err = child.getErrorStream();
			Thread errReader = new Thread() { public void run() { readOutput(err); } };
			errReader.start();
			readOutput(child.getInputStream());
			child.waitFor();
			// Joining the stderr reader after waitFor ensures every error line has been traced
			// before the finished message is sent.
			errReader.join();
			retCode = child.exitValue();
			description = "The executable task completed with a return code of " + String.valueOf(retCode);
		} catch (IOException e) {
			description = "Error running the executable task";
		} catch (InterruptedException e) {
			description = "The executable task was interrupted before finishing";
		}
		asysTransact t = parent.newTransact(asysCmnd.SCHED_FINISHED, 1);
		asysParmHashtable h = new asysParmHashtable();
		h.setValue("execid", execid);
		h.setValue("taskid", taskid);
		h.setValue("code", String.valueOf(retCode));
		h.setValue("description", description);
		t.m_parm = h;
		parent.send(t, agent, "");
	}
	/**
	 * Copies each line of the stream to the trace, prefixed with execid, until end of stream,
	 * decoding with the platform default charset. A read error simply ends the copy.
	 */
	private void readOutput(java.io.InputStream is) {
		try {
			java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(is));
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				this.writeToTrace("Scheduling External Thread for " + execid + ": " + line);
			}
			r.close();
		} catch (IOException e) {
		}
	}
	/**
	 * Releases the worker from waitWhileSuspended. The flag is consulted only once, before launch.
	 */
	public void start() {
		this.suspendThread.setValue(false);
	}
	protected void startRunnable() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					runExecutable();
				} catch (Exception x) {
					writeToTrace("Scheduling External Thread for "+ execid + " - Unknown exeception(" + x.getMessage() + ") - Thread Interrupted.");
					writeToLog(4050,"Scheduling External Thread for %1 - Unknown (%2) - Thread Interrupted.",execid,x.getMessage());
				}
			}
		};
		this.writeToTrace("Starting Scheduling External Execution Thread - " + execid);
		this.internalThread = new Thread(r,"SchedulerExtExec");
		this.internalThread.start();
	}
	/**
	 * Only holds back a worker that has not yet passed its single suspend check; a process already
	 * launched keeps running.
	 */
	public void stop() {
		this.writeToTrace("suspending the Scheduling  External Execution Thread - " + execid);
		this.suspendThread.setValue(true);
	} 
	/**
	 * An interrupt while the worker is parked ends it with log message 4051 and no report. An
	 * interrupt during waitFor or join reports "interrupted" with code -1.
	 */
	public void terminate() {
		this.internalThread.interrupt();
		this.writeToTrace("terminating Scheduling  External Execution Thread - " + execid);
	}
	protected void waitWhileSuspended() throws InterruptedException {
		// The check and the wait run under the lock's monitor, and waitUntilFalse is given 0L. The
		// finally block clears internalThreadSuspended even when the wait is interrupted.
		synchronized (this.suspendThread) {
			if (this.suspendThread.isTrue()) {
				try {
					this.internalThreadSuspended.setValue(true);
					this.suspendThread.waitUntilFalse(0L);
				} finally {
					this.internalThreadSuspended.setValue(false);
				}				
			}
		}
	}
	protected void writeToTrace(String message) {
		// Without a trace the message is dropped.
		if (this.trace != null) {
			this.trace.writeln(message);
		}
	}
	protected void writeToLog(int msgID, String message, String ins1, String ins2) {
		// Without a log the message is dropped.
		if (this.log != null) {
			this.log.logMessage(msgID, message, ins1, ins2);
		}
	}
}
