// Stand-in for SAP ADT, which no registry serves: only what brinenix.titleEnhancer calls.
package com.sap.adt.project.ui.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorPart;

public class ProjectUtil {

	// The project of the given editor's input when it has the nature natureId, else null.
	public static IProject getActiveAdtCoreProject(Object a, Object b, Object editor, String natureId) throws CoreException {
		IProject project = ((IEditorPart) editor).getEditorInput().getAdapter(IResource.class).getProject();
		return project.hasNature(natureId) ? project : null;
	}
}
