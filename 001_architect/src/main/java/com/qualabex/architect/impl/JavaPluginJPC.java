/*
 * Exposes Java step classes to a remote caller through named proxy methods that the constructor
 * registers: discovery of step classes on the classpath, listing a class's parameters, and a step
 * lifecycle of SetParameters, Prep and Next, plus status and row-count queries. SetParameters must
 * run first, because it creates the step, stores the callbacks and decides between the simple path
 * (ISimpleStep) and the traditional path (IStep); Prep and Next branch on that choice. Prep
 * records the input fields and output descriptions and derives the output column classes that Next
 * uses to build result row sets. Next pushes input batches through the step, running preExec
 * before the first batch and postExec once a read ends in anything but SUCCESS. For traditional
 * steps the same object is also the engine and step handle, forwarding parentNext,
 * parentOutputItems, logging and status calls back as requests on the stored callbacks, each
 * tagged with mPlugStep.
 */
package com.qualabex.architect.impl;

import com.qualabex.architect.BuildInfo;
import com.qualabex.architect.DataType;
import com.qualabex.architect.FieldInformation;
import com.qualabex.architect.ISimpleStep;
import com.qualabex.architect.IStep;
import com.qualabex.architect.LogSeverity;
import com.qualabex.architect.PlugEngine;
import com.qualabex.architect.PlugStep;
import com.qualabex.architect.PrepState;
import com.qualabex.architect.StepExecType;
import com.qualabex.architect.StepInfo;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.StepParameters;
import com.qualabex.architect.StepReadState;
import com.qualabex.architect.StepStatus;
import com.qualabex.architect.StepStep;
import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.File;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * One instance holds the state of one step across successive proxy calls; SetParameters replaces
 * the step fields and the other methods read them.
 */
public class JavaPluginJPC extends JavaProxyClass implements PlugEngine, PlugStep
{

	/**
	 * Taken from the first parameter of each ParentNext response; once true, parentOutputItems
	 * returns null and updateStatus returns false without sending a request.
	 */
	private boolean mCancelled;
	private JavaProxyClientCallbacks mClientCB;
	/**
	 * One-column row set of input names filled by addInputName while a traditional step prepares;
	 * Prep returns it as the list of inputs.
	 */
	private RowSet mInputItems;
	/**
	 * Current batch of parent rows; null means no batch is held and the next parentNext must ask
	 * the caller for one.
	 */
	private RowSet mInputs;
	/**
	 * Cursor into mInputs: Next sets it to -1 for a new batch so the first parentNext moves it to
	 * 0, while a batch fetched by parentNext starts at 0.
	 */
	private int mInputsRow;
	/**
	 * True between a completed preExec and the matching postExec; it keeps each Next call from
	 * repeating preExec and ensures postExec runs once.
	 */
	private boolean mNeedPostExec;
	private int mNumChildren;
	private RowSet mOutputItems;
	/**
	 * Column classes of output rows, derived by Prep and getOutputItems; buildOutputItems resets
	 * it to null, and while it is null getExistingOutputItems creates no output row set.
	 */
	private Class<?> mOutputTypes[];
	/**
	 * Output batch being filled by a traditional step through getExistingOutputItems; Next hands
	 * it to the caller and clears it.
	 */
	private RowSet mOutputs;
	/**
	 * Index of the output row most recently handed out; getExistingOutputItems advances it once
	 * per call.
	 */
	private int mOutputsRow;
	/**
	 * Descriptions of the parent's output fields, given to Prep or fetched lazily by
	 * parentOutputItems.
	 */
	private RowSet mParentItems;
	/**
	 * Handle sent as the first parameter of every callback request; -1 until Prep or setPluginStep
	 * sets it.
	 */
	private long mPlugStep;
	private StepExecType mPreviewMode;
	/**
	 * Target row count of one output batch for a traditional step, taken from the third
	 * SetParameters parameter.
	 */
	private int mRowSetRows;
	private ISimpleStep mSimpleStep;
	private IStep mStep;
	private StepParameters mStepParameters;
	private StepStep mStepStep;
	private int mVersion;
	
	/**
	 * Scans classpath directories and jar files for top-level classes that implement IStep or
	 * ISimpleStep; compare gives the plain string order used by the TreeSet that records both
	 * visited URLs and inspected class names.
	 */
	private class ClassLocator implements Comparator<String>
	{
		
		/**
		 * Inspects one class name at most once and appends one row (class name, interface simple
		 * name, step name, description, URL) when the class or its direct superclass directly
		 * declares one of the searched interfaces; load failures are logged at debug level and
		 * swallowed.
		 */
		private void addIfMatch(URL url, Class<?> searchList[], String className, Set<String> beenThere, RowSet foundClasses)
		{
			Class<?> currentClass = null;
			String description = null, name = null;
			Class<?> interfaces[];
			
			try
			{
				if(false == beenThere.contains(className))
				{
					int pos;
					
					beenThere.add(className);
					// Only classes directly in com.qualabex.architect are skipped: for
					// com.qualabex.architect.Foo the text before the last dot equals that package,
					// while com.qualabex.architect.impl.Foo yields com.qualabex.architect.impl and
					// is inspected. The name is recorded first, so a skipped or failing class is
					// never tried again.
					if(0 < (pos = className.lastIndexOf('.')) && 0 == className.substring(0, pos).compareTo("com.qualabex.architect")) return;
					mLogger.debug("addIfMatch() entered with class '{}'", className);
					// Loads with initialization through the context class loader, so the class's
					// static initializers run during the scan.
					currentClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
					
					// getInterfaces returns only the interfaces a class declares itself, so a
					// match is found through the class or its immediate superclass, not through
					// deeper ancestors or through interfaces that extend the searched ones.
					for(Class<?> searchClass : new Class<?>[]{currentClass, currentClass.getSuperclass()})
					{
						if(null == searchClass) continue;
						
						interfaces = searchClass.getInterfaces();
						for(Class<?> iface : interfaces)
						{
							for(Class<?> searchIface : searchList)
							{
								if(searchIface == iface)
								{
									
									// We found a match; add it.
									
									if(currentClass.isAnnotationPresent(StepInfo.class))
									{
										
										StepInfo ann = currentClass.getAnnotation(StepInfo.class);
										
										description = ann.stepDescription();
										name = ann.stepName();
									}
									
									// currentClass differs from searchClass only when the match
									// came through the superclass; its StepInfo then fills
									// whatever the class's own annotation left null.
									if((null == description || null == name) && (currentClass != searchClass) && searchClass.isAnnotationPresent(StepInfo.class))
									{
										
										StepInfo ann = searchClass.getAnnotation(StepInfo.class);
										
										if(null == description) description = ann.stepDescription();
										if(null == name) name = ann.stepName();
									}
									
									// The interface's StepInfo is the last fallback; if no
									// annotation applies, name and description stay null in the
									// row.
									if((null == description || null == name) && searchIface.isAnnotationPresent(StepInfo.class))
									{
										
										StepInfo ann = searchIface.getAnnotation(StepInfo.class);
										
										if(null == description) description = ann.stepDescription();
										if(null == name) name = ann.stepName();
									}
									
									mLogger.debug("addIfMatch() matched: {}, {}, {}, {}, {}", className, searchIface.getSimpleName(), name, description, url.toExternalForm());
									// Appending at getRowCount grows the expanding row set by one
									// row per match.
									int row = foundClasses.getRowCount();
									foundClasses.setObject(row, 0, className);
									foundClasses.setObject(row, 1, searchIface.getSimpleName());
									foundClasses.setObject(row, 2, name);
									foundClasses.setObject(row, 3, description);
									foundClasses.setObject(row, 4, url.toExternalForm());
									
									// Returning after the first match keeps one row per class,
									// even when it implements both interfaces.
									return;
								}
							}
						}
					}
				}
			}
			catch(ClassNotFoundException ex)
			{
				mLogger.debug("addIfMatch() unable to locate class '{}'", className);
				return;
			}
			catch(Throwable ex)
			{
				// Catching Throwable also covers errors raised while linking or initializing the
				// class, so one broken class does not stop the scan.
				mLogger.debug("addIfMatch() failed to locate class '{}' with '{}'", className, ex.getMessage());
				return;
			}
			finally
			{
				currentClass = null;
				description = name = null;
				interfaces = null;
			}
		}
		
		@Override
		public int compare(String first, String second)
		{
			// Lexicographic order; the TreeSet built with this comparator treats equal strings as
			// duplicates.
			return first.compareTo(second);
		}
		
		/**
		 * Searches every java.class.path entry, then every URL of the context loader when it is a
		 * URLClassLoader, skipping locations already seen, and returns the five-column row set
		 * filled by addIfMatch.
		 */
		public RowSet findStepImplementations(Request request, JavaProxyClientCallbacks callbacks)
		{
			
			final Class<?> columnTypes[] = new Class<?>[]{String.class, String.class, String.class, String.class, String.class};
			RowSet foundClasses;
			final Class<?> searchClasses[] = new Class[]{IStep.class, ISimpleStep.class};
			Set<String> beenThere;
			
			beenThere = new TreeSet<String>(this);
			
			try
			{
				foundClasses = WLPBase.newExpandingRowSet(columnTypes);
				
				StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
				while(paths.hasMoreTokens())
				{
					File file = new File(paths.nextToken());
					try
					{
						String urlStr;
						
						// Converting each entry to its URL form lets the same location reached
						// from both sources compare equal in beenThere.
						urlStr = file.toURI().toURL().toExternalForm();
						
						// Skip over classpath URLs we've already been through.
						
						if(beenThere.contains(urlStr)) continue;
						beenThere.add(urlStr);
						// The empty package name marks a classpath root, so directory names below
						// it form the package prefix.
						searchURL(file, "", searchClasses, beenThere, foundClasses);
					}
					catch(MalformedURLException ex)
					{}
					
					file = null;
				}
				
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				
				// When the context loader is not a URLClassLoader, only the java.class.path
				// entries are searched.
				if(loader instanceof URLClassLoader)
				{
					
					// Search the loader path.
					
					URLClassLoader urlLoader = (URLClassLoader)loader;
					
					for(final URL url : urlLoader.getURLs())
					{
						String urlStr = url.toExternalForm();
						
						if(beenThere.contains(urlStr))
						{
							mLogger.debug("Skipping '{}'.", urlStr);
							continue;
						}
						
						File file;
						try
						{
							// A URL that cannot become a URI is skipped without being recorded.
							file = new File(url.toURI());
						}
						catch(URISyntaxException ex)
						{
							continue;
						}
						
						beenThere.add(urlStr);
						searchURL(file, "", searchClasses, beenThere, foundClasses);
					}
				}
				
				// Return the row set containing our results.
				
				return foundClasses;
			}
			finally
			{
				foundClasses = null;
				beenThere = null;
			}
		}
		
		/**
		 * Treats an existing plain file as a jar and lists its entries; treats a directory as a
		 * package tree, recursing with a growing package prefix; a missing path is ignored.
		 */
		private void searchURL(final File file, String packageName, final Class<?> searchList[], Set<String> beenThere, RowSet foundClasses)
		{
			
			if(false == file.exists()) return;
			
			mLogger.debug("searchURL({})", file.toURI().toString());
			
			if(file.isFile())
			{
				try
				{
					URL jarURL = file.getCanonicalFile().toURI().toURL();
					// Wrapping the canonical file URL as jar:<url>!/ makes openConnection return a
					// JarURLConnection for the whole archive, e.g. file:/lib/a.jar becomes
					// jar:file:/lib/a.jar!/.
					jarURL = new URL("jar:" + jarURL.toExternalForm() + "!/");
					JarURLConnection jarConn = (JarURLConnection)jarURL.openConnection();
					JarFile jarFile = jarConn.getJarFile();
					Enumeration<JarEntry> jarEntries = jarFile.entries();
					while(jarEntries.hasMoreElements())
					{
						JarEntry jarEntry = jarEntries.nextElement();
						if(jarEntry.isDirectory()) continue;
						String entryName = jarEntry.getName();
						// Names containing '$' are nested or anonymous classes and are skipped, so
						// only top-level classes are inspected.
						if((false != entryName.endsWith(".class")) && (0 > entryName.indexOf('$')))
						{
							// Removing the six characters of ".class" and turning slashes into
							// dots turns com/x/Step.class into com.x.Step.
							String className = entryName.substring(0, entryName.length() - 6);
							if(className.startsWith("/")) className = className.substring(1);
							className = className.replace('/', '.');
							addIfMatch(jarURL, searchList, className, beenThere, foundClasses);
						}
					}
				}
				catch(Exception ex)
				{
					// Any file that cannot be opened as a jar is skipped as a whole, along with
					// the entries not yet read.
					return;
				}
			}
			else
			{
				
				URL url;
				
				for(File curFile : file.listFiles())
				{
					
					// If this is a directory, then search that (sub)tree recursively.
					
					if(curFile.isDirectory())
					{
						// The prefix grows one directory at a time: from the root "" a directory
						// com gives "com.", its subdirectory x gives "com.x.", and Step.class
						// inside yields com.x.Step.
						searchURL(curFile, packageName + curFile.getName() + '.', searchList, beenThere, foundClasses);
					}
					
					// Is the file (entry) a class file?
					
					String entryName = curFile.getName();
					if((false != entryName.endsWith(".class")) && (0 > entryName.indexOf('$')))
					{
						
						// Yes - Extract the class name from the entry.
						
						entryName = entryName.substring(0, entryName.length() - 6);
						
						// Determine the url.
						
						try
						{
							url = curFile.toURI().toURL();
						}
						
						catch(MalformedURLException ex)
						{
							continue;
						}
						
						// Inspect the class and add it if it matches.
						
						addIfMatch(url, searchList, packageName + entryName, beenThere, foundClasses);
					}
				}
			}
		}
		
	}
	
	/**
	 * Proxy method that takes no parameters and answers with the row set of discovered step
	 * classes as its single response parameter.
	 */
	private class DiscoverImplementations extends JavaProxyMethod
	{
		
		private final Class<?> DISCOVER_IMPLEMENTATIONS_SIG[];
		
		public DiscoverImplementations()
		{
			
			// An empty signature means the request carries no parameters.
			DISCOVER_IMPLEMENTATIONS_SIG = new Class<?>[0];
			mSig = DISCOVER_IMPLEMENTATIONS_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			
			RowSet rowSet = null;
			
			try
			{
				ClassLocator locator = new ClassLocator();
				rowSet = locator.findStepImplementations(request, callbacks);
				
				// Build the response and send it back.
				
				Response response = request.createResponse();
				response.addParameter(rowSet);
				request.respond(response);
			}
			finally
			{
				rowSet = null;
			}
		}
		
	}
	
	/**
	 * Proxy method that creates the named class with its no-argument constructor and answers with
	 * a one-column row set of its parameter names, without keeping the instance.
	 */
	private class DiscoverRequirements extends JavaProxyMethod
	{
		
		private final Class<?> DISCOVER_REQUIREMENTS_SIG[] = new Class<?>[]{String.class};
		
		public DiscoverRequirements()
		{
			
			mSig = DISCOVER_REQUIREMENTS_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			
			final Class<?> columnTypes[] = new Class<?>[]{String.class};
			String className = null;
			ClassLoader loader;
			Class<?> clazz;
			Object object;
			RowSet parameters;
			StepParameters stepParameters;
			
			try
			{
				
				// Retrieve the class name from the request.
				
				className = (String)request.getParameter(0);
				
				// Find the class to be instantiated and instantiate it.
				
				loader = Thread.currentThread().getContextClassLoader();
				clazz = Class.forName(className, true, loader);
				// Requires an accessible no-argument constructor; the cast to StepParameters below
				// throws if the class does not implement it, and that lands in the general
				// handler.
				object = clazz.newInstance();
				
				parameters = WLPBase.newExpandingRowSet(columnTypes);
				
				stepParameters = (StepParameters)object;
				// Row i holds the name of parameter i, so row order matches the step's own
				// parameter indexes.
				for(int i = 0; i < stepParameters.getParameterCount(); i++)
				{
					parameters.setObject(i, 0, stepParameters.getParameterName(i));
				}
				
				request.respond(new Object[]{parameters});
			}
			catch(ClassNotFoundException ex)
			{
				// Error code 3 marks an unknown class, as in SetParameters.
				request.respondWithError(3, "Class '" + className + "' was not found.");
			}
			catch(Exception ex)
			{
				callbacks.sendException(request, mLogger, "Failed to instantiate class.", ex);
			}
			finally
			{
				className = null;
				clazz = null;
				loader = null;
				object = null;
				parameters = null;
				stepParameters = null;
			}
		}
		
	}

	/**
	 * Null until SetParameters has stored the callbacks.
	 */
	public JavaProxyClientCallbacks getCallback()
	{
		return mClientCB;
	}
	
	/**
	 * Proxy method that answers with the traditional step's row count as a Long; it needs the
	 * IStep set by SetParameters.
	 */
	private class GetNumRows extends JavaProxyMethod
	{
		
		private final Class<?> GETNUMROWS_SIG[];
		
		public GetNumRows()
		{
			
			GETNUMROWS_SIG = new Class<?>[0];
			mSig = GETNUMROWS_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			
			long rows;
			JavaPluginJPC me = (JavaPluginJPC)jpc;
			
			try
			{
				rows = me.mStep.getNumRows();
				request.respond(new Object[]{Long.valueOf(rows)});
			}
			catch(Exception ex)
			{
				callbacks.sendException(request, mLogger, "Failed in getNumRows().", ex);
			}
		}
		
	}
	
	/**
	 * Proxy method that answers with three parameters: whether a status was returned, its percent
	 * and its text.
	 */
	private class GetStatus extends JavaProxyMethod
	{
		
		private final Class<?> GETSTATUS_SIG[];
		
		public GetStatus()
		{
			
			GETSTATUS_SIG = new Class<?>[0];
			mSig = GETSTATUS_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			
			Response response;
			StepStatus status;
			boolean success;
			int percent;
			JavaPluginJPC me = (JavaPluginJPC)jpc;
			String message;
			
			// Defaults used when the step returns a null status: false, 0 and "No status
			// returned.".
			success = false;
			percent = 0;
			message = "No status returned.";
			
			try
			{
				response = request.createResponse();
				if(null != (status = me.mStep.getStatus()))
				{
					success = true;
					percent = status.getPercent();
					message = status.getStatus();
				}
				response.addParameter(success);
				response.addParameter(percent);
				response.addParameter(message);
				request.respond(response);
			}
			catch(Exception ex)
			{
				callbacks.sendException(request, mLogger, "Failed to retrieve status.", ex);
			}
			finally
			{
				message = null;
				response = null;
				status = null;
			}
		}
		
	}
	
	/**
	 * Proxy method that answers with a one-row, two-column row set holding the label "Proxies" and
	 * the build's full version string.
	 */
	private class GetVersion extends JavaProxyMethod
	{
		
		private final Class<?> GETVERSION_SIG[];
		
		public GetVersion()
		{
			
			GETVERSION_SIG = new Class<?>[0];
			mSig = GETVERSION_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			final Class<?> columnTypes[] = new Class<?>[]{String.class, String.class};
			RowSet rowSet = null;
			
			try
			{
				
				// Build the response and send it back.
				
				rowSet = WLPBase.newFixedRowSet(1, columnTypes);
				rowSet.setObject(0, 0, "Proxies");
				rowSet.setObject(0, 1, BuildInfo.getFullVersion());
				request.respond(new Object[]{rowSet});
			}
			finally
			{
				rowSet = null;
			}
		}
		
	}
	
	/**
	 * Proxy method taking a preview mode, a caller EOF flag and an input row set; it answers with
	 * the read state value, a flag telling the caller to send more input, and the output row set.
	 */
	private class Next extends JavaProxyMethod
	{
		
		private final Class<?> NEXT_SIG[];
		
		public Next()
		{
			
			NEXT_SIG = new Class<?>[]{Integer.class, Boolean.class, RowSet.class};
			mSig = NEXT_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			
			int row;
			Response response;
			RowSet inputs, outputs;
			JavaPluginJPC me = (JavaPluginJPC)jpc;
			int previewMode;
			StepReadState readState;
			String where;
			
			inputs = outputs = null;
			readState = StepReadState.SUCCESS;
			where = "next";
			
			try
			{
				previewMode = (Integer)request.getParameter(0);
				boolean eof = ((Boolean)request.getParameter(1)).booleanValue();
				inputs = (RowSet)request.getParameter(2);
				
				response = request.createResponse();
				
				// Translate the preview mode from what's passed to what we can use.
				
				mPreviewMode = StepExecType.valueOf(previewMode);
				
				// Is this a simple step or a traditional one?
				
				if(null != me.mSimpleStep)
				{
					
					// It's a simple step.
					
					if(false == me.mNeedPostExec)
					{
						where = "preExec";
						// preExec receives true only when the preview mode value is 1.
						me.mSimpleStep.preExec(1 == previewMode);
						me.mNeedPostExec = true;
						where = "next";
					}
					
					int rows;
					
					// Simple path: each input row is copied column by column into the step,
					// processRow runs, and the step's outputs fill the same row of a fixed row set
					// typed by mOutputTypes, so 3 input rows give 3 output rows.
					if((null != inputs) && (0 < (rows = inputs.getRowCount()))) {
						outputs = WLPBase.newFixedRowSet(rows, me.mOutputTypes);
						
						int columns = inputs.getColumnCount();
						
						for(row = 0; row < rows; row++)
						{
							for(int i = 0; i < columns; i++)
							{
								me.mSimpleStep.setInputFieldValue(i, inputs.getObject(row, i));
							}
							
							me.mSimpleStep.processRow();
							
							int outputColumns = me.mSimpleStep.getOutputFieldCount();
							for(int i = 0; i < outputColumns; i++) {
								outputs.setObject(row, i, me.mSimpleStep.getOutputFieldValue(i));
							}
						}
						
						inputs = null;
						
						// EOF?
						
						if(eof) readState = StepReadState.EOF;
					}
					else
					{
						
						// No more.
						
						readState = StepReadState.EOF;
					}
				}
				else
				{
					
					// It's a regular step.
					
					if(false == me.mNeedPostExec)
					{
						where = "preExec";
						// A false preExec returns error code 2; mNeedPostExec stays false, so no
						// postExec follows.
						if(false == me.mStep.preExec())
						{
							request.respondWithError(2, "preExec() failed.");
							return;
						}
						me.mNeedPostExec = true;
						where = "next";
					}
					
					// Do we have any input rows?
					
					if(null != inputs)
					{
						// A new batch replaces any held one; the cursor starts at -1 so the step's
						// first parentNext lands on row 0.
						me.mInputs = inputs;
						me.mInputsRow = -1;
					}
					
					do
					{
						// Each next() reads through parentNext and writes through
						// getExistingOutputItems; the loop stops on a non-SUCCESS state or once
						// mOutputs holds mRowSetRows rows, e.g. after the 100th row when
						// mRowSetRows is 100. While mOutputs is null it keeps looping.
						readState = me.mStep.next();
					} while(StepReadState.SUCCESS == readState && (null == me.mOutputs || me.mOutputs.getRowCount() < me.mRowSetRows));
					
					outputs = me.mOutputs;
					// Clearing the field makes the next call start a fresh output batch.
					me.mOutputs = null;
				}
				
				// Anything other than a successful read?
				
				if(StepReadState.SUCCESS != readState)
				{
					
					// Either an error, no more rows, or eof().  postExec() time.
					
					me.mNeedPostExec = false;
					// postExec runs on ERROR as well as EOF, and the flag is cleared first, so a
					// later Next call runs preExec again.
					if(null != mSimpleStep)
					{
						me.mSimpleStep.postExec();
					}
					else
					{
						me.mStep.postExec();
					}
				}
				
				response.addParameter(readState.getValue());
				
				// The second response parameter is false at EOF, so the caller stops sending
				// input.
				if(StepReadState.EOF == readState)
				{
					
					// If we've reached eof, then we've finished processing all input.
					
					response.addParameter(false);
				}
				else if(null == me.mInputs)
				{
					
					// We've run out of input and we haven't hit an eof yet.
					
					response.addParameter(true);
				}
				else
				{
					
					// With a 10-row batch and the cursor at 9, 9 + 1 < 10 is false, so the batch
					// is released and more input is requested; at cursor 8 the caller is told rows
					// remain.
					if(me.mInputsRow + 1 < me.mInputs.getRowCount())
					{
						// There's more input, so we'll be back.
						response.addParameter(false);
					}
					else
					{
						// We're done with this input rowset and we haven't hit an eof.
						me.mInputs = null;
						me.mInputsRow = -1;
						response.addParameter(true);
					}
				}
				
				response.addParameter(outputs);
				request.respond(response);
			}
			catch(Exception ex)
			{
				// where names the stage that failed, preExec or next; postExec then runs only if
				// preExec had completed.
				callbacks.sendException(request, mLogger, where, ex);
				if(me.mNeedPostExec)
				{
					me.mNeedPostExec = false;
					if(null != mSimpleStep)
					{
						me.mSimpleStep.postExec();
					}
					else
					{
						me.mStep.postExec();
					}
				}
			}
			finally
			{
				inputs = outputs = null;
				response = null;
			}
		}
		
	}
	
	/**
	 * Proxy method taking flags, child count, step handle, a second long used only on the
	 * traditional path, and the parent items; it answers with the prep state value, the input name
	 * row set and the output item row set.
	 */
	private class Prep extends JavaProxyMethod
	{
		
		private final Class<?> PREP_SIG[];
		
		public Prep()
		{
			PREP_SIG = new Class<?>[]{Integer.class, Integer.class, Long.class, Long.class, RowSet.class};
			mSig = PREP_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			JavaPluginJPC me = (JavaPluginJPC)jpc;
			PrepState prepState = PrepState.ALL_SUCCESS;
			RowSet parentItems, inputs = null;
			Response response;
			
			final Class<?> inputColumns[] = new Class<?>[]{String.class};
			
			try
			{
				int flags = (Integer)request.getParameter(0);
				me.mNumChildren = (Integer)request.getParameter(1);
				me.mPlugStep = ((Long)request.getParameter(2)).longValue();
				parentItems = (RowSet)request.getParameter(4);
				response = request.createResponse();
				
				// Is this a simple or traditional step?
				
				if(null != me.mSimpleStep)
				{
					
					// It's simple!
					
					inputs = WLPBase.newExpandingRowSet(inputColumns);
					
					int count;
					Octet octet;
					// Parent item rows hold the name in column 0, an Octet data type in column 1
					// and an Integer length in column 2; each becomes input field i and its name
					// is echoed into the inputs reply.
					if(null != parentItems && 0 < (count = parentItems.getRowCount()))
					{
						
						// There are inputs.
						
						me.mSimpleStep.setInputFieldCount(count);
						for(int i = 0; i < count; i++)
						{
							octet = (Octet)parentItems.getObject(i, 1);
							me.mSimpleStep.setInputFieldInformation(i, (String)parentItems.getObject(i, 0), DataType.valueOf(octet.intValue()), (Integer)parentItems.getObject(i, 2));
							inputs.setObject(i, 0, parentItems.getObject(i, 0));
						}
					}
					else
					{
						
						// No inputs.
						
						me.mSimpleStep.setInputFieldCount(0);
					}
					
					// Validate the inputs to ensure that they're correct for this step.
					
					me.mSimpleStep.validateInputs();
					
					// Build and populate the outputs.
					
					int outputCount = me.mSimpleStep.getOutputFieldCount();
					// buildOutputItems creates a fixed row set with one row per output field and
					// clears mOutputTypes, which the loop below rebuilds.
					StepOutputItems items = me.buildOutputItems(outputCount);
					me.mOutputTypes = new Class<?>[outputCount];
					for(int i = 0; i < outputCount; i++)
					{
						StepOutputItem item = items.getItem(i);
						FieldInformation field = me.mSimpleStep.getOutputFieldInformation(i);
						item.setMaxCharLength(field.getLength());
						// The byte limit is four times the character limit, e.g. a length of 10
						// gives 40 bytes.
						item.setMaxByteLength(item.getMaxCharLength() * 4);
						item.setName(field.getName());
						DataType dataType = field.getType();
						item.setType(dataType);
						me.mOutputTypes[i] = dataType.getClassForType();
					}
				}
				else
				{
					
					// It's traditional.
					
					me.mParentItems = parentItems;
					
					// StepStepImpl is created before prep so the step can reach it through getStep
					// while preparing.
					me.mStepStep = new StepStepImpl(me, ((Long)request.getParameter(3)).longValue());
					
					prepState = me.mStep.prep(flags);
					// Whatever addInputName collected during prep is returned; if no name was
					// added it is null.
					inputs = me.mInputItems;
				}
				
				response.addParameter(prepState.getValue());
				response.addParameter(inputs);
				// getOutputItems recomputes mOutputTypes from the type column whenever the output
				// row set has rows, so Next uses the classes it derives.
				response.addParameter(me.getOutputItems());
				
				request.respond(response);
			}
			catch(Throwable ex)
			{
				// Catching Throwable reports errors as well as exceptions back to the caller.
				callbacks.sendException(request, mLogger, "Step preparation.", ex);
			}
			finally
			{
				inputs = parentItems = null;
				response = null;
			}
		}
		
	}
	
	/**
	 * Proxy method taking the class name, plug version, output batch size and a name/value row
	 * set; it creates the step and must precede Prep and Next.
	 */
	private class SetParameters extends JavaProxyMethod
	{
		
		private final Class<?> SETPARAMETERS_SIG[];
		
		public SetParameters()
		{
			
			SETPARAMETERS_SIG = new Class<?>[]{String.class, Integer.class, Integer.class, RowSet.class};
			mSig = SETPARAMETERS_SIG;
		}
		
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			
			Class<?> clazz;
			String className;
			boolean isSimpleStep;
			ClassLoader loader;
			Object object;
			RowSet params;
			List<String> stepParameters;
			JavaPluginJPC me = (JavaPluginJPC)jpc;
			
			try
			{
				
				// Retrieve the class name from the request.
				
				className = (String)request.getParameter(0);
				
				// Extract the rowset rows from the request.
				
				me.mRowSetRows = ((Integer)request.getParameter(2)).intValue();
				
				// Find the class to be instantiated and instantiate it.
				
				loader = Thread.currentThread().getContextClassLoader();
				clazz = Class.forName(className, true, loader);
				// Each call creates a new instance, so repeating SetParameters replaces the
				// current step.
				object = clazz.newInstance();
				
				// Set the callback.
				
				me.mClientCB = callbacks;
				
				// Set the version of the plug - it's passed in from the WLP.
				
				me.mVersion = ((Integer)request.getParameter(1)).intValue();
				
				// Is this  a simple step or a traditional step?
				
				if(object instanceof ISimpleStep)
				{
					
					// A new simple step.
					
					me.mSimpleStep = (ISimpleStep)object;
					me.mStep = null;
					me.mStepParameters = me.mSimpleStep;
					isSimpleStep = true;
				}
				else
				{
					
					// It's a traditional step.
					
					me.mSimpleStep = null;
					me.mStep = (IStep)object;
					me.mStepParameters = me.mStep;
					isSimpleStep = false;
					// The step receives this object as its engine during initialization.
					me.mStep.initialize(me);
					
				}
				
				// Iterate over the parameters, passing them to the step in a commonly usable form.
				
				params = (RowSet)request.getParameter(3);
				// Each incoming name is looked up among the step's declared names and its value
				// set at the step's own index, e.g. declared ["a","b"] and incoming b=5 gives
				// setParameterValue(1, "5"). The first unknown name answers error 105 and stops;
				// values already set stay.
				if(null != params && (0 < params.getRowCount()))
				{
					
					int count, i, j;
					
					// Create a list of the legitimate parameters for this class.
					
					count = me.mStepParameters.getParameterCount();
					stepParameters = new ArrayList<String>(count);
					for(i = 0; i < count; i++)
					{
						stepParameters.add(me.mStepParameters.getParameterName(i));
					}
					
					// Iterate over the parameters and pass the legitimate ones to the step.
					
					count = params.getRowCount();
					for(i = 0; i < count; i++)
					{
						
						// The parameter must be one of the parameters in the list.
						
						if(0 > (j = stepParameters.indexOf((String)params.getObject(i, 0))))
						{
							request.respondWithError(105, "Parameter '" + params.getObject(i, 0) + "' is not supported by the Java\u2122 object.");
							return;
						}
						
						// Pass the parameters along to the step.
						
						me.mStepParameters.setParameterValue(j, (String)params.getObject(i, 1));
					}
				}
				
				// Send the response to the WLP.
				
				request.respond(new Object[]{me.getVersion(), isSimpleStep});
			}
			catch(ClassNotFoundException ex)
			{
				request.respondWithError(3, ex.getMessage());
			}
			catch(Exception ex)
			{
				callbacks.sendException(request, mLogger, "Failed to instantiate Java Step.", ex);
			}
			finally
			{
				className = null;
				clazz = null;
				loader = null;
				object = null;
				params = null;
				stepParameters = null;
			}
		}
		
	}
	
	/**
	 * Creates the name list on first use and returns the new row's index, so the first name gets
	 * 0, the second 1.
	 */
	public int addInputName(String name)
	{
		
		Class<?> columnTypes[] = new Class<?>[]{String.class};
		if(null == mInputItems) mInputItems = WLPBase.newExpandingRowSet(columnTypes);
		int row = mInputItems.getRowCount();
		mInputItems.setObject(row, 0, name);
		return row;
	}
	
	/**
	 * Sends an AppendStats request with the step handle, text and flag; failures are only logged,
	 * and only ClientRequestException is caught.
	 */
	public void appendStats(String text, boolean nolf)
	{
		Request request = null;
		Response response = null;
		
		try
		{
			request = getCallback().createRequest("JavaPluginCB", "AppendStats");
			request.addParameter(mPlugStep);
			request.addParameter(text);
			request.addParameter(nolf);
			response = getCallback().sendRequest(request);
			if(response.isError())
			{
				getLogger().error("AppendStats call failed with code {} ({}).", response.getErrorCode(), response.getErrorMessage());
			}
		}
		catch(ClientRequestException ex)
		{
			getLogger().error("AppendStats call received ClientRequestException {} ({}).", ex.getErrorCode(), ex.getMessage());
		}
		finally
		{
			request = null;
			response = null;
		}
	}
	
	/**
	 * Creates a fixed four-column row set (name, Octet type and two Integer columns) with one row
	 * per item, resets mOutputTypes so getOutputItems or Prep derive it again, and returns a
	 * wrapper with no data rows.
	 */
	public StepOutputItems buildOutputItems(int numItems)
	{
		Class<?> columnTypes[] = new Class<?>[]{String.class, Octet.class, Integer.class, Integer.class};
		mOutputItems = WLPBase.newFixedRowSet(numItems, columnTypes);
		mOutputTypes = null;
		return new StepOutputItemsImpl(mOutputItems, null, 0, false);
	}
	
	/**
	 * After this, Prep returns null as the input list unless more names are added.
	 */
	public void clearInputNames()
	{
		mInputItems = null;
	}
	
	/**
	 * Sends a FatalError request with the step handle and message; failures are logged or reported
	 * through the callbacks, not thrown.
	 */
	public void fatalError(String message)
	{
		Request request = null;
		Response response = null;
		
		try
		{
			request = mClientCB.createRequest("JavaPluginCB", "FatalError");
			request.addParameter(mPlugStep);
			request.addParameter(message);
			response = mClientCB.sendRequest(request);
			if(response.isError())
			{
				mLogger.error("FatalError call failed with code {} ({}).", response.getErrorCode(), response.getErrorMessage());
			}
		}
		catch(Exception ex)
		{
			mClientCB.sendException(null, mLogger, "FatalError", ex);
		}
		finally
		{
			request = null;
			response = null;
		}
	}
	
	public PlugEngine getEngine()
	{
		return this;
	}
	
	public StepExecType getExecutionType()
	{
		return mPreviewMode;
	}
	
	/**
	 * Creates the expanding output batch on first use once column types are known; each call moves
	 * to a new output row, so the first call after creation targets row 0 and the next row 1.
	 * Without types the wrapper holds no data row set.
	 */
	public StepOutputItems getExistingOutputItems()
	{
		if(null == mOutputs && null != mOutputTypes)
		{
			mOutputs = WLPBase.newExpandingRowSet(mOutputTypes);
			mOutputsRow = -1;
		}
		if(null != mOutputs) ++mOutputsRow;
		return new StepOutputItemsImpl(mOutputItems, mOutputs, mOutputsRow, false);
	}
	
	@Override
	public String getKeyValue(String key, String defaultValue)
	{
		// Returns null whatever the key or default value.
		mLogger.warn("PlugEngine.getKeyValue() has been deprecated and is being ignored.");
		return null;
	}
	
	public int getNumChildren()
	{
		return mNumChildren;
	}
	
	/**
	 * Maps each output row's stored type to the class of its values: BOOL to Boolean, DATE to
	 * Date, INTEGER to Integer, REAL to BigDecimal, anything else to String. A null or empty row
	 * set leaves mOutputTypes unchanged.
	 */
	public RowSet getOutputItems()
	{
		
		int rows;
		
		if(null != mOutputItems && 0 < (rows = mOutputItems.getRowCount()))
		{
			
			mOutputTypes = new Class<?>[rows];
			
			for(int i = 0; i < rows; i++)
			{
				DataType type = DataType.valueOf(((Octet)mOutputItems.getObject(i, 1)).intValue());
				if(DataType.BOOL == type)
				{
					mOutputTypes[i] = Boolean.class;
				}
				else if(DataType.DATE == type)
				{
					mOutputTypes[i] = Date.class;
				}
				else if(DataType.INTEGER == type)
				{
					mOutputTypes[i] = Integer.class;
				}
				else if(DataType.REAL == type)
				{
					mOutputTypes[i] = BigDecimal.class;
				}
				else
				{
					mOutputTypes[i] = String.class;
				}
			}
		}
		return mOutputItems;
	}
	
	public void setPluginStep(long plugStep)
	{
		mPlugStep = plugStep;
	}
	
	public StepStep getStep()
	{
		return mStepStep;
	}
	
	public int getVersion()
	{
		return mVersion;
	}
	
	public void logMessage(LogSeverity level, String message)
	{
		Request request = null;
		Response response = null;
		
		try
		{
			request = mClientCB.createRequest("JavaPluginCB", "LogMessage");
			request.addParameter(mPlugStep);
			request.addParameter(level.getValue());
			request.addParameter(message);
			response = mClientCB.sendRequest(request);
			if(response.isError())
			{
				mLogger.error("LogMessage call failed with code {} ({}).", response.getErrorCode(), response.getErrorMessage());
			}
		}
		catch(Exception ex)
		{
			mClientCB.sendException(null, mLogger, "LogMessage", ex);
		}
		finally
		{
			request = null;
			response = null;
		}
	}
	
	/**
	 * Starts with no step, no callbacks and handle -1, then registers the eight proxy methods
	 * under the names callers use to invoke them.
	 */
	public JavaPluginJPC(JavaProxyVM javaProxyVM)
	{
		super(javaProxyVM);
		
		mCancelled = false;
		mClientCB = null;
		mInputItems = mInputs = null;
		mInputsRow = 0;
		mNeedPostExec = false;
		mNumChildren = 0;
		mOutputItems = null;
		mOutputTypes = null;
		mOutputs = null;
		mOutputsRow = 0;
		mParentItems = null;
		mPlugStep = -1;
		mPreviewMode = StepExecType.NONE;
		mSimpleStep = null;
		mStep = null;
		mStepParameters = null;
		mStepStep = null;
		
		mClassName = "JavaPlugin";
		
		insert("DiscoverImplementations", new DiscoverImplementations());
		insert("DiscoverRequirements", new DiscoverRequirements());
		insert("GetNumRows", new GetNumRows());
		insert("GetStatus", new GetStatus());
		insert("GetVersion", new GetVersion());
		insert("Next", new Next());
		insert("Prep", new Prep());
		insert("SetParameters", new SetParameters());
	}
	
	/**
	 * Moves the cursor within the held batch and only asks the caller for a new one past its end;
	 * with 3 rows the cursor goes -1 to 0, 1, 2 locally and the fourth call sends ParentNext. The
	 * response gives the cancel flag, the read state and, on SUCCESS, the new batch starting at
	 * row 0.
	 */
	public StepReadState parentNext()
	{
		StepReadState stepState = StepReadState.SUCCESS;
		
		if(null != mInputs)
		{
			mInputsRow++;
			if(mInputsRow >= mInputs.getRowCount())
			{
				mInputs = null;
				mInputsRow = 0;
			}
		}
		
		if(null == mInputs)
		{
			
			Request request = null;
			Response response = null;
			
			try
			{
				request = mClientCB.createRequest("JavaPluginCB", "ParentNext");
				request.addParameter(mPlugStep);
				response = mClientCB.sendRequest(request);
				if(response.isError())
				{
					mLogger.error("ParentNext call failed with code {} ({}).", response.getErrorCode(), response.getErrorMessage());
					// A failed request or an exception becomes ERROR, which ends the step's read
					// loop in Next.
					stepState = StepReadState.ERROR;
				}
				else
				{
					mCancelled = ((Boolean)response.getParameter(0)).booleanValue();
					stepState = StepReadState.valueOf(((Integer)response.getParameter(1)).intValue());
					if(StepReadState.SUCCESS == stepState)
					{
						mInputs = (RowSet)response.getParameter(2);
						mInputsRow = 0;
					}
				}
			}
			catch(Exception ex)
			{
				mClientCB.sendException(null, mLogger, "ParentNext", ex);
				stepState = StepReadState.ERROR;
			}
			finally
			{
				request = null;
				response = null;
			}
		}
		
		return stepState;
	}
	
	/**
	 * Fetches the parent's item descriptions once, unless the step has been cancelled, and wraps
	 * them with the current input batch and cursor so the step reads the current parent row.
	 */
	public StepOutputItems parentOutputItems(boolean needComplete)
	{
		
		if(null == mParentItems)
		{
			
			if(mCancelled) return null;
			
			Request request = null;
			Response response = null;
			
			try
			{
				request = mClientCB.createRequest("JavaPluginCB", "ParentItems");
				request.addParameter(mPlugStep);
				response = mClientCB.sendRequest(request);
				if(response.isError())
				{
					mLogger.error("ParentItems call failed with code {} ({}).", response.getErrorCode(), response.getErrorMessage());
				}
				else
				{
					mParentItems = (RowSet)response.getParameter(0);
				}
			}
			catch(Exception ex)
			{
				mClientCB.sendException(null, mLogger, "ParentItems", ex);
			}
			finally
			{
				request = null;
				response = null;
			}
		}
		
		return new StepOutputItemsImpl(mParentItems, mInputs, mInputsRow, true);
	}
	
	/**
	 * Sends a SetError request with the step handle and text; the response is not examined.
	 */
	public void setError(String text)
	{
		Request request = null;
		
		try
		{
			request = mClientCB.createRequest("JavaPluginCB", "SetError");
			request.addParameter(mPlugStep);
			request.addParameter(text);
			mClientCB.sendRequest(request);
		}
		catch(Exception ex)
		{
			mClientCB.sendException(null, mLogger, "SetError", ex);
		}
		finally
		{
			request = null;
		}
	}
	
	public void setKeyValue(String key, String value)
	{
		mLogger.warn("PlugEngine.setKeyValue() has been deprecated and is being ignored.");
	}
	
	public void setVersion(int version)
	{
		mVersion = version;
	}
	
	/**
	 * Returns the boolean from an UpdateStatus response; returns false when cancelled, when the
	 * request fails or when it throws.
	 */
	public boolean updateStatus()
	{
		
		boolean status = false;
		
		if(mCancelled) return status;
		
		Request request = null;
		Response response = null;
		
		try
		{
			
			request = mClientCB.createRequest("JavaPluginCB", "UpdateStatus");
			request.addParameter(mPlugStep);
			response = mClientCB.sendRequest(request);
			if(response.isError())
			{
				mLogger.error("UpdateStatus call failed with code {} ({}).", response.getErrorCode(), response.getErrorMessage());
			}
			else
			{
				status = ((Boolean)response.getParameter(0)).booleanValue();
			}
		}
		catch(Exception ex)
		{
			mClientCB.sendException(null, mLogger, "UpdateStatus", ex);
		}
		finally
		{
			request = null;
			response = null;
		}
		
		return status;
		
	}
	
}
