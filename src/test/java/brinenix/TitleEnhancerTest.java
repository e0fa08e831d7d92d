/*
 * Drives the plug-in through EclipseHost, whose constructor runs the plug-in's startup class
 * against mocked workbench objects. Each test opens editors with given titles and reads back the
 * label the plug-in set on the part's model. A title such as "[DEV] ZFOO" on a project with the
 * ABAP nature is expected to gain the full destination in its brackets. Other titles, and projects
 * without the nature, keep a null label.
 */
package brinenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class TitleEnhancerTest {

	/**
	 * Replaces the bracketed short system name in every expected label.
	 */
	static final String DESTINATION = "DEV_100_DEVELOPER_EN";

	@Test
	void startRegistersListeners() throws Exception {
		try (EclipseHost host = new EclipseHost(DESTINATION)) {
			verify(host.page).addPartListener(any(IPartListener2.class));
			verify(host.window).addPageListener(any());
			verify(host.workbench).addWindowListener(any());
			verify(host.workingSets).addPropertyChangeListener(any());
		}
	}

	@Test
	void relabelsOnlySystemPrefixedTitlesOfAbapProjects() throws Exception {
		try (EclipseHost host = new EclipseHost(DESTINATION)) {
			// "[DEV] ZFOO" becomes "[" + DESTINATION + "] ZFOO". In the next line, a leading
			// asterisk stays in front of the brackets.
			assertEquals("[DEV_100_DEVELOPER_EN] ZFOO", host.open(host.page, "[DEV] ZFOO").label);
			assertEquals("*[DEV_100_DEVELOPER_EN] ZBAR", host.open(host.page, "*[DEV] ZBAR").label);
			// Neither a title without a bracketed prefix nor one as short as "ab" gets a label.
			assertNull(host.open(host.page, "Welcome").label);
			assertNull(host.open(host.page, "ab").label);
			// Without the nature, the ProjectUtil stub returns null for the project, so even a
			// prefixed title stays unlabeled.
			when(host.project.hasNature(any())).thenReturn(false);
			assertNull(host.open(host.page, "[DEV] ZFOO").label);
		}
	}

	@Test
	void titleChangeSetsTheLabelAgain() throws Exception {
		try (EclipseHost host = new EclipseHost(DESTINATION)) {
			EclipseHost.Editor editor = host.open(host.page, "[DEV] ZFOO");
			int titleListeners = editor.titleListeners;
			// Activating the same part again must not add another property listener.
			host.partListener(host.page).partActivated(editor.ref);
			assertEquals(titleListeners, editor.titleListeners);
			// With some other part active, the new label can only arrive through the editor's own
			// title listener.
			when(host.page.getActiveEditor()).thenReturn(mock(IEditorPart.class));
			editor.setTitle("*[DEV] ZFOO");
			assertEquals("*[DEV_100_DEVELOPER_EN] ZFOO", editor.label);
		}
	}

	@Test
	void relabelsOnLaterWindowsAndPages() throws Exception {
		try (EclipseHost host = new EclipseHost(DESTINATION)) {
			IWorkbenchWindow laterWindow = mock(IWorkbenchWindow.class);
			IWorkbenchPage windowPage = mock(IWorkbenchPage.class);
			when(laterWindow.getPages()).thenReturn(new IWorkbenchPage[] { windowPage });
			ArgumentCaptor<IWindowListener> windows = ArgumentCaptor.forClass(IWindowListener.class);
			verify(host.workbench).addWindowListener(windows.capture());
			// After windowOpened, the plug-in must have added a part listener to the new window's
			// existing page, which open's verify checks.
			windows.getValue().windowOpened(laterWindow);
			assertEquals("[DEV_100_DEVELOPER_EN] ZFOO", host.open(windowPage, "[DEV] ZFOO").label);

			IWorkbenchPage laterPage = mock(IWorkbenchPage.class);
			ArgumentCaptor<IPageListener> pages = ArgumentCaptor.forClass(IPageListener.class);
			verify(laterWindow).addPageListener(pages.capture());
			// A page opened later in that window must also get a part listener through the
			// window's page listener.
			pages.getValue().pageOpened(laterPage);
			assertEquals("[DEV_100_DEVELOPER_EN] ZBAR", host.open(laterPage, "[DEV] ZBAR").label);
		}
	}
}
