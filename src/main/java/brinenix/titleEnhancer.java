/*
 * At workbench startup this code hooks every window, page and part so that tabs whose title begins
 * with a bracketed three-character tag, optionally after a dirty star, are relabelled with the
 * ABAP project's destination id in that tag. Windows found at startup are handled at once, and a
 * window listener handles ones opened later. Each window's pages get the shared part listener, and
 * a page listener covers pages opened later. Part open, activation and input changes call
 * checkPart, which rewrites the label and attaches a title listener once per part so later title
 * changes reapply it.
 */
package brinenix;

import com.sap.adt.project.ui.util.ProjectUtil;
import com.sap.adt.tools.core.project.IAbapProject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.WorkbenchPart;

public class titleEnhancer implements IStartup {

	/**
	 * Each listener is one shared instance, built at construction, and the same object is
	 * registered with every window, page or part it serves.
	 */
	private IPropertyListener  titleChangeListener = generateTitleChangeListener();
	private IPartListener2		partListener        = generateIPartListener2();
	private IWindowListener     winListener         = generateWindowListener();
	private IPageListener 		pagListener         = generatePageListener();
	private IPropertyChangeListener propChangeListener = generatePropChangeListener();

	@Override
	public void earlyStartup() {
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow[] wins = wb.getWorkbenchWindows();
		IWorkingSetManager mgr = wb.getWorkingSetManager();
		for (int wincnt = 0; wincnt < wins.length; wincnt++) {
			newWindowAdded(wins[wincnt]);
		}
		wb.addWindowListener(winListener);
		mgr.addPropertyChangeListener(propChangeListener);
	}

	/**
	 * Existing pages get the part listener directly, while the page listener catches pages the
	 * window opens afterwards.
	 */
	private void newWindowAdded(IWorkbenchWindow win) {
		IWorkbenchPage[] pages = win.getPages();
		for (int pgcnt = 0; pgcnt < pages.length; pgcnt++) {
			IWorkbenchPage pg = pages[pgcnt];
			pg.addPartListener(partListener);
		}
		win.addPageListener(pagListener);
	}

	private void checkPart(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		try {
			WorkbenchPart wpart = (WorkbenchPart)part;
			String currTitle   = part.getTitle();
			// The star is remembered so it can be put back in front of the rebuilt tag.
			Boolean dirtySymbol = currTitle.substring(0,1).equals("*");
			// Only the first six characters are tested, which is exactly long enough for "*[" plus
			// three characters plus "]". For example, "*[ABC]Foo" matches with end 6, leaving
			// "Foo", while "[ABC]Foo" checks "[ABC]F" and matches with end 5, also leaving "Foo".
			Matcher subMatcher = Pattern.compile("(^\\[...\\])|(^\\*\\[...\\])").matcher(currTitle.substring(0,6));
			if (subMatcher.find()) {
				currTitle = currTitle.substring(subMatcher.end());
				IProject project = ProjectUtil.getActiveAdtCoreProject(null, null, part, "com.sap.adt.abapnature");
				IAbapProject abapProject = project.getAdapter(IAbapProject.class);
				String destination = abapProject.getDestinationId();
				// the tab label is set through the reference's model, looked up reflectively
				Object model = partRef.getClass().getMethod("getModel").invoke(partRef);
				// With destination "DEST" and a dirty title, the label becomes "*[DEST]Foo".
				model.getClass().getMethod("setLabel", String.class).invoke(model,(dirtySymbol ? "*" : "") + "[" + destination+ "]"+ currTitle);
				// marker property so the title listener is registered only once per part
				if (wpart.getPartProperty("LISTENER_ADDED")!="LISTENER_ADDED") {
					part.addPropertyListener(this.titleChangeListener);
					wpart.setPartProperty("LISTENER_ADDED","LISTENER_ADDED");
				}
			}
		}
		catch (Exception ex) {
			System.out.print(ex);
		}
	}

	/**
	 * Only the opened, input-changed and activated events trigger a relabel; all other events are
	 * no-ops.
	 */
	private IPartListener2 generateIPartListener2() {
		return new IPartListener2() {
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
			}
			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
				checkPart(partRef);
			}
			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {
				checkPart(partRef);
			}
			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
			}
			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {
			}
			@Override
			public void partClosed(IWorkbenchPartReference partRef) {	
			}
			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {

			}
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				checkPart(partRef);
			}
		};
	}

	private IWindowListener generateWindowListener() {
		return new IWindowListener() {
			@Override
			public void windowOpened(IWorkbenchWindow window) {
				newWindowAdded(window);
			}
			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
			}
			@Override
			public void windowClosed(IWorkbenchWindow window) {
			}
			@Override
			public void windowActivated(IWorkbenchWindow window) {
			}
		};
	}

	private IPageListener generatePageListener() {
		return new IPageListener() {
			@Override
			public void pageOpened(IWorkbenchPage page) {
				page.addPartListener(partListener);
			}
			@Override
			public void pageClosed(IWorkbenchPage page) {
			}
			@Override
			public void pageActivated(IWorkbenchPage page) {
			}
		};
	}

	private IPropertyListener  generateTitleChangeListener() {
		return new IPropertyListener() {
			@Override
			public void propertyChanged(Object source, int propId) {
				titleChangedCheck(source);
			}
		};
	}
	
	private IPropertyChangeListener  generatePropChangeListener() {
		return new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent eventObj) {
				titleChangedCheck(eventObj.getSource());
			}
		};
	}

	/**
	 * Sources that are not workbench parts, or have no page reference, fail here and are silently
	 * ignored.
	 */
	private void titleChangedCheck(Object source) { 
		try {
			IWorkbenchPart part = (IWorkbenchPart) source;
			IWorkbenchPage pg = part.getSite().getPage();
			checkPart(pg.getReference(part));
		}
		catch (Exception e) {
		}
	}
}
