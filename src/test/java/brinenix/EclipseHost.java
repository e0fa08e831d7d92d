// Stand-in for the running Eclipse workbench, played by Mockito: it starts the plug-in named by
// plugin.xml and opens real editor parts through the part listener that the plug-in registered.
package brinenix;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sap.adt.tools.core.project.IAbapProject;

import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPartReference;
import org.eclipse.ui.part.EditorPart;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.xml.sax.InputSource;

/**
 * Stands in for the running workbench: static PlatformUI.getWorkbench and one window, page,
 * working-set manager and project are all Mockito mocks. The constructor wires them together and
 * then starts the plug-in, so the plug-in registers its listeners on these mocks. close must run,
 * since Mockito keeps a static mock registered on its thread until it is closed.
 */
public class EclipseHost implements AutoCloseable {

	/**
	 * Only the thread that created this static mock sees the stubbed getWorkbench, and only until
	 * close.
	 */
	final MockedStatic<PlatformUI> platform = mockStatic(PlatformUI.class);
	final IWorkbench workbench = mock(IWorkbench.class);
	final IWorkbenchWindow window = mock(IWorkbenchWindow.class);
	final IWorkbenchPage page = mock(IWorkbenchPage.class);
	final IWorkingSetManager workingSets = mock(IWorkingSetManager.class);
	/**
	 * One mock serves as both the resource the editor input adapts to and that resource's own
	 * project, so the plug-in finds the ABAP nature and adapter on the same object.
	 */
	final IProject project = mock(IProject.class);
	final IEditorInput input = mock(IEditorInput.class);

	/**
	 * destinationId becomes the value getDestinationId returns, which is the text the tests expect
	 * inside the brackets of a new label.
	 */
	EclipseHost(String destinationId) throws Exception {
		platform.when(PlatformUI::getWorkbench).thenReturn(workbench);
		when(workbench.getWorkbenchWindows()).thenReturn(new IWorkbenchWindow[] { window });
		when(workbench.getActiveWorkbenchWindow()).thenReturn(window);
		when(workbench.getWorkingSetManager()).thenReturn(workingSets);
		when(window.getPages()).thenReturn(new IWorkbenchPage[] { page });
		when(window.getActivePage()).thenReturn(page);
		when(input.getAdapter(IResource.class)).thenReturn(project);
		when(project.getProject()).thenReturn(project);
		when(project.hasNature("com.sap.adt.abapnature")).thenReturn(true);
		IAbapProject abapProject = mock(IAbapProject.class);
		when(abapProject.getDestinationId()).thenReturn(destinationId);
		when(project.getAdapter(IAbapProject.class)).thenReturn(abapProject);
		// Reads the class attribute of the startup element under the org.eclipse.ui.startup
		// extension in plugin.xml, creates that class through its public no-argument constructor
		// and calls earlyStartup directly. This runs after all the stubbing, so listeners the
		// plug-in adds during startup land on the mocks above before the constructor returns.
		String startup = XPathFactory.newInstance().newXPath().evaluate(
				"/plugin/extension[@point='org.eclipse.ui.startup']/startup/@class",
				new InputSource(EclipseHost.class.getResourceAsStream("/plugin.xml")));
		((IStartup) Class.forName(startup).getConstructor().newInstance()).earlyStartup();
	}

	/**
	 * verify demands exactly one addPartListener call on onPage, so this fails if the plug-in
	 * registered none there, or registered twice.
	 */
	IPartListener2 partListener(IWorkbenchPage onPage) {
		ArgumentCaptor<IPartListener2> listener = ArgumentCaptor.forClass(IPartListener2.class);
		verify(onPage).addPartListener(listener.capture());
		return listener.getValue();
	}

	/**
	 * The new editor becomes the active editor of the host's first page, whichever page it is
	 * opened on. partOpened then hands the plug-in the editor's reference, and label stays null
	 * unless the plug-in calls setLabel on the model.
	 */
	Editor open(IWorkbenchPage onPage, String title) {
		Editor editor = new Editor(onPage, title);
		when(page.getActiveEditor()).thenReturn(editor);
		partListener(onPage).partOpened(editor.ref);
		return editor;
	}

	@Override
	public void close() {
		platform.close();
	}

	/**
	 * args[0] is the destination and each later argument is an editor title. With destination X,
	 * "[DEV] ZFOO" prints as "[DEV] ZFOO -> [X] ZFOO", and a title the plug-in leaves alone is
	 * printed unchanged.
	 */
	public static void main(String[] args) throws Exception {
		try (EclipseHost host = new EclipseHost(args[0])) {
			for (int i = 1; i < args.length; i++) {
				String label = host.open(host.page, args[i]).label;
				System.out.println(args[i] + " -> " + (label == null ? args[i] : label));
			}
		}
	}

	/**
	 * A real EditorPart, so title storage and property-listener handling are the platform's own.
	 * Only the part reference and its model are mocks.
	 */
	class Editor extends EditorPart {

		final WorkbenchPartReference ref = mock(WorkbenchPartReference.class);
		final MPart model = mock(MPart.class);
		/**
		 * Last value the plug-in passed to model.setLabel, or null if it never set one.
		 */
		String label;
		/**
		 * Counts addPropertyListener calls, so a test can check that activating the part again
		 * adds no second listener.
		 */
		int titleListeners;

		Editor(IWorkbenchPage onPage, String title) {
			IEditorSite site = mock(IEditorSite.class);
			when(site.getPage()).thenReturn(onPage);
			// Links the part and its mocked reference in both directions: the page maps the part
			// to ref, and ref.getPart(false) gives the part back.
			when(onPage.getReference(this)).thenReturn(ref);
			when(ref.getPart(false)).thenReturn(this);
			when(ref.getModel()).thenReturn(model);
			// Records every label set on the model instead of applying it.
			doAnswer(call -> label = call.getArgument(0)).when(model).setLabel(any());
			setSite(site);
			setInput(input);
			// The plug-in has no listener on this part yet, so setting the title here notifies
			// nobody.
			setTitle(title);
		}

		/**
		 * Widens the protected WorkbenchPart.setTitle to public so tests outside this class can
		 * change the title. The super call notifies the registered property listeners of the
		 * change.
		 */
		@Override
		public void setTitle(String title) {
			super.setTitle(title);
		}

		@Override
		public void addPropertyListener(IPropertyListener listener) {
			titleListeners++;
			super.addPropertyListener(listener);
		}

		/**
		 * These bodies only satisfy EditorPart's abstract methods; the tests never save,
		 * initialise or draw the part.
		 */
		@Override
		public void doSave(IProgressMonitor monitor) {
		}
		@Override
		public void doSaveAs() {
		}
		@Override
		public void init(IEditorSite site, IEditorInput editorInput) {
		}
		@Override
		public boolean isDirty() {
			return false;
		}
		@Override
		public boolean isSaveAsAllowed() {
			return false;
		}
		@Override
		public void createPartControl(Composite parent) {
		}
		@Override
		public void setFocus() {
		}
	}
}
