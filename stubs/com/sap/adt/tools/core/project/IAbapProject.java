// Stand-in for SAP ADT, which no registry serves: only what brinenix.titleEnhancer calls.
package com.sap.adt.tools.core.project;

public interface IAbapProject {

	String getDestinationId();
}
