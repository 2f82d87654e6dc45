package com.privavik.eclipse.core.property;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.Messages;
import com.privavik.eclipse.core.ui.util.SWTUtil;
import com.privavik.eclipse.core.util.JavaMetaUtils;
import com.privavik.eclipse.core.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.ui.dialogs.StatusInfo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.preferences.WorkingCopyManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Job that walks the source folders of a Java project into a MetricSummary tree, then counts
 * source folders, packages, compilation units, lines and characters. It shows the counts on the
 * info page and stores them in the project preferences.
 */
public class MetricsCalculator extends Job
{
	/**
	 * Full date and time style in the default locale; used for both the displayed and the stored
	 * update time.
	 */
	private static final DateFormat dateFormat= DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );
	
	
	private IJavaProject javaProject;                  // java project we are computing metrics on
	private MetricSummary projectMetricSummary;        // the tree that holds the project structure with metrics
	private int srcFolderCnt;                          // # of source folders
	private int pkgCnt;                                // #of packages found
	private int classCnt;                              // #of classes found 
	private int locCnt;                                // #of lines of code found (lines)
	private int charCnt;                               // #of lines of code found (characters)
	private ASTParser parser;                          // parses java source files
	private InfoProjectPropertiesPage infoPage;        // used to update the UI in the Info project properties page with results
	private WorkingCopyManager wcManager;              // provides the working copy of the project preferences

	/*
	 * for testing
	 */
	public static MetricsCalculator runTest() {
		IJavaProject javaProject = JavaMetaUtils.getJavaProject("StatisticTest");
		// schedule() only queues the job, so "done" prints before run() has counted anything. The
		// returned calculator's counts are filled in later.
		MetricsCalculator calc = new MetricsCalculator( javaProject , null, null );
		calc.schedule();
		
		System.out.println("done");
		return calc;
	}
	
	/**
	 * Create a metrics summary object that will create a detailed structure summary of the project.
	 * Every file in the project should be captured by the MetricSummary object.
	 * @param theJavaProject the Java project where the metrics will be calculated  
	 */
	public MetricsCalculator( final IJavaProject theJavaProject, final InfoProjectPropertiesPage page, WorkingCopyManager manager)
	{
		super( Messages.MetricsCalculator_taskname_calcuatingMetrics );
		// Marks the job as user-initiated, so the platform shows its progress to the user.
		setUser( true );
		javaProject = theJavaProject;
		// One parser is reused for every compilation unit. createAST resets the parser's settings,
		// so setSource must be called before each parse.
		parser = ASTParser.newParser( AST.JLS3 );
		infoPage = page;
		wcManager = manager;
	}

	@Override
	protected IStatus run( final IProgressMonitor monitor )
	 {
        // Two units of work: building the tree, then counting it.
        monitor.beginTask( Messages.MetricsCalculator_taskname_metricCalculation, 2 );      // the two main task
        // SWT widgets may only be touched on the display thread, and this job runs on a worker
        // thread.
        SWTUtil.invokeOnDisplayThread( new Runnable() {
			public void run() {
				if (infoPage != null) infoPage.setMetricsRunning(true);
			}
		});

		// we are starting....reset the data
        srcFolderCnt = 0;
		pkgCnt = 0;
		classCnt = 0;
		locCnt = 0;
		charCnt = 0;

		// Create a full structure summary of the project and then iterate the structure summary to get the metrics
		monitor.setTaskName( Messages.MetricsCalculator_taskname_traversingProjectTree );
		// The whole tree is built first; the counting pass below only reads it.
		projectMetricSummary = computeMetrics( javaProject );

		monitor.setTaskName( Messages.MetricsCalculator_taskname_computingMetrics );
		iterateMetricSummaryTree( projectMetricSummary );
		// One timestamp is used for both the page and the stored "sTime", so the two always match.
		final Date updateDate = new Date();

		// update the Info properties page if it is realized
		final Control infoControl = infoPage != null ? infoPage.getControl() : null;
		// The page is updated only if its control exists and is not disposed.
		// setMetricsRunning(false) is also only called inside this branch.
		if (infoControl != null && infoControl.isDisposed() == false) {
			SWTUtil.invokeOnDisplayThread( new Runnable() {
				public void run() {
					infoPage.setSrcFolderCount( getSourceFolderCount() );
					infoPage.setPkgCount( getPackageCount() );
					infoPage.setClassCount( getClassCount() );
					infoPage.setLocCount( getLinesOfCodeCount() );
					infoPage.setUpdateTime( getDateString(updateDate) );
					infoPage.setMetricsRunning(false);
				}
			});
		}
		
		// Saved whether or not the page was updated.
		saveProjectProperties( updateDate );
		monitor.done();
		return StatusInfo.OK_STATUS;
	}
	/**
	 * Writes the counts as strings into a working copy of the "com.privavik.eclipse.core"
	 * project-scope node. The character count is not stored.
	 */
	private void saveProjectProperties( final Date updateDate ) {
		// save off the stats to the project's property store
		IScopeContext projectScope = new ProjectScope(javaProject.getProject());
	    //get the node for the project properties
		IEclipsePreferences projectNode = projectScope.getNode("com.privavik.eclipse.core"); //$NON-NLS-1$
		projectNode = wcManager != null ? wcManager.getWorkingCopy(projectNode) : null;
		// Without a manager, or if it gives no working copy, nothing is saved.
		if (projectNode != null) {
		    projectNode.put("srcCnt", Integer.toString(srcFolderCnt)); //$NON-NLS-1$
		    projectNode.put("pkgCnt", Integer.toString(pkgCnt)); //$NON-NLS-1$
		    projectNode.put("clsCnt", Integer.toString(classCnt)); //$NON-NLS-1$
		    projectNode.put("locCnt", Integer.toString(locCnt)); //$NON-NLS-1$
		    projectNode.put("sTime", getDateString(updateDate)); //$NON-NLS-1$
		    // flush at the end
			try {
				// Flushing the working copy writes the values through to the project's preference
				// store.
				projectNode.flush();
			} catch (BackingStoreException e) {
				// A failed save is only logged; the counts already shown on the page stay.
				CommonCore.getDefault().log("Could not save project metrics", e); //$NON-NLS-1$
			}
		}
		
	}
    /**
     * Format the given date into a string
     * @param date Date to format
     * @return String with formatted date
     */
    private static synchronized String getDateString( final Date date ) {
    	return dateFormat.format( date );
    }
    
	/**
	 * @return gets the #of source folders found in the project.
	 */
	public int getSourceFolderCount() {
		return srcFolderCnt;
	}
	/**
	 * @return gets the #of packages folders found in the project.
	 */
	public int getPackageCount() {
		return pkgCnt;
	}
	/**
	 * @return gets the #of classes folders found in the project.
	 */
	public int getClassCount() {
		return classCnt;
	}
	/**
	 * @return gets the #of lines of java code found in the project.
	 */
	public int getLinesOfCodeCount() {
		return locCnt;
	}
	/**
	 * @return gets the #of characters of java code found in the project.
	 */
	public int getTotalCharsCount() {
		return charCnt;
	}

	/**
	 * iterate the tree and update the count/metrics
	 * @param theMetricSummary
	 */
	void iterateMetricSummaryTree( MetricSummary theMetricSummary ) {
		// Preorder walk: each node is counted once, before its children.
		incStatistics( theMetricSummary ); // count this node
		if ( theMetricSummary.hasChildren() == false ) {
			return; // leaf node
		}

		ArrayList metricSummaries = theMetricSummary.getChildren();
		Iterator iter = metricSummaries.iterator();
		while ( iter.hasNext() ) { // iterate the tree
			MetricSummary metricSummary = (MetricSummary)iter.next();
			iterateMetricSummaryTree( metricSummary );
		}
	}

	/**
	 * increment the count/metric for each MetricSummary node in the hierarchy
	 * @param theMetricSummary
	 */
	void incStatistics( MetricSummary theMetricSummary ) {
		String name;
		// Nodes of any other type, such as the project root, add nothing.
		switch (theMetricSummary.getType()) {
		case 2:  // src folder
			srcFolderCnt++;
			break;
		case 3:  // package
			IPackageFragment fragment = (IPackageFragment)theMetricSummary.getJavaElement();
			name = fragment.getElementName();
			// The default package has an empty name and is not counted as a package.
			if ( Util.isNullOrEmpty( name) == false ) {
				pkgCnt++;
			}
			break;
		case 4:       // class
			// Counts compilation units, not type declarations. The count goes up even if parsing
			// below fails.
			classCnt++;
			try {
				ICompilationUnit icompUnit = (ICompilationUnit)theMetricSummary.getJavaElement();
				parser.setSource( icompUnit );
				ASTNode node = parser.createAST( null );
				if (node instanceof CompilationUnit) {
					CompilationUnit compUnit = (CompilationUnit)node;
					int len = compUnit.getLength();  // gets the length in characters
					charCnt += len;
					// Lines are the line number of the last character. For example, "a\nb\n" has
					// length 4, and position 3 (the second newline) is on line 2, so it adds 2.
					// Blank and comment lines are included; an empty file adds none.
					int loc = len > 0 ? compUnit.getLineNumber( len-1 ) : 0;
					locCnt += loc; // lines of code
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Compute metrics for IJavaElement
	 * @param theJavaProject  IJavaElement to compute  metrics on
	 * @return metric summary object containg the metrics
	 */
	MetricSummary computeMetrics( final IJavaProject theJavaProject ) {
		// The root node is the project. Only source roots become children, so jars and binary
		// folders add nothing. A JavaModelException stops the loop and returns the tree built so
		// far.
		MetricSummary metricSummary = new MetricSummary( theJavaProject );

		try {
			IPackageFragmentRoot[] fragmentRoots = theJavaProject.getPackageFragmentRoots();
			for (int i =0 ; i < fragmentRoots.length; i++) {
				MetricSummary childMetricSummary = null;
				IPackageFragmentRoot root = fragmentRoots[i];
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE) { // our implementation does not consider binary java folders
					childMetricSummary = computeMetrics( root );
					metricSummary.addChild( childMetricSummary ); 
				}
			}
		}
		catch (JavaModelException e) {
			e.printStackTrace();
		}
		
		return metricSummary;
	}

	/**
	 * Compute metrics for IPackageFramentRoot
	 * @param thePkgFragmentRoot IPackageFramentRoot to compute metrics on
	 * @return metric summary object containg the metrics
	 * @throws JavaModelException
	 */
	MetricSummary computeMetrics( final IPackageFragmentRoot thePkgFragmentRoot ) throws JavaModelException {
		MetricSummary metricSummary = new MetricSummary( thePkgFragmentRoot );

		// Children of a root are its package fragments, listed flat as siblings. Element types
		// other than the two below are ignored.
		IJavaElement[] elements = thePkgFragmentRoot.getChildren();
		for (int i =0 ; i < elements.length; i++) {
			MetricSummary childMetricSummary = null;
			IJavaElement element = elements[i];
			switch (element.getElementType()) {
			case IJavaElement.PACKAGE_FRAGMENT:
				IPackageFragment pkgFragment = (IPackageFragment)element;
				childMetricSummary = computeMetrics( pkgFragment );
				break;
			case IJavaElement.COMPILATION_UNIT:
				ICompilationUnit compUnit = (ICompilationUnit)element;
				childMetricSummary = computeMetrics( compUnit );
				break;
			}
			if (childMetricSummary != null) {
				metricSummary.addChild( childMetricSummary );
			}
		}

		return metricSummary;
	}

	/**
	 * Compute metrics for IPackageFragment 
	 * @param thePkgFragment IPackageFragment to compute metrics on
	 * @return metric summary object containg the metrics
	 * @throws JavaModelException
	 */
	MetricSummary computeMetrics( final IPackageFragment thePkgFragment ) throws JavaModelException {
	    MetricSummary metricSummary = new MetricSummary( thePkgFragment );
		
		// Class files among the children are ignored, so only source compilation units are
		// counted.
		IJavaElement[] elements = thePkgFragment.getChildren();
		for (int i =0 ; i < elements.length; i++) {
			MetricSummary childMetricSummary = null;
			IJavaElement element = elements[i];
			switch (element.getElementType()) {
			case IJavaElement.PACKAGE_FRAGMENT:
				IPackageFragment fragment = (IPackageFragment)element;
				childMetricSummary = computeMetrics( fragment );
				break;
			case IJavaElement.COMPILATION_UNIT:
				ICompilationUnit icompUnit = (ICompilationUnit)element;
				childMetricSummary = computeMetrics( icompUnit );
				break;
			}
			if (childMetricSummary != null) {
				metricSummary.addChild( childMetricSummary );
			}
		}
		
		return metricSummary;
	}

	/**
	 * Compute metrics for ICompilationUnit
	 * @param theCompilationUnit ICompilationUnit to compute metrics on
	 * @return metric summary object containg the metrics
	 * @throws JavaModelException
	 */
	MetricSummary computeMetrics( final ICompilationUnit theCompilationUnit ) throws JavaModelException {
		// Leaf node; its lines and characters are measured later in incStatistics.
		return new MetricSummary( theCompilationUnit );
	}

}
