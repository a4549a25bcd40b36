/*
 * Bridges a client, reached through the proxy request layer, to a Java step class loaded by name,
 * supporting both the row-at-a-time ISimpleStep contract and the pull-based IStep contract. The
 * constructor registers nine named request handlers. A client normally calls SetParameters to
 * instantiate and configure the step, then Prep and PostPrep to exchange field metadata and batch
 * size, then Next repeatedly until a non-success read state ends the run. For IStep objects the
 * step calls back into this object through the PlugEngine and PlugStep methods, which pull parent
 * rows, fill output rows and forward logging, errors and status to the client as JavaPluginCB
 * requests. Input and output RowSets and their row cursors are state shared between Next and those
 * callbacks, while ClassLocator separately scans the class path for candidate step classes.
 */
package com.qualabex.architect.impl;

import com.qualabex.architect.BuildInfo;
import com.qualabex.architect.DataType;
import com.qualabex.architect.FieldInformation;
import com.qualabex.architect.ISimpleStep;
import com.qualabex.architect.IStep;
import com.qualabex.architect.ISupportTimings;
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
import com.qualabex.architect.Timings;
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

/** This object proxies an interface to IStep and ISimpleStep objects loaded in Java.
 * 
 */
public class JavaPluginJPC extends JavaProxyClass implements PlugEngine, PlugStep, Timings
{
    /**
     * Set from the first parameter of each successful ParentNext reply; once true,
     * parentOutputItems returns null before fetching metadata and updateStatus returns false
     * without contacting the client.
     */
    private boolean mCancelled = false;
    /**
     * Assigned by SetParameters; the outbound JavaPluginCB requests of the callback methods all go
     * through it, so those calls need SetParameters to have run first.
     */
    private JavaProxyClientCallbacks mClientCB = null;
    /**
     * Built by addInputName while an IStep runs prep; Prep returns it to the client as the input
     * field list, so a step that registers nothing sends null.
     */
    private RowSet mInputItems = null;	// An internal record of input names.
    private RowSet mInputs = null;  // The current set of input rows.
    /**
     * Next sets this to -1 when it installs a new batch, so the step's first parentNext increment
     * lands on row 0.
     */
    private int mInputsRow = 0;		// The current row in the current RowSet.
    /**
     * Cleared when Next ends with a non-success state or fails, after postExec and release have
     * been called.
     */
    private boolean mNeedPostExec = false;	// Remembers that the Step called preExec() so known whether to call postExec().
    private int mNumChildren = 0;	// The number of children of this step.
    private RowSet mOutputRequirements = null;  // The metadata of the output fields.
    /**
     * Rebuilt by getOutputItems from the output requirements; while it is null,
     * getExistingOutputItems creates no output RowSet.
     */
    private Class<?>[] mOutputTypes = null; // The Java class of each output column.
	/**
	 * Handed to the client by Next and then reset to null, so each Next call collects a fresh
	 * batch.
	 */
	private RowSet mOutputs = null;	// The current set of output rows.
    /**
     * Starts at -1 for each new output RowSet; getExistingOutputItems increments it before
     * pointing the accessor at a row.
     */
    private int mOutputsRow = 0;	// The current row of the current RowSet being populated by the Step.
    private StepOutputItemsImpl mOutputItems = null;    // The output item accessors.
    /**
     * Filled by Prep for an IStep or fetched once by parentOutputItems; once set it is not
     * refreshed.
     */
    private RowSet mParentItems = null;	// The current set of parent item metadata.
    /**
     * Created on first use and afterwards only repositioned onto the current input batch and row.
     */
    private StepOutputItemsImpl mParentOutputItems = null;  // The current set of parent item getters.
    /**
     * Stays -1 until Prep or setPluginStep assigns it; it is the first parameter of each
     * JavaPluginCB request so the client can tell which step is calling.
     */
    private long mPlugStep = -1;    // The identifier of the native plug step.
    private StepExecType mPreviewMode = StepExecType.NONE;	// Whether we are in preview mode or not.
    /**
     * Set by both SetParameters and PostPrep; Next stops driving an IStep once the output holds
     * this many rows, and getExistingOutputItems uses it as the initial RowSet size.
     */
    private int mRowSetRows;	// The maximum number of rows to include in an output RowSet.
    private ISimpleStep mSimpleStep = null; // The step implementation if implementing ISimpleStep.
    private IStep mStep = null; // The step implementation.
    /**
     * Lets parameter handling in SetParameters work the same way for either kind of step.
     */
    private StepParameters mStepParameters = null;  // Either mStep or mSimpleStep depending on what is being handled.
    private StepStep mStepStep = null;  // The connected Step information.
    private boolean mTimingsEnabled = false;  // Whether to record timings.
    private int mVersion;   // The version of the IStep implementation.
    
    /** Searches the class path for IStep and ISimpleStep implementations. */
    private class ClassLocator implements Comparator<String>
    {
        /**
         * Orders the visited TreeSet by natural String order, which is all the set needs in order
         * to detect repeats.
         */
        @Override
        public int compare(String o1, String o2)
        {
            return o1.compareTo(o2);
        }
        
        /**
         * Returns a five-column RowSet with one row per discovered class: class name, simple name
         * of the matched interface, step name, step description and the URL of the class file or
         * jar. Locations come first from the java.class.path system property, split on the
         * platform path separator, then from the context class loader's URLs when that loader is a
         * URLClassLoader.
         */
        public RowSet findStepImplementations(Request r, JavaProxyClientCallbacks cb)
        {
            Class<?>[] columnTypes = new Class<?>[] {String.class, String.class, String.class, String.class, String.class};
            
            RowSet foundClasses = null;
            Class<?> searchClasses[] = new Class<?>[] {IStep.class, ISimpleStep.class};
            // Shared visited set: it receives location URLs here and class names in addIfMatch, so
            // a location listed twice is scanned once and a class found in two locations is
            // reported only for the first.
            Set<String> tree = new TreeSet<>(this);
            
            try
            {
                // An expanding RowSet grows as addIfMatch writes to the next row index, so no row
                // count is needed up front.
                foundClasses = WLPBase.newExpandingRowSet(columnTypes);
                
                // Search the class path entries, marking them as visited.
                StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));

                while(true == paths.hasMoreTokens())
                {
                    String path = paths.nextToken();
                    File file = new File(path);
                    
                    try
                    {
                        // The entry is keyed by its external URL form so it can be compared with
                        // the class loader URLs checked below.
                        String url = file.toURI().toURL().toExternalForm();
                        
                        if(true == tree.contains(url))
                            continue;
                        
                        tree.add(url);
                        searchURL(file, "", searchClasses, tree, foundClasses);
                    }
                    catch(MalformedURLException e)
                    {
                        // Do nothing.
                    }
                    
                    file = null;
                }
                
                // Check the class loaders.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                
                // Only URLClassLoader exposes its URL list; a loader of any other type contributes
                // nothing beyond the class path.
                if(classLoader instanceof URLClassLoader)
                {
                    URLClassLoader urlClassLoader = (URLClassLoader)classLoader;
                    
                    for(URL url : urlClassLoader.getURLs())
                    {
                        String path = url.toExternalForm();
                    
                        if(true == tree.contains(path))
                        {
                            mLogger.debug("Skipping '{}'.", path);
                            continue;
                        }
                        
                        File file;
                        
                        try
                        {
                            // A URL that cannot be turned into a URI is skipped without being
                            // marked visited.
                            file = new File(url.toURI());
                        }
                        catch(URISyntaxException e)
                        {
                            continue;
                        }
                        
                        tree.add(path);
                        searchURL(file, "", searchClasses, tree, foundClasses);
                    }
                }
            }
            finally
            {
                tree = null;
            }
            
            return foundClasses;
        }
        
        /**
         * Recurses through directories, building the dotted package prefix in relativePath, and
         * treats any plain file as a jar to be opened through a jar: URL. Nonexistent paths and
         * jars that fail to open are skipped silently, apart from the debug line.
         */
        private void searchURL(File file, String relativePath, Class<?>[] searchList, Set<String> tree, RowSet foundClasses)
        {
            if(false == file.exists())
                return;
            
            mLogger.debug("searchURL({})", file.toURI().toString());
            
            if(true == file.isFile())
            {
                // This is the jar file case.
                URL url;
                
                try
                {
                    url = new File(file.getCanonicalPath()).toURI().toURL();
                    // Wraps the canonical file URL as jar:<url>!/ so the JarURLConnection refers
                    // to the archive root; a file URL for lib/steps.jar becomes
                    // jar:file:.../lib/steps.jar!/.
                    url = new URL("jar:" + url.toExternalForm() + "!/");
                }
                catch(Exception e)
                {
                    return;
                }
                
                JarURLConnection conn;
                
                try
                {
                    conn = (JarURLConnection)url.openConnection();
                }
                catch(Exception e)
                {
                    return;
                }
                
                JarFile jar;
                
                try
                {
                    jar = conn.getJarFile();
                }
                catch(Exception e)
                {
                    return;
                }
                
                // The jar URL, not an entry URL, is recorded for each class found in this archive.
                Enumeration<JarEntry> list = jar.entries();
                
                while(true == list.hasMoreElements())
                {
                    JarEntry entry = list.nextElement();
                    
                    if(true == entry.isDirectory())
                        continue;
                        
                    String name = entry.getName();
                    
                    if(false == name.endsWith(".class"))
                        continue;
                    
                    // Names containing '$' are nested, inner or anonymous classes and are not
                    // offered as steps.
                    if(0 <= name.indexOf('$'))
                        continue;
                    
                    // Strips the six-character .class suffix before the path is turned into a
                    // class name, so com/acme/MyStep.class becomes com.acme.MyStep.
                    name = name.substring(0, name.length()-6);
                    
                    if(true == name.startsWith("/"))
                        name = name.substring(1);
                    
                    name = name.replace('/', '.');
                    addIfMatch(url, searchList, name, tree, foundClasses);
                }
                
                list = null;
                conn = null;
                jar = null;
                url = null;
                return;
            }
            
            // A directory on the class path is a package root, so the initial empty relativePath
            // gives top-level classes unqualified names.
            File list[] = file.listFiles();
            int x = 0;
            
            while(x < list.length)
            {
                File entry = list[x];
                
                if(true == entry.isDirectory())
                {
                    // The directory name plus a dot extends the package prefix: under the root,
                    // com then acme yield com.acme., so MyStep.class there is checked as
                    // com.acme.MyStep.
                    searchURL(entry, relativePath + entry.getName() + ".", searchList, tree, foundClasses);
                }
            
                // A directory also reaches this point after recursion; it is skipped below unless
                // its own name ends in .class.
                String name = entry.getName();
                
                if(false == name.endsWith(".class"))
                {
                    x++;
                    continue;
                }
                
                if(0 <= name.indexOf('$'))
                {
                    x++;
                    continue;
                }
                    
                name = name.substring(0, name.length()-6);
                URL url;
                
                try
                {
                    url = entry.toURI().toURL();
                }
                catch(MalformedURLException e)
                {
                    x++;
                    continue;
                }
                
                // For loose class files the URL of the individual .class file is reported.
                addIfMatch(url, searchList, relativePath + name, tree, foundClasses);
                x++;
                url = null;
                entry = null;
                name = null;
            }
            
            list = null;
            return;
        }
        
        /**
         * Loads className through the context class loader and records it if the class or its
         * direct superclass directly declares IStep or ISimpleStep; interfaces inherited from
         * further up, or extended by other interfaces, are not seen. A failure while loading is
         * only logged at debug level.
         */
        private void addIfMatch(URL url, Class<?>[] searchList, String className, Set<String> tree, RowSet foundClasses)
        {
            try
            {
                // Prevent the checking of the same thing twice. 
                if(true == tree.contains(className))
                    return;

                // The name is marked visited before any other check, so a class that fails to load
                // is not retried from a later location.
                tree.add(className);
                
                // Skip classes in the com.qualabex.architect package itself.
                int lastPos = className.lastIndexOf('.');
                
                // Only classes whose package is exactly com.qualabex.architect are skipped; its
                // subpackages and classes in the default package, which have no dot, are still
                // checked.
                if(0 < lastPos && 0 == className.substring(0, lastPos).compareTo("com.qualabex.architect"))
                    return;

                mLogger.debug("addIfMatch() entered with class '{}'", className);
                
                // Passing true initializes the class, so its static initializers run during
                // discovery.
                Class<?> currentClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                // Two levels only: the class itself and its direct superclass, which is null for
                // interfaces and for Object.
                Class<?> searchClasses[] = new Class<?>[] {currentClass, currentClass.getSuperclass()};   // Compile a list including ancestors.
                
                for(Class<?> searchClass : searchClasses)
                {
                    if(null == searchClass) // Not all classes have superclasses.
                        break;
                    
                    for(Class<?> iface : searchClass.getInterfaces()) // Search for specific interfaces.
                    {
                        boolean keepIt = false;
                    
                        // Interfaces are compared by identity, so a copy of IStep loaded by a
                        // different class loader does not match.
                        for(Class<?> searchType : searchList)
                        {
                            if(searchType == iface)
                            {
                                keepIt = true;
                                break;
                            }
                        }
                        
                        if(false == keepIt)
                            continue;
                        
                        String stepDescription = null;
                        String stepName = null;
                    
                        // Annotation elements cannot be null, so the fallbacks below apply only
                        // when a class has no StepInfo annotation; preference runs from the class
                        // to its superclass to the matched interface.
                        if(true == currentClass.isAnnotationPresent(StepInfo.class))
                        {
                            StepInfo stepInfo = currentClass.getAnnotation(StepInfo.class);
                            stepDescription = stepInfo.stepDescription();
                            stepName = stepInfo.stepName();
                        }
                        
                        // The superclass is consulted only when the match came through it, since
                        // searchClass differs from currentClass only on the second pass.
                        if((null == stepDescription || null == stepName) && searchClass != currentClass && true == searchClass.isAnnotationPresent(StepInfo.class))
                        {
                            StepInfo stepInfo = searchClass.getAnnotation(StepInfo.class);
                            
                            if(null == stepDescription)
                                stepDescription = stepInfo.stepDescription();
                        
                            if(null == stepName)
                                stepName = stepInfo.stepName();
                        }
                        
                        if((null == stepDescription || null == stepName) && true == iface.isAnnotationPresent(StepInfo.class))
                        {
                            StepInfo stepInfo = iface.getAnnotation(StepInfo.class);
                            
                            if(null == stepDescription)
                                stepDescription = stepInfo.stepDescription();
                            
                            if(null == stepName)
                                stepName = stepInfo.stepName();
                        }
                            
                        mLogger.debug("addIfMatch() matched: {}, {}, {}, {}, {}", className, iface.getSimpleName(), stepName, stepDescription, url.toExternalForm());
                        // Writing at getRowCount() appends a new row to the expanding RowSet.
                        int row = foundClasses.getRowCount();
                        foundClasses.setObject(row, 0, className);
                        foundClasses.setObject(row, 1, iface.getSimpleName());
                        foundClasses.setObject(row, 2, stepName);
                        foundClasses.setObject(row, 3, stepDescription);
                        foundClasses.setObject(row, 4, url.toExternalForm());
                        currentClass = null;
                        // Only the first matching interface is recorded, so a class implementing
                        // both step interfaces yields one row.
                        return;
                    }
                }
                
                currentClass = null;
            }
            catch(ClassNotFoundException e)
            {
                mLogger.debug("addIfMatch() unable to locate class '{}'", className);
            }
            catch(Throwable e)
            {
                // Throwable is caught so that errors raised while loading or initializing an
                // arbitrary class, such as a missing dependency, do not abort the whole scan.
                mLogger.debug("addIfMatch() failed to locate class '{}' with '{}'", className, e.getMessage());
            }
        }
    }
    
    /**
     * Handles the parameterless DiscoverImplementations request by replying with the ClassLocator
     * result; exceptions are not caught here and pass to the caller of execute.
     */
    private class DiscoverImplementations extends JavaProxyMethod
    {
        private final Class<?> DISCOVER_IMPLEMENTATIONS_SIG[] =
        {
        };

        public DiscoverImplementations()
        {
            mSig = DISCOVER_IMPLEMENTATIONS_SIG;
        }
        
        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks cb)
        {
            RowSet output = null;
            
            try
            {
                ClassLocator locator = new ClassLocator();
                output = locator.findStepImplementations(r, cb);
                Response s = r.createResponse();
                s.addParameter(output);
                r.respond(s);
                output = null;
            }
            finally
            {
                output = null;
            }
        }
    }
        
    /**
     * Handles DiscoverRequirements: instantiates the named class with its no-argument constructor
     * and replies with a one-column RowSet listing its parameter names in index order.
     */
    private class DiscoverRequirements extends JavaProxyMethod
    {
        private final Class<?> DISCOVER_REQUIREMENTS_SIG[] =
        {
            String.class
        };

        public DiscoverRequirements()
        {
            mSig = DISCOVER_REQUIREMENTS_SIG;
        }
        
        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks cb)
        {
            Class<?> newTypes[] = new Class<?>[] {String.class};
        
            String className = null;
            Class<?> clazz = null;
            ClassLoader classLoader = null;
            Object object = null;
            RowSet output = null;
            StepParameters step = null;

            try
            {
                className = (String)r.getParameter(0);
                classLoader = Thread.currentThread().getContextClassLoader();
                clazz = Class.forName(className, true, classLoader);
                // Creating an instance runs the class's constructor; a class without an accessible
                // no-argument constructor falls into the generic exception branch.
                object = clazz.newInstance();
                output = WLPBase.newExpandingRowSet(newTypes);
                // A class that does not implement StepParameters raises ClassCastException here,
                // which is reported through sendException.
                step = (StepParameters)object;
                int x;
                
                for(x = 0;x < step.getParameterCount();x++)
                {
                    output.setObject(x, 0, step.getParameterName(x));
                }
            
                r.respond(new Object[] {output});
            }
            catch(ClassNotFoundException e)
            {
                // Error code 3 is the same code SetParameters uses for an unknown class.
                r.respondWithError(3, "Class '" + className + "' was not found.");
            }
            catch(Exception e)
            {
                cb.sendException(r, mLogger, "Failed to instantiate class.", e);
            }
            finally
            {
                className = null;
                clazz = null;
                classLoader = null;
                object = null;
                output = null;
                step = null;
            }
        }
    }
        
    /**
     * Handles GetNumRows, passing the request's Long parameter to the first parent's StepStepImpl
     * for the duration of the step's getNumRows call.
     */
    private class GetNumRows extends JavaProxyMethod
    {
        private final Class<?>[] GETNUMROWS_SIG =
        {
            Long.class
        };

        public GetNumRows()
        {
            mSig = GETNUMROWS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks jpcCallbacks)
        {
            JavaPluginJPC plugin = (JavaPluginJPC)jpc;
            StepStepImpl step = null;
        
            try
            {
                // The flag on parent 0 is set before the step counts and cleared afterwards, on
                // failure as well, so the parent sees the in-call state only while getNumRows
                // runs.
                if(0 < plugin.mStepStep.getNumParents())
                {
                	step = (StepStepImpl)plugin.mStepStep.getParent(0);
                    step.setInGetNumRows(true, (Long)r.getParameter(0));
                }
            
                long numRows = plugin.mStep.getNumRows();
                
                if(null != step)
                	step.setInGetNumRows(false, 0L);

                r.respond(new Object[] { numRows });
            }
            catch(Exception e)
            {
                if(null != step)
                	step.setInGetNumRows(false, 0L);

                jpcCallbacks.sendException(r, mLogger, "Failed in getNumRows().", e);
            }
        }
    }
        
    /**
     * Handles GetStatus, replying with three values: whether the step returned a status, its
     * percent and its text.
     */
    private class GetStatus extends JavaProxyMethod
    {
        private final Class<?>[] GETSTATUS_SIG =
        {
            Long.class
        };

        public GetStatus()
        {
            mSig = GETSTATUS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks jpcCallbacks)
        {
            JavaPluginJPC plugin = (JavaPluginJPC)jpc;
            // These defaults are sent when getStatus returns null: available false, 0 percent and
            // this text.
            String status = "No status returned.";
            int percent = 0;
            boolean statusAvailable = false;
            Response s = null;
            
            try
            {
                s = r.createResponse();
            	StepStepImpl step = null;
            	
                // As in GetNumRows, the first parent is marked with the request's Long parameter
                // while the step computes its status.
                if(0 < plugin.mStepStep.getNumParents())
                {
                	step = (StepStepImpl)plugin.mStepStep.getParent(0);
                    step.setInGetNumRows(true, (Long)r.getParameter(0));
                }

                StepStatus stepStatus = plugin.mStep.getStatus();
                
                if(null != stepStatus)
                {
                	statusAvailable = true;
                	percent = stepStatus.getPercent();
                	status = stepStatus.getStatus();
                }
                
                if(null != step)
                	step.setInGetNumRows(false, 0L);

                s.addParameter(statusAvailable);
                s.addParameter(percent);
                s.addParameter(status);
                r.respond(s);
            }
            catch(Exception e)
            {
                jpcCallbacks.sendException(r, mLogger, "Failed to retrieve status.", e);
            }
            finally
            {
                status = null;
            }
        }
    }
        
    private class GetVersion extends JavaProxyMethod
    {
        private final Class<?>[] GETVERSION_SIG =
        {
        };

        public GetVersion()
        {
            mSig = GETVERSION_SIG;
        }
        
        /**
         * Replies with a one-row, two-column RowSet holding a fixed component label and the full
         * build version.
         */
        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks cb)
        {
            Class<?> newTypes[] = new Class<?>[] {String.class, String.class};
            RowSet output = WLPBase.newFixedRowSet(1, newTypes);
            
            output.setObject(0, 0, "Proxies");
            output.setObject(0, 1, BuildInfo.getFullVersion());
            r.respond(new Object[] {output});
        }
    }
        
    /**
     * Handles Next: runs one batch of the step and replies with the read-state value, a flag
     * saying whether the client should send more input, and the output RowSet, which may be null.
     */
    private class Next extends JavaProxyMethod
    {
        /**
         * Parameters: execution type value, whether the supplied rows are the last input, and the
         * input rows, which may be null.
         */
        private final Class<?>[] NEXT_SIG =
        {
            Integer.class, Boolean.class, RowSet.class
        };

        public Next()
        {
            mSig = NEXT_SIG;
        }

        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks jpcCallbacks)
        {
            JavaPluginJPC plugin = (JavaPluginJPC)jpc;
            int previewMode;
            long start = 0;
            StepReadState status = StepReadState.SUCCESS;
            String where = "next";
            
            try
            {
                // Timing covers the whole call, including preExec and all step work, and is
                // recorded on each exit path.
                if(true == mTimingsEnabled)
                    start = System.currentTimeMillis();
                
                previewMode = (Integer)r.getParameter(0);
                boolean lastInput = (Boolean)r.getParameter(1);
                RowSet input = (RowSet)r.getParameter(2);
                
                if(null == input)
                {
                    mLogger.debug("next() received RowSet with 0 rows");
                }
                else
                {
                    mLogger.debug("next() received RowSet with {} rows", input.getRowCount());
                }

                Response s = r.createResponse();
                // The execution type is kept for getExecutionType, which the step may query during
                // this call.
                mPreviewMode = StepExecType.valueOf(previewMode);
                RowSet output;
                
                if(null != plugin.mSimpleStep)
                {
                    // preExec runs once per run: mNeedPostExec records that it happened and is
                    // cleared only when the run ends, so later batches skip it.
                    if(false == plugin.mNeedPostExec)
                    {
                        where = "preExec";
                        // Preview is signalled to a simple step only when the numeric execution
                        // type equals 1.
                        plugin.mSimpleStep.preExec(1 == previewMode);
                        plugin.mNeedPostExec = true;
                        where = "next";
                    }

                    int rows;
                    
                    // Each input row is pushed column by column into the simple step, processed,
                    // and its outputs copied into the same row index, so the output has exactly as
                    // many rows as the input; 50 input rows give a 50-row output.
                    if(null != input && 0 < (rows = input.getRowCount()))
                    {
                        // Column classes come from mOutputTypes, set during Prep.
                        output = WLPBase.newFixedRowSet(rows, plugin.mOutputTypes);
                        int numInputs = input.getColumnCount();
                        int x = 0;
                    
                        while(x < rows)
                        {
                            int y = 0;
                        
                            while(y < numInputs)
                            {
                                plugin.mSimpleStep.setInputFieldValue(y, input.getObject(x, y));
                                y++;
                            }
                        
                            plugin.mSimpleStep.processRow();
                            // The output count is read again after every row rather than cached.
                            int numOutputs = plugin.mSimpleStep.getOutputFieldCount();
                        
                            y = 0;
                        
                            while(y < numOutputs)
                            {
                                output.setObject(x, y, plugin.mSimpleStep.getOutputFieldValue(y));
                                y++;
                            }
                            
                            x++;
                        }
                        
                        // With rows present, the run ends only when the client marks this batch as
                        // the last input; otherwise SUCCESS asks for more.
                        if(true == lastInput)
                            status = StepReadState.EOF;
                    }
                    else
                    {
                        // An empty or missing batch ends the run with EOF and no output.
                        status = StepReadState.EOF;
                        output = null;
                    }
                }
                else
                {
                    if(false == plugin.mNeedPostExec)
                    {
                        where = "preExec";

                        // A false preExec is answered with error code 2 and mNeedPostExec stays
                        // false, so no postExec or release follows and the next Next call tries
                        // preExec again.
                        if(false == plugin.mStep.preExec())
                        {
                            r.respondWithError(2, "preExec() failed.");
                            
                            if(true == mTimingsEnabled)
                                updateTimings("next", System.currentTimeMillis() - start);
                            
                            return;
                        }
                        
                        plugin.mNeedPostExec = true;
                        where = "next";
                    }
                    
                    // A supplied batch replaces the current input and -1 positions it before its
                    // first row; a null batch leaves any unread rows from a previous call in place
                    // for parentNext.
                    if(null != input)
                    {
                        plugin.mInputs = input;
                        plugin.mInputsRow = -1;
                    }
                    
                    // The step is driven until it stops returning SUCCESS or until the output
                    // holds mRowSetRows rows; a step that produces no rows keeps being called
                    // until it reports a non-success state.
                    do
                    {
                        status = plugin.mStep.next();
                    }
                    while(StepReadState.SUCCESS == status && (null == plugin.mOutputs || plugin.mOutputs.getRowCount() < plugin.mRowSetRows));
                    
                    // Ownership of the output batch passes to the reply; clearing the field makes
                    // getExistingOutputItems start a new RowSet on the next call.
                    output = plugin.mOutputs;
                    plugin.mOutputs = null;
                }
                
                // Any non-success state, such as EOF or ERROR, ends the run: postExec then release
                // are called and the flag is cleared so the next run starts with preExec.
                if(StepReadState.SUCCESS != status)
                {
                    plugin.mNeedPostExec = false;
                    
                    if(null != mSimpleStep)
                    {
                        plugin.mSimpleStep.postExec();
                        plugin.mSimpleStep.release();
                    }
                    else
                    {
                        plugin.mStep.postExec();
                        plugin.mStep.release();
                    }
                }

                s.addParameter(status.getValue());
                
                // The need-input flag is false once the run has ended, true when no input is held,
                // and otherwise false while unread rows remain. With a 3-row batch whose row 2 has
                // been read, 2 + 1 < 3 fails, so the batch is dropped and true is sent.
                if(StepReadState.SUCCESS != status)
                {
                    s.addParameter(false);
                }
                else
                {
                    if(null == plugin.mInputs)
                    {
                        s.addParameter(true);
                    }
                    else
                    {
                        if(plugin.mInputsRow + 1 < plugin.mInputs.getRowCount())
                            s.addParameter(false);
                        else
                        {
                            plugin.mInputs = null;
                            plugin.mInputsRow = -1;
                            s.addParameter(true);
                        }
                    }
                }
                
                mLogger.debug("{}=next(): needInput={}, outputRows={}", status.toString(), StepReadState.SUCCESS == status ? (null == plugin.mInputs ? "true" : "false") : "false", null == output ? 0 : output.getRowCount());
                s.addParameter(output);
                r.respond(s);
                
                if(true == mTimingsEnabled)
                    updateTimings("next", System.currentTimeMillis() - start);
            }
            catch(Exception e)
            {
                // The error is reported with where naming the phase, preExec or next, and a run
                // that had started is closed with postExec and release.
                jpcCallbacks.sendException(r, mLogger, where, e);
                
                if(true == plugin.mNeedPostExec)
                {
                    plugin.mNeedPostExec = false;
                    
                    if(null != mSimpleStep)
                    {
                        plugin.mSimpleStep.postExec();
                        plugin.mSimpleStep.release();
                    }
                    else
                    {
                        plugin.mStep.postExec();
                        plugin.mStep.release();
                    }
                }
                
                if(true == mTimingsEnabled)
                    updateTimings("next", System.currentTimeMillis() - start);
            }
        }
    }
        
    private class PostPrep extends JavaProxyMethod
    {
        private final Class<?>[] POST_PREP_SIG =
        {
            Integer.class
        };

        public PostPrep()
        {
            mSig = POST_PREP_SIG;
        }
        
        /**
         * Handles PostPrep, whose only parameter replaces the output batch size; the reply carries
         * no values.
         */
        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks jpcCallbacks)
        {
            JavaPluginJPC plugin = (JavaPluginJPC)jpc;
            
            try
            {
                plugin.mRowSetRows = (Integer)r.getParameter(0);
                r.respond(new Object[0]);
            }
            catch(Throwable e)
            {
                jpcCallbacks.sendException(r, mLogger, "Step post preparation.", e);
            }
        }
    }
        
    /**
     * Handles Prep, replying with the prep state value, the input field names the step needs and
     * the output field metadata.
     */
    private class Prep extends JavaProxyMethod
    {
        /**
         * Parameters: prep flags, child count, native plug step id, a Long handed to StepStepImpl,
         * and the parent field metadata.
         */
        private final Class<?>[] PREP_SIG =
        {
            Integer.class, Integer.class, Long.class, Long.class, RowSet.class
        };

        public Prep()
        {
            mSig = PREP_SIG;
        }

        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks jpcCallbacks)
        {
            Class<?>[] columnTypes = new Class<?>[] {String.class};

            JavaPluginJPC plugin = (JavaPluginJPC)jpc;
            PrepState status = PrepState.ALL_SUCCESS;
        
            try
            {
                int flags = (Integer)r.getParameter(0);
                plugin.mNumChildren = (Integer)r.getParameter(1);
                plugin.mPlugStep = (Long)r.getParameter(2);
                RowSet input = (RowSet)r.getParameter(4);
                Response s = r.createResponse();
                RowSet inputItems;
                
                // A simple step has metadata pushed to it directly and gets no StepStep; an IStep
                // instead pulls what it needs through the callbacks during its prep.
                if(null != plugin.mSimpleStep)
                {
                    // Simple step (no StepStep object).
                    inputItems = WLPBase.newExpandingRowSet(columnTypes);
                    int inputItemCount;
                    
                    // A null or empty input list sets the field count to zero and leaves the
                    // returned name list empty.
                    if(null == input || 0 >= (inputItemCount = input.getRowCount()))
                    {
                        plugin.mSimpleStep.setInputFieldCount(0);
                    }
                    else
                    {
                        plugin.mSimpleStep.setInputFieldCount(inputItemCount);
                        
                        // Walk the input list and record whatever metadata we need.
                        for(int x = 0;x < inputItemCount;x++)
                        {
                            // Each metadata row holds the field name, its DataType code as an
                            // Octet and an Integer length, in columns 0, 1 and 2.
                            Octet value = (Octet)input.getObject(x, 1);
                            plugin.mSimpleStep.setInputFieldInformation(x, (String)input.getObject(x, 0), DataType.valueOf(value.intValue()), (Integer)input.getObject(x, 2));
                            inputItems.setObject(x, 0, input.getObject(x, 0));
                        }
                    }
                    
                    // validateInputs runs after every input is described; an exception thrown from
                    // it fails the whole Prep call.
                    plugin.mSimpleStep.validateInputs();    // Let the simple step reject this list of inputs.
                    
                    int numOutItems = plugin.mSimpleStep.getOutputFieldCount();
                    // buildOutputItems replaces mOutputRequirements, whose rows the loop below
                    // fills through the returned items.
                    StepOutputItems outputItems = plugin.buildOutputItems(numOutItems);
                    plugin.mOutputTypes = new Class<?>[numOutItems];
                    
                    for(int x = 0;x < numOutItems;x++)
                    {
                        StepOutputItem outputItem = outputItems.getItem(x);
                        FieldInformation fieldInfo = plugin.mSimpleStep.getOutputFieldInformation(x);
                        outputItem.setMaxCharLength(fieldInfo.getLength());
                        // A 10-character field gets a 40-byte limit.
                        outputItem.setMaxByteLength(outputItem.getMaxCharLength() * 4);  // Up to four bytes per character.
                        outputItem.setName(fieldInfo.getName());
                        DataType t = fieldInfo.getType();
                        outputItem.setType(t);
                        plugin.mOutputTypes[x] = t.getClassForType();
                    }
                }
                else
                {
                    // For an IStep the incoming metadata becomes the cached parent items, so
                    // parentOutputItems needs no ParentItems round trip.
                    plugin.mParentItems = input;
                    plugin.mStepStep = new StepStepImpl(plugin, (Long)r.getParameter(3));
                    // The step's prep may call addInputName and buildOutputItems, which fill
                    // mInputItems and mOutputRequirements for the reply below.
                    status = plugin.mStep.prep(flags);
                    inputItems = plugin.mInputItems;
                }
                
                s.addParameter(status.getValue());
                s.addParameter(inputItems);
                // getOutputItems also rebuilds mOutputTypes from the requirements, which sizes the
                // output columns used by Next and getExistingOutputItems.
                s.addParameter(plugin.getOutputItems());
                r.respond(s);
            }
            catch(Throwable e)
            {
                jpcCallbacks.sendException(r, mLogger, "Step preparation.", e);
            }
        }
    }
        
    /**
     * Handles SetParameters: instantiates the named step, binds it to this proxy and applies
     * name/value parameters, then replies with the step version and whether it is a simple step.
     */
    private class SetParameters extends JavaProxyMethod
    {
        /**
         * Parameters: class name, step version, output batch size and a two-column RowSet of
         * parameter name and value.
         */
        private final Class<?>[] SETPARAMETERS_SIG =
        {
            String.class, Integer.class, Integer.class, RowSet.class
        };

        public SetParameters()
        {
            mSig = SETPARAMETERS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request r, JavaProxyClientCallbacks jpcCallbacks)
        {
            JavaPluginJPC plugin = (JavaPluginJPC)jpc;
            
            try
            {
                String className = (String)r.getParameter(0);
                plugin.mRowSetRows = (Integer)r.getParameter(2);
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                Class<?> clazz = Class.forName(className, true, classLoader);
                Object object = clazz.newInstance();
                // The callbacks are stored before the step's initialize runs, so calls the step
                // makes from initialize can reach the client.
                plugin.mClientCB = jpcCallbacks;
                // The client's version is stored before initialize, so an IStep that calls
                // setVersion there changes the version sent in the reply.
                plugin.mVersion = (Integer)r.getParameter(1);
                boolean isSimpleStep = false;
                
                // ISimpleStep is tested first, so a class implementing both interfaces is handled
                // as a simple step; a class implementing neither fails the IStep cast and is
                // reported through sendException.
                if(object instanceof ISimpleStep)
                {
                    plugin.mSimpleStep = (ISimpleStep)object;
                    plugin.mStep = null;
                    plugin.mStepParameters = plugin.mSimpleStep;
                    isSimpleStep = true;
                }
                else
                {
                    plugin.mSimpleStep = null;
                    plugin.mStep = (IStep)object;
                    plugin.mStepParameters = plugin.mStep;
                    plugin.mStep.initialize(plugin);
                }
                
                if(object instanceof ISupportTimings)
                {
                    ISupportTimings timings = (ISupportTimings)object;
                    timings.setTimings(plugin);
                }
                
                RowSet params = (RowSet)r.getParameter(3);
                
                if(null != params && 0 < params.getRowCount())
                {
                    // Map each supplied parameter name to its index in the step's parameter list.
                    int numParams = plugin.mStepParameters.getParameterCount();
                    // Names are matched exactly against the step's own list, whose position
                    // becomes the index for setParameterValue; a step declaring path and mode
                    // receives mode at index 1.
                    List<String> parameterNames = new ArrayList<>(numParams);
                    int x;
                    
                    for(x = 0;x < numParams;x++)
                        parameterNames.add(plugin.mStepParameters.getParameterName(x));
                    
                    numParams = params.getRowCount();
                    
                    for(x = 0;x < numParams;x++)
                    {
                        int paramIndex;
                        
                        // An unknown name stops processing with error 105; values already applied
                        // for earlier names remain set on the step.
                        if(0 > (paramIndex = parameterNames.indexOf((String)params.getObject(x, 0))))
                        {
                            r.respondWithError(105, "Parameter '" + params.getObject(x, 0) + "' is not supported by the Java\u2122 object.");
                            return;
                        }
                        
                        plugin.mStepParameters.setParameterValue(paramIndex, (String)params.getObject(x, 1));
                    }
                }
                
                r.respond(new Object[] {Integer.valueOf(plugin.getVersion()), isSimpleStep});
            }
            catch(ClassNotFoundException e)
            {
                // A missing class is answered with error code 3 and the loader's message.
                r.respondWithError(3, e.getMessage());
            }
            catch(Exception e)
            {
                jpcCallbacks.sendException(r, mLogger, "Failed to instantiate Java Step.", e);
            }
        }
    }
        
    /**
     * Registers the name of an input field the step wants to access.
     * @param name The name of the input field.
     * @return The index of the registered name.
     */
    @Override
    public int addInputName(String name)
    {
        // Returns the row index the name was stored at, so the first call yields 0 and the next 1;
        // a repeated name is stored again under a new index.
        Class<?>[] columnTypes = new Class<?>[] {String.class};
        long start = 0;
    
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        if(null == mInputItems)
            mInputItems = WLPBase.newExpandingRowSet(columnTypes);
        
        int row = mInputItems.getRowCount();
        mInputItems.setObject(row, 0, name);
        
        if(true == mTimingsEnabled)
            super.updateTimings("PlugStep.addInputName", System.currentTimeMillis() - start);
        
        return row;
    }

    /**
     * Appends the specified text to the step statistics for this step.
     * @param text The text to append to the stats.
     * @param continueLine Whether to continue the current line instead of starting a new one.
     */
    @Override
    public void appendStats(String text, boolean continueLine)
    {
        long start = 0;
        
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        try
        {
            // This uses getCallback() and getLogger() and catches ClientRequestException; the
            // request carries the plug step id, the text and the continuation flag, and timing is
            // recorded for both outcomes.
            Request r = getCallback().createRequest("JavaPluginCB", "AppendStats");
            r.addParameter(mPlugStep);
            r.addParameter(text);
            r.addParameter(continueLine);
            Response s = getCallback().sendRequest(r);

            if(true == s.isError())
            {
                getLogger().error("AppendStats call failed with code {} ({}).", s.getErrorCode(), s.getErrorMessage());
            }
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.appendStats", System.currentTimeMillis() - start);
        }
        catch(ClientRequestException e)
        {
            getLogger().error("AppendStats call received ClientRequestException {} ({}).", e.getErrorCode(), e.getMessage());
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.appendStats", System.currentTimeMillis() - start);
        }
    }

    /**
     * Creates the metadata for the given number of output fields.
     * @param numItems The number of planned fields to create.
     * @return The output items describing the fields.
     */
    @Override
    public StepOutputItems buildOutputItems(int numItems)
    {
        // Four columns per output field: name, DataType code as an Octet, and two Integer columns.
        Class<?>[] columnTypes = new Class<?>[] {String.class, Octet.class, Integer.class, Integer.class};
        long start = 0;
        Timings timings = null;
        
        if(true == mTimingsEnabled)
        {
            start = System.currentTimeMillis();
            timings = this;
        }
        
        // A fixed RowSet with one row per field; calling again discards earlier requirements and
        // items.
        mOutputRequirements = WLPBase.newFixedRowSet(numItems, columnTypes);
        // Column classes are cleared here and rebuilt from these requirements by getOutputItems.
        mOutputTypes = null;
        // The accessor starts with no data RowSet; getExistingOutputItems later points it at the
        // current output row. The timings object is passed only when timings are enabled.
        mOutputItems = new StepOutputItemsImpl(mOutputRequirements, null, 0, false, timings, "PlugStep.buildOutputItems");
        
        if(true == mTimingsEnabled)
            super.updateTimings("PlugStep.buildOutputItems", System.currentTimeMillis() - start);
        
        return mOutputItems;
    }

    /**
     * Clears the list of input fields the step wants to make use of.
     */
    @Override
    public void clearInputNames()
    {
        // Dropping the RowSet makes the next addInputName start again from index 0.
        mInputItems = null;
    }

    /**
     * Enables timings collection for this step.
     */
    @Override
    public void enableTimings()
    {
        mTimingsEnabled = true;
    }

    /**
     * Reports a fatal error to the client.
     * @param message The error message.
     */
    @Override
    public void fatalError(String message)
    {
        long start = 0;
    
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        try
        {
            // The request is sent synchronously; an error reply is only logged, and a thrown
            // exception goes to sendException with no originating request.
            Request r = mClientCB.createRequest("JavaPluginCB", "FatalError");
            r.addParameter(mPlugStep);
            r.addParameter(message);
            Response s = mClientCB.sendRequest(r);

            if(true == s.isError())
            {
                mLogger.error("FatalError call failed with code {} ({}).", s.getErrorCode(), s.getErrorMessage());
            }
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugEngine.fatalError", System.currentTimeMillis() - start);
        }
        catch(Exception e)
        {
            mClientCB.sendException(null, mLogger, "FatalError", e);
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugEngine.fatalError", System.currentTimeMillis() - start);
        }
    }
    
    /**
     * Returns the client callbacks.
     * @return The callbacks used to reach the client.
     */
    public JavaProxyClientCallbacks getCallback()
    {
        return mClientCB;
    }

    /** 
     * Returns the interface to the engine.
     * @return A reference to the PlugEngine interface.
     */
    @Override
    public PlugEngine getEngine()
    {
        return this;
    }

    /**
     * Retrieves the execution type of the current run.
     * @return The execution type.
     */
    @Override
    public StepExecType getExecutionType()
    {
        return mPreviewMode;
    }

    /**
     * Retrieves the output items positioned on the next output row.
     * @return The output items.
     */
    @Override
    public StepOutputItems getExistingOutputItems()
    {
        long start = 0;
    
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();

        // The output RowSet is created lazily with mRowSetRows as its starting size and the cursor
        // at -1, so the increment below makes the first row 0; each call then advances one row,
        // giving the step a fresh row per call.
        if(null == mOutputs && null != mOutputTypes)
        {
            mOutputs = WLPBase.newExpandingRowSet(mRowSetRows, mOutputTypes);
            mOutputsRow = -1;
        }
        
        // If no output types exist yet, no RowSet is made and the accessor is pointed at null with
        // the cursor left unchanged.
        if(null != mOutputs)
            mOutputsRow++;
        
        mOutputItems.setRowSetAndRow(mOutputs, mOutputsRow);

        if(true == mTimingsEnabled)
            super.updateTimings("PlugStep.getExistingOutputItems", System.currentTimeMillis() - start);

        return mOutputItems;
    }

    /** Always returns null. This method only exists for backward compatibility with V2 Java Steps. */
    @Override
    public String getKeyValue(String key, String defaultValue)
    {
        mLogger.warn("PlugEngine.getKeyValue() has been deprecated and is being ignored.");
        return null;
    }

    /**
     * Retrieves a count of the number of steps connected to this one as a child.
     * @return A count of the number of child steps.
     */
    @Override
    public int getNumChildren()
    {
        return mNumChildren;
    }

    /** Derives the output column types from the output requirements and returns the requirements. */
    public RowSet getOutputItems()
    {
        int numCols;
        
        // Rebuilt only when requirements exist and have rows; with zero rows mOutputTypes keeps
        // what it held, which after buildOutputItems is null.
        if(null != mOutputRequirements && 0 < (numCols = mOutputRequirements.getRowCount()))
        {
            mOutputTypes = new Class<?>[numCols];
            
            for(int x = 0;x < numCols;x++)
            {
                // Column 1 holds the DataType code as an Octet; a row with the INTEGER code yields
                // an Integer column, and any type not listed below falls back to String.
                DataType type = DataType.valueOf(((Octet)mOutputRequirements.getObject(x, 1)).intValue());
                
                if(DataType.BOOL == type)
                    mOutputTypes[x] = Boolean.class;
                else if(DataType.DATE == type)
                    mOutputTypes[x] = Date.class;
                else if(DataType.INTEGER == type)
                    mOutputTypes[x] = Integer.class;
                else if(DataType.REAL == type)
                    mOutputTypes[x] = BigDecimal.class;
                else
                    mOutputTypes[x] = String.class;
            }
        }
        
        return mOutputRequirements;
    }

    /**
     * Retrieves the object used to access the parents and children of this step.
     * @return A StepStep object if connected, null if not.
     */
    @Override
    public StepStep getStep()
    {
        return mStepStep;
    }

    /**
     * Gets the version of the IStep object instance.
     * @return The version.
     */
    @Override
    public int getVersion()
    {
        return mVersion;
    }

    /**
     * Sends a message with the given severity to the client log.
     * @param logSeverity The severity of the message.
     * @param message The message to write to the log.
     */
    @Override
    public void logMessage(LogSeverity logSeverity, String message)
    {
        long start = 0;
    
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        try
        {
            // The severity travels as its numeric value alongside the plug step id and text;
            // exceptions go to sendException rather than being thrown to the step.
            Request r = mClientCB.createRequest("JavaPluginCB", "LogMessage");
            r.addParameter(mPlugStep);
            r.addParameter(logSeverity.getValue());
            r.addParameter(message);
            Response s = mClientCB.sendRequest(r);

            if(true == s.isError())
            {
                mLogger.error("LogMessage call failed with code {} ({}).", s.getErrorCode(), s.getErrorMessage());
            }
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugEngine.logMessage", System.currentTimeMillis() - start);
        }
        catch(Exception e)
        {
            mClientCB.sendException(null, mLogger, "LogMessage", e);
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugEngine.logMessage", System.currentTimeMillis() - start);
        }
    }

    /**
     * Advances to the next row of input data, fetching a new RowSet from the client when the current one is used up.
     * @return The read state.
     */
    @Override
    public StepReadState parentNext()
    {
        long start = 0;
        StepReadState rtn = StepReadState.SUCCESS; // Be Optimistic.
        
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        // Advance within the current batch; running past its last row drops it so a new batch is
        // requested below. With 2 rows and the cursor on row 1, the increment gives 2, which is
        // not less than 2, so the batch is released.
        if(null != mInputs)
        {
            mInputsRow++;
            
            if(mInputsRow >= mInputs.getRowCount())
            {
                mInputs = null;
                mInputsRow = 0;
            }
        }
        
        // Also reached when Next supplied no batch, or when a fetched reply carried no rows.
        if(null == mInputs)
        {
            long startWaiting = 0;
        
            try
            {
                if(true == mTimingsEnabled)
                    startWaiting = System.currentTimeMillis();
            
                Request r = mClientCB.createRequest("JavaPluginCB", "ParentNext");
                r.addParameter(mPlugStep);
                Response s = mClientCB.sendRequest(r);

                // An error reply becomes ERROR rather than an exception and leaves mInputs null.
                if(true == s.isError())
                {
                    mLogger.error("ParentNext call failed with code {} ({}).", s.getErrorCode(), s.getErrorMessage());
                    rtn = StepReadState.ERROR;
                }
                else
                {
                    // Reply layout: cancellation flag, read-state code, then the rows when the
                    // state is SUCCESS.
                    mCancelled = (Boolean)s.getParameter(0);
                    rtn = StepReadState.valueOf(((Integer)s.getParameter(1)).intValue());
                    
                    if(StepReadState.SUCCESS == rtn)
                    {
                        // The cursor starts at 0, not -1, because this call itself consumes the
                        // first row of the new batch.
                        mInputs = (RowSet)s.getParameter(2);
                        mInputsRow = 0;
                        
                        if(null == mInputs)
                        {
                            mLogger.debug("parentNext() retrieved RowSet with 0 rows");
                        }
                        else
                        {
                            mLogger.debug("parentNext() retrieved RowSet with {} rows", mInputs.getRowCount());
                        }
                    }
                }
            }
            catch(Exception e)
            {
                mClientCB.sendException(null, mLogger, "ParentNext", e);
                rtn = StepReadState.ERROR;
            }
            
            // The remote time is recorded apart from the total so time spent waiting on the client
            // can be told apart.
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.parentNextRemote", System.currentTimeMillis() - startWaiting);
        }
        
        if(true == mTimingsEnabled)
            super.updateTimings("PlugStep.parentNext", System.currentTimeMillis() - start);
        
        return rtn;
    }

    /**
     * Builds an object for accessing the parent's values in the current input row.
     * @param getComplete Not used.
     * @return The parent output items, or null if cancelled or the parent items could not be retrieved.
     */
    @Override
    public StepOutputItems parentOutputItems(boolean getComplete)
    {
        long start = 0;
        Timings timings = null;
        
        if(true == mTimingsEnabled)
        {
            start = System.currentTimeMillis();
            timings = this;
        }
        
        // Metadata is fetched once and cached; Prep fills it in advance for IStep runs, so the
        // request is made only when it is still missing, and cancellation is checked only on that
        // path.
        if(null == mParentItems)
        {
            if(true == mCancelled)
            {
                if(true == mTimingsEnabled)
                    super.updateTimings("PlugStep.parentOutputItems", System.currentTimeMillis() - start);
                
                return null;
            }

            try
            {
                Request r = mClientCB.createRequest("JavaPluginCB", "ParentItems");
                r.addParameter(mPlugStep);
                Response s = mClientCB.sendRequest(r);

                if(true == s.isError())
                {
                    mLogger.error("ParentItems call failed with code {} ({}).", s.getErrorCode(), s.getErrorMessage());
                    
                    if(true == mTimingsEnabled)
                        super.updateTimings("PlugStep.parentOutputItems", System.currentTimeMillis() - start);
                    
                    return null;
                }
                
                mParentItems = (RowSet)s.getParameter(0);
            }
            catch(Exception e)
            {
                mClientCB.sendException(null, mLogger, "ParentItems", e);
                
                if(true == mTimingsEnabled)
                    super.updateTimings("PlugStep.parentOutputItems", System.currentTimeMillis() - start);
                
                return null;
            }
        }
        
        // One accessor is reused across calls and repositioned onto the current batch and cursor,
        // so it reflects the row parentNext last moved to.
        if(null == mParentOutputItems)
        {
            mParentOutputItems = new StepOutputItemsImpl(mParentItems, mInputs, mInputsRow, true, timings, "PlugStep.parentOutputItems");
        }
        else
        {
            mParentOutputItems.setRowSetAndRow(mInputs, mInputsRow);
        }
        
        if(true == mTimingsEnabled)
            super.updateTimings("PlugStep.parentOutputItems", System.currentTimeMillis() - start);
        
        return mParentOutputItems;
    }

    /**
     * Sends an error for this step to the client.
     * @param message The error message.
     */
    @Override
    public void setError(String message)
    {
        long start = 0;
    
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        try
        {
            Request r = mClientCB.createRequest("JavaPluginCB", "SetError");
            r.addParameter(mPlugStep);
            r.addParameter(message);
            // The reply is not inspected; only a thrown exception reaches sendException.
            mClientCB.sendRequest(r);
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.setError", System.currentTimeMillis() - start);
        }
        catch(Exception e)
        {
            mClientCB.sendException(null, mLogger, "SetError", e);
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.setError", System.currentTimeMillis() - start);
        }
    }

    /**
     * This method only exists for backward compatibility with V2 Java Steps.
     * @param key The name of the property.
     * @param value The value of the property.
     */
    @Override
    public void setKeyValue(String key, String value)
    {
        mLogger.warn("PlugEngine.setKeyValue() has been deprecated and is being ignored.");
    }

    /**
     * Sets the identifier of the native plug step.
     * @param plugStepNum The identifier of the plug step.
     */
    public void setPluginStep(long plugStepNum)
    {
        // Prep overwrites this value with the id from its own request.
        mPlugStep = plugStepNum;
    }

    /**
     * Sets the version of the IStep object instance.
     * @param version The version.
     */
    @Override
    public void setVersion(int version)
    {
        mVersion = version;
    }

    /**
     * Asks the client for a status update.
     * @return The client's result, or false if cancelled or the call failed.
     */
    @Override
    public boolean updateStatus()
    {
        boolean result = false;
        long start = 0;
    
        if(true == mTimingsEnabled)
            start = System.currentTimeMillis();
        
        // Once the client has reported cancellation through ParentNext, no further status requests
        // are sent and false is returned.
        if(true == mCancelled)
        {
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.updateStatus", System.currentTimeMillis() - start);
        
            return result;
        }
        
        try
        {
            // The client's answer is the reply's first parameter; an error reply leaves the result
            // false.
            Request r = mClientCB.createRequest("JavaPluginCB", "UpdateStatus");
            r.addParameter(mPlugStep);
            Response s = mClientCB.sendRequest(r);

            if(true == s.isError())
            {
                mLogger.error("UpdateStatus call failed with code {} ({}).", s.getErrorCode(), s.getErrorMessage());
            }
            else
                result = (Boolean)s.getParameter(0);
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.updateStatus", System.currentTimeMillis() - start);
        }
        catch(Exception e)
        {
            mClientCB.sendException(null, mLogger, "UpdateStatus", e);
            
            if(true == mTimingsEnabled)
                super.updateTimings("PlugStep.updateStatus", System.currentTimeMillis() - start);
        }

        return result;
    }

    /** Writes a summary of the recorded timings. */
    @Override
    public void writeTimings()
    {
        super.writeTimings(null);
    }
    
    /**
     * The constructor for the object used to proxy both IStep and ISimpleStep objects.
     * @param javaProxyVM The hosting proxy VM.
     */
    public JavaPluginJPC(JavaProxyVM javaProxyVM)
    {
        super(javaProxyVM);
        mClassName = "JavaPlugin";
        
        // Each handler is registered under the method name the client sends, so these strings must
        // match the client's requests exactly.
        insert("DiscoverImplementations", new DiscoverImplementations());
        insert("DiscoverRequirements", new DiscoverRequirements());
        insert("GetNumRows", new GetNumRows());
        insert("GetStatus", new GetStatus());
        insert("GetVersion", new GetVersion());
        insert("Next", new Next());
        insert("PostPrep", new PostPrep());
        insert("Prep", new Prep());
        insert("SetParameters", new SetParameters());
    }
}
