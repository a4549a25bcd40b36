/*
 * Stand-in for the engine's Java proxy VM and for the engine itself (see README.md): it loads the
 * plug-in, calls its JPC by method name as the engine does, and answers the JPC's callbacks to
 * JavaPluginCB from the run's input rows, recording what the step sends.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;

public class JavaProxyVM
{
	public static final String JPC_CLASS_NAME = "com.qualabex.architect.impl.JavaPluginJPC";
	/** Rows in each RowSet of the command line's runs, small so that batches show on small inputs. */
	public static final int ROWSET_ROWS = 2;
	/** The engine's ids: the plug step, the step and its parent. */
	public static final long PLUG_STEP = 7, STEP_ID = 2, PARENT_ID = 1;

	private static final String[] TYPE_NAMES = {"UNKNOWN", "BOOL", "INTEGER", "REAL", "STRING", "DATE"};
	private static final Class<?>[] TYPE_CLASSES = {Object.class, Boolean.class, Integer.class, BigDecimal.class, String.class, Date.class};
	private static final String[] SEVERITIES = {"NOTICE", "WARNING", "ERROR"};
	private static final Class<?>[] ITEM_COLUMNS = {String.class, Octet.class, Integer.class, Integer.class};

	private final JavaProxyClass mJPC;
	private final JavaProxyClientCallbacks mCallbacks;
	/** The parent's fields, or null where the step has no parent. */
	private RowSet mParentItems;
	private final Deque<RowSet> mBatches = new ArrayDeque<>();
	private long mParentRows;
	private long mRowsHandedOn;
	private final List<String> mRecord = new ArrayList<>();

	/** Loads the plug-in path (folders or jars joined by the path separator) and creates the JPC through it. */
	public JavaProxyVM(String pluginPath) throws Exception
	{
		String[] parts = pluginPath.split(File.pathSeparator);
		URL[] urls = new URL[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			urls[i] = new File(parts[i]).toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, JavaProxyVM.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		mCallbacks = new JavaProxyClientCallbacks(this);
		mJPC = (JavaProxyClass) Class.forName(JPC_CLASS_NAME, true, loader).getConstructor(JavaProxyVM.class).newInstance(this);
	}

	/** Calls a method of the JPC by name, as the engine does. */
	public Response call(String method, Object... parameters)
	{
		Request request = new Request("JavaPlugin", method);
		for (Object parameter : parameters)
		{
			request.addParameter(parameter);
		}
		return mJPC.call(request, mCallbacks);
	}

	/** What the engine recorded: statistics, errors, log messages, status and row counts. */
	public List<String> getRecord()
	{
		return mRecord;
	}

	/**
	 * Sets the run's input: the lines of a CSV file (a first line of name:TYPE[:length] per column),
	 * handed on in RowSets of rowSetRows rows; null runs the step with no parent.
	 */
	public void setInput(List<String> csv, int rowSetRows) throws Exception
	{
		mBatches.clear();
		mParentRows = mRowsHandedOn = 0;
		mParentItems = null;
		if (null == csv)
		{
			return;
		}
		String[] header = csv.get(0).split(",");
		mParentItems = WLPBase.newFixedRowSet(header.length, ITEM_COLUMNS);
		int[] types = new int[header.length];
		for (int i = 0; i < header.length; i++)
		{
			String[] field = header[i].trim().split(":");
			types[i] = Arrays.asList(TYPE_NAMES).indexOf(field[1].toUpperCase());
			if (1 > types[i])
			{
				throw new IllegalArgumentException("Unknown type '" + field[1] + "' of column '" + field[0] + "'.");
			}
			int length = 2 < field.length ? Integer.parseInt(field[2]) : 0;
			mParentItems.setObject(i, 0, field[0]);
			mParentItems.setObject(i, 1, Octet.valueOf(types[i]));
			mParentItems.setObject(i, 2, length);
			mParentItems.setObject(i, 3, length * 4);
		}
		Class<?>[] columns = new Class<?>[header.length];
		for (int i = 0; i < header.length; i++)
		{
			columns[i] = TYPE_CLASSES[types[i]];
		}
		RowSet batch = null;
		for (String line : csv.subList(1, csv.size()))
		{
			if (line.trim().isEmpty())
			{
				continue;
			}
			if (null == batch || batch.getRowCount() == rowSetRows)
			{
				batch = WLPBase.newExpandingRowSet(rowSetRows, columns);
				mBatches.add(batch);
			}
			String[] cells = line.split(",", -1);
			int row = batch.getRowCount();
			for (int i = 0; i < header.length; i++)
			{
				batch.setObject(row, i, parse(i < cells.length ? cells[i].trim() : "", types[i]));
			}
			mParentRows++;
		}
	}

	private static Object parse(String cell, int type) throws Exception
	{
		if (cell.isEmpty())
		{
			return null;
		}
		switch (type)
		{
		case 1: return Boolean.valueOf(cell);
		case 2: return Integer.valueOf(cell);
		case 3: return new BigDecimal(cell);
		case 5: return new SimpleDateFormat("yyyy-MM-dd").parse(cell);
		default: return cell;
		}
	}

	private RowSet nextBatch()
	{
		RowSet batch = mBatches.poll();
		if (null != batch)
		{
			mRowsHandedOn += batch.getRowCount();
		}
		return batch;
	}

	/** The engine's answers to the JPC's callbacks (class JavaPluginCB). */
	Response answer(Request request) throws ClientRequestException
	{
		if (!"JavaPluginCB".equals(request.getClassName()))
		{
			throw new ClientRequestException(1, "No class '" + request.getClassName() + "' in the engine.");
		}
		Response response = new Response();
		Object id = request.getParameter(0);
		String step = " (step " + id + "): ";
		switch (request.getMethod())
		{
		case "ParentItems":
			response.addParameter(null != mParentItems ? mParentItems : WLPBase.newFixedRowSet(0, ITEM_COLUMNS));
			break;
		case "ParentNext":
			RowSet batch = nextBatch();
			response.addParameter(Boolean.FALSE);
			response.addParameter(null != batch ? 0 : 1);
			response.addParameter(batch);
			break;
		case "StepGetNumParents":
			response.addParameter(Long.valueOf(STEP_ID).equals(id) && null != mParentItems ? 1 : 0);
			break;
		case "StepGetParent":
			if (!Long.valueOf(STEP_ID).equals(id) || null == mParentItems || !Integer.valueOf(0).equals(request.getParameter(1)))
			{
				return Response.error(1, "Step " + id + " has no parent " + request.getParameter(1) + ".");
			}
			response.addParameter(PARENT_ID);
			break;
		case "StepGetNumRows":
			boolean known = Long.valueOf(PARENT_ID).equals(id);
			response.addParameter(known);
			response.addParameter(known ? mParentRows : -1L);
			break;
		case "StepGetStatus":
			response.addParameter((int) (0 < mParentRows ? mRowsHandedOn * 100 / mParentRows : 0));
			response.addParameter(mRowsHandedOn + " of " + mParentRows + " row(s) read");
			break;
		case "SetError":
			mRecord.add("error" + step + request.getParameter(1));
			break;
		case "AppendStats":
			mRecord.add("statistics" + step + request.getParameter(1));
			break;
		case "LogMessage":
			mRecord.add("log " + SEVERITIES[(Integer) request.getParameter(1)] + step + request.getParameter(2));
			break;
		case "FatalError":
			mRecord.add("fatal error" + step + request.getParameter(1));
			break;
		case "UpdateStatus":
			mRecord.add("status update" + step.substring(0, step.length() - 2));
			response.addParameter(Boolean.TRUE);
			break;
		default:
			throw new ClientRequestException(2, "No method '" + request.getMethod() + "' in JavaPluginCB.");
		}
		return response;
	}

	/**
	 * Runs a step as the engine does: SetParameters, Prep, PostPrep, then Next until the state is not
	 * SUCCESS, with GetStatus and GetNumRows between the Next calls of a full step. Prints the output
	 * field names, a line per output row, then what the engine recorded.
	 * @return 0, or 1 where the JPC answered with an error, Prep failed or the step ended in ERROR.
	 */
	public int run(String className, List<String> parameters, int rowSetRows, PrintStream out)
	{
		RowSet params = WLPBase.newExpandingRowSet(new Class<?>[] {String.class, String.class});
		for (String parameter : parameters)
		{
			int row = params.getRowCount();
			int equals = parameter.indexOf('=');
			params.setObject(row, 0, parameter.substring(0, equals));
			params.setObject(row, 1, parameter.substring(equals + 1));
		}
		int result = 1;
		Response response = call("SetParameters", className, 1, rowSetRows, params);
		if (!printError(response, out))
		{
			boolean simple = (Boolean) response.getParameter(1);
			response = call("Prep", 2, 0, PLUG_STEP, STEP_ID, mParentItems);
			if (!printError(response, out))
			{
				if (0 == (Integer) response.getParameter(0))
				{
					out.println("Prep FAILED");
				}
				else
				{
					printNames((RowSet) response.getParameter(2), out);
					response = call("PostPrep", rowSetRows);
					if (JavaProxyClass.ERROR_NO_SUCH_METHOD == response.getErrorCode() || !printError(response, out))
					{
						result = next(simple, out);
					}
				}
			}
		}
		for (String line : mRecord)
		{
			out.println(line);
		}
		return result;
	}

	private int next(boolean simple, PrintStream out)
	{
		boolean needInput = true;
		int state;
		do
		{
			RowSet batch = needInput ? nextBatch() : null;
			Response response = call("Next", 1, mBatches.isEmpty(), batch);
			if (printError(response, out))
			{
				return 1;
			}
			state = (Integer) response.getParameter(0);
			needInput = (Boolean) response.getParameter(1);
			RowSet rows = (RowSet) response.getParameter(2);
			for (int row = 0; null != rows && row < rows.getRowCount(); row++)
			{
				print(rows, row, ",", out);
			}
			if (0 == state && !simple)
			{
				response = call("GetStatus", mParentRows);
				if (!response.isError())
				{
					mRecord.add("status: " + response.getParameter(1) + "% " + response.getParameter(2));
				}
				response = call("GetNumRows", mParentRows);
				if (!response.isError())
				{
					mRecord.add("rows: " + response.getParameter(0));
				}
			}
		}
		while (0 == state);
		return 2 == state ? 1 : 0;
	}

	/** Prints the names of the items of a RowSet that describes fields, joined by commas. */
	private static void printNames(RowSet items, PrintStream out)
	{
		StringBuilder line = new StringBuilder();
		for (int i = 0; null != items && i < items.getRowCount(); i++)
		{
			line.append(0 < i ? "," : "").append(items.getObject(i, 0));
		}
		out.println(line);
	}

	/** Prints a row of a RowSet, its values joined by the separator. */
	private static void print(RowSet rows, int row, String separator, PrintStream out)
	{
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < rows.getColumnCount(); i++)
		{
			Object value = rows.getObject(row, i);
			line.append(0 < i ? separator : "").append(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : null == value ? "" : value);
		}
		out.println(line);
	}

	private static boolean printError(Response response, PrintStream out)
	{
		if (response.isError())
		{
			out.println("error " + response.getErrorCode() + ": " + response.getErrorMessage());
		}
		return response.isError();
	}

	public static void main(String[] args) throws Exception
	{
		if (2 > args.length || ("run".equals(args[1]) && 4 > args.length))
		{
			System.out.println("Usage: java " + JavaProxyVM.class.getName() + " <plug-in path> version | discover | requirements <class> | run <class> <input.csv|-> [name=value ...]");
			System.exit(2);
		}
		JavaProxyVM vm = new JavaProxyVM(args[0]);
		Response response;
		switch (args[1])
		{
		case "version":
			response = vm.call("GetVersion");
			break;
		case "discover":
			response = vm.call("DiscoverImplementations");
			break;
		case "requirements":
			response = vm.call("DiscoverRequirements", 2 < args.length ? args[2] : null);
			break;
		case "run":
			vm.setInput("-".equals(args[3]) ? null : Files.readAllLines(Paths.get(args[3])), ROWSET_ROWS);
			System.exit(vm.run(args[2], Arrays.asList(args).subList(4, args.length), ROWSET_ROWS, System.out));
			return;
		default:
			System.out.println("Unknown command '" + args[1] + "'.");
			System.exit(2);
			return;
		}
		if (printError(response, System.out))
		{
			System.exit(1);
		}
		RowSet rows = (RowSet) response.getParameter(0);
		for (int row = 0; row < rows.getRowCount(); row++)
		{
			print(rows, row, "\t", System.out);
		}
	}
}
