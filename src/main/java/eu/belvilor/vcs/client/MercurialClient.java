/*
 * Runs the hg command-line tool from Java, one process per call. Most instance methods build a
 * fresh command line that starts with hg --noninteractive, get a fresh executor bound to the
 * stored working directory, run it, and then return nothing, the captured standard output as text,
 * or the changesets collected by a LogStreamHandler. The log-style queries (log, heads, parents,
 * children) start the process with a DefaultExecuteResultHandler and wait for it to end before
 * reading the collected data. The only state the calls share is the working directory. The queue
 * methods import, push, pop, refresh and finish mq patches, so their results depend on patches
 * that earlier calls left applied.
 */
package eu.belvilor.vcs.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * Runs one hg process per call in workingDirectory and blocks until it ends. Unless a method
 * changes the exit values, DefaultExecutor accepts only exit code 0 and throws an IOException for
 * any other. Paths, file names, messages and users are added with quoting off, since the quote
 * characters that commons-exec puts around an argument with spaces would reach hg as typed.
 */
public class MercurialClient
{
	/**
	 * The operating system looks up this bare name, so hg must be on the search path of this JVM's
	 * environment.
	 */
	private static final String	EXECUTABLE_NAME	= "hg";

	/**
	 * Placed before every subcommand so hg takes default answers instead of waiting on prompts,
	 * since no method here supplies process input.
	 */
	private static final String	NONINTERACTIVE	= "--noninteractive";

	/**
	 * Every instance call runs here; the static clone ignores it. It is not checked on
	 * construction, so a missing directory surfaces only as an IOException when a command runs.
	 */
	private File				workingDirectory;

	public MercurialClient(File workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Returns the working copy's revision hash from hg id -i. hg appends a plus sign when there
	 * are uncommitted changes, and the trailing "+\n" is cut off, so "a1b2c3d4e5f6+\n" becomes
	 * "a1b2c3d4e5f6". An unmodified copy keeps its trailing newline.
	 */
	public String id() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("id");
		commandLine.addArgument("-i");
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		String result = processOutputStream.toString("UTF-8");
		if (result.endsWith("+\n"))
		{
			result = result.substring(0, result.length() - 2);
		}

		return result;
	}

	public LogData getLogData() throws IOException
	{
		// Full log: no branch filter, no limit (-1 fails the limit >= 0 test), default order and
		// no revset.
		return getLogData(null, -1, false);
	}

	public LogData getLogData(String revset) throws IOException
	{
		return getLogData(null, -1, false, revset);
	}

	public LogData getLogData(Branch branch, int limit, boolean reverse) throws IOException
	{
		return getLogData(branch, limit, reverse, null);
	}

	/**
	 * Builds hg log from filters that can each be switched off: a null branch, a negative limit, a
	 * false reverse or a null revset. The default style with verbose off overrides any user style
	 * settings, so LogStreamHandler always gets the same layout. getData is read only after
	 * waitFor returns, once the process has ended and its output has been pumped.
	 */
	public LogData getLogData(Branch branch, int limit, boolean reverse, String revset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("log");
		if (branch != null)
		{
			commandLine.addArgument("-b");
			commandLine.addArgument(branch.getName());
		}
		// A limit of 0 is passed as -l 0; only negative values leave the limit off.
		if (limit >= 0)
		{
			commandLine.addArgument("-l");
			commandLine.addArgument(String.valueOf(limit));
		}
		// The range ":" runs from revision 0 to tip, so the oldest changesets come first, the
		// opposite of hg log's default newest-first order.
		if (reverse)
		{
			commandLine.addArgument("-r");
			commandLine.addArgument(":");
		}
		if (revset != null)
		{
			// The revset is added without quoting because revsets such as "tip:0 and tag()"
			// contain spaces.
			commandLine.addArgument("-r");
			commandLine.addArgument(revset, false);
		}
		commandLine.addArgument("--style");
		commandLine.addArgument("default");
		commandLine.addArgument("--config");
		commandLine.addArgument("ui.verbose=False");
		Executor executor = getExecutor();
		LogStreamHandler streamHandler = new LogStreamHandler();
		executor.setStreamHandler(streamHandler);
		// With a result handler, execute returns at once and waitFor blocks until the process
		// exits. A non-zero exit is stored in the handler and does not throw here, so the data
		// read so far is still returned.
		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		executor.execute(commandLine, resultHandler);
		try
		{
			resultHandler.waitFor();
		} catch (InterruptedException e)
		{
			// The data read so far would be incomplete, so the interrupt is kept and thrown on.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		return streamHandler.getData();
	}

	/**
	 * Lists the heads of all branches, using the same style override and asynchronous wait as
	 * getLogData.
	 */
	public LogData getHeads() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("heads");
		commandLine.addArgument("--style");
		commandLine.addArgument("default");
		commandLine.addArgument("--config");
		commandLine.addArgument("ui.verbose=False");
		Executor executor = getExecutor();
		LogStreamHandler streamHandler = new LogStreamHandler();
		executor.setStreamHandler(streamHandler);
		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		executor.execute(commandLine, resultHandler);
		try
		{
			resultHandler.waitFor();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		return streamHandler.getData();
	}

	/**
	 * Creates a repository in the working directory. If hg exits non-zero, for example because a
	 * repository already exists there, the call fails with an IOException.
	 */
	public void init() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("init");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * Pulls from the repository's default path. Exit value 1 is accepted as well as 0, so only
	 * other codes throw.
	 */
	public void pull() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("pull");
		Executor executor = getExecutor();
		executor.setExitValues(new int[] { 0, 1 });
		executor.execute(commandLine);
	}

	public void pull(String origin) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("pull");
		commandLine.addArgument(origin, false);
		Executor executor = getExecutor();
		executor.setExitValues(new int[] { 0, 1 });
		executor.execute(commandLine);
	}

	/**
	 * Pulls only the named branch from another repository. dir is made absolute, so the source
	 * does not depend on the working directory.
	 */
	public void pullBranch(File dir, Branch branch) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("pull");
		commandLine.addArgument(dir.getAbsolutePath(), false);
		commandLine.addArgument("-b");
		commandLine.addArgument(branch.getName());
		Executor executor = getExecutor();
		executor.setExitValues(new int[] { 0, 1 });
		executor.execute(commandLine);
	}

	public void push(String origin) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("push");
		commandLine.addArgument(origin, false);
		Executor executor = getExecutor();
		// Exit value 1 means there was nothing to push.
		executor.setExitValues(new int[] { 0, 1 });
		executor.execute(commandLine);
	}

	/**
	 * Static, so it uses a plain DefaultExecutor with no working directory and runs in the JVM's
	 * current directory. Both paths are made absolute so that directory does not matter.
	 */
	public static void clone(File source, File destination) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("clone");
		commandLine.addArgument(source.getAbsolutePath(), false);
		commandLine.addArgument(destination.getAbsolutePath(), false);
		Executor executor = new DefaultExecutor();
		executor.execute(commandLine);
	}

	/**
	 * Imports every changeset from the given index up to tip into the mq queue; for example, index
	 * 12 gives -r 12:tip. mq names each imported patch after its revision number plus ".diff", and
	 * popQueue and pushQueue rebuild those names.
	 */
	public void importQueue(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("qimport");
		commandLine.addArgument("-r");
		commandLine.addArgument(Integer.toString(changeset.getIndex()) + ":tip");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	public void popQueue(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("qpop");
		// A null changeset gives -a, which pops all applied patches. Otherwise hg pops until the
		// named patch is on top, for example "12.diff" for index 12.
		commandLine.addArgument(changeset != null ? Integer.toString(changeset.getIndex()) + ".diff" : "-a");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	public void pushQueue(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("qpush");
		commandLine.addArgument("-f");
		// -f lets the patch apply on top of local changes; the null-changeset case pushes all
		// patches with -a.
		commandLine.addArgument(changeset != null ? Integer.toString(changeset.getIndex()) + ".diff" : "-a");
		Executor executor = getExecutor();
		// Exit checking is turned off, so a failing qpush does not throw and the caller has to
		// check the queue state itself.
		executor.setExitValues(null);
		executor.execute(commandLine);
	}

	/**
	 * Same as pushQueue(Changeset) but takes a bare revision index; for example, 7 pushes up to
	 * "7.diff". There is no push-all form.
	 */
	public void pushQueue(int index) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("qpush");
		commandLine.addArgument("-f");
		commandLine.addArgument(Integer.toString(index) + ".diff");
		Executor executor = getExecutor();
		executor.setExitValues(null);
		executor.execute(commandLine);
	}

	public String getDescription(Changeset changeset) throws IOException
	{
		// Looks up by the decimal revision number.
		return getDescription(Integer.toString(changeset.getIndex()));
	}

	/**
	 * The {desc} template prints only the description with no added newline, so multi-line
	 * messages come back as written, decoded as UTF-8.
	 */
	public String getDescription(String revision) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("log");
		commandLine.addArgument("-r");
		commandLine.addArgument(revision);
		commandLine.addArgument("--template");
		commandLine.addArgument("{desc}");
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		return processOutputStream.toString("UTF-8");
	}

	/**
	 * The {node} template prints the full 40-hex-digit hash of the revision with that index, with
	 * no newline.
	 */
	public String getId(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("log");
		commandLine.addArgument("-r");
		commandLine.addArgument(Integer.toString(changeset.getIndex()));
		commandLine.addArgument("--template");
		commandLine.addArgument("{node}");
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		return processOutputStream.toString("UTF-8");
	}

	/**
	 * Writes the new message of the top patch to a temporary file and passes it with -l, so
	 * multi-line text never has to go through argument handling. The finally block deletes the
	 * file even when hg fails.
	 */
	public void refreshQueue(String description) throws IOException
	{
		File descriptionFile = File.createTempFile("hgmsg", null);
		try
		{
			writeDescriptionFile(description, descriptionFile);

			CommandLine commandLine = getCommandLine();
			commandLine.addArgument("qrefresh");
			commandLine.addArgument("-l");
			commandLine.addArgument(descriptionFile.getAbsolutePath(), false);
			Executor executor = getExecutor();
			executor.execute(commandLine);
		} finally
		{
			descriptionFile.delete();
		}
	}

	/**
	 * Turns all applied patches into ordinary changesets and removes them from the queue.
	 */
	public void finishQueue() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("qfinish");
		commandLine.addArgument("-a");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	private void writeDescriptionFile(String description, File descriptionFile) throws FileNotFoundException, IOException
	{
		// An empty description becomes a single space because hg refuses an empty commit message.
		if ("".equals(description))
		{
			description = " ";
		}
		FileOutputStream fileOutputStream = new FileOutputStream(descriptionFile);
		try
		{
			// getBytes() uses the platform default charset.
			fileOutputStream.write(description.getBytes());
		} finally
		{
			fileOutputStream.close();
		}
	}

	/**
	 * Runs hg parents for one revision and returns its parents in hg's output order. The
	 * LinkedHashSet keeps that order and drops any duplicate Changeset.
	 */
	public Set<Changeset> getParents(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("parents");
		commandLine.addArgument("-r");
		commandLine.addArgument(Integer.toString(changeset.getIndex()));
		commandLine.addArgument("--style");
		commandLine.addArgument("default");
		commandLine.addArgument("--config");
		commandLine.addArgument("ui.verbose=False");
		Executor executor = getExecutor();
		LogStreamHandler streamHandler = new LogStreamHandler();
		executor.setStreamHandler(streamHandler);
		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		executor.execute(commandLine, resultHandler);
		try
		{
			resultHandler.waitFor();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		LogData data = streamHandler.getData();
		return new LinkedHashSet<Changeset>(data.getChangesets());
	}

	public Set<Changeset> getChildren(Changeset changeset) throws IOException
	{
        CommandLine commandLine = getCommandLine();
        commandLine.addArgument("children");
        commandLine.addArgument("-r");
        commandLine.addArgument(Integer.toString(changeset.getIndex()));
        commandLine.addArgument("--style");
        commandLine.addArgument("default");
        commandLine.addArgument("--config");
        commandLine.addArgument("ui.verbose=False");
        commandLine.addArgument("--config");
        // children is an extension shipped with hg, not a core command; this setting enables it
        // for this one call only.
        commandLine.addArgument("extensions.children=");
        Executor executor = getExecutor();
        LogStreamHandler streamHandler = new LogStreamHandler();
        executor.setStreamHandler(streamHandler);
        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
        executor.execute(commandLine, resultHandler);
        try
        {
            resultHandler.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        LogData data = streamHandler.getData();
        return new LinkedHashSet<Changeset>(data.getChangesets());
	}

	/**
	 * Returns the hg resolve -l text as is: one line per file, marked U for unresolved or R for
	 * resolved. It is decoded with the platform default charset, not UTF-8.
	 */
	public String conflictStatus() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("resolve");
		commandLine.addArgument("-l");
		Executor executor = getExecutor();
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		return processOutputStream.toString();
	}

	public List<Branch> branches() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("branches");
		Executor executor = getExecutor();
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		List<Branch> branches = new ArrayList<Branch>();
		String output = processOutputStream.toString();
		// Each line keeps only the text before its first space; for example, "default   12:abcdef"
		// gives "default".
		for (String name : output.split("\n"))
		{
			name = name.split(" ")[0];
			branches.add(Branch.getByName(name));
		}
		return branches;
	}

	/**
	 * hg only marks the working directory with the new branch name; the branch gets a changeset at
	 * the next commit. The returned Branch is looked up by name right away.
	 */
	public Branch createBranch(String name) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("branch");
		commandLine.addArgument(name);
		Executor executor = getExecutor();
		executor.execute(commandLine);
		return Branch.getByName(name);
	}

	/**
	 * Updates to the revision with this index; a failed update, for example one blocked by
	 * uncommitted changes, throws.
	 */
	public void updateTo(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("update");
		commandLine.addArgument("-r");
		commandLine.addArgument(Integer.toString(changeset.getIndex()));
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * The branch name is given as the revision, so hg updates to that branch's tip.
	 */
	public void updateTo(Branch branch) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("update");
		commandLine.addArgument(branch.getName());
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	public void updateTo(String revision) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("update");
		commandLine.addArgument("-r");
		commandLine.addArgument(revision);
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * tip is the most recently added changeset on any branch, so this can switch the working copy
	 * to another branch.
	 */
	public void updateToTip() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("update");
		commandLine.addArgument("tip");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	public void merge(Changeset changeset) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("merge");
		commandLine.addArgument("-r");
		commandLine.addArgument(Integer.toString(changeset.getIndex()));
		Executor executor = getExecutor();
		// PumpStreamHandler with no arguments sends hg's output to this JVM's System.out and
		// System.err.
		executor.setStreamHandler(new PumpStreamHandler());
		executor.execute(commandLine);
	}

	public void merge(Branch branch) throws IOException
	{
		merge(branch, false, false);
	}

	public void merge() throws IOException
	{
		merge(false, false);
	}

	public String merge(boolean ignoreErrors, boolean useInternal) throws IOException
	{
		return merge(null, ignoreErrors, useInternal);
	}

	/**
	 * Merges the named branch, or with a null branch lets hg pick the other head. useInternal
	 * selects hg's built-in three-way merge, which leaves conflict markers in files instead of
	 * starting a merge tool. With ignoreErrors, exit checking is off, so a merge with conflicts
	 * returns its output instead of throwing. Output and error are both collected into one buffer
	 * and returned as UTF-8.
	 */
	public String merge(Branch branch, boolean ignoreErrors, boolean useInternal) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("merge");
		if (branch != null)
		{
			commandLine.addArgument(branch.getName());
		}

		if (useInternal)
		{
			commandLine.addArgument("--config");
			commandLine.addArgument("ui.merge=internal:merge");
		}

		Executor executor = getExecutor();
		if (ignoreErrors)
		{
			executor.setExitValues(null);
		}

		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		// Each CompositeOutputStream gets the shared buffer together with the matching console
		// stream, so the returned text holds output and error interleaved.
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(new CompositeOutputStream(processOutputStream, System.out), new CompositeOutputStream(processOutputStream, System.err));
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);

		return processOutputStream.toString("UTF-8");
	}

	/**
	 * internal:fail leaves every file that needs a file-level merge unresolved and unchanged, and
	 * -y takes the defaults at any prompt. Exit checking is off, so the expected non-zero exit
	 * does not throw. The caller then settles the files, for example through resolve or
	 * resolveAll.
	 */
	public void mergeInternalFail(Branch branch) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("merge");
		commandLine.addArgument("-y");
		commandLine.addArgument("--config");
		commandLine.addArgument("ui.merge=internal:fail"); // Always fail
		commandLine.addArgument(branch.getName());
		Executor executor = getExecutor();
		executor.setStreamHandler(new PumpStreamHandler());
		executor.setExitValues(null);
		executor.execute(commandLine);
	}

	public void add(String fileName) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("add");
		commandLine.addArgument(fileName, false);
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * Commits with an explicit author and date. The message goes through a temporary file as in
	 * refreshQueue. date is passed to --date unchanged, so it has to be in a format hg accepts.
	 */
	public void commit(String description, String user, String date) throws IOException
	{
		File descriptionFile = File.createTempFile("hgmsg", null);
		try
		{
			writeDescriptionFile(description, descriptionFile);
			CommandLine commandLine = getCommandLine();
			commandLine.addArgument("commit");
			commandLine.addArgument("-l");
			commandLine.addArgument(descriptionFile.getAbsolutePath(), false);
			commandLine.addArgument("--date");
			commandLine.addArgument(date, false);
			commandLine.addArgument("--user");
			commandLine.addArgument(user, false);
			Executor executor = getExecutor();
			executor.setStreamHandler(new PumpStreamHandler());
			executor.execute(commandLine);
		} finally
		{
			descriptionFile.delete();
		}
	}

	public void commit(String description) throws IOException
	{
		// Exit checking stays on, so any non-zero exit throws.
		commit(description, false);
	}

	/**
	 * Passes the message directly with -m. With ignoreErrors, exit checking is off, so hg's exit
	 * code 1 when nothing changed does not throw.
	 */
	public void commit(String description, boolean ignoreErrors) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("commit");
		commandLine.addArgument("-m");
		commandLine.addArgument(description, false);
		Executor executor = getExecutor();
		if (ignoreErrors)
		{
			executor.setExitValues(null);
		}
		executor.execute(commandLine);
	}

	/**
	 * -m marks the file resolved without merging it again.
	 */
	public void resolve(String file) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("resolve");
		commandLine.addArgument("-m");
		commandLine.addArgument(file, false);
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * -a with -m marks every file in the merge state resolved.
	 */
	public void resolveAll() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("resolve");
		commandLine.addArgument("-a");
		commandLine.addArgument("-m");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * hg stores tags in .hgtags and commits that file, so this adds a new changeset on the current
	 * branch.
	 */
	public void tag(String revision, String tag) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("tag");
		commandLine.addArgument(tag);
		commandLine.addArgument("-r");
		commandLine.addArgument(revision);
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * The {latesttag} template gives the nearest tag among the revision's ancestors, or the text
	 * "null" when there is none; MercurialClientUtil checks for both that and empty output.
	 */
	public String getLatestTag(String revision) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("log");
		commandLine.addArgument("-r");
		commandLine.addArgument(revision);
		commandLine.addArgument("--template");
		commandLine.addArgument("{latesttag}");
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		return processOutputStream.toString("UTF-8");
	}

	/**
	 * The {files} template lists the files changed in the revision on one line, separated by
	 * spaces.
	 */
	public String getFiles(String revision) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("log");
		commandLine.addArgument("-r");
		commandLine.addArgument(revision);
		commandLine.addArgument("--template");
		commandLine.addArgument("{files}");
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		return processOutputStream.toString("UTF-8");
	}

	public Branch getBranch() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("branch");
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		String name = processOutputStream.toString("UTF-8");
		return Branch.getByName(name);
	}

	/**
	 * Returns the location configured under this name in the repository's paths, for example
	 * "../upstream\n" becomes "../upstream". Returns null when the name is unknown.
	 */
	public String getPath(String name) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("paths");
		commandLine.addArgument(name);
		ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
		ExecuteStreamHandler streamHandler = new PumpStreamHandler(processOutputStream, System.err);
		Executor executor = getExecutor();
		// An unknown path name makes hg exit non-zero and print "not found!", to standard error on
		// newer versions. The check below handles that case instead of throwing.
		executor.setExitValues(null);
		executor.setStreamHandler(streamHandler);
		executor.execute(commandLine);
		String path = processOutputStream.toString("UTF-8");
		if (path.isEmpty() || path.startsWith("not found!"))
		{
			return null;
		}
		// Drops the last character, the newline that ends hg's output.
		return path.substring(0, path.length() - 1);
	}

	/**
	 * --rev . restores every file to its content in the working directory's parent, throwing away
	 * uncommitted edits.
	 */
	public void revertAll() throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("revert");
		commandLine.addArgument("--all");
		commandLine.addArgument("--rev");
		commandLine.addArgument(".");
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * Schedules the file for removal at the next commit; relative names resolve against the
	 * working directory.
	 */
	public void rm(String file) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("rm");
		commandLine.addArgument(file, false);
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	/**
	 * Records a rename that hg tracks as history at the next commit.
	 */
	public void mv(String oldName, String newName) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("mv");
		commandLine.addArgument(oldName, false);
		commandLine.addArgument(newName, false);
		Executor executor = getExecutor();
		executor.execute(commandLine);
	}

	public void phase(String phase, String revision, boolean ignoreErrors) throws IOException
	{
		CommandLine commandLine = getCommandLine();
		commandLine.addArgument("phase");
		commandLine.addArgument(phase); // e.g. "--draft", "--public".
		// -f lets a revision move to a lower phase, for example from public back to draft, which
		// hg refuses without it.
		commandLine.addArgument("-f");
		commandLine.addArgument("-r");
		commandLine.addArgument(revision);
		Executor executor = getExecutor();
		if (ignoreErrors)
		{
			executor.setExitValues(null);
		}
		executor.execute(commandLine);
	}

	/**
	 * Static so the static clone can use it as well.
	 */
	private static CommandLine getCommandLine()
	{
		CommandLine commandLine = new CommandLine(EXECUTABLE_NAME);
		commandLine.addArgument(NONINTERACTIVE);
		return commandLine;
	}

	/**
	 * A new executor for each call, so exit values and stream handlers set by one method never
	 * carry over to the next.
	 */
	private Executor getExecutor()
	{
		Executor executor = new DefaultExecutor();
		executor.setWorkingDirectory(workingDirectory);
		return executor;
	}

	public File getWorkingDirectory()
	{
		return workingDirectory;
	}
}
